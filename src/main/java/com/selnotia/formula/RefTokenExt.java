/*
 * External or sheet-qualified name token. When link carries a function, the token stands for that
 * add-in function: emit pushes a SPECIAL operand holding it, getFlags merges in the function's
 * formula flags and isReference is false. Otherwise the token behaves like a name and evaluates
 * the record's value as a formula. A missing value then gives error 4 when a link exists and error
 * 5 when none does.
 */
package com.selnotia.formula;

import com.selnotia.ss.CellValue;
import com.selnotia.ss.CopyContext;
import com.selnotia.ss.NameRecord;

/**
 * A name in a 3-D or external form (token 57): a name of another book, a name given with its
 * sheet, or the name of an add-in function, which evaluates to the function itself.
 */
public class RefTokenExt extends ParseNode {
    public NameRecord name;
    public ExternEntry link;
    public SheetRef entry;

    public RefTokenExt(RefInfo info, NameRecord name, ExternEntry link, short type, int id) {
        super(type, id);
        this.sheetRange = info;
        // The entry is taken from the sheet range, so setUsed and unparse see the same book as the
        // range.
        this.entry = info != null ? info.entry : null;
        this.name = name;
        this.link = link;
    }

    public RefTokenExt(SheetRef entry, NameRecord name, ExternEntry link, short type, int id) {
        super(type, id);
        this.entry = entry;
        this.name = name;
        this.link = link;
    }

    @Override
    public ParseNode copy(CopyContext context) {
        RefInfo info = copySheetRange(context);
        // The copy keeps the constructor form of the original: with a copied sheet range the entry
        // is taken again from it, otherwise the stored entry is reused.
        return info != null ? new RefTokenExt(info, name, link, type, location) : new RefTokenExt(entry, name, link, type, location);
    }

    @Override
    public int getFlags() {
        int flags = 0x100;
        if (link != null && link.function != null)
            flags |= link.function.getFormulaFlags();
        return flags;
    }

    @Override
    public int getClearFlags() {
        return link != null && link.function != null ? 0 : 0x100;
    }

    @Override
    public boolean isReference() {
        return link == null || link.function == null;
    }

    @Override
    public boolean equalsNode(ParseNode other) {
        if (!super.equalsNode(other))
            return false;
        RefTokenExt that = (RefTokenExt) other;
        return name == that.name && link == that.link && entry == that.entry;
    }

    @Override
    public void hashInto(CellReference ref) {
        super.hashInto(ref);
        // The hash uses the link's identity when there is a link and the name's identity
        // otherwise, in line with the identity checks in equalsNode.
        Object target = link != null ? link : name;
        ref.mixHash(target != null ? System.identityHashCode(target) : 0);
    }

    @Override
    public void emit(Evaluator eval) throws InterruptedException {
        eval.location = location;
        if (link != null && link.function != null) {
            Operand x = eval.allocFrame();
            x.func = link.function;
            x.setType(com.selnotia.util.ComplexCell.SPECIAL);
            return;
        }
        CellValue value = name != null ? name.getValue() : null;
        if (value instanceof CellReference)
            eval.pushFormula((CellReference) value);
        else
            eval.allocFrame().setError(link != null ? (short) 4 : (short) 5);
    }

    @Override
    public void unparse(Unparser u) {
        com.selnotia.util.CharBuffer text = u.push();
        if (link != null && link.function != null) {
            text.append(link.bookName);
            return;
        }
        // The bracketed book name appears only when the entry's book differs from the book being
        // unparsed and the entry has a name.
        if (entry != null && entry.getSheet() != u.book && entry.getSheetName() != null) {
            text.append('[');
            text.append(entry.getSheetName());
            text.append(']');
        }
        // Without a name record the link's book name is shown, and with neither the text #REF!.
        if (name != null)
            text.append(name.getName());
        else if (link != null)
            text.append(link.bookName);
        else
            text.append("#REF!");
    }

    /** Marks the token, its sheet range and the book or add-in entry it names as used. */
    @Override
    public void setUsed() {
        super.setUsed();
        if (entry != null)
            entry.setUsed();
    }

    @Override
    public void write(FormulaBinaryCodec writer) {
        writer.writeByte(type);
        // A missing sheet range and a missing name are both written as 0, while a present name is
        // stored as its index plus one.
        writer.writeWord(sheetRange != null ? writer.sheetIndexOf(sheetRange) : 0);
        writer.writeInt(name != null ? writer.nameIndexOf(name) + 1 : 0);
    }
}
