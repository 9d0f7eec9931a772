package com.selnotia.ss.pivot;

import com.selnotia.util.Shared;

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
}
