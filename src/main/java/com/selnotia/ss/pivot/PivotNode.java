package com.selnotia.ss.pivot;

import com.selnotia.util.CopyContext;
import com.selnotia.util.IndexedCollection;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;
import com.selnotia.util.SharedIndexed;
import com.selnotia.util.CharBuffer;

/**
 * Common contract for pivot nodes. PivotField, for one, throws UnsupportedOperationException from
 * isExpandable and setExpanded.
 */
public interface PivotNode extends SharedIndexed 
{
	CharBuffer getDisplayText();

	boolean isSelected();	
	boolean isCalcItem();
	boolean isExpandable();
	boolean isDataField();
	int getFieldIndex();
	/** the node's place in the list its records index it by */
	int getLegacyNewIndex();

	/** whether the node stands for no item: the empty place of a level a total line does not break down */
	default boolean isBlank() {
		return false;
	}
	
	void refresh();
	void reset();
	void setExpanded(boolean flag);
	
	abstract class PivotNodeBase extends MutableConst implements Binder
	{
		final CharBuffer label = new CharBuffer();
		
	}

	class PivotNodeArray extends IndexedCollection {
		private PivotNode[] nodes;
		
		@Override
		protected Mutable createCopy(CopyContext ctx) {
			return new PivotNodeArray();
		}
		
		@Override
		protected void setArray(Object items[]) {
			super.setArray(items);
			// Keeps a typed view of the array, so items must be a PivotNode[].
			nodes = (PivotNode[])(PivotNode[])items;
		}
		
		public boolean isIndexed() {
			// This collection always reports itself as indexed.
			return true;
		}
		
		protected PivotNode getNode(int i) {
			return nodes[i];
		}
		
		public PivotNodeArray() {
			super(com.selnotia.ss.pivot.PivotNode.class);
		}
	}
}
