/*
 * Lists the four versions a book can be saved for, oldest first.
 */
package com.selnotia.enums;

/**
 * The application version a book is saved for; the two newest store password hashes as salted
 * SHA-512.
 */
public enum FileFormat {
    Excel2007,
    Excel2010,
    Excel2013,
    Excel2016
}
