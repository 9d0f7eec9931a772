/*
 * Tracks two bit masks and a dirty flag for a format of up to 64 attributes. A set bit in
 * specified means the attribute has a value; a set bit in touched means it was set or merged at
 * least once. Attributes are addressed either by number, as bit 1 << n, or by a key's mask, and
 * both forms share the same masks. Subclasses call initDefaults from their constructor, then
 * setSpecified or setChanged as values arrive. The base copy and compare read only the masks.
 * resolveColor ties colour fields to the owner's palette through the source.
 */
package com.selnotia.format;

import com.selnotia.util.Const;
import com.selnotia.model.Palette;
import com.selnotia.util.CopyContext;
import com.selnotia.util.FlagSet;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.MutableConst;
import com.selnotia.util.Tags;

/**
 * The base of the formats of chart elements and shapes. For each attribute (numbered 0 to 63 by
 * the format) it keeps whether a value was given ("specified") and whether one was ever given or
 * merged in ("touched"): merging the formats of several objects leaves an attribute specified
 * only while all of them agree on its value. A format is dirty once any attribute was set.
 */
public abstract class BaseFormat extends MutableConst {
    private final FormatSource source;
    /**
     * Bit n is set when attribute n has a value. Numbers outside 0 to 63 share lower bits, because
     * a long shift uses only the low six bits of its count: attribute 65 uses bit 1.
     */
    private long specified;
    /**
     * Only setChanged with false clears a bit here; otherwise bits stay set until initDefaults or
     * copy.
     */
    private long touched;
    /**
     * Every setter raises it; only initDefaults, or copying from a format that is not dirty,
     * clears it.
     */
    private boolean dirty;

    /** The subclass's constructor calls initDefaults once its own fields exist. */
    protected BaseFormat(FormatSource source) {
        this.source = source;
    }

    /**
     * The copy shares the source of the original rather than duplicating it.
     */
    protected BaseFormat(BaseFormat src, CopyContext copyinfo) {
        super(src, copyinfo);
        this.source = src.source;
    }

    public FormatSource getSource() {
        return source;
    }

    /** The palette of the book the owner belongs to, or null without an owner. */
    protected Palette getPalette() {
        return source == null ? null : source.getPalette();
    }

    /**
     * Gives a color that stands for its palette index the RGB of that index in the book's palette
     * (keeping the alpha byte); a color with an RGB of its own, or a reserved index, is left alone.
     */
    protected void resolveColor(Color2 color) {
        Palette palette = getPalette();
        // Nothing is looked up without a palette or a colour, or when the index is 0 or a system
        // index.
        if (palette == null || color == null || ColorCodes.isReserved(color.getIndex()))
            return;
        // The mask turns the signed byte index into 0 to 255.
        int index = color.getIndex() & 0xFF;
        // Only a colour whose RGB still equals the built-in default for its index is taken to
        // stand for that index. Its RGB is then replaced by the book's palette entry for that
        // index, and the top byte is kept.
        if ((color.getRgb() & 0xFFFFFF) == Color2.defaultRgb(index))
            color.setRgb(color.getRgb() & 0xFF000000 | palette.getRgb(index));
    }

    /** Puts every attribute back to its default; nothing is specified afterwards. */
    public void initDefaults() {
        specified = 0;
        touched = 0;
        dirty = false;
    }

    public boolean isSpecified(int attribute) {
        return (specified & (1L << attribute)) != 0;
    }

    public boolean isTouched(int attribute) {
        return (touched & (1L << attribute)) != 0;
    }

    /** Marks the attribute as given (or, with false, as not uniform) and the format as changed. */
    public void setSpecified(int attribute, boolean on) {
        setBits(1L << attribute, on);
    }

    /** The same for the attribute that a key names (the key's bit), for formats whose attributes are keys. */
    public boolean isSpecified(FlagSet.Key key) {
        return (specified & key.mask()) != 0;
    }

    public boolean isTouched(FlagSet.Key key) {
        return (touched & key.mask()) != 0;
    }

    public void setSpecified(FlagSet.Key key, boolean on) {
        setBits(key.mask(), on);
    }

    /** Marks the keyed attribute as changed (touched, or with false untouched) and the format as dirty. */
    public void setChanged(FlagSet.Key key, boolean on) {
        // Unlike setBits, this leaves specified alone, so a keyed attribute can be touched without
        // getting a value.
        touched = on ? touched | key.mask() : touched & ~key.mask();
        dirty = true;
    }

    private void setBits(long bit, boolean on) {
        specified = on ? specified | bit : specified & ~bit;
        // Touched is set whether on is true or false, so an attribute marked as not uniform is
        // still recorded as dealt with.
        touched |= bit;
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Checks that the format may be stored under the tag; a subclass rejects the tags of other
     * kinds of format with InvalidArgumentException. The base accepts any tag.
     */
    public void checkType(Tags.Tag tag) throws InvalidArgumentException {
        // The base refuses null, so a subclass that calls super keeps that check.
        if (tag == null)
            throw new InvalidArgumentException("InvalidArgument");
    }

    /** Checks that the key names an attribute of this kind of format; the base accepts any key. */
    public void checkKey(FlagSet.Key key) throws InvalidArgumentException {
        if (key == null)
            throw new InvalidArgumentException("InvalidArgument");
    }

    @Override
    public void copy(Const source, CopyContext copyinfo) {
        BaseFormat other = (BaseFormat) source;
        // Takes both masks and the dirty flag whole; a source that is not a BaseFormat fails the
        // cast.
        specified = other.specified;
        touched = other.touched;
        dirty = other.dirty;
    }

    /** 0 when the other format is of the same class with the same attributes specified, 1 otherwise. */
    @Override
    public int compare(Const other, CopyContext copyinfo) {
        // Formats of different classes never compare as equal, even when their masks match. In the
        // base, touched and the attribute values play no part.
        if (other == null || other.getClass() != getClass())
            return 1;
        BaseFormat o = (BaseFormat) other;
        return specified == o.specified ? 0 : 1;
    }

    @Override
    public String toString() {
        // Prints the specified mask in binary without leading zeros, so attributes 0 and 2 print
        // as specified=101.
        return getClass().getSimpleName() + "[specified=" + Long.toBinaryString(specified) + "]";
    }
}
