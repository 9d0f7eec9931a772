/*
 * Implements the formula side of a workbook. It parses formula text into token lists, evaluates
 * them through pooled evaluators and per-book Recalculator states, and formats them back to text.
 * It also builds small formulas for constants, ranges and names with pooled OpEmitter builders.
 * The engine keeps three shared indexes (nameIndex of SheetRef, areaIndex of RefInfo sheet spans,
 * callbackIndex of RangeRef) that are rebuilt lazily while dirty is set, and most entry points
 * call flush first. Moving cells or sheets goes through walk, which hands every formula cell,
 * defined name, shared formula, conditional format and drawing-object formula to a FormulaVisitor;
 * the move parameters sit in engine fields set before the walk. Recalculation and index cleanup
 * run as this Runnable on the context's pool, under threadContext's lock, and are retried after an
 * interruption.
 */
package com.selnotia.formula;

import com.selnotia.drawing.Shape;
import com.selnotia.ss.BookState;
import com.selnotia.ss.Cell;
import com.selnotia.ss.CellFormat;
import com.selnotia.ss.CellListenerBase;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.SheetAreas;
import com.selnotia.ss.CellValue;
import com.selnotia.ss.CellsHandle;
import com.selnotia.ss.ColumnFilter;
import com.selnotia.spreadsheet.ConditionalFormat;
import com.selnotia.spreadsheet.FormatCondition;
import com.selnotia.ss.EvalResult;
import com.selnotia.ss.NameRecord;
import com.selnotia.ss.ParamList;
import com.selnotia.ss.RangeCursor;
import com.selnotia.ss.ResultSink;
import com.selnotia.ss.SharedRef;
import com.selnotia.ss.SheetHost;
import com.selnotia.ss.SheetIterator;
import com.selnotia.ss.BookList;
import com.selnotia.ss.SourceRef;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.ss.paste.PasteHandler;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.ComplexCell;
import com.selnotia.util.ComplexParser;
import com.selnotia.util.Const;
import com.selnotia.util.FormulaOptions;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.CellGrid;
import com.selnotia.util.IndexTable;
import com.selnotia.util.Mutable;
import com.selnotia.util.SharedConst;
import com.selnotia.util.ObjectPool;

public class FormulaEngine extends EngineBase implements SheetHost, Runnable, com.selnotia.spreadsheet.WorkbookEditor {
	/**
	 * Makes every sheet cell a FormulaCell, so walk and the other code that casts cells to
	 * FormulaCell can rely on that type; isPlain reports only FormulaCell instances as plain.
	 */
	private final Cell.Factory cellFactory = new Cell.Factory() {
		public Cell createCell(WorksheetImpl sheet, CellFormat format, int row, int col) {
			return new FormulaCell(sheet, format, row, col);
		}

		public Cell[] newCellArray(int size) {
			return new FormulaCell[size];
		}

		protected boolean isPlain(Cell cell) {
			return cell instanceof FormulaCell;
		}
	};

	/**
	 * Re-points each formula cell's SharedRef at a copy whose formula has been relinked and
	 * interned in the book's shared-ref table. setLegacyNewIndex on the old ref stores where its
	 * copy landed, and each cell is then given the book's entry at that index.
	 */
	class SharedFormulaListener extends CellListenerBase {
		void rebuild() {
			// Marks every shared ref unused before scanning, so onFormulaCell builds a fresh copy
			// for each ref on its first visit; scan(false) drives the cell callbacks.
			book.sharedRefs.markAllUnused();
			scan(false);
		}

		@Override
		public void onCell(CellFormat format) {
		}

		@Override
		public void onFormulaCell(CellFormat format) {
			SharedRef sharedRef = format.getSharedRef();
			if (sharedRef != null) {
				if (sharedRef.isUnusedIndexFlag()) {
					SharedRef copy = (SharedRef) sharedRef.clone(book.getFormulaContext());
					CellReference formula = (CellReference) sharedRef.formula;
					if (formula != null) {
						CellReference relinked = FormulaEngine.this.relinkRef(formula);
						// relinkRef returns the same object when no token changed, so identity
						// decides whether the copy takes the rewritten formula.
						if (relinked != formula)
							copy.formula = relinked;
					}
					sharedRef.setLegacyNewIndex(book.sharedRefs.intern(copy));
				}
				// Every cell that carries a shared ref takes the entry at the recorded index,
				// whether the copy was made on this visit or on an earlier one.
				format.setSharedRef(book.getSharedRef(sharedRef.getLegacyNewIndex()));
			}
		}

		SharedFormulaListener(WorksheetImpl sheet) {
			// Covers the whole grid, from row 0, column 0 to row 1073741823, column 32767;
			// visitCells true and visitEmpty false limit the callbacks to cells that exist.
			super(sheet, new CellRange(0, 0, 1073741823, 32767));
			visitCells = true;
			visitEmpty = false;
		}
	}

	/**
	 * Callbacks that walk uses to steer one traversal. acceptsToken filters formula cells and
	 * visitToken runs before their rewrite. rewriteRef returns either a replacement formula or the
	 * same object. acceptsBook, acceptsName, visitsBook and acceptsSheet gate the name,
	 * shared-formula and sheet passes, and beginBook, endBook and endAll bracket them.
	 */
	private abstract class FormulaVisitor {

		abstract boolean acceptsToken(FormulaCell cell);

		abstract void visitToken(SheetIterator iterator, FormulaCell cell);

		abstract CellReference rewriteRef(WorksheetImpl sheet, CellReference formula);

		abstract boolean acceptsBook(Workbook book);

		abstract void beginBook();

		abstract boolean acceptsName(NameRecord name);

		abstract boolean visitsBook(Workbook book);

		abstract void endBook();

		abstract boolean acceptsSheet(WorksheetImpl sheet);

		abstract void beginSheet(WorksheetImpl sheet);

		abstract void visitSheet(Workbook book, WorksheetImpl sheet);

		abstract void endAll();

		FormulaVisitor() {
		}
	}

	/**
	 * Creates the three empty indexes. init calls this, and copyFrom expects the tables to exist
	 * before it copies into them.
	 */
	public void initIndexes() {
		nameIndex = new IndexTable(SheetRef.class);
		areaIndex = new IndexTable(RefInfo.class);
		callbackIndex = new IndexTable(RangeRef.class);
	}

	/**
	 * Must run before the engine is used, because the constructor leaves every helper null. It
	 * stores the book list and the thread context (whose pool and lock the worker uses), creates
	 * the helpers and indexes, and then the builder pool that resolveRef interns into.
	 */
	public void init(BookList bookList, com.selnotia.util.Workbook context) {
		sheets = bookList;
		threadContext = context;
		formulaCache = new FormulaCache();
		cacheOn = new FlagSet(true);
		cacheOff = new FlagSet(false);
		changeTracker = new ChangeTracker();
		slots = new TokenSlots();
		pendingList = new PendingList();
		sheetTable = new SheetTable();
		sortHelper = new SortHelper();
		rangeTable = new RangeTable();
		refTable = new RefTable();
		linkTable = new LinkTable();
		valueTable = new ValueTable();
		sharedState = new SummaryState(true, false);
		plainState = new SummaryState(false, false);
		sharedNamed = new SummaryState(true, true);
		namedState = new SummaryState(false, true);
		parseHelper = new ParseHelper();
		cellStash = new CellStash();
		initIndexes();
		builderPool = new BuilderPool();
	}

	static final boolean alwaysTrue() {
		return true;
	}

	/**
	 * Rebuilds the indexes if needed, then returns at once when the book's calc state is inactive.
	 * Otherwise it recalculates a single book from the state's linked books.
	 */
	public void recalcBook(Workbook book, boolean recalcAll, boolean skipIdle) throws InterruptedException {
		flush();
		BookState state = book.calcEngine;
		if (!state.active)
			return;
		Workbook books[] = state.books;
		int index = books.length;
		Workbook target;
		// the first linked book, from the end, that is suspended or due for recalculation
		do {
			// Running past index 0 means no linked book qualified, so nothing is recalculated.
			// With skipIdle false the loop stops at the last book without testing it.
			if (--index < 0)
				return;
			target = books[index];
		} while (!target.suspended && skipIdle && !target.isRecalcOnLoad());

		// The chosen book's own suspended flag is passed on, so a suspended book is recalculated
		// in that mode.
		recalcBookFlags(target, recalcAll, target.suspended);
	}

	/**
	 * Rebuilds only when dirty, which markDirty, findOrAddName and mergeSheetEntry set;
	 * rebuildIndexes clears it when done.
	 */
	public void flushIfDirty() {
		if (dirty)
			rebuildIndexes();
	}

	public void flush() {
		flushIfDirty();
	}

	/**
	 * Same as the six-argument form with the last flag false.
	 */
	public EvalResult evaluate(CellValue formula, WorksheetImpl sheet, int row, int col, boolean flag) {
		return evaluate(formula, sheet, row, col, flag, false);
	}

	public EvalResult evaluate(CellValue formula, WorksheetImpl sheet, int row, int col, boolean flag, boolean flag2) {
		// The indexes must be current before evaluation. The book's calcEngine is cast to
		// Recalculator, the type newBookState and rebuildIndexes install.
		flush();
		return ((Recalculator) sheet.book.calcEngine).calculateFormula((CellReference) formula, sheet, row, col, flag, flag2);
	}

	public com.selnotia.ss.RangeData newRange() {
		return new com.selnotia.ss.RangeData();
	}

	/**
	 * What the formula refers to, evaluated at row, col of sheet: the areas of a reference, the
	 * values of an array, or the text or number it gives. With dereference a reference is read
	 * as its values.
	 */
	public com.selnotia.ss.RangeData resolveRange(CellValue formula, WorksheetImpl sheet, int row, int col, boolean dereference) {
		com.selnotia.ss.RangeData range = newRange();
		// A null formula is never evaluated, and a null or error result yields the empty RangeData
		// from newRange.
		Operand result = formula == null ? null : (Operand) evaluate(formula, sheet, row, col, dereference);
		if (result == null || result.isError()) {
			return range;
		} else if (result.isReference()) {
			// Areas chained through nextArea are collected into one SheetAreas on the operand's
			// sheet, or on the evaluating sheet when the operand names none.
			SheetAreas areas = new SheetAreas(result.sheet != null ? result.sheet : sheet);
			for (Operand area = result; area != null; area = area.nextArea)
				areas.add(new CellRange(area.row1, area.col1, area.row2, area.col2));
			range.setAreas(areas.sheet, areas);
		} else if (result.isGrid() || result.isNumber() || result.isBoolean()) {
			// A single number or boolean is treated as a 1x1 grid copied from the operand itself;
			// a 2x3 array gives six copied values.
			CellGrid grid = result.isGrid() ? result.getArray() : null;
			com.selnotia.util.ConstantValue values = new com.selnotia.util.ConstantValue();
			values.resize(grid == null ? 1 : grid.rows(), grid == null ? 1 : grid.cols());
			for (int r = 0; r < values.rows(); r++)
				for (int c = 0; c < values.cols(); c++)
					values.get(r, c).copyFrom(grid == null ? result : grid.get(r, c));
			range.setConstant(values);
		} else if (result.isText()) {
			range.setText(result.text);
		}
		return range;
	}

	public EvalResult evaluateText(String text, WorksheetImpl sheet, int row, int col, boolean flag, FormulaOptions options)
			throws InvalidArgumentException {
		// parseFormula returns null for null or empty text, so an empty string also ends in the
		// eBadFormula exception rather than an evaluation.
		CellValue formula = parseFormula(text, sheet.getBook(), sheet, row, col, 0x100000, null, options);
		if (formula == null) {
			throw new InvalidArgumentException("eBadFormula");
		} else {
			return evaluate(formula, sheet, row, col, flag);
		}
	}

	/**
	 * Nodes form a list, and each node's evaluate must advance evaluator.nextNode or the loop never
	 * ends. Any exception becomes an error cell with code 3 in the sink. The result only reaches
	 * the caller through the sink.
	 */
	public EvalResult evaluateInto(CellValue formula, WorksheetImpl sheet, ResultSink sink) {
		// The evaluator starts at row 0, column 0 of the sheet and is bound to the sheet's
		// Recalculator.
		Evaluator evaluator = newEvaluator((Recalculator) sheet.book.calcEngine);
		evaluator.result = evaluator.emptyResult;
		try {
			evaluator.sink = sink;
			evaluator.row = 0;
			evaluator.col = 0;
			evaluator.sheet = sheet;
			evaluator.book = sheet.book;
			evaluator.nextNode = ((CellReference) formula).head;
			for (; evaluator.nextNode != null;) evaluator.nextNode.evaluate(evaluator);

			// finish runs before the sink sees the result; the result field is then reset so the
			// pooled evaluator no longer points at what the sink received.
			evaluator.result.finish();
			sink.setResult(evaluator.result);
			evaluator.result = evaluator.emptyResult;
		} catch (Exception exception) {
			ComplexCell error = new ComplexCell();
			error.setError((short) 3);
			sink.setResult(error);
		} finally {
			evaluator.sink = null;
			if (evaluator != null)
				releaseEvaluator(evaluator);
			evaluator = null;
		}
		// Always returns null; callers read the outcome from the sink.
		return null;
	}

	/**
	 * Stores the source block (book, sheet, row and column spans) and the destination block in
	 * engine fields, then walks every formula so that each token can be adjusted through the
	 * engine against these fields. In options, 0x80 sets keepRefs, bit 1 extendRange and bit 4
	 * absoluteRefs. Worked cases: options 0 gives deleteMode; 0x20 gives insertMode; 0x10 gives
	 * neutralMode; 0x30 sets both neutralMode and insertMode.
	 */
	public void moveReferences(Workbook sourceBook, int sourceFirstSheet, int sourceFirstRow, int sourceFirstCol, int sourceLastSheet,
						  int sourceLastRow, int sourceLastCol, Workbook destBook, int destFirstSheet, int destFirstRow,
						  int destFirstCol, int destLastSheet, int destLastRow, int destLastCol, int options) {
		workbook = sourceBook;
		firstSheet = sourceFirstSheet;
		firstRow = sourceFirstRow;
		firstCol = sourceFirstCol;
		lastSheet = sourceLastSheet;
		lastRow = sourceLastRow;
		lastCol = sourceLastCol;
		targetBook = destBook;
		targetFirstSheet = destFirstSheet;
		targetFirstRow = destFirstRow;
		targetFirstCol = destFirstCol;
		targetLastSheet = destLastSheet;
		targetLastRow = destLastRow;
		targetLastCol = destLastCol;
		keepRefs = (options & 0x80) != 0;
		extendRange = (options & 1) != 0;
		absoluteRefs = (options & 4) != 0;
		neutralMode = (options & 0x50) == 16;
		insertMode = (options & 0x60) == 32;
		deleteMode = !(neutralMode | insertMode);
		// The shift is destination minus source: a block moved from row 5 to row 8 gives rowShift
		// 3, and a move from column 6 to column 2 gives colShift -4.
		rowShift = destFirstRow - sourceFirstRow;
		colShift = destFirstCol - sourceFirstCol;
		// adjustNode treats relative coordinates as movable only while changed is false. walk sets
		// changed for the name, shared-formula and sheet passes, and processSheet clears it for
		// each sheet's conditional formats.
		changed = false;
		firstPass = true;
		walk(new FormulaVisitor() {
			boolean acceptsToken(FormulaCell cell) {
				return true;
			}

			void visitToken(SheetIterator iterator, FormulaCell cell) {
				// Records the owning cell so shiftRow and shiftCol can turn stored offsets into
				// absolute positions, and stores the iterator's position on the cell.
				curRow = iterator.getRow();
				curCol = iterator.getCol();
				cell.setPosition(curRow, curCol);
			}

			CellReference rewriteRef(WorksheetImpl sheet, CellReference formula) {
				// The cell pass and the name, shared-formula and object passes all use
				// relinkSheetRef. That method hands each token to the engine, or only swaps the
				// name being evaluated while nameRecord is set.
				return relinkSheetRef(sheet, formula);
			}

			boolean acceptsBook(Workbook book) {
				return true;
			}

			void beginBook() {
				// Names and shared formulas have no owning cell, so relative parts are resolved
				// from row 0, column 0 and never count as inside the target.
				curRow = 0;
				curCol = 0;
				inTarget = false;
			}

			boolean acceptsName(NameRecord name) {
				return true;
			}

			boolean visitsBook(Workbook book) {
				return true;
			}

			void endBook() {
			}

			boolean acceptsSheet(WorksheetImpl sheet) {
				return true;
			}

			void beginSheet(WorksheetImpl sheet) {
			}

			void visitSheet(Workbook book, WorksheetImpl sheet) {
				// Conditional-format rules are adjusted per range in processSheet, because each
				// range supplies its own owning cell.
				processSheet(book, sheet);
			}

			void endAll() {
			}
		});
	}

	/**
	 * Rewrites the sheet references of both formulas of every conditional format rule on the sheet
	 * in place, through relinkRef, going from the last block and rule to the first. The shared
	 * iterator is positioned on the sheet for the whole pass and released afterwards.
	 */
	private void relinkSheet(WorksheetImpl sheet) {
		sheetIterator.beginBook(sheet.book);
		sheetIterator.beginSheet(sheet);
		int blockIndex = sheet.getFormatSetCount();
		do {
			if (--blockIndex < 0)
				break;
			ConditionalFormat block = sheet.getFormatSet(blockIndex);
			int ruleIndex = block.ruleCount();
			do {
				if (--ruleIndex < 0)
					break;
				FormatCondition rule = block.getRule(ruleIndex);
				CellReference first = (CellReference) rule.formula1.value;
				if (first != null) {
					CellReference relinked = relinkRef(first);
					// Assigned only when relinkRef built a new formula, so rules that name no
					// remapped sheet keep their original objects.
					if (relinked != first)
						rule.formula1.value = relinked;
				}
				CellReference second = (CellReference) rule.formula2.value;
				if (second != null) {
					CellReference relinked = relinkRef(second);
					if (relinked != second)
						rule.formula2.value = relinked;
				}
			} while (true);
		} while (true);
		sheetIterator.endSheet();
		sheetIterator.endBook();
	}

	/**
	 * Adjusts conditional formats once per range, from the last range of each block to the first.
	 * Each range's top-left cell serves as the owner of the rules' relative references. Ranges
	 * whose adjusted rules equal those of the previous kept range stay in the block and share
	 * them.
	 */
	private void processSheet(Workbook book, WorksheetImpl sheet) {
		changed = false;
		sheetIterator.beginBook(book);
		sheetIterator.beginSheet(sheet);
		int blockIndex = sheet.getFormatSetCount();
		do {
			if (--blockIndex < 0)
				break;
			ConditionalFormat block = sheet.getFormatSet(blockIndex);
			FormatCondition.FormatConditionArray rules = block.getRules();
			FormatCondition.FormatConditionArray previous = null;
			int rangeIndex = block.size();
			do {
				if (--rangeIndex < 0)
					break;
				com.selnotia.spreadsheet.RowTarget range = block.getRange(rangeIndex);
				curRow = range.getFirstRow();
				curCol = range.getFirstCol();
				// inTarget holds only when the sheet is in the destination book within the
				// destination sheet span and the range's first cell lies inside the destination
				// rectangle.
				inTarget = !(book != targetBook || sheet.getSheetNumber() < targetFirstSheet || sheet.getSheetNumber() > targetLastSheet || !isTargetRange(curRow, curCol));
				FormatCondition.FormatConditionArray remapped = remapFormats(rules, sheet);
				// a range whose rules come out differently is moved into a block of its own
				if (previous != null && !previous.equals(remapped)) {
					block.removeArea(range);
					ConditionalFormat split = ConditionalFormat.create(sheet);
					split.addArea(range);
					split.setRules(remapped);
					sheet.addFormatSet(split);
					// The split range leaves previous unchanged, so later ranges are still
					// compared with the last range kept in the block.
					continue;
				}
				block.setRules(remapped);
				previous = remapped;
			} while (true);
		} while (true);
		sheetIterator.endSheet();
		sheetIterator.endBook();
		// Resets the position and inTarget for the passes that follow. firstPass is cleared, so
		// the insert and neutral edge tests in adjustNode use their later-pass conditions, and
		// changed is set again.
		curCol = curRow = 0;
		inTarget = false;
		firstPass = false;
		changed = true;
	}

	/**
	 * Works on a clone made inside a copy context, so the block's own rules stay untouched until
	 * the caller calls setRules. The returned array holds either the original formula objects or
	 * the rewritten ones.
	 */
	private FormatCondition.FormatConditionArray remapFormats(FormatCondition.FormatConditionArray rules, WorksheetImpl sheet) {
		com.selnotia.util.CopyContext arena = com.selnotia.util.CopyContext.begin();
		FormatCondition.FormatConditionArray copy = (FormatCondition.FormatConditionArray) rules.clone(arena);
		int index = copy.size();
		do {
			if (--index < 0)
				break;
			FormatCondition rule = copy.get(index);
			CellReference first = (CellReference) rule.formula1.value;
			if (first != null) {
				CellReference relinked = relinkSheetRef(sheet, first);
				if (relinked != first)
					rule.formula1.value = relinked;
			}
			CellReference second = (CellReference) rule.formula2.value;
			if (second != null) {
				CellReference relinked = relinkSheetRef(sheet, second);
				if (relinked != second)
					rule.formula2.value = relinked;
			}
		} while (true);
		rules = copy;
		arena.end();
		return rules;
	}

	/**
	 * Runs a move with empty blocks and options 0 while nameRecord points at the name.
	 * relinkSheetRef then only replaces references to this exact name with name.forSheet for the
	 * formula's sheet, and no coordinates shift because both shifts are 0.
	 */
	public void evaluateName(NameRecord name) {
		nameRecord = name;
		Workbook nameBook = name.getBook();
		moveReferences(nameBook, 0, 0, 0, 0, 0, 0,
				nameBook, 0, 0, 0, 0, 0, 0, 0);
		nameRecord = null;
	}

	/**
	 * Sends each token of the list through remapNode; the do-while needs formula.head to be
	 * non-null.
	 */
	CellReference relinkRef(CellReference formula) {
		currentRef = formula;
		// replaced true means the token list is still the caller's original; commitPending copies
		// it before the first edit and clears the flag.
		replaced = true;
		currentNode = formula.head;
		do
			remapNode(currentNode);
		while ((currentNode = currentNode.next) != null);
		// A different currentRef means some token was edited in a copy. The copy is then interned
		// through resolveRef, and the original stays intact for everyone else who holds it.
		if (formula != currentRef)
			formula = resolveRef(currentRef);
		return formula;
	}

	/**
	 * sheets maps each source sheet index to a target sheet or null. sheetUsed, sized by the
	 * target book's sheet count, marks the target sheets that received one. walk then relinks
	 * formulas on those sheets and in names local to them, through remapNode.
	 */
	public void setTargets(Workbook sourceBook, Workbook destBook, WorksheetImpl sheets[]) {
		workbook = sourceBook;
		targetBook = destBook;
		targetSheets = sheets;
		sheetUsed = new boolean[targetBook.getSheetCount()];
		for (int i = 0; i < sheets.length; i++)
			if (sheets[i] != null)
				sheetUsed[sheets[i].getSheetNumber()] = true;

		walk(new FormulaVisitor() {
			boolean acceptsToken(FormulaCell cell) {
				// Only cells whose sheet is a marked sheet of the target book are rewritten.
				return acceptsSheet(cell.sheet);
			}

			void visitToken(SheetIterator iterator, FormulaCell cell) {
			}

			CellReference rewriteRef(WorksheetImpl sheet, CellReference formula) {
				return relinkRef(formula);
			}

			boolean acceptsBook(Workbook book) {
				return true;
			}

			void beginBook() {
			}

			boolean acceptsName(NameRecord name) {
				// Book-level names (sheet null) are skipped; only names local to a marked target
				// sheet are relinked.
				return name.sheet != null && acceptsSheet(name.sheet);
			}

			boolean visitsBook(Workbook book) {
				return true;
			}

			void endBook() {
			}

			boolean acceptsSheet(WorksheetImpl sheet) {
				return sheet.book == targetBook && sheetUsed[sheet.getSheetNumber()];
			}

			void beginSheet(WorksheetImpl sheet) {
			}

			void visitSheet(Workbook book, WorksheetImpl sheet) {
				relinkSheet(sheet);
			}

			void endAll() {
			}
		});
	}

	/**
	 * Rewrites the sheet span of every area of this book after its sheets are reordered; order
	 * maps old sheet index to new, with the sign bit as a flag. If the mapped first exceeds the
	 * mapped last and the first is flagged, later indexes are tried for the first; otherwise
	 * earlier ones are tried for the last. Example: order {0, 0x80000005, 1, 2} turns span 1..3
	 * first into 5..2, and then into 1..2.
	 */
	public void remapRows(Workbook book, int order[]) {
		int index = areaIndex.size();
		do {
			if (--index < 0)
				break;
			RefInfo area = getArea(index);
			// Negative spans mean no sheet and are left alone; a span that is reversed before
			// mapping is treated as an assertion failure.
			if (area.entry.getSheet() == book && area.firstSheet >= 0) {
				if (area.lastSheet < area.firstSheet)
					throw new AssertionError();
				int first = order[area.firstSheet] & 0x7fffffff;
				int last = order[area.lastSheet] & 0x7fffffff;
				if (first > last) {
					if (order[area.firstSheet] < 0) {
						int pos = area.firstSheet;
						do {
							if (pos > area.lastSheet)
								throw new AssertionError();
							first = order[pos++] & 0x7fffffff;
						} while (first > last);
					} else {
						int pos = area.lastSheet;
						do {
							if (pos < area.firstSheet)
								throw new AssertionError();
							last = order[pos--] & 0x7fffffff;
						} while (first > last);
					}
				}
				if (first > last)
					throw new AssertionError();
				area.firstSheet = (short) first;
				area.lastSheet = (short) last;
			}
		} while (true);
		markDirty();
	}

	/**
	 * Only negative deltas act: every area of this book that overlaps first..last without
	 * enclosing it is trimmed. With first..last 4..8, span 2..6 becomes 2..3, span 7..12 becomes
	 * 9..12, and span 5..7 becomes -1..-1; span 2..10 encloses the range and stays as it is.
	 */
	public void trimRange(Workbook book, int first, int last, int delta) {
		int index = areaIndex.size();
		do {
			if (--index < 0)
				break;
			RefInfo area = getArea(index);
			if (area.entry.getSheet() == book && delta < 0) {
				int start = area.firstSheet;
				int end = area.lastSheet;
				if (end >= first && start <= last && (start >= first || end <= last)) {
					if (start < first)
						end = first - 1;
					else if (end > last)
						start = last + 1;
					else
						start = end = -1;
					area.firstSheet = (short) start;
					area.lastSheet = (short) end;
				}
			}
		} while (true);
		// Marks the indexes dirty so the next flush clamps and relinks them.
		markDirty();
	}

	public Cell.Factory getCellFactory() {
		return cellFactory;
	}

	/**
	 * The formula is stored directly as the cell's token list and must be a CellReference.
	 */
	public Cell createCell(WorksheetImpl sheet, CellFormat format, int row, int col, CellValue formula) {
		FormulaCell cell = new FormulaCell(sheet, format, row, col);
		cell.ref = (CellReference) formula;
		return cell;
	}

	/**
	 * Both this and newRangeCursor return a new CellHandleImpl bound to the engine and book.
	 */
	public CellsHandle newCellsHandle(Workbook book, short mode) {
		return new CellHandleImpl(this, book, mode);
	}

	public BookState newBookState(Workbook book) {
		// Each book gets its own Recalculator; rebuildIndexes later merges linked books into one.
		return new Recalculator(book);
	}

	public EvalResult newOperand() {
		return new Operand(null, -1);
	}

	public RangeCursor newRangeCursor(Workbook book, short mode) {
		return new CellHandleImpl(this, book, mode);
	}

	/** The writer of formulas in a binary file format: mode 5 the legacy workbook, 3 the binary workbook. */
	public com.selnotia.ss.FormulaCodec createEncoder(Workbook book, short mode, boolean shared) {
		return new FormulaParser2(this, book, mode);
	}

	/**
	 * Clears the Recalculator's pending count before invalidating the state and starting the
	 * worker.
	 */
	public void resetBook(Workbook book) {
		((Recalculator) book.calcEngine).pendingCount = 0;
		refreshBook(book);
	}

	public void refreshBook(Workbook book) {
		book.calcEngine.invalidate();
		startWorker();
	}

	/**
	 * The index rebuild is deferred to the next flush, and run also flushes first.
	 */
	public void markDirty() {
		dirty = true;
		startWorker();
	}

	/**
	 * Only the first call after a reset starts the worker; resetIndexes clears pending once it has
	 * run.
	 */
	public void scheduleRecalc() {
		if (!pending) {
			pending = true;
			startWorker();
		}
	}

	/**
	 * Does nothing while a worker is already submitted. running is set before submitting, so a
	 * second call does not submit twice. When the context has no pool, running stays false and
	 * dirty or pending work waits for the next flush.
	 */
	private boolean startWorker() {
		if (!running) {
			ObjectPool queue = threadContext.getPool();
			if (queue != null) {
				running = true;
				synchronized (this) {
					interruptPending = false;
				}
				queue.submit(this);
			}
		}
		return running;
	}

	/**
	 * Runs the index cleanup only when scheduleRecalc asked for it, and tells resetIndexes whether
	 * the book list is empty.
	 */
	public void runPending(boolean checkInterrupt) throws InterruptedException {
		if (pending) {
			flush();
			resetIndexes(checkInterrupt, sheets.getCount() == 0);
		}
	}

	/**
	 * Under the context lock it rebuilds indexes, recalculates every open book with skipIdle, and
	 * then runs any pending cleanup with interrupt checks. An InterruptedException leads to a
	 * retry only if interrupted was not already set. The retry waits, with a yield when
	 * recalculation was cut short or a one-second sleep when only the cleanup was, and then
	 * resubmits unless startWorker has run in the meantime.
	 */
	public void run() {
		boolean recalculated = false;
		boolean retry = false;
		try {
			threadContext.lock();
			flush();
			for (int i = 0; i < sheets.getCount(); i++) {
				Workbook book = sheets.getBook(i);
				if (!book.closed)
					recalcBook(book, true, true);
			}

			recalculated = true;
			runPending(true);
		} catch (InterruptedException interruptedexception) {
			synchronized (this) {
				retry = !interrupted;
				interruptPending = true;
				interrupted = true;
			}
		} finally {
			// Cleared in finally, so a startWorker call made after this point can submit again
			// even after a failure.
			running = false;
			threadContext.unlock();
		}
		if (!retry)
			return;
		if (!recalculated)
			Thread.yield();
		else
			try {
				Thread.sleep(1000L);
			} catch (Throwable throwable) {
			}
		synchronized (this) {
			// interruptPending false means startWorker ran during the wait and already submitted a
			// new worker, so this one only clears the flag.
			if (!interruptPending) {
				interrupted = false;
				return;
			}
		}
		// The check is repeated under the context lock, so it does not race with a startWorker
		// made by a lock holder.
		threadContext.lock();
		try {
			synchronized (this) {
				interrupted = false;
				if (!interruptPending)
					return;
			}
		} finally {
			threadContext.unlock();
		}
		startWorker();
	}

	/**
	 * Builds a formula holding the grid as a single array-constant token with a pooled emitter,
	 * which goes back to the pool afterwards.
	 */
	public CellValue evaluateFormula(CellGrid input) throws InvalidArgumentException {
		OpEmitter emitter = acquireBuilder();
		emitter.begin(false);
		emitter.emitArray(input, true, (short) 64, 0);
		CellValue formula = emitter.build();
		releaseBuilder(emitter);
		return formula;
	}

	public CellValue evaluateComplex(ComplexCell value) {
		OpEmitter emitter = acquireBuilder();
		emitter.begin(false, false);
		emitter.emitConstant(value, 0);
		CellValue formula = emitter.build();
		releaseBuilder(emitter);
		return formula;
	}

	/**
	 * A single cell becomes a cell-reference token and anything larger an area token, both
	 * relative to no sheet.
	 */
	public CellValue evaluateRange(CellRange range) {
		OpEmitter emitter = acquireBuilder();
		emitter.begin(false, false);
		if (range.isSingleCell())
			emitter.emitCellRef(range.getFirstRow(), range.getFirstCol(), false, false, (short) 36, 0);
		else
			emitter.emitAreaRef(range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), false, false, false, false, (short) 37, 0);
		CellValue formula = emitter.build();
		releaseBuilder(emitter);
		return formula;
	}

	/**
	 * The reference is qualified with an area over the one sheet, registered for the referencing
	 * book, so it can be used from another book.
	 */
	public CellValue evaluateRangeOf(WorksheetImpl sheet, Workbook book, CellRange range) {
		OpEmitter emitter = acquireBuilder();
		RefInfo area = areaFor(sheet.book, sheet.getSheetNumber(), sheet.getSheetNumber(), book);
		emitter.begin(false, false);
		if (range.isSingleCell())
			emitter.emitExternalCellRef(area, range.getFirstRow(), range.getFirstCol(), false, false, (short) 58, 0);
		else
			emitter.emitExternalAreaRef(area, range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), false, false, false, false, (short) 59, 0);
		CellValue formula = emitter.build();
		releaseBuilder(emitter);
		return formula;
	}

	public CellValue evaluateNameRef(NameRecord name) {
		OpEmitter emitter = acquireBuilder();
		emitter.begin(false, false);
		emitter.emitToken(new RefToken(name, (short) 67, 0), 1);
		CellValue formula = emitter.build();
		releaseBuilder(emitter);
		return formula;
	}

	/**
	 * Uses the sheet span -2..-2 of the other book's entry. An extern entry for the name is looked
	 * up or added only when the two books differ; otherwise the token carries a null link.
	 */
	public CellValue evaluateNameRefIn(Workbook book, Workbook other, NameRecord name) {
		SheetRef entry = areaFor(other, -2, -2, book).entry;
		ExternEntry link = null;
		if (book != other)
			link = entry.findOrAddExtern(threadContext, name.getName(), -1);
		OpEmitter emitter = acquireBuilder();
		emitter.begin(false, false);
		emitter.emitToken(new RefTokenExt(entry, name, link, (short) 89, 0), 1);
		CellValue formula = emitter.build();
		releaseBuilder(emitter);
		return formula;
	}

	/**
	 * After every range but the first, a binary operator token is emitted, so three ranges come
	 * out in postfix order: r0 r1 op r2 op.
	 */
	public CellValue evaluateRanges(WorksheetImpl sheet, Workbook book, SheetAreas ranges) {
		OpEmitter emitter = acquireBuilder();
		RefInfo area = areaFor(sheet.book, sheet.getSheetNumber(), sheet.getSheetNumber(), book);
		emitter.begin(false, false);
		for (int i = 0; i < ranges.getCount(); i++) {
			CellRange range = ranges.getRange(i);
			if (range.isSingleCell())
				emitter.emitExternalCellRef(area, range.getFirstRow(), range.getFirstCol(), false, false, (short) 58, 0);
			else
				emitter.emitExternalAreaRef(area, range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), false, false, false, false, (short) 59, 0);
			if (i > 0)
				emitter.emitOperator(ParseState.forCode((short) 16), 0);
		}

		CellValue formula = emitter.build();
		releaseBuilder(emitter);
		return formula;
	}

	/**
	 * Null or empty text returns null without parsing. The text wrapper comes from the context and
	 * goes back to it after parsing.
	 */
	public CellValue parseFormula(String text, Workbook book, WorksheetImpl sheet, int row, int col, int mode, short tokens[], FormulaOptions options) throws InvalidArgumentException {
		if (text == null || text.length() == 0)
			return null;
		ComplexParser parser = threadContext.newTextFrom(text);
		CellValue formula = parseFormulaWith(parser, book, sheet, row, col, mode, tokens, options);
		threadContext.recycleText(parser);
		return formula;
	}

	/**
	 * Lenient parse: the pooled parser has strict turned off. parseFormulaStrict sets the flag
	 * from its argument and parseFormulaFiltered sets a column filter instead.
	 */
	public CellValue parseFormulaWith(ComplexParser input, Workbook book, WorksheetImpl sheet, int row, int col, int mode, short tokens[], FormulaOptions options) throws InvalidArgumentException {
		flush();
		FormulaParser parser = newParser(book, sheet, row, col);
		parser.strict = false;
		CellValue formula = parser.parseFormula(input, mode, tokens, options);
		releaseParser(parser);
		return formula;
	}

	public CellValue parseFormulaStrict(ComplexParser input, Workbook book, WorksheetImpl sheet, int row, int col, int mode, short tokens[], FormulaOptions options, boolean strict) throws InvalidArgumentException {
		flush();
		FormulaParser parser = newParser(book, sheet, row, col);
		parser.strict = strict;
		CellValue formula = parser.parseFormula(input, mode, tokens, options);
		releaseParser(parser);
		return formula;
	}

	public CellValue parseFormulaFiltered(ComplexParser input, ColumnFilter filter, Workbook book, WorksheetImpl sheet, int row, int col, int mode, short tokens[], FormulaOptions options) throws InvalidArgumentException {
		flush();
		FormulaParser parser = newParser(book, sheet, row, col);
		parser.filter = filter;
		CellValue formula = parser.parseFormula(input, mode, tokens, options);
		releaseParser(parser);
		return formula;
	}

	public CellValue parseFormulaText(CharBuffer text, Workbook book, WorksheetImpl sheet, int row, int col, int mode, short tokens[], FormulaOptions options) throws InvalidArgumentException {
		ComplexParser parser = threadContext.newTextFromBuffer(text);
		CellValue formula = parseFormulaWith(parser, book, sheet, row, col, mode, tokens, options);
		threadContext.recycleText(parser);
		return formula;
	}

	/**
	 * The parser has no sheet, sits at row 0, column 0 and is bound to the sink, and it parses in
	 * mode 0x2000.
	 */
	public CellValue parseFormulaSink(CharBuffer text, Workbook book, ResultSink sink, short tokens[], FormulaOptions options) throws InvalidArgumentException {
		flushIfDirty();
		ComplexParser input = threadContext.newTextFromBuffer(text);
		CellValue formula = newParserFor(book, sink).parseFormula(input, 0x2000, tokens, options);
		threadContext.recycleText(input);
		return formula;
	}

	public void recalcBookFlags(Workbook book, boolean recalcAll, boolean suspended) throws InterruptedException {
		flush();
		((Recalculator) book.calcEngine).calculate(recalcAll, suspended);
	}

	public void recalcSheet(WorksheetImpl sheet, int row, int col) {
		flush();
		((Recalculator) sheet.book.calcEngine).recalcCell(sheet, row, col);
	}

	public CharBuffer formatValue(CellValue formula, Workbook book, WorksheetImpl sheet, int row, int col, FormulaOptions options) {
		return formatValueAt(formula, book, sheet, row, col, options, 0);
	}

	/**
	 * Takes a pooled unparser with compact false; formatValueWith lets the caller choose compact.
	 */
	public CharBuffer formatValueAt(CellValue formula, Workbook book, WorksheetImpl sheet, int row, int col, FormulaOptions options, int mode) {
		Unparser unparser = newUnparser(book, sheet, (CellReference) formula, row, col);
		unparser.compact = false;
		return unparser.format(-1, options, mode);
	}

	public CharBuffer formatValueWith(CellValue formula, Workbook book, WorksheetImpl sheet, int row, int col, FormulaOptions options, int mode, boolean compact) {
		Unparser unparser = newUnparser(book, sheet, (CellReference) formula, row, col);
		unparser.compact = compact;
		return unparser.format(-1, options, mode);
	}

	/**
	 * The sink is attached only for this format call and detached afterwards, so the pooled
	 * unparser does not keep it.
	 */
	public CharBuffer formatSink(CellValue formula, Workbook book, ResultSink sink, FormulaOptions options) {
		Unparser unparser = newUnparser(book, null, (CellReference) formula, 0, 0);
		unparser.setSink(sink);
		CharBuffer text = unparser.format(-1, options, 0);
		unparser.setSink(null);
		return text;
	}

	@Override
	protected final Mutable createMutable(com.selnotia.util.CopyContext arena) {
		throw new UnsupportedOperationException();
	}

	@Override
	protected void share(SharedConst sharedConst, com.selnotia.util.CopyContext arena, boolean flag) {
		super.share(sharedConst, arena, flag);
		// Registers the engine as its own mapping in the copy context and keeps the key in
		// constKey.
		constKey = arena.register(this, this);
	}

	@Override
	protected void copyFrom(Const source, com.selnotia.util.CopyContext arena) {
		// Copies only the three indexes from the source engine; pools, move state and the book
		// list are not copied.
		FormulaEngine engine = (FormulaEngine) source;
		nameIndex.copy(engine.nameIndex, arena);
		areaIndex.copy(engine.areaIndex, arena);
		callbackIndex.copy(engine.callbackIndex, arena);
	}

	/**
	 * A relative row is stored as an offset from the owning cell, and curRow makes it absolute.
	 * With absoluteRefs the row shift is also taken off for a cell of the moved block (inTarget).
	 * Example: offset 2, curRow 10, rowShift 3 gives 9, or 12 otherwise. The mask wraps negative results.
	 */
	int shiftRow(int row) {
		return (absoluteRefs && inTarget ? row + curRow - rowShift : row + curRow) & 0xfffff;
	}

	/**
	 * Same as shiftRow for columns, masked to 14 bits: offset -3 at curCol 1 gives -2, which the
	 * mask turns into 16382.
	 */
	int shiftCol(int col) {
		return (absoluteRefs && inTarget ? col + curCol - colShift : col + curCol) & 0x3fff;
	}

	/**
	 * Without nameRecord, each token from the head on is handed to accept with the engine in
	 * order; when absoluteRefs is set, a first token whose tag is 1 is skipped. With nameRecord
	 * set, only RefToken tokens of type 35 are examined, and remapName may swap their name.
	 */
	CellReference relinkSheetRef(WorksheetImpl sheet, CellReference formula) {
		currentRef = formula;
		replaced = true;
		currentNode = formula.head;
		if (nameRecord == null) {
			if (currentNode.tag == 1 && absoluteRefs)
				currentNode = currentNode.next;
			do
				currentNode.accept(this);
			while ((currentNode = currentNode.next) != null);
		} else {
			do {
				if (currentNode.getType() == 35 && (currentNode instanceof RefToken)) {
					NameRecord name = ((RefToken) currentNode).name;
					NameRecord remapped = remapName(sheet, name);
					if (remapped != name)
						((RefToken) currentNode).name = remapped;
				}
			} while ((currentNode = currentNode.next) != null);
		}
		if (formula != currentRef)
			formula = resolveRef(currentRef);
		return formula;
	}

	/**
	 * Only the name being evaluated is swapped for its version on the given sheet. The first swap
	 * copies the formula before the caller writes to the node.
	 */
	private NameRecord remapName(WorksheetImpl sheet, NameRecord name) {
		if (name == nameRecord) {
			name = name.forSheet(sheet);
			if (name != nameRecord && replaced)
				commitPending(false);
		}
		return name;
	}

	void commitPending(boolean markInvalid) {
		// the shared formula is copied before its first change, keeping the position in the token list
		if (replaced) {
			CellReference copy = currentRef.copyFor(new com.selnotia.ss.CopyContext(sheets.getCopyContext()));
			ParseNode node = currentRef.head;
			// Both lists are walked in step, so the copy's node sits at the same position as
			// currentNode; currentNode must belong to currentRef's list or the walk runs off the
			// end.
			ParseNode copyNode = copy.head;
			for (; node != currentNode; node = node.next)
				copyNode = copyNode.next;

			currentNode = copyNode;
			currentRef = copy;
			replaced = false;
		}
		if (markInvalid) {
			// With markInvalid, a NumberNode with code and value 4, carrying the current token's
			// id, is inserted before the current token and becomes current. adjustNode asks for
			// this when a moved reference falls outside the grid or is overwritten.
			NumberNode number = new NumberNode((short) 28, currentNode.getId());
			number.code = 4;
			number.value = 4D;
			currentRef.head = OpEmitter.insertBefore(currentRef.head, currentNode, number);
			currentNode = number;
		}
	}

	/**
	 * A sheet range in the source book whose both ends map to target sheets is replaced by the
	 * range over those target sheet numbers. For example, span 0..2 with targetSheets[0] as sheet
	 * 4 and targetSheets[2] as sheet 6 becomes the target book's span 4..6.
	 */
	void remapNode(ParseNode node) {
		RefInfo area = node.getSheetRange();
		if (area != null && isTargetRef(area)) {
			int first = targetSheets[area.firstSheet].getSheetNumber();
			int last = targetSheets[area.lastSheet].getSheetNumber();
			RefInfo remapped = areaFor(targetBook, first, last, targetBook);
			if (remapped != area) {
				if (replaced) {
					commitPending(false);
					// After the copy, the node to edit is the copy's counterpart, not the one
					// passed in.
					node = currentNode;
				}
				node.setSheetRange(remapped);
			}
		}
		// While filterSheet is set, names in both kinds of name token are replaced with their
		// version for that sheet.
		if (filterSheet != null && ((node instanceof RefToken) || (node instanceof RefTokenExt))) {
			if (node instanceof RefToken) {
				NameRecord name = ((RefToken) node).name;
				NameRecord remappedName = name.forSheet(filterSheet);
				if (remappedName != name)
					((RefToken) node).name = remappedName;
			} else if (node instanceof RefTokenExt) {
				NameRecord name = ((RefTokenExt) node).name;
				NameRecord remappedName = name.forSheet(filterSheet);
				if (remappedName != name)
					((RefTokenExt) node).name = remappedName;
			}
		}
	}

	/**
	 * Moves one reference token for the current move. It works out which book and sheets the token
	 * refers to, makes its relative parts absolute, and decides for each edge whether it lies in
	 * the moved block. It then shifts, trims or invalidates the token, converts relative parts
	 * back to offsets, and writes the token only when something changed.
	 */
	void adjustNode(ParseNode node) {
		RefInfo area = node.getSheetRange();
		RefInfo newArea = area;
		Workbook book;
		int sheetFirst;
		int sheetLast;
		if (area != null) {
			book = area.entry.getSheet();
			sheetFirst = area.firstSheet;
			sheetLast = area.lastSheet;
			// Reversed sheet spans are swapped for the tests; a negative last sheet means no sheet
			// and is left as it is.
			if (sheetFirst > sheetLast && sheetLast >= 0) {
				int swap = sheetFirst;
				sheetFirst = sheetLast;
				sheetLast = swap;
			}
		} else {
			// A token with no sheet range refers to the sheet the iterator is on.
			book = sheetIterator.getBook();
			sheetLast = sheetFirst = sheetIterator.getSheetIndex();
		}
		boolean inSource = book == workbook && sheetFirst >= firstSheet && sheetLast <= lastSheet;
		boolean inDest = book == targetBook && sheetFirst >= targetFirstSheet && sheetLast <= targetLastSheet;
		boolean settled = !changed;
		// References outside both blocks are left alone unless their owning cell is inside the
		// destination.
		if (!inSource && !inDest && !inTarget)
			return;
		boolean sameSheets = workbook == targetBook && firstSheet == targetFirstSheet && lastSheet == targetLastSheet;
		int row1 = node.getFirstRow();
		int oldRow1 = row1;
		boolean movableRow1 = true;
		boolean relRow1 = node.isFirstRowRelative();
		if (relRow1) {
			// A relative edge is movable only while changed is false; during the name,
			// shared-formula and sheet passes it is resolved but never shifted.
			movableRow1 = settled;
			row1 = shiftRow(row1);
		}
		int col1 = node.getFirstCol();
		int oldCol1 = col1;
		boolean movableCol1 = true;
		boolean relCol1 = node.isFirstColRelative();
		if (relCol1) {
			movableCol1 = settled;
			col1 = shiftCol(col1);
		}
		int row2 = node.getLastRow();
		int oldRow2 = row2;
		boolean movableRow2 = true;
		boolean relRow2 = node.isLastRowRelative();
		if (relRow2) {
			movableRow2 = settled;
			row2 = shiftRow(row2);
		}
		// A reversed pair is put in order only when both ends have the same relativity and both
		// can move.
		if (row1 > row2 && relRow1 == relRow2 && movableRow1 && movableRow2) {
			int swap = row1;
			row1 = row2;
			row2 = swap;
		}
		int col2 = node.getLastCol();
		int oldCol2 = col2;
		boolean movableCol2 = true;
		boolean relCol2 = node.isLastColRelative();
		if (relCol2) {
			movableCol2 = settled;
			col2 = shiftCol(col2);
		}
		if (col1 > col2 && relCol1 == relCol2 && movableCol1 && movableCol2) {
			int swap = col1;
			col1 = col2;
			col2 = swap;
		}
		// Whole-column and whole-row references are remembered so their full extent is restored
		// before writing.
		boolean allCols = col1 == 0 && col2 == 0x7fff;
		boolean allRows = row1 == 0 && row2 == 0x3fffffff;
		// A source spanning every row counts every reference row as inside without testing it.
		boolean rowsInside = firstRow == 0 && lastRow == 0x3fffffff;
		boolean row1Inside = rowsInside;
		boolean row2Inside = rowsInside;
		if (!rowsInside && movableRow1 && movableRow2) {
			row1Inside = row1 >= firstRow && row1 <= lastRow;
			row2Inside = row2 >= firstRow && row2 <= lastRow;
			// For area tokens with a row shift, insert mode treats an area ending just above the
			// block as inside, so its bottom edge follows the insert. Neutral mode treats an area
			// starting on the block's first row as outside, so its top edge stays put. Both are
			// subject to the firstPass and owner-cell conditions; with source rows 10..20, an area
			// ending at row 9 is the insert case.
			if (!deleteMode && rowShift != 0 && node.isArea()) {
				if (insertMode) {
					if (row2 == firstRow - 1 && (!firstPass || !inSource || row2 > row1 || row1 != curRow || !inDest || curCol < firstCol || curCol > lastCol))
						row2Inside = true;
				} else if (row1 == firstRow && (!firstPass || !inDest || row2 > row1 || row1 != curRow - rowShift || !inDest || curCol < firstCol || curCol > lastCol))
					row1Inside = false;
			}
			rowsInside = row1Inside && row2Inside;
		}
		boolean rowsTouch = row1Inside || row2Inside;
		boolean colsInside = firstCol == 0 && lastCol == 0x7fff;
		boolean col1Inside = colsInside;
		boolean col2Inside = colsInside;
		if (!colsInside && movableCol1 && movableCol2) {
			col1Inside = col1 >= firstCol && col1 <= lastCol;
			col2Inside = col2 >= firstCol && col2 <= lastCol;
			// The same edge rules as for rows, applied to columns with colShift.
			if (!deleteMode && colShift != 0 && node.isArea()) {
				if (insertMode) {
					if (col2 == firstCol - 1 && (!firstPass || !inSource || col2 > col1 || col1 != curCol || !inDest || curRow < firstRow || curRow > lastRow))
						col2Inside = true;
				} else if (col1 == firstCol && (!firstPass || !inDest || col2 > col1 || col1 != curCol - colShift || !inDest || curRow < firstRow || curRow > lastRow))
					col1Inside = false;
			}
			colsInside = col1Inside && col2Inside;
		}
		boolean colsTouch = col1Inside || col2Inside;
		overflow = false;
		int savedRow1 = row1;
		int savedCol1 = col1;
		int savedRow2 = row2;
		int savedCol2 = col2;
		shift: {
			// Only references inside the source block move. A fully enclosed one shifts all its
			// movable edges, and leaving the grid sets overflow. On another sheet it moves only
			// when both spans are single sheets, and then it is re-pointed at the single target
			// sheet.
			if (inSource) {
				if (rowsInside && colsInside) {
					if (!sameSheets && area != null) {
						if (sheetFirst != sheetLast || targetFirstSheet != targetLastSheet)
							break shift;
						newArea = areaFor(targetBook, targetFirstSheet, targetFirstSheet, sheetIterator.getBook());
					}
					if (movableRow1 && ((row1 += rowShift) < 0 || row1 > 0x3fffffff)
							|| movableRow2 && ((row2 += rowShift) < 0 || row2 > 0x3fffffff)
							|| movableCol1 && ((col1 += colShift) < 0 || col1 > 0x7fff)
							|| movableCol2 && ((col2 += colShift) < 0 || col2 > 0x7fff))
						overflow = true;
				} else if (rowsInside && colsTouch && rowShift == 0 && !allCols && sameSheets) {
					if (col1Inside) {
						if (movableCol1 && col1 + colShift <= col2)
							col1 += colShift;
					} else if (movableCol2 && col2 + colShift >= col1)
						col2 += colShift;
				} else if (colsInside && rowsTouch && colShift == 0 && !allRows && sameSheets) {
					if (row1Inside) {
						if (movableRow1 && row1 + rowShift <= row2)
							row1 += rowShift;
					} else if (movableRow2 && row2 + rowShift >= row1)
						row2 += rowShift;
				}
			}
		}
		// A reference untouched by the move that lies wholly inside the destination is overwritten
		// and marked as overflow. With extendRange, one that straddles the destination is cut back
		// to its outside part: columns 3..7 against destination columns 5..10 become 3..4.
		if (inDest && row1 == savedRow1 && row2 == savedRow2 && col1 == savedCol1 && col2 == savedCol2
				&& (movableRow1 && movableRow2 || targetFirstRow == 0 && targetLastRow == 0x3fffffff)
				&& (movableCol1 && movableCol2 || targetFirstCol == 0 && targetLastCol == 0x7fff)) {
			if (row1 >= targetFirstRow && row2 <= targetLastRow) {
				if (col1 >= targetFirstCol && col2 <= targetLastCol)
					overflow = true;
				else if (extendRange) {
					if (col1 < targetFirstCol) {
						if (col2 >= targetFirstCol && col2 <= targetLastCol)
							col2 = targetFirstCol - 1;
					} else if (col2 > targetLastCol && col1 <= targetLastCol)
						col1 = targetLastCol + 1;
				}
			} else if (col1 >= targetFirstCol && col2 <= targetLastCol && extendRange) {
				if (row1 < targetFirstRow) {
					if (row2 >= targetFirstRow && row2 <= targetLastRow)
						row2 = targetFirstRow - 1;
				} else if (row2 > targetLastRow && row1 <= targetLastRow)
					row1 = targetLastRow + 1;
			}
		}
		// Overflow replaces writing coordinates with an invalid marker; without a current token
		// the coordinates are written as computed.
		if (overflow && currentNode != null)
			commitPending(true);
		else {
			if (allCols) {
				col1 = 0;
				col2 = 0x7fff;
			}
			if (allRows) {
				row1 = 0;
				row2 = 0x3fffffff;
			}
			// Relative edges are stored again as offsets from the owning cell, and the masks wrap
			// negative offsets into the field widths.
			if (relRow1)
				row1 -= curRow;
			if (relCol1)
				col1 -= curCol;
			if (relRow2)
				row2 -= curRow;
			if (relCol2)
				col2 -= curCol;
			int newRow1 = row1 & 0x3fffffff;
			int newCol1 = col1 & 0x7fff;
			int newRow2 = row2 & 0x3fffffff;
			int newCol2 = col2 & 0x7fff;
			if ((newRow1 != oldRow1 | newCol1 != oldCol1 | newRow2 != oldRow2 | newCol2 != oldCol2)
					|| newArea != area) {

				// Still the shared original, so it is copied before the first write and the copy's
				// node is edited instead.
				if (replaced) {
					commitPending(false);
					node = currentNode;
				}
				node.setFirstRow(newRow1);
				node.setFirstCol(newCol1);
				node.setLastRow(newRow2);
				node.setLastCol(newCol2);
				if (newArea != area)
					node.setSheetRange(newArea);
			}
		}
	}

	/**
	 * A negative index means no mapped sheet. Other indexes must be within targetSheets.
	 */
	boolean sheetsExist(int first, int last) {
		return first >= 0 && last >= 0 && (targetSheets[first] != null) && (targetSheets[last] != null);
	}

	/**
	 * True only for ranges in the source book whose first and last sheets both map to a target
	 * sheet.
	 */
	boolean isTargetRef(RefInfo area) {
		return (area.entry.getSheet() == workbook) && sheetsExist(area.firstSheet, area.lastSheet);
	}

	boolean isTargetRange(int row, int col) {
		return (row >= targetFirstRow) && (row <= targetLastRow) && (col >= targetFirstCol) && (col <= targetLastCol);
	}

	/**
	 * Runs while dirty, in order: drop books that left the book list from every entry and resolve
	 * each entry, give multi-book states a fresh single-book Recalculator, merge each open owner
	 * with the open books it links to, clamp area sheet spans, then relink range callbacks.
	 */
	void rebuildIndexes() {
		int entryIndex = nameIndex.size();
		do {
			if (--entryIndex < 0)
				break;
			SheetRef entry = getName(entryIndex);
			for (int i = 0; i < entry.getSheetCount(); i++) {
				Workbook book = entry.getSheetAt(i);
				if (!sheets.containsBook(book))
					entry.removeSheet(book);
			}

			entry.resolveSheet(threadContext);
		} while (true);
		for (int i = 0; i < sheets.getCount(); i++) {
			Workbook book = sheets.getBook(i);
			// Books merged on an earlier rebuild share a state listing several books; starting
			// over from one book per state lets the merge below rebuild the links from scratch.
			if (book.calcEngine.books.length != 1)
				book.calcEngine = new Recalculator(book);
		}

		entryIndex = nameIndex.size();
		do {
			if (--entryIndex < 0)
				break;
			SheetRef entry = getName(entryIndex);
			Workbook owner = entry.getSheet();
			if (owner != null && !owner.closed) {
				int linkIndex = entry.getSheetCount();
				do {
					if (--linkIndex < 0)
						break;
					Workbook linked = entry.getSheetAt(linkIndex);
					// A book is absorbed only if the owner's state does not already depend on it,
					// so repeated links are merged once.
					if (!linked.closed && !owner.calcEngine.dependsOn(linked))
						((Recalculator) owner.calcEngine).absorb(linked);
				} while (true);
			}
		} while (true);
		for (int i = 0; i < getAreaCount(); i++) {
			RefInfo area = getArea(i);
			int first = area.firstSheet;
			int last = area.lastSheet;
			SheetRef entry = area.entry;
			Workbook book = entry.getSheet();
			// Spans are clamped to the entry's getNameCount, for entries with no book or whose
			// book is open and modified. With a count of 3, span 1..5 becomes 1..2 and span 4..5
			// becomes 2..2; any other span with a negative end becomes -1..-1, except -2..-2,
			// which stays.
			if (book == null || (book.isModified() && !book.closed)) {
				int sheetCount = entry.getNameCount();
				if (first >= sheetCount)
					first = sheetCount - 1;
				if (last >= sheetCount)
					last = sheetCount - 1;
				if (first >= 0 && last >= 0) {
					if (first > last) {
						int swap = first;
						first = last;
						last = swap;
					}
				} else if (first != -2 || last != -2)
					first = last = -1;
				area.firstSheet = (short) first;
				area.lastSheet = (short) last;
			}
		}

		int callbackCount = callbackIndex.size();
		do {
			if (--callbackCount < 0)
				break;
			((RangeRef) callbackIndex.get(callbackCount)).relink(this);
		} while (true);
		// dirty is cleared only after the rebuild has finished.
		startWorker();
		dirty = false;
	}

	/**
	 * Any Throwable from the rebuild or cleanup is swallowed.
	 */
	public void recalcQuietly() {
		try {
			flush();
			resetIndexes(false, false);
		} catch (Throwable t) {
		}
	}

	/**
	 * Drops the traversal state and pools, which are recreated on demand, and marks every index
	 * entry unused. Each book then marks what it still uses, and unused entries are removed.
	 * Callbacks and areas are pruned first, and surviving areas mark their entries used before
	 * names are pruned, so an entry referenced only by an area survives. An interrupt check can
	 * abort with InterruptedException, leaving pending set; the method returns true when any of
	 * the three counts changed.
	 */
	public boolean resetIndexes(boolean checkInterrupt, boolean noBooks) throws InterruptedException {
		sheetIterator = null;
		targetBook = null;
		workbook = null;
		currentNode = null;
		currentRef = null;
		parserPool = null;
		evalPool = null;
		unparserPool = null;
		charBuffers = null;
		boolean changedCounts = false;
		int formulaCount = builderPool.size();
		int entryCount = nameIndex.size();
		int areaCount = areaIndex.size();
		builderPool.beginRebuild();
		nameIndex.markAllUnused();
		areaIndex.markAllUnused();
		callbackIndex.markAllUnused();
		for (int i = 0; i < sheets.getCount(); i++) {
			if (checkInterrupt)
				threadContext.checkInterrupted();
			sheets.getBook(i).markUsage(true, false, null, true, true, checkInterrupt, (short) 0);
		}

		if (checkInterrupt)
			threadContext.checkInterrupted();
		callbackIndex.removeUnused(0);
		areaIndex.removeUnused(0);
		for (int i = getAreaCount(); --i >= 0;)
			getArea(i).entry.setUsed();

		nameIndex.removeUnused(0);
		for (int i = getNameCount(); --i >= 0;)
			getName(i).names.removeUnusedFrom(0);

		builderPool.endRebuild();
		if (formulaCount != builderPool.size() || entryCount != nameIndex.size() || areaCount != areaIndex.size())
			changedCounts = true;
		threadContext.clearSpares();
		pending = false;
		return changedCounts;
	}

	/**
	 * Created lazily and dropped by resetIndexes. relinkSheet, processSheet and adjustNode read
	 * the field directly and depend on walk having created it.
	 */
	SheetIterator getSheetIterator() {
		if (sheetIterator == null)
			sheetIterator = new SheetIterator(sheets);
		return sheetIterator;
	}

	/**
	 * Parsers form a singly linked free list through nextFree; each taken parser is reset to the
	 * book, sheet and position before use.
	 */
	FormulaParser newParser(Workbook book, WorksheetImpl sheet, int row, int col) {
		FormulaParser parser = parserPool;
		if (parser != null) {
			parserPool = parser.nextFree;
			parser.nextFree = null;
		} else {
			parser = new FormulaParser(this);
		}
		parser.reset(book, sheet, null, row, col);
		return parser;
	}

	FormulaParser newParserFor(Workbook book, ResultSink sink) {
		FormulaParser parser = parserPool;
		if (parser != null) {
			parserPool = parser.nextFree;
			parser.nextFree = null;
		} else {
			parser = new FormulaParser(this);
		}
		parser.reset(book, null, null, 0, 0);
		parser.sink = sink;
		return parser;
	}

	void releaseParser(FormulaParser parser) {
		parser.nextFree = parserPool;
		parserPool = parser;
	}

	Evaluator newEvaluator(Recalculator bookState) {
		Evaluator evaluator = evalPool;
		if (evaluator != null) {
			evalPool = evaluator.nextFree;
			evaluator.nextFree = null;
		} else {
			evaluator = new Evaluator(this);
		}
		evaluator.bookState = bookState;
		return evaluator;
	}

	void releaseEvaluator(Evaluator evaluator) {
		// The evaluator is reset before it goes back on the free list, so the next user starts
		// clean.
		evaluator.reset();
		evaluator.nextFree = evalPool;
		evalPool = evaluator;
	}

	Unparser newUnparser(Workbook book, WorksheetImpl sheet, CellReference formula, int row, int col) {
		flush();
		// One set of 256 char buffers is shared by every pooled unparser until resetIndexes drops
		// it.
		if (charBuffers == null) {
			int count = 256;
			CharBuffer buffers[] = new CharBuffer[count];
			for (int i = 0; i < count; i++)
				buffers[i] = new CharBuffer();

			charBuffers = buffers;
		}
		Unparser unparser = unparserPool;
		if (unparser != null) {
			unparserPool = unparser.nextFree;
			unparser.nextFree = null;
		} else {
			unparser = new Unparser(this, charBuffers);
		}
		unparser.reset(book, sheet, formula, row, col);
		return unparser;
	}

	public final RefInfo getArea(int index) {
		return (RefInfo) areaIndex.get(index);
	}

	public final int getAreaCount() {
		return areaIndex.size();
	}

	/**
	 * Finds or adds the entry for the book, recording owner as a user, then finds or adds the area
	 * with that sheet span.
	 */
	RefInfo areaFor(Workbook book, int first, int last, Workbook owner) {
		return findOrAddArea(findOrAddName(book, false, null, owner), first, last);
	}

	/**
	 * Linear search on entry identity and exact span; the area's current position is recorded on a
	 * match and on append, so each combination exists once.
	 */
	RefInfo findOrAddArea(SheetRef entry, int first, int last) {
		for (int i = 0; i < areaIndex.size(); i++) {
			RefInfo area = getArea(i);
			if (area.entry == entry && area.firstSheet == first && area.lastSheet == last) {
				area.setLegacyNewIndex(i);
				return area;
			}
		}

		RefInfo area = new RefInfo(entry, first, last);
		area.setLegacyNewIndex(areaIndex.size());
		areaIndex.add(area);
		return area;
	}

	RefInfo findArea(SheetRef entry, int first, int last) {
		for (int i = 0; i < areaIndex.size(); i++) {
			RefInfo area = getArea(i);
			if (area.entry == entry && area.firstSheet == first && area.lastSheet == last)
				return area;
		}

		return null;
	}

	public final int getNameCount() {
		return nameIndex.size();
	}

	public final SheetRef getName(int index) {
		return (SheetRef) nameIndex.get(index);
	}

	/**
	 * Entries match on book, external flag and name. Recording a new owner on an existing entry
	 * sets dirty when addSheet reports a change, and a new entry is named after its book, or after
	 * the given name when the book is null.
	 */
	SheetRef findOrAddName(Workbook book, boolean external, String name, Workbook owner) {
		for (int i = 0; i < nameIndex.size(); i++) {
			SheetRef entry = getName(i);
			if (entry.matches(book, external, name)) {
				entry.setLegacyNewIndex(i);
				if (entry.addSheet(owner))
					dirty = true;
				return entry;
			}
		}

		SheetRef entry = new SheetRef(this);
		entry.sheet = book;
		entry.addIn = external;
		entry.setSheetName(book == null ? name : book.getName());
		entry.setLegacyNewIndex(nameIndex.size());
		entry.addSheet(owner);
		nameIndex.add(entry);
		dirty = true;
		return entry;
	}

	SheetRef findNameFor(Workbook book) {
		for (int i = 0; i < nameIndex.size(); i++) {
			SheetRef entry = getName(i);
			if (entry.matches(book, false, null))
				return entry;
		}

		return null;
	}

	CellReference resolveRef(CellReference formula) {
		return builderPool.intern(formula);
	}

	/**
	 * A new emitter is created when the free list is empty, so a pop never finds null.
	 */
	public OpEmitter acquireBuilder() {
		if (emitterPool == null)
			emitterPool = new OpEmitter(this);
		OpEmitter emitter = emitterPool;
		emitterPool = emitter.nextFree;
		emitter.nextFree = null;
		return emitter;
	}

	public void releaseBuilder(OpEmitter emitter) {
		emitter.nextFree = emitterPool;
		emitterPool = emitter;
	}

	public SourceRef createRangeRef(WorksheetImpl sheet, CellValue formula, boolean flag, boolean flag2) throws InvalidArgumentException {
		// Registered in callbackIndex so rebuildIndexes relinks it and resetIndexes can prune it.
		return (RangeRef) callbackIndex.add(new RangeRef(this, sheet, formula, flag, flag2));
	}

	public SourceRef createRangeRefText(Workbook book, String text, CellRange range) {
		RangeRef ref = (RangeRef) callbackIndex.add(new RangeRef(this, range.getFirstRow(), range.getFirstCol(), range.getLastRow(), range.getLastCol(), false));
		ref.setReference(this, book, null, null, text);
		return ref;
	}

	public PasteHandler createPasteHandler() {
		return new CellArrayBlock();
	}

	/**
	 * First visits every formula cell in iterator order. Then, for each open accepted book, it
	 * visits the defined names, the shared formulas if visitsBook, and each accepted sheet from
	 * last to first through visitSheet and its drawing-object formulas. Any rewritten formula
	 * replaces the old one in place.
	 */
	private void walk(FormulaVisitor visitor) {
		SheetIterator iterator = getSheetIterator();
		for (boolean more = iterator.first(); more; more = iterator.next()) {
			FormulaCell cell = (FormulaCell) iterator.current();
			int kind = cell.getKind();
			int level = cell.getLevel();
			if (kind == 172) {
				if (level == 14);
			} else if (kind == 171 && level == 14);
			if (visitor.acceptsToken(cell)) {
				visitor.visitToken(iterator, cell);
				CellReference formula = cell.ref;
				int row;
				int col;
				boolean isArray = formula.isArrayFormula();
				if (isArray) {
					// an array formula is handled once, at its top left cell
					row = iterator.getRow();
					col = iterator.getCol();
					if (row > 0) {
						Cell above = iterator.getSheet().getCell(row - 1, col);
						if (above != null && above.getFormula() == formula)
							continue;
					}
					if (col > 0) {
						Cell left = iterator.getSheet().getCell(row, col - 1);
						if (left != null && left.getFormula() == formula)
							continue;
					}
				}
				// Derived from curRow and curCol as left by visitToken, plus whether the
				// iterator's sheet lies in the destination.
				inTarget = iterator.getBook() == targetBook && iterator.getSheetIndex() >= targetFirstSheet && iterator.getSheetIndex() <= targetLastSheet && isTargetRange(curRow, curCol);
				CellReference rewritten = visitor.rewriteRef(cell.sheet, formula);
				if (rewritten != formula) {
					// One stamp per rewritten formula. All cells of an array formula share one
					// token list, so every cell of the span in the rewritten head's ArrayRangeNode
					// takes the new formula and stamp.
					int stamp = iterator.getBook().calcEngine.nextStamp();
					if (isArray) {
						ArrayRangeNode range = (ArrayRangeNode) rewritten.head;
						for (row = range.firstRow; row <= range.lastRow; row++) {
							for (col = range.firstCol; col <= range.lastCol; col++) {
								FormulaCell member = (FormulaCell) iterator.getSheet().getCell(row, col);
								member.ref = rewritten;
								member.setGeneration(stamp);
							}

						}

					} else {
						cell.ref = rewritten;
						cell.setGeneration(stamp);
					}
				}
			}
		}

		BookList bookList = sheets;
		for (int bookIndex = 0; bookIndex < bookList.getCount(); bookIndex++) {
			Workbook book = bookList.getBook(bookIndex);
			if (!book.closed && visitor.acceptsBook(book)) {
				visitor.beginBook();
				// Set so that relative edges in names and shared formulas are resolved but not
				// shifted by adjustNode.
				changed = true;
				int nameCount = book.getNameCount();
				do {
					if (--nameCount < 0)
						break;
					NameRecord name = book.getNameAt(nameCount);
					if (visitor.acceptsName(name)) {
						CellReference formula = (CellReference) name.getValue();
						if (formula != null) {
							// The iterator is put on the name's sheet so tokens without a sheet
							// range resolve against it.
							sheetIterator.beginSheet(name.sheet);
							CellReference rewritten = visitor.rewriteRef(null, formula);
							if (rewritten != formula)
								name.value = rewritten;
						}
					}
				} while (true);
				sheetIterator.endSheet();
				if (visitor.visitsBook(book)) {
					int sharedCount = book.getSharedRefCount();
					do {
						if (--sharedCount < 0)
							break;
						SharedRef sharedRef = book.getSharedRef(sharedCount);
						CellReference formula = (CellReference) sharedRef.formula;
						if (formula != null) {
							CellReference rewritten = visitor.rewriteRef(null, formula);
							if (rewritten != formula)
								sharedRef.formula = rewritten;
						}
					} while (true);
				}
				visitor.endBook();
				int sheetIndex = book.getSheetCount();
				do {
					if (--sheetIndex < 0)
						break;
					WorksheetImpl sheet = book.getSheetAt(sheetIndex);
					if (visitor.acceptsSheet(sheet)) {
						// Set during visitSheet and cleared for the object formulas, which do
						// shift their relative edges.
						changed = true;
						if (!visitor.visitsBook(book))
							visitor.beginSheet(sheet);
						visitor.visitSheet(book, sheet);
						changed = false;
						// the formulas of the sheet's objects refer to the sheet unless they name one
						sheetIterator.beginBook(book);
						sheetIterator.beginSheet(sheet);
						for (int i = 0; i < sheet.objectList.size(); i++) {
							Shape holder = (Shape) sheet.objectList.get(i);
							if (holder != null) {
								ParamList formulas = holder.formulas;
								int formulaIndex = formulas.getCount();
								do {
									if (--formulaIndex < 0)
										break;
									CellReference formula = (CellReference) formulas.get(formulaIndex);
									CellReference rewritten = visitor.rewriteRef(sheet, formula);
									if (rewritten != formula)
										formulas.getItem(formulaIndex).setFormula(rewritten);
								} while (true);
							}
						}
						sheetIterator.endSheet();
						sheetIterator.endBook();

					}
				} while (true);
			}
		}
		// endBook runs once more after all books, then endAll.
		visitor.endBook();
		visitor.endAll();
	}

	public SheetRef createSheetEntry() {
		return new SheetRef(this);
	}

	/**
	 * Interns the entry and records owner book on whichever entry is kept. When an existing equal
	 * entry wins, each NameEntry of the added entry records the index of the same name in the kept
	 * entry.
	 */
	public SheetRef mergeSheetEntry(SheetRef entry, Workbook book) {
		SheetRef added = entry;
		int index = nameIndex.intern(added);
		added.setLegacyNewIndex(index);
		SheetRef merged = getName(index);
		merged.addSheet(book);
		if (merged != added) {
			for (int i = 0; i < added.getNameCount(); i++) {
				NameEntry link = added.getNameEntry(i);
				link.setLegacyNewIndex(merged.indexOfName(link.name));
			}

		}
		markDirty();
		return merged;
	}

	/**
	 * Compares the given name with each entry's sheet name through the context's text comparison;
	 * every text wrapper is recycled on both the found and not-found paths.
	 */
	public SheetRef findSheetEntry(String name) {
		ComplexParser parser = threadContext.newTextFrom(name);
		for (int i = 0; i < nameIndex.size(); i++) {
			SheetRef entry = getName(i);
			ComplexParser entryParser = threadContext.newTextFrom(entry.getSheetName());
			if (parser.sameAs(entryParser)) {
				threadContext.recycleText(entryParser);
				threadContext.recycleText(parser);
				return entry;
			}
			threadContext.recycleText(entryParser);
		}

		threadContext.recycleText(parser);
		return null;
	}

	public SheetRef getSheetEntry(int index) {
		// An index past the end gives null.
		return index < nameIndex.size() ? getName(index) : null;
	}

	/**
	 * Moves the book's entry to index 0, or inserts a new one there, and marks it used so the next
	 * cleanup keeps it.
	 */
	public void registerBook(Workbook book) {
		int found = -1;
		int count = nameIndex.size();
		for (int i = 0; i < count; i++) {
			if (book == getName(i).getSheet()) {
				found = i;
				break;
			}
		}

		if (found == -1) {
			SheetRef entry = new SheetRef(this);
			entry.sheet = book;
			entry.setUsed();
			nameIndex.insert(entry, 0);
		} else {
			SheetRef entry = (SheetRef) nameIndex.get(found);
			nameIndex.remove(entry);
			nameIndex.insert(entry, 0);
			entry.setUsed();
		}
	}

	/**
	 * Leaves every helper null until init runs; defaultFormat is an area token at 0,0..0,0.
	 */
	public FormulaEngine() {
		formulaCache = null;
		cacheOn = null;
		cacheOff = null;
		changeTracker = null;
		slots = null;
		pendingList = null;
		sheetTable = null;
		sortHelper = null;
		rangeTable = null;
		refTable = null;
		linkTable = null;
		valueTable = null;
		sharedState = null;
		plainState = null;
		sharedNamed = null;
		namedState = null;
		parseHelper = null;
		cellStash = null;
		builderPool = null;
		sheetIterator = null;
		workbook = null;
		targetBook = null;
		targetSheets = null;
		currentNode = null;
		currentRef = null;
		nameRecord = null;
		filterSheet = null;
		defaultFormat = new AreaNode(0, 0, 0, 0, false, false, false, false, (short) 37, 0);
		pending = false;
		dirty = false;
		running = false;
		interrupted = false;
		interruptPending = false;
		parserPool = null;
		evalPool = null;
		unparserPool = null;
		charBuffers = null;
		emitterPool = null;
	}

	/**
	 * Books whose formulas the engine walks, recalculates and indexes.
	 */
	BookList sheets;
	/**
	 * SheetRef entries per referenced book; areaIndex holds RefInfo sheet spans over them, and
	 * callbackIndex holds registered RangeRef callbacks.
	 */
	IndexTable nameIndex;
	IndexTable areaIndex;
	IndexTable callbackIndex;
	BuilderPool builderPool;
	FormulaCache formulaCache;
	FlagSet cacheOn;
	FlagSet cacheOff;
	ChangeTracker changeTracker;
	TokenSlots slots;
	PendingList pendingList;
	SheetTable sheetTable;
	SortHelper sortHelper;
	RangeTable rangeTable;
	RefTable refTable;
	LinkTable linkTable;
	ValueTable valueTable;
	SummaryState sharedState;
	SummaryState plainState;
	SummaryState sharedNamed;
	SummaryState namedState;
	ParseHelper parseHelper;
	CellStash cellStash;
	SheetIterator sheetIterator;
	public com.selnotia.util.Workbook threadContext;
	/**
	 * pending asks the worker to run resetIndexes; dirty asks the next flush to run
	 * rebuildIndexes.
	 */
	boolean pending;
	boolean dirty;
	boolean rebuilding;
	/**
	 * running is true while a worker is submitted. interruptPending and interrupted coordinate
	 * retries after an interruption and are read under this object's lock.
	 */
	private boolean running;
	private boolean interruptPending;
	private boolean interrupted;
	/**
	 * Source block of the current move; the target fields that follow hold the destination block.
	 */
	Workbook workbook;
	int firstSheet;
	int firstRow;
	int firstCol;
	int lastSheet;
	int lastRow;
	int lastCol;
	Workbook targetBook;
	int targetFirstSheet;
	int targetFirstRow;
	int targetFirstCol;
	int targetLastSheet;
	int targetLastRow;
	int targetLastCol;
	/**
	 * Per source sheet index, the sheet it maps to for setTargets, or null.
	 */
	WorksheetImpl targetSheets[];
	boolean sheetUsed[];
	boolean keepRefs;
	boolean extendRange;
	boolean absoluteRefs;
	boolean insertMode;
	boolean deleteMode;
	boolean neutralMode;
	NameRecord nameRecord;
	/**
	 * Owning cell of the formula being adjusted, used to convert relative offsets.
	 */
	int curRow;
	int curCol;
	int rowShift;
	int colShift;
	boolean changed;
	boolean firstPass;
	/**
	 * True while currentRef is still the caller's original token list, which commitPending copies
	 * before the first edit.
	 */
	boolean replaced;
	boolean inTarget;
	/**
	 * Token being processed and the list it belongs to; commitPending moves both into the copy.
	 */
	ParseNode currentNode;
	boolean overflow;
	CellReference currentRef;
	private FormulaParser parserPool;
	Evaluator evalPool;
	Unparser unparserPool;
	CharBuffer charBuffers[];
	protected OpEmitter emitterPool;
	AreaNode defaultFormat;
	WorksheetImpl filterSheet;

}
