package com.selnotia.ss;

/**
 * The value a formula evaluated to, as the engine hands it back; an operand of the formula
 * engine's stack.
 */
public interface EvalResult
{
	/** Takes the final value of the evaluation that produced this result. */
	void finish();

	/**
	 * Writes the value in the general format of <code>book</code> after the text in
	 * <code>buf</code>; false, writing nothing, for an empty value.
	 */
	boolean format(com.selnotia.util.CharBuffer buf, com.selnotia.util.Workbook book);

	/** Whether the value is an error. */
	boolean isError();

	/** The value as a truth value: true for TRUE or a number other than 0. */
	boolean getBoolean();
}
