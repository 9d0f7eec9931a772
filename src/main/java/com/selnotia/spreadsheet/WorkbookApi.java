/*
 * Declares workbook-level operations: loading from a stream, a path or a password-protected path,
 * and writing a chosen sheet to a stream or path with a format code, key and compression value. It
 * also covers managing sheet and name counts and reading or setting calculation options such as
 * precision, maximum rows and recalculation on load or save. Implementations supply all behaviour;
 * the interface fixes only signatures and checked exceptions.
 */
package com.selnotia.spreadsheet;

import com.selnotia.Sheet;
import com.selnotia.util.InvalidArgumentException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface WorkbookApi {
	public com.selnotia.util.Workbook getContext();
	void beginOperation();
	void endOperation();
	void refresh();
	void deleteName(String file) throws InvalidArgumentException;
	/**
	 * Sheets are addressed by a start index and a count, as in insertSheets.
	 */
	void deleteSheets(int index,int count) throws InvalidArgumentException;
	String formatCellRef(int row,int column,boolean formatted,boolean outer);
	com.selnotia.ss.CellFormatImpl createRangeFormat(int sheet,int row1,int col1,int row2,int col2,int type) throws InvalidArgumentException;
	String formatValue(String expression,int row,int column) throws InvalidArgumentException;
	String getPath();
	int getMaxRows();
	double getPrecision();
	String getName();
	com.selnotia.font.Font2 getDefaultFont();
	Sheet getSheet(int sheetIndex);
	int getSheetCount();
	int getNameCount();
	void insertSheets(int index, int count) throws InvalidArgumentException;
	void reloadAll();
	boolean isRecalcOnLoad();
	boolean isCalcOnSave();
	boolean isSaveLinkValues();
	/**
	 * Each of the three load methods returns an int and may throw IOException or
	 * InvalidArgumentException.
	 */
	int loadStream(InputStream in) throws IOException, InvalidArgumentException;
	int loadFile(String path) throws IOException, InvalidArgumentException;
	int loadFileWithPassword(String path, String key) throws IOException, InvalidArgumentException;
	void flushChanges() throws InvalidArgumentException;
	void setRecalcOnLoad(boolean mode);
	void writeCells(String name, String key, Sheet src, int dest, int mode) throws InvalidArgumentException;
	void setLocaleName(String name)throws InvalidArgumentException;
	void setCalcOnSave(boolean b);
	void setMaxRows(int i);
	void setPrecision(double d);
	void setSheetCount(int count) throws InvalidArgumentException;
	void setCodeName(String key);
	/**
	 * Both write methods return a boolean and take the target format as an int code.
	 */
	boolean writeStream(Sheet src, OutputStream out, int format, String key, short compression) throws IOException, InvalidArgumentException ;
	boolean writeFile(Sheet src, String path, int format, String key, short compression) throws IOException, InvalidArgumentException ;
	void protectWithPassword(boolean b, String key, int value) throws InvalidArgumentException;
	void checkProtection(int i) throws InvalidArgumentException;
}
