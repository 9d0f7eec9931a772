package com.selnotia.properties;

import com.selnotia.property.SummaryInfo;

/**
 * The built-in document properties of a book (title, subject, author, ...), saved with it.
 */
public class BuiltInDocumentProperties extends SummaryInfo {
    /** property ids of the document summary information */
    static final int CATEGORY = 2, MANAGER = 14, COMPANY = 15;

    private String summary(int id) {
        Object v = summaryProperties.get(id);
        return v == null ? null : v.toString();
    }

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
}
