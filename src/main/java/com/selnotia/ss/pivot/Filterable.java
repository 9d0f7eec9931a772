package com.selnotia.ss.pivot;

import com.selnotia.util.CopyContext;
import com.selnotia.util.Shared;
import com.selnotia.util.SharedConst;

/**
 * Filtering hook.
 */
interface Filterable extends Shared {
	/**
	 * Returns true if item should be applied.
	 * 
	 * @return true if item should be applied.
	 */
	public boolean matchesFilter();

	/** the copy of this field in the context, or the field itself when the context holds none */
	SharedConst getCopy(CopyContext copyinfo);
}
