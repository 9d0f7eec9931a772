/*
 * Routes the copy, share and dispose lifecycle of a const value through a SharedHolder. The holder
 * uses a single static callback table that casts each object back to this class and calls its
 * protected hooks. The public entry points (cloning, linking, copying, creating a mutable instance
 * and disposing) all delegate to the holder, which calls the hooks to do the actual work.
 * Subclasses change behaviour by overriding those hooks; the defaults report nothing shared or
 * copyable, link no children and add no extra copy step.
 */
package com.selnotia.formula;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Mutable;
import com.selnotia.util.Shared;
import com.selnotia.util.SharedConst;
import com.selnotia.util.SharedHolder;

public class CopyableObject extends com.selnotia.util.MutableConst implements Shared {

    /**
     * Per-object holder that tracks this value's sharing state across every delegated call.
     */
    private final SharedHolder dispatcher = new SharedHolder();

    /**
     * One table without state serves every instance. Each callback casts its argument to
     * CopyableObject, so any value the holder passes in must be of this class or a subclass, or a
     * ClassCastException follows.
     */
    private static SharedHolder.SharedCallbacks callbacks = new SharedHolder.SharedCallbacks() {
        @Override
        public void onLink(SharedConst aShared, Shared aConsumer, CopyContext info, boolean mutable) {
            ((CopyableObject) aShared).copyChildren(aConsumer, info, mutable);
        }

        @Override
        public Mutable createMutable(SharedConst aShared, CopyContext info) {
            return ((CopyableObject) aShared).createMutable(info);
        }

        @Override
        public void onAssign(Const copiedValue, Shared newShared, CopyContext info) {
            ((CopyableObject) newShared).copyBase(copiedValue, info);
        }

        @Override
        public void onRelease(SharedConst aShared) {
            ((CopyableObject) aShared).disposeBase();
        }

        @Override
        public void onCopyShared(Const copiedValue, Shared newShared, CopyContext info) {
            ((CopyableObject) newShared).copyExtra(copiedValue, info);
        }

        @Override
        public boolean canShare(SharedConst aShared, CopyContext info) {
            return ((CopyableObject) aShared).canCopy(info);
        }

        @Override
        public Shared fetchShared(SharedConst aShared, CopyContext info) {
            return ((CopyableObject) aShared).createSharedCopy(info);
        }
    };

    /**
     * Returns whatever the holder's isBlocked check reports for this object and context.
     */
    public final boolean tryCopy(CopyContext info) {
        return dispatcher.isBlocked(this, info, callbacks);
    }

    public SharedConst cloneWith(CopyContext aContext) {
        return dispatcher.acquireShared(this, aContext, callbacks);
    }

    protected final void copyFrom(SharedConst aValue, CopyContext info, boolean strong) {
        dispatcher.linkShared(this, (Shared) aValue, info, strong, callbacks);
    }

    /**
     * Public form of copyFrom that always requests a strong link.
     */
    public final void copyWith(SharedConst aValue, CopyContext info) {
        copyFrom(aValue, info, true);
    }

    protected void copyChildren(SharedConst toLink, CopyContext info, boolean strong) {
    }

    protected boolean isShared(CopyContext info) {
        return false;
    }

    /**
     * Calls the parent's newInstance directly, because newInstance in this class is overridden to
     * go through the holder; the holder reaches this method through the createMutable callback.
     */
    protected Mutable createMutable(CopyContext aContext) {
        return super.newInstance(aContext);
    }

    @Override
    public final Mutable newInstance(CopyContext aContext) {
        // When isShared holds for the context, the object itself is handed out instead of a new
        // instance; otherwise the holder decides and may call back into createMutable.
        return isShared(aContext) ? this : dispatcher.createShared(this, aContext, callbacks);
    }

    @Override
    protected final Const _clone(CopyContext info) {
        return super._clone(info);
    }

    @Override
    public final void copy(Const original, CopyContext info) {
        CopyableObject copiedValue = (CopyableObject) original;
        // Values that report themselves shared are not relinked; all others have their link
        // propagated from the original's holder to this object.
        if (!copiedValue.isShared(info)) {
            dispatcher.propagateLink(copiedValue, this, copiedValue.dispatcher, info, callbacks);
        }
    }

    @Override
    public final void dispose() {
        dispatcher.releaseShared(this, callbacks);
    }

    protected void copyExtra(Const copiedValue, CopyContext info) {
    }

    /**
     * copy and dispose are final and route through the holder, so these two hooks are how the
     * holder reaches the parent's own copy and dispose behaviour.
     */
    protected void copyBase(Const copiedValue, CopyContext info) {
        super.copy(copiedValue, info);
    }

    protected void disposeBase() {
        super.dispose();
    }

    /**
     * By default sharing is refused and no shared copy is returned; a subclass that supports
     * sharing overrides both hooks.
     */
    protected boolean canCopy(CopyContext aContext) {
        return false;
    }

    protected Shared createSharedCopy(CopyContext aContext) {
        return null;
    }
}
