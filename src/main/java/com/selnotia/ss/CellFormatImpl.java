/*
 * Holds the format of a range of cells on one or more sheets and applies only the parts that were
 * set. A constructor or setFormat calls load, which copies a CellFormat and its font into private
 * fields and clears the changed bit mask. Each setter then writes its value into format, font or
 * the inside-border fields and sets its bit in changed. apply walks the sheets and cells and, for
 * each cell, lets change build a new format from the cell's old one plus the marked parts,
 * choosing edge or inside borders by the cell's place in the range. The Font, Alignment and
 * NumberFormat inner views edit the same state, so their setters mark bits the same way.
 */
package com.selnotia.ss;

import com.selnotia.font.Font2;
import com.selnotia.font.FontColor;
import com.selnotia.format.Color2;
import com.selnotia.format.FontFormat2;
import com.selnotia.model.ColorRef;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;
import com.selnotia.util.NumFormat;

/**
 * The format of a cell range as one object: it takes the format of the range's cells when made,
 * keeps the changes made to it part by part, and applies only the changed parts to the cells of
 * a range, so each cell keeps what was not changed.
 */
public class CellFormatImpl extends MutableConst
{
    /**
     * Each part that can be set has one bit in the changed mask, from NUMBER at bit 0 to MERGE at
     * bit 36. Shifting 1L rather than 1 keeps bits 31 to 36 valid, since an int shift would wrap
     * at 32.
     */
    private static final long NUMBER = 1L, FONT_NAME = 1L << 1, FONT_SIZE = 1L << 2, FONT_BOLD = 1L << 3,
            FONT_ITALIC = 1L << 4, FONT_UNDERLINE = 1L << 5, FONT_STRIKEOUT = 1L << 6, FONT_SHADOW = 1L << 7,
            FONT_OUTLINE = 1L << 8, FONT_SUBSCRIPT = 1L << 9, FONT_SUPERSCRIPT = 1L << 10, FONT_CHARSET = 1L << 11,
            FONT_COLOR = 1L << 12, HALIGN = 1L << 13, VALIGN = 1L << 14, WRAP = 1L << 15, ROTATION = 1L << 16,
            INDENT = 1L << 17, SHRINK = 1L << 18, TOP = 1L << 19, BOTTOM = 1L << 20, LEFT = 1L << 21, RIGHT = 1L << 22,
            HINSIDE = 1L << 23, VINSIDE = 1L << 24, TOP_COLOR = 1L << 25, BOTTOM_COLOR = 1L << 26,
            LEFT_COLOR = 1L << 27, RIGHT_COLOR = 1L << 28, HINSIDE_COLOR = 1L << 29, VINSIDE_COLOR = 1L << 30,
            PATTERN = 1L << 31, PATTERN_FG = 1L << 32, PATTERN_BG = 1L << 33, LOCKED = 1L << 34, HIDDEN = 1L << 35,
            MERGE = 1L << 36;
    /**
     * Group masks let change test a whole group with one AND before it checks the single bits, and
     * they let setFont mark every font part at once.
     */
    private static final long FONT_PARTS = FONT_NAME | FONT_SIZE | FONT_BOLD | FONT_ITALIC | FONT_UNDERLINE
            | FONT_STRIKEOUT | FONT_SHADOW | FONT_OUTLINE | FONT_SUBSCRIPT | FONT_SUPERSCRIPT | FONT_CHARSET | FONT_COLOR;
    private static final long ALIGN_PARTS = HALIGN | VALIGN | WRAP | ROTATION | INDENT | SHRINK;
    private static final long BORDER_PARTS = TOP | BOTTOM | LEFT | RIGHT | HINSIDE | VINSIDE | TOP_COLOR | BOTTOM_COLOR
            | LEFT_COLOR | RIGHT_COLOR | HINSIDE_COLOR | VINSIDE_COLOR;
    private static final long FILL_PARTS = PATTERN | PATTERN_FG | PATTERN_BG;
    /**
     * MERGE << 1 minus one sets every bit from 0 through 36, so every part above is included;
     * useAllFormat then clears MERGE from it.
     */
    private static final long ALL_PARTS = (MERGE << 1) - 1;

    /** Rows and columns past these cover a whole column or row. */
    private static final int LAST_ROW = 1048575, LAST_COL = 16383;

    /** Shading of a gradient fill: -1 for none, else the style (0 vertical ... 4 from center). */
    public int gradientShadingStyle = -1;
    /** 0 for one color, 1 for one color to gray. */
    public int gradientShadingVariant;

    private Workbook book;
    /**
     * The range read at construction, used by apply() with no arguments; for a format of no range
     * all are 0 unless copy or setSheet sets them.
     */
    private int sheet1, row1, col1, sheet2, row2, col2;
    /**
     * True only after the range constructor ran, or after copy took the flag from another format;
     * reset uses it to choose between rereading the cells and only clearing changed.
     */
    private boolean ranged;
    /**
     * Working copy of the format that was read; it owns font through format.font, and edge
     * borders, alignment, fill, protection, number format and the merge flag are edited in place
     * here.
     */
    private CellFormat format;
    /**
     * Always a private copy, never the source's font object, so the setters can edit it without
     * touching fonts held by the book or by cells.
     */
    private Font2 font;
    /**
     * 0 none, 1 single, 2 double, other values kept as given; load and setFont only ever set 0 or
     * 1 from font.underline.
     */
    private short underlineStyle;
    /**
     * Kept apart from format because a CellFormat has only the four edges; change puts these on
     * cell sides that face another cell of the range.
     */
    private int horizontalInside, verticalInside;
    private ColorRef horizontalInsideColor, verticalInsideColor;
    /**
     * Bit mask of the parts set since the last load; apply does nothing while it is 0.
     */
    private long changed;

    /**
     * Inner-class views share this object's fields, so a setter on a view marks bits in this
     * object's changed mask.
     */
    private final Font fontView = new Font();
    private final Alignment alignmentView = new Alignment();
    private final NumberFormat numberFormatView = new NumberFormat();

    /** A format of no range, starting from the format new cells of the book take. */
    public CellFormatImpl(Workbook book)
    {
        // book must be set before load, which falls back to the book's default font.
        this.book = book;
        load(book.getActiveStyle());
    }

    /** The format of cells (row1, col1) to (row2, col2) on sheets sheet1 to sheet2 of the book. */
    public CellFormatImpl(Workbook book, int sheet1, int row1, int col1, int sheet2, int row2, int col2)
            throws InvalidArgumentException
    {
        // Sheets are checked against the book, rows and columns only for sign and order, so a row2
        // past the last row is allowed and apply treats it as a whole column.
        if (sheet1 < 0 || sheet2 < sheet1 || sheet2 >= book.getSheetCount() || row1 < 0 || row2 < row1 || col1 < 0
                || col2 < col1)
            throw new InvalidArgumentException("InvalidArgument");
        this.book = book;
        this.sheet1 = sheet1;
        this.row1 = row1;
        this.col1 = col1;
        this.sheet2 = sheet2;
        this.row2 = row2;
        this.col2 = col2;
        ranged = true;
        // readRange needs book and all range fields set first.
        readRange();
    }

    private CellFormatImpl()
    {
    }

    @Override
    public Mutable newInstance(CopyContext ctx)
    {
        // An empty instance with book null and ranged false, which copy fills afterwards.
        return new CellFormatImpl();
    }

    /** Takes over the format and the changed parts of <code>other</code>; a format of no range also takes its range. */
    @Override
    public void copy(Const other, CopyContext ctx)
    {
        CellFormatImpl f = (CellFormatImpl) other;
        if (book == null)
            book = f.book;
        // A format made for a range keeps its own range and takes only the other's format state.
        if (!ranged)
        {
            sheet1 = f.sheet1;
            row1 = f.row1;
            col1 = f.col1;
            sheet2 = f.sheet2;
            row2 = f.row2;
            col2 = f.col2;
            ranged = f.ranged;
        }
        // format.set copies the other's format; the font is then copied and rebound so that the
        // two objects never edit the same Font2.
        format = new CellFormat();
        format.set(f.format);
        font = copyFont(f.font);
        format.font = font;
        underlineStyle = f.underlineStyle;
        horizontalInside = f.horizontalInside;
        verticalInside = f.verticalInside;
        // Taken by reference; the setters replace these fields with new ColorRefs from fromApi and
        // never edit them in place.
        horizontalInsideColor = f.horizontalInsideColor;
        verticalInsideColor = f.verticalInsideColor;
        gradientShadingStyle = f.gradientShadingStyle;
        gradientShadingVariant = f.gradientShadingVariant;
        // The mask comes over as well, so applying the copy writes the same parts as applying the
        // other.
        changed = f.changed;
    }

    private void load(CellFormat source)
    {
        // A fresh CellFormat, so edits never reach the source; a null source leaves the defaults
        // of a new CellFormat.
        format = new CellFormat();
        if (source != null)
            format.set(source);
        // With no font in the format, the book's default font is used; copyFont never returns
        // null, so the font getters and setters can use it directly.
        font = copyFont(format.font != null ? format.font : book.getDefaultFont());
        format.font = font;
        // Only 0 or 1 can come from the boolean underline flag.
        underlineStyle = (short) (font != null && font.underline ? 1 : 0);
        // gradientType 0 maps to style -1 (no gradient) and change adds the 1 back, e.g.
        // gradientType 3 reads as style 2 and is written as 3 again.
        gradientShadingStyle = format.gradientType - 1;
        gradientShadingVariant = format.gradientStyle;
        // Inside colors start as automatic foreground because a cell format holds none; readRange
        // overwrites them for ranges of more than one row or column.
        horizontalInsideColor = verticalInsideColor = new ColorRef(ColorRef.AUTO_FOREGROUND);
        // Loading clears every change, so an apply right after writes nothing until a setter or
        // useAllFormat runs.
        changed = 0;
    }

    private Font2 copyFont(Font2 source)
    {
        // A Font2 bound to no workbook context; source is copied into it with copyFrom, and a null
        // source leaves a font of default values.
        Font2 copy = new Font2((com.selnotia.util.Workbook) null);
        if (source != null)
            copy.copyFrom(source);
        return copy;
    }

    /**
     * Reads the range: the format of its first cell, the bottom and right edges from the last row
     * and column, and the inside borders from the edges between its first and second row and
     * column.
     */
    private void readRange()
    {
        WorksheetImpl sheet = book.getSheetAt(sheet1);
        // The first cell gives every part; after that, only the borders of the far sides and the
        // inside borders are taken from other cells.
        load(formatAt(sheet, row1, col1));
        if (row2 != row1)
        {
            // For a range of more than one row, the bottom edge is the bottom border of the last
            // row's first cell.
            format.border.bottomStyle = formatAt(sheet, row2, col1).border.bottomStyle;
            format.border.bottomColor = formatAt(sheet, row2, col1).border.bottomColor;
            // The first cell's bottom border stands for the line between every pair of rows inside
            // the range.
            CellFormat first = formatAt(sheet, row1, col1);
            horizontalInside = first.border.bottomStyle;
            horizontalInsideColor = first.border.bottomColor;
        }
        if (col2 != col1)
        {
            // Same for columns: the right edge comes from the last column of the first row, and
            // the vertical inside border from the first cell's right side.
            format.border.rightStyle = formatAt(sheet, row1, col2).border.rightStyle;
            format.border.rightColor = formatAt(sheet, row1, col2).border.rightColor;
            CellFormat first = formatAt(sheet, row1, col1);
            verticalInside = first.border.rightStyle;
            verticalInsideColor = first.border.rightColor;
        }
    }

    private static CellFormat formatAt(WorksheetImpl sheet, int row, int col)
    {
        Cell cell = sheet.getCell(row, col);
        // An empty position has no Cell object, so its format comes from sheet.getTmpFormat for
        // that row and column.
        return cell != null ? cell.getFormat() : sheet.getTmpFormat(row, col, 0);
    }

    /** Takes <code>source</code> as the format read; with <code>all</code>, every part of it is applied. */
    public void setFormat(CellFormat source, boolean all)
    {
        // load clears changed, so without all an apply right after does nothing.
        load(source);
        if (all)
            useAllFormat();
    }

    /** The range is on <code>sheet</code> only. */
    public void setSheet(WorksheetImpl sheet)
    {
        // Only the sheet numbers change; rows and columns stay as they were.
        sheet1 = sheet2 = sheet.getSheetNumber();
    }

    public Workbook getWorkbook()
    {
        return book;
    }

    /** Applies the changed parts to the range this format was read from. */
    public void apply() throws InvalidArgumentException
    {
        apply(sheet1, row1, col1, sheet2, row2, col2);
    }

    /** Applies the changed parts to cells (row1, col1) to (row2, col2) of sheets sheet1 to sheet2. */
    public void apply(int sheet1, int row1, int col1, int sheet2, int row2, int col2) throws InvalidArgumentException
    {
        // Rows and columns are checked in the per-sheet apply; the bounds are the same for every
        // sheet, so a bad range throws on the first sheet before any cell is changed.
        if (sheet1 < 0 || sheet2 < sheet1 || sheet2 >= book.getSheetCount())
            throw new InvalidArgumentException("InvalidArgument");
        for (int s = sheet1; s <= sheet2; s++)
            apply(book.getSheetAt(s), row1, col1, row2, col2);
    }

    /**
     * Applies the changed parts to cells (row1, col1) to (row2, col2) of the sheet. Edge borders go
     * to the cells on the edges, inside borders between the cells. A range of whole columns or
     * rows changes the column or row formats and the cells that exist; any other range changes
     * each of its cells.
     */
    public void apply(WorksheetImpl sheet, int row1, int col1, int row2, int col2) throws InvalidArgumentException
    {
        if (row1 < 0 || row2 < row1 || col1 < 0 || col2 < col1)
            throw new InvalidArgumentException("InvalidArgument");
        // With nothing set, no cell is touched and the sheet is not marked dirty.
        if (changed == 0)
            return;
        // Rows 0 to at least LAST_ROW cover whole columns, e.g. rows 0 to 1048575 of columns 2 to
        // 3; columns 0 to at least LAST_COL cover whole rows. When both hold, the column branch is
        // taken.
        boolean wholeColumns = row1 == 0 && row2 >= LAST_ROW;
        boolean wholeRows = col1 == 0 && col2 >= LAST_COL;
        // MERGE alone changes no format; merging is handled further down.
        if ((changed & ~MERGE) != 0)
        {
            if (wholeColumns)
            {
                // Caps the loop at the last column, so a col2 beyond it does not walk past the
                // sheet.
                int last = Math.min(col2, LAST_COL);
                for (int c = col1; c <= last; c++)
                {
                    LayoutEntry entry = sheet.colInfos.get(c);
                    // change takes a null entry format as the book's active style. A whole column
                    // has no top or bottom within the range, so both sides get the horizontal
                    // inside border; only the first and last columns take the left and right
                    // edges.
                    sheet.colInfos.setFormat(c, c, change(entry.getFormat(), false, false, c == col1, c == col2));
                }
            } else if (wholeRows)
            {
                int last = Math.min(row2, LAST_ROW);
                for (int r = row1; r <= last; r++)
                {
                    LayoutEntry entry = sheet.rowInfos.get(r);
                    // Mirror of the column case: each row is inside on its left and right, and
                    // only the first and last rows take the top and bottom edges.
                    sheet.rowInfos.setFormat(r, r, change(entry.getFormat(), r == row1, r == row2, false, false));
                }
            }
            if (wholeColumns || wholeRows)
            {
                // Only cells that exist are walked here, so a whole-column range does not create a
                // cell for every row.
                CellIterator it = new CellIterator(sheet, row1, col1, row2, col2);
                for (boolean more = it.first(); more; more = it.next())
                    it.cell.setFormat(change(it.cell.getFormat(), it.row == row1, it.row == row2, it.col == col1,
                            it.col == col2));
            } else
            {
                // Every position of a bounded range gets a cell, created when missing, so each one
                // carries the changed parts.
                for (int r = row1; r <= row2; r++)
                    for (int c = col1; c <= col2; c++)
                    {
                        // a cell that stands (a formula too) keeps its content
                        Cell cell = sheet.getCell(r, c);
                        if (cell == null)
                            cell = sheet.getOrCreateCell(r, c, false, true, false);
                        // A cell's place decides its borders: in a 3 by 3 range, cell (row1, col1)
                        // takes the top and left edges and the inside borders on its bottom and
                        // right, while the center cell takes inside borders on all four sides.
                        cell.setFormat(change(cell.getFormat(), r == row1, r == row2, c == col1, c == col2));
                    }
            }
        }
        if ((changed & MERGE) != 0)
        {
            if (format.merged)
            {
                // Merging needs more than one cell; a single-cell range leaves the sheet as it is.
                if (row2 > row1 || col2 > col1)
                    sheet.mergeRange(row1, col1, row2, col2, false);
            } else
            {
                Object merged;
                // Each merged area found in the range is removed from the index before the next
                // search, so the loop ends once none remain; the whole area is unmerged, even
                // where it reaches past the range.
                while ((merged = sheet.fragmentIndex.findIn(row1, col1, row2, col2, RangeFragment.MERGED)) != null)
                {
                    CellRange area = (CellRange) merged;
                    sheet.fragmentIndex.remove(area);
                    CellIterator it = new CellIterator(sheet, area.getFirstRow(), area.getFirstCol(), area.getLastRow(),
                            area.getLastCol());
                    for (boolean more = it.first(); more; more = it.next())
                        it.cell.format = book.cellStyles.toMerged(it.cell.format, false);
                }
            }
        }
        // The whole requested range is marked, including cells whose format did not change.
        sheet.markDirtyRange(row1, col1, row2, col2, false, false);
    }

    /** A format with the changed parts of this format and the book's default for the rest. */
    public CellFormat toCellFormat()
    {
        // A null old makes the book's active style the base, and with all four edge flags set only
        // edge borders are used, so the inside borders never appear in the result.
        return change(null, true, true, true, true);
    }

    /**
     * The stored format that has the changed parts of this format and the other parts of
     * <code>old</code>; the edge flags tell which sides of the range the cell lies on.
     */
    private CellFormat change(CellFormat old, boolean top, boolean bottom, boolean left, boolean right)
    {
        // Built fresh on each call, so old is never edited.
        CellFormat f = new CellFormat();
        if (old == null)
            old = book.getActiveStyle();
        if (old != null)
            f.set(old);
        long c = changed;
        if ((c & NUMBER) != 0)
        {
            // numberUsed marks the part as set in the built format, as each group's used flag does
            // below.
            f.numberFormat = format.numberFormat;
            f.numberUsed = true;
        }
        if ((c & FONT_PARTS) != 0)
        {
            // The new font starts from the old one, so unchanged parts survive: a cell font with
            // only FONT_SIZE marked keeps its name, bold and color and gets only the new height.
            Font2 nf = copyFont(f.font != null ? f.font : book.getDefaultFont());
            if ((c & FONT_NAME) != 0)
                nf.fontName = font.fontName;
            if ((c & FONT_SIZE) != 0)
                nf.height = font.height;
            if ((c & FONT_BOLD) != 0)
            {
                // Bold and weight travel together, as setFontBold sets both.
                nf.bold = font.bold;
                nf.weight = font.weight;
            }
            if ((c & FONT_ITALIC) != 0)
                nf.italic = font.italic;
            if ((c & FONT_UNDERLINE) != 0)
                nf.underline = font.underline;
            if ((c & FONT_STRIKEOUT) != 0)
                nf.strikeout = font.strikeout;
            if ((c & FONT_SHADOW) != 0)
                nf.shadow = font.shadow;
            if ((c & FONT_OUTLINE) != 0)
                nf.outline = font.outline;
            if ((c & FONT_SUBSCRIPT) != 0)
                nf.subscript = font.subscript;
            if ((c & FONT_SUPERSCRIPT) != 0)
                nf.superscript = font.superscript;
            if ((c & FONT_CHARSET) != 0)
                nf.charset = font.charset;
            // A copy of the color, so the built font does not share this object's FontColor.
            if ((c & FONT_COLOR) != 0)
                nf.setColor(FontColor.copyOf(font.getColor()));
            // The built font goes through book.findFont, and its result is what the format stores.
            f.font = book.findFont(nf);
            f.fontUsed = true;
        }
        if ((c & ALIGN_PARTS) != 0)
        {
            if ((c & HALIGN) != 0)
                f.horizontalAlign = format.horizontalAlign;
            if ((c & VALIGN) != 0)
                f.verticalAlign = format.verticalAlign;
            if ((c & WRAP) != 0)
                f.wrapped = format.wrapped;
            if ((c & ROTATION) != 0)
                f.rotation = format.rotation;
            if ((c & INDENT) != 0)
                f.indent = format.indent;
            if ((c & SHRINK) != 0)
                f.shrinkToFit = format.shrinkToFit;
            // A group's used flag is set whenever any one of its bits is set.
            f.alignUsed = true;
        }
        if ((c & BORDER_PARTS) != 0)
        {
            // Each side picks edge or inside: on an edge of the range it tests the edge bit and
            // takes the edge value, otherwise it tests the inside bit and takes the inside field.
            // A cell with top false and only HINSIDE marked gets horizontalInside on its top,
            // while its left side stays as in old unless LEFT or VINSIDE applies.
            if (top ? (c & TOP) != 0 : (c & HINSIDE) != 0)
                f.border.topStyle = top ? format.border.topStyle : horizontalInside;
            if (top ? (c & TOP_COLOR) != 0 : (c & HINSIDE_COLOR) != 0)
                f.border.topColor = top ? format.border.topColor : horizontalInsideColor;
            if (bottom ? (c & BOTTOM) != 0 : (c & HINSIDE) != 0)
                f.border.bottomStyle = bottom ? format.border.bottomStyle : horizontalInside;
            if (bottom ? (c & BOTTOM_COLOR) != 0 : (c & HINSIDE_COLOR) != 0)
                f.border.bottomColor = bottom ? format.border.bottomColor : horizontalInsideColor;
            if (left ? (c & LEFT) != 0 : (c & VINSIDE) != 0)
                f.border.leftStyle = left ? format.border.leftStyle : verticalInside;
            if (left ? (c & LEFT_COLOR) != 0 : (c & VINSIDE_COLOR) != 0)
                f.border.leftColor = left ? format.border.leftColor : verticalInsideColor;
            if (right ? (c & RIGHT) != 0 : (c & VINSIDE) != 0)
                f.border.rightStyle = right ? format.border.rightStyle : verticalInside;
            if (right ? (c & RIGHT_COLOR) != 0 : (c & VINSIDE_COLOR) != 0)
                f.border.rightColor = right ? format.border.rightColor : verticalInsideColor;
            f.borderUsed = true;
        }
        if ((c & FILL_PARTS) != 0)
        {
            if ((c & PATTERN) != 0)
            {
                // Pattern and gradient share one bit: setting the pattern also writes the gradient
                // from the shading fields, adding back the 1 that load took away.
                f.pattern = format.pattern;
                f.gradientType = gradientShadingStyle + 1;
                f.gradientStyle = gradientShadingVariant;
            }
            if ((c & PATTERN_FG) != 0)
                f.foreground = format.foreground;
            if ((c & PATTERN_BG) != 0)
                f.background = format.background;
            f.fillUsed = true;
        }
        if ((c & (LOCKED | HIDDEN)) != 0)
        {
            if ((c & LOCKED) != 0)
                f.locked = format.locked;
            if ((c & HIDDEN) != 0)
                f.formulaHidden = format.formulaHidden;
            f.protectionUsed = true;
        }
        // Returns what book.findCellStyle gives for the built format; apply stores that result in
        // cells, rows and columns.
        return book.findCellStyle(f);
    }

    /** Every part of this format is applied, not only the changed ones. */
    public void useAllFormat()
    {
        // MERGE stays out, so an apply after useAllFormat never merges or unmerges unless
        // setMergeCells marked it.
        changed = ALL_PARTS & ~MERGE;
    }

    /** Back to the General number format with general alignment; both are applied. */
    public void resetFormat()
    {
        format.numberFormat = book.getFormatAt(0);
        format.horizontalAlign = CellFormat.ALIGN_GENERAL;
        // Both parts are marked, so they are applied even if the values equal what was read.
        changed |= NUMBER | HALIGN;
    }

    /** Forgets the changes made so far; the format reads as it was made. */
    public void reset()
    {
        // For a ranged format, readRange reloads from the cells, and the load inside it clears
        // changed.
        if (ranged)
            readRange();
        else
            changed = 0;
    }

    /** The kind of the number format (see NumFormat.getKind). */
    public int getFormatType()
    {
        // KIND_NONE when no number format is set.
        return format.numberFormat != null ? format.numberFormat.getKind() : NumFormat.KIND_NONE;
    }

    public NumberFormat getNumberFormat()
    {
        return numberFormatView;
    }

    public Font getFont()
    {
        return fontView;
    }

    /** Sets the whole font, which is then applied with all its parts. */
    public void setFont(Font2 f)
    {
        // Copied so that later edits here do not reach the caller's font; every font bit is
        // marked, so apply replaces all font parts of each cell.
        font = copyFont(f);
        format.font = font;
        underlineStyle = (short) (font.underline ? 1 : 0);
        changed |= FONT_PARTS;
    }

    public Font2 getFontFormat()
    {
        return font;
    }

    public void setFontFormat(Font2 f)
    {
        setFont(f);
    }

    public Alignment getAlignment()
    {
        return alignmentView;
    }

    public boolean isMergeCells()
    {
        return format.merged;
    }

    public void setMergeCells(boolean merge)
    {
        // Only MERGE is marked; apply merges when true and removes merged areas when false.
        format.merged = merge;
        changed |= MERGE;
    }

    public String getFontName()
    {
        return font.fontName;
    }

    public void setFontName(String name)
    {
        font.fontName = name;
        changed |= FONT_NAME;
    }

    public int getFontCharSet()
    {
        return font.charset;
    }

    public void setFontCharSet(int charset)
    {
        font.charset = charset;
        changed |= FONT_CHARSET;
    }

    /** The font size in points. */
    public int getFontSize()
    {
        // height is in twentieths of a point, and integer division drops the rest, e.g. 250 reads
        // as 12.
        return font.height / 20;
    }

    /** Sets the font size in points, 1 to 409. */
    public void setFontSize(int size) throws InvalidArgumentException
    {
        if (size < 1 || size > 409)
            throw new InvalidArgumentException("InvalidArgument");
        // e.g. 11 points is stored as 220.
        font.height = size * 20;
        changed |= FONT_SIZE;
    }

    public boolean isFontItalic()
    {
        return font.italic;
    }

    public void setFontItalic(boolean italic)
    {
        font.italic = italic;
        changed |= FONT_ITALIC;
    }

    public boolean isFontBold()
    {
        return font.bold;
    }

    public void setFontBold(boolean bold)
    {
        font.bold = bold;
        // 700 for bold, 400 for normal, kept in step with the flag.
        font.weight = bold ? 700 : 400;
        changed |= FONT_BOLD;
    }

    public boolean isFontSubscript()
    {
        return font.subscript;
    }

    public void setFontSubscript(boolean subscript)
    {
        font.subscript = subscript;
        // Setting subscript clears superscript, so both bits are marked to carry the cleared flag
        // to the cells; turning subscript off leaves superscript as it was.
        if (subscript)
            font.superscript = false;
        changed |= FONT_SUBSCRIPT | FONT_SUPERSCRIPT;
    }

    public boolean isFontSuperscript()
    {
        return font.superscript;
    }

    public void setFontSuperscript(boolean superscript)
    {
        font.superscript = superscript;
        // Same rule the other way round: superscript on clears subscript.
        if (superscript)
            font.subscript = false;
        changed |= FONT_SUBSCRIPT | FONT_SUPERSCRIPT;
    }

    public boolean isFontStrikeout()
    {
        return font.strikeout;
    }

    public void setFontStrikeout(boolean strikeout)
    {
        font.strikeout = strikeout;
        changed |= FONT_STRIKEOUT;
    }

    public boolean isFontShadow()
    {
        return font.shadow;
    }

    public void setFontShadow(boolean shadow)
    {
        font.shadow = shadow;
        changed |= FONT_SHADOW;
    }

    public boolean isFontOutline()
    {
        return font.outline;
    }

    public void setFontOutline(boolean outline)
    {
        font.outline = outline;
        changed |= FONT_OUTLINE;
    }

    public Color2 getFontColor()
    {
        return toApi(font.getColor());
    }

    public void setFontColor(Color2 color)
    {
        ColorRef c = fromApi(color);
        // The palette index is cut to its low byte for FontColor, and the exact RGB is kept beside
        // it.
        font.setColor(new FontColor(c.getIndex() & 0xFF, c.getRgb()));
        changed |= FONT_COLOR;
    }

    public boolean isWordWrap()
    {
        return format.wrapped;
    }

    public void setWordWrap(boolean wrap)
    {
        format.wrapped = wrap;
        changed |= WRAP;
    }

    public short getPattern()
    {
        return format.pattern;
    }

    /** 0 for none, 1 for solid, 2 to 18 for the hatch patterns, 51 for a gradient. */
    public void setPattern(short pattern)
    {
        // Cast to byte; the documented values, up to 51, fit.
        format.pattern = (byte) pattern;
        changed |= PATTERN;
    }

    public Color2 getPatternForeground()
    {
        return toApi(format.foreground);
    }

    public void setPatternForeground(Color2 color)
    {
        format.foreground = fromApi(color);
        changed |= PATTERN_FG;
    }

    public Color2 getPatternBackground()
    {
        return toApi(format.background);
    }

    public void setPatternBackground(Color2 color)
    {
        format.background = fromApi(color);
        changed |= PATTERN_BG;
    }

    public short getHorizontalAlignment()
    {
        return format.horizontalAlign;
    }

    /** 0 (general) to 6 (center across cells). */
    public void setHorizontalAlignment(short alignment) throws InvalidArgumentException
    {
        // ALIGN_GENERAL to ALIGN_CENTER_ACROSS is the documented 0 to 6.
        if (alignment < CellFormat.ALIGN_GENERAL || alignment > CellFormat.ALIGN_CENTER_ACROSS)
            throw new InvalidArgumentException("InvalidArgument");
        format.horizontalAlign = alignment;
        changed |= HALIGN;
    }

    public short getVerticalAlignment()
    {
        return format.verticalAlign;
    }

    /** 0 (top), 1 (center), 2 (bottom) or 3 (justify). */
    public void setVerticalAlignment(short alignment) throws InvalidArgumentException
    {
        if (alignment < 0 || alignment > 3)
            throw new InvalidArgumentException("InvalidArgument");
        format.verticalAlign = alignment;
        changed |= VALIGN;
    }

    /** -90 to 90 degrees, or 91 for text stacked top to bottom. */
    public short getOrientation()
    {
        // Stored form: 0 to 90 as is, 91 to 180 for -1 to -90, and 255 for stacked text.
        int r = format.rotation;
        if (r == 255)
            return 91;
        // e.g. stored 135 gives 90 - 135 = -45.
        return (short) (r > 90 ? 90 - r : r);
    }

    public void setOrientation(short orientation) throws InvalidArgumentException
    {
        if (orientation < -90 || orientation > 91)
            throw new InvalidArgumentException("InvalidArgument");
        // Inverse of getOrientation: -45 is stored as 90 + 45 = 135, 91 as 255, and 0 to 90
        // unchanged.
        format.rotation = (short) (orientation == 91 ? 255 : orientation < 0 ? 90 - orientation : orientation);
        changed |= ROTATION;
    }

    public boolean isLocked()
    {
        return format.locked;
    }

    public void setLocked(boolean locked)
    {
        format.locked = locked;
        changed |= LOCKED;
    }

    public boolean isHidden()
    {
        return format.formulaHidden;
    }

    public void setHidden(boolean hidden)
    {
        format.formulaHidden = hidden;
        changed |= HIDDEN;
    }

    public short getTopBorder()
    {
        return (short) format.border.topStyle;
    }

    public void setTopBorder(short style) throws InvalidArgumentException
    {
        // checkBorder throws before the field is written, so a bad style leaves the format and
        // changed as they were.
        format.border.topStyle = checkBorder(style);
        changed |= TOP;
    }

    public int getTopBorderColor()
    {
        return toApi(format.border.topColor).getValue();
    }

    public void setTopBorderColor(Color2 color) throws InvalidArgumentException
    {
        format.border.topColor = fromApi(color);
        changed |= TOP_COLOR;
    }

    public short getBottomBorder()
    {
        return (short) format.border.bottomStyle;
    }

    public void setBottomBorder(short style) throws InvalidArgumentException
    {
        format.border.bottomStyle = checkBorder(style);
        changed |= BOTTOM;
    }

    public int getBottomBorderColor()
    {
        return toApi(format.border.bottomColor).getValue();
    }

    public void setBottomBorderColor(Color2 color) throws InvalidArgumentException
    {
        format.border.bottomColor = fromApi(color);
        changed |= BOTTOM_COLOR;
    }

    public short getLeftBorder()
    {
        return (short) format.border.leftStyle;
    }

    public void setLeftBorder(short style) throws InvalidArgumentException
    {
        format.border.leftStyle = checkBorder(style);
        changed |= LEFT;
    }

    public int getLeftBorderColor()
    {
        return toApi(format.border.leftColor).getValue();
    }

    public void setLeftBorderColor(Color2 color)
    {
        format.border.leftColor = fromApi(color);
        changed |= LEFT_COLOR;
    }

    public short getRightBorder()
    {
        return (short) format.border.rightStyle;
    }

    public void setRightBorder(short style) throws InvalidArgumentException
    {
        format.border.rightStyle = checkBorder(style);
        changed |= RIGHT;
    }

    public int getRightBorderColor()
    {
        return toApi(format.border.rightColor).getValue();
    }

    public void setRightBorderColor(Color2 color) throws InvalidArgumentException
    {
        format.border.rightColor = fromApi(color);
        changed |= RIGHT_COLOR;
    }

    public short getHorizontalInsideBorder()
    {
        return (short) horizontalInside;
    }

    public void setHorizontalInsideBorder(short style) throws InvalidArgumentException
    {
        // Kept outside format; change uses it for the top and bottom of cells that are not on the
        // range's top or bottom edge.
        horizontalInside = checkBorder(style);
        changed |= HINSIDE;
    }

    public int getHorizontalInsideBorderColor()
    {
        return toApi(horizontalInsideColor).getValue();
    }

    public void setHorizontalInsideBorderColor(Color2 color)
    {
        horizontalInsideColor = fromApi(color);
        changed |= HINSIDE_COLOR;
    }

    public short getVerticalInsideBorder()
    {
        return (short) verticalInside;
    }

    public void setVerticalInsideBorder(short style) throws InvalidArgumentException
    {
        // change uses it for the left and right of cells that are not on the range's left or right
        // edge.
        verticalInside = checkBorder(style);
        changed |= VINSIDE;
    }

    public int getVerticalInsideBorderColor()
    {
        return toApi(verticalInsideColor).getValue();
    }

    public void setVerticalInsideBorderColor(Color2 color) throws InvalidArgumentException
    {
        verticalInsideColor = fromApi(color);
        changed |= VINSIDE_COLOR;
    }

    /** Border line styles run from 0 (none) to 13 (slanted dash-dot). */
    private static int checkBorder(short style) throws InvalidArgumentException
    {
        if (style < 0 || style > 13)
            throw new InvalidArgumentException("InvalidArgument");
        return style;
    }

    /** API colors are 0x00BBGGRR; a ColorRef holds 0xRRGGBB. */
    private static int swapRedBlue(int c)
    {
        // Swaps the low and high bytes and keeps the middle one, e.g. 0x0000FF becomes 0xFF0000;
        // bits above 23 are dropped.
        return (c & 0xFF) << 16 | c & 0xFF00 | (c >> 16) & 0xFF;
    }

    private static Color2 toApi(ColorRef c)
    {
        // A null color reads as 0; both values of the Color2 get the same swapped value.
        int value = swapRedBlue(c == null ? 0 : c.getRgb());
        return new Color2(value, value);
    }

    /** The palette entry nearest the color, holding the exact color. */
    private static ColorRef fromApi(Color2 color)
    {
        // Searches palette entries 8 to 63 by squared RGB distance; with strict less-than, the
        // first of equally near entries wins, and an exact match has distance 0.
        int rgb = swapRedBlue(color.getValue()) & 0xFFFFFF;
        int best = 8;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 8; i < 64; i++)
        {
            int p = ColorRef.defaultRgb(i);
            long dr = ((p >> 16) & 0xFF) - ((rgb >> 16) & 0xFF), dg = ((p >> 8) & 0xFF) - ((rgb >> 8) & 0xFF),
                    db = (p & 0xFF) - (rgb & 0xFF);
            long d = dr * dr + dg * dg + db * db;
            if (d < bestDistance)
            {
                bestDistance = d;
                best = i;
            }
        }
        // The index is the nearest palette entry, but the RGB is the exact color asked for.
        return new ColorRef(best, rgb);
    }

    /** The font part: its underline kind. */
    public class Font
    {
        public FontFormat2.Alignment getUnderline()
        {
            // Values other than 0, 1 and 2 are wrapped in a new Alignment rather than mapped to a
            // constant.
            if (underlineStyle == 0)
                return FontFormat2.UNDERLINE_NONE;
            return underlineStyle == 1 ? FontFormat2.UNDERLINE_SINGLE
                    : underlineStyle == 2 ? FontFormat2.UNDERLINE_DOUBLE : new FontFormat2.Alignment(underlineStyle);
        }

        public void setUnderline(FontFormat2.Alignment style)
        {
            // Any nonzero value turns the font's underline flag on, and 0 turns it off.
            underlineStyle = style.getValue();
            font.underline = underlineStyle != 0;
            changed |= FONT_UNDERLINE;
        }
    }

    /** The alignment part: shrink to fit and indent. */
    public class Alignment
    {
        public boolean isShrinkToFit()
        {
            return format.shrinkToFit;
        }

        public void setShrinkToFit(boolean shrink)
        {
            format.shrinkToFit = shrink;
            changed |= SHRINK;
        }

        public int getIndent()
        {
            return format.indent;
        }

        public void setIndent(int indent)
        {
            // Clamped to 0 to 15 with no exception, e.g. 20 becomes 15 and -3 becomes 0.
            format.indent = (short) Math.max(0, Math.min(indent, 15));
            changed |= INDENT;
        }
    }

    /** The number format part, as a format code. */
    /** Sets the number format that apply puts on the range; the other parts stay as they are. */
    public void setNumFormat(NumFormat nf)
    {
        format.numberFormat = nf;
        changed |= NUMBER;
    }

    public class NumberFormat
    {
        public String getFormatString()
        {
            NumFormat nf = format.numberFormat;
            // An empty string when no number format is set.
            if (nf == null)
                return "";
            com.selnotia.util.Workbook context = book.getContext();
            CharBuffer out = new CharBuffer();
            nf.write(context, out, context.getFormatById(0x60000000));
            return out.toString();
        }

        /** Sets the format code; the book keeps one format for each code. */
        public void setFormatString(String code) throws InvalidArgumentException
        {
            com.selnotia.util.Workbook context = book.getContext();
            CharBuffer text = new CharBuffer();
            text.set(code);
            NumFormat nf = new NumFormat(book.getFormatCount(), false);
            // On a failed parse this throws before format or changed is touched.
            if (!nf.parse(context, text, null, context.getFormatById(0x60000000)))
                throw new InvalidArgumentException("InvalidFormat");
            // The parsed format is swapped for the one findFormat returns, so a code the book
            // already has reuses that format.
            format.numberFormat = book.findFormat(nf);
            changed |= NUMBER;
        }
    }
}
