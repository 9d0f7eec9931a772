/*
 * Function token of type 33 that replaces the numeric operand on top of the evaluator stack with
 * StatFunction.normalCdf of that value. When no number is on top, the stack is left as it is.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.BuiltinFunc;
import com.selnotia.formula.Evaluator;
import com.selnotia.formula.FuncNode;
import com.selnotia.formula.Operand;
import com.selnotia.formula.ParseNode;
import com.selnotia.formula.StatFunction;
import com.selnotia.ss.CopyContext;

public class FuncWrapToken extends FuncNode {

    public FuncWrapToken( BuiltinFunc fnInfo, int id) {
        super( fnInfo, (short) 33, id);
    }

    @Override
    public ParseNode copy( CopyContext context) {
        // The copy shares the same function info and id.
        return new FuncWrapToken( func, getId());
    }

    @Override
    public void emit( Evaluator eval) {
        eval.location = location;
        Operand value = eval.peekNumber();
        // The result is written into the same frame, so the stack depth does not change.
        if( value != null)
            value.value = StatFunction.normalCdf( value.value);
    }

}
