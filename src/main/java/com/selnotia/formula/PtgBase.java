/*
 * Static helpers that classify token codes by stripping their class bits or reading them.
 */
package com.selnotia.formula;

/**
 * Base of the formula tokens (Ptg): the shared-object state of FuncBase plus the
 * classification of token codes. A code of 0x20 and above carries its operand class in bits 5–6
 * (0x20 reference, 0x40 value, 0x60 array); operators and constants lie below 0x20.
 */
public abstract class PtgBase extends FuncBase {

    /**
     * The token code without its class bits: codes 0x40 to 0x7f fold onto 0x20 to 0x3f.
     */
    public static short opClassOf(short opcode) {
        return ParseNode.baseType(opcode);
    }

    /**
     * The operand class of a token code: 0x20 reference, 0x40 value, 0x60 array; 0 for operators
     * and constants.
     */
    public static short getOperandType(short opcode) {
        // Example: 0x24, 0x44 and 0x64 give 0x20, 0x40 and 0x60; codes of 0x80 and above also keep
        // bits 5 and 6.
        return (short) (opcode >= 0x20 ? opcode & 0x60 : 0);
    }

    /**
     * Whether the token pushes an operand: the missing argument, the constants (string, error,
     * logical, integer, number, array) and the references (name, cell, area, their error forms,
     * relative and 3-D forms).
     */
    public static boolean isValueOperand(short opcode) {
        // Codes of 0x80 and above are not folded by opClassOf and so fall to false; class variants
        // of a listed code, such as 0x44 for 0x24, return true.
        switch (opClassOf(opcode)) {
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
            return true;
        default:
            return false;
        }
    }
}
