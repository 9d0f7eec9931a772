package com.selnotia.formula;

import com.selnotia.spreadsheet.CopyContext;
import com.selnotia.spreadsheet.Workbook;
import com.selnotia.util.LockingContext;
import com.selnotia.util.QuoteRules;
import com.selnotia.util.CharBuffer;

/**
 * A token bound to a RefArea whose SheetRef names the target book and sheet range.
 */
public abstract class RefPtg extends Ptg {
    public RefArea ref;

    @Override
    public int getExtraFlags() {
        return super.getExtraFlags() | 0x40000;
    }

    @Override
    public boolean isSameAs(Ptg other) {
        if (!super.isSameAs(other)) {
            return false;
        }
        RefPtg ref = (RefPtg) other;
        // The cast holds because super already required the same class. Areas are compared by
        // identity.
        return this.ref == ref.ref;
    }

    @Override
    public void writeTo(Formula b) {
        super.writeTo(b);
        // The written form carries the area's hashCode rather than its indexes.
        b.write(ref.hashCode());
    }

    @Override
    public void setUsed() {
        ref.setUsedIndexFlag();
    }

    @Override
    public boolean isHit() {
        return ref.m_bHit;
    }

    public RefPtg(RefArea ref, short opcode, int param) {
        super(opcode, param);
        this.ref = ref;
    }

    public RefArea resolveRef(CopyContext br) {
        SheetRef self = ref.sheetRef;
        // The ref is local when a sheet copy keeps local refs and this area is exactly the source
        // sheet of the source book.
        boolean isLocal = br.isSheetCopy() && br.keepsLocalRefs() && self.sheet == br.getSourceBook() && ref.first == ref.last && ref.first == br.getSourceSheet().getSheetNumber();
        if (isLocal || br.isRemapAll()) {
            if (br.isCrossBook()) {
                FormulaBook newBook = (FormulaBook) br.getSourceBook().getFormulaBook();
                FormulaBook curBook = (FormulaBook) br.getTargetBook().getFormulaBook();
                
                String newName = isLocal ? "" : self.getSheetName();
                // A local ref is pointed at the target sheet and given an empty book name.
                int first = isLocal ? br.getTargetSheet().getSheetNumber() : ref.first;
                int last = isLocal ? first : ref.last;
                Workbook target = isLocal || (br.mapsSourceBook() && self.sheet == br.getSourceBook()) ? br.getTargetBook() : curBook.books.find(newName);
                SheetRef newRef = curBook.findOrAddSheetRef(target, self.addIn, newName, br.getTargetBook());
                // A newly created ref copies its names from the source when the target has no
                // loaded book. Otherwise it builds them from the target's sheets.
                if (newRef.getNameCount() == 0) {
                    if (target == null || target.placeholder)
                        newRef.names.copy(self.names, br);
                    else
                        newRef.resolveSheet(br.getTargetBook().getLockingContext());
                }
                
                // Indexes are translated by sheet name unless the source book maps onto the target
                // book itself. A name that is not found gives -1.
                if (!br.mapsSourceBook() || target != br.getTargetBook()) {
	                if (first >= 0)
	                    first = newRef.indexOfName(self.getNameEntry(first).name);
	                if (last >= 0)
	                    last = newRef.indexOfName(self.getNameEntry(last).name);
                }
                return curBook.findOrAddRefArea(newRef, first, last);
            }
            // The target book is registered on the existing ref. Links are refreshed only when it
            // was newly added.
            if (!br.getTargetBook().placeholder && br.getSourceBook().owner != br.getTargetBook().owner &&
                    ref.sheetRef.addSheet(br.getTargetBook()))
                br.getTargetBook().refreshLinks();
        }
        return ref;
    }

    @Override
    public void countUsage(ParseState state) {
        Workbook wb = state.book;
        RefArea ref = this.ref;
        String bookName = null;
        String first = null;
        String second = null;
        short firstIdx = ref.first;
        short lastIdx = ref.last;
        SheetRef self = ref.sheetRef;
        // A -1 on either end is rendered as error text instead of a reference.
        if (firstIdx != -1 && lastIdx != -1) {
            if (self.sheet == wb) {
                if (firstIdx >= 0) {
                    first = wb.getSheet(firstIdx).getName();
                    if (lastIdx > firstIdx)
                        second = wb.getSheet(lastIdx).getName();
                }
                else {
                    // A negative index other than -1 in the formula's own book falls back to the
                    // default sheet name.
                    first = wb.getDefaultSheetName();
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
            LockingContext ctx = wb.getLockingContext();
            state.stack[++state.top].append(
                  ErrorText.get((short) 4, ctx,
                			  state.options.errorMode));
        }
     }

     void appendRefText(ParseState state, String bookName,  String first, String second) {
             Workbook wb = state.book;
             boolean addin = (wb.type == 15);
             // The text is written into a new stack slot.
             CharBuffer sb = state.stack[++state.top];
             QuoteRules rules = QuoteRules.forSyntax(state.context.syntax,
                           state.options.quoteMode);
             boolean has_marker = (rules.needsQuoting(bookName) || rules.needsQuoting(first) || rules.needsQuoting(second));
             // A two-sheet range is always quoted. A book name that needs quoting forces quotes
             // only outside add-in books.
             boolean quote = (rules.needsQuoting(first) || rules.needsQuoting(second) || (first != null && second != null));

             // Enclose sheetname in quotes if specials used
             // (sheetname, first and last area name)
             if (quote || (has_marker && !addin)) sb.append('\'');

             if (bookName != null) {         // begin sheetname
                  if (addin) {
						SheetRef sset = ref.sheetRef;
						sb.append('[');
						// Add-in books are written as a bracketed index, 0 for the formula's own
						// book.
						int idx = (sset.sheet == wb ? 0 : sset.getLegacyNewIndex());
						sb.append(idx);
						sb.append(']');
                  }
                  else {
                  	// The book name is bracketed only when a sheet name follows it.
                  	if (first != null)
						sb.append('[');
				    sb.append(rules, bookName, has_marker);
                  	if (first != null)
						sb.append(']');
                  }
             }  // end sheetname

             if (first != null) {         // begin area name
                  sb.append(rules, first, has_marker);
                  if (second != null) {
						sb.append(':');
						sb.append(rules, second, has_marker);
                  }
             }

             // Enclose sheetname in quotes if specials used
             if (quote || (has_marker && !addin)) sb.append('\'');

             sb.append('!');
      }
    @Override
    public void emitTo(Emitter bn) {
        bn.writeRefToken(getOpcode());
        RefArea ref = this.ref;
        if (bn.legacyMode) {
            // Legacy output carries only the area's index.
            bn.writeRefIndex(ref.getLegacyNewIndex());
            return;
        }
        SheetRef rs = ref.sheetRef;
        int srcFirst = ref.first;
        int srcLast = ref.last;
        if (rs.sheet == bn.book) /* TRUE: local cell ref */
        {
            int count = rs.names.size();
            int first;
            // Any out-of-range end makes the whole local ref -1.
            if (srcFirst < 0 || srcFirst >= count ||
                    srcLast < 0 || srcLast >= count) {
                srcLast = -1;
                srcFirst = -1;
                first = -1;
            }
            else {
                // A local sheet is stored as a negative index minus one, so legacy index 2 is
                // written as -3.
                first = -rs.getNameEntry(srcFirst).getLegacyNewIndex() - 1;
            }
            bn.writeValue(first);
            bn.writeType(6);
            bn.writeValue(1);
            bn.writeValue(srcFirst);
            bn.writeValue(srcLast);
        }
        else {
            int first = -1;
            int last = -1;                
            if (srcFirst >= 0 && srcLast >= 0) {
                // External sheets are 1-based, so legacy index 0 is written as 1. -2 on both ends
                // is kept, and any other negative is written as -1.
                first = 1 + rs.getNameEntry(srcFirst).getLegacyNewIndex();
                last = 1 + rs.getNameEntry(srcLast).getLegacyNewIndex();
            }
            else if (srcFirst == -2 && srcLast == -2) {
                first = last = -2;
            }
            bn.writeValue(first);
            bn.writeType(10);
            bn.writeValue(last);
        }
    }
}
