/*
 * One callback per SheetModel that a handle commits.
 */
package com.selnotia.chart;

/**
 * Where handles on chart elements are made, such as a chart editor: it hears of every element
 * a handle commits.
 */
public interface ViewContext {

    void modelChanged(SheetModel model);
}
