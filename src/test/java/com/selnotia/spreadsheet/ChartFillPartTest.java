/*
 * Round-trips chart gradient fills and chart user shapes through xlsx packages built with the
 * ChartPartTest helpers. A chart package is written, and its parts are edited as text and swapped
 * in by withParts. The package is then read back with ChartPartTest.read, and the tests check the
 * model after reading and the parts after writing again. gradientChart feeds the first two tests.
 * The last test wires a user-shapes drawing and its picture into the package by hand.
 */
package com.selnotia.spreadsheet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.selnotia.chart.AreaFormat;
import com.selnotia.chart.ChartFormatRecord;
import com.selnotia.chart.ChartProperties;
import com.selnotia.format.Color2;
import com.selnotia.drawing.PictureData;
import com.selnotia.ss.ChartModel;
import com.selnotia.ss.WorksheetImpl;

/** Gradient fills of a chart and the shapes drawn over it, read from an xlsx package and written back. */
class ChartFillPartTest {

    private static final String CHART = "xl/charts/chart1.xml";

    /** The package with the parts given replaced or added, every other part as it was. */
    private static byte[] withParts(byte[] file, Map<String, byte[]> parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // left is a copy of parts, so the caller's map, which may be immutable as from Map.of, is
        // never changed. Each part that matches an existing entry is removed from left, and
        // whatever remains afterwards is appended as new entries, with existing entries keeping
        // their order.
        Map<String, byte[]> left = new LinkedHashMap<>(parts);
        try(ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(file)); ZipOutputStream zip = new ZipOutputStream(out)) {
            for(ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                byte[] data = in.readAllBytes();
                zip.putNextEntry(new ZipEntry(entry.getName()));
                zip.write(left.containsKey(entry.getName()) ? left.remove(entry.getName()) : data);
                zip.closeEntry();
            }
            for(Map.Entry<String, byte[]> part : left.entrySet()) {
                zip.putNextEntry(new ZipEntry(part.getKey()));
                zip.write(part.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static byte[] chartFile() throws Exception {
        // Writes the sales sheet with one chart of type 0, so the package has a chart part at
        // CHART.
        WorksheetImpl sheet = ChartPartTest.salesSheet();
        ChartPartTest.chartOf(sheet, (short) 0);
        return ChartPartTest.write(sheet.getBook());
    }

    private static String text(byte[] file, String part) throws Exception {
        byte[] data = ChartPartTest.partOf(file, part);
        assertNotNull(data, part);
        return new String(data, "UTF-8");
    }

    /** A chart read from a package whose plot area and first series are filled with a gradient from red to blue. */
    private static ChartModel gradientChart() throws Exception {
        byte[] file = chartFile();
        String gradient = "<c:spPr><a:gradFill rotWithShape=\"1\"><a:gsLst><a:gs pos=\"0\"><a:srgbClr val=\"FF0000\"/></a:gs>"
                + "<a:gs pos=\"100000\"><a:srgbClr val=\"0000FF\"/></a:gs></a:gsLst><a:lin ang=\"5400000\" scaled=\"0\"/></a:gradFill></c:spPr>";
        // The same fill is inserted twice: at the end of the plot area, and after the first
        // closing c:tx, which puts it on the first series. replaceFirst leaves every later series
        // without it.
        String part = text(file, CHART).replace("</c:plotArea>", gradient + "</c:plotArea>").replaceFirst("</c:tx>", "</c:tx>" + gradient);
        return ChartPartTest.read(withParts(file, Map.of(CHART, part.getBytes("UTF-8"))), 0).get(0);
    }

    @Test
    void aGradientFilledPlotAreaAndSeriesKeepTheirStopsAcrossXlsx() throws Exception {
        ChartModel chart = gradientChart();
        // The written part must keep the gradient's angle. On reading it, the plot frame fill and
        // the first series fill must both hold the red stop at 0 and the blue stop at 100000,
        // while series 1 has no gradient.
        byte[] again = ChartPartTest.write(chart.getSheet().getBook());
        assertTrue(text(again, CHART).contains("<a:lin ang=\"5400000\""));
        com.selnotia.chart.ChartModel model = ChartPartTest.read(again, 0).get(0).getChartSource().chart;
        for(AreaFormat fill : new AreaFormat[] {model.plot.frame.fill, model.plot.getSeries(0).style.fill}) {
            assertTrue(fill.getGradientXml().contains("<a:gs pos=\"0\"><a:srgbClr val=\"FF0000\"/></a:gs>"), fill.getGradientXml());
            assertTrue(fill.getGradientXml().contains("<a:gs pos=\"100000\"><a:srgbClr val=\"0000FF\"/></a:gs>"));
        }
        assertNull(model.plot.getSeries(1).style.fill.getGradientXml());
    }

    @Test
    void aPlotFormatSetBackAsItWasKeepsTheGradientAndAnotherFillReplacesIt() throws Exception {
        ChartModel chart = gradientChart();
        ChartProperties properties = chart.getChartProperties();
        AreaFormat fill = chart.getChartSource().chart.plot.frame.fill;
        // Setting back the plot model just obtained leaves the gradient in place. Changing the
        // fore colour to green and setting the model again clears it.
        properties.setPlotModel(properties.getPlotModel());
        assertNotNull(fill.getGradientXml());
        ChartFormatRecord format = properties.getPlotModel();
        format.getFill().setForeColor(new Color2(0x00FF00));
        properties.setPlotModel(format);
        assertNull(fill.getGradientXml());
    }

    @Test
    void shapesOverAChartAreWrittenBackWithTheirPictures() throws Exception {
        byte[] file = chartFile();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        // A relationships part with one relationship, whose Id, type suffix and Target are filled
        // in by String.format.
        String rels = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
                + "<Relationship Id=\"%s\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/%s\" Target=\"%s\"/></Relationships>";
        // The drawing anchors a text box reading Peak month and a picture whose blip names
        // relationship rId4, both placed by relative positions.
        String shapes = "<c:userShapes xmlns:c=\"http://schemas.openxmlformats.org/drawingml/2006/chart\" "
                + "xmlns:cdr=\"http://schemas.openxmlformats.org/drawingml/2006/chartDrawing\" xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" "
                + "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"><cdr:relSizeAnchor><cdr:from><cdr:x>0.1</cdr:x><cdr:y>0.1</cdr:y></cdr:from>"
                + "<cdr:to><cdr:x>0.4</cdr:x><cdr:y>0.3</cdr:y></cdr:to><cdr:sp><cdr:nvSpPr><cdr:cNvPr id=\"2\" name=\"Note\"/><cdr:cNvSpPr txBox=\"1\"/></cdr:nvSpPr>"
                + "<cdr:spPr><a:prstGeom prst=\"rect\"/></cdr:spPr><cdr:txBody><a:bodyPr/><a:p><a:r><a:t>Peak month</a:t></a:r></a:p></cdr:txBody></cdr:sp>"
                + "</cdr:relSizeAnchor><cdr:relSizeAnchor><cdr:from><cdr:x>0.5</cdr:x><cdr:y>0.5</cdr:y></cdr:from><cdr:to><cdr:x>0.6</cdr:x><cdr:y>0.6</cdr:y></cdr:to>"
                + "<cdr:pic><cdr:nvPicPr><cdr:cNvPr id=\"3\" name=\"Logo\"/><cdr:cNvPicPr/></cdr:nvPicPr><cdr:blipFill><a:blip r:embed=\"rId4\"/></cdr:blipFill>"
                + "<cdr:spPr><a:prstGeom prst=\"rect\"/></cdr:spPr></cdr:pic></cdr:relSizeAnchor></c:userShapes>";
        Map<String, byte[]> parts = new LinkedHashMap<>();
        // Five parts link up. The chart names rId7, the chart's rels point rId7 at drawing9.xml,
        // the drawing's rels point rId4 at image9.png, and that part holds a 2 by 2 PNG.
        parts.put(CHART, text(file, CHART).replace("</c:chartSpace>", "<c:userShapes r:id=\"rId7\"/></c:chartSpace>").getBytes("UTF-8"));
        parts.put("xl/charts/_rels/chart1.xml.rels", String.format(rels, "rId7", "chartUserShapes", "../drawings/drawing9.xml").getBytes("UTF-8"));
        parts.put("xl/drawings/drawing9.xml", shapes.getBytes("UTF-8"));
        parts.put("xl/drawings/_rels/drawing9.xml.rels", String.format(rels, "rId4", "image", "../media/image9.png").getBytes("UTF-8"));
        parts.put("xl/media/image9.png", png.toByteArray());
        ChartModel chart = ChartPartTest.read(withParts(file, parts), 0).get(0);

        byte[] again = ChartPartTest.write(chart.getSheet().getBook());
        assertTrue(text(again, CHART).contains("<c:userShapes r:id="));
        // The written part names may differ, so the test follows the relationships. The
        // user-shapes Target, relative to xl/charts, becomes a path under xl/, and the drawing's
        // rels are found by inserting _rels/ and appending .rels.
        String target = text(again, "xl/charts/_rels/chart1.xml.rels").replaceAll("(?s).*chartUserShapes\" Target=\"\\.\\./([^\"]+)\".*", "xl/$1");
        assertTrue(text(again, target).contains("Peak month"));
        // The image Target in the written drawing rels is expected as an absolute path. Stripping
        // its leading slash gives the part name, whose bytes must equal the PNG.
        String image = text(again, target.replace("drawings/", "drawings/_rels/") + ".rels").replaceAll("(?s).*Target=\"/([^\"]+)\".*", "$1");
        assertArrayEquals(png.toByteArray(), ChartPartTest.partOf(again, image));

        // After another read, the user-shapes XML is held among the chart's XML parts, and the
        // picture is stored in the worksheet's pictures under the key UserShaperId4.
        ChartModel back = ChartPartTest.read(again, 0).get(0);
        assertTrue(String.valueOf(back.getChartSource().chart.getXmlParts().get("c:userShapes")).contains("Peak month"));
        assertArrayEquals(png.toByteArray(), ((PictureData) back.getWorksheet().pictures.get("UserShaperId4")).getData());
    }
}
