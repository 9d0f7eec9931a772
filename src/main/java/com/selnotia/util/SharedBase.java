/*
 * The key returned by CopyContext.register lets hasCopy and getCopy find this object's copy again.
 * newInstance has createCopy build an empty instance and registers it before copy fills it.
 * Alternatively, prepareCopy registers an existing target and finishCopy fills it. Every
 * copyFields path ends in the base version, which registers the receiver as the copy of a
 * SharedBase source and then hands over to MutableConst.copy.
 */
package com.selnotia.util;

/**
 * Base for mutable objects that are shared: a copy context copies each of them once, and every
 * later request for the copy within that context gets the same counterpart.
 *
 * <p>Subclasses make their copies through the hooks createCopy (the new, still empty instance)
 * and copyFields (the fields taken over from the original, rule by rule of a CopyStrategy).
 */
public class SharedBase extends MutableConst implements Shared {
    /** The key under which the copy of this object is registered in the current copy context. */
    private long copyKey;

    public SharedBase() {
    }

    /** A copy of <code>that</code>, registered in the context as its counterpart. */
    protected SharedBase(SharedBase that, CopyContext copyinfo) {
        // MutableConst's copy constructor runs first, then this new object becomes the counterpart
        // of that, unless that already has one in the context.
        super(that, copyinfo);
        if (copyinfo != null)
            that.applyShared(this, copyinfo);
    }

    /** Whether the context already holds a copy of this object. */
    public boolean hasCopy(CopyContext copyinfo) {
        // With no context there is never a copy.
        return copyinfo != null && copyinfo.contains(copyKey);
    }

    /** The copy registered in the context, or this object when it has none there. */
    public SharedConst getCopy(CopyContext copyinfo) {
        // With no context the object is its own copy; otherwise the lookup falls back to this
        // object.
        return copyinfo == null ? this : copyinfo.lookup(copyKey, this);
    }

    /**
     * Registers <code>copy</code> as the counterpart of this object in the context; the first
     * registration within a context stands.
     */
    public void applyShared(SharedConst copy, CopyContext copyinfo) {
        // Skips self-registration and keeps an earlier counterpart, so a second copy within the
        // same context doesn't replace the first.
        if (copyinfo != null && copy != this && !copyinfo.contains(copyKey))
            copyKey = copyinfo.register(this, copy);
    }

    /**
     * Makes the existing <code>target</code> the copy of this object before its fields are copied
     * with finishCopy; with <code>relink</code> it replaces a copy registered earlier in the context.
     */
    public void prepareCopy(Shared target, CopyContext copyinfo, boolean relink) {
        // With no context, or a target that is this object, nothing is registered.
        if (copyinfo == null || target == this)
            return;
        // Without relink, a counterpart already in the context stands and the target is not
        // registered.
        if (relink || !copyinfo.contains(copyKey))
            copyKey = copyinfo.register(this, target);
    }

    /** Copies the fields of <code>source</code>, whose copy this object was made by prepareCopy. */
    public void finishCopy(Const source, CopyContext copyinfo) {
        // The registration made by prepareCopy already stands, so the applyShared call in the base
        // copyFields leaves it unchanged.
        copyFields(source, copyinfo, CopyStrategy.DEFAULT);
    }

    /** A new instance made by createCopy, registered as the copy of this object. */
    @Override
    public Mutable newInstance(CopyContext copyinfo) {
        // The copy is registered while still empty; ReferenceResolver's deep copy then fills it
        // through copy.
        Mutable copy = createCopy(copyinfo);
        if (copy instanceof SharedConst)
            applyShared((SharedConst) copy, copyinfo);
        return copy;
    }

    /** Makes the empty instance that becomes the copy of this object. */
    protected Mutable createCopy(CopyContext copyinfo) {
        // A subclass may override this to build its own kind of copy.
        return createMutable(copyinfo);
    }

    /** Makes the empty instance that becomes the copy of this object, for a subclass that makes it here. */
    protected Mutable createMutable(CopyContext copyinfo) {
        // Calls MutableConst's newInstance, not this class's override, which would lead back here
        // through createCopy without end.
        return super.newInstance(copyinfo);
    }

    @Override
    public void copy(Const other, CopyContext copyinfo) {
        // Goes through copyFields so that a subclass's field rules apply.
        copyFields(other, copyinfo);
    }

    /** Takes over the fields of <code>other</code> with the default rules. */
    protected void copyFields(Const other, CopyContext copyinfo) {
        copyFields(other, copyinfo, CopyStrategy.DEFAULT);
    }

    /**
     * Takes over the fields of <code>shared</code>; with <code>copyChildren</code> a subclass also
     * takes over the objects it holds.
     */
    protected void copyFrom(SharedConst shared, CopyContext copyinfo, boolean copyChildren) {
        // The base ignores copyChildren and copies as copyFields does.
        copyFields(shared, copyinfo);
    }

    /** A shared copy of this object in the context: the copy made there before, or a clone registered there. */
    protected Shared toShared(CopyContext copyinfo) {
        // Reuses the counterpart already in the context; otherwise clone makes one. Both results
        // must be Shared for the cast.
        if (hasCopy(copyinfo))
            return (Shared) getCopy(copyinfo);
        return (Shared) clone(copyinfo);
    }

    /**
     * Takes over the fields of <code>other</code>; the base links this object as its copy. A
     * subclass copies its own fields with the rules of <code>strategy</code> and calls this.
     */
    protected void copyFields(Const other, CopyContext copyinfo, CopyStrategy strategy) {
        // Only a SharedBase source other than this object registers the receiver as its copy.
        if (other instanceof SharedBase && other != this)
            ((SharedBase) other).applyShared(this, copyinfo);
        super.copy(other, copyinfo);
    }
}
