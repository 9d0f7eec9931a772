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
            return o instanceof Alignment && ((Alignment) o).value == value;
        }

        @Override
        public int hashCode()
        {
            return value;
        }
    }

    Alignment UNDERLINE_NONE = new Alignment((short) 0);
    Alignment UNDERLINE_SINGLE = new Alignment((short) 1);
    Alignment UNDERLINE_DOUBLE = new Alignment((short) 2);
}
