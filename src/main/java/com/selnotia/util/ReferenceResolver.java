/*
 * A resolver holds one source, target and copy context. direct, deep and forContext hand out
 * Copier objects whose link and copy calls pick each member's new value and set the resolver's
 * shared changed flag. finish registers source and target as a pair in the context once and marks
 * the copy finished; isDone also reports true when source and target are one object.
 */
package com.selnotia.util;

/**
 * Carries out the copy of one object into another inside a copy context: members are either linked,
 * the target's own member registered as the copy of the source's, or copied into the target's
 * member; it records whether anything in the target changed.
 */
public class ReferenceResolver {

    /**
     * links or copies one member of the object being copied
     */
    public class Copier {
        /**
         * When set, copy(Object) copies a Mutable source instead of handing back the source value.
         */
        private final boolean deep;
        /**
         * Used by every call whose own ctx is null; forContext may set it to null as well.
         */
        private final CopyContext context;

        Copier(boolean deep, CopyContext context)
        {
            this.deep = deep;
            this.context = context;
        }

        /**
         * registers to as the copy of from, so references to from met later in the same copy
         * resolve to to
         */
        public void link(Object from, Object to, CopyContext ctx)
        {
            CopyContext c = ctx != null ? ctx : context;
            // Missing or identical objects need no link and leave changed as it was.
            if(from == null || to == null || from == to)
                return;
            // Only shared values are registered, and only when a context is at hand; the link
            // counts as a change even when nothing is registered.
            if(c != null && from instanceof SharedConst && to instanceof SharedConst)
                c.register((SharedConst)from, (SharedConst)to);
            changed = true;
        }

        /**
         * the value for the target: a deep copier copies a mutable source into the target's member,
         * creating it when the target has none; otherwise the source value itself is taken
         */
        public Object copy(Object from, Object to, CopyContext ctx)
        {
            CopyContext c = ctx != null ? ctx : context;
            // The same object on both sides is no change.
            if(from == to)
                return to;
            changed = true;
            if(from == null)
            {
                // A null source empties a mutable target in place and returns that same object
                // instead of null.
                if(to instanceof Mutable)
                {
                    ((Mutable)to).clear();
                    return to;
                }
                return null;
            }
            if(deep && from instanceof Mutable)
            {
                // The target's member is reused only when it has exactly the source's class.
                // Otherwise the source's newInstance makes one, which SharedBase registers in the
                // context as its copy.
                Mutable target = to instanceof Mutable && to.getClass() == from.getClass()
                        ? (Mutable)to : ((Mutable)from).newInstance(c);
                target.copy((Const)from, c);
                return target;
            }
            // A direct copier, or an immutable source, passes the source object itself to the
            // target.
            return from;
        }

        public boolean copy(boolean from, boolean to, CopyContext ctx)
        {
            // A change is counted only when the values differ; the source value is always the
            // result.
            if(from != to)
                changed = true;
            return from;
        }

        public int copy(int from, int to, CopyContext ctx)
        {
            if(from != to)
                changed = true;
            return from;
        }

        public double copy(double from, double to, CopyContext ctx)
        {
            // Compares bit patterns, so NaN matches NaN while 0.0 and -0.0 count as a change.
            if(Double.doubleToLongBits(from) != Double.doubleToLongBits(to))
                changed = true;
            return from;
        }
    }

    private final Object source;
    private final Object target;
    private final CopyContext context;
    /**
     * Set by any copier of this resolver and never cleared.
     */
    private boolean changed;
    private boolean finished;

    /**
     * resolves the copy of source into target within the context
     */
    public ReferenceResolver(Object source, Object target, CopyContext context)
    {
        this.source = source;
        this.target = target;
        this.context = context;
    }

    /**
     * nothing is left to copy: the source is the target itself, or the copy has finished
     */
    public boolean isDone()
    {
        return finished || source == target;
    }

    /**
     * a copier that links members
     */
    public Copier direct()
    {
        // Its copy(Object) returns the source value itself; link works alike for every copier.
        return new Copier(false, context);
    }

    /**
     * a copier that copies members
     */
    public Copier deep()
    {
        return new Copier(true, context);
    }

    /**
     * a copier that copies members within the given context
     */
    public Copier forContext(CopyContext ctx)
    {
        // A null ctx here leaves the copier with no context of its own.
        return new Copier(true, ctx);
    }

    /**
     * ends the copy; the source is registered as copied into the target
     */
    public void finish()
    {
        // Registers only once, only with a context, only for two distinct shared objects; finished
        // is set even when nothing is registered.
        if(!finished && context != null && source instanceof SharedConst && target instanceof SharedConst && source != target)
            context.register((SharedConst)source, (SharedConst)target);
        finished = true;
    }

    /**
     * some member of the target was replaced or copied into
     */
    public boolean isChanged()
    {
        return changed;
    }
}
