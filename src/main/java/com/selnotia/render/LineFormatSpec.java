/*
 * Describes a shape's line as a value set. The ten key constants are flags that mark which
 * attributes were given, and each attribute has its own Style subclass whose constants are the
 * values it takes. The flag methods read and write through isSpecified and setSpecified, which
 * implementations keep. hasFlag and setFlag only forward to them, and hasExtra is derived from the
 * width and dashing flags.
 */
package com.selnotia.render;

import com.selnotia.util.FlagSet;
import com.selnotia.util.ValueSet;

/**
 * The attributes of a shape's line as its OfficeArt properties keep them: whether it shows, its
 * colour, width and dashing, and the arrowheads at its two ends (type, width and length), each
 * with the flag that tells whether it was given.
 */
public interface LineFormatSpec extends ValueSet {

    /** A flag of a line attribute. */
    final class LineKey extends FlagSet.Key {
        /**
         * Counter shared by every LineKey; it starts at 0 and only nextId advances it.
         */
        private static int next;

        @Override
        public int nextId() {
            // Locking on the class keeps two keys made on different threads from taking the same
            // number.
            synchronized (LineKey.class) {
                return next++;
            }
        }
    }

    /** A value of a line attribute. */
    class Style extends ValueSet.Value {
        Style(int code) {
            super(code);
        }
    }

    /** The length of an arrowhead: 0 short, 1 medium, 2 long. */
    final class StyleA extends Style {
        StyleA(int code) {
            super(code);
        }
    }

    /** The kind of an arrowhead: 0 none, 1 triangle, 2 stealth, 3 diamond, 4 oval, 5 open. */
    final class StyleB extends Style {
        StyleB(int code) {
            super(code);
        }
    }

    /** The width of an arrowhead: 0 narrow, 1 medium, 2 wide. */
    final class StyleC extends Style {
        StyleC(int code) {
            super(code);
        }
    }

    /** The dashing of a line: 0 solid, 2 dots, 6 to 10 the dashes; dots with flat ends are the second kind of 2. */
    final class Dashing extends Style {
        Dashing(int code) {
            super(code);
        }
    }

    FlagSet.Key LINE_VISIBLE = new LineKey();
    FlagSet.Key LINE_COLOR = new LineKey();
    FlagSet.Key LINE_WIDTH = new LineKey();
    FlagSet.Key LINE_DASHING = new LineKey();
    FlagSet.Key HEAD_A = new LineKey();
    FlagSet.Key HEAD_B = new LineKey();
    FlagSet.Key HEAD_C = new LineKey();
    FlagSet.Key TAIL_A = new LineKey();
    FlagSet.Key TAIL_B = new LineKey();
    FlagSet.Key TAIL_C = new LineKey();

    Dashing DASHING_DEFAULT = new Dashing(0);
    Dashing DASHING_2_PLAIN = new Dashing(2);
    /**
     * Has the same code as DASHING_2_PLAIN; the two are told apart by which object is used, not by
     * their code.
     */
    Dashing DASHING_2_ALT = new Dashing(2);
    Dashing DASHING_6 = new Dashing(6);
    Dashing DASHING_7 = new Dashing(7);
    Dashing DASHING_8 = new Dashing(8);
    Dashing DASHING_9 = new Dashing(9);
    Dashing DASHING_10 = new Dashing(10);

    /**
     * The values an end takes when its attributes are not given: medium length here, then no
     * arrowhead for the kind and medium width, as the class comments number them.
     */
    StyleA END_A_DEFAULT = new StyleA(1);
    StyleA END_A_0 = new StyleA(0);
    StyleA END_A_2 = new StyleA(2);

    StyleB END_B_DEFAULT = new StyleB(0);
    StyleB END_B_1 = new StyleB(1);
    StyleB END_B_2 = new StyleB(2);
    StyleB END_B_3 = new StyleB(3);
    StyleB END_B_4 = new StyleB(4);
    StyleB END_B_5 = new StyleB(5);

    StyleC END_C_DEFAULT = new StyleC(1);
    StyleC END_C_0 = new StyleC(0);
    StyleC END_C_2 = new StyleC(2);

    boolean isSpecified(FlagSet.Key key);

    void setSpecified(FlagSet.Key key, boolean on);

    /** whether the attribute of key was given */
    default boolean hasFlag(FlagSet.Key key) {
        return isSpecified(key);
    }

    default void setFlag(FlagSet.Key key, boolean on) {
        setSpecified(key, on);
    }

    /**
     * whether the line's type and compound style are to be written with it: once its width or
     * dashing was given, they are written as a plain solid line
     */
    default boolean hasExtra() {
        // True if either flag is set; for example, a line given only a dash style still gets its
        // type and compound style written.
        return isSpecified(LINE_WIDTH) || isSpecified(LINE_DASHING);
    }
}
