package com.selnotia.util;

/**
 * A value that may be referenced from several places; a copy context copies it at most once and
 * maps every reference to that single copy.
 */
public interface SharedConst extends Const {
}
