/*
 * Receives the linked-book tables of a binary file through three calls: addSheet for a book's
 * sheets, addName for an external name, and addArea for an EXTERNSHEET entry.
 */
package com.selnotia.ss;

/**
 * Reads the tables of linked books, sheets and names of a binary file (SUPBOOK, EXTERNNAME,
 * EXTERNSHEET) into the formula engine.
 */
public interface ExternalLinkCodec
{
	void addSheet(boolean thisWorkbook, boolean macro, String workbookName, String[] sheetNames);

	void addName(String name, boolean liveMacro, int builtin);

	void addArea(int r, int areaIdx, int nsheets, int firstSheet, int lastSheet);
}
