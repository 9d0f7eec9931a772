package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.selnotia.ss.ChartModel;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;

/** A chart written as an image file by its component. */
class ChartComponentTest
{
	@Test
	void aColumnChartIsWrittenAsAPngOfTheComponentsSize() throws Exception
	{
		Workbook book = new Workbook();
		book.initDefaults();
		WorksheetImpl sheet = book.getSheetAt(0);
		for (int r = 0; r < 3; r++)
			sheet.setNumber(r, 0, 10 * (r + 1));
		ChartModel chart = (ChartModel) sheet.addGRObject((short) 4, 2, 0, 8, 12).getShape();
		chart.getChartSource().chart.setType((short) 0, false, true);
		chart.setLinkRange("A1:A3", false);

		ChartComponent component = ChartComponent.create(chart.getChartSource().getRoot(), 320, 240);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		component.write("png", null, out, 96, 96);

		BufferedImage image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(320, image.getWidth());
		assertEquals(240, image.getHeight());
		int filled = 0;
		for (int y = 0; y < image.getHeight(); y++)
			for (int x = 0; x < image.getWidth(); x++)
				if ((image.getRGB(x, y) & 0xFFFFFF) == 0x9999FF)
					filled++;
		assertTrue(filled > 300, "column pixels: " + filled);
		assertEquals(100, ChartScale.computeScale(component));
	}
}
