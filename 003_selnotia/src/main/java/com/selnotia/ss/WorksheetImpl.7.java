package com.selnotia.ss;
import com.selnotia.Sheet;
import com.selnotia.enums.TableBuiltInStyles;
import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import com.selnotia.util.SXException;

public class WorksheetImpl extends com.selnotia.util.SheetObjectBase implements Sheet {

  public CellRange selection;
  public com.selnotia.util.TextBuffer textBuffer;
  public com.selnotia.font.ChartCollection charts;
  CellFormat[] cellRowRanges;
  CellFormat[] auxRecords;
  CellFormat[] backupRecords;
  short[] cellFlags; //0 - formatIndex
  private CellRange cachedRange;
  private int activeFlags;
  int colLimit2;
  public final Workbook book;
  int colIndex;
  int colOffset;
  int sheetIndex;
  short defaultFlags;
  private int cachedFlags;
  public short sheetType;
  public LayoutTable rowInfos;
  public LayoutTable colInfos;
  public RowData.RowListener rowTable; //storing Row records
  public final ConditionalBlock.BlockList changeNotifier;
  PrintSettings dataValidation;
  private final CellRangeList cellAreaIndex;
  public class SheetCopier
    extends com.selnotia.util.MutableObject
  {
    public final WorksheetImpl getSheet()
    {
      return WorksheetImpl.this;
    }
    @Override
    public Mutable createInstance(com.selnotia.util.CopyParams params)
    {
      return ((WorksheetImpl)getSheet().newInstance(params)).new SheetCopier(this, params);
    }
    @Override
    public void copyInto(Const source, com.selnotia.util.CopyParams params)
    {
	  CopyContext copyctx = (CopyContext)params;
	  SheetCopier cpy = (SheetCopier)source;
      // A fresh context is built for this pair of sheets, carrying over only clone mode from the
      // caller's parameters.
      CopyContext ctx = new CopyContext(getSheet(), cpy.getSheet());
      if (copyctx.isCloneMode()) ctx.setCloneMode();
      getSheet().copy(((SheetCopier)source).getSheet(), ctx);
    }
    @Override
    public int compare(Const other)
    {
      // This is only an identity test: 0 for the same object, 1 otherwise, not an ordering.
      return (other == this) ? 0 : 1;
    }
    SheetCopier()
    {
    }
    protected SheetCopier(SheetCopier source, com.selnotia.util.CopyParams params)
    {
      super(source, params);
    }
  }	//end class:SheetCopier

  public static class RangeValidator
  {
    protected boolean applyCopy(RangeFragment fragment, RangeFragment.FragmentCursor cursor)
      throws SXException
    {
      // A cursor is added only when its range is not already present; duplicates are skipped and
      // the copy still counts as done.
      if (!fragment.hasRange(cursor.getRow1(), cursor.getCol1(), cursor.getRow2(), cursor.getCol2()))
        fragment.addCursor(cursor);
      return true;
    }
  }

  private class ChangeNotifier
    extends RangeFragment.FragmentTask
  {
    @Override
    protected void flush()
    {
      // The count is read before super.flush() so listeners are told only when ranges were pending
      // before the flush.
      boolean hasRanges = getCount() > 0;
      super.flush();
      if (hasRanges)
        changeNotifier.fireChanged();
    }
  }

  private byte[] rawBytes;
  private TableRegistry pivotHolder;

  public String getHyperlinkText(int row, int col)
    throws SXException
  {
    Cell cell = getCell(row, col);
    // A flagged cell holding an image value takes its text from evaluating that value; otherwise
    // exactly one hyperlink must cover the cell.
    if (cell != null && cell.isFlagged())
    {
      CellValue cobj = cell.getAux();
      if (cobj != null && cobj.isImage())
      {
    	  CalcResult r = book.getCalcChain().evaluate(cobj, this, row, col, false, true);
      	com.selnotia.util.CharBuffer buf = new com.selnotia.util.CharBuffer();
      	r.writeTo(buf);
      	return buf.toString();
      }
    }
    com.selnotia.ss.link.HyperlinkList ranges = getRangeOf(row, col, row, col);
    if (ranges != null && ranges.getCount() == 1)
      return ranges.get(0).getText();
    throwBadArgument();
    return null;
  }

  public String getHyperlinkToolTipText(int row, int col)
    throws SXException
  {
	  Cell cell = getCell(row, col);
	  if (cell != null && cell.isFlagged())
	  {
	    CellValue cobj = cell.getAux();
	    if (cobj != null && cobj.isImage())
	    {
	    	  CalcResult r = book.getCalcChain().evaluate(cobj, this, row, col, false, true);
	      	com.selnotia.util.CharBuffer buf = new com.selnotia.util.CharBuffer();
	      	r.writeTo(buf);
	      	return buf.toString();
	    }
	  }

    com.selnotia.ss.link.HyperlinkList ranges = getRangeOf(row, col, row, col);
    if (ranges != null && ranges.getCount() == 1)
      return ranges.get(0).getToolTip();
    throwBadArgument();
    return null;
  }

  public int getHyperlinkType(int row, int col)
    throws SXException
  {
	  Cell cell = getCell(row, col);
    if (cell != null && cell.isFlagged())
    {
      CellValue cobj = cell.getAux();
      // Image cells report type -1 rather than a hyperlink type.
      if (cobj != null && cobj.isImage())
        return -1;
    }
    com.selnotia.ss.link.HyperlinkList ranges = getRangeOf(row, col, row, col);
    if (ranges != null && ranges.getCount() == 1)
      return ranges.get(0).getType();
    throwBadArgument();
    return -1;
  }

  public void refreshBook()
  {
    book.refresh();
  }

  public boolean clearCellContent(int row, int col, boolean markDirty)
  {
    Cell cell = getCell(row, col);
    boolean res = false;
    if (cell != null)
    {
      if (markDirty && cell.isFlagged()) 
        book.notifyUpdate(true);
      res = cell.getBooleanValue(getStringTable());
    }
    return res;
  }

  public final int getRowCount()
  {
    return rowTable.size();
  }

  public double getCellNumber(int row, int col, boolean markDirty)
  {
    Cell cell = getCell(row, col);
    if (cell != null)
    {
      if (markDirty && cell.isFlagged()) 
        book.notifyUpdate(true);
      return cell.getNumberValue(getStringTable());
    }
    // A missing cell reads as 0.
    return 0;
  }

  public void setCellObject(int index, CellValue value)
    throws SXException
  {
    // Index 13 is the only index that sets the last flag; saveSettings reads the same name back.
    book.defineName(this, value, NameRecord.builtInName(index), false, index == 13);
  }

  public void setFormula2(int index, String formula)
    throws SXException
  {
	  // The formula is compiled relative to cell 0,0.
	  CellValue aux = book.getCalcChain().compile(formula, book, this, 0, 0, 
		    1085440, null, getStringTable().getContext(536870912));
    setCellObject(index, aux);
  }

  private void renderTo(AreaList areas, int recType)
  {
    NameRecord rec = book.findName(NameRecord.builtInName(recType), this);

    if (rec != null) 
      rec.getAreas(this, areas);
	else
	  areas.clear();
  }

  public void saveSettings(AreaList areas)
  {
    renderTo(areas, 13);
  }

  public PrintSettings getPrintInfo()
  {
    return dataValidation;
  }

  /**
   * When no print area name exists, the area is derived from the used cells extended by drawing
   * anchors, always starting at row 0 and column 0. For example, used rows 2-10 and columns 1-4
   * with a shape ending at row 15, column 3 give rows 0-15 and columns 0-4.
   */
  public void writePrintArea(AreaList areas, boolean keepExisting)
  {
    // Reads the defined area into areas, or clears it when no such name exists.
    if (!keepExisting)
      writeHeader(areas);
    writeHeader(areas);
    if (areas.size() == 0)
    {
      CellRange used = new CellRange();
      getUsedBounds(used);
      CellRange drawBounds = new CellRange();
      if (hasDrawing())
      {
        com.selnotia.draw.ShapeContainer drawings = getDrawingMain();
        for (int i = 0; i < drawings.getShapeCount(); i++)
        {
          ClientAnchor sp = (ClientAnchor)drawings.getShape(i).getAnchor();
          if (sp.getLastRow() > drawBounds.getLastRow())
            drawBounds.setLastRow(sp.getLastRow());
          if (sp.getLastCol() > drawBounds.getLastCol())
            drawBounds.setLastCol(sp.getLastCol());
        }
      }
      if (!drawBounds.isEmpty())
      {
        // Shapes alone on an empty sheet still produce a print area.
        if (used.isEmpty()) used.copyFrom(drawBounds);
        else
        {
          if (drawBounds.getLastRow() > used.getLastRow())
            used.setLastRow(drawBounds.getLastRow());
          if (drawBounds.getLastCol() > used.getLastCol())
            used.setLastCol(drawBounds.getLastCol());
        }
      }
      if (!used.isEmpty())
      {
        used.setFirstRow(0);
        used.setFirstCol(0);
        areas.add(used);
      }
    }
  }

  public void writeHeader(AreaList areas)
  {
    NameRecord rec = book.findName(NameRecord.builtInName(6), this);
    if (rec != null) rec.getAreas(this, areas);
    else
      areas.clear();
  }

  public void writeFooter(AreaList areas)
  {
    NameRecord rec = book.findName(NameRecord.builtInName(7), this);
    if (rec != null) rec.getAreas(this, areas);
    else
      areas.clear();
  }

  public final RowData getRow(int row)
  {
    // Rows past the table end give null instead of failing; getRowData has no such check.
    return row >= rowTable.size() ? null : rowTable.get(row);
  }

  public final int getUsedRowCount()
  {
    return rowTable.usedCount();
  }

  public final int getLastRowIndex()
  {
    // Returns -1 for a sheet with no rows.
    return rowTable.size() - 1;
  }
  public DataHolder getDataHolder()
  {
	  return cellAreaIndex.getHolder();
  }
  public void getCellText(int row, int col, boolean markDirty, com.selnotia.util.CharBuffer buffer)
  {
    // The buffer is cleared first, so a missing cell yields empty text.
    buffer.clear();
    Cell cell = getCell(row, col);
    if (cell != null)
    {
      if (markDirty && cell.isFlagged()) 
        book.notifyUpdate(true);
      cell.getText(buffer, getStringTable());
    }
  }

  // merges the row and column formats into the k-th scratch format, reused while both stay the same
  public CellFormat getTmpFormat(int row1, int col1, int k)
  {
    CellFormat recs = rowInfos.get(row1).getFormat();
    CellFormat recs2 = colInfos.get(col1).getFormat();

    // A merge is needed only when both formats are real and differ; otherwise the column format
    // wins unless it is the active style, in which case the row format is returned.
    if (recs2 != book.getActiveStyle() && recs != book.getActiveStyle() && recs != recs2)
	{
      CellFormat ref = cellRowRanges[k];

      // Slot k is rebuilt only when the row or column format object changes, so repeated lookups
      // along the same row and column reuse the merged copy.
      if (backupRecords[k] != recs2 || auxRecords[k] != recs)
	  {
        backupRecords[k] = recs2;
		ref.copy(recs2, book.getFormulaContext());
		auxRecords[k] = recs;
		ref.merge(recs);
		// The scratch format belongs to this slot alone, so it is marked as neither shared nor
		// registered.
		ref.shared = false;
		ref.registered = false;
      }
      recs2 = ref;
    }
    if (recs2 != book.getActiveStyle()) recs = recs2;
    return recs;
  }

  /**
   * Blocks are scanned from last to first. Within a block only the first range holding the cell
   * counts, and the first matching rule wins. The default format is cloned rather than changed, so
   * callers keep their shared instance.
   */
  CellFormat findRuleFormat(Cell cell, int row, int col, CellFormat defaultFormat)
  {
    CellFormat rformat = defaultFormat;
    int count = getFormatSetCount();
    if (row ==18 && col == 8) {row++;row--;}

    while (count-- >  0)
    {
      ConditionalBlock block = changeNotifier.get(count);
      if (block.mayContain(row, col))
      {
        int rowCount = block.getRangeCount();
        while (rowCount-- > 0)
        {
          if (block.getRange(rowCount).contains(row, col))
          {
            int rule = block.getRuleCount();
            for (int i = 0; i < rule; i++)
            {
              ConditionalRule cfr = block.getRule(i);
              if (cfr.matches(cell, row, col))
              {
                try 
                {
                  rformat = (CellFormat)defaultFormat.clone(book.getFormulaContext());
                  cfr.applyTo(rformat); //set rule format
                  return rformat;
                } catch (Throwable throwable) {
                  //ignore this
                }
                // If cloning or applying the rule fails, this block is abandoned and the scan
                // moves on to the next earlier block.
                break;
              }
            } //end for
            break;
          } //end if
        }  //end while
      } //end if
    } //end while outer

    return rformat;
  }
  
  CellFormat findTableStyleFormat(Cell cell, int row, int col, CellFormat defaultFormat)
  {
	  if (pivotHolder == null) 
		  return defaultFormat;
	  CellFormat rformat = defaultFormat;
	  int count = pivotHolder.size();
	  // Styles are built lazily, the first time a table exists while the book's style map is still
	  // empty.
	  if (count > 0 && book.pivotByName.size() == 0) {
		  pivotHolder.buildStyles();
	  }

	  for (int i = 0; i < count; i++)
	  {
		  TableStyleRule cfr = pivotHolder.get(i);
		  if (cfr.contains(row, col))
		  {
			  TableStyle style = cfr.getStyle();
			  if (style == null)
			  {
				  TableBuiltInStyles styles = cfr.getTableBuiltInStyles();
				  if (styles != null)
				  {
					  // A table with no custom style falls back to the book style named after its
					  // built-in style plus " 2".
					  String name = styles.name()+" 2";
					  style = book.pivotByName.get(name);
				  }
			  }	
			  // Styles with no elements would change nothing, so the next table is tried instead.
			  if (style==null || style.getElementCount()==0)
				  continue;
			  try 
	          {
				  rformat = (CellFormat)defaultFormat.clone(book.getFormulaContext());
				  cfr.applyTo(rformat, row, col, style);
				  return rformat;
	          }catch (Throwable e)
	          {
	          }
		  }
	  }
	  return rformat;
  }

  public final RowData getRowData(int row)
  {
    return rowTable.get(row);
  }

  public void getCellValueInto(int row, int col, com.selnotia.util.ComplexCell complexCell)
  {
    if (row < rowTable.size())
    {
      RowData r = rowTable.get(row);
      if (r != null)
      {
        Cell cell = r.getCell(col);
        if (cell != null)
        {
          complexCell.setFrom(cell);
          return;
        }
      }
    }
    complexCell.setNull();
  }

  public short getCellFormatIndex(int row, int col)
  {
    Cell cell = getCell(row, col);
    CellFormat recs;

    if (cell != null) recs = cell.format;
    else
	{
      // With no cell, the column format is used when it is applied and not the active style;
      // otherwise the row format is used.
      recs = colInfos.get(col).getFormat();
      if (recs == book.getActiveStyle() || !recs.applied)
        recs = rowInfos.get(row).getFormat();
    }
    return recs.numberFormat.getIndex();
  }

  public final RowData getOrCreateRow(int row)
  {
    // Grows the row table to row + 1 entries, then creates the row on first access.
    if (rowTable.size() <= row)
      rowTable.ensureSize(row + 1, true);

    RowData r = rowTable.get(row);
    if (r == null) //not exists
    {
	  r = new RowData(this);
      rowTable.set(row, r);
    }
    return r;
  }

  public boolean isColHidden(int col)
  {
    return colInfos.get(col).isHidden();
  }

  public boolean isDefaultRowHeightAutomatic()
  {
    return rowInfos.defaultAutoHeight;
  }

  public boolean hasCellImage(int row, int col)
  {
	  Cell cell = getCell(row, col);
	  if (cell != null && cell.isFlagged())
	  {
		  CellValue cobj = cell.getAux();
		  if (cobj != null && cobj.isImage())
			  return true;
	  }
	  return false;
  }

  public boolean hasHyperlinkRange(int row, int col)
  {
    com.selnotia.ss.link.HyperlinkList ranges = getRangeOf(row, col, row, col);
    return ranges != null && ranges.getCount() == 1;
  }

  public boolean isHyperlink(int row, int col)
  {
    return hasHyperlinkRange(row, col) || hasCellImage(row, col);
  }

  public boolean isRowHeightAutomatic(int row)
  {
    return rowInfos.get(row).autoHeight;
  }

  public boolean isRowHidden(int row)
  {
    return rowInfos.get(row).isHidden();
  }

  /**
   * Returns false only when a cell exists but has neither a cached value nor is empty, so the
   * caller must compute it. Missing rows and cells count as blank.
   */
  public boolean fillCellValue(int row, int col, com.selnotia.util.ComplexCell complexCell)
  {
    if (row < rowTable.size())
    {
      RowData r = rowTable.get(row);
      if (r != null)
      {
        Cell cell = r.getCell(col);
        if (cell != null)
        {
          if (cell.hasCachedValue())
          {
            complexCell.setValue(cell.cachedValue);
            return true;
          }
          if (cell.isEmpty())
          {
            complexCell.setBlank();
            return true;
          }
          return false;
        }
      }
    }
    complexCell.setBlank();
    return true;
  }

  public void flushCaches()
  {
    book.flushCaches();
  }

  /**
   * Only the top-left cell is compiled; the rest of the block is copied from it. For rows 0-2 and
   * columns 0-3, the first copy fills row 0 at columns 1-3, and the second fills rows 1-2 at
   * columns 0-3.
   */
  public void fillRangeWithText(int row, int col, int row2, int col2, com.selnotia.util.ComplexParser parser, com.selnotia.util.ParseContext context)
    throws SXException
  {
    checkLocked(row, col, row2, col2, (short)16);
    setCellCompiled(row, col, true, parser, false, context);
    Cell cell = getCell(row, col);
    cell.setPosition(row, col);
    // The formula records the full target block so every copy refers to the same range.
    cell.getAux().setRange(book.getCalcChain(), row, col, row2, col2);

    CellRange range = new CellRange(row, col);
    CellRange range2 = new CellRange();

    if (col2 > col)
    {
      range2.setBounds(row, col + 1, row, col2);
      copyRange(range2, this, range, null, (short)0, false, (short)1, false);
    }
    if (row2 > row)
    {
      range2.setBounds(row + 1, col, row2, col2);
      copyRange(range2, this, range, null, (short)0, false, (short)1, false);
    }
  }

  public void loadFromStream(String settings, TextInput input, boolean convert, boolean overwrite)
  {
    com.selnotia.csv.CsvParser csvParser = new com.selnotia.csv.CsvParser(settings);
    try
    {
      // Import errors are dropped, and the parser is closed only after a successful import.
      importCsv(input, csvParser, convert, overwrite);
      csvParser.close();
    }
    catch (Exception e)
    {
    }

  }

  public void setCellString(int row, int col, String text, com.selnotia.util.ParseContext context)
    throws SXException
  {
    setCellStringWith(row, col, false, text, context);
  }

  public void setCellStringWith(int row, int col, boolean noCalc, String text, com.selnotia.util.ParseContext context)
    throws SXException
  {
    com.selnotia.util.ComplexParserCache parserCache = book.getParserCache();
    com.selnotia.util.ComplexParser ps = parserCache.acquire(text);

    setCellCompiled(row, col, noCalc, ps, false, context);

    parserCache.release(ps);	//parser should return cache once used
  }

  public int setCellObjectAt(int row, int col, CellValue value)
    throws SXException
  {
    int result = 0;
    Cell cell = getCell(row, col);
    if (cell != null && cell.isFlagged())
	    {
    	cell.setAux(book.calcEngine.emptyValue());
		book.resetChain();
	   }
	else
	    cell = getOrCreateCellStyled(row, col, false, true, false);

    if (value.isImage())
    {
      result |= 0x10;
      ensureCellArea(row, col, row, col);
    }
    cell.setCellValue(value);
    book.touch(false);
    notifyFormulas();
    // In batch mode no change events fire for single cells.
    if (!book.batchMode)
    {
      fireRangeChanged(row, col);   
    }
   	return result;
  }

  private int setCellObjectWithFormat(int row, int col, CellValue value, int formatIndex)
     throws SXException
  {
	  // Bit 0x20 reports that a number format was applied, and 0x10 reports an image value; 64 is
	  // always set.
	  int result = 64;
	  Cell cell = getCell(row, col);
	  // A flagged cell has its formula value reset and the calc chain rebuilt before the new value
	  // is stored.
	  if (cell != null && cell.isFlagged())
		    {
		    	cell.setAux(book.calcEngine.emptyValue());
				book.resetChain();
			   }
	  else 
	  	  cell = getOrCreateCellStyled(row, col, false, true, false);
	  com.selnotia.util.ComplexFormat oldfmt = cell.getNumberFormat();
	  if (formatIndex >= 0)
	  {
	     com.selnotia.util.ComplexFormat newfmt = book.getFormatAt(formatIndex);
	     // The new format is applied only when its type differs from the current one and the
	     // current type is not 1.
	     if (newfmt != oldfmt && newfmt.getType() != oldfmt.getType() 
	           && oldfmt.getType() != 1)
	     {
	        applyRangeFormat(new CellRange(row, col, row, col), newfmt);
	        result |= 0x20;
	     }
	  }
 
	  if (value.isImage())
	  {
	    result |= 0x10;
           ensureCellArea(row, col, row, col);
	  }
	  cell.setCellValue(value);
      book.touch(false);
      notifyFormulas();
      if (!book.batchMode)
      {
         fireRangeChanged(row, col);   
      }
	  return result;
	}

  public int setCellCompiled(int row, int col, boolean noCalc, com.selnotia.util.ComplexParser parser, boolean transferCellType, com.selnotia.util.ParseContext context)
    throws SXException
  {
     checkLocked(row, col, row, col, (short)8);

     // compileParsed may store a format index in cellFlags[0]; resetting it first stops an index
     // left by an earlier compile from being applied to this cell.
     cellFlags[0] = -1; //reset used format

    CellValue value = book.getCalcChain().compileParsed(parser, book, this, row, col, 
    		0x3000 | (noCalc ? 16384 : 0), cellFlags, context);
    // Validation runs only when calculation is enabled. A rejected value leaves the cell unchanged
    // and returns 0.
    if (!noCalc && hasValidationRules())
    {
      CellHyperlinkWriter rentry = getScratchBuffer();
      rentry.setValue(value);
      if (applyValidation(row, col, rentry, true)) //rejected
        return 0; //rejected
    }
    // The format from compiling is passed on only when transferCellType is set; -1 means keep the
    // current format.
    return setCellObjectWithFormat(row, col, value, transferCellType ? cellFlags[0] : -1);
  }

  public final void setCellTextChecked(int row, int col, com.selnotia.util.CharBuffer text)
    throws SXException
  {
    // Text over 32767 characters is refused with error code 25.
    if (text.length() > 32767)
      throwSXException((short)25);
    setCellText(row, col, text);
  }

  public void setCellText(int row, int col, com.selnotia.util.CharBuffer cb)
  {
    Cell cell = getOrCreateCell(row, col, false, true, true);
    cell.setText(cb);
  }

  public void setCellTextFormat(int row, int col, com.selnotia.util.CharBuffer text, CellFormat format, boolean styled)
  {
    Cell cell = getOrCreateCell(row, col, false, false, styled);

    if (text != null)
      cell.setText(text);
    cell.setFormat(format);
  }

  public void setCellNumberFormat(int row, int col, double number, CellFormat format, boolean styled)
  {
    Cell cell = getOrCreateCell(row, col, false, false, styled);
    cell.setNumber(number);
    cell.setFormat(format);
  }

  public void setCellIntFormat(int row, int col, short code, CellFormat format, boolean styled)
  {
    Cell cell = getOrCreateCell(row, col, false, false, styled);
    cell.setCode(code);
    cell.setFormat(format);
  }

  public void applyRangeFormat(CellRange range, com.selnotia.util.ComplexFormat format)
  {
    new FormatRangeAction(this, range, format).apply(false);
  }

  @Override
  public void shrink()
  {
	  super.shrink();
	  rowTable.trim();
  }

  public void sort(int r1, int c1, int r2, int c2, boolean bRow, int[] keys)
    throws SXException
  {
    // keys must not be null; its length is passed as the key count.
    fillSeries(r1, c1, r2, c2, bRow, keys, keys.length);
  }
}
