/*
 * An absolute value node that rewrites the number on top of the evaluation stack in place through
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
 * ABS (function 24) computed in place on the number at the top of the stack.
 */
public class Func24Node extends FuncNode {

    public Func24Node( BuiltinFunc fnInfo, int id) {
        super( fnInfo, (short) 33, id);
    }

    @Override
    public ParseNode copy( CopyContext context) {
        return new Func24Node( func, getId());
    }

    @Override
    public void emit( Evaluator eval) {
        // Records this node's location on the evaluator before the operand is read.
        eval.location = location;
        Operand value = eval.peekNumber();
        // For a finite input the absolute value is always finite, so the operand is simply
        // replaced. For example, -2.5 becomes 2.5.
        if( value != null)
            RefFunctionNode.applyFunction( 24, value);
    }
}
