/*
 * Receives each part of a model in turn through visit, as an untyped object.
 */
package com.selnotia.util;

/**
 * Visits the parts of a model one by one, each part handing itself to {@link #visit}.
 */
public interface ModelVisitor
{
	void visit(Object part);
}
