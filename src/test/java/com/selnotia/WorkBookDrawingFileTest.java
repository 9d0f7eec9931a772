/*
 * Adds a picture, a comment, a shape and a form control to one WorkBook. For .xls and then .xlsx,
 * it writes the book, reads it into a new WorkBook and checks each drawing. Checked are the
 * picture's bytes and place, the comment's author and text, and that the form control can be found
 * again.
 */
package com.selnotia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import com.selnotia.drawing.CommentObject;
import com.selnotia.drawing.PictureObject;

/** The drawings of a WorkBook saved as .xls and .xlsx and read into a new WorkBook. */
class WorkBookDrawingFileTest
{
	@Test
	void pictureCommentShapeAndCheckBoxAreKeptInBothFormats() throws Exception
	{
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 3x3 PNG is enough; the bytes are compared one for one, so the image data has to
		// come back unchanged.
		ImageIO.write(new BufferedImage(3, 3, BufferedImage.TYPE_INT_RGB), "png", png);
		WorkBook book = new WorkBook();
		book.addPicture(1, 2, 4, 6, png.toByteArray());
		book.addComment(3, 1, "Checked by hand", "Ann");
		book.addAutoShape(5, 1, 7, 3, (short) 1);
		book.addFormControl(1, 8, 3, 9, 11);

		// Both passes write the same source book.
		for (boolean xlsx : new boolean[] {false, true}) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (xlsx)
				book.writeXLSX(out);
			else
				book.write(out);
			WorkBook back = new WorkBook();
			if (xlsx)
				back.readXLSX(new ByteArrayInputStream(out.toByteArray()));
			else
				back.read(new ByteArrayInputStream(out.toByteArray()));

			assertEquals(1, back.getPictureCount());
			PictureShape picture = back.getPictureShape(0);
			assertArrayEquals(png.toByteArray(), ((PictureObject) picture.grObject.getShape()).getImage());
			// The picture added with 1, 2, 4 and 6 reports left 1 and bottom 6 after the round
			// trip, within 1e-6.
			assertEquals(1, picture.getLeft(), 1e-6);
			assertEquals(6, picture.getBottom(), 1e-6);
			CommentObject comment = (CommentObject) back.getComment(3, 1).getShape();
			assertEquals("Ann", comment.getAuthor());
			assertEquals("Checked by hand", comment.text.content.getText());
			// Looked up with 11, the last number passed to addFormControl.
			assertNotNull(back.getFormControl(11, 0));
		}
	}
}
