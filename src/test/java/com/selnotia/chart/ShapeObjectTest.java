/*
 * Checks where a ShapeObject label is placed against its point, and how a manual move is stored in
 * the sheet's render options and applied again. The painter is sized and given font metrics from a
 * real image graphics context before ChartMetrics reads it, because the label's style and unit
 * size come from those metrics. The owner is a stub with alignment 5, default alignment 0 and a
 * fixed layout.
 */
package com.selnotia.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.selnotia.format.FontFormat;
import com.selnotia.render.CanvasContext;
import com.selnotia.util.LayoutInfo;
import com.selnotia.util.LockingContext;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class ShapeObjectTest {

    @Test
    void aLabelStandsAboveItsPointAndKeepsItsMoveInThousandthsOfAUnit() {
        ChartModel chart = new ChartModel(new FontFormat((LockingContext) null));
        DataSource source = new DataSource(chart, null);
        ChartPainter painter = source.getPainter();
        painter.setBounds(0, 0, 400, 300);
        CanvasContext canvas = new CanvasContext(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB).createGraphics());
        painter.loadMetrics(canvas);
        ChartMetrics metrics = new ChartMetrics();
        metrics.update(painter);
        ShapeObject label = new ShapeObject(painter, new LabelStyle(metrics, chart.getOptions()));
        label.setBounds(0, 0, 40, 20);
        label.bindOwner(new ShapeOwner() {
            public Placement getPlacement() {
                return new Placement() {
                    public short getAlign() {
                        return 5;
                    }

                    public short getDefaultAlign() {
                        return 0;
                    }
                };
            }

            public boolean isShown() {
                return true;
            }

            public SheetModel getSheetView() {
                return chart.getSheetModel();
            }

            public LayoutInfo getLayout(ChartHost view) {
                return new LayoutInfo((short) 0, 100, 100);
            }
        }, true);

        // Placed at (100, 100) with the last argument 4, the 40-by-20 label is centred across the
        // point, 100 - 40 / 2 = 80, and its bottom sits the painter's gapY plus 4 above the point.
        label.placeAt(canvas, 100, 100, 4);
        assertEquals(80, label.left);
        assertEquals(100 - 20 - painter.gapY - 4, label.top);

        // moved 3 units right of where it was placed, the move is kept as 3000 thousandths
        chart.getSheetModel().getRenderOptions().setOffset(0, 0);
        chart.getSheetModel().getRenderOptions().setAuto(false);
        // offsetX holds the placed position, so storeOffset measures the move as 3 units of unitX
        // and keeps it as 3 * 1000 = 3000 thousandths.
        label.offsetX = label.left;
        label.left += 3 * metrics.getUnitSize().unitX;
        label.storeOffset(chart.getSheetModel().getRenderOptions());
        assertEquals(3000, chart.getSheetModel().getRenderOptions().getOffset().dx);
        // With the label back at offsetX, applyOffset moves it by the same 3 units again.
        label.left = label.offsetX;
        label.applyOffset(chart.getSheetModel().getRenderOptions());
        assertEquals(label.offsetX + 3 * metrics.getUnitSize().unitX, label.left);
    }
}
