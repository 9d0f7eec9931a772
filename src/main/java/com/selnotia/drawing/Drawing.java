/*
 * Exposes the top-level shape group a drawing's controls are added to.
 */
package com.selnotia.drawing;

/**
 * A drawing that shapes are placed in, as a control made for it sees it: the group that holds its
 * top-level shapes.
 */
public interface Drawing {

    ShapeGroup getContainer();
}
