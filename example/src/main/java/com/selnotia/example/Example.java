package com.selnotia.example;

import java.io.File;
import java.nio.file.Files;

import com.selnotia.ChartShape;
import com.selnotia.RangeStyle;
import com.selnotia.WorkBook;

/**
 * A user's part: fills two sheets, styles a range, adds a chart, writes xls, xlsx and CSV files,
 * reads them back, and exports a PNG of a range and a PDF into the folder given (default: target/example).
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		File dir = new File(args.length > 0 ? args[0] : "target/example");
		dir.mkdirs();

		WorkBook book = new WorkBook();
		book.setNumSheets(2);
		book.setSheetName(0, "Sales");
		book.setSheetName(1, "Summary");

		book.setSheet(0);
		book.setText(0, 0, "Month");
		book.setText(0, 1, "Units");
		String[] months = {"Jan", "Feb", "Mar"};
		for (int i = 0; i < months.length; i++)
		{
			book.setText(i + 1, 0, months[i]);
			book.setNumber(i + 1, 1, 100 + 25 * i);
		}
		book.setText(4, 0, "Total");
		book.setFormula(4, 1, "SUM(B2:B4)");

		RangeStyle style = book.getRangeStyle(0, 0, 0, 1);
		style.setFontBold(true);
		book.setRangeStyle(style, 0, 0, 0, 1);

		ChartShape chart = book.addChart(150, 10, 450, 200);
		chart.setLinkRange("Sales!$A$1:$B$4", false);
		chart.setTitle("Units per month");

		book.setText(1, 0, 0, "Average");
		book.setFormula(1, 0, 1, "AVERAGE(Sales!B2:B4)");

		String xls = new File(dir, "example.xls").getPath();
		String xlsx = new File(dir, "example.xlsx").getPath();
		String csv = new File(dir, "example.csv").getPath();
		book.write(xls);
		book.writeXLSX(xlsx);
		book.setSheet(0);
		book.writeCSV(csv);

		WorkBook fromXls = new WorkBook();
		fromXls.read(xls);
		WorkBook fromXlsx = new WorkBook();
		fromXlsx.readXLSX(xlsx);
		WorkBook fromCsv = new WorkBook();
		fromCsv.readCSV(csv);
		System.out.println("xls:  " + fromXls.getSheetName(0) + " total " + fromXls.getNumber(0, 4, 1)
				+ ", " + fromXls.getSheetName(1) + " " + fromXls.getText(1, 0, 0) + " " + fromXls.getNumber(1, 0, 1)
				+ ", charts " + fromXls.getChartCount());
		System.out.println("xlsx: " + fromXlsx.getText(0, 3, 0) + " " + fromXlsx.getNumber(0, 3, 1)
				+ ", formula " + fromXlsx.getFormula(0, 4, 1));
		System.out.println("csv:  " + fromCsv.getText(4, 0) + " " + fromCsv.getText(4, 1));

		File png = new File(dir, "example.png");
		book.sheetRangeToImage(0, 0, 4, 1, png.getPath());
		File pdf = new File(dir, "example.pdf");
		book.exportPDF(pdf.getPath());
		System.out.println("png:  " + png + " (" + png.length() + " bytes), pdf: " + pdf + " ("
				+ Files.size(pdf.toPath()) + " bytes)");
	}
}
