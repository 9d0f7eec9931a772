/*
 * Declares shared constants for text formats: Alignment values compared by number, and one
 * FontOption instance for each attribute of a text format, created in declaration order when the
 * interface is initialized.
 */
package com.selnotia.format;

/**
 * A format that carries a font: the underline kinds such a font can take.
 */
public interface FontFormat2
{
    /** An underline kind of a font: 0 none, 1 single, 2 double. */
    public static class Alignment
    {
        private final short value;

        public Alignment(short value)
        {
            this.value = value;
        }

        public short getValue()
        {
            return value;
        }

        @Override
        public boolean equals(Object o)
        {
            // Equality is by value alone, so UNDERLINE_NONE equals ALIGNMENT_DEFAULT and
            // UNDERLINE_SINGLE equals ALIGNMENT_ALTERNATE; only the place where a value is used
            // tells which kind it means.
            return o instanceof Alignment && ((Alignment) o).value == value;
        }

        @Override
        public int hashCode()
        {
            // The value itself serves as the hash, consistent with equals.
            return value;
        }
    }

    /**
     * Interface fields are implicitly public static final, so every implementer shares these
     * instances.
     */
    Alignment UNDERLINE_NONE = new Alignment((short) 0);
    Alignment UNDERLINE_SINGLE = new Alignment((short) 1);
    Alignment UNDERLINE_DOUBLE = new Alignment((short) 2);

    /** The alignment of a shape's text: the default one, or the alternate one that a shadowed font stands for. */
    Alignment ALIGNMENT_DEFAULT = new Alignment((short) 0);
    Alignment ALIGNMENT_ALTERNATE = new Alignment((short) 1);

    /** The attributes of a shape's text format. */
    FontOption TEXT_FLAG = new FontOption();
    FontOption INDENT_FLAG = new FontOption();
    FontOption TEXT_COLOR_FLAG = new FontOption();
    FontOption WRAP_TEXT_FLAG = new FontOption();
    FontOption SHRINK_TO_FIT_FLAG = new FontOption();
    FontOption ALIGNMENT_FLAG = new FontOption();
    FontOption MULTI_LINE_FLAG = new FontOption();
    FontOption LOCKED_FLAG = new FontOption();
    FontOption HIDDEN_FLAG = new FontOption();
    FontOption ROTATION_FLAG = new FontOption();
    FontOption VISIBLE_FLAG = new FontOption();
    FontOption PRINTABLE_FLAG = new FontOption();
}
