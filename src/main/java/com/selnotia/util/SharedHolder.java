/*
 * Tracks whether a Shared object has already been linked to its copy within a CopyContext, using
 * one version key that the context hands out from register. acquireShared, acquireFrom,
 * linkShared, createShared and propagateLink register only when copyinfo.contains(version) is
 * false, and the stored key is then used for lookup. Behaviour specific to the shared type
 * (creating, fetching, linking, releasing) is delegated to the SharedCallbacks object passed into
 * each call.
 */
package com.selnotia.util;

public class SharedHolder extends MutableConst {
    public abstract static class SharedCallbacks {
        public abstract void onLink(SharedConst it, Shared result, CopyContext copyinfo, boolean onCopyShared);
        public abstract Mutable createMutable(SharedConst it, CopyContext copyinfo);
        public abstract void onCopyShared(Const other, Shared result, CopyContext copyinfo);
        public abstract void onAssign(Const other, Shared result, CopyContext copyinfo);
        public abstract void onRelease(SharedConst it);
        public abstract boolean canShare(SharedConst it, CopyContext copyinfo);
        public abstract Shared fetchShared(SharedConst it, CopyContext copyinfo);
    }

    /**
     * Starts at 0 and is replaced by the key returned from copyinfo.register; it is the only state
     * these methods share.
     */
    private long version = 0;

    public SharedHolder() {
    }
    protected SharedHolder(SharedHolder other, CopyContext copyinfo) {
        super(other, copyinfo);
    }

    public final boolean isBlocked(Shared it, CopyContext copyinfo, SharedCallbacks callbacks) {
        // True when this holder's version is already in the context or the callbacks allow
        // sharing.
        return copyinfo.contains(this.version) || callbacks.canShare(it, copyinfo);
    }
    public final SharedConst acquireShared(Shared it, CopyContext copyinfo, SharedCallbacks callbacks) {
        // Fetching and linking happen only when not yet registered and sharing is allowed; the
        // lookup below runs in every case.
        if (!copyinfo.contains(this.version) && callbacks.canShare(it, copyinfo)) {
            Shared shared = callbacks.fetchShared(it, copyinfo);
            if (shared != null)
                linkShared(it, shared, copyinfo, false, callbacks);
        }
        return copyinfo.lookup(this.version, it);
    }
    public final SharedConst acquireFrom(Shared it, SharedConst other, CopyContext copyinfo, SharedCallbacks callbacks) {
        if (copyinfo.contains(this.version)) {
            return copyinfo.lookup(this.version, it);
        }
        // Unlike acquireShared, canShare is not consulted here, and the fetched instance is
        // returned directly, possibly null.
        Shared newInstance = callbacks.fetchShared(it, copyinfo);
        if (newInstance != null)
            linkShared(it, newInstance, copyinfo, false, callbacks);
        return newInstance;
    }
    public final void linkShared(Shared it, Shared result, CopyContext copyinfo, boolean onCopyShared, SharedCallbacks callbacks) {
        // Linking an object to itself does nothing: no registration and no onLink callback.
        if (it != result) {
            if (!copyinfo.contains(this.version)) {
                this.version = copyinfo.register(it, result);
                callbacks.onLink(it, result, copyinfo, onCopyShared);
            }
        }
    }
    public final Shared createShared(Shared it, CopyContext copyinfo, SharedCallbacks callbacks) {
        Shared shared = (Shared) callbacks.createMutable(it, copyinfo);
        // A null copyinfo is accepted here: onLink still runs but nothing is registered.
        if (copyinfo != null && !copyinfo.contains(this.version))
            this.version = copyinfo.register(it, shared);
        callbacks.onLink(it, shared, copyinfo, false);
        return shared;
    }
    public final void propagateLink(Shared other, Shared it, SharedHolder otherSharedHolder, CopyContext copyinfo, SharedCallbacks callbacks) {
        // The key is stored on the other holder's version, not this one; onAssign runs whether or
        // not registration happened.
        if (copyinfo != null && !copyinfo.contains(otherSharedHolder.version)) {
            otherSharedHolder.version = copyinfo.register(other, it);
            callbacks.onLink(other, it, copyinfo, false);
            callbacks.onCopyShared(other, it, copyinfo);
        }
        callbacks.onAssign(other, it, copyinfo);
    }
    public final void releaseShared(SharedConst it, SharedCallbacks callbacks) {
        callbacks.onRelease(it);
    }


    @Override
    public Mutable newInstance(CopyContext copyinfo) {
        throw new UnsupportedOperationException();
    }
    @Override
    public void copy(Const other, CopyContext copyinfo) {
        super.copy(other, copyinfo);
    }
static public Class[] copyInfoClasses = {CopyContext.class};
static public Class[] constCopyInfoClasses = {Const.class, CopyContext.class};
static public Class[] copyInfoOnlyClasses = {CopyContext.class};}
