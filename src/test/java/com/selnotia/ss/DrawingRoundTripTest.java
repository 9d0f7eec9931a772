/*
 * Writes sheet drawings, such as pictures, comments, auto shapes, controls, groups and a shape
 * selection, to a compound file through SheetBiffWriter and loads them back with BookLoader.
 * Several tests also open the bytes with Apache POI's HSSF classes. newBook, write and read are
 * the shared path and every test builds a fresh book. The assertions compare object types,
 * anchors, text and image bytes on both sides, and one test goes the other way, loading a group
 * that POI wrote.
 */
package com.selnotia.ss;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFChildAnchor;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFComment;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFShapeGroup;
import org.apache.poi.hssf.usermodel.HSSFSimpleShape;
import org.apache.poi.hssf.usermodel.HSSFPictureData;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.CellAddress;
import org.junit.jupiter.api.Test;

import com.selnotia.drawing.AutoShapeType;
import com.selnotia.drawing.CommentObject;
import com.selnotia.drawing.ControlShape;
import com.selnotia.drawing.DrawingObject;
import com.selnotia.drawing.ObjectData;
import com.selnotia.drawing.ShapeTypes;
import com.selnotia.drawing.Shape;
import com.selnotia.drawing.ShapeGroup;
import com.selnotia.drawing.TextBoxShape;
import com.selnotia.io.StreamInput;
import com.selnotia.storage.CompoundStorage;
import com.selnotia.storage.StorageStream;

/** Drawings of a sheet written to the binary file format and read back, by this library and another reader. */
class DrawingRoundTripTest
{
	/** a PNG file of one red pixel */
	static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13, 'I', 'H', 'D', 'R', 0, 0, 0, 1, 0, 0, 0, 1, 8, 2,
			0, 0, 0, (byte) 0x90, 0x77, 0x53, (byte) 0xDE, 0, 0, 0, 12, 'I', 'D', 'A', 'T', 8, (byte) 0xD7, 99, (byte) 0xF8, (byte) 0xCF,
			(byte) 0xC0, 0, 0, 3, 1, 1, 0, 24, (byte) 0xDD, (byte) 0x8D, (byte) 0xB0, 0, 0, 0, 0, 'I', 'E', 'N', 'D', (byte) 0xAE, 0x42,
			0x60, (byte) 0x82};

	static Workbook newBook() throws Exception
	{
		Workbook book = new Workbook();
		book.initDefaults();
		return book;
	}

	static byte[] write(Workbook book) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CompoundStorage storage = new CompoundStorage(out);
		// As in ChartLinkTest, the book is a stream named Workbook in a compound storage, which is
		// also what POI's HSSFWorkbook opens.
		StorageStream stream = storage.createStream("Workbook", CompoundStorage.READ_WRITE);
		SheetBiffWriter writer = new SheetBiffWriter(book, storage, stream, true, true, null, (short) 0);
		writer.process();
		writer.dispose();
		stream.close();
		storage.close();
		return out.toByteArray();
	}

	static Workbook read(byte[] file) throws Exception
	{
		Workbook book = new Workbook();
		BookLoader loader = new BookLoader(book, new StreamInput(new ByteArrayInputStream(file)), null);
		loader.load();
		loader.close();
		return book;
	}

	@Test
	void pictureKeepsItsBytesAnchorAndName() throws Exception
	{
		Workbook book = newBook();
		// Type 7 is a picture object; its placement of 1.5, 2.0, 3.25, 4.75 is checked below as
		// cell indexes plus offsets.
		RowAccessor added = book.getSheetAt(0).addGRObject((short) 7, 1.5, 2.0, 3.25, 4.75);
		added.setImage(PNG);
		added.setName("Logo");
		byte[] file = write(book);

		// POI must see exactly one picture, with the same bytes.
		List<HSSFPictureData> pictures = new HSSFWorkbook(new ByteArrayInputStream(file)).getAllPictures();
		assertEquals(1, pictures.size());
		assertArrayEquals(PNG, pictures.get(0).getData());

		RowAccessor read = read(file).getSheetAt(0).getFirstGRObject();
		assertEquals(7, read.getObjectType());
		assertEquals("Logo", read.getName());
		assertArrayEquals(PNG, ((TextBoxShape) read.getShape()).getImage());
		EmbeddedObject anchor = (EmbeddedObject) read.getShape().getAnchor();
		// The fraction of each coordinate becomes an offset: half of column 1 is 512 and a quarter
		// of column 3 is 256, so a column is split into 1024 parts, while three quarters of row 4
		// is 192, so a row is split into 256.
		assertEquals(1, anchor.getFirstColumn());
		assertEquals(512, anchor.getFirstColumnOffset());
		assertEquals(2, anchor.getFirstRow());
		assertEquals(3, anchor.getLastColumn());
		assertEquals(256, anchor.getLastColumnOffset());
		assertEquals(4, anchor.getLastRow());
		assertEquals(192, anchor.getLastRowOffset());
	}

	@Test
	void commentKeepsItsCellAuthorAndText() throws Exception
	{
		Workbook book = newBook();
		DrawingLayer layer = book.getSheetAt(0).getDrawingLayer();
		// The comment box has its own anchor, separate from the cell it belongs to, which setRow
		// and setCol give.
		CommentObject comment = (CommentObject) layer.addObject(ShapeTypes.COMMENT, layer.createAnchor(4.5, 2.5, 7, 7));
		comment.setText("Check the \u00e9 total");
		comment.setRow((short) 2);
		comment.setCol((short) 3);
		comment.setAuthor("Ann");
		byte[] file = write(book);

		// POI finds the comment at row 2, column 3, both counted from zero, and the accented
		// character must survive in its text.
		HSSFComment other = new HSSFWorkbook(new ByteArrayInputStream(file)).getSheetAt(0).getCellComment(new CellAddress(2, 3));
		assertEquals("Ann", other.getAuthor());
		assertEquals("Check the \u00e9 total", other.getString().getString());

		Shape read = read(file).getSheetAt(0).getFirstGRObject().getShape();
		// The loaded shape is identified by its type field before the cast.
		assertEquals(DrawingObject.KIND_COMMENT, read.type);
		CommentObject back = (CommentObject) read;
		assertEquals(2, back.getRow());
		assertEquals(3, back.getCol());
		assertEquals("Ann", back.getAuthor());
		assertEquals("Check the \u00e9 total", back.getText());
	}

	@Test
	void autoShapeTextBoxAndCheckBoxKeepTheirTypesTextAndState() throws Exception
	{
		Workbook book = newBook();
		DrawingLayer layer = book.getSheetAt(0).getDrawingLayer();
		// an isosceles triangle is drawn by OfficeArt alone
		Shape triangle = layer.addObject(new AutoShapeType((short) 5), layer.createAnchor(1, 1, 3, 4));
		triangle.setProperty(0x181, 0x0000FF);
		Shape oval = layer.addObject(new AutoShapeType((short) 3), layer.createAnchor(4, 1, 5, 2));
		// AutoShapeType 201 with a second value of 11 makes a ControlShape, whose linked text
		// properties hold the checked state 1.
		ControlShape checkBox = (ControlShape) layer.addObject(new AutoShapeType((short) 201, (short) 11), layer.createAnchor(0, 6, 2, 7));
		((TextProps) checkBox.info.textLink.getTarget()).setCheckedState(1);
		// Shape 202 is wrapped in a RowAccessor only to set its text.
		new RowAccessor(layer.addObject(new AutoShapeType((short) 202), layer.createAnchor(6, 1, 8, 3))).setText("Total so far");
		byte[] file = write(book);

		// POI counts four drawing children, one for each shape added.
		assertEquals(4, new HSSFWorkbook(new ByteArrayInputStream(file)).getSheetAt(0).getDrawingPatriarch().getChildren().size());

		// The loaded shapes are walked with next in the order they were added.
		RowAccessor first = read(file).getSheetAt(0).getFirstGRObject();
		Shape readTriangle = first.getShape();
		// The triangle reads back with object type 30 but shape type 5, while the oval keeps 3 for
		// both, and the triangle's property must return unchanged.
		assertEquals(30, readTriangle.info.type);
		assertEquals(5, readTriangle.getShapeType());
		assertEquals(0x0000FF, readTriangle.getProperty(0x181));
		Shape readOval = first.next().getShape();
		assertEquals(3, readOval.info.type);
		assertEquals(3, readOval.getShapeType());
		Shape readBox = first.next().next().getShape();
		assertEquals(DrawingObject.KIND_CONTROL, readBox.type);
		assertEquals(11, readBox.info.type);
		// The checked state is read again through the control's text link.
		assertEquals(1, ((TextProps) readBox.info.textLink.getTarget()).getCheckedState());
		Shape textBox = first.next().next().next().getShape();
		// Type 202 comes back as object type 6, with its text in text.content.
		assertEquals(6, textBox.info.type);
		assertEquals("Total so far", textBox.text.content.getText());
	}

	/** a BMP file of one blue pixel: file header, 40-byte info header, one padded row */
	static final byte[] BMP = {'B', 'M', 58, 0, 0, 0, 0, 0, 0, 0, 54, 0, 0, 0, 40, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 24, 0, 0, 0, 0, 0,
			4, 0, 0, 0, 0x13, 0x0B, 0, 0, 0x13, 0x0B, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xFF, 0, 0, 0};

	@Test
	void equalPicturesShareOneBlipAndABitmapGetsItsFileHeaderBack() throws Exception
	{
		Workbook book = newBook();
		WorksheetImpl sheet = book.getSheetAt(0);
		sheet.addGRObject((short) 7, 0, 0, 1, 1).setImage(PNG);
		// The second picture is a clone, equal in content but a different array, so sharing must
		// come from comparing bytes.
		sheet.addGRObject((short) 7, 2, 0, 3, 1).setImage(PNG.clone());
		sheet.addGRObject((short) 7, 4, 0, 5, 1).setImage(BMP);
		byte[] file = write(book);

		// The two equal PNGs share one picture and the BMP is a second, so POI lists two.
		assertEquals(2, new HSSFWorkbook(new ByteArrayInputStream(file)).getAllPictures().size());
		RowAccessor first = read(file).getSheetAt(0).getFirstGRObject();
		assertArrayEquals(PNG, ((TextBoxShape) first.getShape()).getImage());
		assertArrayEquals(PNG, ((TextBoxShape) first.next().getShape()).getImage());
		// The bitmap must read back identical to the original array, file header included.
		assertArrayEquals(BMP, ((TextBoxShape) first.next().next().getShape()).getImage());
	}

	@Test
	void groupKeepsItsShapesPlacedInIt() throws Exception
	{
		Workbook book = newBook();
		SheetDrawing drawing = book.getSheetAt(0).getDrawingMain();
		// The group has its own anchor, and each child is added with the group as the second
		// argument so it is placed inside.
		ShapeGroup group = new ShapeGroup(new EmbeddedObject(1, 1, 6, 4));
		drawing.addShape(group);
		drawing.addShape(new Shape((short) 2, 1, new EmbeddedObject(1, 1, 3, 2)), group);
		drawing.addShape(new Shape((short) 3, 3, new EmbeddedObject(4, 2, 6, 4)), group);
		byte[] file = write(book);

		SheetDrawing back = read(file).getSheetAt(0).getDrawingMain();
		// Only the group is a top-level shape after reading; its two children are inside it.
		assertEquals(1, back.getCount());
		assertTrue(back.getShape(0).isGroup());
		ShapeGroup readGroup = (ShapeGroup) back.getShape(0);
		assertEquals(2, readGroup.size());
		assertEquals(3, readGroup.get(1).info.type);
		assertEquals(4, readGroup.get(1).getAnchor().getFirstRow());
		assertEquals(4, readGroup.get(1).getAnchor().getLastColumn());
	}

	@Test
	void flippedShapesStayFlipped() throws Exception
	{
		Workbook book = newBook();
		SheetDrawing drawing = book.getSheetAt(0).getDrawingMain();
		ShapeGroup group = new ShapeGroup(new EmbeddedObject(1, 1, 6, 4));
		// Flips are set separately on the group and on one of its children.
		group.setFlipV(true);
		drawing.addShape(group);
		Shape arrow = new Shape((short) 1, 20, new EmbeddedObject(1, 1, 3, 2));
		arrow.setFlipH(true);
		drawing.addShape(arrow, group);
		drawing.addShape(new Shape((short) 2, 1, new EmbeddedObject(4, 2, 6, 4)), group);
		byte[] file = write(book);

		ShapeGroup back = (ShapeGroup) read(file).getSheetAt(0).getDrawingMain().getShape(0);
		// Each shape keeps only its own flip: the group stays flipped vertically, the arrow
		// horizontally and not vertically, and the other child isn't flipped horizontally.
		assertTrue(back.isFlippedVertically());
		assertTrue(back.get(0).isFlippedHorizontally());
		assertTrue(!back.get(0).isFlippedVertically());
		assertTrue(!back.get(1).isFlippedHorizontally());
	}

	@Test
	void groupOfAnotherWriterPlacesItsShapesInItsCoordinates() throws Exception
	{
		HSSFWorkbook other = new HSSFWorkbook();
		HSSFPatriarch patriarch = other.createSheet("Sheet1").createDrawingPatriarch();
		// POI's group spans columns 1 to 5 and rows 1 to 9, and its child coordinates run from 0
		// to 1000.
		HSSFShapeGroup group = patriarch.createGroup(new HSSFClientAnchor(0, 0, 0, 0, (short) 1, 1, (short) 5, 9));
		group.setCoordinates(0, 0, 1000, 1000);
		// The child covers 0 to 500 of that space, half of it in each direction.
		group.createShape(new HSSFChildAnchor(0, 0, 500, 500)).setShapeType(HSSFSimpleShape.OBJECT_TYPE_RECTANGLE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		other.write(out);

		ShapeGroup back = (ShapeGroup) read(out.toByteArray()).getSheetAt(0).getDrawingMain().getShape(0);
		// The loaded group keeps POI's child coordinate system, with 1000 on the right.
		assertEquals(1000, back.getChildBounds().right);
		ObjectData child = back.get(0).getAnchor();
		// In sheet terms the child ends halfway across the group, at column 1 + (5 - 1) / 2 = 3
		// and row 1 + (9 - 1) / 2 = 5, while its first cell stays at (1, 1).
		assertEquals(1, child.getFirstColumn());
		assertEquals(1, child.getFirstRow());
		assertEquals(3, child.getLastColumn());
		assertEquals(5, child.getLastRow());
	}

	@Test
	void selectedShapeStaysSelected() throws Exception
	{
		Workbook book = newBook();
		WorksheetImpl sheet = book.getSheetAt(0);
		SheetDrawing drawing = sheet.getDrawingMain();
		drawing.addShape(new Shape((short) 2, 1, new EmbeddedObject(1, 1, 3, 2)));
		Shape oval = new Shape((short) 3, 3, new EmbeddedObject(4, 2, 6, 4));
		drawing.addShape(oval);
		// Only the oval is put into the active view's shape selection before writing.
		sheet.getView(book.getSelection()).getActiveSelection().getShapeSelection().add(oval);
		byte[] file = write(book);

		Workbook back = read(file);
		WorksheetImpl readSheet = back.getSheetAt(0);
		com.selnotia.drawing.ShapeSelection selected = readSheet.getView(back.getSelection()).getActiveSelection().getShapeSelection();
		assertEquals(1, selected.size());
		// The focus is compared with ==, so the loaded selection must point at shape 1 of the
		// loaded drawing itself, not an equal object.
		assertTrue(selected.getFocus() == readSheet.getDrawingMain().getShape(1));
	}
}
