package com.selnotia.ss;
import com.selnotia.Sheet;
import com.selnotia.util.Const;
import com.selnotia.util.Mutable;
import java.lang.reflect.UndeclaredThrowableException;

public class WorksheetImpl extends com.selnotia.util.SheetModel implements Sheet {
	/**
	 * Pending clear operation, run by {@link #releaseClearTask()}.
	 */
	private ClearTask clearTask;
	public RangeRef selection;
	public com.selnotia.util.TextBuffer textBuffer;
	public com.selnotia.util.FormulaBuffer parser;
	public com.selnotia.tools.Container container;
	CellFormat[] auxRecords;
	int[] rowHeights;
	private RangeRef workRange;
	/**
	 * Sheet, row and column resolved by setNamedTarget.
	 */
	WorksheetImpl activeSheet;
	int activeCol;
	int colLimit;
	public final Book book;
	int position;
	int sheetNumber;
	public boolean lotusEvaluation;
	boolean protectedSheet;
	int protectionFlags;
	boolean protectionChanged;
	short passwordHash;
	private int counter;
	short hiddenState;
	public short sheetType;
	String name;
	String codeName;
	public LayoutTable rowInfos;
	public LayoutTable colInfos;
	public RowData.RowListener rowTable;
	private com.selnotia.util.ObjectList calcContext;
	public final com.selnotia.util.ObjectStore rowStore;
	public final FragmentIndex hiddenRows;
	public final FragmentIndex hiddenCols;

	public class SheetCopier extends com.selnotia.util.BaseCopier {

		protected SheetCopier(SheetCopier parent, com.selnotia.util.CopyOptions qualifier) {
			super(parent, qualifier);
		}

		SheetCopier() {
		}

		public final WorksheetImpl getSheet() {
			return WorksheetImpl.this;
		}

		@Override
		public Mutable createInstance(com.selnotia.util.CopyOptions qualifier) {
			// Creates a new sheet and returns a copier bound to it, with this copier as parent.
			Object copy = getSheet().newInstance(qualifier);
			return ((WorksheetImpl) copy).new SheetCopier(this, qualifier);
		}

		@Override
		public void copyInto(Const src, com.selnotia.util.CopyOptions qualifier) {
			CopyContext ctx = (CopyContext) qualifier;
			SheetCopier orig = (SheetCopier) src;
			// A new context is built for the copy; only the linked flag is carried over from the
			// given one.
			CopyContext copy = new CopyContext(getSheet(), orig.getSheet());
			if (ctx.isLinked()) {
				copy.setLinked();
			}
			getSheet().copy(((SheetCopier) src).getSheet(), copy);
		}

		@Override
		public int compare(Const src) {
			// A copier compares equal only to itself.
			return (src == this) ? 0 : 1;
		}
	}

	public static class RangeValidator {

		protected boolean applyCopy(RangeFragment frag, RangeFragment.FragmentCursor cursor)
			throws com.selnotia.util.SheetException {
			// Fragments not wholly inside the cursor's range are clipped. The result is always
			// true.
			if (!frag.isWithin(cursor.getRow1(), cursor.getCol1(), cursor.getRow2(), cursor.getCol2())) {
				frag.clip(cursor);
			}
			return true;
		}
	}

	private class ChangeNotifier extends RangeFragment.FragmentTask {

		@Override
		protected void notifyChanged() {
			// The count is read before super.notifyChanged runs. The data event fires only if that
			// count was above zero.
			boolean dataChanged = (getChangeCount() > 0);
			super.notifyChanged();
			if (dataChanged) {
				WorksheetImpl.this.changeNotifier.fireDataChanged();
			}
		}
	}

	/**
	 * Sheet protection hash data used by the newer file formats.
	 */
	public String hashAlgorithm;
	public byte[] salt;
	public int spinCount;
	public byte[] hashValue;

	public final void registerDrawing(DrawingGroup drawing, com.selnotia.history.UndoRecord undo,
			boolean registerControls) {
		// The drawing is always added. Its control shapes are registered by name only when
		// registerControls is set.
		calcContext.add(drawing);
		com.selnotia.drawing.ShapeList shapes = drawing.getShapes();
		if (registerControls && shapes != null) {
			for (int index = 0; index < shapes.size(); index++) {
				com.selnotia.drawing.DrawingShape shape = shapes.get(index);
				if (shape instanceof com.selnotia.drawing.ControlShape) {
					com.selnotia.drawing.ControlShape control = (com.selnotia.drawing.ControlShape) shape;
					String controlName = control.getName();
					getShapeRegistry().register(controlName, control);
				}
			}
		}
	}

	public String getEntry(int row, int col) {
		// textBuffer is shared by the text getters, so each call turns it into a String before
		// returning.
		getEntryText(row, col, true, (com.selnotia.util.CharString) textBuffer);
		return textBuffer.toString();
	}

	public String getEntry(String cellName) throws com.selnotia.util.SheetException {
		setNamedTarget(cellName);
		// activeCol and colLimit hold the row and column resolved from the name, in that order.
		String entry = activeSheet.getEntry(activeCol, colLimit);
		clearNamedTarget();
		return entry;
	}

	public GraphicObject getFirstGRObject() {
		for (int index = 0; index < rowStore.size(); index++) {
			com.selnotia.drawing.DrawingShape shape = getShape(index);
			if (shape != null && !shape.isDeleted()) {
				return shape.graphic.getObject();
			}
		}
		return null;
	}

	/**
	 * Starts after index and skips empty and deleted slots. Returns null once the store is
	 * exhausted.
	 */
	GraphicObject getNextGRObject(int index) {
		com.selnotia.drawing.DrawingShape shape;
		do {
			index++;
			if (index >= rowStore.size()) {
				return null;
			}
			shape = getShape(index);
		} while (shape == null || shape.isDeleted());
		return shape.graphic.getObject();
	}

	public String getFormattedText(int row, int col) throws com.selnotia.util.SheetException {
		getDisplayText(row, col, true, textBuffer);
		return textBuffer.toString();
	}

	public String getFormula(int row, int col) throws com.selnotia.util.SheetException {
		return getFormulaText(row, col, book.getSettings().hasOption(536870912));
	}

	public GraphicObject getGRObject(int index) {
		// Unlike the iteration, this also returns deleted shapes.
		if (index < rowStore.size()) {
			com.selnotia.drawing.DrawingShape shape = getShape(index);
			if (shape != null) {
				return shape.graphic.getObject();
			}
		}
		return null;
	}

	public GraphicObject getGRObject(String objectName) {
		for (int index = 0; index < rowStore.size(); index++) {
			com.selnotia.drawing.DrawingShape shape = getShape(index);
			if (shape != null && objectName.equals(shape.getName())) {
				return shape.graphic.getObject();
			}
		}
		return null;
	}

	public short getHiddenState() {
		return hiddenState;
	}

	public int getLastCol() {
		getUsedBounds(selection);
		return selection.getLastCol();
	}

	public int getLastColForRow(int rowno) {
		RowData row = getRow(rowno);
		// Returns -1 when the row has no stored data.
		return (row != null) ? row.getLastCol() : -1;
	}

	public int getLastRow() {
		getUsedBounds(selection);
		return selection.getLastRow();
	}

	public int getLastDataCol() {
		computeBounds(selection, true);
		return selection.getLastCol();
	}

	public int getLastDataColForRow(int rowno) {
		RowData row = getRow(rowno);
		return (row != null) ? row.getLastDataCol() : -1;
	}

	public int getLastDataRow() {
		computeBounds(selection, true);
		return selection.getLastRow();
	}

	public boolean getLogical(int row, int col) throws com.selnotia.util.SheetException {
		return getCellLogical(row, col, true);
	}

	public String getName() {
		return name;
	}

	public String getCodeName() {
		return codeName;
	}

	public String getNextAvailableSheetName(boolean defaultName, boolean useAllSheetNames) {
		// Numbering starts at 1 for a default name, otherwise one past this sheet's number. It
		// wraps from 32768 back to 1.
		int number = defaultName ? 1 : sheetNumber + 1;
		String pattern = "Sheet%1";
		while (true) {
			String candidate = com.selnotia.util.TextUtil.substitute(pattern, Integer.toString(number));
			// useAllSheetNames picks findAnySheet over findSheet for the clash test.
			if (useAllSheetNames ? book.findAnySheet(candidate) == null : book.findSheet(candidate) == null) {
				return candidate;
			}
			if (++number > 32768) {
				number = 1;
			}
		}
	}

	public double getNumber(int row, int col) {
		return getCellNumber(row, col, true);
	}

	public int getProtectionFlags() {
		return protectionFlags;
	}

	public int getRowHeight(int row) {
		return rowInfos.getSize(row);
	}

	public int getRowOutlineLevel(int row) {
		return rowInfos.getOutlineLevel(row);
	}

	public short getRowOutlineType(int row) {
		return rowInfos.getOutlineType(row);
	}

	public int getSheetNumber() {
		return sheetNumber;
	}

	public short getSheetType() {
		return sheetType;
	}

	public void setHiddenStateRaw(short hiddenStateRaw, com.selnotia.history.UndoRecord undo) {
		// Stores the state as given, with no range check, no visible-sheet rule and no layout
		// update.
		hiddenState = hiddenStateRaw;
	}

	public void setHiddenState(short state) throws com.selnotia.util.SheetException {
		if (hiddenState != state) {
			// Only 0, 1 and 2 are accepted. Any state other than 0 needs another sheet with state
			// 0; otherwise error 56 is thrown and nothing changes.
			if (state != 0) {
				if (state != 1 && state != 2) {
					throw new com.selnotia.util.SheetException((short) 2);
				}
				// at least one other sheet has to stay visible
				int index = book.getSheetCount();
				WorksheetImpl other;
				do {
					int current = index;
					index = current - 1;
					if (current == 0) {
						throw new com.selnotia.util.SheetException((short) 56);
					}
					other = book.getSheet(index);
				} while (other == this || other.getHiddenState() != 0);
			}
			hiddenState = state;
			book.onSheetsChanged();
			updateLayout(false, false);
		}
	}

	public String getText(int row, int col) {
		getCellText(row, col, true, textBuffer);
		return textBuffer.toString();
	}

	/**
	 * Returns the cell type; negative when the cell holds a formula.
	 */
	public short getType(int row, int col) {
		SheetCell cell = getCell(row, col);
		// Codes are 0 for no cell or an empty one, 1 number, 2 text, 3 logical and 4 error. A
		// formula with a text result gives -2.
		short type = 0;
		if (cell != null) {
			// Reading the type of a dirty cell flags the book for recalculation.
			if (cell.isDirty()) {
				book.setRecalcNeeded(true);
			}
			if (cell.isNumber()) {
				type = 1;
			} else if (cell.isText()) {
				type = 2;
			} else if (cell.isLogical()) {
				type = 3;
			} else if (cell.isError()) {
				type = 4;
			}
			if (cell.isFormula()) {
				type = (short) -type;
			}
		}
		return type;
	}

	public boolean isAllowed(int act) {
		int allowed = act;
		if (protectedSheet) {
			// On a protected sheet every bit of act must be in the protection flags or in the
			// three bits always let through. An unprotected sheet allows every act.
			allowed &= getProtectionFlags() | 0x20000000 | 0x8000000 | 0x4000000;
		}
		return allowed == act;
	}

	public boolean isArrayFormula(int row, int col) {
		SheetCell cell = getCell(row, col);
		return cell == null ? false : cell.isArray();
	}

	private boolean hasArrayFormula(int row1, int col1, int row2, int col2) {
		for (int row = row1; row <= row2; row++) {
			for (int col = col1; col <= col2; col++) {
				SheetCell cell = getCell(row, col);
				if (cell != null && cell.isArray()) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isChartSheet() {
		return sheetType == 1;
	}

	public boolean isEnableProtection() {
		return isProtected();
	}

	public boolean isProtected() {
		return protectedSheet;
	}

	public boolean isPasswordProtected() {
		return protectedSheet && passwordHash != 0;
	}

	public boolean isLotusEvaluation() {
		return lotusEvaluation;
	}

	public void removeGRObject(GraphicObject grobject) throws com.selnotia.util.SheetException {
		// A chart sheet may not lose an object of type 4.
		if (isChartSheet() && grobject.getObjectType() == 4) {
			throwGeneralException();
		}
		getDrawing().remove(grobject.getShape());
	}

	public void setArrayFormula(int row1, int col1, int row2, int col2, String formula)
			throws com.selnotia.util.SheetException {
		try {
			parser.parse(formula);
			applyArrayFormula(row1, col1, row2, col2, parser, book.getSettings().hasOption(536870912));
			return;
		} catch (RuntimeException e1) {
			throw new com.selnotia.util.SheetException(e1);
		}
	}

	public void setColSummaryFlag(boolean state) {
		colInfos.setSummaryFlag(state);
		updateLayout(false, true);
	}

	public void setColOutlineLevel(int col, int actual, int relative, boolean flag)
			throws com.selnotia.util.SheetException {
		// The outline change is bracketed by batch update calls on the same column.
		beginBatchUpdate(false, true, 0, col);
		colInfos.setOutlineLevel(col, actual, relative, flag);
		updateLayout(false, true);
		endBatchUpdate(false, true, 0, col);
	}

	public void setColOutlineCollapsed(int col, boolean forced) throws com.selnotia.util.SheetException {
		// Only a real change is passed on to colInfos.
		if (getColInfo(col).isCollapsed() != forced) {
			colInfos.setCollapsed(col, forced);
		}
	}

	public void setEnableProtection(boolean bEnableProtection) {
		if (protectedSheet && passwordHash != 0) {
			// This overload declares no checked exception, so a password-protected sheet is
			// refused with the SheetException wrapped in UndeclaredThrowableException.
			throw new UndeclaredThrowableException(new com.selnotia.util.SheetException("InvalidPassword"));
		}
		protectedSheet = bEnableProtection;
		if (bEnableProtection) {
			// These are the same default flags the password overload passes.
			protectionFlags = 17408;
			protectionChanged = true;
		}
		passwordHash = 0;
		book.setModified(true);
		book.fireEvent(131072);
	}

	public void setEnableProtection(boolean bEnableProtection, String password)
			throws com.selnotia.util.SheetException {
		try {
			setProtection(bEnableProtection, password, 17408);
			return;
		} catch (RuntimeException e1) {
			throw new com.selnotia.util.SheetException(e1);
		}
	}

	public void setProtection(boolean bEnableProtection, String password, int nFlags)
			throws com.selnotia.util.SheetException {
		short hash = 0;
		if (password != null && password.length() > 0) {
			com.selnotia.util.CharEncoder encoder = com.selnotia.util.Encoders.forSettings(book.getSettings());
			com.selnotia.util.CharString text = new com.selnotia.util.CharString(password);
			byte[] encoded = new byte[password.length() * 2];
			// The short hash is computed for every format; the salted hash below is added only for
			// the 2013 and 2016 file versions.
			hash = PasswordHash.compute(encoded, encoder.encode(encoded, text, 0, text.length), false);
			if (book.fileVersion == com.selnotia.enums.FileVersion.Excel2013
					|| book.fileVersion == com.selnotia.enums.FileVersion.Excel2016) {
				// salted and iterated hash of the UTF-16LE password
				hashAlgorithm = "SHA-512";
				// A new random salt is drawn on each call, so the same password gives a different
				// hashValue each time.
				salt = com.selnotia.crypto.ByteUtil.randomBytes(16);
				spinCount = 100000;
				// Each character is written as two bytes, low byte first.
				byte[] passwordBytes = new byte[password.length() * 2];
				for (int index = 0; index < password.length(); index++) {
					char charAt = password.charAt(index);
					passwordBytes[index * 2] = (byte) charAt;
					passwordBytes[index * 2 + 1] = (byte) (charAt >> 8);
				}
				byte[] salted = com.selnotia.crypto.ByteUtil.concat(salt, passwordBytes);
				byte[] digest = com.selnotia.crypto.HashUtil.digest(hashAlgorithm, salted);
				// Each of the 100000 rounds hashes the previous digest followed by the bytes of
				// the round index.
				for (int index = 0; index < spinCount; index++) {
					byte[] round = com.selnotia.crypto.ByteUtil.concat(digest,
							com.selnotia.crypto.IntBytes.toBytes(index));
					digest = com.selnotia.crypto.HashUtil.digest(hashAlgorithm, round);
				}
				hashValue = digest;
			}
		}
		// A null or empty password hashes to 0, so it cannot lift or change protection that has a
		// password.
		if (protectedSheet && passwordHash != 0 && passwordHash != hash) {
			throw new com.selnotia.util.SheetException("InvalidPassword");
		}
		protectedSheet = bEnableProtection;
		if (protectedSheet) {
			protectionFlags = nFlags;
			protectionChanged = true;
		}
		// Turning protection off drops the hash but leaves protectionFlags as they were.
		passwordHash = protectedSheet ? hash : (short) 0;
		book.setModified(true);
		book.fireEvent(131072);
	}

	/**
	 * Returns the password hash with the protection state in the top bit and
	 * removes the protection.
	 */
	public int detachPasswordState() {
		// Example: a protected sheet with hash 0x1234 gives 0x80001234, which is a negative int.
		int state = passwordHash & 0xffff;
		if (protectedSheet) {
			state |= 0x80000000;
		}
		protectedSheet = false;
		passwordHash = 0;
		return state;
	}

	/**
	 * Restores a state returned by {@link #detachPasswordState()}.
	 */
	public void restorePasswordState(long state) {
		passwordHash = (short) (int) (state & 0xffffL);
		// A negative int widened to long sets every bit from 31 up, so any of those bits marks the
		// sheet as protected. The low 16 bits give the hash.
		protectedSheet = (state & ~0x7fffffffL) != 0L;
	}

	public void setEntry(int row, int col, String entry) throws com.selnotia.util.SheetException {
		setEntryInternal(getBook().getSettings().getEntryMode(), row, col, textBuffer.assign(entry));
	}

	public void setEntry(String cellName, String entry) throws com.selnotia.util.SheetException {
		setNamedTarget(cellName);
		activeSheet.setEntry(activeCol, colLimit, entry);
		clearNamedTarget();
	}

	public void setFormula(int row, int column, String formula) throws com.selnotia.util.SheetException {
		parser.parse(formula);
		applyFormula(row, column, false, parser, false, book.getSettings().hasOption(536870912));
	}

	public void setLogical(int row, int col, boolean logical) throws com.selnotia.util.SheetException {
		// The lock check and watcher notice come first, then validation. When applyValidation
		// returns true, the value is not stored here.
		checkLocked(row, col, row, col, (short) 8);
		if (hasValidationRules()) {
			CellHyperlinkWriter writer = getHyperlinkWriter();
			writer.value.setLogical(logical);
			if (applyValidation(row, col, writer, true)) {
				return;
			}
		}
		getOrCreateCell(row, col, false, true, true).setLogical(logical);
	}

	public void setLotusEvaluation(boolean flag) {
		// Only a real change marks the book modified and resets calculation.
		if (lotusEvaluation != flag) {
			lotusEvaluation = flag;
			book.setModified(true);
			resetCalculation();
		}
	}

	public void storeNumber(int row, int col, double value) {
		// This skips the lock and validation checks. With auto recalc on, the cell is queued for
		// recalculation.
		SheetCell cell = getOrCreateCell(row, col, false, true, true);
		cell.setNumber(value);
		if (book.isAutoRecalc()) {
			cell.owner.recalcQueue.add(dependencyMap(), cell);
		}
	}

	public void setNumber(int row, int col, double value) throws com.selnotia.util.SheetException {
		checkLocked(row, col, row, col, (short) 8);
		if (hasValidationRules()) {
			CellHyperlinkWriter writer = getHyperlinkWriter();
			writer.value.setNumber(value);
			if (applyValidation(row, col, writer, true)) {
				return;
			}
		}
		storeNumber(row, col, value);
	}

	public void setRowSummaryFlag(boolean state) {
		rowInfos.setSummaryFlag(state);
		updateLayout(false, true);
	}

	public void setRowOutlineLevel(int row, int actual, int relative, boolean flag)
			throws com.selnotia.util.SheetException {
		// Unlike the column version, the row change is also wrapped in a book update.
		book.beginUpdate();
		beginBatchUpdate(true, false, row, 0);
		rowInfos.setOutlineLevel(row, actual, relative, flag);
		updateLayout(false, true);
		endBatchUpdate(true, false, row, 0);
		book.endUpdate();
	}

	public void setRowOutlineCollapsed(int row, boolean forced) throws com.selnotia.util.SheetException {
		if (getRowInfo(row).isCollapsed() != forced) {
			rowInfos.setCollapsed(row, forced);
		}
	}

	/**
	 * Rejects names that are empty, longer than 31 characters, contain any of
	 * : \ / ? * [ ] or start or end with an apostrophe.
	 */
	public static void validateSheetName(String sheetName) throws com.selnotia.util.SheetException {
		// A null name passes without error. The character codes are : \ / ? * [ ] in that order.
		if (sheetName != null && (sheetName.length() < 1 || sheetName.length() > 31 || sheetName.indexOf(58) >= 0
				|| sheetName.indexOf(92) >= 0 || sheetName.indexOf(47) >= 0 || sheetName.indexOf(63) >= 0
				|| sheetName.indexOf(42) >= 0 || sheetName.indexOf(91) >= 0 || sheetName.indexOf(93) >= 0
				|| sheetName.startsWith("'") || sheetName.endsWith("'"))) {
			throw new com.selnotia.util.SheetException("InvalidSheetName");
		}
	}

	private void checkDuplicateName(String sheetName) throws com.selnotia.util.SheetException {
		int index = book.getSheetCount();
		WorksheetImpl other;
		// Scans from the last sheet down, skipping this sheet and sheets with no name. A match is
		// decided by hasName.
		do {
			int current = index;
			index = current - 1;
			if (current <= 0) {
				return;
			}
			other = book.getSheet(index);
		} while (other == this || other.getName() == null || !other.hasName(sheetName));
		throw new com.selnotia.util.SheetException("DuplicateSheetName");
	}

	private void checkSheetName(String sheetName) throws com.selnotia.util.SheetException {
		validateSheetName(sheetName);
		checkDuplicateName(sheetName);
	}

	public void setName(String name) throws com.selnotia.util.SheetException {
		checkSheetName(name);
		setSheetName(name, true, true);
	}

	public void setCodeName(String codeName) throws com.selnotia.util.SheetException {
		book.validateCodeName(codeName, this);
		this.codeName = codeName;
	}

	public void setCodeNameRaw(String codeName) throws com.selnotia.util.SheetException {
		// Unlike setCodeName, this does no validation.
		this.codeName = codeName;
	}

	public void setSheetType(short type) {
		sheetType = type;
	}

	public void setText(int row, int col, String text) throws com.selnotia.util.SheetException {
		checkLocked(row, col, row, col, (short) 8);
		// Text over 32767 characters is refused with error 25. Null text passes.
		if (text != null && text.length() > 32767) {
			throw new com.selnotia.util.SheetException((short) 25);
		}
		if (hasValidationRules()) {
			CellHyperlinkWriter writer = getHyperlinkWriter();
			writer.value.setText(text);
			if (applyValidation(row, col, writer, true)) {
				return;
			}
		}
		SheetCell cell = getOrCreateCell(row, col, false, true, true);
		cell.clearValue();
		cell.setText(text);
	}

	public void setHeadlessSheetViewInfo(SheetViewInfo sheetviewinfo) {
		getView().assign(sheetviewinfo);
		// The book is marked unmodified after the view is assigned, so setting view info alone
		// does not leave it modified.
		book.setModified(false);
	}

	public boolean isCellLocked(int row, int col) {
		SheetCell cell = getCell(row, col);
		CellFormat format;
		// The cell's own format wins. Without a cell, the row format is used when defined, else
		// the column format.
		if (cell == null) {
			format = getRowInfo(row).getFormat();
			if (!format.isDefined()) {
				format = getColInfo(col).getFormat();
			}
		} else {
			format = cell.getFormat();
		}
		return format.isLocked();
	}

	/**
	 * Checks a range before it is changed. Bit 1 of what checks locked cells,
	 * bit 2 partial array formulas, bit 4 range fragments, bits 8, 0x10 and
	 * 0x20 notify the watchers of the range.
	 */
	public void checkLocked(int row1, int col1, int row2, int col2, short what)
			throws com.selnotia.util.SheetException {
		// Locked cells matter only when the action with flag 268435456 is not allowed. When flag
		// 536870912 is not allowed either, the next check fails at once without scanning any
		// cells.
		int checkLock = (what & 1) != 0 && !isAllowed(268435456) ? 1 : 0;
		int checkArray = (what & 2) != 0 && book.checksArrays() ? 1 : 0;
		// Bit 0x4000 is passed on to the watchers' entry notice as the force flag.
		boolean force = (what & 0x4000) != 0;
		if ((checkLock | checkArray) != 0) {
			if (checkLock != 0 && !isAllowed(536870912)) {
				throw new com.selnotia.util.SheetException("LockedCells");
			}
			int lastCol = col2;
			int row = row1;
			int lastRow = row2;
			// Rows past the last stored row hold no cells, so the cell scan stops there and the
			// loop further down covers the rest by row and column formats.
			if (lastRow > getLastRowIndex()) {
				lastRow = getLastRowIndex();
			}
			for (; row <= lastRow; row++) {
				int col = col1;
				int endCol = col2;
				RowData rowData = rowTable.get(row);
				if (rowData != null) {
					if (endCol > rowData.getLastCol()) {
						endCol = rowData.getLastCol();
					}
					for (; col <= endCol; col++) {
						SheetCell cell = rowData.cells[col];
						if (checkLock != 0) {
							CellFormat format;
							if (cell == null) {
								format = getRowInfo(row).getFormat();
								if (!format.isDefined()) {
									format = getColInfo(col).getFormat();
								}
							} else {
								format = cell.getFormat();
							}
							if (format.isLocked()) {
								throw new com.selnotia.util.SheetException("LockedCells");
							}
						}
						// An array formula must lie wholly inside the range. An array over B2:C3
						// fails when only B2:B3 is checked.
						if (cell != null && checkArray != 0 && cell.isArray()) {
							ArrayRange range = cell.getArrayRange();
							if (range.getRow1() < row1 || range.getRow2() > row2 || range.getCol1() < col1
									|| range.getCol2() > col2) {
								throw new com.selnotia.util.SheetException("PartialArrayFormula");
							}
						}
					}
				}
				// After the cell loop, col is one past the last column examined. The columns from
				// there to col2 have no cell, so they take the row format when it is defined, else
				// the column formats.
				if (checkLock != 0 && col <= col2) {
					CellFormat format = getRowInfo(row).getFormat();
					if (format.isDefined()) {
						if (format.isLocked()) {
							throw new com.selnotia.util.SheetException("LockedCells");
						}
					} else if (col <= lastCol) {
						int previousLastCol = lastCol;
						// Column formats are the same in every row. Once the columns from col
						// onward are checked, lastCol drops below them so later rows do not repeat
						// them.
						lastCol = col - 1;
						do {
							RowColInfo colInfo = getColInfo(col);
							if (colInfo.getFormat().isLocked()) {
								throw new com.selnotia.util.SheetException("LockedCells");
							}
							col = colInfo.getLastIndex() + 1;
						} while (col <= previousLastCol);
					}
				}
			}
			if (checkLock != 0) {
				RowColInfo rowInfo;
				// Rows are walked in blocks that share one row info, jumping to the block's last
				// index plus one.
				for (; row <= row2; row = rowInfo.getLastIndex() + 1) {
					rowInfo = getRowInfo(row);
					if (rowInfo.getFormat().isDefined()) {
						if (rowInfo.getFormat().isLocked()) {
							throw new com.selnotia.util.SheetException("LockedCells");
						}
					} else if (col1 <= lastCol) {
						RowColInfo colInfo;
						for (int col = col1; col <= lastCol; col = colInfo.getLastIndex() + 1) {
							colInfo = getColInfo(col);
							if (colInfo.getFormat().isLocked()) {
								throw new com.selnotia.util.SheetException("LockedCells");
							}
						}
						lastCol = col1;
					}
				}
			}
		}
		// Fragments that only partly overlap the range are clipped to it; those wholly inside are
		// left as they are.
		if ((what & 4) != 0) {
			RangeFragment.FragmentCursor cursor = RangeFragment.FragmentCursor.create(this, row1, col1, row2, col2);
			com.selnotia.tools.RangeIndex.Cursor fragments = hiddenRows.query(null, row1, col1, row2, col2);
			while (fragments.hasNext()) {
				RangeFragment fragment = (RangeFragment) fragments.next();
				if (!fragment.isWithin(row1, col1, row2, col2)) {
					fragment.clip(cursor);
				}
			}
			fragments.release();
		}
		// Each watcher found for the range gets one call per set bit, so a what of 0x18 gives both
		// an entry notice and a format notice.
		if ((what & 0x38) != 0) {
			int entryChange = (what & 8) != 0 ? 1 : 0;
			int formatChange = (what & 0x10) != 0 ? 1 : 0;
			int contentsChange = (what & 0x20) != 0 ? 1 : 0;
			com.selnotia.tools.RangeIndex.Cursor watchers = hiddenCols.query(null, row1, col1, row2, col2);
			while (watchers.hasNext()) {
				CellWatcher watcher = (CellWatcher) watchers.next();
				if (entryChange != 0) {
					watcher.onEntryChange(row1, col1, row2, col2, force);
				}
				if (formatChange != 0) {
					watcher.onFormatChange(row1, col1, row2, col2);
				}
				if (contentsChange != 0) {
					watcher.onContentsChange(row1, col1, row2, col2);
				}
			}
			watchers.release();
			return;
		}
	}

	public void checkAllowed(int act) throws com.selnotia.util.SheetException {
		if (!isAllowed(act)) {
			throw new com.selnotia.util.SheetException("SheetIsProtected");
		}
	}

	public void clear(int row1, int col1, int row2, int col2, boolean deleterow, short options, short cleartype,
			boolean cecin) throws com.selnotia.util.SheetException {
		clearRange(row1, col1, row2, col2, deleterow, options, cleartype, cecin, true, false, false);
	}

	public void scheduleClear(int row1, int col1, int row2, int col2, boolean deleterow, short options,
			short cleartype, boolean cecin) throws com.selnotia.util.SheetException {
		// Only one clear can be pending. A second call replaces the first without running it.
		createClearTask(row1, col1, row2, col2, deleterow, options, cleartype, cecin, true, false, false);
	}

	private void createClearTask(int row1, int col1, int row2, int col2, boolean deleterow, short options,
			short cleartype, boolean cecin, boolean first, boolean second, boolean third)
			throws com.selnotia.util.SheetException {
		clearTask = new ClearTask(row1, col1, row2, col2, deleterow, options, cleartype, cecin, first, second, third);
	}

	public void releaseClearTask() {
		if (clearTask != null) {
			// The task runs before the field is cleared. With no pending task this does nothing.
			clearTask.execute();
			clearTask = null;
		}
	}
}
