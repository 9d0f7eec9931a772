/*
 * Exposes a book's built-in properties as typed accessors over two id-keyed maps inherited from
 * SummaryInfo, one for the summary section and one for the document summary section. Text setters
 * store strings, while dates and counts keep their own types so that PropertySection writes them
 * as typed values, and null removes the entry. The public fields are written into the sections by
 * populate, with the link flag inverted and the version string packed into one integer.
 */
package com.selnotia.properties;

import com.selnotia.property.PropertySection;
import com.selnotia.property.SummaryInfo;

import java.util.Date;

/**
 * The built-in document properties of a book (title, subject, author, ...), saved with it.
 */
public class BuiltInDocumentProperties extends SummaryInfo {
    /** property ids of the summary information */
    static final int TEMPLATE = 7, EDIT_TIME = 10, LAST_PRINTED = 11, PAGE_COUNT = 14, WORD_COUNT = 15,
            CHAR_COUNT = 16, DOC_SECURITY = 19;
    /** property ids of the document summary information */
    static final int CATEGORY = 2, PRESENTATION_FORMAT = 3, LINE_COUNT = 5, PARAGRAPH_COUNT = 6, NOTE_COUNT = 8,
            MM_CLIP_COUNT = 10, SCALE_CROP = 11, MANAGER = 14, COMPANY = 15, LINKS_DIRTY = 16, SHARED_DOC = 19,
            HYPERLINKS_CHANGED = 22, VERSION = 23;
    /** low 32 bits of the milliseconds from 1601 to 1970, taken off an edit time given as a date */
    private static final int EPOCH_1601_LOW = (int) -11644473600000L;

    /** the document's security level (0 none, 1 password to open, 2 read-only recommended, ...) */
    public Integer docSecurity;
    /** the thumbnail is cropped rather than scaled */
    public Boolean scaleCrop;
    /** the links of the document are up to date */
    public Boolean linksUpToDate;
    /** the document is shared between several producers */
    public Boolean sharedDoc;
    /** hyperlinks were changed by another producer since the last save */
    public Boolean hyperlinksChanged;
    /** the version of the application that wrote the document, as "major.minor" */
    public String appVersion;
    /** the headings of the document parts with their counts, as the XML vector a file holds */
    public String headingPairs;
    /** the titles of the document parts, as the XML vector a file holds */
    public String titlesOfParts;

    /**
     * Returns the stored value's text form, so a date or count kept under the id also reads back
     * as text; it is null when the id is absent.
     */
    private String summary(int id) {
        Object v = summaryProperties.get(id);
        return v == null ? null : v.toString();
    }

    /**
     * Null removes the id rather than storing null, so the section gets no entry for it.
     */
    private void setSummary(int id, String value) {
        if (value == null) {
            summaryProperties.remove(id);
        } else {
            summaryProperties.put(id, value);
        }
    }

    private String document(int id) {
        Object v = documentProperties.get(id);
        return v == null ? null : v.toString();
    }

    private void setDocument(int id, String value) {
        if (value == null) {
            documentProperties.remove(id);
        } else {
            documentProperties.put(id, value);
        }
    }

    /**
     * Keeps the value's own type, so a Date is written as a file time and an Integer as a 32-bit
     * integer, not as text.
     */
    private void putSummary(int id, Object value) {
        if (value == null) {
            summaryProperties.remove(id);
        } else {
            summaryProperties.put(id, value);
        }
    }

    private void putDocument(int id, Object value) {
        if (value == null) {
            documentProperties.remove(id);
        } else {
            documentProperties.put(id, value);
        }
    }

    public String getTitle() {
        return summary(TITLE);
    }

    public void setTitle(String title) {
        setSummary(TITLE, title);
    }

    public String getSubject() {
        return summary(SUBJECT);
    }

    public void setSubject(String subject) {
        setSummary(SUBJECT, subject);
    }

    public String getAuthor() {
        return summary(AUTHOR);
    }

    public void setAuthor(String author) {
        setSummary(AUTHOR, author);
    }

    public String getKeywords() {
        return summary(KEYWORDS);
    }

    public void setKeywords(String keywords) {
        setSummary(KEYWORDS, keywords);
    }

    public String getComments() {
        return summary(COMMENTS);
    }

    public void setComments(String comments) {
        setSummary(COMMENTS, comments);
    }

    public String getCategory() {
        return document(CATEGORY);
    }

    public void setCategory(String category) {
        setDocument(CATEGORY, category);
    }

    public String getManager() {
        return document(MANAGER);
    }

    public void setManager(String manager) {
        setDocument(MANAGER, manager);
    }

    public String getCompany() {
        return document(COMPANY);
    }

    public void setCompany(String company) {
        setDocument(COMPANY, company);
    }

    public void setCreationDate(Date date) {
        putSummary(CREATED, date);
    }

    public void setLastAuthor(String author) {
        setSummary(LAST_AUTHOR, author);
    }

    public void setLastPrinted(Date date) {
        putSummary(LAST_PRINTED, date);
    }

    public void setLastSaveDate(Date date) {
        putSummary(LAST_SAVED, date);
    }

    public void setApplicationName(String name) {
        setSummary(APP_NAME, name);
    }

    public void setTemplate(String template) {
        setSummary(TEMPLATE, template);
    }

    public void setPageCount(int count) {
        putSummary(PAGE_COUNT, count);
    }

    public void setWordCount(int count) {
        putSummary(WORD_COUNT, count);
    }

    public void setCharCount(int count) {
        putSummary(CHAR_COUNT, count);
    }

    /**
     * Sets the total editing time, given as the date (milliseconds from 1970, low 32 bits) that
     * lies the editing time after 1601-01-01; it is kept as a date whose file time is the duration.
     * Durations up to about 49 days come through whole.
     */
    public void setTotalTime(int time) {
        // Undoes the 1601 offset in 32-bit arithmetic: the mask keeps the difference between 0 and
        // 2^32-1 ms, which is why only durations up to about 49 days survive.
        long duration = ((long) time - EPOCH_1601_LOW) & 0xFFFFFFFFL;
        // Shifted back by the same offset, so the file-time conversion in PropertySection writes
        // exactly the duration: one hour, 3,600,000 ms, is written as 36,000,000,000 intervals of
        // 100 ns.
        putSummary(EDIT_TIME, new Date(duration - 11644473600000L));
    }

    public void setPresentationFormat(String format) {
        setDocument(PRESENTATION_FORMAT, format);
    }

    public void setLineCount(int count) {
        putDocument(LINE_COUNT, count);
    }

    public void setParagraphCount(int count) {
        putDocument(PARAGRAPH_COUNT, count);
    }

    public void setNoteCount(int count) {
        putDocument(NOTE_COUNT, count);
    }

    public void setMultimediaClipCount(int count) {
        putDocument(MM_CLIP_COUNT, count);
    }

    /**
     * Adds to the sections the properties given as fields: the security level, the thumbnail
     * scaling, the link and sharing flags and the application version (major in the high word).
     */
    @Override
    public void populate(PropertySection summary, PropertySection document) {
        // The fields are put after the inherited properties, so on a shared id they replace what
        // super stored.
        super.populate(summary, document);
        // A null field removes its id, so properties that were never set are not written at all.
        summary.put(DOC_SECURITY, docSecurity);
        document.put(SCALE_CROP, scaleCrop);
        // The section stores whether links are out of date, so true here is written as false and
        // the reverse.
        document.put(LINKS_DIRTY, linksUpToDate == null ? null : Boolean.valueOf(!linksUpToDate));
        document.put(SHARED_DOC, sharedDoc);
        document.put(HYPERLINKS_CHANGED, hyperlinksChanged);
        document.put(VERSION, versionNumber(appVersion));
    }

    /** "16.0300" as 16 in the high word and 300 in the low one; null when not of that form. */
    static Integer versionNumber(String version) {
        if (version == null) {
            return null;
        }
        int dot = version.indexOf('.');
        try {
            // Without a dot the whole trimmed string is the major number; an empty major part, as
            // in ".5", throws and yields null.
            int major = Integer.parseInt(version.substring(0, dot < 0 ? version.length() : dot).trim());
            // A missing minor part counts as 0, so "16" gives 16 in the high word and 0 in the low
            // one.
            int minor = dot < 0 ? 0 : Integer.parseInt(version.substring(dot + 1).trim());
            // "16.0300" gives 16 << 16 | 300 = 1048876; the minor number is masked to 16 bits, so
            // 70000 becomes 4464, and high bits of the major shift out.
            return Integer.valueOf((major << 16) | (minor & 0xFFFF));
        } catch (NumberFormatException e) {
            // Null makes populate remove the VERSION entry instead of writing a bad value.
            return null;
        }
    }
}
