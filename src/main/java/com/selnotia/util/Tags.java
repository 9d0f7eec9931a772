/*
 * Holds only the nested Tag class, which keeps the name it is built with and returns it from both
 * getName and toString. Nothing here creates tags or checks names.
 */
package com.selnotia.util;

/**
 * Type tags: named markers telling what kind of object a slot takes.
 */
public final class Tags {
    /** A named type tag; tags are compared by identity. */
    public static class Tag {
        private final String name;

        public Tag(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
