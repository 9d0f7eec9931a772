package com.selnotia.ss;

/**
 * The value a formula evaluated to, as the engine hands it back; an operand of the formula
 * engine's stack.
 */
public interface EvalResult
{
	/** Takes the final value of the evaluation that produced this result. */
	void finish();
}
