package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.selnotia.drawing.PictureObject;

/** The drawing of a WorkBook saved as .xlsb and read into a new WorkBook. */
class WorkBookXlsbDrawingTest
{
	@Test
	void pictureAndChartAreKeptInXlsb() throws Exception
	{
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(3, 3, BufferedImage.TYPE_INT_RGB), "png", png);
		WorkBook book = new WorkBook();
		book.setCSVString("m,u,v\nJan,1,2\nFeb,3,4");
		book.addPicture(1, 5, 4, 9, png.toByteArray());
		book.addChart(5, 1, 12, 20).setLinkRange("Sheet1!$A$1:$C$3", false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.writeXLSB(out); java.nio.file.Files.write(java.nio.file.Paths.get("/tmp/xd.xlsb"), out.toByteArray());
		WorkBook back = new WorkBook();
		back.readXLSB(new ByteArrayInputStream(out.toByteArray()));

		assertEquals(1, back.getPictureCount());
		assertArrayEquals(png.toByteArray(), ((PictureObject) back.getPictureShape(0).grObject.getShape()).getImage());
		assertEquals(1, back.getChartCount());
		assertEquals(book.getChart(0).getChartType(), back.getChart(0).getChartType());
		assertEquals(2, back.getChart(0).getSeriesCount());
	}
}
