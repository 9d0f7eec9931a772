package com.selnotia.util;

import java.lang.reflect.Array;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Base for Const values: equality is built on compare(), plus static array, string and error
 * helpers.
 */
public class ConstBase implements Const {
    public static final boolean s_bOlap = true;

    public static final boolean s_bTimer = false;

    public static final boolean s_bBidi = false;

    public static final boolean useBackgroundThread = true;

    /**
     *    Empty string.
     */
    public static final String emptyString = "";

    /**
     *    Constant for path component separators.
     */
    public static final char SLASH = '/', BACKSLASH = '\\';

    static public boolean isPathSeparator(char cSeparator) {
        // The colon counts as a separator along with both slash forms.
        return cSeparator == SLASH || cSeparator == BACKSLASH || cSeparator == ':';
    }

    /**
     * Throws an {@link java.lang.reflect.UndeclaredThrowableException} wrapping a
     * {@link CloneNotSupportedException} if the subclass does not implement {@link Cloneable}.
     */
    @Override
    final public Object clone() {
        // clone() declares no checked exception, so CloneNotSupportedException is wrapped in an
        // unchecked UndeclaredThrowableException.
        if (!(this instanceof Cloneable)) {
            throw new UndeclaredThrowableException(new CloneNotSupportedException());
        }
        // Cloneable subclasses must also override clone(CopyContext); the base version below
        // throws UnsupportedOperationException.
        return clone(null);
    }

    public Const clone(CopyContext copyinfo) {
       throw new UnsupportedOperationException();
    }
    public void dispose() {
    }

    /**
     * Wraps the enclosing ConstBase and forwards to it. Any non-null Const passed to compare or
     * equals must itself be a ConstAdapter, or the cast in unwrapBase throws ClassCastException.
     */
    protected abstract class ConstAdapter implements Const {
        protected abstract Object adapt(Object obj);
        private ConstBase unwrapBase(Const val) {
            return val != null ? ((ConstBase.ConstAdapter) val).getBase() : null;
        }
        private ConstBase getBase() {
            return ConstBase.this;
        }

        public Const clone(CopyContext copyinfo) {
            // The enclosing object is cloned, then adapt() wraps the copy so callers get an
            // adapter back.
            return (Const) adapt((Object) ConstBase.this.clone(copyinfo));
        }
        public int compare(Const w) {
            return ConstBase.this.compare(unwrapBase(w));
        }
        public int compare(Const w, CollateInfo collateinfo) {
            return ConstBase.this.compare(unwrapBase(w), collateinfo);
        }
        public boolean equals(Const w) {
            return ConstBase.this.equals(unwrapBase(w));
        }
        public boolean equals(Const w, CopyContext copyinfo) {
            return ConstBase.this.equals(unwrapBase(w), copyinfo);
        }
        public boolean isEmpty() {
            return ConstBase.this.isEmpty();
        }
        public void dispose() {
            ConstBase.this.dispose();
        }
    }


    /**
     * compare(Const) and compare(Const, CopyContext) only forward to each other; a subclass must
     * override at least one of them.
     */
    public int compare(Const w, CollateInfo collateinfo) {
        return compare(w);
    }
    public int compare(Const w, CopyContext copyinfo) {
        return compare(w);
    }
    public int compare(Const w) {
        return compare(w, (CopyContext) null);
    }
    /**
     * Equality means compare() returns 0, so equals and compare always agree.
     */
    public boolean equals(Const w) {
        return compare(w) == 0;
    }
    public boolean equals(Const w, CopyContext copyinfo) {
        return compare(w, copyinfo) == 0;
    }
    public boolean isEmpty() {
        return false;
    }

    /**
     *    Fill the given region with the given value.
     *
     *    @param b the destination
     *    @param offset start of the region to fill
     *    @param count length of the region to fill
     *    @param bFill the value to store at each location
     */
    static public void memset(byte[] b, int offset, int count, byte bFill) {
        // Fills backwards from offset + count - 1; a count of zero or less writes nothing.
        while (count-->0)
            b[offset + count] = bFill;
    }

    /**
     *    Fill the given region with zeroes.
     *
     *    @param b the destination
     *    @param offset start of the region to fill
     *    @param count length of the region to fill
     */
    static public void memzero(byte[] b, int offset, int count) {
        while (count-->0)
            b[offset + count] = 0;
    }

    /**
     *    Test two array for equality.
     */
    static public boolean equals(boolean[] nums1, boolean[] nums2) {
        // Two null arrays are equal; a null and a non-null array are not.
        if (nums1 == null)
            return nums2 == null;
        if (nums2 == null || nums1.length != nums2.length)
            return false;
        for (int index = nums1.length; index-->0; )
            if (nums1[index] != nums2[index])
                return false;
        return true;
    }



    /**
     *    Test two array for equality.
     */
    static public boolean equals(byte[] nums1, byte[] nums2) {
        if (nums1 == null)
            return nums2 == null;
        if (nums2 == null || nums1.length != nums2.length)
            return false;
        for (int index = nums1.length; index-->0; )
            if (nums1[index] != nums2[index])
                return false;
        return true;
    }


    static public boolean equals(Const c1, Const c2) {
        return c1 != null ? c1.equals(c2) : c2 == null;
    }
    /**
     * Generic "equality" tester.
     * Checks for identity first, then non-null-ness, and then calls .equals on the first object
     */
    static public boolean equals(Object o1, Object o2) {
        return o1 == o2 || (o1 != null && o2 != null && o1.equals(o2));
    }

    /**
     *    Test two array for equality.
     */
    static public boolean equals(Object array1[], Object array2[]) {
        // Elements go through equals(Object, Object), so a null element matches only null.
        if (array1 == array2)
            return true;
        if (array1 == null || array2 == null || array1.length != array2.length)
            return false;
        for (int index = array1.length; index-->0; )
            if (!equals(array1[index], array2[index]))
                return false;
        return true;
    }

    static public int[] realloc(int[] oldbuf, int newSize){
        int[] newbuf = new int[newSize];
        // Copies min(oldLength, newSize) items: growing 5 to 8 zero-fills the last 3, shrinking 5
        // to 3 drops the last 2.
        System.arraycopy(oldbuf, 0, newbuf, 0, (newSize >= oldbuf.length)?oldbuf.length:newSize);
        return newbuf;
    }

    static public Object[] checkSize(Class elementType, Object src[], int nRequired, int nInc) {
        // A null buffer counts as empty.
        int nCurrent = (src != null) ? src.length : 0; /* the current number of items in the buffer */
        if (nRequired > nCurrent) {
            // Grows by exactly nInc, not up to nRequired: length 10, nRequired 12, nInc 5 gives
            // 15. The new array has elementType as its runtime component type.
            Object newSrc[] = (Object[]) Array.newInstance(elementType, nCurrent + nInc);
            if (nCurrent > 0)
                System.arraycopy(src, 0, newSrc, 0, nCurrent);
            src = newSrc;
        }
        return src;
    }

    /**
     *    Put an 16-bit WORD value into the given byte array.
     *
     *    Stores a value into 2 bytes in little-endian format.
     *
     *    @param b the array or receive the value
     *    @param offset the location of the first byte of the word
     *    @param value the value to store
     */
    static public void putWord(byte[] b, int offset, int value) {
        // Low byte first; only the low 16 bits of value are kept. 0x1234 gives b[offset] = 0x34,
        // b[offset + 1] = 0x12.
        b[offset] = (byte) value;
        b[offset + 1] = (byte) (value >> 8);
    }

    /**
     * Get a horizontal scroll bar's width
     */
    static public int getHScrollWidth(){
        return 16;
    }

    /**
     * Get a horizontal scroll bar's height
     */
    static public int getHScrollHeight(){
        return 16;
    }

    /**
     * Get a vertical scroll bar's width
     */
    static public int getVScrollWidth(){
        return 16;
    }

    /**
     * Compare two strings like this: if both strings are null then return true. If one string is null then return false.
     * In other cases two strings are compared with the equals function.
     */
    static  public boolean strEqual(String str1, String str2){
        boolean result = str1==null && str2==null;
        if(!result)
            result = str1!=null && str1.equals(str2);
        return result;
    }

    /** Match a string to a given wildcard pattern, ignoring case. Return true on match.
    <BR>
    Wildcard conditions:
    ? Matches any single character.
    * Matches any string of characters.
    */
    static public boolean strMatch(StringParser stringParserSrc, StringParser stringParserTmp) {
        // Positions are saved so a failed match leaves both parsers where they started; the
        // recursive retry after '*' relies on this to restart from the same pattern point.
        // Character 0 marks the end of input.
        int n1 = stringParserSrc.pos;
        int n2 = stringParserTmp.pos;
        while (true) {
         char c1 = Character.toUpperCase(stringParserSrc.nextChar());
         int p2 = stringParserTmp.pos;
         char c2 = Character.toUpperCase(stringParserTmp.nextChar());

         // The first parser holds the pattern; its '?' needs any character except the end marker
         // in the second.
         if (c1 == '?') { //Matches any single character
           if (c2 != (char) 0) continue;
           else break;
         }

         if (c1 == '*') {//Matches any string of characters
           // A trailing '*' matches the rest of the text outright.
           if (stringParserSrc.peekChar() == (char) 0) return true;
           // Tries the rest of the pattern at each remaining text position.
           stringParserTmp.pos = p2;
           while (!stringParserTmp.atEnd()) {
             if (strMatch(stringParserSrc, stringParserTmp)) return true;
             stringParserTmp.advance();
           }
         }

         if (c1 == c2) {
           if (c1 == 0) return true;
         }
         else break;
        }
        stringParserSrc.pos = n1;
        stringParserTmp.pos = n2;
        return false;
    }

    /** Match a string to a given wildcard pattern. Return true on match.
    */
    static public boolean strMatch(String wildcardSearchString, String name){
        WildcardSearch wildcardSearch = new WildcardSearch();
         // matches() takes the name first and the pattern second.
         return wildcardSearch.matches(name, wildcardSearchString);
    }

    public static long getTickCount(){
        return System.currentTimeMillis();
    }

    /**
     * Returns the difference of the first differing chars; otherwise 1 when the left is longer, -1
     * when the right is longer, 0 when equal. "ab" vs "abc" gives -1, "ab" vs "ad" gives -2.
     */
    public static int directCompare(char[] bLeft, int nLeft, char[] bRight, int nRight) {
        int i;
        for (i = 0; i != nLeft; i++) {
            if (i == nRight)
                return 1;
            if (bLeft[i] != bRight[i])
                return ((int) bLeft[i] - (int) bRight[i]);
        }
        if (i != nRight)
            return -1;
        return 0;
    }

    static public String[] m_timerStrings;
    static public long[] m_timerTickStarts;
    static public long[] m_timerTickEnds;
    static public int m_nTimerTicks;
    static public void throwSXException(short excCode) throws InvalidArgumentException {
        throw new InvalidArgumentException(excCode);
    }
    static public void throwBadArgument() throws InvalidArgumentException {
        throw new InvalidArgumentException("InvalidArgument");
    }
    static public void throwGeneralException() throws InvalidArgumentException {
        throwSXException((short) 1);
    }
    static public void throwInvalidSelection() throws InvalidArgumentException {
        throwSXException((short) 35);
    }
    static public void throwInvalidObjectType() throws InvalidArgumentException {
        throwSXException((short) 37);
    }
    /**
     * The return is never reached; the return type lets callers write "return
     * throwInvalidObjectTypeBool();" where a value is required.
     */
    static public boolean throwInvalidObjectTypeBool() throws InvalidArgumentException  {
        throwInvalidObjectType();
        return false;
    }
    static public short throwInvalidObjectTypeInt() throws InvalidArgumentException  {
    throwInvalidObjectType();
    return (short)0;
}
    static public void throwBadFormula() throws InvalidArgumentException  {
        throwSXException((short) 4);
    }
    public final static String versionString =
        "  Acme For Java 2.1.0  \n\n" +
        "Copyright 2003-2009 Acme Inc.";
    public static void arraycopy(byte[] src, int srcOffset, byte[] dst, int dstOffset, int length) {
        System.arraycopy(src, srcOffset, dst, dstOffset, length);
    }
    public static void arraycopy(char[] src, int srcOffset, char[] dst, int dstOffset, int length) {
        System.arraycopy(src, srcOffset, dst, dstOffset, length);
    }
    /**
     * Setup an array of arrays with a certain new length by stuffing lists into
     * the ObjectArray (which is emulating an array of arrays).
     *
     * @param pCLsOfCls
     *            ObjectArray to be transformed
     * @param clazz
     *            the base item's runtime class (each item of the separate
     *            ClassLists)
     * @param nLength
     *            the new length of the ObjectArray-array
     */
    public static void setArrayOfArrays(ObjectArray pCLsOfCls, Class clazz, int nLength) {
        // Existing slots keep their lists; only slots from the old length up to nLength get a
        // fresh ObjectArray of clazz.
        int i = pCLsOfCls.size();

        if (i != nLength) {
            pCLsOfCls.ensureCapacity(nLength, true);
            while (i < nLength) {
                pCLsOfCls.setUnchecked(i, new ObjectArray(clazz));
                i++;
            }
        }
    }
    public static Object[] toArray(Vector vct) {
        return vct.toArray();
    }
    /**
     * Same shape as Collection.toArray(T[]): a too-small array is replaced by one of the same
     * component type and vct.size() length, and a larger array gets null after the last element.
     */
    public static Object[] toArray(Vector vct, Object[] array) {
        if (array.length < vct.size())
            array = (Object[]) Array.newInstance(array.getClass().getComponentType(), vct.size());

            int i = 0;
            for (Enumeration enum1 = vct.elements(); enum1.hasMoreElements();) {
            Object o = enum1.nextElement();
            // Each element's class must equal the component type exactly. Subclasses are rejected
            // with ArrayStoreException, and a null element throws NullPointerException.
            if(!o.getClass().equals(array.getClass().getComponentType())) {
                throw new ArrayStoreException();
            }
            array[i++] = o;
        }

        if (array.length > vct.size())
        array[i] = null;

        return array;
}
}
