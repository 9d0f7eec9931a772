/*
 * A stateless class whose only member is its empty constructor.
 */
package com.selnotia.chart;

/**
 * One chart or shape of a book as listed while the book is read or written.
 */
public class ChartEntry {

    public ChartEntry()
    {
    }
}
