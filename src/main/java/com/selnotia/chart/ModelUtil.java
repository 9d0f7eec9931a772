/*
 * Static helpers with no state; the private constructor keeps the class from being instantiated.
 */
package com.selnotia.chart;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.CopyHelper;

/**
 * Checks and copies shared by the parts of the chart model.
 */
final class ModelUtil {

    private ModelUtil()
    {
    }

    /** A copy of <code>value</code> made through <code>copyinfo</code>; null for null. */
    static Object copyOf(Const value, CopyContext copyinfo)
    {
        return CopyHelper.copyOf(value, copyinfo);
    }

    /** True for the places a legend can stand: 0 bottom, 1 corner, 2 top, 3 right, 4 left, 7 not docked. */
    static boolean isValidFill(short type)
    {
        // Rejects negatives, 5 and 6, and anything above 7.
        return type >= 0 && type <= 4 || type == 7;
    }
}
