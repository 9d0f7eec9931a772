package com.selnotia.util;

/**
 * Base for mutable objects that are shared: a copy context copies each of them once.
 */
public class SharedBase extends MutableConst implements Shared {
    public SharedBase() {
    }

    protected SharedBase(SharedBase that, CopyContext copyinfo) {
        super(that, copyinfo);
    }
}
