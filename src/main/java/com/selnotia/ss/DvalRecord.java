/*
 * Holds the option flags and the validation count, and writes them as one record in a fixed field
 * order.
 */
package com.selnotia.ss;

/**
 * The record that heads the data validations of a sheet (DVAL): its option flags, no drop-down
 * object yet, and the number of validation records that follow it.
 */
public class DvalRecord {
    private short options;
    private int count;

    /** the option flags: 1 window closed, 2 window pinned, 4 cached */
    public void setOptions(short options) {
        this.options = options;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void write(RecordWriter out) throws Exception {
        // The field order is fixed by the record layout, and the count of validation records comes
        // last.
        out.beginRecord(0x1B2);
        out.writeShort(options);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(-1);
        out.writeInt(count);
        out.endRecord();
    }
}
