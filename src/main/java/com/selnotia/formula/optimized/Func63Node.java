/*
 * A node for a function with no operand: it pushes a new stack frame and stores the evaluator's
 * next random number in it.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.BuiltinFunc;
import com.selnotia.formula.Evaluator;
import com.selnotia.formula.FuncNode;
import com.selnotia.formula.ParseNode;
import com.selnotia.ss.CopyContext;

/**
 * RAND (function 63): pushes a random number from 0 up to, not including, 1.
 */
public class Func63Node extends FuncNode {

    public Func63Node( BuiltinFunc fnInfo, int id) {
        super( fnInfo, (short) 33, id);
    }

    @Override
    public ParseNode copy( CopyContext context) {
        return new Func63Node( func, getId());
    }

    @Override
    public void emit( Evaluator eval) {
        eval.location = location;
        // allocFrame adds a frame rather than peeking at one, unlike the in-place function nodes
        // in this package, so the stack grows by one.
        eval.allocFrame().setNumber( eval.nextRandom());
    }
}
