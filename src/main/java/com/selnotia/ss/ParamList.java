/*
 * Keeps an object's formulas in holder items instead of as bare values. Code that moves cells can
 * then replace each item's formula in place, and anyone holding the item sees the rewritten one.
 */
package com.selnotia.ss;

import java.util.ArrayList;

/**
 * The formulas an object of a sheet refers to (the macro a shape runs, the cells a control is
 * tied to), each in an item of its own, so that the item takes the rewritten formula when the
 * cells it names move.
 */
public class ParamList
{
	/** One formula of the list. */
	public static class Item
	{
		private CellValue formula;

		Item(CellValue formula)
		{
			this.formula = formula;
		}

		public CellValue getFormula()
		{
			return formula;
		}

		public void setFormula(CellValue formula)
		{
			this.formula = formula;
		}
	}

	private final ArrayList<Item> items = new ArrayList<Item>();

	public int getCount()
	{
		return items.size();
	}

	/** The formula of item index. */
	public CellValue get(int index)
	{
		// Reads the item's current formula, so it reflects any rewrite done through setFormula.
		return items.get(index).formula;
	}

	public Item getItem(int index)
	{
		return items.get(index);
	}

	/** Adds a formula; the item returned keeps it, and the formula it holds follows moves. */
	public Item add(CellValue formula)
	{
		Item item = new Item(formula);
		items.add(item);
		return item;
	}

	public void remove(Item item)
	{
		// Items are matched by identity because Item does not override equals, so only the very
		// item that add returned is removed.
		items.remove(item);
	}
}
