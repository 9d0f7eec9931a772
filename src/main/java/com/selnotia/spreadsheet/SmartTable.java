/*
 * Represents a spreadsheet table over a rectangle of cells on one worksheet. The table keeps its
 * bounds in range and its columns in columns, and mirrors those bounds in a collection of
 * TableRegion nodes that are attached to the sheet's node tree. Edits that move the bounds, such
 * as adding a calculated column or showing or hiding a total row, update range first, then reset
 * the regions to the same area, then write header text, labels or formulas into the sheet. Copying
 * a region node builds a new SmartTable and registers it with the destination sheet's table list.
 * Styling works one cell at a time: applyTableStyle classifies the cell and layers style elements
 * onto a CellFormat through applyStyleElement.
 */
package com.selnotia.spreadsheet;

import com.selnotia.Table;
import com.selnotia.TableColumn;
import com.selnotia.enums.TableBuiltInStyles;
import com.selnotia.enums.TableElement;
import com.selnotia.format.Color2;
import com.selnotia.format.FontFormat;
import com.selnotia.format.ThemeColor;
import com.selnotia.xml.Relationship;
import com.selnotia.ss.CellFormat;
import com.selnotia.ss.TableStyle;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.MutableConst;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements Table, and overrides the MutableConst hooks copy and isEmpty so that copies and
 * emptiness are judged by the region collection.
 */
public class SmartTable extends MutableConst implements Table{
  private int sequence;
  private String name;
  private String displayName;
  private String altText;
  private String title;
  private int index;
  /**
   * Inclusive table bounds, header and total rows included. The methods below that change it also
   * reset regions to the same area, and getFirstRegion replaces it with the first region's area.
   */
  private RowTarget range;
  private boolean rowStripes = true;
  private boolean headerRow = true;
  /**
   * applyTableStyle treats the bottom rows as total rows only when this flag is set and
   * totalRowCount is positive.
   */
  private boolean totalRowStyled = false;
  private ArrayList<TableColumn> columns;

  //table style
  private TableBuiltInStyles builtInStyles;
  private TableStyle customStyle;
  private String sheetType = "worksheet";

  //total row
  private int totalRowCount = 0;
  private boolean columnStripes;
  private int published;
  private WorksheetImpl sheet;

  /**
   * Region nodes that place this table in the sheet's node tree. The table counts as empty once
   * none remain, and onDetached then drops it from the sheet's table list.
   */
  private RegionList regions = new RegionList();
  /**
   * duplicateWithSize and getPeer share this one target, and each call overwrites its contents
   * before use.
   */
  private final transient RowTarget scratchRange = new RowTarget();//used by TableRegion
  public Relationship relationship;
  /**
   * getFirstRegion clears this and sets it only when the first region no longer overlaps the
   * previous range.
   */
  public boolean rangeChanged;
  /**
   * setRange resets this to null whenever it replaces the bounds.
   */
  public String cachedSelection;
  /** the table's autoFilter element as read, written back unchanged */
  public String autoFilterXml;

  /**
   * A range collection whose new entries are built by newRegion, so each range it creates is a
   * TableRegion of this table.
   */
  private class RegionList extends RangeCollection {
    @Override
    protected RowTarget createRange() {
      return newRegion();
    }

    @Override
    protected void removeRange(RowTarget range) {
      // After the range leaves the collection, its node is also detached from the sheet if it is
      // still listening.
      super.removeRange(range);
      TableRegion ar = (TableRegion)range;
      if ( ar.isListening() ) {
        ar.detach( getSheet(), false );
      }
    }
  }

  /**
   * Node for one rectangular piece of the table in the sheet's node tree. It reaches the owning
   * table through the enclosing instance.
   */
  private class TableRegion extends ChartSheetNode {
    static final SheetNode.Variant REGION_TYPE = new SheetNode.Variant();
    private SmartTable getOwner() {
      return SmartTable.this;
    }

    @Override
    public void setSize( int width, int height ) {
      super.setSize( width, height );
    }

    /**
     * Copies the whole owning table, not only this region, and only when the destination is the
     * owner's sheet; a missing target sheet also counts as the owner's sheet. The copy is
     * registered in the sheet's table list and returned. A different target sheet gives null and
     * creates nothing.
     */
    @Override
    public Const duplicateNode( CopyContext info ) {
      com.selnotia.ss.CopyContext ri = ( com.selnotia.ss.CopyContext ) info;
      WorksheetImpl destbook = ! ri.hasTargetSheet() ? getOwner().getSheet() : ri.getTargetSheet();
      if ( destbook == getOwner().getSheet() ) {
        //copy table
        SmartTable duplicate = new SmartTable( destbook );
        duplicate.copy( getOwner(), info );
        destbook.getTableList().addStyle( duplicate );
        return duplicate ;
      }
      return null;
    }

    @Override
    public SheetNode duplicateWithSize( CopyContext info, int width, int height ) {
      try {
        com.selnotia.ss.CopyContext ri = ( com.selnotia.ss.CopyContext ) info;
        WorksheetImpl destbook = ! ri.hasTargetSheet() ? getOwner().getSheet() : ri.getTargetSheet();
        // Same sheet: a resized copy of the region is returned, the region's own target keeps its
        // size, and no new table is created.
        if ( destbook == getOwner().getSheet() ) {
          //same sheet
          return super.duplicateWithSize( info, width, height );
        }

        // Copy to another sheet: the source area is resized into the scratch target, and a new
        // table copies the owner's state and regions. It is then registered as a style entry and
        // also under its name with the resized area. This branch returns null, and so does any
        // exception thrown along the way.
        scratchRange.set( getRange() );
        scratchRange.resize( width, height );//table range dimension
        RowTarget[] destAreas = {scratchRange};

        SmartTable destTbl = new SmartTable( destbook );
        //copy table
        destTbl.copy( getOwner(), info );
        destbook.getTableList().addStyle( destTbl );
        destbook.getTableList().addTable( destTbl.getName(), new com.selnotia.ss.CellArea( scratchRange, destbook ) );
        return null;
      } catch ( Exception ignored ) {}
      return null;
    }

    @Override
    public SheetNode duplicate( CopyContext info ) {
      // Same-sheet copy. It duplicates the owner table, then returns the copy's first region that
      // overlaps this region's area, or null if none does.
      com.selnotia.ss.CopyContext ri = ( com.selnotia.ss.CopyContext ) info;
      RowTarget r = getRange();
      WorksheetImpl destbook = ! ri.hasTargetSheet() ? getOwner().getSheet() : ri.getTargetSheet();
      if ( destbook == getOwner().getSheet() ) {
        SmartTable duplicate = new SmartTable( destbook );
        duplicate.copy( getOwner(), info );
        destbook.getTableList().addStyle( duplicate );
        return duplicate.findRegionOverlapping( r );
      }
      return null;
    }

    @Override
    public boolean isGrouped( short fromType ) {
      // Besides the base test, bit value 4 must be set in fromType. For example, 5 passes this bit
      // check and 3 does not.
      return super.isGrouped( fromType ) && ( fromType & 4 ) != 0;
    }

    @Override
    public boolean isLinked( short fromType ) {
      // Besides the base test, bit value 1 must be set in fromType. For example, 5 passes this bit
      // check and 4 does not.
      return super.isLinked( fromType ) && ( fromType & 1 ) != 0;
    }

    @Override
    protected void onAttached() {}

    /**
     * Takes this region out of the owner's collection if it is still there. If that leaves the
     * owner with no regions, the whole table is removed from the sheet's table list.
     */
    @Override
    protected void onDetached() {

      /* remove from container */
      if ( regions.containsRange( this ) ) {
        regions.removeRange( this );
      }

      /* if no longer used, delete */
      if ( getOwner().isEmpty() ) {
        getOwner().getSheet().getTableList().removeStyle( getOwner() );
      }
    }

    @Override
    protected RowTarget.RowList createRegion( int firstRow, int firstCol, int lastRow, int lastCol ) {
      /* remove ours first */
      RowTarget target = getRange();
      RowTarget.RowList mygroup = target.split( firstRow, firstCol, lastRow, lastCol );
      regions.subtract( target );

      /* add the other segments to the owner */
      SmartTable owner = getOwner();
      int count = mygroup.count();
      RowTarget.RowList groupClones = new RowTarget.RowList();
      for ( int i = 0; i < count; ++i ) {
        RowTarget segment = mygroup.get( i );
        groupClones.add( (Object) owner.createRange( segment.getFirstRow(), segment.getFirstCol(), segment.getLastRow(), segment.getLastCol() ) );
      }
      return groupClones;
    }

    @Override
    protected SheetNode getPeer() {
      RowTarget range = getRange();
      scratchRange.set( range );
      regions.normalize();
      return ( SheetNode ) SmartTable.this.getRegion( scratchRange );
    }

    private TableRegion( WorksheetImpl sheet, int firstRow, int firstCol, int lastRow, int lastCol ) {
      // Regions of all tables are filed under one kind in the sheet's node tree.
      super( sheet, firstRow, firstCol, lastRow, lastCol, REGION_TYPE, 272 );
    }
  }

  /**
   * Every region is built on the table's current sheet. newRegion uses the placeholder area
   * 0,0,0,0 for RegionList.createRange.
   */
  private SmartTable.TableRegion createRegion( int firstRow, int firstCol, int lastRow, int lastCol ) {
    return new SmartTable.TableRegion( getSheet(), firstRow, firstCol, lastRow, lastCol );
  }

  private SmartTable.TableRegion newRegion() {
    return createRegion( 0, 0, 0, 0 );
  }

  /**
   * Creates a table bound to a sheet with no name, range, columns or regions; columns stays null
   * until set elsewhere. The region copy methods use this before calling copy.
   */
  public SmartTable( WorksheetImpl sheet ) {
    this.sheet = sheet;
  }

  public WorksheetImpl getSheet() {
    return sheet;
  }

  /**
   * Builds a table over the area, reading each column's title from the area's first row. Columns
   * are numbered from 1, and each is given its sheet column plus one. For an area spanning columns
   * 2 to 4, the columns get numbers 1, 2, 3 and positions 3, 4, 5.
   */
  public SmartTable( String name, com.selnotia.ss.CellArea range, int index ) {
    this.sheet = range.getSheet();
    this.name = name;
    this.displayName = name;
    this.range = new RowTarget( range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol() );
    this.index = index;
    int firstRow = range.getFirstRow();
    this.columns = new ArrayList<TableColumn>();
    for ( int col = this.range.getFirstCol(), last = this.range.getLastCol(); col <= last; col++  ) {
      String title = sheet.getText( firstRow, col );
      this.columns.add( new SmartColumn( title, this.columns.size() + 1, this, col + 1 ) );
    }
    // The whole area becomes one attached region, which puts the new table into the sheet's node
    // tree.
    addRegion( range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), true );
  }

  /**
   * Returns the first region, in collection order, that fully contains the given area, or null.
   */
  private SmartTable.TableRegion getRegion( RowTarget range ) {
    for ( int i = 0, size = regions.size(); i < size; ++i ) {
      SmartTable.TableRegion ar = (SmartTable.TableRegion)regions.getRangeAt( i );
      if ( ar.getRange().containsRange( range ) ) {
        return ar;
      }
    }
    return null;
  }

  /**
   * Works like getRegion but accepts any partial overlap instead of full containment.
   */
  private SmartTable.TableRegion findRegionOverlapping( RowTarget range ) {
    for ( int i = 0, size = regions.size(); i < size; ++i ) {
      SmartTable.TableRegion ar = (SmartTable.TableRegion)regions.getRangeAt( i );
      if ( ar.getRange().intersects( range ) ) {
        return ar;
      }
    }
    return null;
  }

  @Override
  public boolean isEmpty() {
    return regions.size() == 0;
  }

  @Override
  public void copy( Const that, CopyContext copyinfo ) {
    super.copy( that, copyinfo );
    SmartTable other = ( SmartTable ) that;
    com.selnotia.ss.CopyContext ri = ( com.selnotia.ss.CopyContext ) copyinfo;
    this.regions.copy( other.regions, copyinfo );
  }

  /**
   * Adds the area as a new region through the collection, then attaches it to the table's sheet so
   * it joins the node tree.
   */
  private void addRegion(int firstRow, int firstCol, int lastRow, int lastCol, boolean adding ) {
    SmartTable.TableRegion ar = ( SmartTable.TableRegion ) regions.addAreaWithMode( firstRow, firstCol, lastRow, lastCol, RangeCollection.MergeMode.NONE );
    ar.attach( sheet, true );
  }

  /**
   * Adds a region without attaching it. TableRegion.createRegion uses this for split segments.
   */
  private RowTarget createRange( int firstRow, int firstCol, int lastRow, int lastCol ) {
    return regions.addAreaWithMode( firstRow, firstCol, lastRow, lastCol, RangeCollection.MergeMode.NONE );
  }


  //Table interface
  /**
   * @param colName -- table column name.
   * @param formula -- the formula for table calculated column.
   * insert a calculated column with given column name and formula to the table
   */
  public void addCalculatedColumn( String colName, String formula ) {
    int c = range.getLastCol();
    SmartColumn tableColumn = new SmartColumn( colName, columns.size() + 1, this, c + 2 );
    columns.add( tableColumn );
    range.setLastCol( range.getLastCol() + 1 );
    tableColumn.setCalculatedFormula( formula );
    // Regions are reset to the enlarged range before any cell is written.
    regions.setArea( range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol() );

    //add column data to the sheet
    WorksheetImpl sheet = getSheet();
    try {
      int r1 = range.getFirstRow(), r2 = range.getLastRow();
      int headRow = range.getFirstCol();
      int index = range.getLastCol();
      sheet.setText( r1, index, colName );

      //set the formula to other rows one by one.
      for ( int i = r1 + 1; i <= r2; i++ ) {
        //set formula for calculateColumn
        sheet.setFormula( i, index, formula );
      }
    } catch ( Exception ignored ) {
      ignored.printStackTrace();
    }
  }

  /**
   * @param colName
   * @param func
   * to set the table total Value calculate function
   */
  public void setColumnTotalsFunc( String colName, int func ) {
    SmartColumn column = null;
    for ( int i = 0; i < columns.size(); i++ ) {
      SmartColumn smartCol = (SmartColumn)columns.get( i );
      if ( smartCol.getColumnName().equalsIgnoreCase( colName ) ) {
        column = smartCol;
      }
    }
    column.setTotalsFunction( func );
    int f = TotalFunction.values()[func].getCode();
    //region range
    RowTarget rngRange = range;
    //find out the cell range of totalRow
    com.selnotia.ss.CellArea totalCellRef = new com.selnotia.ss.CellArea( rngRange.getLastRow(), rngRange.getFirstCol() + column.getPosition() - 1, rngRange.getLastRow(), rngRange.getFirstCol() + column.getPosition() - 1, sheet );
    WorksheetImpl totalSheet = totalCellRef.getSheet();
    if ( func != 0 && totalRowCount > 0 ) {
      String formula = "subtotal(" + f + ",[" + colName + "])";
      try {
        totalSheet.setFormula( totalCellRef.getFirstRow(), totalCellRef.getFirstCol(), formula );
      } catch ( Exception ignored ) {
        ignored.printStackTrace();
      }
    }
  }

  /**
   * @param show -- if show table total row or not.
   * @param colName -- not used.
   * to set the table total row to show or hide.
   */
  public void setTotalRow( boolean show, String colName ) {
    WorksheetImpl sheet = getSheet();
    try {
      // Repeating the current state does nothing. Showing adds one row below the range and writes
      // the label in the table's first column. Hiding clears that last row before shrinking the range.
      if ( totalRowCount == 0 && show ) {
        totalRowCount = 1;
        // For example, a range ending at row 10 grows to row 11, and "Total" goes into row 11 in
        // the table's first column.
        range.setLastRow( range.getLastRow() + 1 );
        //set table total row
        sheet.setText( range.getLastRow(), range.getFirstCol(), "Total" );
        regions.setArea( range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol() );
      } else if ( totalRowCount > 0 && !show ) {
        totalRowCount = 0;
        sheet.clearRange( range.getLastRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), ( short ) 7 );
        range.setLastRow( range.getLastRow() - 1 );
        regions.setArea( range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol() );
      }
    } catch ( InvalidArgumentException ignored ) {
      ignored.printStackTrace();
    }
  }

  public TableBuiltInStyles getTableBuiltInStyles() {
    return builtInStyles;
  }

  public void setTableBuiltInStyles( TableBuiltInStyles value ) {
    this.builtInStyles = value;
  }

  /**
   * @param value -- table style name.
   * @return -- true if table's custom style exists.
   *          false if table's custom style not exists.
   */
  public boolean setTableCustomStyle( String value ) {
    Workbook workBook = (Workbook) sheet.getBook();
    HashMap ctStyles = workBook.tableByName;
    if ( !ctStyles.containsKey( value ) ) {
      return false;
    } else {
      this.customStyle = (TableStyle)ctStyles.get( value );
      builtInStyles = null;
      return true;
    }
  }

  public ArrayList<TableColumn> getColumns() {
    return columns;
  }

  public boolean isColumnStripes() {
    return columnStripes;
  }

  public void setColumnStripes( boolean columnStripes ) {
    this.columnStripes = columnStripes;
  }

  public String getSheetType() {
    return sheetType;
  }

  public void setSheetType( String sheetType ) {
    this.sheetType = sheetType;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName( String value ) {
    this.displayName = value;
  }

  public int getIndex() {
    return index;
  }

  public void setIndex( int value ) {
    this.index = value;
  }

  public int getSequence() { return sequence; }

  public void setSequence( int sequence ) { this.sequence = sequence; }

  /**
   * Takes the first region's area as the table range, so range follows regions after the sheet
   * moves or resizes them. rangeChanged becomes true only when both the old and new ranges exist
   * and do not intersect. Any overlap counts as unchanged.
   */
  public RowTarget getFirstRegion() {
    rangeChanged = false;
    RowTarget range = regions.getRangeAt( 0 );
    if ( !rangeChanged && range != null && this.range != null && !range.intersects( this.range ) ) {
      rangeChanged = true;
    }
    this.range = range;
    return range;
  }

  /**
   * Replaces the bounds with a new target built from the area's corners, resets the regions to
   * match, and drops the cached selection.
   */
  public void setRange( com.selnotia.ss.CellArea range ) {
    this.range = new RowTarget( range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol() );
    if ( regions != null ) {
      regions.setArea( this.range.getFirstRow(), this.range.getFirstCol(), this.range.getLastRow(), this.range.getLastCol() );
    }
    cachedSelection = null;
  }

  public String getName() {
    return name;
  }

  public void setName( String value ) {
    this.name = value;
  }

  public String getAltText() {
    return altText;
  }

  public void setAltText( String value ) {
    this.altText = value;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle( String title ) {
    this.title = title;
  }

  public boolean isRowStripes() {
    return rowStripes;
  }

  public void setRowStripes( boolean value ) {
    this.rowStripes = value;
  }

  public int getTotalRowCount() {
    return totalRowCount;
  }

  public void setTotalRowCount( int value ) {
    this.totalRowCount = value;
  }

  /** 1 when the table is published to a server, as a file's published flag says. */
  public void setPublished( int published ) {
    this.published = published;
  }

  public boolean getTotalRowStyled() {
    return totalRowStyled;
  }

  public void setTotalRowStyled( boolean totalRowStyled ) {
    this.totalRowStyled = totalRowStyled;
  }

  public boolean getHeaderRow() {
    return headerRow;
  }

  public void setHeaderRow( boolean headerRow ) {
    this.headerRow = headerRow;
  }

  public TableStyle getCustomStyle() {
    return customStyle;
  }

  public void setCustomStyle( TableStyle customStyle ) {
    this.customStyle = customStyle;
  }

  /**
   * @param r
   *            the row of the cell
   * @param c
   *            the col of the cell
   * @return whether range contains this cell
   */
  public boolean containsCell( int r, int c ) {
    int firstRow = range.getFirstRow();
    int firstCol = range.getFirstCol();
    int lastRow = range.getLastRow();
    int lastCol = range.getLastCol();
    return isCellInBounds( firstRow, firstCol, lastRow, lastCol, r, c );
  }

  /**
   * All four bounds are inclusive. For rows 1 to 3 and columns 0 to 2, cell (3, 2) is inside and
   * cell (4, 0) is not.
   */
  public static boolean isCellInBounds( int rangeStartRow, int rangeStartCol, int rangeEndRow, int rangeEndCol, int row, int col ) {
    return ( row >= rangeStartRow ) && ( row <= rangeEndRow ) && ( col >= rangeStartCol ) && ( col <= rangeEndCol );
  }

  /**
   * Counts rows from the first data row, which is one below the header when a header is shown; odd
   * positions are stripes. With a header at row 5, rows 6 and 8 are stripes, while rows 5 and 7
   * are not. The result is always false when rowStripes is off.
   */
  private boolean isStripeRow( int r, int c ) {
    int firstRowInColRng = headerRow ? range.getFirstRow() + 1 : range.getFirstRow();
    return rowStripes && ( ( r - firstRowInColRng + 1 ) % 2 != 0 );
  }

  /**
   * @param format
   *            -- CellFormat objects need to apply
   * @param r
   *            -- the row of cell
   * @param c
   *            -- the col of cell
   * @param tableStyle
   *            -- custom table style with elements for this table
   * set table cells's format through table's style
   */
  public void applyTableStyle( CellFormat format, int r, int c, TableStyle tableStyle ) {
    if ( tableStyle == null || tableStyle.getElementCount() == 0 ) {
      return;
    }

    boolean isStripeRow = isStripeRow( r, c );
    boolean isHeaderRow = headerRow && r == range.getFirstRow();

    // With totalRowCount 1 and last row 20, only row 20 qualifies: r <= 20 and r > 19.
    boolean isTotalRowContainer = totalRowStyled && totalRowCount > 0 && r <= range.getLastRow() && r > range.getLastRow() - totalRowCount;

    boolean isFirstRow = r == range.getFirstRow();
    boolean isFirstColumn = c == range.getFirstCol();
    boolean isLastRow = r == range.getLastRow();
    boolean isLastColumn = c == range.getLastCol();

    //apply whole table region
    CellStyle wholeStyle = tableStyle.getElementStyle( TableElement.wholeTable );
    if ( wholeStyle != null ) {
      // Only the stripe element below passes firstRowStripe as true. Every other element, the
      // whole-table one included, gets the lowered tint on stripe rows.
      applyStyleElement( format, wholeStyle, sheet, isStripeRow, false, isHeaderRow, isFirstRow, isFirstColumn, isLastRow, isLastColumn );
    }

    //apply header row
    CellStyle headerStyle = tableStyle.getElementStyle( TableElement.headerRow );
    if ( headerStyle != null && isHeaderRow ) {
      applyStyleElement( format, headerStyle, sheet, isStripeRow, false, isHeaderRow, isFirstRow, isFirstColumn, isLastRow, isLastColumn );
    }

    //apply total row
    CellStyle totalStyle = tableStyle.getElementStyle( TableElement.totalRow );
    if ( totalStyle != null && ( isTotalRowContainer ) ) {
      applyStyleElement( format, totalStyle, sheet, isStripeRow, false, isHeaderRow, isFirstRow, isFirstColumn, isLastRow, isLastColumn );
    }

    //apply first row stripe
    CellStyle firstRowStripStyle = tableStyle.getElementStyle( TableElement.firstRowStripe );
    if ( firstRowStripStyle != null && isStripeRow ) {
      applyStyleElement( format, firstRowStripStyle, sheet, isStripeRow, true, isHeaderRow, isFirstRow, isFirstColumn, isLastRow, isLastColumn );
    }

    return;
  }

  //apply StyleElement on the format object
  public void applyStyleElement( CellFormat format, CellStyle cellStyle, WorksheetImpl sheet, boolean isStripeRow, boolean firstRowStripe, boolean isHeadRow, boolean isFirstRow,
      boolean isFirstColumn, boolean isLastRow, boolean isLastColumn ) {

    //apply FontFormat
    if ( cellStyle.hasFont() ) {
      format.font = (com.selnotia.font.Font2) format.font.clone( sheet.book.getFormulaContext() );
      if ( cellStyle.hasFontColor() ) {
        // The color index is masked to its low 8 bits, and the RGB value is passed along as given.
        format.font.setColor( new com.selnotia.font.FontColor( cellStyle.getFontColor().getIndex() & 0xFF, cellStyle.getFontColor().getRgb() ) );
      }
      if ( cellStyle.hasFontHeight() ) {
        format.font.height = cellStyle.getFontHeight();
      }
      if ( cellStyle.hasBold() ) {
        format.font.bold = cellStyle.isBold();
      }
      if ( cellStyle.hasUnderline() ) {
        format.font.setUnderline( cellStyle.getUnderline() != 0 );
      }
      format.fontUsed = true;
    }

    //apply border format
    if ( cellStyle.hasBorder() ) {
      // Explicit edges are set first. The inner horizontal and vertical borders below then
      // overwrite the edges they cover.
      if ( cellStyle.hasTopBorder() ) {
        format.border.topStyle = cellStyle.getBorder().topStyle;
        format.border.topColor = cellStyle.getBorder().topColor;
      }
      if ( cellStyle.hasLeftBorder() ) {
        format.border.leftStyle = cellStyle.getBorder().leftStyle;
        format.border.leftColor = cellStyle.getBorder().leftColor;
      }
      if ( cellStyle.hasBottomBorder() ) {
        format.border.bottomStyle = cellStyle.getBorder().bottomStyle;
        format.border.bottomColor = cellStyle.getBorder().bottomColor;
      }
      if ( cellStyle.hasRightBorder() ) {
        format.border.rightStyle = cellStyle.getBorder().rightStyle;
        format.border.rightColor = cellStyle.getBorder().rightColor;
      }
      if ( cellStyle.hasHorizontalBorder() ) {
        // Horizontal inner borders: the first row gets only a bottom border, the last row only
        // a top border, and other cells get both.
        if ( isFirstRow ) {
          format.border.bottomStyle = cellStyle.getBorder().horizontalStyle;
          format.border.bottomColor = cellStyle.getBorder().horizontalColor;
        }
        else if ( isLastRow ) {
          format.border.topStyle = cellStyle.getBorder().horizontalStyle;
          format.border.topColor = cellStyle.getBorder().horizontalColor;
        }
        else {
          format.border.topStyle = format.border.bottomStyle = cellStyle.getBorder().horizontalStyle;
          format.border.topColor = format.border.bottomColor = cellStyle.getBorder().horizontalColor;
        }

      }
      if ( cellStyle.hasVerticalBorder() ) {
        // Vertical inner borders: the first column gets only a right border, the last column only a
        // left border, and other cells get both.
        if ( isFirstColumn ) {
          format.border.rightStyle = cellStyle.getBorder().verticalStyle;
          format.border.rightColor = cellStyle.getBorder().verticalColor;
        }
        else if ( isLastColumn ) {
          format.border.leftStyle = cellStyle.getBorder().verticalStyle;
          format.border.leftColor = cellStyle.getBorder().verticalColor;
        }
        else {
          format.border.leftStyle = format.border.rightStyle = cellStyle.getBorder().verticalStyle;
          format.border.leftColor = format.border.rightColor = cellStyle.getBorder().verticalColor;
        }
      }
      format.borderUsed = true;
    }

    //apply Pattern
    if ( cellStyle.hasFill() ) {
      if ( cellStyle.hasPattern() ) {
        format.pattern = cellStyle.getPattern();
      }
      if ( cellStyle.hasPatternColor() ) {
        // Stripe rows recompute a theme color from its theme index and tint. Non-theme colors, and
        // every color on other rows, are taken as they are.
        if ( isStripeRow ) {

          com.selnotia.model.ColorRef cl = cellStyle.getPatternColor();
          if ( cl instanceof ThemeColor ) {
            ThemeColor themecl = (ThemeColor) cl;
            Color color = new Color( ThemeColor.getColor( themecl.getThemeIndex() ).getRGB() );
            double tint = themecl.getTint();
            // Outside the first row stripe element, the tint drops by 0.2. For example, a tint of
            // 0.4 becomes 0.2, and 0 becomes -0.2.
            if ( !firstRowStripe ) {
              tint = themecl.getTint() - 0.2;
            }
            Color themeColor = StyleReader.applyTint( color, ( float ) tint );
            // The tinted color is stored as RGB with index -1, and its top byte is masked off.
            format.foreground = new Color2( -1, themeColor.getRGB() & 0xFFFFFF );
          }
          else {
            format.foreground = cellStyle.getPatternColor();
          }

        }
        else {
          format.foreground = cellStyle.getPatternColor();
        }
      }
      format.fillUsed = true;
    }
  }
}
