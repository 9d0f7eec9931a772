package com.selnotia.model;

/**
 * The value (Y) axis of an axis set.
 */
public class SecondaryLayer extends AxisLayer {
}
