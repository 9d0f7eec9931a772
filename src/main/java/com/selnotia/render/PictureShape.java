/*
 * A picture shape whose picture lives in the book's store pool, named by its PIB property as a
 * 1-based pool index. A picture set with setImage takes precedence over PIB. initPicture files
 * that picture in the pool and writes its index. accept counts the shape as a reference of the
 * pool entry its PIB names, then does the shared shape work; copies share the same picture item.
 */
package com.selnotia.render;

import com.selnotia.util.ContentSource;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Messages;
import com.selnotia.util.Mutable;

/**
 * A picture of a drawing read from records: it shows a picture of its drawing store, which its blip
 * property (pib) names by its 1-based place in the store.
 */
public class PictureShape extends CellModel {

    /** the blip property: the place of the picture in the store, from 1 */
    static final short PIB = 260;

    private ShapeItem image;

    PictureShape(Workbook book, Anchor anchor) {
        super(book, anchor, (short) 3);
    }

    PictureShape(Workbook book, int id, ShapeGroup group, ContentSource src) {
        super(book, id, group, (short) 3, false);
    }

    protected PictureShape(PictureShape orig, CopyContext info) {
        super(orig, info);
        image = orig.image;
    }

    @Override
    protected Mutable createCopy(CopyContext info) {
        return new PictureShape(this, info);
    }

    public void setImage(ShapeItem image) {
        this.image = image;
    }

    /** the picture shown: the one set, else the one of the store its blip property names */
    public ShapeItem getImage() {
        if (image != null || book == null)
            return image;
        // PIB 0 means none, and a value past the end of the pool also gives null; PIB 3 gives pool
        // item 2.
        int pib = getInt(PIB);
        ShapeList pool = book.store.pool;
        return pib > 0 && pib <= pool.size() ? pool.getItem(pib - 1) : null;
    }

    /** puts the picture of a new picture shape in the store and names it by the blip property */
    public void initPicture() {
        // Runs before the picture checks, so a shape with no picture or no book is still
        // initialized.
        initialize();
        if (image == null || book == null)
            return;
        ShapeList pool = book.store.pool;
        // A picture already in the pool is reused, so shapes showing it share one entry; otherwise
        // it is appended, and with a pool of two items it lands at index 2 and PIB becomes 3.
        int index = pool.indexOf(image);
        if (index < 0) {
            pool.add(image);
            index = pool.size() - 1;
        }
        setInt(PIB, index + 1);
        putBool((short) 508, false);
    }

    /** counts the picture it shows as used by the store */
    @Override
    public void accept(WorkbookView store) {
        // The count follows the stored PIB rather than the image field; ShapeItem.refresh zeroes
        // the counts before the drawings are walked again.
        int pib = getInt(PIB);
        if (pib > 0 && pib <= store.pool.size())
            store.pool.getItem(pib - 1).refs++;
        super.accept(store);
    }

    @Override
    public String label(int index) {
        return Messages.format("Picture %1", Integer.toString(index));
    }
}
