/*
 * Holds one defined name of a book and the state its formula uses during calculation. The text is
 * checked by isValidName and compared through the book's context. The scope is the sheet field,
 * with null meaning book level, so matches and matchesScope differ only in whether a book-level
 * name is visible from a sheet. setValue replaces the formula, works out the external link again
 * and drops the cached result. getAreas writes the value back out as text and parses it as a
 * reference to find the cell blocks. createInstance and copyFrom carry names into another book,
 * remapping the sheet by number.
 */
package com.selnotia.ss;

import com.selnotia.util.Const;
import com.selnotia.util.IndexedObject;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.Mutable;

/**
 * A defined name of a book: its text, the sheet it is scoped to (null for a book-level name), the
 * formula it stands for and its function, command, macro and hidden flags.
 */
public class NameRecord extends IndexedObject {

    /**
     * texts of the built-in names, indexed by their record code 0 to 13
     */
    private static final String[] builtInNames = {
            "Consolidate_Area", "Auto_Open", "Auto_Close", "Extract", "Database", "Criteria",
            "Print_Area", "Print_Titles", "Recorder", "Data_Form", "Auto_Activate",
            "Auto_Deactivate", "Sheet_Title", "_FilterDatabase"
    };

    /**
     * prefix of names that stand for functions newer than the file format
     */
    private static final String addinPrefix = "_xlfn.";

    private final Workbook book;
    private String name;
    /**
     * the sheet the name is scoped to; null for a book-level name
     */
    public WorksheetImpl sheet;
    /**
     * the compiled formula; null while the name has no value
     */
    public CellValue value;
    /**
     * the other book the value refers to, or null when it refers to this book or to no sheet
     */
    public Workbook externalLink;
    /**
     * the value the formula gave when last calculated; null while it must be calculated again
     */
    public com.selnotia.util.ComplexCell result;
    /**
     * calculation state of the formula: 0 not yet calculated in the current run, 65535 done
     */
    private int calcState;
    /**
     * 65535 while the value must be calculated again, 0 when it is up to date
     */
    private int dirtyState;
    /**
     * stamp of the last change of the formula, compared with the calc level of the last run
     */
    private int generation;
    public boolean function;
    public boolean command;
    public boolean macro;
    public boolean complex;
    public boolean hidden;
    /**
     * function category, 0 to 15
     */
    public short category;
    /**
     * keyboard shortcut of a command macro name, 0 when it has none
     */
    public byte shortcut;

    public NameRecord(Workbook book)
    {
        this.book = book;
    }

    /**
     * the text of built-in name i, or null when i is not a built-in code
     */
    public static String builtInName(int i)
    {
        // The index in builtInNames is the code, so builtInName and builtInCode are inverses. For
        // example, builtInCode("Print_Area") is 6, and builtInName(6) gives it back.
        return i >= 0 && i < builtInNames.length ? builtInNames[i] : null;
    }

    /**
     * the built-in code of the text, compared without case, or -1
     */
    public static int builtInCode(String text)
    {
        if(text != null)
            for(int i = 0; i < builtInNames.length; i++)
                if(builtInNames[i].equalsIgnoreCase(text))
                    return i;
        return -1;
    }

    public Workbook getBook()
    {
        return book;
    }

    public String getName()
    {
        return name;
    }

    /**
     * with flag set the text must be a valid name: it starts with a letter, '_' or '\', goes on
     * with letters, digits, '_', '.' or '\', is at most 255 characters long and is not a cell
     * reference such as "A1" or "R1C1"; a built-in name is always accepted
     */
    public void setName(String text, boolean flag)
            throws InvalidArgumentException
    {
        // With flag false the text is stored unchecked, even when it is null or empty.
        if(flag && !isValidName(text))
            throw new InvalidArgumentException("InvalidName");
        name = text;
    }

    static boolean isValidName(String text)
    {
        if(text == null || text.length() == 0 || text.length() > 255)
            return false;
        if(builtInCode(text) >= 0)
            return true;
        char c = text.charAt(0);
        if(!Character.isLetter(c) && c != '_' && c != '\\')
            return false;
        for(int i = 1; i < text.length(); i++)
        {
            c = text.charAt(i);
            if(!Character.isLetterOrDigit(c) && c != '_' && c != '.' && c != '\\')
                return false;
        }
        // The character rules run first, so only texts made of letters, digits, '_', '.' and '\'
        // reach the reference test.
        return !looksLikeCellRef(text);
    }

    /**
     * "A1" to "XFD1048576" style and "R", "C", "R1C1" style texts read as references
     */
    private static boolean looksLikeCellRef(String text)
    {
        String s = text.toUpperCase();
        // "R" and "C" alone count as references. So does any text of the form R<digits>C<digits>
        // with either number optional, such as "RC" or "R2C".
        if(s.equals("R") || s.equals("C"))
            return true;
        if(s.matches("R[0-9]*C[0-9]*"))
            return true;
        int i = 0;
        while(i < s.length() && s.charAt(i) >= 'A' && s.charAt(i) <= 'Z')
            i++;
        // A reference needs one to three leading letters followed by at least one more character.
        // A text of letters only, such as "ABC", is not a reference.
        if(i == 0 || i > 3 || i == s.length())
            return false;
        // Everything after the letters must be digits, so "A1B" is not a reference.
        for(int j = i; j < s.length(); j++)
            if(!Character.isDigit(s.charAt(j)))
                return false;
        // The letters are read as a base-26 column number. "AB" is 1*26 + 2 = 28 and "XFD" is
        // 24*676 + 6*26 + 4 = 16384, the largest accepted, so "XFE1" passes as a name.
        int col = 0;
        for(int j = 0; j < i; j++)
            col = col * 26 + (s.charAt(j) - 'A' + 1);
        return col <= 16384;
    }

    public boolean isBuiltIn()
    {
        return builtInCode(name) >= 0;
    }

    /**
     * for a name of the form "_xlfn.NAME", the function name after the prefix; otherwise null
     */
    public String getAddinName()
    {
        // Matches the prefix without case and needs at least one character after it; "_xlfn."
        // alone gives null.
        if(name != null && name.length() > addinPrefix.length() && name.regionMatches(true, 0, addinPrefix, 0, addinPrefix.length()))
            return name.substring(addinPrefix.length());
        return null;
    }

    public boolean isFunction()
    {
        return function;
    }

    public boolean isCommand()
    {
        return command;
    }

    public boolean isMacro()
    {
        return macro;
    }

    /**
     * the position of the sheet the name is scoped to; -1 for a book-level name
     */
    public int getSheetIndex()
    {
        return sheet == null ? -1 : sheet.getSheetNumber();
    }

    /**
     * the last column the name's value covers; 65535 (every column) while the name has no value
     */
    public int getBoundColumn()
    {
        return value == null ? 65535 : value.getLastCol();
    }

    /**
     * whether the name is scoped to a sheet that is neither a worksheet nor a chart sheet (a
     * dialog or macro sheet)
     */
    public boolean isDialogSheetName()
    {
        return sheet != null && sheet.getSheetType() != 0 && !sheet.isChartSheet();
    }

    public short getCategory()
    {
        return category;
    }

    private Workbook linkOf(CellValue operand)
    {
        WorksheetImpl target = operand != null ? operand.getSheet() : null;
        // Returns null when the operand is null, has no sheet, or lies in this book.
        return target != null && target.book != book ? target.book : null;
    }

    public CellValue getValue()
    {
        return value;
    }

    public void setValue(CellValue operand)
    {
        value = operand;
        // externalLink follows the new value at once, and the cached result of the old formula is
        // dropped.
        externalLink = linkOf(operand);
        result = null;
        // The generation stamp moves only when the book has a calc engine; otherwise the old stamp
        // stays.
        if(book != null && book.calcEngine != null)
            generation = book.calcEngine.nextStamp();
    }

    public int getGeneration()
    {
        return generation;
    }

    /**
     * sets the calculation state of the formula in the current run
     */
    public void setChanged(int state)
    {
        calcState = state;
    }

    public int getChanged()
    {
        return calcState;
    }

    public void setDirty(int state)
    {
        dirtyState = state;
    }

    public boolean isDirty()
    {
        // Any nonzero state counts as dirty, not only 65535.
        return dirtyState != 0;
    }

    public void clearValue()
    {
        // Unlike setValue, this leaves result, calcState and generation as they are.
        value = null;
        externalLink = null;
    }

    /**
     * the same text and the same scope; texts compare as the book's context compares names
     */
    public boolean matches(String text, WorksheetImpl worksheetimpl)
    {
        return sheet == worksheetimpl && sameText(text);
    }

    /**
     * the same text and visible from the sheet: book-level names are visible from every sheet,
     * sheet-level ones only from their own
     */
    public boolean matchesScope(String text, WorksheetImpl worksheetimpl)
    {
        return (sheet == null || sheet == worksheetimpl) && sameText(text);
    }

    private boolean sameText(String text)
    {
        // Two null texts match; a null on only one side does not.
        if(name == null || text == null)
            return name == text;
        if(book != null && book.getContext() != null)
            return book.getContext().matchesNames(name, text);
        // Without a book or a context, texts compare ignoring case.
        return name.equalsIgnoreCase(text);
    }

    /**
     * the record this name resolves to when seen from the given sheet: the sheet's own name of the
     * same text when it has one, else the book-level one, else this record
     */
    public NameRecord forSheet(WorksheetImpl worksheetimpl)
    {
        NameRecord namerecord = book.findName(name, worksheetimpl);
        return namerecord != null ? namerecord : this;
    }

    /**
     * the formula text of the value relative to cell (i, j); empty when the name has no value
     */
    public String format(Workbook workbook, int i, int j, com.selnotia.util.FormulaOptions format)
    {
        if(value == null)
            return "";
        // The text comes from the book's calc chain, relative to row i and column j, with this
        // name's sheet as scope (null for a book-level name).
        return workbook.getCalcChain().formatValue(value, workbook, sheet, i, j, format).toString();
    }

    /**
     * puts the blocks of cells the name refers to into areas, with the sheet they lie on; a name
     * without a value, or whose value is not a reference, leaves areas empty
     */
    public void getAreas(WorksheetImpl worksheetimpl, SheetAreas areas)
    {
        // Cleared first, so every early exit leaves areas empty, including a name without a value,
        // a failed parse and any exception.
        areas.clear();
        if(value == null)
            return;
        try
        {
            com.selnotia.util.FormulaOptions options = book.getContext().getOptions(0x20000000);
            // The value is written out at cell 0,0 with the context's formula options and parsed
            // again as a reference. A sheet-level name is parsed in its own sheet and a book-level
            // one in the caller's.
            String text = format(book, 0, 0, options);
            WorksheetImpl scope = sheet != null ? sheet : worksheetimpl;
            ParsedReference ref = book.getCalcChain().parseReference(text, scope, 0, 0, false, options);
            // A resolved reference that carries no sheet of its own is placed on the parse scope.
            if(ref == null || !ref.resolve(areas))
                areas.clear();
            else
            if(areas.sheet == null)
                areas.sheet = scope;
        }
        catch(Exception exception)
        {
            areas.clear();
        }
    }

    @Override
    protected Mutable createInstance(com.selnotia.util.CopyContext copyinfo)
    {
        // The copy belongs to the context's target book when it names one; otherwise it belongs to
        // the same book.
        Workbook target = copyinfo instanceof CopyContext && ((CopyContext)copyinfo).getTargetBook() != null
                ? ((CopyContext)copyinfo).getTargetBook() : book;
        return new NameRecord(target);
    }

    /**
     * a copy into another book is scoped to the target sheet of the same number, and its value is
     * resolved through the copy context
     */
    @Override
    protected void copyFrom(Const const1, com.selnotia.util.CopyContext copyinfo)
    {
        NameRecord from = (NameRecord)const1;
        name = from.name;
        function = from.function;
        command = from.command;
        macro = from.macro;
        complex = from.complex;
        hidden = from.hidden;
        category = from.category;
        sheet = from.sheet;
        value = from.value;
        if(copyinfo instanceof CopyContext)
        {
            CopyContext copycontext = (CopyContext)copyinfo;
            // When the copy goes to another book, the scope sheet is looked up by its sheet number
            // in this record's book.
            if(sheet != null && book != from.book)
                sheet = book.getSheetAt(sheet.getSheetNumber());
            // Only CellReference values are resolved through the context. Any other value is
            // shared with the source.
            if(value instanceof com.selnotia.formula.CellReference)
                value = ((com.selnotia.formula.CellReference)value).resolve(copycontext);
        }
        // externalLink is worked out after the sheet and value are remapped, so it reflects the
        // copy's book. result, calcState, dirtyState and generation are not copied.
        externalLink = linkOf(value);
    }

    /**
     * 0 for a name of the same text and the same scope, the scope compared by sheet number so that
     * names of two books can match; otherwise the order of the texts, book-level names first
     */
    @Override
    public int compare(Const const1)
    {
        if(const1 == this)
            return 0;
        if(!(const1 instanceof NameRecord))
            return 1;
        NameRecord other = (NameRecord)const1;
        // Book-level names count as sheet -1, so they sort before every sheet-level name. For
        // example, a book-level "Data" comes before "Alpha" scoped to sheet 0.
        int i = sheet == null ? -1 : sheet.getSheetNumber();
        int j = other.sheet == null ? -1 : other.sheet.getSheetNumber();
        if(i != j)
            return i < j ? -1 : 1;
        // A null text sorts before any text.
        if(name == null || other.name == null)
            return name == other.name ? 0 : (name == null ? -1 : 1);
        // Texts compare ignoring case, not through the book's context as sameText does.
        return name.compareToIgnoreCase(other.name);
    }

    @Override
    public String toString()
    {
        return name;
    }
}
