/*
 * Wraps the locking context a drawing store is made with and, through SharedBase, tells whether a
 * copy context has already made a copy of these settings.
 */
package com.selnotia.render;

import com.selnotia.util.CopyContext;
import com.selnotia.util.LockingContext;
import com.selnotia.util.SharedBase;

/**
 * The settings a drawing store is made with: the session context whose lock guards it.
 */
public class WorkbookSettings extends SharedBase {

    private final LockingContext context;

    public WorkbookSettings(LockingContext context) {
        this.context = context;
    }

    public LockingContext getLockingContext() {
        return context;
    }

    /** whether a copy in the copy context takes these settings along: a copy of them was made there */
    public boolean isIncluded(CopyContext cc) {
        return hasCopy(cc);
    }
}
