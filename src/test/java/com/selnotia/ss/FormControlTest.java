/*
 * Places form controls directly on the first sheet's drawing layer through add, then drives them
 * with FormControl.ControlModel.select. Each selection writes a value to the cell named by the
 * control's first linked range, which setFormula sets. For a list, setCachedFormula supplies the
 * range its items come from. Books make round trips through DrawingRoundTripTest for xls and
 * through XmlWriter with StyleReader for xlsx, and assertKept checks the same state after either
 * path. Other tests cover sheet copies, moved references and the pixels a drop-down paints into a
 * BufferedImage.
 */
package com.selnotia.ss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import com.selnotia.font.Layer;
import com.selnotia.graphics.GraphicsContext;
import com.selnotia.view.ViewHost;
import com.selnotia.font.Painter;
import com.selnotia.font.Rect;
import com.selnotia.view.ControlView;
import com.selnotia.view.ViewModel;

import com.selnotia.spreadsheet.StyleReader;
import com.selnotia.spreadsheet.XmlWriter;
import com.selnotia.xml.ZipPackage;

/** Form controls added as the book adds them, kept with their links across xls and xlsx, writing their values to their linked cells. */
class FormControlTest
{
	/** a control added to the first sheet as WorkBook.addFormControl adds it */
	static FormControl add(Workbook book, double x1, double y1, double x2, double y2, int type)
	{
		// Every control goes on sheet 0, and the anchor's x values are columns: an x1 of 3 comes
		// back as placement column 3 in assertKept.
		DrawingLayer drawing = book.getSheetAt(0).getDrawingLayer();
		// The cast relies on FORM_CONTROL objects being FormControl instances.
		FormControl co = (FormControl) drawing.addObject(ControlTypes.FORM_CONTROL, drawing.createAnchor(x1, y1, x2, y2));
		co.controlType = (short) type;
		co.owner.add(co);
		return co;
	}

	/** a book with a check box linked to A1 and checked, and a list box over B1:B3 linked to A2 with its second item selected */
	static Workbook bookWithControls() throws Exception
	{
		Workbook book = DrawingRoundTripTest.newBook();
		WorksheetImpl sheet = book.getSheetAt(0);
		// B1:B3 is filled here so the list's input range $B$1:$B$3 has three items.
		sheet.setText(0, 1, "Red");
		sheet.setText(1, 1, "Green");
		sheet.setText(2, 1, "Blue");
		// The check box is added first, so getFirstGRObject returns it and next() returns the
		// list.
		FormControl box = add(book, 3, 1, 5, 2, 11);
		box.setCaption("Paid");
		// The selection that follows checks the box and writes TRUE into A1.
		box.setFormula("$A$1");
		((FormControl.ControlModel) box.getControlData()).select(1, true);
		FormControl list = add(book, 3, 4, 5, 8, 18);
		// Selecting index 1 afterwards writes 2 into A2: the stored number is the index plus one.
		list.setFormula("$A$2");
		list.setCachedFormula("$B$1:$B$3");
		((FormControl.ControlModel) list.getControlData()).select(1, true);
		return book;
	}

	@Test
	void controlsWriteTheirValuesToTheirLinkedCells() throws Exception
	{
		Workbook book = bookWithControls();
		WorksheetImpl sheet = book.getSheetAt(0);
		// Both values were written during setup, before any selection in this test.
		assertTrue(sheet.getLogical(0, 0));
		assertEquals(2.0, sheet.getNumber(1, 0));
		FormControl box = (FormControl) sheet.getFirstGRObject().getShape();
		((FormControl.ControlModel) box.getControlData()).select(0, true);
		// Selecting 0 unchecks the box, and the linked cell follows at once.
		assertFalse(sheet.getLogical(0, 0));
		FormControl list = (FormControl) sheet.getFirstGRObject().next().getShape();
		FormControl.ControlModel model = (FormControl.ControlModel) list.getControlData();
		assertEquals("Green", model.getItemText(model.getSelectedIndex(), true).toString());
		model.select(2, true);
		// Index 2 is the third item, so 3 is written.
		assertEquals(3.0, sheet.getNumber(1, 0));
		// an item out of range selects none
		model.select(7, true);
		assertEquals(-1, model.getSelectedIndex());
		// The cell gets 0, which is the index of -1 plus one.
		assertEquals(0.0, sheet.getNumber(1, 0));
	}

	@Test
	void checkingAnOptionButtonClearsTheOthersOfItsGroupBox() throws Exception
	{
		Workbook book = DrawingRoundTripTest.newBook();
		// This control spans 0,0 to 4,6, so the two buttons added next, anchored between 1 and 3,
		// fall inside it.
		add(book, 0, 0, 4, 6, 19);
		FormControl first = add(book, 1, 1, 3, 2, 12), second = add(book, 1, 3, 3, 4, 12);
		// outside the group box: a group of its own
		FormControl apart = add(book, 6, 1, 8, 2, 12);
		// Only the first button is linked. The second has no cell of its own and reports through
		// the group's link.
		first.setFormula("$H$1");
		apart.setFormula("$H$2");
		((FormControl.ControlModel) apart.getControlData()).select(1, true);
		((FormControl.ControlModel) first.getControlData()).select(1, true);
		((FormControl.ControlModel) second.getControlData()).select(1, true);
		// Checking second cleared first because they share the enclosing group. apart stays
		// checked because it is not inside.
		assertEquals(0, first.getSettings().getCheckedState());
		assertEquals(1, apart.getSettings().getCheckedState());
		// the group's cell, linked through its first option, counts the second as checked
		assertEquals(2.0, book.getSheetAt(0).getNumber(0, 7));
		// apart is the only member of its own group, so checking it writes 1 to H2.
		assertEquals(1.0, book.getSheetAt(0).getNumber(1, 7));
	}

	@Test
	void optionButtonsKeepTheirGroupStateAndLinkAcrossXls() throws Exception
	{
		Workbook book = DrawingRoundTripTest.newBook();
		// With no enclosing control these two buttons still form one group, as the later clearing
		// of readSecond shows.
		FormControl first = add(book, 1, 1, 3, 2, 12), second = add(book, 1, 3, 3, 4, 12);
		first.setFormula("$H$1");
		((FormControl.ControlModel) second.getControlData()).select(1, true);
		byte[] file = DrawingRoundTripTest.write(book);
		// Apache POI's HSSF reader, reading the same bytes, finds one drawing child per button.
		assertEquals(2, new org.apache.poi.hssf.usermodel.HSSFWorkbook(new ByteArrayInputStream(file)).getSheetAt(0).getDrawingPatriarch().getChildren().size());

		Workbook back = DrawingRoundTripTest.read(file);
		FormControl readFirst = (FormControl) back.getSheetAt(0).getFirstGRObject().getShape();
		FormControl readSecond = (FormControl) back.getSheetAt(0).getFirstGRObject().next().getShape();
		assertEquals(12, readSecond.controlType);
		assertEquals(0, readFirst.getSettings().getCheckedState());
		assertEquals(1, readSecond.getSettings().getCheckedState());
		// $H$1 reads back as column 7.
		assertEquals(7, readFirst.getLinkedRange(0).getTopLeft().getCol());
		// checking the first again moves the group's number in H1 back to 1
		((FormControl.ControlModel) readFirst.getControlData()).select(1, true);
		assertEquals(0, readSecond.getSettings().getCheckedState());
		// The first button is position 1 in its group, so H1 goes back to 1.
		assertEquals(1.0, back.getSheetAt(0).getNumber(0, 7));
	}

	@Test
	void scrollBarKeepsItsPositionWithinItsRangeAcrossXls() throws Exception
	{
		Workbook book = DrawingRoundTripTest.newBook();
		FormControl bar = add(book, 1, 1, 2, 6, 17);
		bar.getSettings().rotation = 100;
		bar.getSettings().indentLevel = 5;
		bar.setFormula("$C$1");
		((FormControl.ControlModel) bar.getControlData()).select(30, true);
		// C1 is row 0, column 2.
		assertEquals(30.0, book.getSheetAt(0).getNumber(0, 2));

		FormControl back = (FormControl) DrawingRoundTripTest.read(DrawingRoundTripTest.write(book)).getSheetAt(0).getFirstGRObject().getShape();
		assertEquals(17, back.controlType);
		FormControl.ControlModel model = (FormControl.ControlModel) back.getControlData();
		assertEquals(30, model.getSelectedIndex());
		assertEquals(5, back.getSettings().indentLevel);
		// a position past the maximum stops at it
		model.select(250, true);
		// 250 is past the maximum of 100 set through rotation, so 100 is written to C1.
		assertEquals(100.0, back.sheet.getNumber(0, 2));
	}

	@Test
	void aCopiedSheetHasControlsOfItsOwn() throws Exception
	{
		Workbook book = bookWithControls();
		Area area = book.getSelection();
		area.setActiveSheet(0);
		// Inserting at index 1 with sheet 0 active produces the copy that becomes sheet 1.
		book.insertRange(1, area);
		WorksheetImpl copy = book.getSheetAt(1);
		FormControl box = (FormControl) copy.getDrawingMain().getShape(0);
		FormControl original = (FormControl) book.getSheetAt(0).getDrawingMain().getShape(0);
		// The copy holds a different control object, and that object points at the copied sheet.
		assertTrue(box != original && box.sheet == copy);
		// the copy lists its own objects, as the book finds them
		assertTrue(copy.getFirstGRObject().getShape() == box);
		// Each sheet now has its own drawing in the book's drawing group.
		assertEquals(2, book.getDrawingGroup().getDrawingCount());
		((FormControl.ControlModel) box.getControlData()).select(0, true);
		// Only the copy's A1 changes, and the original box and its cell stay checked.
		assertFalse(copy.getLogical(0, 0));
		assertTrue(book.getSheetAt(0).getLogical(0, 0));
		assertEquals(1, original.getSettings().getCheckedState());
		FormControl.ControlModel list = (FormControl.ControlModel) ((FormControl) copy.getDrawingMain().getShape(1)).getControlData();
		assertEquals(1, list.getSelectedIndex());
		assertEquals(1, list.getBaseLimit());
	}

	@Test
	void linksFollowTheCellsTheyNameWhenTheseMove() throws Exception
	{
		Workbook book = bookWithControls();
		FormControl list = (FormControl) book.getSheetAt(0).getFirstGRObject().next().getShape();
		// A2 moved to C5, as a cut and paste moves it
		book.getCalcChain().moveReferences(book, 0, 1, 0, 0, 1, 0, book, 0, 4, 2, 0, 4, 2, 0x10);
		// The source is sheet 0, row 1, column 0 (A2), and the destination is row 4, column 2
		// (C5).
		assertEquals(4, list.getLinkedRange(0).getTopLeft().getRow());
		assertEquals(2, list.getLinkedRange(0).getTopLeft().getCol());
		((FormControl.ControlModel) list.getControlData()).select(0, true);
		// Index 0 plus one lands in C5, the moved link, and not in A2.
		assertEquals(1.0, book.getSheetAt(0).getNumber(4, 2));
		// the input range stayed where it was
		assertEquals(0, list.getLinkedRange(1).getTopLeft().getRow());
	}

	@Test
	void checkBoxAndListBoxKeptAcrossXls() throws Exception
	{
		byte[] file = DrawingRoundTripTest.write(bookWithControls());
		// another reader takes the object records of both controls
		assertEquals(2, new org.apache.poi.hssf.usermodel.HSSFWorkbook(new ByteArrayInputStream(file)).getSheetAt(0).getDrawingPatriarch().getChildren().size());
		// The same checks as the xlsx path run on the book read back.
		assertKept(DrawingRoundTripTest.read(file));
	}

	@Test
	void checkBoxAndListBoxKeptAcrossXlsx() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipPackage zip = new ZipPackage(out);
		new XmlWriter(zip, bookWithControls()).write();
		// The zip is flushed before its bytes are taken, so the buffer holds a complete package.
		zip.flush();
		Workbook back = new Workbook(new com.selnotia.util.Workbook());
		// The target book is reset before StyleReader fills it, in the same way FormulaBlockTest
		// prepares a fresh book.
		back.reset(true);
		ZipPackage in = new ZipPackage(new ByteArrayInputStream(out.toByteArray()));
		StyleReader.create(in, back, 0).read();
		in.close();
		assertKept(back);
	}

	private static void assertKept(Workbook book)
	{
		RowAccessor first = book.getSheetAt(0).getFirstGRObject();
		FormControl box = (FormControl) first.getShape();
		assertEquals(11, box.controlType);
		assertEquals("Paid", box.getCaption());
		// Index 1 means checked, which is the state bookWithControls left the box in.
		assertEquals(1, ((FormControl.ControlModel) box.getControlData()).getSelectedIndex());
		assertEquals(0, box.getLinkedRange(0).getTopLeft().getRow());
		assertEquals(0, box.getLinkedRange(0).getTopLeft().getCol());
		assertEquals(3, box.placement.getTopLeft().getCol());
		FormControl list = (FormControl) first.next().getShape();
		assertEquals(18, list.controlType);
		// Two ranges: index 0 is the linked cell A2 and index 1 is the input range B1:B3.
		assertEquals(2, list.getLinkedCount());
		FormControl.ControlModel model = (FormControl.ControlModel) list.getControlData();
		assertEquals(1, model.getSelectedIndex());
		// Three items, one for each cell of B1:B3.
		assertEquals(3, model.getCount());
		assertEquals("Green", model.getItemText(1, false).toString());
		// the list still writes to its linked cell A2
		model.select(0, true);
		// Index 0 writes 1.0 into A2, which is row 1, column 0.
		assertEquals(1.0, book.getSheetAt(0).getNumber(1, 0));
		assertTrue(list.isFormControl());
		// The list is anchored at column 3, so it is not at A1.
		assertFalse(list.isAt(0, 0));
	}

	@Test
	void dropDownPaintsItsSelectedItemAndItsArrowButton() throws Exception
	{
		Workbook book = DrawingRoundTripTest.newBook();
		WorksheetImpl sheet = book.getSheetAt(0);
		sheet.setText(0, 1, "Red");
		sheet.setText(1, 1, "Green");
		FormControl drop = add(book, 3, 2, 6, 3, 20);
		// Two items, Red and Green. Selecting 1 afterwards shows Green.
		drop.setCachedFormula("$B$1:$B$2");
		((FormControl.ControlModel) drop.getControlData()).select(1, false);

		// The white fill lets any painted pixel be told apart from the background.
		BufferedImage img = new BufferedImage(600, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 600, 200);
		Painter canvas = new Painter(g, book.getContext());
		ControlView panel = new ControlView(new ViewModel(), canvas);
		Layer layer = new Layer();
		layer.add(panel);
		// repaint paints the layer straight back onto the same image, so requests from the view
		// end up in img.
		ViewHost host = new ViewHost()
		{
			public boolean isShowing()
			{
				return true;
			}

			public GraphicsContext createGraphics()
			{
				// Both resolutions are 96, in the order the GraphicsContext constructor takes
				// them.
				return new GraphicsContext(img.createGraphics(), 96, 96);
			}

			public com.selnotia.font.Rect getViewBounds()
			{
				return new Rect(0, 0, 600, 200);
			}

			public void repaint(int x, int y, int width, int height)
			{
				layer.paint(canvas, x, y, width, height, true);
			}
		};
		WorkbookSheet view = new WorkbookSheet(book, host);
		view.setActive(true);
		// The view is activated and given the image's full bounds before the button is built from
		// it.
		view.updateBounds(new Rect(0, 0, 600, 200));
		PanelControl source = new PanelControl(drop, new SheetPanes(panel, view), canvas);
		FormControl.ArrowButton button = new FormControl.ArrowButton(source);
		layer.add(button);
		Rect bounds = button.getBounds();
		// A button this large leaves room for the arrow and face pixels sampled below.
		assertTrue(bounds.width > 20 && bounds.height > 10);
		layer.paint(canvas, 0, 0, 600, 200, false);

		// the button sits in the bottom right corner, inside the frame, with the grey arrow of an inactive control on its face
		int size = bounds.height - 4;
		int arrowColour = Painter.colorOf(3), face = Painter.colorOf(0), arrows = 0, faces = 0;
		for (int y = bounds.top + 2; y < bounds.top + 2 + size; y++)
			for (int x = bounds.getRight() - 2 - size; x < bounds.getRight() - 2; x++) {
				// The mask drops the alpha byte so the pixel can be compared with Painter.colorOf
				// values.
				int rgb = img.getRGB(x, y) & 0xFFFFFF;
				arrows += rgb == arrowColour ? 1 : 0;
				faces += rgb == face ? 1 : 0;
			}
		assertTrue(arrows > 3, "arrow");
		// More face pixels than arrow pixels shows a button face with a small arrow on it, not a
		// block of arrow colour.
		assertTrue(faces > arrows, "button face");
		// the selected item's text is drawn left of the button
		boolean text = false;
		for (int y = bounds.top; y < bounds.getBottom(); y++)
			for (int x = bounds.left + 2; x < bounds.getRight() - size - 4; x++)
				text |= (img.getRGB(x, y) & 0xFF) < 0x80;
		assertTrue(text, "item text");
		// a disposed button leaves its control's list of buttons and its layer
		button.dispose();
		// The layer must still be valid once the button has removed itself.
		assertTrue(layer.isValid());
	}
}
