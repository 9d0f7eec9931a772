/*
 * Keeps a cell's optional text runs and format state. A null state means the book's defaultText
 * applies, reached through getEffectiveText and getEffectiveFormat. getTextState and ensureFormat
 * create own states seeded from the defaults. When sheetCell is set the object is linked and works
 * through that shared book; otherwise cellRef supplies the book, source and written cell. commit
 * reads a record sink into format then text and drops own state equal to the defaults. appendLabel
 * builds a display label from the format's flags.
 */
package com.selnotia.model;

import com.selnotia.util.CopyHelper;
import com.selnotia.util.ComplexCell;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.NumFormat;
import com.selnotia.util.SharedConst;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.UpdateContext;
import com.selnotia.util.Workbook;

/**
 *  Text and format of a cell; where none is set, the book's defaults are used
 *  (see getEffectiveText and getEffectiveFormat).
 */
public class CellText extends MutableConst {

    // props:
    private TextRuns textState;
    /**
     * When null, readers fall back to the book default through getEffectiveFormat.
     */
    private FormatState formatState;

    // shared refs:
    SheetBook sheetCell;
    /**
     * isLinked tests sheetCell, and cellRef is the one used when sheetCell is null.
     */
    CellRef cellRef;

    public Boolean dirty;

    /**
     * Fragments are added to the format state's text string, not to the text runs.
     */
    private final class TextAppender extends TextState.Base implements TextCallback {
        final CellText text;
        private boolean started = true;

        @Override
        public void append( String fragment) {
            // ensureFormat runs first so that appends write to this cell's own format and never to
            // the book default.
            final FormatState format = CellText.this.ensureFormat();

            String prefix = format.text;
            // A missing text counts as empty, so the first fragment becomes the whole text.
            if( prefix == null)
                prefix = "";
            format.setText( prefix + fragment, false);
        }

        @Override
        public void appendRaw( String fragment) {
            append( fragment);
        }

        @Override
        public String plainText() {
            // Empty effective text gives null rather than an empty string.
            if( isEmptyText())
                return null;

            FormatState format = CellText.this.getEffectiveFormat();
            return format.getText();
        }

        public boolean isEmptyText() {
            return CellText.this.getEffectiveFormat().isTextEmpty();
        }

        private TextAppender(CallbackSpec cx, boolean isAppending) { // appending or replacing
            // Appending starts from this cell's own text state, created if needed. Replacing
            // starts from the effective text, which may be the book default.
            super(  isAppending? CellText.this.getTextState(): CellText.this.getEffectiveText(), cx);
            text = CellText.this;
        }
        private TextAppender( CallbackSpec cx) {
            this( cx, false);
        }
    }

    public CellText( Worksheet sheet) {
        // Both states are created empty here, not copied from any default.
        textState = new TextRuns( sheet, (short) 0);
        formatState = new FormatState( this);
    }

    CellText( SheetBook sharedBook) {
        // A cell built from a shared book is linked.
        this( sharedBook.getWorksheet());
        sheetCell = sharedBook;
    }

    CellText( CellRef ownerCell) {
        // No states are created here, so reads fall back to the book defaults until something is
        // set.
        cellRef = ownerCell;
    }


    /**
     * Copying constructor
     */
    protected CellText( CellText source, CopyContext owner) {
        super( source, owner);
    }

    @Override
    public Mutable newInstance( CopyContext owner) {
        return new CellText( this, owner);
    }

    /**
     * Used to copy state
     * @param origin  source of cell state
     * @param poolKey copy context
     */
    @Override
    public void copy( Const origin, CopyContext poolKey) {
        final CellText source = (CellText) origin;
        // The text and format states are copied through the copy context, and the shared
        // references are then resolved through the same context after the base copy.
        textState = (TextRuns) CopyHelper.copyOf((Const) source.textState, poolKey);
        formatState = (FormatState) CopyHelper.copyOf(source.formatState, poolKey);

        super.copy( origin, poolKey);

        sheetCell = (SheetBook) CopyHelper.resolve( (SharedConst) source.sheetCell, poolKey);   cellRef = (CellRef) CopyHelper.resolve( (SharedConst) source.cellRef, poolKey);
    }

    public void resetAll() { // to empty
        // After a reset both states are null, so every read returns the book defaults.
        clearText();
        clearFormat();
    }

    public void clearText() {
        textState = null;
    }

    public void clearFormat() {
        formatState = null;
    }

    public TextState getTextState() {
        if( ! hasText()) {
            // The new state is seeded from the default's own textState field, not from its
            // effective text.
            textState = new TextRuns( getOwnerSheet(), (short) 0);
            textState.copyFrom( getBook().defaultText.textState);
        }

        return textState;
    }
    public FormatState getFormat() {
        return ensureFormat();
    }

    public FormatState ensureFormat() {
        if( ! hasFormat()) {
            formatState = new FormatState( this);
            formatState.copyFrom( getBook().defaultText.formatState);
        }

        return formatState;
    }

    public final boolean hasText() {
        return textState != null;
    }

    public final boolean hasFormat() {
        return formatState != null;
    }

    public void applyToAll() {
        if( isLinked()) {
            // Pending state is flushed before each cell of the shared book is reset, from the last
            // index down to 0.
            flushPending();

            for( int j = sheetCell.cellCount(); j-- > 0;)
               sheetCell.cellAt( j).text.resetAll();
        }
        else
            resetAll();
        onUpdate();
    }

    public TextState getText() {
        return getEffectiveText();
    }

    public TextState getEffectiveText() {
        // The default's own effective text is used, so the fallback goes down the chain of
        // defaults.
        return hasText()? textState: getBook().defaultText.getEffectiveText();
    }

    public FormatState getFormatOrDefault() {
        return getEffectiveFormat();
    }

    public FormatState getEffectiveFormat() {
        return hasFormat()? formatState: getBook().defaultText.getEffectiveFormat();
    }

    public SheetBook getBook() {
        // A linked cell takes its book from sheetCell, any other from cellRef's book.
        return isLinked()? sheetCell: cellRef.book;
    }

    /**
     * @return the book's default flags
     */
    public short getDefaultFlags() {
        return getBook().defaultFlags();
    }

    /**
     * Factory method - creates a record sink and writes this cell to it
     *
     * @return the record sink
     */
    public RecordSink createRecord() {
        RecordSink sink = new RecordSink( getOwnerSheet());
        writeRecord( sink);
        return sink;
    }

    /**
     * Flushes pending text and format state
     */
    public void flushPending() {
        // Only states that exist are flushed, and defaults are never touched.
        if( hasText())
            textState.flush( true, true);
        if( hasFormat())
            formatState.flush();
    }

    public void assign( CellText source) {
        // Presence is mirrored, so a source relying on defaults clears this cell's state instead
        // of copying the default into it.
        if( source.hasText())
            getTextState().copyFrom( source.textState);
        else
            clearText();
        if( source.hasFormat())
            ensureFormat().copyFrom( source.formatState);
        else
            clearFormat();
    }

        /**
     * @return true if any flags are set
     */
    public boolean hasFlags() {
        // The effective format is read, so a cell without its own format reports the default's
        // flags.
        return getEffectiveFormat().flags != 0;
    }

    public void commit( RecordSink sink) throws InvalidArgumentException {
        // The sink is reset before this cell commits format and then text. In linked mode each
        // cell of the shared book with its own state then commits too, from last to first.
        sink.reset();
        commitAll( sink);
        if( isLinked()) {
            for( int j = sheetCell.cellCount(); j-- > 0;) {
                CellText cellText = sheetCell.cellAt( j).text;
                if( cellText.hasFormat())
                    cellText.commitFormat( sink);
                if( cellText.hasText())
                    cellText.commitText( sink);
            }
        }
        onUpdate();
    }

    public CharBuffer appendLabel( CharBuffer buffer) {
        // A non-empty own text is used as the label as it stands. Otherwise the label is built
        // from the effective format's flags.
        if( hasFormat() && ! formatState.isTextEmpty())
            buffer.append( formatState.text);
        else {
            FormatState format = getEffectiveFormat();
            String separator = format.separator;
            short flags = format.flags;
            // flags == 10 is bits 2 and 8 with no separator: prefix, a CRLF line break, then the
            // formatted value, with no separator between.
            if( separator == null && flags == 10) {
                appendPrefix( buffer);
                buffer.appendRaw( "\r\n");
                CharBuffer part = getOwnerSheet().getScratchBuffer();
                appendFormatted( part);
                buffer.appendBuffer( part);
            }
            else {
                // Each set bit from 1 to 0x10 appends its part followed by the separator, which
                // defaults to ", ".
                String s = separator != null? separator: ", ";
                if( (flags & 1) != 0) {
                    appendRun( buffer);
                    buffer.appendRaw( s);
                }
                if( (flags & 2) != 0) {
                    CharBuffer part = getOwnerSheet().getScratchBuffer();
                    appendPrefix( part);
                    buffer.appendBuffer( part);
                    buffer.appendRaw( s);
                }
                if( (flags & 4) != 0) {
                    CharBuffer part = getOwnerSheet().getScratchBuffer();
                    appendCell( cellValueFor( (short) 0), part);
                    buffer.appendBuffer( part);
                    buffer.appendRaw( s);
                }
                if( (flags & 8) != 0) {
                    CharBuffer part = getOwnerSheet().getScratchBuffer();
                    appendFormatted( part);
                    buffer.appendBuffer( part);
                    buffer.appendRaw( s);
                }
                if( (flags & 0x10) != 0) {
                    CharBuffer part = getOwnerSheet().getScratchBuffer();
                    appendCell( cellValueFor( (short) 2), part);
                    buffer.appendBuffer( part);
                    buffer.appendRaw( s);
                }
                // drop the trailing separator
                int length = s.length();
                // Example: flags 3 with no separator gives "title, prefix, ", and the last two
                // characters are removed. The length check keeps the delete inside the buffer.
                if( (flags & 0x1F) != 0 && buffer.length >= length)
                    buffer.delete( buffer.length - length, buffer.length);
            }
        }
        return buffer;
    }

    void applyUpdate( UpdateContext context) {
        // Update, measure, layout and metrics work only on the cell's own text runs, never on
        // defaults.
        if( hasText())
            textState.applyUpdate( context);
    }

    void updateMeasure() {
        if( hasText())
            textState.measure();
    }

    void updateLayout() {
        if( hasText())
            textState.layout();
    }

    void updateMetrics() {
        if( hasText())
            textState.recalcMetrics();
    }

    public Worksheet getOwnerSheet() {
        // Without own text, the sheet comes from the book.
        return hasText()? textState.sheet: getBook().getWorksheet();
    }

    SheetStore getBookInfo() {
        return getOwnerSheet().sheetStore;
    }

    CellSource getSource() {
        return isLinked()? sheetCell.getSource(): cellRef.getSource();
    }

    void onUpdate() {
    }

    void writeBody( RecordSink sink) {
        try {
            // An InvalidArgumentException from this write is caught and dropped.
            if( isLinked())
                sheetCell.writeTo( sink);
            else {
                sink.info.setFormat( getEffectiveFormat());
                // The TEXT flag is true when the cell has no own text or its own metrics are the
                // default ones.
                sink.info.setFlag( SizeInfo.TEXT, hasText()?  textState.metrics.isDefault(): true);
            }
        } catch (InvalidArgumentException ignored) {
        }
    }

    final boolean isLinked() {
        return sheetCell != null;
    }

    private void writeRecord( RecordSink sink) {
        // The order is effective text, then header and entry keyed by the effective format flags,
        // then the body.
        TextState text = getEffectiveText();
        text.writeTo( sink);

        CellRef cell = isLinked()? sheetCell.getCellRef(): cellRef;
        FormatState format = getEffectiveFormat();

        sink.add( cell.headerFor( format.flags));
        sink.add( cell.entryFor( format.flags));

        writeBody( sink);
    }

    void commitFormat( RecordSink sink) {
        // The format is created if absent before the sink is read into it.
        FormatState stateContext = ensureFormat();
        sink.info.readFormat( stateContext);

        // With flags, an unlinked cell drops a format equal to the book default. Without flags, a
        // linked cell only flushes, while an unlinked one clears both text and format.
        if( hasFlags()) {
            if( ! isLinked()) {
                final boolean proxy = stateContext.sameAs( getBook().defaultText.getEffectiveFormat());
                if( proxy) // same as the book's default, so no own format is kept
                    clearFormat();
            }
        }
        else {
            if( isLinked())
                flushPending();
            else
                resetAll();
        }
    }
    
    private void commitText( RecordSink sink) {
        // This runs after commitFormat, whose flags it checks and whose reset may already have
        // cleared the text.
        if( hasFlags()) {
            TextState runs = getTextState();
            runs.readFrom( sink);

            // An unlinked cell whose runs equal the book default drops its own text.
            if( ! isLinked()) {
                boolean proxy = runs.sameAs( getBook().defaultText.getEffectiveText());
                if( proxy)
                    clearText();
            }
        }
    }

    private void commitAll( RecordSink sink) {
        commitFormat( sink);
        commitText( sink);
    }

    // applies a format update; the text switches to the sheet's formatter when the format requires it
    void updateRange( short orStyle, short updateAlign, boolean isCompose) {
        // usesSheetFormat is only ever set to true here, never cleared.
        if(  hasFormat())
            formatState.update( orStyle, updateAlign, isCompose);
        if(  hasText() && getEffectiveFormat().needsRelayout()) {
            textState.usesSheetFormat = true;
        }
    }

    private void appendFormatted( CharBuffer fragment) {
        Worksheet sheet = getOwnerSheet();
        TextState text = getEffectiveText();
        NumFormat formatter;
        boolean values;

        // The sheet's default format is used with values set to true. Otherwise the text's own
        // formatter writes its code into the fragment first, and values records whether that
        // matches the sheet's format name.
        if( text.usesSheetFormat) {
            formatter = sheet.getDefaultFormat();
            values = true;
        } else {
            formatter = text.formatter;

            Workbook book = sheet.getContext();
            formatter.appendCode( book, book.getFormatFactory(), fragment);
            values = fragment.matches( sheet.getFormatName());
        }

        sheet.applyFormat( cellValueFor( (isLinked()? sheetCell.getCellRef(): cellRef).valueRef( values)), formatter, fragment);
    } //appendFormatted

    private void appendRun( CharBuffer buffer) {
        getBook().appendTitle(  buffer);
    }

    private void appendPrefix( CharBuffer fragment) {
        // If sheet 0's range is empty, the cell value for key 1 is used. If the book has an other
        // group and this is its last cell, the text is "Other". Otherwise the cell at row 0 of the
        // range, in this cell's index column, is used.
        DataRange range = getBookInfo().getSheet( 0);
        CellRef cell = isLinked()? sheetCell.getCellRef(): cellRef;
        if( range.isEmpty())
            appendCell( cellValueFor( (short) 1), fragment);
        else if( getBookInfo().hasOtherGroup() && cell.index() == cell.book.cellCount() - 1)
            fragment.append( "Other");
        else
            appendCell( range.cells.cellAt( 0, cell.index()), fragment);
    } //appendPrefix

    private void appendCell( ComplexCell source, CharBuffer fragment) {
        // Flag 8 makes the sheet format the value with a null formatter.
        if( (getEffectiveFormat().flags & 8) != 0)
            getOwnerSheet().applyFormat( source, null, fragment);
        else {
            TextState text = getEffectiveText();
            getOwnerSheet().applyFormat( source, text.usesSheetFormat? null: text.formatter, fragment);
        }
    } //appendCell

    private ComplexCell cellValueFor( short key) {
        NumericValue extValue = (isLinked()? sheetCell.getCellRef(): cellRef).valueAt( key);
        ComplexCell operand;
        // An empty value in a book of kind 1 is shown as the number 0.0 instead.
        if( extValue.isEmpty() && getBookInfo().kind() == 1)
            operand = getOwnerSheet().getNumberCell( 0.0);
        else
            operand = extValue.getValue();
        return operand;
    } //cellValueFor

    public FontInfo getFontInfo() {
        return getBookInfo().fontInfo;
    }

    public void setAlignment(short alignment) {
        ensureFormat().alignment = alignment;
    }

    public void setText( String text) {
        // This sets the format's separator used by appendLabel, not the text.
        ensureFormat().separator = text;
    }

    public void addFlags( short flags) {
        // The flags are ORed in, so existing bits are kept.
        ensureFormat().flags |= flags;
    }

    public TextCallback createCallback( CallbackSpec spec) {
        // The callback is created in replace mode, starting from the effective text.
        return new TextAppender( spec);
    }
} //CellText class
