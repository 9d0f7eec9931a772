/*
 * An exponential node that rewrites the number on top of the evaluation stack in place through
 * RefFunctionNode.applyFunction, without pushing a new frame.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.BuiltinFunc;
import com.selnotia.formula.Evaluator;
import com.selnotia.formula.FuncNode;
import com.selnotia.formula.Operand;
import com.selnotia.formula.ParseNode;
import com.selnotia.ss.CopyContext;

/**
 * EXP (function 21) computed in place on the number at the top of the stack.
 */
public class Func21Node extends FuncNode {

    public Func21Node( BuiltinFunc fnInfo, int id) {
        super( fnInfo, (short) 33, id);
    }

    @Override
    public ParseNode copy( CopyContext context) {
        return new Func21Node( func, getId());
    }

    @Override
    public void emit( Evaluator eval) {
        // Records this node's location on the evaluator before the operand is read.
        eval.location = location;
        Operand value = eval.peekNumber();
        // A result too large for a double becomes error 6 in applyFunction. For example, an input
        // of 1000 overflows to infinity and ends as error 6.
        if( value != null)
            RefFunctionNode.applyFunction( 21, value);
    }
}
