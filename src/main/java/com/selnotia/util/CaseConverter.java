/*
 * Converts text one character at a time between full-width and half-width forms. The constructor
 * fixes the text and the direction, and each nextChar call reads at pos and advances it.
 * Full-width ASCII shifts by a fixed offset, the ideographic space pairs with the ASCII space, and
 * katakana and their signs go through two parallel tables. Characters outside these sets pass
 * through unchanged. clear empties the text, so later calls return 0.
 */
package com.selnotia.util;

/**
 * Hands out the characters of a text converted between full-width (double-byte) and half-width
 * (single-byte) forms: mode 1 narrows full-width letters, digits, signs, spaces and katakana,
 * mode 2 widens them. The end of the text is marked by character 0.
 */
public class CaseConverter {

    /** Half-width katakana U+FF61 to U+FF9F and their full-width forms. */
    private static final String HALF_KANA =
            "\uFF61\uFF62\uFF63\uFF64\uFF65\uFF66\uFF67\uFF68\uFF69\uFF6A\uFF6B\uFF6C\uFF6D\uFF6E\uFF6F"
            + "\uFF70\uFF71\uFF72\uFF73\uFF74\uFF75\uFF76\uFF77\uFF78\uFF79\uFF7A\uFF7B\uFF7C\uFF7D\uFF7E\uFF7F"
            + "\uFF80\uFF81\uFF82\uFF83\uFF84\uFF85\uFF86\uFF87\uFF88\uFF89\uFF8A\uFF8B\uFF8C\uFF8D\uFF8E\uFF8F"
            + "\uFF90\uFF91\uFF92\uFF93\uFF94\uFF95\uFF96\uFF97\uFF98\uFF99\uFF9A\uFF9B\uFF9C\uFF9D\uFF9E\uFF9F";
    /**
     * Entry k here pairs with entry k of HALF_KANA, and both tables hold 63 characters. Each
     * half-width sound mark maps to a standalone full-width mark and is not merged into the kana
     * before it.
     */
    private static final String FULL_KANA =
            "\u3002\u300C\u300D\u3001\u30FB\u30F2\u30A1\u30A3\u30A5\u30A7\u30A9\u30E3\u30E5\u30E7\u30C3"
            + "\u30FC\u30A2\u30A4\u30A6\u30A8\u30AA\u30AB\u30AD\u30AF\u30B1\u30B3\u30B5\u30B7\u30B9\u30BB\u30BD"
            + "\u30BF\u30C1\u30C4\u30C6\u30C8\u30CA\u30CB\u30CC\u30CD\u30CE\u30CF\u30D2\u30D5\u30D8\u30DB\u30DE"
            + "\u30DF\u30E0\u30E1\u30E2\u30E4\u30E6\u30E8\u30E9\u30EA\u30EB\u30EC\u30ED\u30EF\u30F3\u309B\u309C";

    private String text;
    private final short mode;
    private int pos;

    public CaseConverter(String text, short mode) {
        // A null text is read as empty, so the first nextChar already returns 0.
        this.text = text == null ? "" : text;
        this.mode = mode;
    }

    /**
     * The next converted character, or 0 at the end.
     */
    public char nextChar() {
        if (pos >= text.length())
            return (char) 0;
        char c = text.charAt(pos++);
        // Every mode other than 1 widens, not only mode 2.
        return mode == 1 ? narrow(c) : widen(c);
    }

    /** Drops the text. */
    public void clear() {
        text = "";
        pos = 0;
    }

    static char narrow(char c) {
        // The full-width ASCII block U+FF01 to U+FF5E lies 0xFEE0 above '!' to '~', so U+FF21
        // becomes 0x41, 'A'.
        if (c >= '\uFF01' && c <= '\uFF5E')
            return (char) (c - 0xFEE0);
        if (c == '\u3000')
            return ' ';
        // The character's place in the full-width table picks its half-width partner, and -1
        // leaves it as it is.
        int k = FULL_KANA.indexOf(c);
        return k >= 0 ? HALF_KANA.charAt(k) : c;
    }

    static char widen(char c) {
        // This is the reverse shift, so 'A' (0x41) becomes U+FF21.
        if (c >= '!' && c <= '~')
            return (char) (c + 0xFEE0);
        if (c == ' ')
            return '\u3000';
        int k = HALF_KANA.indexOf(c);
        return k >= 0 ? FULL_KANA.charAt(k) : c;
    }
}
