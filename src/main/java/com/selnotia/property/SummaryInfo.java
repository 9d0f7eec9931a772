/*
 * Keeps the built-in properties of a book in two maps keyed by property id and stamps them onto
 * the two property sections at each save. populate tags each section with its format id, then
 * records the times. The creation time is set only when the map lacks one, so repeated saves carry
 * the first one forward, while the save time is replaced on every call.
 */
package com.selnotia.property;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The built-in document properties of a book: those of the summary information stream (title,
 * subject, author, ... by their property ids) and those of the document summary information
 * stream (category, manager, company, ...).
 */
public class SummaryInfo {
    public static final String SUMMARY_FORMAT = "F29F85E0-4FF9-1068-AB91-08002B27B3D9";
    public static final String DOCUMENT_FORMAT = "D5CDD502-2E9C-101B-9397-08002B2CF9AE";
    /** property ids of the summary information */
    public static final int TITLE = 2, SUBJECT = 3, AUTHOR = 4, KEYWORDS = 5, COMMENTS = 6, LAST_AUTHOR = 8,
            CREATED = 12, LAST_SAVED = 13, APP_NAME = 18;

    public final Map<Integer, Object> summaryProperties = new HashMap<>();
    public final Map<Integer, Object> documentProperties = new HashMap<>();

    /**
     * Names the sections and stamps the save: the summary section gets its format id, the time
     * of this save and, the first time, the creation time; the document section gets its own id.
     */
    public void populate(PropertySection summary, PropertySection document) {
        summary.setFormatId(SUMMARY_FORMAT);
        document.setFormatId(DOCUMENT_FORMAT);
        Date now = new Date();
        summaryProperties.putIfAbsent(CREATED, now);
        summaryProperties.put(LAST_SAVED, now);
        // Reads back from the map rather than using now, so a creation time already there is
        // written unchanged.
        summary.put(CREATED, summaryProperties.get(CREATED));
        summary.put(LAST_SAVED, now);
    }
}
