package com.selnotia.formula;

import com.selnotia.ss.CopyContext;
import com.selnotia.ss.Workbook;
import com.selnotia.util.Const;
import com.selnotia.util.Mutable;

/**
 * Represents one formula token as a node in a singly linked list through next, holding an opcode
 * and a one-byte param whose low five bits are an index and whose bits 5-6 are a value class.
 * apply runs the evaluator operation chosen by the opcode and then gives the evaluator the next
 * token, so evaluation walks the list in order. getPrecedingIndex scans the same list forward as a
 * stack count. The reference, sheet and name queries return neutral defaults that subclasses such
 * as RefPtg override.
 */
public class Ptg extends PtgBase {
    public short opcode;
    public byte param;
    public Ptg next;

    /**
     * Only the low eight bits of param are kept.
     */
    public Ptg(short opcode, int param) {
        this.opcode = opcode;
        this.param = (byte) param;
    }

    /**
     * The new token has the same opcode and param but a null next, so the caller must relink it
     * into a list.
     */
    public Ptg copyWith(CopyContext br) {
        return new Ptg(opcode, getParamByte());
    }

    /**
     * Ptg copies are made with copyWith; this generic Mutable path always throws.
     */
    @Override
    public final Mutable newInstance(com.selnotia.util.CopyContext copyinfo) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void copy(Const src, com.selnotia.util.CopyContext copyinfo) {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Requires the same runtime class, opcode and whole param byte; next is not compared.
     */
    public boolean isSameAs(Ptg other) {
    	return getClass() == other.getClass() &&
    		opcode == other.opcode && param == other.param;
    }

    /**
     * Opcodes without a case here, such as 18 and 21, change nothing on the evaluator but still
     * advance nextPtg.
     */
    public void apply(Evaluator calc)
          throws InterruptedException {
        switch (opcode) {
          case 5:
              calc.multiply();
              break;

          case 3:
              calc.add();
              break;

          case 9:
              calc.lessThan();
              break;

          case 8:
              calc.concat();
              break;

          case 11:
              calc.equal();
              break;

          case 12:
              calc.greaterEqual();
              break;

          case 6:
              calc.divide();
              break;

          case 13:
              calc.greaterThan();
              break;

          case 4:
              calc.subtract();
              break;

          case 10:
              calc.lessEqual();
              break;

          case 16:
              calc.union();
              break;

          case 7:
              calc.power();
              break;

          case 20:
              calc.percent();
              break;

          case 17:
              calc.range();
              break;

          case 14:
              calc.notEqual();
              break;

          case 19:
              calc.negate();
              break;

          case 15:
              calc.intersect();
              break;

          case 22:
              calc.missingArg();
              break;
        }
        calc.nextPtg = next;
    }
    /**
     * Starts the count at 1 for this token and walks forward. Operand-like classes push one,
     * binary operators 3-17 pop one, and function classes 33 and 34 pop their argument count minus
     * one. The first token that brings the count to 1 or below has its opcode returned, and 0 is
     * returned if none does. Example: an operand follows (count 2), then opcode 3 (count 1), so 3
     * is returned.
     */
    public final short getPrecedingIndex() {
        int deep = 1;
        for (Ptg p = next; p != null; p = p.next) {
            switch (p.getOpClass()) {
              case 22:
              case 23:
              case 28:
              case 29:
              case 30:
              case 31:
              case 32:
              case 35:
              case 36:
              case 37:
              case 38:
              case 39:
              case 42:
              case 43:
              case 44:
              case 45:
              case 57:
              case 58:
              case 59:
              case 60:
              case 61:
                  deep++;
                  break;

              case 33:
              case 34:
                  // A function with n operands takes n values and leaves one, a net change of n -
                  // 1; with the count at 3 and three operands, it drops to 1 and returns.
                  deep -= p.getArgSize() - 1;
                  if (deep <= 1) {
                      return p.opcode;
                  }
                  break;

              case 3:
              case 4:
              case 5:
              case 6:
              case 7:
              case 8:
              case 9:
              case 10:
              case 11:
              case 12:
              case 13:
              case 14:
              case 15:
              case 16:
              case 17:
                  if (--deep <= 1) {
                      return p.opcode;
                  }
                  break;
            }
        }
        return 0;
    }
    public void bindBook(FormulaEngine book) {
    }
    public final int getParamByte() {
        return param;
    }
    public final short getOpClass() {
        return opClassOf(opcode);
    }
    /**
     * Only opcode 17 adds a flag (16384); every other opcode adds none.
     */
    public int getExtraFlags() {
        switch (opcode) {
          case 17:
              return 16384;

          case 18:
          default:
              return 0;
        }
    }
    public BuiltinFunc getFunc() {
        return null;
    }
    public short getFuncNum() {
        BuiltinFunc func = getFunc();
        // -1 stands for "no built-in function", which is always the case for the base class.
        return func == null ? -1 : func.m_eFuncNum;
    }
    public final short getOperandKind() {
        return getOperandType(opcode);
    }
    public final int getLowBits() {
        return param & 0x1f;
    }
    public int getIndex() {
        return param & 0x1f;
    }
    public final short getOpcode() {
        return opcode;
    }
    /**
     * Param bits 5-6 give a class, and the value 3 is returned as is. Otherwise opcode bits 5-6
     * decide it: 0x20 gives 2, 0x60 gives 1 and 0x40 gives 0. The param class is used only when
     * those opcode bits are clear. Example: param 0x45 gives class 2, but opcode 0x43 has 0x40
     * set, so the result is 0.
     */
    public short getValueClass() {
        short dtype = (short) (param >> 5 & 3);
        if (dtype == 3) {
            return 3;
        }
        switch (opcode & 0x60) {
          case 32:
              return 2;

          case 96:
              return 1;

          case 64:
              return 0;
        }
        return dtype;
    }
    public int getSizeHint() {
        return 0;
    }
    public int getPadding() {
        return 0;
    }
    public void hashInto(CellReference b) {
        b.mixHash((int) opcode);
    }
    public boolean isRefType() {
        return false;
    }
    public boolean isAreaType() {
        return false;
    }
    public boolean isNameType() {
        return false;
    }
    public boolean isArrayType() {
        return false;
    }
    public final boolean hasValueOperand() {
        return isValueOperand(opcode);
    }
    public void applyNext(Evaluator calc) throws InterruptedException {
        // Sets resumePtg, unlike apply, which sets nextPtg.
        calc.resumePtg = next;
    }
    public boolean needsSheetPrefix(CopyContext br) {
        return false;
    }
    public void replaceNext(Ptg op, Ptg np) {
        // Relinks only when next is the very same object as op.
        if (next == op)
            next = np;
    }
    /**
     * newClass is ORed in without shifting, so it must already sit in bits 5-6 (0x20, 0x40 or
     * 0x60).
     */
    public void setOpClass(short newClass) {
        opcode = (short) (opcode & 0xffffff9f | newClass);
    }
    public void setParamValue(int newValue) {
        // The index must fit in five bits; the class bits and bit 7 of param are left intact.
        if (newValue > 31) {
            throw new IllegalArgumentException();
        }
        param = (byte) (param & 0xffffffe0 | newValue);
    }
    public void setParamClass(short newClass) {
        // Unlike setOpClass, this method shifts newClass into bits 5-6 itself.
        param = (byte) (param & 0xffffff9f | newClass << 5);
    }
    @Override
    public void setUsed() {
    }
    /**
     * Operator opcodes 3-20 are written by ParseState. Opcode 22 only claims the next buffer slot
     * by raising top, and any other opcode writes nothing.
     */
    public void unparse(Unparser state) {
        switch (opcode) {
          case 3:
          case 4:
          case 5:
          case 6:
          case 7:
          case 8:
          case 9:
          case 10:
          case 11:
          case 12:
          case 13:
          case 14:
          case 15:
          case 16:
          case 17:
          case 18:
          case 19:
          case 20:
              ParseState.unparseOperator(opcode, state);
              break;

          case 21:
          default:
              break;

          case 22:
              state.top++;
              break;
        }
    }
    public void emitTo(FormulaBinaryCodec bn) {
        bn.writeOpcode(getOpcode());
    }
    int getArgSize() {
        // The operand count comes from the parser's operator table for this opcode.
        return ParseState.forCode(opcode).operandCount();
    }
    /**
     * These base defaults describe a token with no sheet, no area and no name, using -1 for
     * missing indexes.
     */
    Workbook getSheet() {
        return null;
    }
    public int getSheetIndex() {
        return -1;
    }
    public int getResolvedSheetIndex() {
        return getSheetIndex();
    }
    RefInfo getRefArea() {
        return null;
    }
    public int getFirstIndex() {
        return -1;
    }
    public int getLastIndex() {
        return getFirstIndex();
    }
    boolean isSheetRef() {
        return false;
    }
    public boolean isVolatile() {
        return false;
    }
    public boolean isUnstable() {
        return isVolatile();
    }
    public boolean isNameRef() {
        return false;
    }
    public boolean isNameRefAll() {
        return isNameRef();
    }
    void setRowHint(int rowRef) {
    }
    void setColHint(int colRef) {
    }
    void setFirstSheet(int sheetRef) {
    }
    void setLastSheet(int sheetRef) {
    }
    void bindRef(RefInfo r) {
    }
    @Override
    public boolean isHit() {
        return false;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
