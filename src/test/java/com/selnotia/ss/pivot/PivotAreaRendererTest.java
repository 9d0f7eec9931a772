package com.selnotia.ss.pivot;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnotia.SheetPanel;
import com.selnotia.spreadsheet.SheetPainter;
import com.selnotia.ss.Selection;
import com.selnotia.ss.WorksheetImpl;

import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** A sheet panel showing a pivot table outlines the table's empty areas while its active cell is in the table. */
class PivotAreaRendererTest
{
	@Test
	void theEmptyAreasOfAPivotTableShowWhileItsCellIsActive() throws Exception
	{
		SheetPanel panel = new SheetPanel();
		SheetPainter engine = panel.getEngine();
		WorksheetImpl sheet = engine.getCurrentSheet();
		String[][] rows = { { "Region", "Amount" }, { "East", "10" }, { "West", "20" } };
		for (int r = 0; r < rows.length; r++)
			for (int c = 0; c < 2; c++)
				sheet.setText(r, c, rows[r][c]);
		PivotCache pivots = new BookPivotCache(engine.getBook());
		PivotDefinition def = pivots.createDefinition();
		def.getSource().setRange(sheet, 0, 0, rows.length - 1, 1);
		def.setDestination(sheet, 2, 4);
		FieldSet table = pivots.apply(def).getPivotRange();
		Selection sel = engine.getSelectionSet();
		sel.setActiveCell(30, 0);
		BufferedImage away = painted(panel);
		sel.setActiveCell(table.getArea().getFirstRow(), table.getArea().getFirstCol());
		BufferedImage in = painted(panel);
		int x0 = engine.getHeadingWidth(200) + engine.getColsWidth(sheet, 0, 3);
		assertTrue(inked(away, in, x0, away.getWidth()) > 100, "the areas from column E on are outlined");
		assertTrue(inked(away, in, 0, x0 - 1) == 0, "nothing is drawn left of the table");
	}

	private static BufferedImage painted(SheetPanel panel) throws Exception
	{
		BufferedImage image = new BufferedImage(500, 400, BufferedImage.TYPE_INT_RGB);
		panel.setSize(500, 400);
		panel.doLayout();
		java.awt.Graphics2D g = image.createGraphics();
		g.setClip(0, 0, 500, 400);
		SwingUtilities.invokeAndWait(() -> panel.paint(g));
		g.dispose();
		return image;
	}

	/** the pixels between x0 and x1 that are dark in b but not in a */
	private static int inked(BufferedImage a, BufferedImage b, int x0, int x1)
	{
		int n = 0;
		for (int y = 0; y < a.getHeight(); y++)
			for (int x = x0; x < x1; x++)
				if (dark(b.getRGB(x, y)) && !dark(a.getRGB(x, y)))
					n++;
		return n;
	}

	private static boolean dark(int rgb)
	{
		return (rgb >> 16 & 0xFF) < 100 && (rgb >> 8 & 0xFF) < 100 && (rgb & 0xFF) < 100;
	}
}
