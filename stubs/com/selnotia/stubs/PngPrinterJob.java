/*
 * Renders pages to image files instead of a device; the dialog and settings methods do little real
 * work.
 */
package com.selnotia.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * A stand-in for a printer, for machines that have none: a {@link PrinterJob} chosen by setting
 * the system property <code>java.awt.printerjob</code> to this class's name. Each page it is
 * handed is drawn at 72 dots per inch into a PNG file, page-1.png, page-2.png and so on, in the
 * folder that the system property <code>selnotia.printer.dir</code> names (the working folder
 * when it is not set).
 */
public class PngPrinterJob extends PrinterJob
{
	public static final String DIR_PROPERTY = "selnotia.printer.dir";

	private Pageable pageable;
	private String jobName = "";
	private int copies = 1;
	private boolean cancelled;

	@Override
	public void setPrintable(Printable painter)
	{
		setPrintable(painter, defaultPage());
	}

	@Override
	public void setPrintable(Printable painter, PageFormat format)
	{
		pageable = new Pageable()
		{
			public int getNumberOfPages()
			{
				return Pageable.UNKNOWN_NUMBER_OF_PAGES;
			}

			public PageFormat getPageFormat(int pageIndex)
			{
				return format;
			}

			public Printable getPrintable(int pageIndex)
			{
				return painter;
			}
		};
	}

	@Override
	public void setPageable(Pageable document)
	{
		if (document == null)
			throw new NullPointerException();
		pageable = document;
	}

	@Override
	public boolean printDialog() throws HeadlessException
	{
		// Shows no dialog and always returns true, even when headless; the JDK's method throws
		// HeadlessException there.
		return true;
	}

	@Override
	public PageFormat pageDialog(PageFormat page) throws HeadlessException
	{
		return page;
	}

	@Override
	public PageFormat defaultPage(PageFormat page)
	{
		return (PageFormat) page.clone();
	}

	@Override
	public PageFormat validatePage(PageFormat page)
	{
		// Returns an unchanged copy, whereas a real job fits the page to the printer's printable
		// area.
		return (PageFormat) page.clone();
	}

	@Override
	public void print() throws PrinterException
	{
		if (pageable == null)
			throw new PrinterException("nothing to print");
		File dir = new File(System.getProperty(DIR_PROPERTY, "."));
		dir.mkdirs();
		int count = pageable.getNumberOfPages();
		for (int i = 0; !cancelled && (count == Pageable.UNKNOWN_NUMBER_OF_PAGES || i < count); i++)
		{
			PageFormat pf = pageable.getPageFormat(i);
			BufferedImage page = new BufferedImage((int) Math.ceil(pf.getWidth()), (int) Math.ceil(pf.getHeight()),
					BufferedImage.TYPE_INT_RGB);
			Graphics2D g = page.createGraphics();
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, page.getWidth(), page.getHeight());
			int status = pageable.getPrintable(i).print(g, pf, i);
			g.dispose();
			if (status == Printable.NO_SUCH_PAGE)
				break;
			try
			{
				ImageIO.write(page, "png", new File(dir, "page-" + (i + 1) + ".png"));
			}
			catch (IOException e)
			{
				throw new PrinterException(e.toString());
			}
		}
	}

	@Override
	public void setCopies(int copies)
	{
		// Stored but ignored by print, which writes each page once.
		this.copies = copies;
	}

	@Override
	public int getCopies()
	{
		return copies;
	}

	@Override
	public String getUserName()
	{
		return System.getProperty("user.name");
	}

	@Override
	public void setJobName(String jobName)
	{
		this.jobName = jobName;
	}

	@Override
	public String getJobName()
	{
		return jobName;
	}

	@Override
	public void cancel()
	{
		cancelled = true;
	}

	@Override
	public boolean isCancelled()
	{
		return cancelled;
	}
}
