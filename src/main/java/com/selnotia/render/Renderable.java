package com.selnotia.render;

/**
 * A model that views draw: a drawing store and the sheet views shown for it.
 */
public interface Renderable {
}
