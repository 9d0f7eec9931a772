/*
 * Makes a sheet range an RTree leaf item whose kind is its getFormatInfo, and adds resizing,
 * attaching to a sheet and a singly linked next pointer.
 */
package com.selnotia.spreadsheet;

import com.selnotia.format.RTree;
import com.selnotia.ss.WorksheetImpl;

/**
 * A range kept in a sheet's node tree (conditional format ranges, validation areas, table
 * regions): it can be attached to and detached from the sheet, resized, and chained to the next
 * node of an update.
 */
public interface SheetNode extends RTree.Item
{
	/** The kind a node is filed under in the tree; each owner type has its own. */
	class Variant extends RTree.Item.Kind
	{
	}

	RTree.Item.Kind getFormatInfo();

	@Override
	default RTree.Item.Kind getKind()
	{
		// getKind is answered by getFormatInfo, so an implementation supplies the kind only once.
		return getFormatInfo();
	}

	/** A range is a leaf entry of the tree, never one of its inner nodes. */
	@Override
	default RTree.Node getNode()
	{
		return null;
	}

	void setSize(int rows, int cols);

	void attach(WorksheetImpl sheet, boolean notifying);

	SheetNode getNext();

	void setNext(SheetNode next);
}
