package com.selnotia.model;

/**
 * The category (X) axis of an axis set.
 */
public class PrimaryLayer extends AxisLayer {
}
