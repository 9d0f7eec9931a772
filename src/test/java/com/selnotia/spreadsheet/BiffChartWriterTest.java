/*
 * Checks the binary records BiffChartWriter produces for a chart model. write runs the chart
 * writer inside a sheet writer on an in-memory Workbook stream and splits only the bytes it added
 * into records. Each test then counts record types, or compares record data with bytes it
 * supplied. The helpers are static and share no state.
 */
package com.selnotia.spreadsheet;

import com.selnotia.chart.ChartConfig;
import com.selnotia.chart.ChartFormat;
import com.selnotia.chart.ChartSeries;
import com.selnotia.ss.ChartModel;
import com.selnotia.ss.SheetBiffWriter;
import com.selnotia.ss.Workbook;
import com.selnotia.storage.CompoundStorage;
import com.selnotia.storage.StorageStream;
import com.selnotia.util.ValueGrid;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class BiffChartWriterTest {

    /** Writes the chart of shape through a sheet writer and gives the records as {type, offset, length}. */
    private static List<int[]> write(ChartModel shape, byte[][] out) throws Exception {
        Workbook book = new Workbook();
        CompoundStorage storage = new CompoundStorage(new ByteArrayOutputStream());
        StorageStream stream = storage.createStream("Workbook", CompoundStorage.READ_WRITE);
        SheetBiffWriter writer = new SheetBiffWriter(book, storage, stream, true, true, null, (short) 0);
        // Only the bytes between the positions before and after the chart writer runs are read
        // back. out[0] hands them to the caller, because the returned list carries only offsets
        // into them.
        int start = writer.getPosition();
        new BiffChartWriter(shape, writer, false).write();
        int end = writer.getPosition();
        byte[] data = new byte[end - start];
        stream.seek(start);
        stream.read(data, 0, data.length);
        out[0] = data;
        List<int[]> records = new ArrayList<int[]>();
        // Each record is a four-byte header, a little-endian type and then a little-endian data
        // length, followed by that many data bytes. For a record of type 0x1003 with length 8 at
        // pos 0, the entry is {0x1003, 4, 8} and the next header is read at 12. A tail shorter
        // than a header is ignored.
        for (int pos = 0; pos + 4 <= data.length;) {
            int type = (data[pos] & 0xFF) | (data[pos + 1] & 0xFF) << 8;
            int len = (data[pos + 2] & 0xFF) | (data[pos + 3] & 0xFF) << 8;
            records.add(new int[] { type, pos + 4, len });
            pos += 4 + len;
        }
        return records;
    }

    private static int count(List<int[]> records, int type) {
        int n = 0;
        for (int[] r : records)
            if (r[0] == type)
                n++;
        return n;
    }

    @Test
    void columnChartIsAChartSubstreamWithItsSeriesAndCachedValues() throws Exception {
        // One chart format with one series of three points, whose values 1.5, 2.5 and 3.5 are set
        // on link 1 of a series added to the chart book.
        ChartModel shape = new ChartModel(null);
        ChartSource source = shape.getChartSource();
        ChartConfig plot = source.chart.plot;
        ChartFormat columns = plot.addChartFormat(0, 0);
        ChartSeries series = plot.addSeries(columns);
        series.setPointCount(3);
        ValueGrid values = new ValueGrid();
        values.resize(1, 3);
        for (int r = 0; r < 3; r++)
            values.cells[0][r].setNumber(r + 1.5);
        source.ensureChartBook().addSeries().getLink(1).data.setValues(values);

        byte[][] data = new byte[1][];
        List<int[]> records = write(shape, data);
        // The first record must have type 0x0809 and carry 0x0020 in the two-byte word at offset 2
        // of its data. The last record must have type 0x000A.
        int[] bof = records.get(0);
        assertEquals(0x0809, bof[0]);
        assertEquals(0x0020, (data[0][bof[1] + 2] & 0xFF) | (data[0][bof[1] + 3] & 0xFF) << 8);
        assertEquals(0x000A, records.get(records.size() - 1)[0]);
        assertEquals(1, count(records, 0x1003));
        assertEquals(1, count(records, 0x1017));
        // Three 0x0203 records, one per point, and records of types 0x1033 and 0x1034 in equal
        // numbers.
        assertEquals(3, count(records, 0x0203));
        assertEquals(count(records, 0x1033), count(records, 0x1034));
    }

    @Test
    void chartWithoutChartGroupsWritesNoAxes() throws Exception {
        ChartModel shape = new ChartModel(null);
        plotOf(shape).addChartFormat(6, 0);
        List<int[]> records = write(shape, new byte[1][]);
        assertEquals(0, count(records, 0x101D));
        assertEquals(1, count(records, 0x1019));
    }

    @Test
    void aGradientReadFromXlsIsWrittenBackAsItsGelFrame() throws Exception {
        ChartModel shape = new ChartModel(null);
        plotOf(shape).addChartFormat(0, 0);
        // an OfficeArt property table: fillType 7 (a linear gradient) and fillAngle 90 degrees
        byte[] gradient = { 0x23, 0x00, 0x0B, (byte) 0xF0, 12, 0, 0, 0, (byte) 0x80, 0x01, 7, 0, 0, 0, (byte) 0x8B, 0x01, 0, 0, 90, 0 };
        // The gradient bytes are stored as given on the plot frame's fill. Exactly one 0x1066
        // record must then carry data equal to them byte for byte.
        plotOf(shape).frame.fill.setGradient(gradient);
        byte[][] data = new byte[1][];
        int found = 0;
        for (int[] r : write(shape, data))
            if (r[0] == 0x1066 && java.util.Arrays.equals(gradient, java.util.Arrays.copyOfRange(data[0], r[1], r[1] + r[2])))
                found++;
        assertEquals(1, found);
        // a part of a fill split over several records is not written on its own
        plotOf(shape).frame.fill.setGradient(java.util.Arrays.copyOfRange(gradient, 8, 20));
        assertEquals(0, count(write(shape, data), 0x1066));
    }

    private static ChartConfig plotOf(ChartModel shape) {
        return shape.getChartSource().chart.plot;
    }
}
