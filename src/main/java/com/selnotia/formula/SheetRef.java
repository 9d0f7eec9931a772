package com.selnotia.formula;

import com.selnotia.ss.Workbook;
import com.selnotia.util.ObjectArray;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.IndexedCollection;
import com.selnotia.util.LockingContext;
import com.selnotia.util.Mutable;

/**
 * Describes one referenced workbook, either bound to a loaded Workbook or known only by sheetName,
 * together with its ordered sheet names (NameEntry), its extern entries and the workbooks
 * registered on it. RefInfo areas point here with first and last indexes into names. resolveSheet
 * rebinds to a loaded book and, when the sheet count changed, rebuilds names and rewrites every
 * area of the engine that uses this entry. Builder fills the names and externs and gives each a
 * legacy index. Hit flags set here also reach every name.
 */
public class SheetRef extends FuncBase
{
	/**
	 * Used only while sheet is null; getSheetName otherwise reports the bound book's file name.
	 */
	private String sheetName = "";
	boolean addIn;
	Workbook sheet;
	IndexedCollection names = new IndexedCollection(NameEntry.class);
	IndexedCollection externs = new IndexedCollection(ExternEntry.class);
	/**
	 * Registered by identity through addSheet, at most once each.
	 */
	ObjectArray sheets = new ObjectArray(Workbook.class);
	FormulaEngine book;
	boolean modified;
	
	public SheetRef.Builder newBuilder()
	{
		return new SheetRef.Builder();
	}

	@Override
	public Mutable newInstance(CopyContext copyinfo) 
	{
		return new SheetRef(book);
	}
	/**
	 * Returns only 0 (equal) or 1, never a negative value. Two entries are equal when bound to the
	 * same book, or when both are unbound with matching names, and when their name entries are
	 * equal in order.
	 */
	@Override
	public int compare(Const arg0)
	{
		SheetRef src = (SheetRef) arg0;
		if (addIn != src.addIn || sheet != src.sheet || (sheet == null && !book.threadContext.matchesNames(sheetName, src.sheetName)))
			return 1;
		int count = getNameCount();
		if (count != src.getNameCount())
			return 1;
		for (int i = 0 ; i < count ; i++)
			if (!getNameEntry(i).equals(src.getNameEntry(i)))
				return 1;
		return 0;
	}

	/**
	 * Copies names, externs, the registered books, the name, addIn and sheet; book and modified
	 * are not taken from src.
	 */
	@Override
	public void copy(Const arg0, CopyContext arg1)
	{
		SheetRef src = (SheetRef) arg0;
		names.copy(src.names, arg1);
		externs.copy(src.externs, arg1);
		int count = src.sheets.size();
		sheets.ensureCapacity(count, true);
		while (--count >= 0)
			sheets.set(count, src.sheets.get(count));
		sheetName = src.sheetName;
		addIn = src.addIn;
		sheet = src.sheet;
	}
	public String getSheetName()
	{
		return(sheet == null ? sheetName : sheet.getFileName());
	}
	public Workbook getSheet()
	{
		return(sheet);
	}
	public boolean isAddIn()
	{
		return(addIn);
	}
	public void setSheetName(String s)
	{
		// A null name becomes "".
		sheetName = (s == null ? "" : s);
	}
	
	@Override
	public void setUnusedIndexFlag()
	{
		super.setUnusedIndexFlag();
		names.markUnusedFrom(0);
		externs.markUnusedFrom(0);
	}

	SheetRef(FormulaEngine book)
	{
		this.book = book;
	}
    /**
     * A bound book that the engine no longer lists is dropped and looked up again by name. The
     * method returns early, leaving names and externs alone, when the book is found and is
     * unmodified or embedded. With no book found, externs are still resolved, with remap false.
     */
    void resolveSheet(com.selnotia.util.Workbook ctx)
    {
        int nameCount;
        int i;
        Workbook newSheet;
        Workbook curSheet;
        IndexedCollection curNames;
        boolean remap;
        {
	        curSheet = sheet;
	        newSheet = null;
	        if (curSheet != null)
	        {
	        	sheetName = curSheet.getFileName();
	        	if (book.sheets.containsBook(curSheet))
	                newSheet = curSheet;
	        }
	        if (newSheet == null)
	            newSheet = book.sheets.findBook(sheetName);
	        sheet = newSheet;
	        if (newSheet != null && (!newSheet.isModified() || newSheet.embedded))
	        	return;

            curNames = names;
            remap = false;
            if (newSheet != null)
            {
                i = nameCount = newSheet.getSheetCount();
                if (i == getNameCount())
                {
                    // same number of sheets: refresh the names in place
                    while (--i >= 0)
                        getNameEntry(i).setName(newSheet.getSheetAt(i).getName());
                }
                else
                {
                    // Every old entry that reappears in the new sheet list gets its new position
                    // as its legacy index; this is what the area remapping below reads.
                    names.markUnusedFrom(0);
                    
                    curNames = new IndexedCollection(NameEntry.class);
                    curNames.ensureCapacity(nameCount, true);
                    for (i = 0 ; i < nameCount ; i++)
                    {
                        String newName = newSheet.getSheetAt(i).getName();
                        curNames.set(i, new NameEntry(book, newName));
                        int idx = indexOfName(newName);
                        if (idx >= 0)
                            getNameEntry(idx).setLegacyNewIndex(i);
                    }
                    // With no old names there is nothing to translate, so areas keep their
                    // indexes.
                    remap = names.size() > 0;

                    i = nameCount = book.getAreaCount();
                    while (--i >= 0)
                    {
                        RefInfo ref = book.getArea(i);
                        if (ref.entry != this)
                        	continue;
                        
                        int src1 = ref.firstSheet;
                        int src2 = ref.lastSheet;
                        int dst1 = src1;
                        int dst2 = src2;
                        if (remap)
                        {
                            if (src1 >= 0)
                            {
                                // An index past the old list is clamped to its last entry: with 3
                                // names, index 5 becomes 2.
                                if (src1 >= getNameCount())
                                    src1 = getNameCount() - 1;
                                NameEntry name = getNameEntry(src1);
                                dst1 = name.isLegacyNewIndexDefined() ? name.getLegacyNewIndex() : -1;
                            }
                            if (src2 >= 0)
                            {
                                if (src2 >= getNameCount())
                                    src2 = getNameCount() - 1;
                                NameEntry name = getNameEntry(src2);
                                dst2 = name.isLegacyNewIndexDefined() ? name.getLegacyNewIndex() : -1;
                            }
                        }
                        // A -2 at either end makes both -2, any other negative makes both -1, and
                        // a reversed pair is swapped, so 4 and 1 become 1 and 4.
                        if (dst1 == -2 || dst2 == -2)
                        {
                        	dst1 = dst2 = -2;
                        }
                        else if (dst1 < 0 || dst2 < 0)
                        {
                        	dst1 = dst2 = -1;
                        }
                        else if (dst1 > dst2)
                        {
                            int tmp = dst1;
                            dst1 = dst2;
                            dst2 = tmp;
                        }
                        ref.firstSheet = (short) dst1;
                        ref.lastSheet = (short) dst2;
                    }
                }
            }
        }
        // Externs are resolved before names is replaced, so this entry still holds the old list
        // while they run.
        nameCount = getExternCount();
        for (i = 0 ; i < nameCount ; i++)
            getExternAt(i).resolve(ctx, this, remap);
        names = curNames;
        return;
    }

	/**
	 * Appends a new name when none matches and returns its index; no legacy index is set.
	 */
	int findOrAddName(String name)
	{
		int idx = indexOfName(name);
		if (idx < 0)
		{
			names.add(new NameEntry(book, name));
			idx = names.size() - 1;
		}
		return(idx);
	}
	/**
	 * Searches from the end, so the last match wins among duplicates; -1 means no match, and a
	 * null name is treated as "".
	 */
	int indexOfName(String name)
	{
		if (name == null)
			name = "";
		int idx = names.size();
		while (--idx >= 0 && !book.threadContext.matchesNames(name, getNameAt(idx)))
			;
		return(idx);

	}
	/**
	 * Matches by book identity, or, for an unbound entry, by addIn flag and name.
	 */
	boolean matches(Workbook newSheet, boolean newAddIn, String newName)
	{
		return((newSheet != null && sheet == newSheet) || (sheet == null && addIn == newAddIn && newName != null && book.threadContext.matchesNames(sheetName, newName)));
	}

	/**
	 * An entry matches only when both the book name and the legacy index match; otherwise a new
	 * one is initialized and appended.
	 */
	ExternEntry findOrAddExtern(com.selnotia.util.Workbook ctx, String newBookName, int newLegacyIndex)
	{
		int i = 0;
		while (i < getExternCount())
		{
			ExternEntry entry = getExternAt(i);
			if (book.threadContext.matchesNames(entry.bookName, newBookName) && entry.legacyIndex == newLegacyIndex)
				return(entry);
			i++;
		}
		ExternEntry entry = new ExternEntry(book);
		entry.init(ctx, newBookName, newLegacyIndex, false, this);
		externs.add(entry);
		return(entry);
	}

	int getExternCount()
	{
		return(externs.size());
	}
	String getNameAt(int idx)
	{
		return(((NameEntry) names.get(idx)).name);
	}
	public NameEntry getNameEntry(int idx)
	{
		return(((NameEntry) names.get(idx)));
	}
	public int getNameCount()
	{
		return(names.size());
	}
	Workbook getSheetAt(int idx)
	{
		return((Workbook) sheets.get(idx));
	}
	int getSheetCount()
	{
		return(sheets.size());
	}
	/**
	 * Returns true only when the book was not yet registered by identity.
	 */
	boolean addSheet(Workbook newSheet)
	{
		if (!sheets.containsIdentical(newSheet))
		{
			sheets.add(newSheet);
			return(true);
		}
		return(false);
	}
	void removeSheet(Workbook oldSheet)
	{
		int idx = sheets.indexOfIdentity(oldSheet);
		if (idx >= 0)
			sheets.removeRange(idx, 1);
	}
	ExternEntry getExternAt(int idx)
	{
		return(((ExternEntry)externs.get(idx)));
	}
	@Override
	public void setHit()
	{
		super.setHit();
		int i = getNameCount();
		while (--i >= 0)
			getNameEntry(i).setHit();
	}
	@Override
	public boolean setHit(boolean hit)
	{
		super.setHit(hit);
		int i = getNameCount();
		while (--i >= 0)
			getNameEntry(i).setHit(hit);
		return hit;
	}
	@Override
	public void clearHit()
	{
		super.clearHit();
		int i = getNameCount();
		while (--i >= 0)
			getNameEntry(i).clearHit();
	}

	/**
	 * The prefix test is case-sensitive.
	 */
	public boolean isUrl()
	{
		return(sheetName.startsWith("http") || sheetName.startsWith("ftp") || sheetName.startsWith("file:"));
	}
	
	/**
	 * Created only through newBuilder, and always bound to the SheetRef that made it.
	 */
	public class Builder {
		public SheetRef getOwner() {
			return SheetRef.this;
		}
		
		public void setPath(String name) {
			getOwner().setSheetName(name);
		}
		
		/**
		 * Each name's legacy index is its position in names, counting on from any names already
		 * present; a null name throws.
		 */
		public void setSheetNames(Iterable<String> names) {
			for (String name : names) {
				if (name == null)
					throw new AssertionError();
				NameEntry nameInfo = new NameEntry(book, name);
				getOwner().names.add(nameInfo);
				nameInfo.setLegacyNewIndex(getOwner().names.size() - 1);
			}
		}
		
		/**
		 * Externs are looked up with legacy index 0, so names seen before return their existing
		 * entry; after an append, size - 1 is the new entry's position.
		 */
		public void setNames(com.selnotia.util.Workbook currentContext, Iterable<String> extnames) {
			for (String externName : extnames) {
				if (externName == null)
					throw new AssertionError();
				ExternEntry externInfo = getOwner().findOrAddExtern(currentContext, externName, 0);
				externInfo.setLegacyNewIndex(getOwner().externs.size() - 1);
			}
		}

		private Builder() {
		}
	}
}
