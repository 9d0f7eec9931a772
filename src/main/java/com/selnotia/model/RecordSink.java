/*
 * Gathers a label's records in the order they are added, along with a SizeInfo for its size and
 * format part. reset empties both, so one sink can serve label after label. Writers add records,
 * and readers walk them by index or look one up by class.
 */
package com.selnotia.model;

import java.util.ArrayList;

/**
 * Collects the records that describe a chart label, in writing order, with the size and format
 * part in info.
 */
public class RecordSink {
    private final Worksheet sheet;
    private final ArrayList<Object> records = new ArrayList<Object>();
    public final SizeInfo info = new SizeInfo();

    public RecordSink(Worksheet sheet) {
        this.sheet = sheet;
    }

    public Worksheet getSheet() {
        return sheet;
    }

    public void reset() {
        records.clear();
        info.reset();
    }

    /** Adds a record; null records (a part the label does not have) are skipped. */
    public void add(Object record) {
        if (record != null)
            records.add(record);
    }

    public int size() {
        return records.size();
    }

    public Object get(int index) {
        return records.get(index);
    }

    /** The last record of the given class, or null. */
    public <T> T find(Class<T> type) {
        // Walks back from the end, so when several records match, the most recently added one
        // wins.
        for (int i = records.size(); i-- > 0;) {
            Object r = records.get(i);
            if (type.isInstance(r))
                return type.cast(r);
        }
        return null;
    }
}
