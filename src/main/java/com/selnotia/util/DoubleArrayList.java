/*
 * A growable list of primitive doubles for a copy framework: newInstance makes an empty list, copy
 * fills it from another list, and equals compares values element by element. setSize manages a
 * backing array that can be longer than count, the number of elements in use.
 */
package com.selnotia.util;

public class DoubleArrayList extends MutableConst {
    private double[] data;
    private int count;

    @Override
    public Mutable newInstance(CopyContext ctx) {
        return new DoubleArrayList();
    }

    @Override
    public void copy(Const src, CopyContext ctx) {
        DoubleArrayList s = (DoubleArrayList) src;
        // reset leaves count at zero, so the assignment on the next line restores it before the
        // copy.
        reset(s.count);
        if ((count = s.count) > 0) {
            System.arraycopy(s.data, 0, data, 0, count);
        }
    }

    @Override
    public boolean equals(Const cons) {
        DoubleArrayList cmp = (DoubleArrayList) cons;
        // Only the first count slots are compared, so lists whose backing arrays differ in length
        // can still be equal; -0.0 and 0.0 also compare equal here.
        if (this.count == cmp.count) {
            // NaN values are treated as equal to each other
            for (int i = count; i-- > 0;) {
                double a = data[i];
                double b = cmp.data[i];
                if (a != b && !(Double.isNaN(a) && Double.isNaN(b))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public final int size() {
        return count;
    }

    public double get(int index) {
        return data[index];
    }

    public void reset(int size) {
        // Makes room for size elements without trimming, then empties the list; an existing larger
        // array is kept.
        setSize(size, false);
        setSize(0, false);
    }

    public int getGrowth() {
        // A sixth of count, kept between 4 and 1024: count 60 gives 10, count 12 gives 4.
        return Math.min(1024, Math.max(4, count / 6));
    }

    public int add(double d) {
        int i = count;
        setSize(i + 1, false);
        data[i] = d;
        return i;
    }

    // When trim is set the backing array is resized to exactly the given size;
    // otherwise it only grows, by at least getGrowth() elements.
    public void setSize(final int size, boolean trim) {
        int cap = data != null ? data.length : 0;
        if (cap < size || trim && cap != size) {
            int newSize = size;
            if (!trim) {
                if (newSize > cap) {
                    // Example: cap 10, count 60, size 11 gives newSize 20; for size 200, 70 is too
                    // small, so 200 is used.
                    newSize = cap + getGrowth();
                    if (newSize < size) {
                        newSize = size;
                    }
                } else {
                    newSize = cap;
                }
            }
            if (newSize != cap) {
                if (newSize > cap) {
                    double[] t = new double[newSize];
                    if (cap > 0) {
                        System.arraycopy(data, 0, t, 0, cap);
                    }
                    data = t;
                } else if (newSize > 0) {
                    // If the smaller array cannot be allocated, the current array stays in place
                    // and count is still updated.
                    try {
                        double[] t = new double[newSize];
                        System.arraycopy(data, 0, t, 0, newSize);
                        data = t;
                    } catch (OutOfMemoryError e) {
                    }
                } else {
                    data = null;
                }
            }
        }
        count = size;
    }

    public void set(int i, double d) {
        data[i] = d;
    }
}
