/*
 * Keeps one data-validation rule of a worksheet, meaning its type, operator, error style, prompt
 * and error texts and up to two formulas, along with the set of rectangular areas the rule applies
 * to. Each area is a ValidationArea node registered in the sheet's spatial index. Adding an area
 * merges it with touching areas of the same rule. Removing or splitting areas keeps the rule's
 * list and the index in step, and the rule leaves the sheet once its last area is detached. read
 * and write turn the rule into a binary record and back: an option word packs the flags, type and
 * operator, and the texts, formulas and area bounds follow in a fixed order.
 */
package com.selnotia.spreadsheet;

import com.selnotia.formula.CellReference;
import com.selnotia.ss.CellValue;
import com.selnotia.ss.CopyContext;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.formula.ParseNode;
import com.selnotia.format.RTree;
import com.selnotia.util.ObjectArray;
import com.selnotia.util.Const;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;

import java.io.IOException;
import java.util.Iterator;

/**
 *  Data validation allows sheet-level control of data entry.  This provides a central API class that 
 *  can be used as a delegate for multiple data validation areas/cells.
 */

public class DataValidation extends MutableConst {

    /**
     * One rectangle of the owning validation, registered on the sheet under NODE_KIND. Its
     * callbacks keep the owner's area list and the sheet's validation list in step as areas are
     * copied, split, resized or detached.
     */
    private class ValidationArea extends ChartSheetNode {
        /**
         * One shared kind tag, used both when areas are created and when AreaIterator and areaAt
         * search the spatial index for them.
         */
        static final SheetNode.Variant NODE_KIND = new SheetNode.Variant();

        private DataValidation getOwner() {
            return DataValidation.this;
        }

        @Override
        public SheetNode duplicate(com.selnotia.util.CopyContext ci) {
            // Falls back to the owner's sheet when the context names no target sheet. Returns the
            // validation area that already sits at exactly this range there, or null if there is
            // none.
            CopyContext cc = (CopyContext) ci;
            RowTarget range = getRange();
            return areaAt(!cc.hasTargetSheet() ? getOwner().getSheet() : cc.getTargetSheet(), range);
        }
        
        @Override
        public Const duplicateNode( com.selnotia.util.CopyContext ci ) {
        	CopyContext cc = (CopyContext) ci;
        	// Only a copy on the same sheet yields a node. A fresh validation copied from the
        	// owner, areas included, is registered on the sheet, and the area with this node's
        	// bounds is returned through getCell. For any other target sheet the result is null.
        	WorksheetImpl sheet = !cc.hasTargetSheet() ? getOwner().getSheet() : cc.getTargetSheet();
        	if(sheet == getOwner().getSheet()) {
        		DataValidation e = new DataValidation(sheet);	
         		e.copy( getOwner(), ci );
         		sheet.addDataValidation(e);
         		return e.getCell( getFirstRow(), getFirstCol(), 
         				 		  getLastRow(), getLastCol() );
        	} else {
        		return null;
        	}
        }
        
  @Override
  public SheetNode duplicateWithSize(com.selnotia.util.CopyContext ci,int width,int height) {
	   try {
		  // On the same sheet the base class handles the resize. For another sheet a copy of the
		  // whole validation is applied there instead.
		  CopyContext cc = (CopyContext) ci;
          WorksheetImpl sheet = !cc.hasTargetSheet() ? getOwner().getSheet() : cc.getTargetSheet();
          if(sheet == getOwner().getSheet()) {
        	  return super.duplicateWithSize(ci,width,height);
          } else {
			   // tempCell is loaded with this range and resized to width by height. The copied
			   // validation is applied to the target sheet on that one rectangle, and the area
			   // found there at that exact range is detached with true before it is returned. An
			   // InvalidArgumentException on the way yields null.
			   tempCell.setRange(this.getRange());
			   tempCell.setSize(width, height);
	           RowTarget ppp[] = {tempCell};
	           sheet.applyDataValidation(DataValidation.this.copyFrom(cc),ppp);
	           ValidationArea va = areaAt( sheet, tempCell );
	           va.detach( sheet, true );
	           return va;
          }
           } catch ( InvalidArgumentException e) {
	      	return null;
	      }
  }
        
        @Override
        public boolean isGrouped( short flags ) {
            // Accepts a flag word only when the base class does and bit 0x4 is also set; isLinked
            // does the same with bit 0x1.
            return super.isGrouped( flags ) && (( flags & 0x4) != 0);
        }

        @Override
        public boolean isLinked( short flags ) {
            return super.isLinked( flags ) && (( flags & 0x1 ) != 0);
        }

        @Override
        protected void onAttached() { }

        @Override
        protected void onDetached() {
            // Drops this area from the owner's list if it is still held there. If the owner then
            // has no areas, the whole validation is removed from the sheet, so detaching the last
            // area retires the rule.
            if (areas.containsRange(this))
                areas.removeRange(this);
            if (getOwner().isEmpty())
                getOwner().getSheet().removeDataValidation(getOwner());
        }

        @Override
        protected RowTarget.RowList createRegion(int firstRow, int firstCol, int lastRow, int lastCol) {
            RowTarget.RowList result;
            // split gives the pieces of this range around the given rectangle. The full range is
            // subtracted from the owner's list first, so each piece re-added through insertArea
            // with merge mode NONE stands alone instead of joining its neighbours.
            RowTarget.RowList ranges = getRange().split(firstRow, firstCol, lastRow, lastCol);

            areas.subtract(getRange());

            DataValidation owner = getOwner();
            int size = ranges.size();
            result = new RowTarget.RowList();
            for (int i = 0; i < size; i++) {
                RowTarget range = ranges.get(i);
                RowTarget va = owner.insertArea(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol());
                result.add(va);
            }

            return result;
        }

        @Override
        protected SheetNode getPeer() {
            // Copies this range into the shared tempCell and normalizes the list. Then it returns
            // the first area in list order that intersects it, which may be this node itself.
            tempCell.setRange(this.getRange());            
            areas.normalize();
            return findAreaOverlapping(tempCell);
        }

        private ValidationArea(WorksheetImpl sheet, int firstRow, int firstCol, int lastRow, int lastCol) {
            super(sheet, firstRow, firstCol, lastRow, lastCol, NODE_KIND, 0x110);
        }

    }
    
    /**
     * Area list whose new ranges are ValidationArea nodes of this validation. Removing an area
     * that is still listening also detaches it from the sheet.
     */
    private class AreaList extends RangeCollection {

        @Override
        protected RowTarget createRange() {
            return DataValidation.this.newDefaultArea();
        }

        @Override
        protected void removeRange(RowTarget range) {
            // The range leaves the list before the detach, and the detach passes false, whereas
            // updateArea passes its own remove flag.
            super.removeRange(range);
            ValidationArea va = (ValidationArea) range;
            if (va.isListening())
                va.detach(DataValidation.this.getSheet(), false);
        }

    }

    /**
     * Walks the sheet's spatial index for NODE_KIND nodes and skips those owned by other
     * validations. It holds one area of lookahead in current, so hasNext is a null check and next
     * returns the held area while fetching the following one. release must be called to hand the
     * pooled search back.
     */
    private class AreaIterator {

        private final RTree.PooledSearch search;
        private ValidationArea current;

        private ValidationArea findNext() {
            // search.hasNext is what steps the search. Each pass reads the current node and
            // returns it only if this validation owns it; the result is null once the search is
            // exhausted.
            while (search.hasNext()) {
                ValidationArea next = (ValidationArea) search.current();
                if (next.getOwner() == DataValidation.this)
                    return next;
            }
            return null;
        }

        protected boolean hasNext() {
            return current != null;
        }

        protected ValidationArea next() {
            ValidationArea result = this.current;
            this.current = findNext();
            return result;
        }

        protected void release() {
            search.release();
        }

        AreaIterator() {
            search = DataValidation.this.sheet.spatialIndex.newSearch(ValidationArea.NODE_KIND);
            this.current = findNext();
        }

    }
    
    public static int OPERATOR_ANY = 0;
    public static int TYPE_WHOLE = 1;
    public static int TYPE_DECIMAL = 2;
    public static int TYPE_LIST = 3;
    public static int TYPE_DATE = 4;
    public static int TYPE_TIME = 5;
    public static int TYPE_TEXT_LENGTH = 6;
    public static int TYPE_CUSTOM = 7;
    public static int STYLE_STOP = 0;
    public static int STYLE_WARNING = 1;
    public static int STYLE_INFORMATION = 2;
    public static int OPERATOR_BETWEEN = 0;
    public static int OPERATOR_NOT_BETWEEN = 1;
    public static int OPERATOR_EQUAL = 2;
    public static int OPERATOR_NOT_EQUAL = 3;
    public static int OPERATOR_GREATER = 4;
    public static int OPERATOR_LESS = 5;
    public static int OPERATOR_GREATER_EQUAL = 6;
    public static int OPERATOR_LESS_EQUAL = 7;
    public int storedFlags = 112;
    public int recordType = 4;
    public CellValue formula1,formula2;
    private String errorMessage; 
    private String prompt;
    private String errorTitle;
    private String promptTitle;
    /**
     * Option word from the last read. write keeps part of it and rebuilds the rest from the fields
     * below.
     */
    private int options;
    public String nullMarker = "\0";
    private WorksheetImpl sheet;
    private int validationType,operator,errorStyle;
    /**
     * The rectangles this validation covers. isEmpty and the range count that write emits both
     * come from its size.
     */
    private AreaList areas = new AreaList();
    /**
     * Scratch range reused by getPeer and duplicateWithSize. Its contents mean something only
     * right after one of them sets it.
     */
    private final transient RowTarget tempCell = new RowTarget();
    public boolean showPrompt = false;
    public boolean showError = false;
    public boolean allowBlank = false;
    public boolean inCellDropdown = false;
    
    public static class DataValidationArray extends ObjectArray {
    	/**
    	 * Typed view of the backing array, set in setArray so getItem needs no cast.
    	 */
    	private DataValidation[] items;
    	
        @Override
        public Mutable newInstance( com.selnotia.util.CopyContext ci ) {
            return new DataValidationArray();
        }

        @Override
        protected void setArray( Object[] items ) {
            super.setArray( items );
            this.items = (DataValidation[]) items;
        }

        public DataValidation getItem(int index) {
            return items[index];
        }

        public DataValidationArray() {
            super( DataValidation.class );
        }
    }
    
    public DataValidation( WorksheetImpl s ) {
        // Runs the default constructor first, so texts and flags get their defaults before the
        // sheet is set. The formula getters, setters and parseFormula reach the workbook through
        // this sheet.
        this();
        sheet = s;
    }
    public DataValidation() {
    	 // Texts start as empty strings, not null, because compare calls equalsIgnoreCase on them.
    	 // The prompt is shown by default and the error is not.
    	 promptTitle = "";
         prompt = "";
         errorTitle = "";
         errorMessage = "";
         showPrompt = true;
         showError = false;
    }

    @Override
    public Const _clone( com.selnotia.util.CopyContext ci  ) {
        CopyContext cc = (CopyContext) ci;
        // Binds the new validation directly to the context's target sheet, unlike copyFrom, which
        // falls back to this sheet when the context names none.
        DataValidation e = new DataValidation(cc.getTargetSheet());
        e.copy( this, ci );
        return e;
    }
    
    @Override
    public void copy( Const other, com.selnotia.util.CopyContext ci  ) {
    	super.copy(other, ci);
        DataValidation e = (DataValidation) other;
        CopyContext cc = (CopyContext) ci;
        // Each formula is resolved through the copy context, and a null formula stays null. The
        // area list is copied through the same context.
        formula1 = e.formula1 == null ? null : e.formula1.resolve( cc); 
        formula2 = e.formula2 == null ? null : e.formula2.resolve( cc); 
        errorMessage = e.errorMessage;
        prompt = e.prompt;
        errorTitle = e.errorTitle;
        promptTitle = e.promptTitle;
        validationType = e.validationType;
        operator = e.operator;
        errorStyle = e.errorStyle;
        areas.copy( e.areas, ci );
        showPrompt = e.showPrompt;
        showError = e.showError;
        allowBlank = e.allowBlank;
        inCellDropdown = e.inCellDropdown;
    }
    
    /**
     * The option word keeps only the input mode bits read from a record (10-17); error style,
     * explicit list and the four flags are set from the fields, then type into the low 4 bits and
     * operator into bits 20-23 (operator 4 gives 0x400000).
     */
    public void write( com.selnotia.ss.SheetBiffWriter records ) throws Exception {
        // Error style goes to bits 4-6, the explicit list flag to 0x80, allowBlank to 0x100, and
        // "list without dropdown" to 0x200. showPrompt and showError go to 0x40000 and 0x80000.
        // For example, TYPE_LIST with STYLE_WARNING, operator 0, allowBlank, a dropdown and
        // showPrompt, and no kept or explicit-list bits, gives 0x10 | 0x100 | 0x40000 | 3 =
        // 0x40113.
        options &= 0x3FC00;
        options |= (errorStyle & 0x7) << 4 | (isExplicitList() ? 0x80 : 0) | (allowBlank ? 0x100 : 0);
        options |= (validationType == TYPE_LIST && !inCellDropdown ? 0x200 : 0) | (showPrompt ? 0x40000 : 0) | (showError ? 0x80000 : 0);
        
        options |= validationType & 0xF;
        options |= (operator & 0xF) << 20;
        
        // The count is taken as a short. With no areas the method returns before beginRecord, so
        // no record is written, though options has already been rebuilt.
        short count = (short) areas.size();
        if (count < 1 )
            return;

        records.beginRecord( 0x1BE );
        records.writeInt( options );
        records.writeString(encodeEmpty(promptTitle));
        records.writeString(encodeEmpty(errorTitle));
        records.writeString(encodeEmpty(prompt));
        records.writeString(encodeEmpty(errorMessage));
        CellValue f = formula1;
        if (f != null ) {
        	// remap the opcode of the first token before it is written
        	ParseNode pf = ((CellReference)f).head;
        	short spt = pf.getOpcode();
        	// The opcode change is made in place on formula1's first token, so it stays after
        	// write returns.
        	if (spt == 0x43) {
                pf.setOpCode((short) 0x23);
            }else if(spt == 0x5b) {
            	pf.setOpCode((short) 0x3b);
            }
        }
        // For an explicit list, formula1 is formatted at cell 0,0, each comma is turned into a
        // NUL, and the text is reparsed and compiled instead; read does the reverse. Each formula
        // is written as its compiled length, a zero short, then the tail from writeFormulaTail.
        records.writeShort((short) records.compileFormula(isExplicitList() ? parseFormula(getFormula1(0, 0).replace(',', '\0'), 0, 0) : formula1, 0, 0, 0));
        records.writeShort((short) 0);
        records.writeFormulaTail();
        records.writeShort((short) records.compileFormula(formula2, 0, 0, 0));
        records.writeShort((short) 0);
        records.writeFormulaTail();
        records.writeShort( count );
        // Each area is written as first row, last row, first column, last column, the order
        // readArea reads them back.
        for (int i = 0; i < count; i++ ) {
            RowTarget area = areas.getRangeAtIndex( i );
            records.writeRowIndex( area.getFirstRow() );
            records.writeRowIndex( area.getLastRow() );
            records.writeColIndex( area.getFirstCol() );
            records.writeColIndex( area.getLastCol() );
        }
        records.endRecord();
    }
    
    /** Whether the cell lies in one of the areas this validation covers. */
    public boolean containsCell(int row, int col) {
        // Same answer as hasArea; both ask the area list.
        return areas.containsCell(row, col);
    }

    /**
     * Whether the formula starts with a list token.
     */
    public boolean isListValidation(){
    	if (formula1!=null) {
    		// True only when formula1 exists and its first parse node is a ListNode. Unlike
    		// isExplicitList, it ignores validationType.
    		ParseNode pf = ((CellReference)formula1).head;
    		if (pf != null && pf instanceof com.selnotia.formula.ListNode) {
    			return true;
    		}
    	}
    	return false;
    }
    /** A list given as one text of items, which the file flags as an explicit list. */
    public boolean isExplicitList() {
        ParseNode pf = formula1 == null ? null : ((CellReference) formula1).head;
        // Requires list type and a single head token with opcode 23. The same test sets bit 0x80
        // in write.
        return validationType == TYPE_LIST && pf != null && pf.next == null && pf.getOpcode() == 23;
    }
    private String encodeEmpty(String v ) {
        // Null and empty both become a one-character NUL string, so no string slot of the record
        // is left empty. decodeEmpty maps exactly that string back to "" and leaves null as null.
        if (v == null || v.length() == 0) {
            v = "\0";
        }
        return v;
    }
    private String decodeEmpty(String v ) {
        if (v != null && v.equalsIgnoreCase("\0") ) {
            v = "";
        }
        return v;
    }

    public void read( com.selnotia.ss.BiffReaderBase records ) throws Exception {
        // Fields are read in the same order write emits them: option word, prompt title, error
        // title, prompt, error message, two formulas, then areas.
        options = records.readInt();

        promptTitle = decodeEmpty( records.readString() );
        errorTitle = decodeEmpty( records.readString() );
        prompt = decodeEmpty( records.readString() );
        errorMessage = decodeEmpty( records.readString() );
        
        validationType = options & 0x000F;
        errorStyle = (options & 0x0070) >> 4;
        operator = (int) ( (options & 0x00F00000) >> 20);
        allowBlank = (options & 0x100) != 0;
        // inCellDropdown is the inverse of bit 0x200, which matches write setting that bit only
        // for a list without a dropdown.
        inCellDropdown = (options & 0x200) == 0;
        showPrompt = (options & 0x40000) != 0;
        showError = (options & 0x80000) != 0;
        // Each formula has a length, then a short that is skipped. readFormula reads size1 bytes
        // at records.pos, and pos has to be advanced here by hand.
        short size1 = records.readShort();
        records.readShort();
        formula1 = records.readFormula( sheet, 0, 0, records.pos, size1, size1, 0);
        records.pos += size1;
        // an explicit list keeps its items apart with NUL characters in the file
        if ((options & 0x80) != 0 && formula1 != null)
            formula1 = parseFormula(getFormula1(0, 0).replace('\0', ','), 0, 0);
        
        short size2 = records.readShort();
        records.readShort();
        formula2 = records.readFormula( sheet, 0, 0, records.pos, size2, size2, 0);
        records.pos += size2;
        
        short numRanges = records.readShort();
        for (int i = 0; i < numRanges; i++ ) {
            // Each area is stored as a copy through addRangeCopy, not through addArea, so no
            // merging with neighbours happens here.
            areas.addRangeCopy( readArea( records ) );
        }
       
    }
    
    protected RowTarget readArea( com.selnotia.ss.BiffReaderBase records ) throws IOException, InvalidArgumentException {
        RowTarget area = new RowTarget();
        // Masking reads the 16-bit values as unsigned, so a stored short of -1 becomes row 65535,
        // not -1.
        area.setFirstRow( records.readShort() & 0x0000FFFF);
        area.setLastRow( records.readShort() & 0x0000FFFF);
        area.setFirstCol( records.readShort() & 0x0000FFFF);
        area.setLastCol( records.readShort() & 0x0000FFFF);
        return area;
    }
    
    public String getFormula1( int row, int col ) {
        Workbook wb = (Workbook) this.sheet.getBook();
        wb.beginOperation();
        try {
            // Returns null when there is no formula; otherwise it returns the text formatted
            // relative to row and col. The finally block ends the operation even if formatting
            // throws.
            return formula1 == null ? null : wb.getCalcChain().formatValue( formula1, wb, null, row, col, wb.getContext().getOptions( 0x20000000 ) ) .toString();
        } finally {
            wb.endOperation();
        }
    }

    public void setFormula1( String formula, int row, int col ) throws InvalidArgumentException {
        WorkbookApi wb = this.sheet.getBook();
        wb.beginOperation();
        try {
            // A null text yields a null formula1, because parseFormula returns null for it.
            // parseFormula opens its own nested operation.
            formula1 = parseFormula(formula, row, col);
        } finally {
            wb.endOperation();
        }
    }

    public String getFormula2( int row, int col ) {
        Workbook wb = (Workbook) this.sheet.getBook();
        wb.beginOperation();
        try {
            return formula2 == null ? null : wb.getCalcChain().formatValue( formula2, wb, null, row, col, wb.getContext().getOptions( 0x20000000 ) ) .toString();
        } finally {
            wb.endOperation();
        }
    }

    public void setFormula2( String formula, int row, int col ) throws InvalidArgumentException {
        WorkbookApi wb = this.sheet.getBook();
        wb.beginOperation();
        try {
            formula2 = parseFormula(formula, row, col);
        } finally {
            wb.endOperation();
        }
    }
    
    protected CellValue parseFormula(String formula, int row, int col ) throws InvalidArgumentException {
        Workbook wb = (Workbook) this.sheet.getBook();
        wb.beginOperation();
        CellValue f;
        try {
            // A null text returns null without parsing. The finally block ends the operation even
            // when parsing throws.
            f = formula == null ? null : wb.getCalcChain().parseFormula( formula, wb, null, row, col, -12288, null, wb.getContext().getOptions( 0x20000000 ) );
        } finally {
            wb.endOperation();
        }
        /**this is special case for data validation only**/
        if (f != null) {
         ParseNode pf = ((CellReference) f).head;
         // When the parsed formula starts with an AreaNode, its opcode is forced to 0x25. This
         // covers both setters and the explicit list paths in read and write.
         if (pf != null && pf instanceof com.selnotia.formula.AreaNode) {
    		pf.setOpCode((short) 0x25);
         }
        }
        return f;
    }
    
    public int getValidationType( ) {
        return validationType;
    }

    public void setValidationType( int validationType ) {
		this.validationType = validationType;
	}

	public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage( String errorMessage ) {
        this.errorMessage = errorMessage;
    }

    public String getPrompt() {
        return prompt;
    }

    public void setPrompt( String prompt ) {
        this.prompt = prompt;
    }

    public String getErrorTitle() {
        return errorTitle;
    }

    public void setErrorTitle( String errorTitle ) {
        this.errorTitle = errorTitle;
    }

    public String getPromptTitle() {
        return promptTitle;
    }

    public void setPromptTitle( String promptTitle ) {
        this.promptTitle = promptTitle;
    }

    public int getOperator() {
		return operator;
	}

	public void setOperator(int operator) {
		this.operator = operator;
	}

	public int getErrorStyle() {
		return errorStyle;
	}

	public void setErrorStyle(int errorStyle) {
		this.errorStyle = errorStyle;
	}

	@Override
	public int compare( Const obj, com.selnotia.util.CopyContext ci  ) {
        DataValidation dv = (DataValidation) obj;
        boolean f1 = true;
        // f1 and f2 compare formulas with equals only when both sides are non-null; otherwise they
        // stay true and the remaining checks decide.
        if (formula1 != null && dv.formula1 != null){
        	f1 = formula1.equals(dv.formula1);
        }
        boolean f2 = true;
        if (formula2 != null && dv.formula2 != null){
        	f2 = formula2.equals(dv.formula2);
        }
        
        // Returns 0 only when type, operator, style, formulas and all four texts match, with texts
        // compared ignoring case; anything else returns 1. It is an equality test, not an
        // ordering.
        if (validationType == dv.validationType && operator == dv.operator && errorStyle == dv.errorStyle 
        	&& formula1 == dv.formula1 && formula2 == dv.formula2 
        	&& errorMessage.equalsIgnoreCase(dv.errorMessage)
        	&& prompt.equalsIgnoreCase(dv.prompt)
        	&& errorTitle.equalsIgnoreCase(dv.errorTitle)
        	&& promptTitle.equalsIgnoreCase(dv.promptTitle)
        	&& f1 && f2) {
            return 0;
        }
        return 1;
    }

    protected final boolean hasArea( int row, int col ) {
        return areas.containsCell( row, col );
    }

    protected final boolean intersectsArea( int firstRow, int firstCol, int lastRow, int lastCol ) {
        return areas.overlapsArea( firstRow, firstCol, lastRow, lastCol );
    }

    public void addArea( int firstRow, int firstCol, int lastRow, int lastCol ) {
        // The public entry point always merges the new rectangle with touching areas.
        addCellArea( firstRow, firstCol, lastRow, lastCol, true );
    }

    public final int getAreaCount() {
    	return areas.size();
    }

    protected final RowTarget getArea( int index ) {
        return areas.getRangeAtIndex( index );
    }

    protected void addAreas( RangeCollection ranges ) {
        addAreas( ranges, true );
    }

    private void addAreas( RangeCollection ranges, boolean merge ) {
        // Each range of the given collection is added on its own with the chosen merge flag.
        for (Iterator i = ranges.getRanges().iterator(); i.hasNext();) {
            RowTarget range = (RowTarget) i.next();
            addCellArea( range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), merge );
        }
    }

    private void addCellArea( int firstRow, int firstCol, int lastRow, int lastCol, boolean merge ) {
        RangeCollection ranges = null;
        if (merge && this.areas.size() > 0) {
            // collect existing areas touching the new one, clamped to the sheet limits
            int x1 = (firstRow != 0) ? firstRow - 1 : 0;
            int y1 = (firstCol != 0) ? firstCol - 1 : 0;
            int x2 = (lastRow != 0x3FFFFFFF) ? lastRow + 1 : 0x3FFFFFFF;
            int y2 = (lastCol != 0x7FFF) ? lastCol + 1 : 0x7FFF;
            ranges = collectAreas( x1, y1, x2, y2 );
        }

        if (ranges == null || ranges.size() == 0) {
            // With no neighbours, the rectangle is added unmerged and attached to the sheet with
            // true.
            ValidationArea va = (ValidationArea) areas.addAreaWithMode( firstRow, firstCol, lastRow, lastCol, RangeCollection.MergeMode.NONE );
            va.attach( sheet, true );
        } else {
            // Otherwise the neighbours are removed from the list and the sheet, the new rectangle
            // is added to the collected set in REMOVE mode, and the set is re-added with merge
            // false so that no second neighbour search runs.
            removeAreas( ranges );
            ranges.addAreaWithMode( firstRow, firstCol, lastRow, lastCol, RangeCollection.MergeMode.REMOVE );
            addAreas( ranges, false );
        }
    }
    
    public void refreshAreas() {
    	for (Iterator i = this.areas.getRanges().iterator(); i.hasNext();) {
    		RowTarget range = (RowTarget) i.next();
    		// Each current range goes through updateArea with remove set, the same path
    		// removeAreas uses.
    		updateArea(range, true);
    	}
    }

    private void removeAreas( RangeCollection ranges ) {
        for (Iterator i = ranges.getRanges().iterator(); i.hasNext();) {
            RowTarget range = (RowTarget) i.next();
            updateArea( range, true );
        }
    }

    protected void updateArea( RowTarget range, boolean remove ) {
        // If one area wholly contains the range, that entire area is removed, and detached first
        // when it is listening and remove is set. For example, area rows 0-9 and range rows 3-4 in
        // the same columns removes all of 0-9.
        ValidationArea va = findAreaContaining( range );
        if (va != null) {
            if (va.isListening() && remove)
                va.detach( this.sheet, remove);
            this.areas.removeRange( va );
        } else {
            // With no single containing area, every area that intersects is removed, the range is
            // subtracted from them, and the rest is added back without merging.
            RangeCollection ranges = collectAreas( range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol() );
            removeAreas( ranges );
            ranges.subtract( range );
            addAreas( ranges, false );
        }
    }

    private ValidationArea findAreaContaining( RowTarget range ) {
        // Linear scan in list order; the first area whose range holds the whole given range wins.
        for (int i = 0, size = getAreaCount(); i < size; i++) {
            ValidationArea va = (ValidationArea) getArea( i );
            if (va.getRange().containsRange( range ))
                return va;
        }
        return null;
    }

    private RangeCollection collectAreas( int firstRow, int firstCol, int lastRow, int lastCol ) {
        // A fresh AreaList only gathers the hits. The iterator is released after the scan so its
        // pooled search goes back.
        RangeCollection ranges = new AreaList();
        AreaIterator ai = new AreaIterator();
        while (ai.hasNext()) {
            ValidationArea va = ai.next();
            if (va.intersects( firstRow, firstCol, lastRow, lastCol ))
            	ranges.addRange( va );
        }
        ai.release();
        return ranges;
    }

    private WorksheetImpl getSheet() {
        return this.sheet;
    }

    protected  RowTarget getCell( int firstRow, int firstCol, int lastRow, int lastCol ) {
        // duplicateNode uses this to get the area at given bounds from the area list's setArea.
        return areas.setArea( firstRow, firstCol, lastRow, lastCol );
    }

    private  RowTarget insertArea( int firstRow, int firstCol, int lastRow, int lastCol ) {
        // Merge mode NONE keeps the rectangle separate from its neighbours.
        return areas.addAreaWithMode( firstRow, firstCol, lastRow, lastCol, RangeCollection.MergeMode.NONE );
    }

    protected final boolean containsArea( RowTarget range ) {
        return areas.overlapsRange( range );
    }

    private ValidationArea newArea( int firstRow, int firstCol, int lastRow, int lastCol ) {
        return new ValidationArea( getSheet(), firstRow, firstCol, lastRow, lastCol );
    }

    private ValidationArea newDefaultArea() {
        // Zero-sized default area at 0,0, created when AreaList needs a new range.
        return newArea( 0, 0, 0, 0 );
    }
    protected DataValidation copyFrom( com.selnotia.util.CopyContext ci ) throws InvalidArgumentException {
    	CopyContext cc = (CopyContext) ci;
    	// Uses the context's target sheet when it has one and this sheet otherwise, then copies
    	// every field through the context.
    	WorksheetImpl target = !cc.hasTargetSheet() ? getSheet() : cc.getTargetSheet();
    	DataValidation cf = new DataValidation(target);
    	cf.copy( this, cc );
        return cf;
    }
    
    /**
     * Like findAreaContaining, but matches the first area that overlaps the given range.
     */
    /** The validation area of the sheet at exactly the given range, or null. */
    private static ValidationArea areaAt( WorksheetImpl sheet, RowTarget range ) {
        // Searches the sheet's index for NODE_KIND nodes from the first column and row to one past
        // the last, computed in long. It returns the first node with sameArea, whatever its owner.
        // The search is released in finally, even on an early return.
        RTree.PooledSearch search = sheet.spatialIndex.newSearch( ValidationArea.NODE_KIND, range.getCol1(), range.getRow1(), range.getCol2() + 1L, range.getRow2() + 1L );
        try {
            while (search.hasNext()) {
                ValidationArea va = (ValidationArea) search.current();
                if (va.sameArea( range ))
                    return va;
            }
        } finally {
            search.release();
        }
        return null;
    }

    private ValidationArea findAreaOverlapping( RowTarget range ) {
        // Linear scan in list order; returns the first area whose range intersects the given one.
        for (int i = 0, size = getAreaCount(); i < size; i++) {
            ValidationArea va = (ValidationArea) getArea( i );
            if (va.getRange().intersects( range ) ) {
                return va;
            }
        }
        return null;
    }
    
	@Override
	public boolean isEmpty() {
	        // onDetached relies on this to remove the validation from its sheet once the last area
	        // is gone.
	        return getAreaCount() == 0;
	}
	public void markFormulasUsed() {
        // Marks whichever formulas are present; an absent formula is skipped.
        if (formula1 != null ) {
        	formula1.setUsed();
        }
        if (formula2 != null ) {
        	formula2.setUsed();
        }
	}
}
