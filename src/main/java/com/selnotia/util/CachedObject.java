package com.selnotia.util;

/**
 * Data derived from a book and kept for reuse; it can be dropped at any time and built again.
 */
public interface CachedObject {

    /**
     * drops what the cache holds
     */
    void clear();
}
