/*
 * Maps groups of fields to one of two shared rules, VALUES or REFERENCES, and each rule forwards
 * every field copy to a copier taken from the context. A caller asks the strategy for the rule of
 * a field group and copies the field through it. The rule picks the context's value copier or
 * reference copier on each call. Only forBook returns REFERENCES; a subclass may override the for
 * methods to copy a group another way.
 */
package com.selnotia.util;

/**
 * How a shared object's fields are taken over in a copy: one rule per group of fields (the owning
 * book, view state, the object's index, its properties, objects it shares with others). Each rule
 * hands the work to the copier that the copy context gives for that kind of field.
 */
public class CopyStrategy {
    /** The strategy a plain copy uses. */
    public static final CopyStrategy DEFAULT = new CopyStrategy();

    /** Copies one field value from the original into the copy. */
    public abstract static class Rule {
        /** The copier of the context this rule works through. */
        protected abstract CopyContext.Copier copier(CopyContext info);

        public boolean copy(boolean src, boolean dst, CopyContext info) {
            // Every overload fetches the copier anew, so a rule keeps no fields and one instance
            // serves all contexts.
            return copier(info).copy(src, dst, info);
        }

        public short copy(short src, short dst, CopyContext info) {
            return copier(info).copy(src, dst, info);
        }

        public int copy(int src, int dst, CopyContext info) {
            return copier(info).copy(src, dst, info);
        }

        public double copy(double src, double dst, CopyContext info) {
            return copier(info).copy(src, dst, info);
        }

        public Object copy(Object src, Object dst, CopyContext info) {
            return copier(info).copy(src, dst, info);
        }

        /** Makes <code>dst</code>, which the copy keeps, hold what <code>src</code> holds. */
        public void copyInto(Object src, Object dst, CopyContext info) {
            // The base rule fills the copy's container through copyList.
            copier(info).copyList(src, dst, info);
        }
    }

    private static CopyContext.Copier defaultCopier(CopyContext info, int kind) {
        // With a null context, a fresh one is made only to obtain the copier; the copy calls
        // themselves still receive the null context.
        CopyContext ctx = info != null ? info : new CopyContext();
        // Kind 0 asks for the value copier; any other kind asks for the reference copier.
        return kind == 0 ? ctx.getValueCopier() : ctx.getRefCopier();
    }

    /** Values are taken over; objects are copied into the copy's own object or cloned. */
    static final Rule VALUES = new Rule() {
        protected CopyContext.Copier copier(CopyContext info) {
            return defaultCopier(info, 0);
        }
    };

    /**
     * References to objects copied on their own follow their copy; copyInto makes the copy's
     * object the counterpart of the original's in the context.
     */
    static final Rule REFERENCES = new Rule() {
        protected CopyContext.Copier copier(CopyContext info) {
            return defaultCopier(info, 1);
        }

        @Override
        public void copyInto(Object src, Object dst, CopyContext info) {
            // Maps the original's referenced object onto the copy's, instead of filling the copy's
            // container with contents.
            copier(info).copyRef(src, dst, info);
        }
    };

    /** The rule for the owning book, which is copied on its own. */
    public Rule forBook() {
        return REFERENCES;
    }

    /** The rule for view state (scroll position, cached view objects). */
    public Rule forView() {
        return VALUES;
    }

    /** The rule for the object's position among its siblings in the copy. */
    public Rule forIndex(CopyContext info) {
        // The context is not consulted; positions are copied like plain values.
        return VALUES;
    }

    /** The rule for the object's own properties and contents. */
    public Rule forProperties() {
        return VALUES;
    }

    /** The rule for objects shared with other objects: each is copied once per context. */
    public Rule forShared() {
        return VALUES;
    }
}
