/*
 * Models one chart series: a list of point references sized by resize, single-point format records
 * that a whole-series style wipes, an optional own chart type and marker size, its data source and
 * its default label text. copy mirrors another series point by point. writeTo emits the label
 * defaults into a RecordSink only while this object is still the book its store holds at its
 * index.
 */
package com.selnotia.model;

import com.selnotia.util.CharBuffer;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;
import com.selnotia.util.SharedConst;

import java.util.ArrayList;

/**
 * A series of a chart: its points, the formats given to single points, its own chart type and
 * marker size, its data source and the label defaults of its points.
 */
public class SheetBook extends MutableConst implements SharedConst {
    private final Worksheet sheet;
    private int index;
    private final ArrayList<CellRef> entries = new ArrayList<CellRef>();
    private final ArrayList<CellRecord> records = new ArrayList<CellRecord>();
    public final CellText defaultText;
    private final CellSource source = new CellSource();
    private ChartFormat style;
    /** The series' own chart type, -1 to follow its chart group. */
    private short type = -1;
    /**
     * Marker size; ownSize tells whether it was set explicitly, and the value is kept either way.
     */
    private int size = 5;
    private boolean ownType, ownSize;
    public boolean smoothed;

    public SheetBook(Worksheet sheet, int index) {
        this.sheet = sheet;
        this.index = index;
        this.defaultText = new CellText(sheet);
    }

    protected SheetBook(SheetBook source, CopyContext ctx) {
        super(source, ctx);
        sheet = source.sheet;
        index = source.index;
        defaultText = new CellText(sheet);
    }

    @Override
    public Mutable newInstance(CopyContext ctx) {
        return new SheetBook(this, ctx);
    }

    @Override
    public void copy(Const origin, CopyContext ctx) {
        super.copy(origin, ctx);
        SheetBook other = (SheetBook) origin;
        index = other.index;
        // The point lists are matched in length first, so that each point can copy its counterpart
        // at the same position.
        resize(other.cellCount());
        for (int j = 0; j < entries.size(); j++)
            entries.get(j).copy(other.entries.get(j), ctx);
        records.clear();
        // The record objects themselves are shared with the source; only the list is new.
        records.addAll(other.records);
        defaultText.assign(other.defaultText);
        source.set(other.source);
        style = other.style;
        type = other.type;
        size = other.size;
        ownType = other.ownType;
        ownSize = other.ownSize;
        smoothed = other.smoothed;
    }

    public Worksheet getWorksheet() {
        return sheet;
    }

    public int getIndex() {
        return index;
    }

    /** Gives the series count points, keeping the points it has. */
    void resize(int count) {
        // Points are removed and added only at the tail, so each new CellRef's position equals its
        // index; resizing from 3 to 5 adds points 3 and 4.
        while (entries.size() > count)
            entries.remove(entries.size() - 1);
        while (entries.size() < count)
            entries.add(new CellRef(this, entries.size()));
    }

    public int getEntryCount() {
        return entries.size();
    }

    public CellRef getEntry(int i) {
        return entries.get(i);
    }

    public int cellCount() {
        return entries.size();
    }

    public CellRef cellAt(int j) {
        return entries.get(j);
    }

    public int getRecordCount() {
        return records.size();
    }

    public CellRecord getRecord(int i) {
        return records.get(i);
    }

    /** Gives a single point a format of its own, replacing the one it had. */
    public void setPointFormat(int point, ChartFormat format) {
        // Walks backwards so that removals do not shift the indices still to visit; every record
        // of that point goes, whatever its kind.
        for (int i = records.size(); i-- > 0;)
            if (records.get(i).point == point)
                records.remove(i);
        CellRecord record = new CellRecord(CellRecord.FORMAT, index, point, (short) 0);
        record.format = format;
        records.add(record);
    }

    /** The format of the whole series; the points' own formats are dropped. */
    public void applyStyle(ChartFormat format) {
        style = format;
        records.clear();
    }

    public ChartFormat getStyle() {
        return style;
    }

    /** Sets the series' own chart type; without explicit the series follows its group again. */
    public void setType(short type, boolean explicit) {
        // A call that is not explicit stores -1 whatever type was passed, so the series follows
        // its group again.
        this.type = explicit ? type : -1;
        ownType = explicit;
    }

    public short getType() {
        return type;
    }

    public void setSize(int size, boolean explicit) {
        // Unlike setType, the size is stored even when the call is not explicit.
        this.size = size;
        ownSize = explicit;
    }

    public int getSize() {
        return size;
    }

    public boolean hasOwnType() {
        return ownType;
    }

    public boolean hasOwnSize() {
        return ownSize;
    }

    public short defaultFlags() {
        return defaultText.getEffectiveFormat().flags;
    }

    public CellSource getSource() {
        return source;
    }

    /** The series as a whole, as a point with index -1. */
    public CellRef getCellRef() {
        // A new object is made on each call, so two calls never return the same reference.
        return new CellRef(this, -1);
    }

    /** Appends the name of the series. */
    public void appendTitle(CharBuffer buffer) {
        buffer.appendBuffer(sheet.getSeries(index));
    }

    /** Writes the label defaults of the series to the sink. */
    public void writeTo(RecordSink sink) throws InvalidArgumentException {
        // The series must still sit at its own index in the store; a removed or moved series
        // throws instead of writing its defaults.
        if (index < 0 || index >= sheet.getSheetStore().getBookCount() || sheet.getSheetStore().getBook(index) != this)
            throw new InvalidArgumentException("InvalidState");
        // SizeInfo keeps its own copy of the effective format, and TEXT marks the label as using
        // the series default text.
        sink.info.setFormat(defaultText.getEffectiveFormat());
        sink.info.setFlag(SizeInfo.TEXT, true);
        sink.add(new CellRecord(CellRecord.HEADER, index, -1, defaultFlags()));
    }
}
