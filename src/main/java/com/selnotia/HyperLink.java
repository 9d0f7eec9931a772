/*
 * Wraps one link record, and getHyperlinkImpl returns that same record on every call.
 */
package com.selnotia;

import com.selnotia.ss.links.LinkRecord;

/**
 * A hyperlink of a sheet as the public API hands it out; it stands for the sheet's link record.
 */
public class HyperLink {
    private final LinkRecord link;

    public HyperLink(LinkRecord link) {
        this.link = link;
    }

    /** The sheet's record of this link. */
    public LinkRecord getHyperlinkImpl() {
        return link;
    }
}
