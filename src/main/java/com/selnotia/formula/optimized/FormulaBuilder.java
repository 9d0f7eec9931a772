/*
 * A formula engine that installs a FormulaEmitter as its emitter pool the first time a builder is
 * requested, then hands out builders through the base engine.
 */
package com.selnotia.formula.optimized;

import com.selnotia.formula.FormulaEngine;
import com.selnotia.formula.OpEmitter;
import com.selnotia.formula.RefNode;

/**
 * A formula engine whose formulas are built by the optimising emitter, which fuses an operand
 * with the operator or function that follows it.
 */
public class FormulaBuilder extends FormulaEngine {
    /** The exact classes the emitter fuses; their subclasses are never fused again. */
    static final Class RelValueClass = RelValueNode.class;
    static final Class AbsValueClass = AbsValueNode.class;
    static final Class RefNodeClass = RefNode.class;
    static final Class NumberTokenClass = NumberToken.class;

    @Override
    public OpEmitter acquireBuilder() {
        // The pool is created only once, so later calls reuse the same emitter. The base
        // acquireBuilder runs afterwards, so it always finds the pool in place.
        if (emitterPool == null)
            emitterPool = new FormulaEmitter(this);
        return super.acquireBuilder();
    }
}
