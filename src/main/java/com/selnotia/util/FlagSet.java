/*
 * Declares the operations of a flag set with one bit per key; by default keys are numbered from
 * one global sequence, so each key owns a distinct bit.
 */
package com.selnotia.util;

/**
 * A set of flags addressed by keys; each key stands for one bit. A flag is dirty once it was set
 * or changed here, and fixed while a locally set value is in force.
 */
public interface FlagSet {
    /**
     * Names one flag. Each key takes the next id of its kind when it is created, and that id is
     * its bit number.
     */
    class Key {
        /**
         * Shared by every Key that uses the default nextId, so all such keys, across all sets,
         * draw from one sequence.
         */
        private static int lastId;

        private final int id;

        public Key() {
            int next = nextId();
            // Ids stop at 62, so a mask never reaches the sign bit; the 64th key drawn from one
            // counter throws.
            if (next < 0 || next > 62)
                throw new IllegalStateException("flag id out of range: " + next);
            id = next;
        }

        /** The id for the key being created; subclasses number their keys by their own counter. */
        public int nextId() {
            synchronized (Key.class) {
                return lastId++;
            }
        }

        /** The bit of this key. */
        public long mask() {
            // A key with id 5 has the mask 32.
            return 1L << id;
        }
    }

    /** Throws when <code>key</code> does not belong to this set. */
    void checkKey(Key key) throws InvalidArgumentException;

    void setFlagSticky(Key key, boolean state);

    boolean testFixedFlag(Key key);

    boolean testDirtyFlag(Key key);

    boolean hasDirtyFlags();
}
