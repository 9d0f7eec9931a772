package com.selnotia.ss.pivot;

import com.selnotia.util.CopyContext;

/**
 * What pivot selections belong to: a pivot table, or the pivot cache when a selection spans the
 * tables over it. A copied selection belongs to the copy of its model.
 */
public interface PivotModel
{
   /** the model's copy for a copy made in <code>info</code> */
   Object copy(CopyContext info);
}
