/*
 * Drives the WorkBook API end to end, and setText, setNumber and setFormula act on whichever sheet
 * setSheet last chose, so the order of the setSheet calls decides where values land. Each saved
 * file is loaded into a fresh WorkBook and read with explicit sheet indexes. The PNG and PDF come
 * from the original in-memory book, not from a reloaded copy.
 */
package com.selnotia.example;

import java.io.File;

import com.selnotia.ChartShape;
import com.selnotia.RangeStyle;
import com.selnotia.WorkBook;

/**
 * Fills a two-sheet book with text, numbers and formulas, styles a range, adds a chart, writes it
 * as xls, xlsx and CSV, reads each file back, and exports a range as PNG and the book as PDF.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		// The output folder is the first argument, or target/example when none is given; the
		// result of mkdirs is not checked.
		File dir = new File(args.length > 0 ? args[0] : "target/example");
		dir.mkdirs();

		WorkBook book = new WorkBook();
		book.setNumSheets(2);
		book.setSheetName(0, "Sales");
		book.setSheetName(1, "Summary");

		book.setSheet(0);
		book.setText(0, 0, "Region");
		book.setText(0, 1, "Sales");
		String[] regions = {"East", "West", "North", "South"};
		double[] sales = {120.5, 98.25, 143, 87.75};
		for (int i = 0; i < regions.length; i++)
		{
			book.setText(i + 1, 0, regions[i]);
			book.setNumber(i + 1, 1, sales[i]);
		}
		book.setText(5, 0, "Total");
		// Rows and columns are 0-based, so row 5, column 1 is B6, and B2:B5 covers the four sales
		// written at rows 1 to 4.
		book.setFormula(5, 1, "SUM(B2:B5)");

		RangeStyle style = book.getRangeStyle(0, 0, 0, 1);
		style.setFontBold(true);
		style.setPattern(RangeStyle.PatternSolid);
		style.setPatternFG(0xF7EBDD);
		// The edited style is passed back for the same range it was taken from: row 0, columns 0
		// to 1.
		book.setRangeStyle(style, 0, 0, 0, 1);

		ChartShape chart = book.addChart(3, 1, 9, 15);
		chart.setLinkRange("Sales!$A$1:$B$5", false);
		chart.setTitle("Sales by region");

		book.setSheet(1);
		book.setText(0, 0, "Average sale");
		book.setFormula(0, 1, "AVERAGE(Sales!B2:B5)");
		book.setSheet(0);

		File xls = new File(dir, "example.xls");
		File xlsx = new File(dir, "example.xlsx");
		File csv = new File(dir, "example.csv");
		book.write(xls.getPath());
		book.writeXLSX(xlsx.getPath());
		book.writeCSV(csv.getPath());

		WorkBook fromXls = new WorkBook();
		fromXls.read(xls.getPath());
		WorkBook fromXlsx = new WorkBook();
		fromXlsx.readXLSX(xlsx.getPath());
		WorkBook fromCsv = new WorkBook();
		fromCsv.readCSV(csv.getPath());
		System.out.println("xls:  total " + fromXls.getText(0, 5, 1) + ", average " + fromXls.getText(1, 0, 1)
				+ ", charts " + fromXls.getChartCount());
		System.out.println("xlsx: total " + fromXlsx.getText(0, 5, 1) + ", average " + fromXlsx.getText(1, 0, 1));
		// The CSV book is read with the two-argument getText; row 4 holds South, written when i
		// was 3.
		System.out.println("csv:  " + fromCsv.getText(4, 0) + " " + fromCsv.getText(4, 1));

		File png = new File(dir, "example.png");
		File pdf = new File(dir, "example.pdf");
		book.sheetRangeToImage(0, 0, 5, 1, png.getPath());
		book.exportPDF(pdf.getPath());
		System.out.println("wrote " + png + " and " + pdf);
	}
}
