/*
 * Declares only the abstract Handle, whose subclasses map owners to handles through fromOwner and
 * release their owner in dispose.
 */
package com.selnotia.util;

/**
 * Handles that stand for an owner object toward other parts of the library, such as caches, so
 * those parts never hold the owner itself.
 */
public final class Handles {

    private Handles()
    {
    }

    /**
     * a handle forwarding to its owner; the handle of another owner of the same kind is found
     * through fromOwner, so the copy of a handle is the handle of the owner's copy
     */
    public abstract static class Handle {

        /**
         * The constructor is protected, so handles are made only through subclasses.
         */
        protected Handle()
        {
        }

        /**
         * the handle of the given owner
         */
        protected abstract Object fromOwner(Object owner);

        /**
         * the handle of the given owner, or null for a null owner
         */
        public final Object forOwner(Object owner)
        {
            // A null owner never reaches fromOwner, so subclasses need not deal with null.
            return owner != null ? fromOwner(owner) : null;
        }

        /**
         * releases the owner
         */
        public abstract void dispose();
    }
}
