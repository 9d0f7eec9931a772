/*
 * Builds the chain of parse nodes for a formula on top of OpEmitter, sharing its tail node, depth
 * counter and direct flag. Outside direct mode, references become value or reference operand
 * nodes, and constants become typed literal tokens pushing one operand. When an operator or one of
 * a few functions arrives with opCode 0 and the tail is a value reference or plain number literal,
 * the tail is replaced by one merged token and depth is corrected. Otherwise a separate node is
 * appended through emitNode with its stack delta. onNodeAdded records arity and rewrites type 36
 * nodes into value operands.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.BuiltinFunc;
import com.selnotia.formula.FuncNode;
import com.selnotia.formula.OpEmitter;
import com.selnotia.formula.ParseNode;
import com.selnotia.formula.ParseState;
import com.selnotia.formula.RefNode;
import com.selnotia.util.ComplexCell;

// Emits tokens that merge an operand with the operator or function that follows it;
// in direct mode the base emitter is used instead.
public class FormulaEmitter extends OpEmitter {

    /**
     * This is the same builder handed to the base constructor, kept here with its concrete type.
     */
    FormulaBuilder owner;

    FormulaEmitter( FormulaBuilder owner) {
        super( owner);
        this.owner = owner;
    }

    @Override
    protected void emitSimple( short type, int id, int stackDelta) {
        // Only type 22 is handled here, as a blank token with the caller's stack delta. Every
        // other simple type goes to the base emitter.
        switch( type) {
            case 22:
                emitNode( new BlankToken( id), stackDelta);
                break;

            default:
                super.emitSimple( type, id, stackDelta);
                break;
        } // switch
    } //emitSimple

    @Override
    protected void emitReference( int row, int col, boolean isAbsRow, boolean isAbsCol, short type, int id) {
        // Outside direct mode a reference always pushes exactly one operand, hence the delta of 1.
        if( direct)
            super.emitReference( row, col, isAbsRow, isAbsCol, type, id);
        else
            emitNode( makeOperand( row, col, isAbsRow, isAbsCol, type, id), 1);
    }


    private static RefNode makeOperand(
        int row, int col, boolean isAbsRow, boolean isAbsCol, short type, int id)
    {
        // A value operand absolute in both row and column becomes an AbsValueNode. One absolute
        // only in row or only in column, say $A1, becomes a RelValueNode. Non-value types become a
        // plain RefNode.
        RefNode operand = isValueOperand(type)? (isAbsRow & isAbsCol? new AbsValueNode( id): new RelValueNode( id))
                : new RefNode(type, id);

        // The position is set after construction for all three node kinds, so they are built only
        // from type and id.
        operand.setPosition( row, col, isAbsRow, isAbsCol);
        return operand;

    } //makeOperand

    @Override
    public void emitConstant( ComplexCell operand, int dataInfo) {
        if( direct)
            super.emitConstant( operand, dataInfo);
        else {
            ParseNode token;

            // Types 1 to 4 map to number, text, boolean and error tokens. Any other type,
            // including blank, becomes a BlankToken, and every branch pushes one operand.
            switch( operand.getType()) {
                case 1:
                    token = new NumberToken(  operand.value, dataInfo);
                    break;
                case 2:
                    token = new TextToken( operand.text.chars, 0, operand.text.length, dataInfo);
                    break;
                case 3:
                    token = new BoolToken( operand.getBoolean(), dataInfo);
                    break;
                case 4:
                    token = new ErrorToken( operand.getError(), dataInfo);
                    break;

                default:
                    token = new BlankToken( dataInfo);
                    break;
            }

            emitNode( token, 1);
        }

    } //emitConstant

/**
 *  Creates operator node and appends it to the tail. Combines tail node with new operator if appropriate.
 * @param context current parser state
 * @param id     unique token id
 */
@Override
protected void emitOperator( ParseState context, int id) {
    // A non-zero opCode turns off merging, because the tail check below requires 0.
    short opCode = operatorCode( context);
    RefNode ref = null;
    NumberToken number = null;
    ParseNode combined = null, node = null;
    boolean isRef = false, isAbsRef = false, isNum = false;
    // This is read before any node changes and is used to correct depth when the tail is replaced.
    final int prevDepth = context.operandCount();

    // The classes are compared exactly, so subclasses such as AddNumberToken do not count as
    // literals. A token that was already merged is therefore never merged again.
    if( opCode == 0 && tail != null) {
        Class prevClass = tail.getClass();
        if(  prevClass == FormulaBuilder.RelValueClass || prevClass == FormulaBuilder.AbsValueClass || prevClass == FormulaBuilder.RefNodeClass) {
            ref = (RefNode)tail;
            // A reference that is not valueOnly still sets ref, but isRef stays false, so the
            // operator becomes a separate node.
            isRef = ref.valueOnly;
            isAbsRef = ref.absRow && ref.absCol;
        }
        else if( prevClass == FormulaBuilder.NumberTokenClass) {
            number = (NumberToken)tail;
            isNum = true;
        }
    }

    // Only add, subtract, multiply, divide (3 to 6) and intersect (19) can merge with the tail.
    // Intersect merges only with references, and every other operator always gets its own node.
    switch( context.op) {
        case 3:
            if( isRef)
                combined = isAbsRef? new AddAbsRef( id): new AddRelRef( id);
            else if( isNum)
                combined = new AddNumberToken( id);
            else
                node = new AddOp( id);

            break;
        case 4:
            if( isRef)
                combined = isAbsRef? new SubAbsRef( id): new SubRelRef( id);
            else if( isNum)
                combined = new SubNumberToken( id);
            else
                node = new SubOp( id);
            break;
        case 5:
            if( isRef)
                combined = isAbsRef? new MulAbsRef( id): new MulRelRef( id);
            else if( isNum)
                combined = new MulNumberToken( id);
            else
                node = new MulOp( id);
            break;

        case 6:
            if( isRef)
                combined = isAbsRef? new DivAbsRef( id): new DivRelRef( id);
            else if( isNum && number.value != 0.0)
                combined = new DivNumberToken( id);
            else
                node = new DivOp( id);
            break;
        case 7:
            node = new PowOp( id);
            break;
        case 8:
            node = new ConcatOp( id);
            break;
        case 9:
            node = new LtOp( id);
            break;
        case 10:
            node = new LeOp( id);
            break;
        case 11:
            node = new EqOp( id);
            break;
        case 12:
            node = new GeOp( id);
            break;
        case 13:
            node = new GtOp( id);
            break;
        case 14:
            node = new NeOp( id);
            break;
        case 15:
            node = new NegOp( id);
            break;
        case 16:
            node = new PercentOp( id);
            break;
        case 17:
            node = new ParenOp( id);
            break;
        case 18:
            node = new UnionOp( id);
            break;
        case 19:
            if( isRef)
                combined = isAbsRef? new IntersectAbsRef( id): new IntersectRelRef( id);
            else
                node = new IntersectOp( id);
            break;
        case 20:
            node = new RangeOp( id);
            break;
        default:
            break;
    } //switch

    // A reference-based merge takes the tail's position. Otherwise the merged token is a
    // NumberToken subclass and takes the literal's value.
    if( combined != null) {
        if( combined instanceof RefNode) {
            ((RefNode)combined).setPosition( ref.row, ref.col, ref.absRow, ref.absCol);
        }
        else {
            ((NumberToken) combined).value = number.value;
        }

        // Example: for A1+2 the binary operator has operandCount 2. The stack held A1 and 2, and
        // after the merge only A1's slot remains, which the token updates in place, so depth
        // changes by 1-2 = -1.
        depth += 1 - prevDepth; // the previous operand is replaced by the combined token

        // The tail is swapped in place rather than appended, so the operand node disappears from
        // the chain.
        replaceNode( tail, combined);
    }
    else {
        node.setOpCode( opCode);

        // A binary operator gets delta 1-2 = -1 and a unary one 1-1 = 0.
        emitNode( node, 1 - context.operandCount());
    }
} //emitOperator

/**
 * Creates function node and appends it to the tail. Combines tail node with new function if appropriate.
 * @param fnNum   function number
 * @param code    token class
 * @param id     unique token id
 */
@Override
protected void emitFunction( int fnNum, short code, int id) {
    RefNode ref = null;
    RelValueNode rel = null;
    FuncNode next = null;
    boolean isRef = false, isAbsRef = false;
    // The opCode is computed for the minimum argument count of the function.
    BuiltinFunc fnInfo = BuiltinFunc.getFunc( fnNum);
    short opCode = functionCode( fnInfo, fnInfo.m_nMinArgs);

    // Only references are checked here, and number literals are never merged into functions.
    if( opCode == 0 && tail != null) {
        Class prevClass = tail.getClass();
        if(  prevClass == FormulaBuilder.RelValueClass || prevClass == FormulaBuilder.AbsValueClass || prevClass == FormulaBuilder.RefNodeClass) {
            ref = (RefNode)tail;
            isRef = ref.valueOnly;
            isAbsRef = ref.absRow && ref.absCol;
        }
    }

    // Functions 20, 24 and 294 can merge with a value reference, and 24 uses one node kind for
    // absolute and relative positions alike. The default case leaves rel and next null, so nothing
    // more happens after the base call.
    switch( fnNum) {
        case 20:
            if( isRef)
                rel = isAbsRef? new Func20AbsRef( id): new Func20RelRef( id);
            else
                next = new Func20Node( fnInfo, id);
            break;

        case 21:
            next = new Func21Node( fnInfo, id);
            break;

        case 22:
            next = new Func22Node( fnInfo, id);
            break;

        case 24:
            if( isRef)
                rel = new Func24RefNode( id);
            else
                next = new Func24Node( fnInfo, id);
            break;

        case 26:
            next = new Func26Node( fnInfo, id);
            break;

        case 63:
            next = new Func63Node( fnInfo, id);
            break;

        case 294:
            if( isRef)
                rel = isAbsRef? new Func294AbsRef( id): new Func294RelRef( id);
            else
                next = new FuncWrapToken( fnInfo, id);
            break;

        default:
            super.emitFunction( fnNum, code, id);
            break;
    } //switch

    // Depth is not changed here, since the merged node takes the reference's place in the chain.
    if( rel != null) {
        rel.setPosition( ref.row, ref.col, ref.absRow, ref.absCol);
        replaceNode( tail, rel);
    }
    else if( next != null) {
        // The delta is 1 minus the minimum argument count, for example 0 for a one-argument
        // function. The opCode is set through tail after emitNode.
        emitNode( next, 1 - fnInfo.m_nMinArgs);
        tail.setOpCode( opCode);
    }

} //emitFunction

@Override
protected void onNodeAdded( ParseNode token, short arity) {
    // Arity is recorded on every added node before any rewrite.
    token.setArity( arity);
    // Type 36 nodes are rebuilt by makeOperand from their own position, opcode and id, which gives
    // a value node or a plain RefNode as makeOperand decides.
    if( token.getType() == 36) {
    // replace the reference node with an equivalent value operand
        RefNode ref = (RefNode)token;
        replaceNode( token, makeOperand( ref.row, ref.col, ref.absRow, ref.absCol, ref.getOpcode(), ref.getId()));
    }
}

}
