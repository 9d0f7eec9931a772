package com.selnotia.ss;
import com.selnotia.Sheet;
import com.selnotia.font.FormulaText;
import com.selnotia.font.RangeTree;
import com.selnotia.model.CopyTarget;
import com.selnotia.ss.format.ConditionalFormats;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.Const;
import com.selnotia.util.CopySettings;
import com.selnotia.util.CopyStrategy;
import com.selnotia.util.DateUtil;
import com.selnotia.util.FormulaContext;
import com.selnotia.util.Holder;
import com.selnotia.util.Messages;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableBase;
import com.selnotia.util.MutableRef;
import com.selnotia.util.ObjectList;
import com.selnotia.util.SheetException;
import com.selnotia.util.TextBuffer;
import com.selnotia.util.TextScanner;
import com.selnotia.util.ValueFormat;
import com.selnotia.util.ValueSlot;
import com.selnotia.util.ValueTable;

/**
 * Implementation of Sheet interface
 */
public class WorksheetImpl extends MutableBase implements Sheet
{
	private ClearTask clearTask;
	private CellLink copyPaste;
	public CellRange selection;
	public TextBuffer textBuffer;
	public com.selnotia.font.DrawingLayer charts;
	CellFormat[] auxRecords;
	/** Range being sorted. */
	CellRange pendingRange;
	boolean fillByRow;
	/**
	 * Sort key positions (1-based). Negative value sorts descending.
	 */
	int[] rowHeights;
	int[] colWidths;
	/** Number of sort keys. */
	int rowCount;
	private Cell cellFactory;
	short[] cellFlags;
	private CellRange cachedRange;
	int colLimit;
	int colLimit2;
	private int activeFlags;
	int activeCol;
	public final Workbook book;
	int colIndex;
	int colOffset;
	CellHyperlinkWriter cellCache;
	int topRow;
	int sheetIndex;
	public boolean autoRecalc;
	boolean dirty;
	int dirtyCount;
	boolean hidden;
	short defaultFlags;
	private int cachedFlags;
	short defaultStyle;
	public short sheetType;
	String name;
	String altName;
	public LayoutTable rowInfos;
	public LayoutTable colInfos;
	public RowData.RowListener rowTable;
	int pageNumber;
	public final SheetObject.ChangeSupport changeNotifier;
	private Holder dirtyMarkers;
	private Holder calcContext;
	private ObjectList chartObjects;
	private ObjectList chartRegistry;
	PrintSettings dataValidation;
	private Holder conditionalFormats;
	private final CellList cellAreaIndex;
	CellFormatter cellFormatter;
	public final ObjectList objectList;
	public final FragmentIndex hiddenRows;
	public final FragmentIndex hiddenCols;

	public class SheetRef extends MutableRef
	{
		public final WorksheetImpl getSheet()
		{
			return WorksheetImpl.this;
		}

		@Override
		public Mutable copyRef(CopySettings settings)
		{
			return ((WorksheetImpl) getSheet().newInstance(settings)).new SheetRef(this, settings);
		}

		@Override
		public void copyValue(Const src, CopySettings settings)
		{
			CopyContext context = (CopyContext) settings;
			SheetRef ref = (SheetRef) src;
			CopyContext sheetContext = new CopyContext(getSheet(), ref.getSheet());
			// Cut mode is carried into the sheet-level copy context.
			if (context.isCutMode())
				sheetContext.setCutMode();
			getSheet().copy(((SheetRef) src).getSheet(), sheetContext);
		}

		@Override
		public int compare(Const other)
		{
			// Only the same instance compares equal. Any other reference gives 1 in both
			// directions.
			return other != this ? 1 : 0;
		}

		SheetRef() {}

		protected SheetRef(SheetRef ref, CopySettings settings)
		{
			super(ref, settings);
		}
	}

	public static class RangeMerger
	{
		/**
		 * Adds the area to the fragment unless the fragment already covers it.
		 */
		protected boolean addArea(RangeFragment fragment, RangeFragment.Area area) throws SheetException
		{
			if (!fragment.covers(area.getFirstRow(), area.getFirstCol(), area.getLastRow(), area.getLastCol()))
				fragment.add(area);
			// Always reports success, whether the area was added or already covered.
			return true;
		}
	}

	private class NotifyingBatch extends RangeFragment.Batch
	{
		@Override
		protected void finish()
		{
			// The count is read before super.finish() runs. The change event fires only for a
			// batch that held entries, and only after it is finished.
			boolean changed = getCount() > 0;
			super.finish();
			if (changed)
				WorksheetImpl.this.changeNotifier.fireChanged();
		}
	}

	public final CellProxy.BoundsTable boundsTable;

	private void clearRangeAndRefresh(int r1,int c1,int r2,int c2,boolean bBlankCellStyle,short nDataOption,short nLayoutOption,boolean bBorderOnly,boolean bResizeRows,boolean bFormula,boolean bBreakAutomerge) throws SheetException
	{
		beginClear(r1,c1,r2,c2, bBlankCellStyle, nDataOption, nLayoutOption,bBorderOnly, bResizeRows, bFormula, bBreakAutomerge);
		refreshLayout2();
	}

	public void refreshLayout2()
	{
		// Requires a pending clear task from beginClear. The task is released after it is applied.
		clearTask.apply();
		releaseClearTask();
	}

	private void notifyWorkbook(Workbook fromBook,int fromSheet,int fromRow,int fromCol,int fromRow2,int fromCol2,int fromOpt,Workbook toBook,int toSheet,int toRow,int toCol,int toRow2,int toCol2,int toColOpt,int replaceActiveFlags,boolean bIndirectCutPaste)
	{
		// References are moved only for an indirect cut-paste and only when a calc chain exists.
		if(book.getCalcChain() != null&&bIndirectCutPaste)
			book.getCalcChain().moveReferences(fromBook,fromSheet,fromRow,fromCol,fromRow2,fromCol2,fromOpt,toBook,toSheet,toRow,toCol,toRow2,toCol2,toColOpt,replaceActiveFlags);
	}

	public void beginCopy(CellRange pFromRange,Sheet pFromSheet,CellRange pToRange,Sheet fromSheet,short nDataOption,boolean bBlankCellStyle,short nLayoutOption,boolean bMoveMy,boolean bCheckMerge,boolean bProtectEx) throws SheetException
	{
		copyPaste = new CellLink(pFromRange,pFromSheet,pToRange,fromSheet,nDataOption,bBlankCellStyle,nLayoutOption,bMoveMy,bCheckMerge,bProtectEx);
	}

	public void endCopy()
	{
		if(copyPaste!=null)
		{
			copyPaste.release();
			copyPaste=null;
		}
	}

	/**
	 * Copies a range between sheets and commits the copy at once.
	 */
	public void copyRange(CellRange tareaconst,Sheet sheet,CellRange tareaconst1,Sheet sheet1,short checkOptions,boolean bEnlargeCell,short what,boolean bCutPasteAcrossSheets) throws SheetException
	{
		copyRangeCommit(tareaconst,sheet,tareaconst1,sheet1,checkOptions,bEnlargeCell,what,bCutPasteAcrossSheets,false);
	}

	public void copyRangeCommit(CellRange pFromRange,Sheet pFromSheet,CellRange pToRange,Sheet fromSheet,short nDataOption,boolean bBlankCellStyle,short nLayoutOption,boolean bMoveMy,boolean bEmptyFormula) throws SheetException
	{
		beginCopy(pFromRange, pFromSheet, pToRange, fromSheet, nDataOption, bBlankCellStyle, nLayoutOption, bMoveMy,bEmptyFormula,false);
		commitCopy();
	}

	public void commitCopy() throws SheetException
	{
		// Requires a prior beginCopy. endCopy then releases the link, and a second endCopy does
		// nothing.
		copyPaste.commit();
		endCopy();
	}

	public LayoutEntry getColInfo(int nIndex) {
		return colInfos.get(nIndex);
	}
	public LayoutEntry getRowInfo(int nIndex) 
	{
		return rowInfos.get(nIndex);
	}

	public CellFormat getTmpFormat(Cell cell,int nRow,int nCol,int nID)
	{
		return cell==null?getTmpFormat(nRow,nCol,nID):cell.format;
	}

	@Override
	public void clear() 
	{
		clearAll(false);
	}

	@Override
	protected Mutable createCopy(CopySettings p1) {
		return new WorksheetImpl(this, p1);
	}

	/**
	 * Compares two rows (or columns) of the sort range by the sort keys.
	 * Non-empty cells come before empty ones.
	 *
	 * @return > 0, 0 or < 0; equal keys are ordered by index
	 */
	public int compareCells(int row1, int col1)
	{
		int sortkey = 0;
		CellRange fromRange = pendingRange;
		Workbook dwb = book;
		// With at most one sort key a single pass is made; with more keys three passes run, and
		// nLevel is handed to compareValue as the weight level.
		byte base = (byte) (rowCount<=1?1:3);
		
		Cell cellI,cellJ;
		compare:
		for (int nLevel=0;nLevel < base; ++nLevel) // use weight
		{
			for (int k=0; k<rowCount; k++)
			{
				// Sort keys are 1-based offsets into the sort range. With the range starting at
				// column 3, key -2 reads column 4 and sorts it descending.
				int key = rowHeights[k];
				// Make sort key non-negative.
				if (key < 0)
					key = -key;
				if (fillByRow)
				{
					int j = fromRange.getFirstCol() + key - 1;
					cellI = getCell(row1, j);
					cellJ = getCell(col1, j);
				}
				else
				{
					int i = fromRange.getFirstRow() + key - 1;
					cellI = getCell(i, row1);
					cellJ = getCell(i, col1);
				}
				// The empty versus non-empty checks return before any descending inversion, so
				// empty cells stay after filled ones even for descending keys.
				if (cellI != null && !cellI.isEmpty())
				{
					if (cellJ == null || cellJ.isEmpty())
						return -1;
					// compare normal cells
					sortkey = base <=1? cellI.compareValue(dwb.getSettings(), cellJ,true,true) : cellI.compareValue(nLevel,dwb.getSettings(),cellJ,true,true);
				}
				else
				{
					if (cellJ != null && !cellJ.isEmpty())
						return 1;
					sortkey = 0;
				}
				if (sortkey != 0)
				{
					if (rowHeights[k] < 0)
						sortkey=-sortkey; // inverse it if the key is descending
					break compare;
				}
			}
		}
		// Equal keys fall back to the index difference, so the lower index stays first. Rows 7 and
		// 4 give 3.
		return sortkey!=0?sortkey:(row1-col1);
	}

	/**
	 * Copies the given cell area into all other cell areas of this sheet.
	 * 
	 * @param fromSheet The source area
	 * @param context
	 */
	void copyTo(CellArea fromSheet, CopyContext context) 
	{
		WorksheetImpl curr = fromSheet.getSheet();
		if(curr!=this)
			context.mapSheet(this,curr);
		// Every cell area except the source receives the copy, each inside its own pushed context
		// state.
		for(int j=cellAreaIndex.size()-1;j>=0;--j)
		{
			CellArea ch=cellAreaIndex.getRow(j);
			if(ch==fromSheet)
				continue;
			context.pushState();
			ch.copy(fromSheet,context);
			context.popState();
		}
	}

	@Override
	protected void copyFields(Const src, CopySettings settings, CopyStrategy id) 
	{
		WorksheetImpl source = (WorksheetImpl)src;
		CopyContext to = settings instanceof CopyContext?(CopyContext)settings:new CopyContext(settings);
		to.mapSheet(this,source);
		// Row and column layout and row data are copied only when the copy context does not share
		// layout with the source.
		final boolean bClonedColumnsAndRows=!to.sharesLayout();
		// A copy without a target takes every field. Same-book copies additionally share the dirty
		// markers, calc context, object list and fragment indexes.
		boolean isCoppy=(settings.getTarget()==null);
		boolean shallowCopy = isCoppy||settings.getTarget()==CopyTarget.SAME_BOOK;
		CopyStrategy.Rule col;
		
		col=id.forBook();
		if(isCoppy)
			col.copyInto(source.book,book,settings);
		col=id.forView();
		if(isCoppy)
		{
			colIndex = col.copy(source.colIndex,colIndex,settings);
			colOffset = col.copy(source.colOffset,colOffset,settings);
			cellCache = (CellHyperlinkWriter)col.copy(source.cellCache, cellCache, settings);
		}
		sheetIndex = id.forIndex(settings).copy(source.sheetIndex,sheetIndex,settings);
		col=id.forProperties();
		if(isCoppy)
		{
			autoRecalc = col.copy(source.autoRecalc,autoRecalc,settings);
			dirty = col.copy(source.dirty,dirty,settings);
			dirtyCount = col.copy(source.dirtyCount,dirtyCount,settings);
			hidden = col.copy(source.hidden,hidden,settings);
			defaultFlags = col.copy(source.defaultFlags,defaultFlags,settings);
			cachedFlags = col.copy(source.cachedFlags,cachedFlags,settings);
			defaultStyle = col.copy(source.defaultStyle,defaultStyle,settings);
			sheetType = col.copy(source.sheetType,sheetType,settings);
			name = (String)col.copy(source.name,name,settings);
			altName = (String)col.copy(source.altName,altName,settings);
			if(bClonedColumnsAndRows)
			{
				rowInfos=(LayoutTable)col.copy(source.rowInfos,rowInfos,settings);
				colInfos=(LayoutTable)col.copy(source.colInfos,colInfos,settings);
			}
			// clone row data
			if(bClonedColumnsAndRows)
				col.copy(source.rowTable,rowTable,settings);
			pageNumber   = col.copy(source.pageNumber,pageNumber,settings);
		}
		col.copy(source.changeNotifier,changeNotifier,settings);
		col.copy(source.boundsTable,boundsTable,settings);
		if(shallowCopy)
		{
			col.copy(source.dirtyMarkers,dirtyMarkers,settings);
			col.copy(source.calcContext,calcContext,settings);
		}
		if(isCoppy)
		{
			col.copy(source.chartRegistry,chartRegistry,settings);
			dataValidation = (PrintSettings) col.copy(source.dataValidation,dataValidation,settings);
			col.copy(source.conditionalFormats, conditionalFormats,settings);
		}
		col.copy(source.chartObjects,chartObjects,settings);
		col.copyInto(source.cellAreaIndex,cellAreaIndex,settings);
		//resort to base
		super.copyFields(src,settings, id);
		col=id.forShared();
		if(isCoppy)
			cellFormatter = (CellFormatter) col.copy(source.cellFormatter,cellFormatter,settings);
		if(shallowCopy)
		{
			col.copy(source.objectList,objectList,settings);
			col.copy(source.hiddenRows,hiddenRows,settings);
			col.copy(source.hiddenCols,hiddenCols,settings);
		}
	}

	/**
	 * Fills the given table with the cells of the specified range;
	 * slots without a cell are set empty.
	 *
	 * @param startRow
	 * @param startCol
	 * @param endRow
	 * @param endCol
	 * @param siz the table to be filled
	 */
	public void fillTable(int startRow, int startCol, int endRow, int endCol, ValueTable siz) {
		// Bounds are inclusive, so rows 2 to 4 give a 3-row table. A missing row yields a row of
		// empty slots.
		int rows = endRow - startRow + 1;
		int cols = endCol - startCol + 1;
		siz.resize(rows,cols);
		for (int i=0; i<rows; i++) 
		{
			RowData els = getRow(startRow + i);
			ValueSlot[] refs=siz.getRow(i);
			for(int j=0;j<cols;++j)
			{
				Cell cell = els == null? null: els.getCell(startCol + j);
				if(cell!=null)
					refs[j].set(cell);
				else
					refs[j].setEmpty();
			}
		}
	}
	public CellHyperlinkWriter parseFormula(String nFormulaString, int nRow, int nColumn, int nIndex,CellHyperlinkWriter tmpId,FormulaContext context) throws SheetException
	{
		return parseFormulaChecked(new CharBuffer(nFormulaString), nRow, nColumn, nIndex, tmpId,context);
	}

	public CellHyperlinkWriter parseFormulaChecked(CharBuffer nFormulaString,int nRow,int nColumn,int nIndex,CellHyperlinkWriter tmpId,FormulaContext context) throws SheetException
	{
		CellHyperlinkWriter result = null;
		try {
			result = parseFormulaInternal(nFormulaString, nRow, nColumn,
					nIndex, tmpId, context);
		} catch (RuntimeException ex) {
			throw new SheetException(ex);
		}
		return result;
	}

	/**
	 * Parses the input at the specified position, either as a formula
	 * or as a constant value, into tmpId.
	 *
	 * @param nFormulaString
	 * @param nRow     Row index
	 * @param nColumn  Column index
	 * @param nIndex   Parse mode flags
	 * @return the parse result (tmpId, or a new one if tmpId is null)
	 */
	public CellHyperlinkWriter parseFormulaInternal(CharBuffer nFormulaString, int nRow, int nColumn, int nIndex,CellHyperlinkWriter tmpId,FormulaContext context) throws SheetException
	{
		TextScanner source = getTextFactory().newTextFromBuffer(nFormulaString);
		if(tmpId==null)
			tmpId=new CellHyperlinkWriter();
		else
			tmpId.clear();
		Workbook dwb=book;
		boolean textOnly = (nIndex & 0x1f)!=0;
		boolean requireEquals = (nIndex & 0x80000000) != 0;
		boolean allowText = (nIndex & 8) != 0;
		boolean setString = (nIndex & 0x10) != 0;
		boolean forceHtml = (nIndex & 0x10000000) != 0;
		// Formula mode needs bit 0x40000000 set and 0x10000000 clear. 0xc0003000 enables it;
		// adding 0x10000000 disables it.
		boolean formulaMode = (nIndex & 0x50000000) == 0x40000000;
		boolean rangeFormula = (nIndex & 0x20000000) != 0;
		
		// When the require-equals bit is set, only input starting with '=' is parsed as a formula;
		// otherwise any input is tried as one.
		if(formulaMode&&!forceHtml&&(source.startsWith((short)'=')||!requireEquals))
		{
			tmpId.setFormula(dwb.getCalcChain().parse(source,dwb,this,nRow,nColumn,nIndex,tmpId.refs,context));
		}
		else 
		{
			// The input is wrapped in braces and parsed as an array formula. A RuntimeException
			// clears the formula, and the scanner is reset to the unwrapped input for the text
			// path.
			if (textOnly&&setString) // try parsing as an array formula first
			{
				try
				{
					CharBuffer braced=new CharBuffer();
					braced.append('{');
					braced.appendText(nFormulaString);
					braced.append('}');
					source.reset(braced);
					tmpId.setFormula(dwb.getCalcChain().parse(source,dwb,this,nRow,nColumn,nIndex,tmpId.refs,context));
				}
				catch(RuntimeException ex)
				{
					tmpId.setFormula((ParsedFormula)null);
				}
				if(tmpId.formula==null)
					source.reset(nFormulaString);
			}
			// parse string
			if(tmpId.formula==null)
			{
				if(textOnly&&!allowText)
					throw new SheetException("BadFormula");
				// The quote prefix is detected before the length check, so the 32767 limit counts
				// the quote character too.
				tmpId.quoted= source.startsWith((short)'\'');
				if (source.length()> 32767) 
				{
					throw new SheetException("StringTooLong");
				}
				// Quoted input, forced text, and input the value parser rejects are all kept as
				// literal text, with refs[0] set to -1.
				if(tmpId.quoted||forceHtml||!tmpId.text.parseValue(book.context,source,tmpId.refs))
				{
					tmpId.text.setText(source);
					tmpId.formatIndex=FormulaText.detectFormat(nFormulaString);
					source.trim();
					tmpId.multiLine = source.indexOf((short)10)>=0;
					tmpId.refs[0]=-1;
				}
			}
			// A range formula with a non-empty text result and no formula is compiled from that
			// text.
			if(rangeFormula&&tmpId.formula==null&&!tmpId.text.isEmpty())
				tmpId.setFormula(dwb.getCalcChain().compile(tmpId.text));
		}
		dwb.context.release(source);
		return tmpId;
	}

	/**
	 * Does current sheet contain range rules?
	 * 
	 * @return
	 */
	boolean hasValidationRules() 
	{
		return hiddenCols.size()!=0;
	}

	/**
	 * Lets the range rules at the cell handle the parsed input.
	 * 
	 * @param startRow Row index
	 * @param startCol Column index
	 * @param tmpId Temporary parsed  information
	 * @return true if a rule handled it
	 */
	boolean applyRangeRules(int startRow, int startCol, CellHyperlinkWriter tmpId,boolean limitScanRows) throws SheetException 
	{
		// The first rule that handles the input wins. The cursor is closed on both exits.
		for(RangeTree.Cursor cur=hiddenCols.find(null, startRow, startCol,startRow,startCol);;)
		{
			if(!cur.hasNext())
			{
				cur.close();
				return false;
			}
			CellRangeList fFormat = (CellRangeList)cur.next();
			if(fFormat.apply(startRow,startCol,tmpId,limitScanRows))
			{
				cur.close();
				return true;
			}
		}
	}


	/**
	 * set formula of a cell.
	 *
	 * @param row  Row index
	 * @param col  Column index
	 * @param formulaString
	 * @return state flags
	 */
	public int setFormula3(FormulaContext ctx,int row, int col, CharBuffer formulaString) throws SheetException 
	{
		checkLocked(row, col,row,col,(short)8);
		int state = 0;
		Workbook dwb=book;
		boolean isArrayATH = getCellFormatIndex(row, col)==8;
		// For a cell whose format index is 8, the extra 0x10000000 bit turns formula parsing off,
		// so the input is stored as text. The result is also kept in cellCache for reuse.
		CellHyperlinkWriter tmpId = cellCache = parseFormulaInternal(formulaString, row, col, 0xc0003000|(isArrayATH?0x10000000:0),cellCache,ctx);
		// Range rules take precedence. If one handles the input, the cell is not written here and
		// 0 is returned.
		if(applyRangeRules(row, col, tmpId,false))
			return 0;

		if(state==0)
		{
			DataValidation tmpXF=getTmpFormat(getCell(row, col),row,col,0).validation;
			// A constant value is rejected when the cell has a validation rule. The exception
			// raised depends on whether the rule carries error text.
			if(tmpId.isValue())// set-value format
			{
				if(tmpXF.rule!=null)
				{
					if(tmpXF.errorText==null||tmpXF.errorText.length()==0)
						throw new SheetException("NoFormulaWithRule");
					throw new SheetException("BadValidationRule");
				}
				int result=state|setCellValue(row,col,tmpId.getValue(),tmpId.getFormatIndex());
				rowTable.getRow(row).cells[col].setLink((com.selnotia.font.LinkTarget)null);//flush cell to overwrite link
				return result;
			}
			// formula or string format
			boolean revalidate=true; // need re-validate this cell if true
			Cell refCell;
			validate:
			while(true)
			{
				int newState = state | 0x40; // formula state
				refCell = getOrCreateCell(row, col, true, true, true);
				// The cell held in cellFactory is read and the field cleared. If validation fails,
				// that cell is put back into the row.
				Cell oldCell=cellFactory;// keep ref
				cellFactory=null;
				ValueFormat oldFormat=refCell.format.numberFormat;
				tmpId.applyTo(refCell);
				if(tmpId.isForcedText())
				{
					CellFormat fs = (CellFormat) refCell.format.clone(book.getFormulaContext());
					fs.textFlag = true;
					refCell.format=dwb.findCellStyle(fs);
					newState |= 0x20;
				}
				else
				{
					short newIntlFormat = tmpId.getFormatIndex();
					if(newIntlFormat>=0)
					{
						ValueFormat newFormat= dwb.getFormatAt(newIntlFormat);
						// Set cell format if prev format differs from it
						if(newFormat != oldFormat&&newFormat.getType()!=oldFormat.getType()&&oldFormat.getType()!=1)
						{
							CellRange cellLoc=new CellRange(row, col, row, col);
							setRangeFormat(cellLoc, newFormat);
							newState |= 0x20;
						}
					}
				}
				state = newState | refCell.setWrapFlag(tmpId.needsWrap());
				// The rule is evaluated only while revalidate is set and a rule exists. Status 2
				// clears revalidate, so the next pass stores the input without checking.
				if(!revalidate||tmpXF.rule==null)
					break;
				CharBuffer formula=new CharBuffer(tmpXF.errorText);
				RuleResult tt=dwb.getCalcChain().evaluateRule(tmpXF.rule,this,row,col,true);
				boolean valid=false;
				if(tt.hasError())
				{
					tt.getMessage(formula);
				}
				else
					valid=tt.isValid();
				if(valid)
					break;
				// restore the previous cell before asking the user
				RowData els = getRow(row);
				els.clearCell(col);
				els.setCell(col, oldCell);
				FormulaText tmpFC1=new FormulaText(formulaString,FormulaText.detectFormat(formulaString));
				short status=dwb.evaluate(this, row, col, (short)1, formulaString, formula);//set validation  failure message
				// If evaluate changed the input text, it is parsed again with only the
				// require-equals bit (plus 0x10000000 for format 8), and the loop retries with the
				// new text.
				if(!tmpFC1.contentEquals(formulaString))
				{
					formulaString=tmpFC1;
					tmpId = cellCache= parseFormulaInternal(formulaString, row, col, 0x80000000|(isArrayATH?0x10000000:0),cellCache,ctx);
				}
				// Statuses 0 and 1 fall through to an exception, 2 retries without validation, 3
				// retries with validation, and any other status leaves the loop with the state
				// reached.
				switch(status)
				{
				case 0:
					break;
				case 1:
					if(formula.length()==0)
						formula.appendText(Messages.get("ValidationRuleFailed",tmpXF.describe(dwb, row, col,dwb.getSettings().getParseContext())));
					break;
				case 2:
					revalidate=false;
					continue;
				case 3:
					continue;
				default:
					break validate;
				}
				if(tmpXF.errorText!=null&&tmpXF.errorText.length()!=0)
					throw new SheetException("BadValidationRule");
				throw new SheetException("Validation");
			}
			if(dwb.isSaveLinkValues())
			{
				refCell.format.numberFormat.refresh(dwb.context, refCell);
				state |= 0x20;
			}
			return state;
		}
		return state;
	}
	/**
	 * Fills the range with the given text if it starts with '='.
	 * @param startRow Starting row index to change
	 * @param startCol Starting column index to change
	 * @param endRow Ending row index to change
	 * @param endCol Ending column index to change
	 * @param formulaString The formula to be assigned  in this range.
	 */
	public void setFormulaRange(int startRow, int startCol, int endRow, int endCol, CharBuffer formulaString) throws SheetException 
	{
		TextScanner formulaSource=getTextFactory().newTextFromBuffer(formulaString);
		// Text not starting with '=' leaves the range unchanged. The scanner is recycled either
		// way.
		if (formulaSource.startsWith((short)'='))
		{
			fillRangeWithText(startRow, startCol, endRow, endCol, formulaSource,book.getSettings().getParseContext());
		}
		getTextFactory().recycleText(formulaSource);
	}

	/**
	 * Initializes given range bounding box.
	 * @param dataBox  Data range to initialize
	 */
	public void getDataRange(CellRange dataBox) 
	{
		computeBounds(dataBox, false);
	}

	/**
	 * Retrieves range box of the data in this worksheet.
	 * @param dataBox  Data range to initialize
	 * @param bVisibleOnly  Only visible data ?
	 */
	private void computeBounds(CellRange dataBox, boolean bVisibleOnly) 
	{
		// The start bounds are set so that any union or row scan replaces them. Last row and
		// column start at -1.
		dataBox.setBounds(1073741824,32768,-1,-1);
		
		RangeTree.Cursor it=hiddenRows.cursor();
		while(it.hasNext())
		{
			RangeFragment fFragment = (RangeFragment)it.next();
			// Inactive fragments do not extend the data range.
			if(!fFragment.getState().isActive())
				continue;
			dataBox.union(fFragment.getFirstRow(),fFragment.getFirstCol(),fFragment.getLastRow(),fFragment.getLastCol());
		}
		it.close();
		int lastRow = getLastRowIndex();
		if (lastRow>=0)
		{
			for (int row=getUsedRowCount(); row<=lastRow; row++)
			{
				RowData el = rowTable.getRow(row);
				if (el==null)
				{
					continue; // skip empty (no data in this) row
				}
				int firstDataCol, lastDataCol;
				if (!bVisibleOnly)
				{
					lastDataCol = el.getLastCol();
					if (lastDataCol== -1)
						continue;
					firstDataCol = el.getFirstCol();
				}
				else
				{
					lastDataCol = el.getLastVisibleCol();
					if (lastDataCol== -1)
						continue;
					firstDataCol = el.getFirstVisibleCol();
				}
				if(firstDataCol<dataBox.getFirstCol())
					dataBox.setFirstCol(firstDataCol);
				if(lastDataCol>dataBox.getLastCol())
					dataBox.setLastCol(lastDataCol);
				if(row<dataBox.getFirstRow())
					dataBox.setFirstRow(row);
				if(row>dataBox.getLastRow())
					dataBox.setLastRow(row);
			}
		}
		// When no data was found the first column stays above the last one, and the whole box is
		// set to -1.
		if(dataBox.getFirstCol()>dataBox.getLastCol())
			dataBox.setBounds(-1,-1,-1,-1);
	}

	public Cell getCell(int row1, int col1) 
	{
		// Null is returned for rows beyond the row table, for missing rows, and for columns past
		// the row's length.
		if(row1 < rowTable.size())
		{
			RowData el1 = rowTable.getRow(row1);
			if(el1 != null && col1<el1.length())
			{
				return el1.cells[col1];
			}
		}
		return null;
	}

	public void getDisplayText(int row, int col, boolean modeFormula,CharBuffer buf) 
	{
		// Recalculation is switched off while the text is built and restored to its previous value
		// afterwards.
		boolean rc=autoRecalc;
		autoRecalc=false;
		Cell cell = getCell(row, col);
		buf.clear();
		if(cell!=null) 
		{
			CellFormat 
				fs=cell.format;
			// Content is shown unless the cell hides formulas and the sheet is protected. In that
			// case buf stays empty.
			if(!fs.formulaHidden||!isProtected())
			{
				if(cell.isFlagged())
				{
					buf.append('=');
					buf.appendText(createCellView(cell, row, col,book.getSettings().getParseContext()));
					// In formula mode a virtual cell is shown wrapped in braces.
					if(modeFormula&&cell.isVirtual())
					{
						buf.insert('{',0);
						buf.append('}');
					}
				}
				else if(cell.isText())
				{
					if(fs.hasQuotePrefix())
						buf.append('\''); // access prefix for text string
					buf.appendText(cell.text);
				}
				else
				{
					if(cell.isNumber())
					{
						ValueFormat valueFormat=fs.numberFormat;
						if(valueFormat.isDate())
						{
							TextBuffer format=new TextBuffer();
							format.init();
							// The date part uses format 14 and the time part uses the table's time
							// format, joined by a space when both are present.
							if(DateUtil.hasDate(cell.number))
							{
								book.getFormatAt(14).format(getTextFactory(), cell, format);// date format
								buf.appendText(format);
							}
							if(valueFormat.hasTime()||DateUtil.hasTime(cell.number))
							{
								book.getFormatAt(book.getSettings().getFormatTable().getTimeFormatIndex(true)).format(getTextFactory(), cell, format);
								if(buf.length()!=0)
									buf.append(' ');
								buf.appendText(format);
							}
						}
						else if(valueFormat.getType()==5) // percent
						{
							// Percent values are scaled by 100, so 0.25 is shown as 25%.
							getTextFactory().formatValue(cell.number*100.0, buf,getTextFactory().getFormatFactory().generalFormat);
							buf.append('%');
						}
					}
					// Anything not handled above, including a date value with neither part, falls
					// back to the cell's own formatting.
					if(buf.length()==0)
						cell.formatText(buf, getTextFactory());
				}
			}
		}
		autoRecalc=rc;
	}


	public ConditionalFormats getConditionalFormats2() 
	{
		return (ConditionalFormats) conditionalFormats.get();
	}

	public boolean hasConditionalFormats() {
		return conditionalFormats.isPresent();
	}

	public void getCellText(int startRow, int startCol, boolean checkNotify, TextBuffer buf) 
	{
		buf.clear();
		Cell cell=getCell(startRow, startCol);
		if(cell!=null)
		{
			// Formula cells notify the workbook before their text is read, but only when
			// checkNotify is set.
			if(checkNotify&&cell.isFlagged())
			{
				book.notifyUpdate(true);
			}
			cell.formatText(buf, getTextFactory());
		}
	}


	  public String getDisplayValue(int row, int col,FormulaContext context) 
	{
		Cell cell = getCell(row, col);
		if(cell!=null&&cell.isFlagged())
			return createCellView(cell, row, col,context).toString();
		return "";
	}

	public int getHeaderHeight()
	{
		return rowInfos.getHeaderSize();
	}

	public int getHeaderWidth()
	{
		return colInfos.getHeaderSize();
	}

}
