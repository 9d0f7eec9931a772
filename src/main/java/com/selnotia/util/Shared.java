package com.selnotia.util;

/**
 * A mutable shared value: registered with the copy context under which it is copied, so that
 * later references within the same copy resolve to the one copy.
 */
public interface Shared extends SharedConst, Mutable {
}
