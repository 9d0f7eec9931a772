package com.selnotia.formula;

import com.selnotia.ss.CopyContext;
import com.selnotia.ss.Workbook;
import com.selnotia.util.LockingContext;
import com.selnotia.util.QuoteRules;
import com.selnotia.util.CharBuffer;

/**
 * A token tied to a RefInfo, which is a sheet range inside a SheetRef. Equality uses the identity
 * of that RefInfo and the hash uses its hashCode. resolveRef retargets the range while a formula
 * is copied. unparse builds the sheet prefix text through appendRefText, and emitTo writes the
 * binary form in one of two layouts, legacy and current.
 */
public abstract class RefPtg extends Ptg {
    public RefInfo ref;

    @Override
    public int getExtraFlags() {
        // Adds flag 0x40000 to whatever the base reports.
        return super.getExtraFlags() | 0x40000;
    }

    @Override
    public boolean isSameAs(Ptg other) {
        if (!super.isSameAs(other)) {
            return false;
        }
        RefPtg ref = (RefPtg) other;
        // The two RefInfo objects must be the same object; equal indexes on different objects do
        // not count.
        return this.ref == ref.ref;
    }

    @Override
    public void hashInto(CellReference b) {
        super.hashInto(b);
        // The hash takes the area's hashCode rather than its indexes.
        b.mixHash(ref.hashCode());
    }

    @Override
    public void setUsed() {
        ref.setUsed();
    }

    @Override
    public boolean isHit() {
        return ref.m_bHit;
    }

    public RefPtg(RefInfo ref, short opcode, int param) {
        super(opcode, param);
        this.ref = ref;
    }

    /**
     * A reference is local when the copy has a target sheet, is not externalizing, and the range
     * covers exactly the source sheet of the source book. Local references, and every reference
     * under a full copy, are rebuilt in the target engine when the copy crosses workbooks. Within
     * one workbook, the target book is registered on the entry, and when that adds it the calc
     * chain is marked dirty. In all other cases the same RefInfo is returned.
     */
    public RefInfo resolveRef(CopyContext br) {
        SheetRef self = ref.entry;
        boolean isLocal = br.hasTargetSheet() && !br.externalizeSheet() && self.sheet == br.getSourceBook() && ref.firstSheet == ref.lastSheet && ref.firstSheet == br.getSourceSheet().getSheetNumber();
        if (isLocal || br.isFullCopy()) {
            if (br.isCrossWorkbook()) {
                FormulaEngine newBook = br.getSourceBook().getCalcChain();
                FormulaEngine curBook = br.getTargetBook().getCalcChain();
                
                // A local reference drops its book name and moves onto the target sheet number.
                String newName = isLocal ? "" : self.getSheetName();
                int first = isLocal ? br.getTargetSheet().getSheetNumber() : ref.firstSheet;
                int last = isLocal ? first : ref.lastSheet;
                Workbook target = isLocal || (br.remapsBook() && self.sheet == br.getSourceBook()) ? br.getTargetBook() : curBook.sheets.findBook(newName);
                SheetRef newRef = curBook.findOrAddName(target, self.addIn, newName, br.getTargetBook());
                // A fresh entry with no names either takes a copy of the source names or resolves
                // them against the target book.
                if (newRef.getNameCount() == 0) {
                    if (target == null || target.embedded)
                        newRef.names.copy(self.names, br);
                    else
                        newRef.resolveSheet(br.getTargetBook().getContext());
                }
                
                // When the reference is remapped into the target book itself, the indexes are
                // kept. Otherwise they are translated by sheet name. Example: source index 2 is
                // "Q1", and the new entry holds "Q1" at 0, so first becomes 0. A name that is not
                // found yields -1.
                if (!br.remapsBook() || target != br.getTargetBook()) {
	                if (first >= 0)
	                    first = newRef.indexOfName(self.getNameEntry(first).name);
	                if (last >= 0)
	                    last = newRef.indexOfName(self.getNameEntry(last).name);
                }
                return curBook.findOrAddArea(newRef, first, last);
            }
            if (!br.getTargetBook().embedded && br.getSourceBook().session != br.getTargetBook().session &&
                    ref.entry.addSheet(br.getTargetBook()))
                br.getTargetBook().getCalcChain().markDirty();
        }
        return ref;
    }

    @Override
    public void unparse(Unparser state) {
        Workbook wb = state.book;
        RefInfo ref = this.ref;
        String bookName = null;
        String first = null;
        String second = null;
        short firstIdx = ref.firstSheet;
        short lastIdx = ref.lastSheet;
        SheetRef self = ref.entry;
        // A -1 at either end marks the range as invalid, and error text code 4 is written instead.
        if (firstIdx != -1 && lastIdx != -1) {
            if (self.sheet == wb) {
                if (firstIdx >= 0) {
                    first = wb.getSheet(firstIdx).getName();
                    if (lastIdx > firstIdx)
                        second = wb.getSheet(lastIdx).getName();
                }
                else {
                    // A negative index other than -1 on the own book is printed as the active
                    // sheet's name.
                    first = wb.getSelection().getActiveSheet().getName();
                }
            }
            else {
                bookName = self.getSheetName();
                if (firstIdx >= 0) {
                    first = self.getNameEntry(firstIdx).name;
                    if (lastIdx > firstIdx) {
                        second = self.getNameEntry(lastIdx).name;
                    }
                }
            }
            appendRefText(state, bookName, first, second);
        }
        else {
            String ctx = Evaluator.errorText((short) 4);
            state.buffers[++state.top].append(
                  ctx);
        }
     }

     /**
      * Claims a new buffer slot and writes the whole prefix ending in '!'. Quotes wrap the entire
      * prefix when a sheet name needs quoting or a range is shown, or when any part needs quoting
      * and the book is not an add-in (loadResult 15). Example: book "B", sheets "S1" and "S2",
      * none needing quotes, gives 'B' in brackets followed by S1:S2, all inside quotes.
      */
     void appendRefText(Unparser state, String bookName,  String first, String second) {
             Workbook wb = state.book;
             boolean addin = (wb.loadResult == 15);
             CharBuffer sb = state.buffers[++state.top];
             QuoteRules rules = QuoteRules.forSyntax(state.refMode,
                           0);
             boolean has_marker = (rules.needsQuoting(bookName) || rules.needsQuoting(first) || rules.needsQuoting(second));
             boolean quote = (rules.needsQuoting(first) || rules.needsQuoting(second) || (first != null && second != null));

             // Enclose sheetname in quotes if specials used
             // (sheetname, first and last area name)
             if (quote || (has_marker && !addin)) sb.append('\'');

             if (bookName != null) {         // begin sheetname
                  if (addin) {
						SheetRef sset = ref.entry;
						sb.append('[');
						// An add-in prints a bracketed number instead of a name: 0 for its own
						// book, otherwise the entry's legacy index.
						int idx = (sset.sheet == wb ? 0 : sset.getLegacyNewIndex());
						sb.appendNumber(idx);
						sb.append(']');
                  }
                  else {
                  	if (first != null)
						sb.append('[');
				    rules.append(sb, bookName, has_marker);
                  	if (first != null)
						sb.append(']');
                  }
             }  // end sheetname

             if (first != null) {         // begin area name
                  rules.append(sb, first, has_marker);
                  if (second != null) {
						sb.append(':');
						rules.append(sb, second, has_marker);
                  }
             }

             // Enclose sheetname in quotes if specials used
             if (quote || (has_marker && !addin)) sb.append('\'');

             sb.append('!');
      }
    /**
     * The legacy layout writes only the area's legacy index. The current layout writes a local or
     * an external form, decided by whether the entry belongs to the output book.
     */
    @Override
    public void emitTo(FormulaBinaryCodec bn) {
        bn.writeOpcode(getOpcode());
        RefInfo ref = this.ref;
        if (bn.legacy) {
            bn.writeShort(ref.getLegacyNewIndex());
            return;
        }
        SheetRef rs = ref.entry;
        int srcFirst = ref.firstSheet;
        int srcLast = ref.lastSheet;
        if (rs.sheet == bn.book) /* TRUE: local cell ref */
        {
            int count = rs.names.size();
            int first;
            // If either index is outside the name list, both indexes and the lead value become -1.
            // Otherwise the lead value is minus the name's legacy index minus one; legacy index 2
            // gives -3.
            if (srcFirst < 0 || srcFirst >= count ||
                    srcLast < 0 || srcLast >= count) {
                srcLast = -1;
                srcFirst = -1;
                first = -1;
            }
            else {
                first = -rs.getNameEntry(srcFirst).getLegacyNewIndex() - 1;
            }
            bn.writeShort(first);
            bn.writeByte(6);
            bn.writeShort(1);
            bn.writeShort(srcFirst);
            bn.writeShort(srcLast);
        }
        else {
            int first = -1;
            int last = -1;                
            // External indexes are shifted up by one (legacy index 0 becomes 1), a -2 pair is
            // kept, and anything else becomes -1.
            if (srcFirst >= 0 && srcLast >= 0) {
                first = 1 + rs.getNameEntry(srcFirst).getLegacyNewIndex();
                last = 1 + rs.getNameEntry(srcLast).getLegacyNewIndex();
            }
            else if (srcFirst == -2 && srcLast == -2) {
                first = last = -2;
            }
            bn.writeShort(first);
            bn.writeByte(10);
            bn.writeShort(last);
        }
    }
}
