/*
 * Evaluates a family of statistical and combinatorial formula functions, with each instance
 * pairing a function code with a kind byte that picks its branch. The two evaluate overloads
 * switch on that kind, check the operands, and write either a numeric result or an error code into
 * the first operand at args[base]. The numeric work is in static helpers. Most distributions
 * reduce to the regularized incomplete beta (betaCdf) or incomplete gamma (gammaCdf,
 * gammaUpperTail), which rest on logGamma and gammaFunction. The inverses are iterative searches
 * over those functions, seeded with normalQuantile. A factorial table filled at class load serves
 * small integer arguments, and some kinds keep running state in objects cached lazily on the
 * Evaluator.
 */
package com.selnotia.formula;

public class StatFunction extends BuiltinFunc {
	/**
	 * Selects the switch branch in both evaluate overloads. Values 0 to 2 are read by both
	 * overloads, and the overloads treat them differently.
	 */
	byte kind;

	/**
	 * Exact factorials 0! to 100! as doubles. choose, permutations, hypergeometricPmf and
	 * poissonDist read this table only for arguments below 101 and fall back to logGamma for
	 * larger ones.
	 */
	public static double factorials[] = null;

	static {
		// 101 slots, so index 100 is the largest valid index. 100! is about 9.3e157, which still
		// fits in a double without overflow.
		factorials = new double[101];
		factorials[0] = 1.0;
		for (int i=1; i<101; i++)
			factorials[i] = factorials[i-1] * i;
	}

	// registers each function code together with the kind it is evaluated as
	StatFunction() {
		// Every instance gets the same writeFlags value. Kinds 0, 1 and 2 are each bound to two
		// codes (273/270, 278/272 and 274/324), so the overload the caller invokes decides which
		// meaning applies.
		new StatFunction((short) 273, (byte) 0).writeFlags = 4128;
		new StatFunction((short) 278, (byte) 1).writeFlags = 4128;
		new StatFunction((short) 274, (byte) 2).writeFlags = 4128;
		new StatFunction((short) 275, (byte) 3).writeFlags = 4128;
		new StatFunction((short) 280, (byte) 4).writeFlags = 4128;
		new StatFunction((short) 281, (byte) 5).writeFlags = 4128;
		new StatFunction((short) 282, (byte) 6).writeFlags = 4128;
		new StatFunction((short) 286, (byte) 7).writeFlags = 4128;
		new StatFunction((short) 287, (byte) 8).writeFlags = 4128;
		new StatFunction((short) 289, (byte) 9).writeFlags = 4128;
		new StatFunction((short) 290, (byte) 10).writeFlags = 4128;
		new StatFunction((short) 291, (byte) 11).writeFlags = 4128;
		new StatFunction((short) 293, (byte) 12).writeFlags = 4128;
		new StatFunction((short) 294, (byte) 13).writeFlags = 4128;
		new StatFunction((short) 295, (byte) 14).writeFlags = 4128;
		new StatFunction((short) 296, (byte) 15).writeFlags = 4128;
		new StatFunction((short) 297, (byte) 16).writeFlags = 4128;
		new StatFunction((short) 300, (byte) 17).writeFlags = 4128;
		new StatFunction((short) 301, (byte) 18).writeFlags = 4128;
		new StatFunction((short) 332, (byte) 19).writeFlags = 4128;
		new StatFunction((short) 302, (byte) 20).writeFlags = 4128;
		new StatFunction((short) 283, (byte) 21).writeFlags = 4128;
		new StatFunction((short) 284, (byte) 22).writeFlags = 4128;
		new StatFunction((short) 306, (byte) 23).writeFlags = 4128;
		new StatFunction((short) 310, (byte) 24).writeFlags = 4128;
		new StatFunction((short) 316, (byte) 25).writeFlags = 4128;
		new StatFunction((short) 271, (byte) 26).writeFlags = 4128;
		new StatFunction((short) 276, (byte) 27).writeFlags = 4128;
		new StatFunction((short) 299, (byte) 28).writeFlags = 4128;
		new StatFunction((short) 277, (byte) 29).writeFlags = 4128;
		new StatFunction((short) 292, (byte) 30).writeFlags = 4128;
		new StatFunction((short) 270, (byte) 0).writeFlags = 4128;
		new StatFunction((short) 272, (byte) 1).writeFlags = 4128;
		new StatFunction((short) 324, (byte) 2).writeFlags = 4128;
		new StatFunction((short) 497, (byte) 33).writeFlags = 4128;
	}

	/**
	 * Hands the function code to BuiltinFunc and stores the branch selector.
	 */
	StatFunction(short code, byte kind) {
		super(code);
		this.kind = kind;
	}

	/**
	 * Variable-argument overload, used for kinds 0 to 2. Any other kind falls to the default
	 * branch and leaves the operands untouched.
	 */
	@Override
	public void evaluate(Evaluator evaluator, Operand args[], int base, int numargs) {
		switch (kind) {
		case 0: {
			Operand arg0 = args[base];
			if (evaluator.checkArgs(numargs, base)) {
				// The bounds are optional. With 4 arguments only the lower bound is read and the
				// upper bound stays 1. With 3 arguments the unit interval [0, 1] is used.
				double scale = numargs < 4 ? 0.0 : args[base+3].value;
				double scale2 = numargs != 5 ? 1.0 : args[base+4].value;
				double x = arg0.value;
				double p = args[base+1].value;
				double q = args[base+2].value;
				// x must lie inside the closed interval [scale, scale2], for example 0.5 inside
				// [0, 2], which betaCdfScaled maps to 0.25.
				if (p <= 0.0 || q <= 0.0 || scale >= scale2 || x < scale || x > scale2)
					arg0.setError((short) 6);
				else
					arg0.value = betaCdfScaled(x, p, q, scale, scale2);
			}
			break;
		}
		case 1: {
			Operand arg0 = args[base];
			if (!evaluator.checkArgs(numargs, base)) break;
			double scale = numargs < 4 ? 0.0 : args[base+3].value;
			double scale2 = numargs != 5 ? 1.0 : args[base+4].value;
			double x = arg0.value;
			double p = args[base+1].value;
			double q = args[base+2].value;
			// Here the first operand is a probability, so it must lie in (0, 1]. The bounds only
			// rescale the quantile afterwards.
			if (p <= 0.0 || q <= 0.0 || scale >= scale2 || x <= 0.0 || x > 1.0)
				arg0.setError((short) 6);
			else
				arg0.value = betaQuantileScaled(x, p, q, scale, scale2);
			break;
		}
		case 2: {
			// Created once and kept on the evaluator, so its fields carry over from the previous
			// call and are overwritten below before use.
			if (evaluator.argState == null)
				evaluator.argState = new ArgState();
			ArgState state = evaluator.argState;
			state.func = this;
			Operand arg0 = args[base];
			Operand arg1 = args[base+1];
			Operand arg2 = args[base+2];
			// The optional third argument is present only when exactly three arguments were
			// passed. With two, yArg keeps whatever an earlier call left in it.
			state.hasY = numargs == 3;
			if (!arg1.toNumber(evaluator) || (state.hasY && !arg2.toNumber(evaluator))) {
				evaluator.setArgError(numargs, base);
				break;
			}
			state.xArg = arg1.value;
			if (state.hasY) {
				state.yArg = arg2.value;
				// A zero third argument is rejected before evaluateArg runs, so the state is never
				// handed on with that value.
				if (arg2.value == 0.0) {
					arg0.setError((short) 6);
					break;
				}
			}
			evaluator.evaluateArg(state, 1, base);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Fixed-argument overload. The result replaces args[base]. Kinds with a trailing boolean flag
	 * evaluate that flag separately with evaluateCond, and if either step fails they report an
	 * argument error over the full operand count.
	 */
	@Override
	public void evaluate(Evaluator evaluator, Operand args[], int base) {
		switch (kind) {
		case 0: {
			Operand arg0 = args[base];
			Operand arg1 = args[base+1];
			Operand arg2 = args[base+2];
			Operand arg3 = args[base+3];
			if (evaluator.checkArgs(3, base) && arg3.evaluateCond(evaluator, true)) {
				// 2.147483647E09 is Integer.MAX_VALUE, so the int casts below cannot wrap.
				// Successes may not exceed trials, and the probability must lie in [0, 1].
				if (arg0.value < 0.0 || arg0.value > arg1.value || arg1.value > 2.147483647E09 ||
					arg2.value < 0.0 || arg2.value > 1.0)
					arg0.setError((short) 6);
				else
					arg0.value = binomialProbability((int) arg0.value, (int) arg1.value, arg2.value, arg3.value != 0.0);
				break;
			}
			evaluator.setArgError(4, base);
			break;
		}
		case 1: {
			Operand arg0 = args[base];
			Operand arg1 = args[base+1];
			Operand arg2 = args[base+2];
			if (!evaluator.checkArgs(3, base)) break;
			// Operands are trials, success probability and criterion. The probability must be
			// strictly inside (0, 1), and the criterion may be 0 or 1.
			if (arg0.value < 0.0 || arg0.value > 2.147483647E09 || arg1.value <= 0.0 || arg1.value >= 1.0 ||
				arg2.value < 0.0 || arg2.value > 1.0)
				arg0.setError((short) 6);
			else
				arg0.value = binomialQuantile((int) arg0.value, arg1.value, arg2.value);
			break;
		}
		case 2: {
			Operand arg0 = args[base];
			Operand arg1 = args[base+1];
			if (!evaluator.checkArgs(2, base)) break;
			// Degrees of freedom are truncated to a long and must be at least 1. The result is the
			// right-tail probability, not the lower CDF.
			if (arg0.value < 0.0 || arg1.value < 1.0 || arg1.value >= 1E10)
				arg0.setError((short) 6);
			else
				arg0.value = chiSquareDist(arg0.value, (long) arg1.value);
			break;
		}
		case 3: {
			Operand arg0 = args[base];
			Operand arg1 = args[base+1];
			if (!evaluator.checkArgs(2, base)) break;
			// Inverts the right-tail chi-square probability: the probability must lie in [0, 1]
			// and degrees of freedom in [1, 1e10).
			if (arg0.value < 0.0 || arg0.value > 1.0 || arg1.value < 1.0 || arg1.value >= 1E10)
				arg0.setError((short) 6);
			else
				arg0.value = chiSquareInv(arg0.value, (long) arg1.value);
			break;
		}
		case 4: {
			Operand arg0 = args[base];
			Operand arg1 = args[base+1];
			Operand arg2 = args[base+2];
			if (evaluator.checkArgs(2, base) && arg2.evaluateCond(evaluator, true)) {
				// The rate must be positive and x non-negative. The flag chooses the cumulative
				// value over the density.
				if (arg0.value < 0.0 || arg1.value <= 0.0)
					arg0.setError((short) 6);
				else
					arg0.value = exponentialDist(arg0.value, arg1.value, arg2.value != 0.0);
				break;
			}
			evaluator.setArgError(3, base);
			break;
		}
		case 5: {
			Operand arg0 = args[base];
			Operand arg1 = args[base+1];
			Operand arg2 = args[base+2];
			if (!evaluator.checkArgs(3, base)) break;
			// Both degree-of-freedom operands must lie in [1, 1e10] and are truncated to long
			// before fDistCdf.
			if (arg0.value < 0.0 || arg1.value < 1.0 || arg1.value > 1E10 ||
				arg2.value < 1.0 || arg2.value > 1E10)
				arg0.setError((short) 6);
			else
				arg0.value = fDistCdf(arg0.value, (long) arg1.value, (long) arg2.value);
			break;
		}
		case 6: {
			Operand arg0 = args[base];
			Operand arg1 = args[base+1];
			Operand arg2 = args[base+2];
			if (!evaluator.checkArgs(3, base)) break;
			// Same ranges as the previous case, plus the probability must lie in [0, 1].
			if (arg0.value < 0.0 || arg0.value > 1.0 || arg1.value < 1.0 || arg1.value > 1E10 ||
				arg2.value < 1.0 || arg2.value > 1E10)
				arg0.setError((short) 6);
			else
				arg0.value = fDistQuantile(arg0.value, (long) arg1.value, (long) arg2.value);
			break;
		}
		case 7: {
			Operand arg0 = args[base];
			Operand arg1 = args[base+1];
			Operand arg2 = args[base+2];
			Operand arg3 = args[base+3];
			if (evaluator.checkArgs(3, base) && arg3.evaluateCond(evaluator, true)) {
				// The shape (arg1) and scale (arg2) must both be positive.
				if (arg0.value < 0.0 || arg1.value <= 0.0 || arg2.value <= 0.0)
					arg0.setError((short) 6);
				else
					arg0.value = gammaDist(arg0.value, arg1.value, arg2.value, arg3.value != 0.0);
				break;
			}
			evaluator.setArgError(4, base);
			break;
		}
		case 8: {
			Operand arg0 = args[base];
			Operand arg1 = args[base+1];
			Operand arg2 = args[base+2];
			if (!evaluator.checkArgs(3, base)) break;
			// Inverse of the gamma distribution. It is passed as (probability, shape, scale), and
			// logGammaScaled maps it to gammaQuantile with the right-tail probability.
			if (arg0.value < 0.0 || arg0.value > 1.0 || arg1.value <= 0.0 || arg2.value <= 0.0)
				arg0.setError((short) 6);
			else
				arg0.value = logGammaScaled(arg0.value, arg1.value, arg2.value);
			break;
		}
		case 9: {
			Operand arg0 = args[base];
			if (!evaluator.checkArgs(4, base)) break;
			long k = (long) arg0.value;
			long n = (long) args[base+1].value;
			long x = (long) args[base+2].value;
			long m = (long) args[base+3].value;
			// Sample successes k, sample size n, population successes x and population size m. The
			// check enforces max(0, n - m + x) <= k <= min(n, x), so every factorial index in
			// hypergeometricPmf is non-negative.
			if (k >= 0L && k <= n && k <= x && k >= n - m + x && n <= m && x <= m)
				arg0.value = hypergeometricPmf(k, n, x, m);
			else
				arg0.setError((short) 6);
			break;
		}
		case 10: {
			Operand arg0 = args[base];
			Operand arg1 = args[base+1];
			Operand arg2 = args[base+2];
			if (!evaluator.checkArgs(3, base)) break;
			// Only x and the spread must be positive. The mean may take any value.
			if (arg0.value <= 0.0 || arg2.value <= 0.0)
				arg0.setError((short) 6);
			else
				arg0.value = lognormalCdf(arg0.value, arg1.value, arg2.value);
			break;
		}
		case 11: {
			Operand arg0 = args[base];
			Operand arg1 = args[base+1];
			Operand arg2 = args[base+2];
			if (!evaluator.checkArgs(3, base)) break;
			// The probability must lie in [0, 1], and normalQuantile turns the endpoints into huge
			// finite values.
			if (arg0.value < 0.0 || arg0.value > 1.0 || arg2.value <= 0.0)
				arg0.setError((short) 6);
			else
				arg0.value = lognormalQuantile(arg0.value, arg1.value, arg2.value);
			break;
		}
		case 12: {
			Operand arg0 = args[base];
			Operand arg1 = args[base+1];
			Operand arg2 = args[base+2];
			Operand arg3 = args[base+3];
			if (evaluator.checkArgs(3, base) && arg3.evaluateCond(evaluator, true)) {
				// Only the standard deviation is checked. Any x and any mean are accepted.
				if (arg2.value <= 0.0)
					arg0.setError((short) 6);
				else
					arg0.value = normalDist(arg0.value, arg1.value, arg2.value, arg3.value != 0.0);
				break;
			}
			evaluator.setArgError(4, base);
			break;
		}
		case 13: {
			Operand arg0 = args[base];
			// No range check: normalCdf clamps extreme inputs to 0 or 1 itself.
			if (arg0.toNumber(evaluator))
				arg0.value = normalCdf(arg0.value);
			break;
		}
		case 14: {
			Operand arg0 = args[base];
			Operand arg1 = args[base+1];
			Operand arg2 = args[base+2];
			if (!evaluator.checkArgs(3, base)) break;
			// Scaled normal quantile: a probability in [0, 1] and a positive standard deviation.
			if (arg0.value < 0.0 || arg0.value > 1.0 || arg2.value <= 0.0)
				arg0.setError((short) 6);
			else
				arg0.value = normalQuantileScaled(arg0.value, arg1.value, arg2.value);
			break;
		}
		case 15: {
			Operand arg0 = args[base];
			if (!arg0.toNumber(evaluator)) break;
			// Standard normal quantile. For example 0.975 gives about 1.96.
			if (arg0.value < 0.0 || arg0.value > 1.0)
				arg0.setError((short) 6);
			else
				arg0.value = normalQuantile(arg0.value);
			break;
		}
		case 16: {
			Operand arg0 = args[base];
			Operand arg1 = args[base+1];
			Operand arg2 = args[base+2];
			if (!evaluator.checkArgs(3, base)) break;
			// Standardizes x with a positive standard deviation, so (x - mean) / sd never divides
			// by zero.
			if (arg2.value <= 0.0)
				arg0.setError((short) 6);
			else
				arg0.value = zScore(arg0.value, arg1.value, arg2.value);
			break;
		}
		case 17: {
			Operand arg0 = args[base];
			Operand arg1 = args[base+1];
			Operand arg2 = args[base+2];
			if (evaluator.checkArgs(2, base) && arg2.evaluateCond(evaluator, true)) {
				// 9.223372036854776E18 is Long.MAX_VALUE, so the long cast of x holds. The mean
				// may be 0, and then the cumulative branch of poissonDist returns 1.
				if (arg0.value < 0.0 || arg1.value < 0.0 || arg0.value > 9.223372036854776E18)
					arg0.setError((short) 6);
				else
					arg0.value = poissonDist((long) arg0.value, arg1.value, arg2.value != 0.0);
				break;
			}
			evaluator.setArgError(3, base);
			break;
		}
		case 18: {
			Operand arg0 = args[base];
			if (!evaluator.checkArgs(3, base)) break;
			long df = (long) args[base+1].value;
			int tails = (int) args[base+2].value;
			// Value, degrees of freedom and tails, where tails must be 1 or 2. The result is the
			// Student t tail probability at the value, multiplied by the number of tails.
			if (arg0.value < 0.0 || df < 1L || tails < 1 || tails > 2)
				arg0.setError((short) 6);
			else
				arg0.value = poissonWeighted(arg0.value, df, tails);
			break;
		}
		case 19: {
			Operand arg0 = args[base];
			if (!evaluator.checkArgs(2, base)) break;
			long df = (long) args[base+1].value;
			// Returns the two-tailed t critical value for the given probability. Degrees of
			// freedom are truncated to long and must be at least 1.
			if (arg0.value < 0.0 || arg0.value > 1.0 || df < 1L)
				arg0.setError((short) 6);
			else
				arg0.value = chiSquareTail(arg0.value, df);
			break;
		}
		case 20: {
			Operand arg0 = args[base];
			Operand arg1 = args[base+1];
			Operand arg2 = args[base+2];
			Operand arg3 = args[base+3];
			if (evaluator.checkArgs(3, base) && arg3.evaluateCond(evaluator, true)) {
				if (arg0.value < 0.0 || arg1.value <= 0.0 || arg2.value <= 0.0)
					arg0.setError((short) 6);
				else
					arg0.value = weibullDist(arg0.value, arg1.value, arg2.value, arg3.value != 0.0);
				break;
			}
			evaluator.setArgError(4, base);
			break;
		}
		case 21: {
			Operand arg0 = args[base];
			if (!arg0.toNumber(evaluator)) break;
			// The open interval (-1, 1) keeps the logarithm in fisherZ finite. For example 0.5
			// gives 0.5 * ln 3, about 0.549.
			if (arg0.value <= -1.0 || arg0.value >= 1.0)
				arg0.setError((short) 6);
			else
				arg0.value = fisherZ(arg0.value);
			break;
		}
		case 22: {
			Operand arg0 = args[base];
			if (arg0.toNumber(evaluator))
				arg0.value = tanh(arg0.value);
			break;
		}
		case 23: {
			// Cached on the evaluator and refilled by collect on every call. Errors already set on
			// arg0 take precedence over errors collected in the state.
			if (evaluator.countState == null)
				evaluator.countState = new CountState();
			CountState state = evaluator.countState;
			state.collect(evaluator, args, base);
			Operand arg0 = args[base];
			if (arg0.isError()) break;
			if (state.error != 0) {
				arg0.setError(state.error);
				break;
			}
			if (state.count <= 0) {
				arg0.setError((short) 2);
				break;
			}
			// Degrees of freedom come from the table shape. A 2 x 3 range gives (2 - 1) * (3 - 1)
			// = 2, a single row of 4 gives 3, and a single column of 4 also gives 3. A 1 x 1 range
			// gives 0 and is rejected just below.
			long df = state.rows > 1 && state.cols > 1 ? (state.rows - 1) * (state.cols - 1) :
				state.rows == 1 ? state.cols - 1 : state.rows - 1;
			if (df < 1L)
				arg0.setError((short) 7);
			else
				arg0.setValue(chiSquareDist(state.total, df));
			break;
		}
		case 24: {
			// The same SummaryState serves both ranges, so each count is read right after its own
			// evaluateArg call, before the next call can change it.
			if (evaluator.summaryState == null)
				evaluator.summaryState = new SummaryState(true, true);
			SummaryState summary = evaluator.summaryState;
			Operand arg0 = args[base];
			Operand arg1 = args[base+1];
			evaluator.evaluateArg(summary, 1, base);
			if (arg0.isError()) break;
			int n1 = summary.count;
			evaluator.evaluateArg(summary, 1, base+1);
			if (arg1.isError())
				evaluator.setArgError(2, base);
			else {
				int n2 = summary.count;
				if (!arg0.isError() && !arg1.isError()) {
					double s1 = arg0.value;
					double s2 = arg1.value;
					if (s1 == 0.0 || s2 == 0.0)
						arg0.setError((short) 2);
					else {
						double ratio;
						long df1, df2;
						// The larger value always goes in the numerator, with its own count minus
						// one as the first degrees of freedom. fDistCdf therefore returns the
						// upper tail, and doubling it gives a two-sided probability.
						if (s1 > s2) {
							ratio = s1 / s2;
							df1 = n1 - 1;
							df2 = n2 - 1;
						}
						else {
							ratio = s2 / s1;
							df1 = n2 - 1;
							df2 = n1 - 1;
						}
						arg0.setValue(2.0 * fDistCdf(ratio, df1, df2));
						// A doubled tail above 1 is reflected back into [0, 1]. For example 1.2
						// becomes 0.8.
						if (arg0.value > 1.0)
							arg0.value = 2.0 - arg0.value;
					}
				}
			}
			break;
		}
		case 25: {
			if (evaluator.momentState == null)
				evaluator.momentState = new MomentState();
			MomentState state = evaluator.momentState;
			if (evaluator.summaryState == null)
				evaluator.summaryState = new SummaryState(true, true);
			SummaryState summary = evaluator.summaryState;
			Operand arg0 = args[base];
			Operand arg1 = args[base+1];
			Operand arg2 = args[base+2];
			Operand arg3 = args[base+3];
			// Tails and mode are evaluated first. Tails must be 1 or 2, and mode 1, 2 or 3 selects
			// paired, pooled-variance or separate-variance handling.
			if (!arg2.evaluateIndex(evaluator) || !arg3.evaluateIndex(evaluator))
				evaluator.setArgError(4, base);
			else {
				long tails = (long) arg2.value;
				int mode = (int) arg3.value;
				if (tails != 1L && tails != 2L || mode < 1 || mode > 3) {
					arg0.setError((short) 6);
					break;
				}
				if (mode == 1) {
					// paired samples
					state.collect(evaluator, args, base);
					if (!arg0.isError()) {
						// Covariance of the pairs from the running sums, with divisor n - 1 to
						// match the sample variances below.
						double cov = (state.sumXY - state.sumX * state.sumY / state.count) / (state.count - 1);
						// Standard error of the mean difference: the square root of (var x + var y
						// - 2 cov) / n. The t statistic is the absolute mean difference over this,
						// with n - 1 degrees of freedom.
						double se = Math.sqrt(((state.count * state.sumXSq - state.sumX * state.sumX) /
							((double) state.count * (state.count - 1)) +
							(state.count * state.sumYSq - state.sumY * state.sumY) /
							((double) state.count * (state.count - 1)) - 2.0 * cov) / state.count);
						arg0.setValue(poissonWeighted(Math.abs((state.sumX / state.count - state.sumY / state.count) / se),
							state.count - 1, tails));
					}
					break;
				}
				evaluator.evaluateArg(summary, 1, base);
				// Sums and count are copied out before the second evaluateArg reuses the same
				// SummaryState.
				double sum1 = summary.sum;
				double sumsq1 = summary.sumSquares;
				int nx = summary.count;
				evaluator.evaluateArg(summary, 1, base+1);
				double sum2 = summary.sum;
				double sumsq2 = summary.sumSquares;
				int ny = summary.count;
				if (!arg0.isError() && !arg1.isError()) {
					if (mode == 2) {
						// two samples, equal variance
						arg0.setValue(poissonWeighted(Math.abs((sum1 / nx - sum2 / ny) / Math.sqrt((sumsq1 - sum1 * sum1 / nx
							+ (sumsq2 - sum2 * sum2 / ny)) / (nx + ny - 2.0) * (1.0 / nx + 1.0 / ny))), nx + ny - 2, tails));
						break;
					}
					// two samples, unequal variance
					double varx = (nx * sumsq1 - sum1 * sum1) / ((double) nx * (nx - 1));
					double vary = (ny * sumsq2 - sum2 * sum2) / ((double) ny * (ny - 1));
					double sv = varx / nx + vary / ny;
					double t = Math.abs((sum1 / nx - sum2 / ny) / Math.sqrt(sv));
					// Welch-Satterthwaite degrees of freedom. They are usually not whole numbers.
					double df = sv * sv / (varx / nx * (varx / nx) / (nx - 1) + vary / ny * (vary / ny) / (ny - 1));
					// Calls betaCdf directly instead of poissonWeighted, whose degrees of freedom
					// are a long. 0.5 * I(df/2, 1/2, df/(df+t^2)) is the one-tailed t probability,
					// multiplied by the tail count.
					arg0.setValue(0.5 * betaCdf(0.5 * df, 0.5, df / (df + t * t)) * tails);
					break;
				}
				evaluator.setArgError(4, base);
			}
			break;
		}
		case 26: {
			Operand arg0 = args[base];
			if (arg0.toNumber(evaluator)) {
				// logGamma is only reached for strictly positive arguments.
				if (arg0.value <= 0.0)
					arg0.setError((short) 6);
				else
					arg0.value = logGamma(arg0.value);
			}
			break;
		}
		case 27: {
			Operand arg0 = args[base];
			Operand arg1 = args[base+1];
			if (!evaluator.checkArgs(2, base)) break;
			// n >= k >= 0, and n no larger than Integer.MAX_VALUE, so choose gets valid
			// non-negative int arguments. For example (5, 2) gives 10.
			if (arg0.value < arg1.value || arg1.value < 0.0 || arg0.value > 2.147483647E09)
				arg0.setError((short) 6);
			else
				arg0.value = choose((int) arg0.value, (int) arg1.value);
			break;
		}
		case 28: {
			Operand arg0 = args[base];
			Operand arg1 = args[base+1];
			if (!evaluator.checkArgs(2, base)) break;
			// Same ranges as the previous case, and permutations(5, 2) gives 20.
			if (arg0.value < arg1.value || arg1.value < 0.0 || arg0.value > 2.147483647E09)
				arg0.setError((short) 6);
			else
				arg0.value = permutations((int) arg0.value, (int) arg1.value);
			break;
		}
		case 29: {
			Operand arg0 = args[base];
			Operand arg1 = args[base+1];
			Operand arg2 = args[base+2];
			if (!evaluator.checkArgs(3, base)) break;
			// Alpha must be strictly between 0 and 1, and the sample size is floored, so 50.7 is
			// used as 50.
			if (arg0.value <= 0.0 || arg0.value >= 1.0 || arg1.value <= 0.0 || arg2.value < 1.0)
				arg0.setError((short) 6);
			else
				arg0.value = confidenceMargin(arg0.value, arg1.value, Math.floor(arg2.value));
			break;
		}
		case 30: {
			if (!evaluator.checkArgs(3, base)) break;
			Operand arg0 = args[base];
			double failures = arg0.value;
			// The second and third values are reached through next() links from the first operand,
			// not through args[base+1] and args[base+2].
			Operand next = arg0.next();
			double successes = next.value;
			double prob = next.next().value;
			if (failures < 0.0 || successes <= 0.0 || prob <= 0.0 || prob >= 1.0)
				arg0.setError((short) 6);
			else
				arg0.value = negativeBinomialPmf(failures, successes, prob);
			break;
		}
		case 33: {
			Operand arg0 = args[base];
			Operand arg1 = args[base+1];
			if (!evaluator.checkArgs(2, base)) break;
			// Combinations with repetition: choose(n + k - 1, n - 1). For example n = 4 and k = 2
			// give choose(5, 3) = 10. When n is 0 the check forces k to 0 too, and the result is
			// 1.
			if (arg0.value < arg1.value || arg1.value < 0.0 || arg0.value + arg1.value - 1.0 > 2.147483647E09)
				arg0.setError((short) 6);
			else
				arg0.value = (int) arg0.value == 0 ? 1.0 : choose((int) arg0.value + (int) arg1.value - 1, (int) arg0.value - 1);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Maps x from [scale, scale2] onto [0, 1] before calling betaCdf. For example x = 3 with
	 * bounds 2 and 6 becomes 0.25. The default bounds skip the division.
	 */
	public static double betaCdfScaled(double x,
			double alpha,
			double beta,
			double scale,
			double scale2) {
		if ( (scale != 0.0) || (scale2 != 1.0))
			x = (x - scale) / (scale2 - scale);
		return betaCdf(alpha, beta, x);
	}

	/**
	 * Finds the quantile on [0, 1] first and then stretches it linearly back into [scale, scale2].
	 */
	public static double betaQuantileScaled(double prob,
			double alpha,
			double beta,
			double scale,
			double scale2) {
		double x = betaQuantile(alpha, beta, prob);
		if ( (scale != 0.0) || (scale2 != 1.0))
			x = x * (scale2 - scale) + scale;
		return x;
	}

	/**
	 * The non-cumulative branch is C(n, k) p^k (1-p)^(n-k). For example n = 4, k = 2, p = 0.5
	 * gives 6 * 0.0625 = 0.375.
	 */
	public static double binomialProbability(int nsucc,
			int ntrials,
			double prob,
			boolean cumulative) {
		if (cumulative)
			return binomialCdfTerm(nsucc, ntrials, prob);
		return choose(ntrials, nsucc) * Math.pow(prob, nsucc) *
				Math.pow(1.0 - prob, ntrials - nsucc);
	}

	/**
	 * Right-tail chi-square probability, Q(df/2, x/2). At x = 0 gammaUpperTail returns 1.
	 */
	public static double chiSquareDist(double x, long df) {
		return gammaUpperTail(df / 2.0, x / 2.0);
	}

	/**
	 * Inverts the right tail. gammaQuantile solves Q(df/2, y) = prob, and the chi-square value is
	 * 2y.
	 */
	public static double chiSquareInv(double prob, long df) {
		return 2.0 * gammaQuantile(0.5 * df, prob);
	}

	/**
	 * Below 101 it uses exact table factorials, otherwise a difference of log gammas. The caller
	 * must ensure 0 <= n <= m.
	 */
	public static double choose(int m, int n) {
		if (m < 101)
			return factorials[m] / (factorials[n] * factorials[m - n]);
		return Math.exp(logGamma(m + 1.0) - (logGamma(n + 1.0) + logGamma(m + 1.0 - n)));
	}

	public static double confidenceMargin(double alpha, double sigma, double n) {
		// z at 1 - alpha/2 times sigma over root n. For example alpha 0.05, sigma 2.5 and n 50
		// give about 1.96 * 2.5 / 7.071, which is about 0.693.
		return normalQuantile(1.0 - alpha / 2.0) * sigma / Math.sqrt(n);
	}

	// smallest number of successes whose cumulative binomial probability reaches alpha
	public static double binomialQuantile(int m, double p, double alpha) {
		// Bracket [floorlimit, ceillimit] with the CDF values known at each end. It starts at the
		// whole range 0 to m with CDF values 0 and 1.
		double floorlimit = 0.0;
		double floorP = 0.0;
		double ceillimit = m;
		double ceilP = 1.0;
		// Initial guess alpha * m, truncated. For m = 10 and alpha = 0.5 the search starts at 5
		// successes.
		double result = (int) (alpha * m);
		for (int count = 0; count < 100; count++) {
			double cdf = binomialCdfTerm((int) result, m, p);
			// A small relative tolerance below alpha stops rounding in the CDF from rejecting a
			// count that exactly reaches alpha.
			if (cdf < 0.999999999999995 * alpha) {
				if (result >= ceillimit - 1.0)
					return ceillimit;
				// Interpolates linearly between the current point and the upper bracket, but
				// always advances by at least one count.
				double next = (int) (result + (alpha - cdf) / (ceilP - cdf) * (ceillimit - result));
				floorlimit = result;
				result = result >= next ? result + 1.0 : next;
				floorP = cdf;
			}
			else {
				// A CDF equal to alpha is accepted at once. If the lower bracket is adjacent, this
				// count is the smallest one reaching alpha.
				if (!(cdf > alpha))
					return result;
				if (result <= floorlimit + 1.0)
					return result;
				double next = (int) (result + (alpha - cdf) / (floorP - cdf) * (floorlimit - result));
				ceillimit = result;
				result = next <= floorlimit ? floorlimit + 1.0 : next;
				ceilP = cdf;
			}
		}
		// NaN signals that 100 interpolation steps did not settle on a count.
		return Double.NaN;
	}

	public static double negativeBinomialPmf(double fail,
			double x, double p) {
		// Computes Gamma(f+x) / (Gamma(x) Gamma(f+1)) p^x (1-p)^f in logs, so large counts do not
		// overflow, and non-integer counts are accepted.
		double logP = logGamma(fail + x) - (logGamma(x) + logGamma(fail + 1.0));
		logP += (Math.log(p) * x) + (Math.log(1.0 - p) * fail);
		return Math.exp(logP);
	}

	public static double exponentialDist(double  x, double lambda, boolean cdfFlag) {
		// Density lambda e^(-lambda x) or CDF 1 - e^(-lambda x). For example lambda 2 and x 0.5
		// give a CDF of 1 - e^-1, about 0.632.
		double ee = Math.exp(-lambda * x);
		if (!cdfFlag)
			return lambda * ee;
		return 1.0 - ee;
	}

	public static double fDistCdf(double x, long m1, long m2) {
		double d1 = m1;
		double d2 = m2;
		// Right-tail F probability written as I(d2/(d2 + d1 x); d2/2, d1/2), the complement of the
		// lower CDF. At x = 0 the argument is 1 and the result is 1.
		return betaCdf(0.5 * d2, 0.5 * d1, d2 / (d2 + d1 * x));
	}

	public static double fDistQuantile(double p, long r1, long r2) {
		double d1 = r1;
		double d2 = r2;
		double val;
		// Picks whichever beta parameterization puts the target on the better-conditioned side. If
		// the right tail at the midpoint is at most p and p >= 0.001, it solves for x = d1F/(d1F +
		// d2), otherwise for x = d2/(d2 + d1F). Each branch then rearranges x back into F.
		if (!(betaCdf(0.5 * d2, 0.5 * d1, 0.5) > p) && !(p < 0.001)) {
			double x = betaQuantile(0.5 * d1, 0.5 * d2, 1.0 - p);
			val = d2 * x / (d1 * (1.0 - x));
		}
		else {
			double x = betaQuantile(0.5 * d2, 0.5 * d1, p);
			val = (d2 - d2 * x) / (d1 * x);
		}
		return val;
	}

	public static double fisherZ(double cx) {
		// Equivalent to atanh. For cx = 0.5 this is 0.5 * ln 3, about 0.549.
		return 0.5 * Math.log((1.0 + cx) / (1.0 - cx));
	}

	public static double tanh(double cx) {
		// Uses tanh(c) = (e^2c - 1)/(e^2c + 1). For example c = 0 gives 0.
		cx = Math.exp(2.0 * cx);
		return (cx - 1.0) / (cx + 1.0);
	}

	public static double gammaDist(double x, double alpha, double beta, boolean cumulative) {
		// The cumulative branch scales x by beta to call the standard gamma CDF. The density is
		// evaluated in logs as x^(a-1) e^(-x/b) / (b^a Gamma(a)).
		if (cumulative)
			return gammaCdf(alpha, x / beta);
		if (x == 0.0)
			return 0.0;
		return Math.exp(Math.log(x) * (alpha - 1.0) + -x / beta -
				(Math.log(beta) * alpha + logGamma(alpha)));
	}

	public static double logGammaScaled(double alpha, double beta, double gamma) {
		// Despite the name, returns an inverse gamma CDF. gammaQuantile inverts the right tail, so
		// the lower-tail probability alpha is passed as 1 - alpha, and the result is scaled by
		// gamma.
		return gammaQuantile(beta, 1.0 - alpha) * gamma;
	}

	public static double logGamma(double x) {
		// Below 13 it uses the recurrence Gamma(x+1) = x Gamma(x). For x = 4.5 the first loop
		// collects 3.5 * 2.5 = 8.75 and leaves 2.5, so lnGamma(4.5) = ln 8.75 + lnGamma(2.5).
		if (x < 13.0) {
			// shift the argument into [2, 3) and use a rational approximation there
			double result = 1.0;
			double shift = 0.0;
			double num = x;
			while (num >= 3.0) {
				shift -= 1.0;
				num = x + shift;
				result *= num;
			}
			// For arguments below 2 the recurrence runs upward, dividing instead. For x = 0.5,
			// result becomes 1 / (0.5 * 1.5) and num reaches 2.5.
			for (; num < 2.0; num = x + shift) {
				result /= num;
				shift += 1.0;
			}
			if (num == 2.0)
				return Math.log(result);
			// z is the reduced argument minus 2, in [0, 1). The rational term approximates
			// lnGamma(2 + z), which is 0 at z = 0, matching the exact return just above.
			double z = x + (shift - 2.0);
			return Math.log(result) + z * (((((-1378.2515256912086 * z + -38801.631513463784) * z + -331612.9927388712)
					* z + -1.162370974927623E06) * z + -1.7217370082083966E06) * z + -853555.6642457654) / ((((((z
					+ -351.81570143652345) * z + -17064.210665188115) * z + -220528.59055385445) * z
					+ -1.1393344436798252E06) * z + -2.5325230717758294E06) * z + -2.0188914143353277E06);
		}
		// Above this bound the result would not be finite, so infinity is returned directly.
		if (x > 2.556348E305)
			return Double.POSITIVE_INFINITY;
		// Stirling series
		double result = (x - 0.5) * Math.log(x) - x + 0.9189385332046728;
		// Beyond 1e8 the series corrections are too small to change the double result.
		if (x > 1E08)
			return result;
		double x2i = 1.0 / (x * x);
		double value;
		// From 1000 upward a shorter correction polynomial in 1/x^2 suffices, and below that the
		// longer one is used.
		if (x >= 1000.0) {
			value = result + ((0.0007936507936507937 * x2i - 0.002777777777777778) * x2i + 0.08333333333333333) / x;
		}
		else {
			value = result + ((((0.0008116141674705085 * x2i + -0.0005950619042843014) * x2i + 0.0007936503404577169) * x2i
					+ -0.002777777777300997) * x2i + 0.08333333333333319) / x;
		}
		return value;
	}

	public static double hypergeometricPmf(long nn,
			long m1,
			long nw,
			long N) {
		if (N < 101L) { // calculate using factorial values
			return factorials[(int) nw] / (factorials[(int) nn] * factorials[(int) nw - (int) nn])
					* (factorials[(int) N - (int) nw] / (factorials[(int) m1 - (int) nn]
					* factorials[(int) N - (int) nw - ((int) m1 - (int) nn)]))
					/ (factorials[(int) N] / (factorials[(int) m1] * factorials[(int) N - (int) m1]));
		}
		return Math.exp(logGamma(nw + 1.0) - (logGamma(nn + 1.0) + logGamma(nw + 1.0 - nn))
				+ (logGamma(N - nw + 1.0) - (logGamma(m1 - nn + 1.0) + logGamma(N - nw + 1.0 - (m1 - nn))))
				- (logGamma(N + 1.0) - (logGamma(m1 + 1.0) + logGamma(N + 1.0 - m1))));
	}

	public static double lognormalQuantile(double prob, double mean, double sigma) {
		return Math.exp(mean + sigma * normalQuantile(prob));
	}

	public static double lognormalCdf(double x, double mean, double sigma) {
		return normalCdf( (Math.log(x) - mean) / sigma);
	}

	public static double normalDist(
			double x,
			double mean,
			double sigma,
			boolean cumulative) {
		if (cumulative) {
			return normalCdf((x - mean) / sigma);
		}
		else {
			double shift = (x - mean) / sigma;
			return Math.exp(-0.5 * shift * shift) / (sigma * 2.5066282746310007);
		}
	}

	public static double normalQuantileScaled(
			double prob,
			double mean,
			double sigma) {
		return (normalQuantile(prob) * sigma + mean);
	}

	public static double normalCdf(double x) {
		// Scales by 1/sqrt(2) so the erf and erfc approximations apply. Below |z| = 1 the result
		// is 0.5 + 0.5 erf(z).
		double z = x * 0.7071067811865476;
		double zabs = Math.abs(z);
		if (zabs < 1.0) {
			double z2 = z * z;
			return 0.5 + 0.5 * (z * ((((9.604973739870516 * z2 + 90.02601972038427) * z2 + 2232.005345946843) * z2
					+ 7003.325141128051) * z2 + 55592.30130103949) / (((((z2 + 33.56171416475031) * z2
					+ 521.3579497801527) * z2 + 4594.323829709801) * z2 + 22629.000061389095) * z2 + 49267.39426086359));
		}
		// exp(-z^2) must not underflow. Positive z above 8.5 and negative z with |z| above about
		// 26.6 skip straight to the clamped 0 or 1 below.
		double exponent = zabs * -zabs;
		if (exponent >= -709.782712893384 && z <= 8.5) {
			double expntl = Math.exp(exponent);
			double num;
			double den;
			// Two rational erfc approximations in |z|: one below 8 and one for the far tail. p is
			// half the complementary error function, the lower-tail probability for z < 0.
			if (zabs < 8.0) {
				num = (((((((2.461969814735305e-10 * zabs + 0.5641895648310689) * zabs + 7.463210564422699) * zabs
						+ 48.63719709856814) * zabs + 196.5208329560771) * zabs + 526.4451949954773) * zabs
						+ 934.5285271719576) * zabs + 1027.5518868951572) * zabs + 557.5353353693994;
				den = (((((((zabs + 13.228195115474499) * zabs + 86.70721408859897) * zabs + 354.9377788878199) * zabs
						+ 975.7085017432055) * zabs + 1823.9091668790973) * zabs + 2246.3376081871097) * zabs
						+ 1656.6630919416134) * zabs + 557.5353408177277;
			}
			else {
				num = ((((0.5641895835477551 * zabs + 1.275366707599781) * zabs + 5.019050422511805) * zabs + 6.160210979930536)
						* zabs + 7.4097426995044895) * zabs + 2.9788666537210022;
				den = (((((zabs + 2.2605286322011726) * zabs + 9.396035249380015) * zabs + 12.048953980809666) * zabs
						+ 17.08144507475659) * zabs + 9.608968090632859) * zabs + 3.369076451000815;
			}
			double p = 0.5 * expntl * num / den;
			if (z > 0.0)
				p = 1.0 - p;
			if (p >= 0.0 && p <= 1.0)
				return p;
		}
		return z <= 0.0 ? 0.0 : 1.0;
	}

	public static double normalQuantile(double normal) {
		// Works on the lower tail, where the result is negative. Probabilities above 1 - e^-2 are
		// reflected to their complement, and the sign flip is then skipped.
		boolean negate = true;
		double p = normal;
		// Probabilities at or beyond 0 and 1 map to huge finite values, not to infinities.
		if (p <= 0.0)
			return -1.7976931348623153E308;
		if (p >= 1.0)
			return 1.7976931348623153E308;
		if (p > 0.8646647167633873) {
			p = 1.0 - p;
			negate = false;
		}
		// The central band (e^-2, 1 - e^-2) uses a rational function in q = p - 0.5 scaled by
		// sqrt(2 pi).
		if (p > 0.1353352832366127) {
			// central region
			double q = p - 0.5;
			double q2 = q * q;
			return 2.5066282746310007 * (q + q * (q2 * ((((-59.96335010141079 * q2 + 98.00107541859997) * q2
					+ -56.67628574690703) * q2 + 13.931260938727968) * q2 + -1.2391658386738125)) / ((((((((q2
					+ 1.9544885833814176) * q2 + 4.676279128988815) * q2 + 86.36024213908905) * q2 + -225.46268785411937)
					* q2 + 200.26021238006066) * q2 + -82.03722561683334) * q2 + 15.90562251262117) * q2
					+ -1.1833162112133));
		}
		// tail region
		double y = Math.sqrt(-2.0 * Math.log(p));
		double x = y - Math.log(y) / y;
		double z1 = 1.0 / y;
		double u;
		double v;
		// y below 8 and y of 8 and above use separate rational corrections in 1/y.
		if (y < 8.0) {
			u = (((((((4.0554489230596245 * z1 + 31.525109459989388) * z1 + 57.16281922464213) * z1 + 44.08050738932008)
					* z1 + 14.684956192885803) * z1 + 2.1866330685079025) * z1 + -0.1402560791713545) * z1
					+ -0.03504246268278482) * z1 + -0.0008574567851546854;
			v = (((((((z1 + 15.779988325646675) * z1 + 45.39076351288792) * z1 + 41.3172038254672) * z1
					+ 15.04253856929075) * z1 + 2.504649462083094) * z1 + -0.14218292285478779) * z1
					+ -0.03808064076915783) * z1 + -0.0009332594808954574;
		}
		else {
			u = (((((((3.2377489177694603 * z1 + 6.915228890689842) * z1 + 3.9388102529247444) * z1
					+ 1.3330346081580755) * z1 + 0.20148538954917908) * z1 + 0.012371663481782003) * z1
					+ 0.00030158155350823543) * z1 + 2.6580697468673755e-06) * z1 + 6.239745391849833e-09;
			v = (((((((z1 + 6.02427039364742) * z1 + 3.6798356385616087) * z1 + 1.3770209948908132) * z1
					+ 0.21623699359449663) * z1 + 0.013420400608854318) * z1 + 0.00032801446468212774) * z1
					+ 2.8924786474538068e-06) * z1 + 6.790194080099813e-09;
		}
		double result = x - z1 * u / v;
		if (negate)
			result = -result;
		return result;
	}

	public static double permutations(int m, int n) {
		// m!/(m-n)! from the table when m is below 101, otherwise through log gammas. The caller
		// keeps n <= m.
		if (m < 101)
			return factorials[m] / factorials[m - n];
		return Math.exp(logGamma(m + 1.0) - logGamma(m + 1.0 - n));
	}

	public static double poissonDist(long x, double lambda, boolean cumulative) {
		// The density lambda^x e^(-lambda) / x! uses the table below 101, otherwise logs to avoid
		// overflow.
		if (!cumulative) {
			if (x < 101L)
				return Math.pow(lambda, x) * Math.exp(-lambda) / factorials[(int) x];
			// use gamma alternative
			return Math.exp(Math.log(lambda) * x + -lambda - logGamma(x + 1L));
		}
		// The cumulative P(X <= x) equals the right-tail regularized gamma Q(x + 1, lambda). For x
		// = 0 and lambda = 1 this is e^-1, about 0.368.
		return gammaUpperTail((double) (x + 1L), lambda);
	}

	public static double zScore(double x, double mu,
			double sigma) {
		return (x - mu) / sigma;
	}

	/**
	 * Student t lower tail at -x with kv degrees of freedom, times d. With d = 2 this is the
	 * two-tailed probability. Degrees of freedom are capped at 1e7 to bound the series in tCdf.
	 */
	public static double poissonWeighted(double x, long kv, long d) {
		if (kv > 10000000L)
			kv = 10000000L;
		return tCdf(kv, -x) * d;
	}

	/**
	 * The positive t value whose two-tailed probability is x, from the lower-tail quantile at x/2
	 * with its sign flipped. Degrees of freedom are capped at 1e8.
	 */
	public static double chiSquareTail(double x, long kv) {
		if (kv > 100000000L)
			kv = 100000000L;
		return -tQuantile(kv, x / 2.0);
	}

	public static double weibullDist(double x, double alpha, double beta,
			boolean cumulative) {
		if (cumulative) {
			// CDF 1 - exp(-(x/beta)^alpha). The density multiplies by alpha x^(alpha-1) /
			// beta^alpha.
			return 1.0 - Math.exp(-Math.pow(x / beta, alpha));
		}
		else {
			return alpha * Math.pow(x, alpha - 1.0) * Math.exp(-Math.pow(x / beta, alpha)) /
					Math.pow(beta, alpha);
		}
	}

	/**
	 * NaN and positive infinity pass through. For |cx| above 33 it uses Stirling, and otherwise
	 * reduces the argument into [2, 3) with the same recurrence as logGamma.
	 */
	public static double gammaFunction(double cx) {
		int sign = 1;
		if (Double.isNaN(cx))
			return cx;
		if (cx >= Double.POSITIVE_INFINITY)
			return cx;
		if (cx <= Double.NEGATIVE_INFINITY)
			return Double.NaN;
		if (Math.abs(cx) > 33.0)
			return sign * gammaStirling(cx);
		// reduce the argument into [2, 3)
		double result = 1.0;
		while (cx >= 3.0) {
			cx -= 1.0;
			result *= cx;
		}
		for (; cx < 2.0; cx += 1.0) {
			// Near zero Gamma(x) is about 1/(x(1 + gamma_E x)), with the Euler-Mascheroni
			// constant. Exactly 0 returns NaN.
			if (cx < 1e-09) {
				if (cx == 0.0)
					return Double.NaN;
				return result / ((1.0 + 0.5772156649015329 * cx) * cx);
			}
			result /= cx;
		}
		if (cx == 2.0)
			return result;
		// A rational approximation in t = cx - 2 gives Gamma(2 + t). It equals 1 at t = 0,
		// matching the exact return above.
		double t = cx - 2.0;
		return result * ((((((0.00016011952247675185 * t + 0.0011913514700658638) * t + 0.010421379756176158) * t
				+ 0.04763678004571372) * t + 0.20744822764843598) * t + 0.4942148268014971) * t + 1.0)
				/ (((((((-2.3158187332412014e-05 * t + 0.0005396055804933034) * t + -0.004456419138517973) * t
				+ 0.011813978522206043) * t + 0.035823639860549865) * t + -0.23459179571824335) * t
				+ 0.0714304917030273) * t + 1.0);
	}

	// Stirling's formula for large arguments
	private static double gammaStirling(double x) {
		// Gamma(x) is about sqrt(2 pi) x^(x-0.5) e^(-x) times a short correction series in 1/x.
		double w = 1.0 / x;
		double series = 1.0 + w * ((((0.0007873113957930937 * w + -0.00022954996161337813) * w + -0.0026813261780578124)
				* w + 0.0034722222160545866) * w + 0.08333333333334822);
		double exp = Math.exp(x);
		double y;
		if (x > 143.01608) {
			// split the power to avoid overflow
			double pow = Math.pow(x, 0.5 * x - 0.25);
			// The power is taken as two equal halves, x^(x/2 - 0.25), dividing by e^x between
			// them. No intermediate value then exceeds the range of a double.
			y = pow * (pow / exp);
		}
		else {
			y = Math.pow(x, x - 0.5) / exp;
		}
		return 2.5066282746310007 * y * series;
	}

	/**
	 * Returns P(X <= nsucc) as I(1-p; n-k, k+1). For n = 2, k = 1, p = 0.5 this is I(0.5; 1, 2) =
	 * 1 - 0.25 = 0.75. Both edge cases avoid the beta call: k = n gives 1, and k = 0 gives
	 * (1-p)^n.
	 */
	public static double binomialCdfTerm(int nsucc, int ntrials, double prob) {
		long ntail;
		if (nsucc == ntrials)
			return 1.0;
		ntail = ntrials - nsucc;
		return (nsucc == 0) ? Math.pow(1.0 - prob, ntail) : betaCdf(ntail,
				nsucc + 1, 1.0 - prob);
	}

	// regularized incomplete beta function
	public static double betaCdf(double alpha, double beta, double x) {
		// Out-of-range input gives NaN instead of an exception, and the exact endpoints return 0
		// and 1 at once.
		if ((alpha < 0.0) || (beta < 0.0) || (x < 0.0) || (x > 1.0))
			return Double.NaN;
		if (x == 0.0)
			return 0.0;
		if (x == 1.0)
			return 1.0;
		boolean reverse = false;
		double result;
		// Uses the power series when beta * x is small and x is not near 1, where it converges
		// quickly.
		if (beta * x <= 1.0 && x <= 0.95) {
			result = betaSeries(alpha, beta, x);
		}
		else {
			double t = 1.0 - x;
			// Beyond the mean alpha/(alpha+beta) it uses the symmetry I(x; a, b) = 1 - I(1-x; b,
			// a) and computes the smaller tail. reverse records that the complement is still due.
			if (x > alpha / (alpha + beta)) {
				reverse = true;
				double temp = t;
				t = x;
				x = temp;
				temp = beta;
				beta = alpha;
				alpha = temp;
			}
			if (reverse && (beta * x <= 1.0) && (x <= 0.95))
				result = betaSeries(alpha, beta, x);
			else {
				// The sign of x(a+b-2) - (a-1) selects which continued fraction converges better.
				// The second one is expressed in x/(1-x), so its result is divided by 1 - x.
				if (x * (alpha + beta - 2.0) - (alpha - 1.0) < 0.0) {
					result = betaContinuedFraction(alpha, beta, x);
				}
				else {
					result = betaContinuedFractionAlt(alpha, beta, x);
					result /= t;
				}
				double lax = alpha * Math.log(x);
				double lbtx = beta * Math.log(t);
				// Multiplies by the prefactor x^a (1-x)^b / (a B(a,b)). It is computed directly
				// when the gamma values and powers stay finite, otherwise in logs, with flush to 0
				// near the exp underflow limit.
				if (alpha + beta < 171.6243769563027 && Math.abs(lax) < 709.782712893384
						&& Math.abs(lbtx) < 709.782712893384) {
					result = Math.pow(t, beta) * Math.pow(x, alpha) / alpha * result *
							(gammaFunction(alpha + beta) / (gammaFunction(alpha) * gammaFunction(beta)));
				}
				else {
					double temp = lax + (lbtx + logGamma(alpha + beta) - logGamma(alpha) - logGamma(beta)
							+ Math.log(result / alpha));
					if (temp < -708.3964185322641)
						result = 0.0;
					else
						result = Math.exp(temp);
				}
			}
		}
		if (reverse) {
			// When complementing, a tail no larger than 2^-53 becomes the largest double below 1
			// instead of rounding to exactly 1.
			if (result <= 1.1102230246251565e-16)
				result = 0.9999999999999999;
			else
				result = 1.0 - result;
		}
		return result;
	}

	// continued fraction expansion of the incomplete beta integral
	private static double betaContinuedFraction(double alpha, double beta, double x) {
		// pkm/qkm hold the last two numerators and denominators of the convergents. k1 to k8 are
		// the running factors of the even and odd coefficient terms, so each pass adds two terms.
		double pkm1 = 1.0;
		double pkm2 = 0.0;
		double qkm1 = 1.0;
		double qkm2 = 1.0;
		double k1 = alpha;
		double k2 = alpha + beta;
		double k3 = alpha;
		double k4 = alpha + 1.0;
		double k5 = 1.0;
		double k6 = beta - 1.0;
		double k7 = k4;
		double k8 = alpha + 2.0;
		double ans = 1.0;
		double last = 1.0;
		double thresh = 3.3306690738754696e-16;
		int count = 0;
		do {
			double xk = -(x * k1 * k2) / (k3 * k4);
			double pk = pkm1 + pkm2 * xk;
			double qk = qkm1 + qkm2 * xk;
			double xk2 = x * k5 * k6 / (k7 * k8);
			double pk2 = pk + pkm1 * xk2;
			double qk2 = qk + qkm1 * xk2;
			pkm2 = pk;
			pkm1 = pk2;
			qkm2 = qk;
			qkm1 = qk2;
			if (qk2 != 0.0)
				ans = pk2 / qk2;
			double diff;
			if (ans != 0.0) {
				diff = Math.abs((last - ans) / ans);
				last = ans;
			}
			else {
				diff = 1.0;
			}
			// Stops when two successive convergents agree to within about 1.5 units in the last
			// place. After 300 passes the latest value is returned anyway.
			if (diff < thresh)
				return last;
			k1 += 1.0;
			k2 += 1.0;
			k3 += 2.0;
			k4 += 2.0;
			k5 += 1.0;
			k6 -= 1.0;
			k7 += 2.0;
			k8 += 2.0;
			// rescale to avoid overflow or underflow
			if (Math.abs(qk2) + Math.abs(pk2) > 4.503599627370496E15) {
				pkm2 *= 2.220446049250313e-16;
				pkm1 *= 2.220446049250313e-16;
				qkm2 *= 2.220446049250313e-16;
				qkm1 *= 2.220446049250313e-16;
			}
			if (Math.abs(qk2) < 2.220446049250313e-16 || Math.abs(pk2) < 2.220446049250313e-16) {
				pkm2 *= 4.503599627370496E15;
				pkm1 *= 4.503599627370496E15;
				qkm2 *= 4.503599627370496E15;
				qkm1 *= 4.503599627370496E15;
			}
		} while (++count < 300);
		return last;
	}

	// second continued fraction expansion, in terms of x / (1 - x)
	private static double betaContinuedFractionAlt(double alpha,
			double beta,
			double t) {
		double pkm1 = 1.0;
		double pkm2 = 0.0;
		double qkm1 = 1.0;
		double qkm2 = 1.0;
		double k1 = alpha;
		double k2 = beta - 1.0;
		double k3 = alpha;
		double k4 = alpha + 1.0;
		double k5 = 1.0;
		double k6 = alpha + beta;
		double k7 = alpha + 1.0;
		double k8 = alpha + 2.0;
		double ans = 1.0;
		double last = 1.0;
		// Same recurrence as betaContinuedFraction but in z = t/(1-t). The caller divides the
		// result by 1 - t.
		double z = t / (1.0 - t);
		double thresh = 3.3306690738754696e-16;
		int count = 0;
		do {
			double xk = -(z * k1 * k2) / (k3 * k4);
			double pk = pkm1 + pkm2 * xk;
			double qk = qkm1 + qkm2 * xk;
			double xk2 = z * k5 * k6 / (k7 * k8);
			double pk2 = pk + pkm1 * xk2;
			double qk2 = qk + qkm1 * xk2;
			pkm2 = pk;
			pkm1 = pk2;
			qkm2 = qk;
			qkm1 = qk2;
			if (qk2 != 0.0)
				ans = pk2 / qk2;
			double diff;
			if (ans != 0.0) {
				diff = Math.abs((last - ans) / ans);
				last = ans;
			}
			else {
				diff = 1.0;
			}
			if (diff < thresh)
				return last;
			k1 += 1.0;
			k2 -= 1.0;
			k3 += 2.0;
			k4 += 2.0;
			k5 += 1.0;
			k6 += 1.0;
			k7 += 2.0;
			k8 += 2.0;
			// rescale to avoid overflow or underflow
			if (Math.abs(qk2) + Math.abs(pk2) > 4.503599627370496E15) {
				pkm2 *= 2.220446049250313e-16;
				pkm1 *= 2.220446049250313e-16;
				qkm2 *= 2.220446049250313e-16;
				qkm1 *= 2.220446049250313e-16;
			}
			if (Math.abs(qk2) < 2.220446049250313e-16 || Math.abs(pk2) < 2.220446049250313e-16) {
				pkm2 *= 4.503599627370496E15;
				pkm1 *= 4.503599627370496E15;
				qkm2 *= 4.503599627370496E15;
				qkm1 *= 4.503599627370496E15;
			}
		} while (++count < 300);
		return last;
	}

	// power series for the incomplete beta integral, used when beta * x is small
	private static double betaSeries(double alpha, double beta, double x) {
		// Sums x^n terms with rising factors (n - beta)/n, each divided by alpha + n. It stops
		// once a term falls below 2^-53 relative to 1/alpha.
		double ai = 1.0 / alpha;
		double u = (1.0 - beta) * x;
		double term = u / (alpha + 1.0);
		double first = term;
		double t = u;
		double cnt = 2.0;
		double sum = 0.0;
		double lim = 1.1102230246251565e-16 * ai;
		while (Math.abs(term) > lim) {
			t *= (cnt - beta) * x / cnt;
			term = t / (alpha + cnt);
			sum += term;
			cnt += 1.0;
		}
		// The leading 1/alpha and the first term are added last, after the small terms, so their
		// low bits are not lost.
		sum = sum + (first + ai);
		double lx = alpha * Math.log(x);
		double result;
		// Scales by x^a / B(a,b) directly while the gamma values stay finite, otherwise in logs.
		if (alpha + beta < 171.6243769563027 && Math.abs(lx) < 709.782712893384) {
			result = sum * (gammaFunction(alpha + beta) / (gammaFunction(alpha) * gammaFunction(beta))) * Math.pow(x, alpha);
		}
		else {
			double temp = logGamma(alpha + beta) - logGamma(alpha) - logGamma(beta) + lx + Math.log(sum);
			if (temp < -708.3964185322641)
				result = 0.0;
			else
				result = Math.exp(temp);
		}
		return result;
	}

	// regularized lower incomplete gamma function P(a, x)
	public static double gammaCdf(double alpha, double x) {
		if (x <= 0.0 || alpha <= 0.0)
			return 0.0;
		// Hands off to the continued fraction when x > 1 and x > alpha. gammaUpperTail only hands
		// back when x < 1 or x < alpha, so the two never call each other in a loop.
		if (x > 1.0 && x > alpha)
			return 1.0 - gammaUpperTail(alpha, x);
		// Log of the prefactor x^a e^-x / Gamma(a). If that underflows, the lower tail is 0.
		double temp = alpha * Math.log(x) - x - logGamma(alpha);
		if (temp < -709.782712893384)
			return 0.0;
		double f = Math.exp(temp);
		double t = alpha;
		double last = 1.0;
		double sum = 1.0;
		// Series sum of x^n / ((a+1)...(a+n)). It stops when the last term is below 2^-53 of the
		// total.
		do {
			t += 1.0;
			last *= x / t;
			sum += last;
		} while (last / sum > 1.1102230246251565e-16);
		return sum * f / alpha;
	}

	// Compute Q(a, x) = 1 - P(a, x) by a continued fraction.
	public static double gammaUpperTail(double alpha, double x) {
		// Non-positive arguments give an upper tail of 1. For example poissonDist with lambda 0
		// cumulates to 1.
		if (x <= 0.0 || alpha <= 0.0)
			return 1.0;
		if (x < 1.0 || x < alpha)
			return 1.0 - gammaCdf(alpha, x);
		double temp = alpha * Math.log(x) - x - logGamma(alpha);
		if (temp < -709.782712893384)
			return 0.0;
		double f = Math.exp(temp);
		double y = 1.0 - alpha;
		double z = x + y + 1.0;
		double c = 0.0;
		double pkm2 = 1.0;
		double qkm2 = x;
		double pkm1 = x + 1.0;
		double qkm1 = z * x;
		double ans = pkm1 / qkm1;
		double delta;
		// Continued fraction for Q(a, x). It stops when successive convergents differ relatively
		// by at most 2^-53, and only the numerator size triggers the 2^-52 rescale.
		do {
			c += 1.0;
			y += 1.0;
			z += 2.0;
			double yc = y * c;
			double pk = pkm1 * z - pkm2 * yc;
			double qk = qkm1 * z - qkm2 * yc;
			if (qk != 0.0) {
				double r = pk / qk;
				delta = Math.abs((ans - r) / r);
				ans = r;
			}
			else {
				delta = 1.0;
			}
			pkm2 = pkm1;
			pkm1 = pk;
			qkm2 = qkm1;
			qkm1 = qk;
			if (Math.abs(pk) > 4.503599627370496E15) {
				pkm2 *= 2.220446049250313e-16;
				pkm1 *= 2.220446049250313e-16;
				qkm2 *= 2.220446049250313e-16;
				qkm1 *= 2.220446049250313e-16;
			}
		} while (delta > 1.1102230246251565e-16);
		return ans * f;
	}

	// inverse of the upper tail: Newton steps from a Wilson-Hilferty guess, then bisection
	public static double gammaQuantile(double alpha, double p) {
		double xHi = 1.7976931348623153E308;
		double pLo = 0.0;
		double xLo = 0.0;
		double pHi = 1.0;
		double trialPrec = 5.551115123125783e-16;
		// Wilson-Hilferty start: x = a(1 - 1/(9a) - z sqrt(1/(9a)))^3, with z the normal quantile
		// of the right-tail p. The minus sign reflects that larger x means a smaller tail.
		double trial = 1.0 / (9.0 * alpha);
		// Right-tail probabilities below 1e-20 map to infinity, and 1 or more maps to 0.
		if (p < 1e-20)
			return Double.POSITIVE_INFINITY;
		if (p >= 1.0)
			return 0.0;
		double g = 1.0 - trial - normalQuantile(p) * Math.sqrt(trial);
		double xcurrent = alpha * g * g * g;
		double lgam = logGamma(alpha);
		int i = 0;
		double delta;
		// Up to 10 Newton steps. The right tail decreases in x, so a point with tail below p
		// becomes the upper bracket and one above p the lower bracket.
		for (; i < 10 && !(xcurrent > xHi) && !(xcurrent < xLo); xcurrent -= delta, i++) {
			double pp = gammaUpperTail(alpha, xcurrent);
			if (pp < pLo || pp > pHi)
				break;
			if (pp < p) {
				xHi = xcurrent;
				pLo = pp;
			}
			else {
				xLo = xcurrent;
				pHi = pp;
			}
			double aa = (alpha - 1.0) * Math.log(xcurrent) - xcurrent - lgam;
			if (aa < -709.782712893384)
				break;
			// The derivative of Q is minus the density x^(a-1) e^-x / Gamma(a), evaluated in logs.
			// A relative step below about 2.5 ulp is accepted as converged.
			delta = (pp - p) / -Math.exp(aa);
			if (Math.abs(delta / xcurrent) < trialPrec)
				return xcurrent;
		}
		// step upward until the quantile is bracketed
		double step = 0.0625;
		// With no upper bracket from Newton, x grows by factors of 1.0625, 1.125, 1.25 and so on,
		// each step doubling, until the tail drops below p.
		if (xHi == 1.7976931348623153E308) {
			if (xcurrent <= 0.0)
				xcurrent = 1.0;
			while (xHi == 1.7976931348623153E308) {
				xcurrent = (1.0 + step) * xcurrent;
				double pp = gammaUpperTail(alpha, xcurrent);
				if (pp < p) {
					xHi = xcurrent;
					pLo = pp;
					break;
				}
				step += step;
			}
		}
		// trial now holds the fraction of the bracket to probe next. It starts at the midpoint.
		trial = 0.5;
		int pa2 = 0;
		for (int iter = 0; iter < 400; iter++) {
			xcurrent = xLo + trial * (xHi - xLo);
			double pp = gammaUpperTail(alpha, xcurrent);
			if (Math.abs((xHi - xLo) / (xLo + xHi)) < trialPrec || Math.abs((pp - p) / p) < trialPrec
					|| xcurrent <= 0.0)
				break;
			// pa2 counts consecutive moves of the same bound. The first move uses linear
			// interpolation, and repeated moves on one side push the probe toward the other end so
			// the bracket keeps shrinking. The loop is capped at 400 steps.
			if (pp >= p) {
				xLo = xcurrent;
				pHi = pp;
				if (pa2 < 0) {
					pa2 = 0;
					trial = 0.5;
				}
				else if (pa2 > 1) {
					trial = 0.5 * trial + 0.5;
				}
				else {
					trial = (p - pLo) / (pHi - pLo);
				}
				pa2++;
			}
			else {
				xHi = xcurrent;
				pLo = pp;
				if (pa2 > 0) {
					pa2 = 0;
					trial = 0.5;
				}
				else if (pa2 < -1) {
					trial = 0.5 * trial;
				}
				else {
					trial = (p - pLo) / (pHi - pLo);
				}
				pa2--;
			}
		}
		return xcurrent;
	}

	// inverse of the regularized incomplete beta function
	public static double betaQuantile(double alpha, double beta, double prob) {
		if (prob <= 0.0)
			return 0.0;
		if (prob >= 1.0)
			return 1.0;
		double xLow = 0.0;
		double yLow = 0.0;
		double xHigh = 1.0;
		double yHigh = 1.0;
		int newtonTried = 0;
		int converged = 0;
		int swapped;
		double guess;
		search: {
			double accuracy;
			double a;
			double b;
			double target;
			double value;
			// When both parameters exceed 1, a normal-based approximation gives the start. The
			// lower tail is always solved, swapping parameters when prob > 0.5, and a start within
			// 20% of the target goes straight to Newton.
			if (!(alpha <= 1.0) && !(beta <= 1.0)) {
				// initial approximation from the normal quantile
				accuracy = 0.0001;
				double yp = -normalQuantile(prob);
				if (prob > 0.5) {
					swapped = 1;
					a = beta;
					b = alpha;
					target = 1.0 - prob;
					yp = -yp;
				}
				else {
					swapped = 0;
					a = alpha;
					b = beta;
					target = prob;
				}
				double lambda = (yp * yp - 3.0) / 6.0;
				double h = 2.0 / (1.0 / (2.0 * a - 1.0) + 1.0 / (2.0 * b - 1.0));
				double w = 2.0 * (yp * Math.sqrt(h + lambda) / h - (1.0 / (2.0 * b - 1.0) - 1.0 / (2.0 * a - 1.0))
						* (lambda + 0.8333333333333334 - 2.0 / (3.0 * h)));
				if (w < -708.3964185322641 && 1.0 <= 0.0) {
					guess = 0.0;
					break search;
				}
				guess = a / (a + b * Math.exp(w));
				value = betaCdf(a, b, guess);
				if (Math.abs((value - target) / target) < 0.2)
					converged = 1;
			}
			else {
				// With a parameter at or below 1, it starts from the mean a/(a+b) with a looser
				// accuracy and no swap.
				accuracy = 1e-06;
				swapped = 0;
				a = alpha;
				b = beta;
				target = prob;
				guess = a / (a + b);
				value = betaCdf(a, b, guess);
			}
			loop: while (true) {
				if (converged == 0) {
					// interval halving
					int count = 0;
					double percent = 0.5;
					for (int i = 0; i < 100; i++) {
						if (i != 0) {
							guess = xLow + percent * (xHigh - xLow);
							// Keeps the probe strictly below 1 so betaCdf does not take its
							// exact-endpoint shortcut.
							if (guess == 1.0)
								guess = 0.9999999999999999;
							if (guess == 0.0) {
								percent = 0.5;
								guess = xLow + percent * (xHigh - xLow);
								if (guess == 0.0 && guess <= 0.0) {
									guess = 0.0;
									break loop;
								}
							}
							value = betaCdf(a, b, guess);
							// Converges when the bracket width or the CDF error drops below the
							// current accuracy. Either way control returns to the top of the loop,
							// where Newton is tried.
							if (Math.abs((xHigh - xLow) / (xHigh + xLow)) < accuracy) {
								converged = 1;
								continue loop;
							}
							if (Math.abs((value - target) / target) < accuracy) {
								converged = 1;
								continue loop;
							}
						}
						if (value < target) {
							xLow = guess;
							yLow = value;
							if (count < 0) {
								count = 0;
								percent = 0.5;
							}
							else if (count > 3) {
								percent = 1.0 - (1.0 - percent) * (1.0 - percent);
							}
							else if (count > 1) {
								percent = 0.5 * percent + 0.5;
							}
							else {
								percent = (target - value) / (yHigh - yLow);
							}
							count++;
							// Once the lower bound passes 0.75, the problem is reflected to the
							// other tail, with parameters swapped, target complemented and guess
							// mirrored. The search restarts on the full interval, where precision
							// near 0 is better.
							if (xLow > 0.75) {
								// continue on the reflected problem
								if (swapped != 0) {
									swapped = 0;
									a = alpha;
									b = beta;
									target = prob;
								}
								else {
									swapped = 1;
									a = beta;
									b = alpha;
									target = 1.0 - prob;
								}
								guess = 1.0 - guess;
								value = betaCdf(a, b, guess);
								xLow = 0.0;
								yLow = 0.0;
								xHigh = 1.0;
								yHigh = 1.0;
								continue loop;
							}
						}
						else {
							xHigh = guess;
							// In the reflected problem an upper bound below 2^-53 means the answer
							// is within rounding of 1. The final unswap turns the returned 0 into
							// the largest double below 1.
							if (swapped != 0 && xHigh < 1.1102230246251565e-16) {
								guess = 0.0;
								break loop;
							}
							yHigh = value;
							if (count > 0) {
								count = 0;
								percent = 0.5;
							}
							else if (count < -3) {
								percent *= percent;
							}
							else if (count < -1) {
								percent = 0.5 * percent;
							}
							else {
								percent = (value - target) / (yHigh - yLow);
							}
							count--;
						}
						if (xLow >= 1.0) {
							guess = 0.9999999999999999;
							break loop;
						}
					}
					if (guess > 0.0)
						continue;
					guess = 0.0;
					break;
				}
				// Newton runs at most once. After it, the accuracy is tightened to about 2^-45 and
				// bisection resumes, and the next convergence leaves the loop.
				if (newtonTried != 0)
					break;
				// try Newton-Raphson on the density function
				newtonTried = 1;
				// Log of 1/B(a, b), so the density x^(a-1) (1-x)^(b-1) / B(a,b) can be formed in
				// logs.
				double lgm = logGamma(a + b) - logGamma(a) - logGamma(b);
				for (int i = 0; i < 8; i++) {
					if (i != 0)
						value = betaCdf(a, b, guess);
					if (value < yLow) {
						guess = xLow;
						value = yLow;
					}
					else if (value > yHigh) {
						guess = xHigh;
						value = yHigh;
					}
					else if (value < target) {
						xLow = guess;
						yLow = value;
					}
					else {
						xHigh = guess;
						yHigh = value;
					}
					if (guess == 1.0 || guess == 0.0)
						break;
					double logDensity = (a - 1.0) * Math.log(guess) + (b - 1.0) * Math.log(1.0 - guess) + lgm;
					if (logDensity < -708.3964185322641)
						break loop;
					if (logDensity > 709.782712893384)
						break;
					double step = (value - target) / Math.exp(logDensity);
					double next = guess - step;
					// A Newton step that would leave the bracket is replaced by a step partway
					// into it, proportional to how far the guess sits from that bound.
					if (next <= xLow) {
						value = (guess - xLow) / (xHigh - xLow);
						next = xLow + 0.5 * value * (guess - xLow);
						if (next <= 0.0)
							break;
					}
					if (next >= xHigh) {
						value = (xHigh - guess) / (xHigh - xLow);
						next = xHigh - 0.5 * value * (xHigh - guess);
						if (next >= 1.0)
							break;
					}
					guess = next;
					if (Math.abs(step / guess) < 1.4210854715202004e-14)
						break loop;
				}
				accuracy = 2.842170943040401e-14;
				converged = 0;
			}
		}
		// Undoes the tail swap. A guess within 2^-53 of 0 becomes the largest double below 1
		// instead of exactly 1.
		if (swapped != 0) {
			if (guess <= 1.1102230246251565e-16)
				guess = 0.9999999999999999;
			else
				guess = 1.0 - guess;
		}
		return guess;
	}

	// cumulative Student's t distribution
	public static double tCdf(long kv, double t) {
		if (t == 0.0)
			return 0.5;
		// Far into the left tail it uses 0.5 I(k/(k + t^2); k/2, 1/2). Otherwise it uses the
		// classical finite series in 1/(1 + t^2/k).
		if (t < -2.0) {
			double k = kv;
			return 0.5 * betaCdf(0.5 * k, 0.5, k / (k + t * t));
		}
		double y;
		if (t < 0.0)
			y = -t;
		else
			y = t;
		double k = kv;
		double ak = 1.0 + y * y / k;
		double p;
		// Odd degrees of freedom use the arctangent form. For k = 1 the loop is skipped and p =
		// (2/pi) atan(y), so t = 1 gives 0.5 + 0.5 * 0.5 = 0.75.
		if ((kv & 1L) != 0L) {
			double si = y / Math.sqrt(k);
			double z = Math.atan(si);
			if (kv > 1L) {
				double sum = 1.0;
				double factor = 1.0;
				long i = 3L;
				double newhalf = 1.0;
				while (i <= kv - 2L && !(factor / sum <= 1.1102230246251565e-16)) {
					// Once the index exceeds 10000 times the stride, the stride grows tenfold. A
					// block of terms is then treated as equal, using the term ratio raised to the
					// stride, so very large degrees of freedom finish quickly.
					if (newhalf > 1.0)
						factor *= Math.pow((i - 1L) / (ak * i), newhalf);
					else
						factor *= (i - 1L) / (ak * i);
					sum += newhalf * factor;
					i = (long) (i + newhalf * 2.0);
					if (i > 10000.0 * newhalf)
						newhalf *= 10.0;
				}
				z += sum * si / ak;
			}
			p = z * 0.6366197723675814; // 2 / pi
		}
		else {
			// Even degrees of freedom need no arctangent. The series sum times y / sqrt(k + y^2)
			// gives the signed half-width p.
			double sum = 1.0;
			double term = 1.0;
			long i = 2L;
			double hey = 1.0;
			while (i <= kv - 2L && !(term / sum <= 1.1102230246251565e-16)) {
				if (hey > 1.0)
					term *= Math.pow((i - 1L) / (ak * i), hey);
				else
					term *= (i - 1L) / (ak * i);
				sum += hey * term;
				i = (long) (i + hey * 2.0);
				if (i > 10000.0 * hey)
					hey *= 10.0;
			}
			p = sum * y / Math.sqrt(ak * k);
		}
		if (t < 0.0)
			p = -p;
		return 0.5 + 0.5 * p;
	}

	// inverse of the cumulative Student's t distribution
	public static double tQuantile(long kv, double p) {
		double k = kv;
		// For central probabilities it inverts x = t^2/(k + t^2) through betaQuantile(1/2, k/2, |1
		// - 2p|) and then takes the sign of p - 0.5. Exactly 0.5 gives 0.
		if (p > 0.25 && p < 0.75) {
			if (p == 0.5)
				return 0.0;
			double x = betaQuantile(0.5, 0.5 * k, Math.abs(1.0 - 2.0 * p));
			double y = Math.sqrt(k * x / (1.0 - x));
			if (p < 0.5)
				y = -y;
			return y;
		}
		int sign = -1;
		if (p >= 0.5) {
			p = 1.0 - p;
			sign = 1;
		}
		// For tail probabilities it inverts x = k/(k + t^2) with betaQuantile(k/2, 1/2, 2p), so t
		// = sqrt(k/x - k), signed by the tail.
		double x = betaQuantile(0.5 * k, 0.5, 2.0 * p);
		// If k/x would overflow, the quantile is returned as an infinity of the matching sign.
		if (1.7976931348623153E308 * x < k)
			return sign <= 0 ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
		return sign * Math.sqrt(k / x - k);
	}
}
