/*
 * One-method contract for comparing a value with another inside a copy context.
 */
package com.selnotia.util;

/**
 * A value that compares itself with another one in a copy context, where references to shared
 * objects are equal when one is the copy of the other.
 */
public interface ConstComparison {
    int compare(Const other, CopyContext info);
}
