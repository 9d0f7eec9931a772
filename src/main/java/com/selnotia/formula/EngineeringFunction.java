/*
 * Computes spreadsheet engineering functions (Bessel functions, error functions, complex-number
 * functions on text values and integer bit operations) in one evaluate method that switches on the
 * opcode each instance stores. Arguments are read from the evaluator's operand stack, and the
 * result goes back into the first operand as a number, an error code or, for complex results, text
 * that storeComplexResult builds from a 1×3 grid holding the real part, the imaginary part and a
 * suffix type. Complex inputs pass through checkNumericArgs, which turns numbers and parsed text
 * into that grid, so the complex cases read the grid only after it succeeds. Cases 0 to 3 call
 * allocateWorkspace first, because the helpers reached from cases 0 and 1 pass values through
 * scratch arrays and Airy results kept on the evaluator instead of returning them.
 */
package com.selnotia.formula;

import com.selnotia.util.CharBuffer;
import com.selnotia.util.ComplexCell;
import com.selnotia.util.ComplexParser;
import com.selnotia.util.NumberPattern;

public class EngineeringFunction extends BuiltinFunc {
  /**
   * Selects the branch in evaluate. Cases exist for 0–23, 25–31 and 33–40, and an opcode with no
   * case returns without touching the operands. Opcodes 6 and 26 share one branch, and so do 28
   * and 29.
   */
  byte opcode;

  /**
   * Coefficient table read only by besselLargeOrder. Its loop runs k from 0 to 3, so termQ's index
   * j and the extra asymptoticP[odd] term read entries 0 through 7.
   */
  static final double[] asymptoticP = {1.0, 0.10416666666666667, 0.08355034722222222, 0.12822657455632716,
      0.29184902646414046, 0.8816272674437576, 3.3214082818627677, 14.995762986862555, 78.92301301158652,
      474.4515388682643, 3207.490090890662};
  /**
   * Paired with asymptoticP in besselLargeOrder. termP reads entries 0 through 6, since j runs up
   * to 2k with k at most 3.
   */
  static final double[] asymptoticQ = {1.0, -0.14583333333333334, -0.09874131944444445, -0.14331205391589505,
      -0.31722720267841353, -0.9424291479571203, -3.5112030408263544, -15.727263620368046, -82.28143909718594,
      -492.3553705236705, -3316.2185685479726};
  static final double[] i0Coefficients = {-4.4153416464793395e-18, 3.3307945188222384e-17, -2.431279846547955e-16,
      1.715391285555133e-15, -1.1685332877993451e-14, 7.676185498604936e-14, -4.856446783111929e-13,
      2.95505266312964e-12, -1.726826291441556e-11, 9.675809035373237e-11, -5.189795601635263e-10,
      2.6598237246823866e-09, -1.300025009986248e-08, 6.046995022541919e-08, -2.670793853940612e-07,
      1.1173875391201037e-06, -4.4167383584587505e-06, 1.6448448070728896e-05, -5.754195010082104e-05,
      0.00018850288509584165, -0.0005763755745385824, 0.0016394756169413357, -0.004324309995050576,
      0.010546460394594998, -0.02373741480589947, 0.04930528423967071, -0.09490109704804764, 0.17162090152220877,
      -0.3046826723431984, 0.6767952744094761};
  static final double[] i0LargeArgCoefficients = {-7.233180487874754e-18, -4.830504485944182e-18, 4.46562142029676e-17,
      3.461222867697461e-17, -2.8276239805165836e-16, -3.425485619677219e-16, 1.7725601330565263e-15,
      3.8116806693526224e-15, -9.554846698828307e-15, -4.150569347287222e-14, 1.54008621752141e-14,
      3.8527783827421426e-13, 7.180124451383666e-13, -1.7941785315068062e-12, -1.3215811840447713e-11,
      -3.1499165279632416e-11, 1.1889147107846439e-11, 4.94060238822497e-10, 3.3962320257083865e-09,
      2.266668990498178e-08, 2.0489185894690638e-07, 2.8913705208347567e-06, 6.889758346916825e-05,
      0.0033691164782556943, 0.8044904110141088};
  static final double[] i1Coefficients = {2.7779141127610464e-18, -2.111421214358166e-17, 1.5536319577362005e-16,
      -1.1055969477353862e-15, 7.600684294735408e-15, -5.042185504727912e-14, 3.223793365945575e-13,
      -1.9839743977649436e-12, 1.1736186298890901e-11, -6.663489723502027e-11, 3.625590281552117e-10,
      -1.8872497517228294e-09, 9.381537386495773e-09, -4.445059128796328e-08, 2.0032947535521353e-07,
      -8.568720264695455e-07, 3.4702513081376785e-06, -1.3273163656039436e-05, 4.781565107550054e-05,
      -0.00016176081582589674, 0.0005122859561685758, -0.0015135724506312532, 0.004156422944312888,
      -0.010564084894626197, 0.024726449030626516, -0.05294598120809499, 0.1026436586898471, -0.17641651835783406,
      0.25258718644363365};
  static final double[] i1LargeArgCoefficients = {7.517296310842105e-18, 4.414348323071708e-18, -4.6503053684893586e-17,
      -3.209525921993424e-17, 2.96262899764595e-16, 3.3082023109209285e-16, -1.8803547755107825e-15,
      -3.8144030724370075e-15, 1.0420276984128802e-14, 4.272440016711951e-14, -2.1015418427726643e-14,
      -4.0835511110921974e-13, -7.198551776245908e-13, 2.0356285441470896e-12, 1.4125807436613782e-11,
      3.2526035830154884e-11, -1.8974958123505413e-11, -5.589743462196584e-10, -3.835380385964237e-09,
      -2.6314688468895196e-08, -2.512236237870209e-07, -3.882564808877691e-06, -0.00011058893876262371,
      -0.009761097491361469, 0.7785762350182801};

  /**
   * Builds one configured instance per supported function, each with its opcode, name, numeric id
   * (-1 for the later entries), minimum and maximum argument counts, the two setAll calls and
   * writeFlags 4128. An opcode given here must equal the case label in evaluate that computes that
   * function. The counts match evaluate's branches: Complex takes 2 or 3 arguments and case 4
   * reads a third only when arg_count is 3, and Erf takes 1 or 2 and case 5 picks its formula by
   * arg_count.
   */
  EngineeringFunction() {
    EngineeringFunction besselI = new EngineeringFunction((byte) 0, "BesselI", 1073742078, 2, 2);
    besselI.setAllRefArgs();
    besselI.setAllAggregate();
    besselI.writeFlags = 4128; 

    EngineeringFunction besselJ = new EngineeringFunction((byte) 1, "BesselJ", 1073742079, 2, 2);
    besselJ.setAllRefArgs();
    besselJ.setAllAggregate();
    besselJ.writeFlags = 4128; 

    EngineeringFunction besselK = new EngineeringFunction((byte) 2, "BesselK", 1073742080, 2, 2);
    besselK.setAllRefArgs();
    besselK.setAllAggregate();
    besselK.writeFlags = 4128; 

    EngineeringFunction besselY = new EngineeringFunction((byte) 3, "BesselY", 1073742081, 2, 2);
    besselY.setAllRefArgs();
    besselY.setAllAggregate();
    besselY.writeFlags = 4128; 

    EngineeringFunction complex = new EngineeringFunction((byte) 4, "Complex", 1073742085, 2, 3);
    complex.setAllRefArgs();
    complex.setAllAggregate();
    complex.writeFlags = 4128; 

    EngineeringFunction erf = new EngineeringFunction((byte) 5, "Erf", 1073742091, 1, 2);
    erf.setAllRefArgs();
    erf.setAllAggregate();
    erf.writeFlags = 4128; 

    EngineeringFunction erfc = new EngineeringFunction((byte) 6, "Erfc", 1073742092, 1, 1);
    erfc.setAllRefArgs();
    erfc.setAllAggregate();
    erfc.writeFlags = 4128; 

    EngineeringFunction imabs = new EngineeringFunction((byte) 7, "Imabs", 1073742097, 1, 1);
    imabs.setAllRefArgs();
    imabs.setAllAggregate();
    imabs.writeFlags = 4128; 

    EngineeringFunction imaginary = new EngineeringFunction((byte) 8, "Imaginary", 1073742098, 1, 1);
    imaginary.setAllRefArgs();
    imaginary.setAllAggregate();
    imaginary.writeFlags = 4128; 

    EngineeringFunction imargument = new EngineeringFunction((byte) 9, "Imargument", 1073742099, 1, 1);
    imargument.setAllRefArgs();
    imargument.setAllAggregate();
    imargument.writeFlags = 4128; 

    EngineeringFunction imconjugate = new EngineeringFunction((byte) 10, "Imconjugate", 1073742100, 1, 1);
    imconjugate.setAllRefArgs();
    imconjugate.setAllAggregate();
    imconjugate.writeFlags = 4128; 

    EngineeringFunction imcos = new EngineeringFunction((byte) 11, "Imcos", 1073742101, 1, 1);
    imcos.setAllRefArgs();
    imcos.setAllAggregate();
    imcos.writeFlags = 4128; 

    EngineeringFunction imdiv = new EngineeringFunction((byte) 12, "Imdiv", 1073742102, 2, 2);
    imdiv.setAllRefArgs();
    imdiv.setAllAggregate();
    imdiv.writeFlags = 4128; 

    EngineeringFunction imexp = new EngineeringFunction((byte) 13, "Imexp", 1073742103, 1, 1);
    imexp.setAllAggregate();
    imexp.setAllRefArgs();
    imexp.writeFlags = 4128; 

    EngineeringFunction imln = new EngineeringFunction((byte) 14, "Imln", 1073742104, 1, 1);
    imln.setAllAggregate();
    imln.setAllRefArgs();
    imln.writeFlags = 4128; 

    EngineeringFunction imlog10 = new EngineeringFunction((byte) 15, "Imlog10", 1073742105, 1, 1);
    imlog10.setAllAggregate();
    imlog10.setAllRefArgs();
    imlog10.writeFlags = 4128; 

    EngineeringFunction imlog2 = new EngineeringFunction((byte) 16, "Imlog2", 1073742106, 1, 1);
    imlog2.setAllRefArgs();
    imlog2.setAllAggregate();
    imlog2.writeFlags = 4128; 

    EngineeringFunction impower = new EngineeringFunction((byte) 17, "Impower", 1073742107, 2, 2);
    impower.setAllRefArgs();
    impower.setAllAggregate();
    impower.writeFlags = 4128; 

    EngineeringFunction improduct = new EngineeringFunction((byte) 18, "Improduct", 1073742108, 1, 29);
    improduct.setAllRefArgs();
    improduct.setAllAggregate();
    improduct.writeFlags = 4128; 

    EngineeringFunction imreal = new EngineeringFunction((byte) 19, "Imreal", 1073742109, 1, 1);
    imreal.setAllRefArgs();
    imreal.setAllAggregate();
    imreal.writeFlags = 4128; 

    EngineeringFunction imsin = new EngineeringFunction((byte) 20, "Imsin", 1073742110, 1, 1);
    imsin.setAllRefArgs();
    imsin.setAllAggregate();
    imsin.writeFlags = 4128; 

    EngineeringFunction imsqrt = new EngineeringFunction((byte) 21, "Imsqrt", 1073742111, 1, 1);
    imsqrt.setAllRefArgs();
    imsqrt.setAllAggregate();
    imsqrt.writeFlags = 4128; 

    EngineeringFunction imsub = new EngineeringFunction((byte) 22, "Imsub", 1073742112, 2, 2);
    imsub.setAllRefArgs();
    imsub.setAllAggregate();
    imsub.writeFlags = 4128; 

    EngineeringFunction imsum = new EngineeringFunction((byte) 23, "Imsum", 1073742113, 1, 29);
    imsum.setAllRefArgs();
    imsum.setAllAggregate();
    imsum.writeFlags = 4128; 

    // ERF.PRECISE and ERFC.PRECISE get opcodes 25 and 26. In evaluate, 26 shares the erfc branch
    // with opcode 6, and 25 returns erf of its single argument.
    EngineeringFunction erfPrecise = new EngineeringFunction((byte) 25, "ERF.PRECISE", -1, 1, 1);
    erfPrecise.setAllRefArgs();
    erfPrecise.setAllAggregate();
    erfPrecise.writeFlags = 4128; 

    EngineeringFunction erfcPrecise = new EngineeringFunction((byte) 26, "ERFC.PRECISE", -1, 1, 1);
    erfcPrecise.setAllRefArgs();
    erfcPrecise.setAllAggregate();
    erfcPrecise.writeFlags = 4128; 

// functions for bitwise operations
    EngineeringFunction bitand = new EngineeringFunction((byte)27, "BITAND", -1, 2, 2);
    bitand.setAllRefArgs();
    bitand.setAllAggregate();
    bitand.writeFlags = 4128; 

    // BITLSHIFT and BITRSHIFT get opcodes 28 and 29, which share one case in evaluate and differ
    // only in the test that picks the shift direction.
    EngineeringFunction bitlshift = new EngineeringFunction((byte)28, "BITLSHIFT", -1, 2, 2);
    bitlshift.setAllRefArgs();
    bitlshift.setAllAggregate();
    bitlshift.writeFlags = 4128; 

    EngineeringFunction bitrshift = new EngineeringFunction((byte)29, "BITRSHIFT", -1, 2, 2);
    bitrshift.setAllRefArgs();
    bitrshift.setAllAggregate();
    bitrshift.writeFlags = 4128; 

    EngineeringFunction bitor = new EngineeringFunction((byte)30, "BITOR", -1, 2, 2);
    bitor.setAllRefArgs();
    bitor.setAllAggregate();
    bitor.writeFlags = 4128; 

    EngineeringFunction bitxor = new EngineeringFunction((byte)31, "BITXOR", -1, 2, 2);
    bitxor.setAllRefArgs();
    bitxor.setAllAggregate();
    bitxor.writeFlags = 4128; 

// IMCOSH(inumber) returns the hyperbolic cosine of a complex number.
    EngineeringFunction imcosh = new EngineeringFunction((byte)33, "IMCOSH", -1, 1, 1);
    imcosh.setAllRefArgs();
    imcosh.setAllAggregate();
    imcosh.writeFlags = 4128; 

// IMSINH(inumber) returns the hyperbolic sine of a complex number.
    EngineeringFunction imsinh = new EngineeringFunction((byte)34, "IMSINH", -1, 1, 1);
    imsinh.setAllRefArgs();
    imsinh.setAllAggregate();
    imsinh.writeFlags = 4128; 

// IMCSC(inumber) returns the cosecant of a complex number.
    EngineeringFunction imcsc = new EngineeringFunction((byte)35, "IMCSC", -1, 1, 1);
    imcsc.setAllRefArgs();
    imcsc.setAllAggregate();
    imcsc.writeFlags = 4128; 

// IMCSCH(inumber) returns the hyperbolic cosecant of a complex number.
    EngineeringFunction imcsch = new EngineeringFunction((byte)36, "IMCSCH", -1, 1, 1);
    imcsch.setAllRefArgs();
    imcsch.setAllAggregate();
    imcsch.writeFlags = 4128; 

// IMSEC(inumber) returns the secant of a complex number.
    EngineeringFunction imsec = new EngineeringFunction((byte)37, "IMSEC", -1, 1, 1);
    imsec.setAllRefArgs();
    imsec.setAllAggregate();
    imsec.writeFlags = 4128; 

// IMSECH(inumber) returns the hyperbolic secant of a complex number.
    EngineeringFunction imsech = new EngineeringFunction((byte)38, "IMSECH", -1, 1, 1);
    imsech.setAllRefArgs();
    imsech.setAllAggregate();
    imsech.writeFlags = 4128; 

// IMCOT(inumber) returns the cotangent of a complex number.
    EngineeringFunction imcot = new EngineeringFunction((byte)39, "IMCOT", -1, 1, 1);
    imcot.setAllRefArgs();
    imcot.setAllAggregate();
    imcot.writeFlags = 4128; 

// IMTAN(inumber) returns the tangent of a complex number.
    EngineeringFunction imtan = new EngineeringFunction((byte)40, "IMTAN", -1, 1, 1);
    imtan.setAllRefArgs();
    imtan.setAllAggregate();
    imtan.writeFlags = 4128; 
  }

  /**
   * Only the opcode is kept in this class, and it must be one of evaluate's case labels for the
   * instance to compute anything.
   */
  public EngineeringFunction(byte param_opcode, String param_name,
                             int param_id, int param_minArg, int param_maxArg) {
    super(param_name, param_id, true, 255, param_minArg, param_maxArg,
          (short) -1);
    opcode = param_opcode;
  }

  /**
   * Arguments are read from evaluator.firstArg() onward through next(), and the result or error is
   * left in that first operand. arg_count is the number of arguments passed, and several cases use
   * it to choose a form. Locals declared in an earlier case (x, y, value, n, cell, real, imag,
   * position, erfc_result and the IMCOT temporaries) are reused by later cases because all cases
   * share one switch block, so deleting or reordering an earlier case can stop later ones from
   * compiling.
   */
  @Override
  public void evaluate(Evaluator evaluator, int arg_count) {
    switch (opcode) {
      // The order n is the second argument cut to an int, so 2.7 becomes 2, and x is the first. A
      // negative n gives error 6. So does a result of ±1.7976931348623153E308, the value the
      // helpers in this class return when they produce no number; that value is called the
      // sentinel below.
      case 0: 
        // Must run before whittakerM, which writes its error estimate into evaluator.hyperError,
        // an array created here on first use.
        allocateWorkspace(evaluator);
        if (!evaluator.checkArgs(2, evaluator.firstArg().stackPos))
          return;
        Operand x = evaluator.firstArg(), y = x.next();
        double value = x.value;
        int n = (int) y.value;
        if (n < 0) {
          x.setError((short) 6);
          return;
        }
        double modified_bessel = whittakerM(evaluator, n, value);
        if (modified_bessel == 1.7976931348623153E308 || modified_bessel == -1.7976931348623153E308) {
          x.setError((short) 6);
          return;
        }
        x.setNumber(modified_bessel);
        break;

      // Argument handling matches case 0, but the value comes from besselJnu. That helper writes
      // evaluator.orderRange and, for orders of 500 or more, uniformTerms or transitionF and
      // transitionG, all of which the allocateWorkspace call above creates.
      case 1: 
        allocateWorkspace(evaluator);
        if (!evaluator.checkArgs(2, evaluator.firstArg().stackPos))
          return;
        x = evaluator.firstArg();
        y = x.next();
        value = x.value;
        n = (int) y.value;
        if (n < 0) {
          x.setError((short) 6);
          return;
        }
        double bessi = besselJnu(evaluator, n, value);
        if (bessi == 1.7976931348623153E308 || bessi == -1.7976931348623153E308) {
          x.setError((short) 6);
          return;
        }
        x.setNumber(bessi);
        return;

      // besselKn returns the sentinel for x ≤ 0 and for orders above 31, and both end here as
      // error 6.
      case 2: 
        allocateWorkspace(evaluator);
        if (!evaluator.checkArgs(2, evaluator.firstArg().stackPos))
          return;
        x = evaluator.firstArg();
        y = x.next();
        value = x.value;
        n = (int) y.value;
        if (n < 0) {
          x.setError((short) 6);
          return;
        }
        double kn = besselKn(n, value);
        if (kn == 1.7976931348623153E308 || kn == -1.7976931348623153E308) {
          x.setError((short) 6);
          return;
        }
        x.setNumber(kn);
        return;

      // For n of 2 or more, besselYn returns the negative sentinel when x ≤ 0, and besselY0 and
      // besselY1 do the same for n of 0 and 1, so a non-positive x always ends as error 6.
      case 3: 
        allocateWorkspace(evaluator);
        if (!evaluator.checkArgs(2, evaluator.firstArg().stackPos))
          return;
        x = evaluator.firstArg();
        y = x.next();
        value = x.value;
        n = (int) y.value;
        if (n < 0) {
          x.setError((short) 6);
          return;
        }
        double yn = besselYn(n, value);
        if (yn == 1.7976931348623153E308 || yn == -1.7976931348623153E308) {
          x.setError((short) 6);
          return;
        }
        x.setNumber(yn);
        return;

      // Builds the complex grid directly on the first operand instead of going through
      // checkNumericArgs, so the real and imaginary parts are the operands' numeric values. The
      // third grid cell records the suffix as 1 for i or 2 for j, the same coding
      // storeComplexResult and parseComplexArgument use.
      case 4: 
        if (!evaluator.checkArgs(2, evaluator.firstArg().stackPos))
          return;
        x = evaluator.firstArg();
        ComplexCell[] parts = FunctionPack.newMatrix(x, 1, 3).row(0);
        parts[0].setNumber(x.value);
        y = x.next();
        parts[1].setNumber(y.value);
        // 0 selects the suffix i, 1 the suffix j
        int suffix = 0;
        Operand suffixArg;
        // The suffix test short-circuits. Text of exactly "i" leaves suffix at 0, and exactly "j"
        // sets it to 1 inside the condition. Anything else gives error 3, including text toText
        // cannot produce and longer text such as "ij". Example: arguments 3, 4 and "j" store [3,
        // 4, 2], which prints as the formatted 3, a plus sign, the formatted 4 and j.
        if (arg_count == 3 && (!(suffixArg = y.next()).toText(evaluator) || suffixArg.text.length() != 1
            || suffixArg.text.chars[0] != 'i' && (suffix = suffixArg.text.chars[0] == 'j' ? 1 : 0) == 0)) {
          x.setError((short) 3);
          return;
        }
        parts[2].setNumber(suffix != 0 ? 2.0D : 1.0D);
        storeComplexResult(x, x, evaluator);
        return;

      // With one argument the result is erf(x). With two it is erf(second) − erf(first), so
      // arguments 1 and 2 give erf(2) − erf(1). Either argument below zero gives error 6.
      case 5: 
        x = evaluator.firstArg();
        if (!evaluator.checkArgs(arg_count, evaluator.firstArg().stackPos))
          return;
        y = x.next();
        value = x.value;
        if (value < 0.0D || arg_count == 2 && y.value < 0.0D) {
          x.setError((short) 6);
          return;
        }
        if (arg_count == 1)
          x.setNumber(erf(value));
        else
          x.setNumber(erf(y.value) - erf(value));
        return;

      // Opcodes 6 and 26 both return erfc of their single argument. A negative argument gives
      // error 6 here, even though erfc itself accepts negative values.
      case 6: 
      case 26: 
        x = evaluator.firstArg();
        if (!evaluator.checkArgs(1, evaluator.firstArg().stackPos))
          return;
        value = x.value;
        if (value < 0.0D) {
          x.setError((short) 6);
          return;
        }
        double erfc_result = erfc(value);
        x.setNumber(erfc_result);
        return;

      // Modulus sqrt(re² + im²), read from the grid built by checkNumericArgs. For 3+4i this gives
      // 5.
      case 7: 
        if (!checkNumericArgs(evaluator, 1))
          return;
        x = evaluator.firstArg();
        ComplexCell[] cell = x.arrayGrid.row(0);
        double real = (cell[0]).value;
        double imag = (cell[1]).value;
        x.setNumber(Math.sqrt(real * real + imag * imag));
        return;

      // Returns the grid's second cell, the imaginary part.
      case 8: 
        if (!checkNumericArgs(evaluator, 1))
          return;
        x = evaluator.firstArg();
        x.setNumber((x.arrayGrid.row(0))[1].value);
        return;

      // Angle from atan2(imag, real), which lies in (−π, π]. Zero has no angle and gives error 2.
      // Example: -1 gives π, and -i gives −π/2.
      case 9: 
        if (!checkNumericArgs(evaluator, 1))
          return;
        x = evaluator.firstArg();
        cell = x.arrayGrid.row(0);
        real = (cell[0]).value;
        imag = (cell[1]).value;
        if ((real == 0.0D) && (imag == 0.0D)) {
          x.setError((short) 2);
          return;
        }
        double arg = Math.atan2(imag, real);
        x.setNumber(arg);
        return;

      // Negating the imaginary cell in place and printing the same operand gives the conjugate.
      // The suffix cell is left alone, so the original letter is kept.
      case 10: 
        if (!checkNumericArgs(evaluator, 1))
          return;
        x = evaluator.firstArg();
        (x.arrayGrid.row(0))[1].value *= -1.0D;
        storeComplexResult(x, x, evaluator);
        return;

      // Uses cos(a+bi) = cos a·cosh b − i·sin a·sinh b, with cosh and sinh built from Math.exp.
      // real and imag are copied out before the cells are overwritten, so the second assignment
      // still sees the original real part.
      case 11: 
        if (!checkNumericArgs(evaluator, 1))
          return;
        x = evaluator.firstArg();
        cell = x.arrayGrid.row(0);
        real = (cell[0]).value;
        imag = (cell[1]).value;
        try {
          double cosh_val = 0.5D * (Math.exp(imag) + Math.exp(-imag));
          double sinh_val = 0.5D * (Math.exp(imag) - Math.exp(-imag));
          (cell[0]).value = (Math.cos(real) * cosh_val);
          (cell[1]).value = (-Math.sin(real) * sinh_val);
          storeComplexResult(x, x, evaluator);
        } catch(ArithmeticException e) {
          x.setError((short) 6);
        }
        return;

      // Uses (a+bi)/(c+di) = ((ac+bd) + (bc−ad)i)/(c²+d²). A zero divisor gives infinite or NaN
      // parts, which storeComplexResult turns into error 6. The suffix cells are OR-ed: 0 with any
      // type keeps that type, while 1 with 2 gives 3, which storeComplexResult rejects, so i and j
      // cannot be mixed.
      case 12: 
        if (!checkNumericArgs(evaluator, 2))
          return;
        x = evaluator.firstArg();
        y = x.next();

        cell = x.arrayGrid.row(0);
        ComplexCell[] cell2 = y.arrayGrid.row(0);

        double real1 = (cell[0]).value;
        double imag1 = (cell[1]).value;

        double real2 = (cell2[0]).value;
        double imag2 = (cell2[1]).value;
        try {
          double denom = real2 * real2 + imag2 * imag2;
          (cell[0]).value = ((real1 * real2 + imag1 * imag2) / denom);
          (cell[1]).value = ((real2 * imag1 - real1 * imag2) / denom);
          (cell[2]).value = ((int) (cell[2]).value | (int) (cell2[2]).value);
          storeComplexResult(x, x, evaluator);
        } catch(ArithmeticException e) {
          x.setError((short) 2);
        }
        return;

      // Uses e^(a+bi) = e^a·(cos b + i·sin b). A real part large enough for Math.exp to overflow
      // gives infinite or NaN parts, which end as error 6 in storeComplexResult.
      case 13: 
        if (!checkNumericArgs(evaluator, 1))
          return;
        x = evaluator.firstArg();
        cell = x.arrayGrid.row(0);
        real = (cell[0]).value;
        imag = (cell[1]).value;
        try {
          double exp = Math.exp(real);
          (cell[0]).value = (exp * Math.cos(imag));
          (cell[1]).value = (exp * Math.sin(imag));
          storeComplexResult(x, x, evaluator);
        } catch(ArithmeticException e) {
          x.setError((short) 6);
        }
        return;

      // Uses ln z = ln|z| + i·arg z, and zero gives error 2. Example: -1 has modulus 1 and angle
      // π, so the real part is exactly 0 and only the imaginary part followed by the suffix is
      // printed.
      case 14: 
        if (!checkNumericArgs(evaluator, 1))
          return;
        x = evaluator.firstArg();
        cell = x.arrayGrid.row(0);
        real = (cell[0]).value;
        imag = (cell[1]).value;
        if ((real == 0.0D) && (imag == 0.0D)) {
          x.setError((short) 2);
          return;
        }
        try {
          (cell[1]).value = (Math.atan2(imag, real));
          double temp = real * real + imag * imag;
          temp = Math.sqrt(temp);
          (cell[0]).value = (Math.log(temp));
          storeComplexResult(x, x, evaluator);
        } catch(ArithmeticException e) {
          x.setError((short) 6);
        }
        return;

      // Same as case 14, with both parts multiplied by 0.4342944819032518. For 100 the real part
      // is ln 100 ≈ 4.60517 times that factor, which is 2.
      case 15: 
        if (!checkNumericArgs(evaluator, 1))
          return;
        x = evaluator.firstArg();
        cell = x.arrayGrid.row(0);
        real = (cell[0]).value;
        imag = (cell[1]).value;
        if ((real == 0.0D) && (imag == 0.0D)) {
          x.setError((short) 2);
          return;
        }
        try {
          double temp = real * real + imag * imag;
          (cell[0]).value = (0.4342944819032518D * Math.log(Math.sqrt(temp)));
          (cell[1]).value = (0.4342944819032518D * Math.atan2(imag, real));
          storeComplexResult(x, x, evaluator);
        } catch(ArithmeticException e) {
          x.setError((short) 6);
        }
        return;

      // Same again with the factor 1.4426950408889634. For 8, ln 8 ≈ 2.07944 times the factor
      // gives a real part of 3.
      case 16: 
        if (!checkNumericArgs(evaluator, 1))
          return;
        x = evaluator.firstArg();
        cell = x.arrayGrid.row(0);
        real = (cell[0]).value;
        imag = (cell[1]).value;
        if ((real == 0.0D) && (imag == 0.0D)) {
          x.setError((short) 2);
          return;
        }
        try {
          double temp = real * real + imag * imag;
          (cell[0]).value = (1.4426950408889634D * Math.log(Math.sqrt(temp)));
          (cell[1]).value = (1.4426950408889634D * Math.atan2(imag, real));

          storeComplexResult(x, x, evaluator);
        } catch(ArithmeticException e) {
          x.setError((short) 6);
        }
        return;

      // Only the base goes through checkNumericArgs. The exponent is converted by toNumber and is
      // used as a real number. The power is taken in polar form, r^n·(cos nθ + i·sin nθ), with r =
      // |z| and θ = atan2(imag, real). 0 to the power 0 gives error 6, and 0 to a negative power
      // gives an infinite base that ends as error 6 in storeComplexResult. Example: i squared has
      // r = 1 and θ = π/2, giving real part cos π = -1 and imaginary part sin π, about 1.2e-16
      // rather than exactly 0.
      case 17: 
        if (!checkNumericArgs(evaluator, 1))
          return;
        x = evaluator.firstArg();
        y = x.next();
        if (!y.toNumber(evaluator))
          return;
        cell = x.arrayGrid.row(0);
        real = (cell[0]).value;
        imag = (cell[1]).value;
        double exponent = y.value;
        if ((real == 0.0D) && (imag == 0.0D) && (exponent == 0.0D)) {
          x.setError((short) 6);
          return;
        }
        double temp = real * real + imag * imag;
        double r = Math.sqrt(temp);
        double base = Math.pow(r, exponent);
        try {
          double m = Math.atan2(imag, real);
          m *= exponent;
          (cell[0]).value = (base * Math.cos(m));
          (cell[1]).value = (base * Math.sin(m));
          storeComplexResult(x, x, evaluator);
        } catch(ArithmeticException e) {
          x.setError((short) 6);
        }
        return;

      // The product accumulator is created on first use and kept on the evaluator, so later calls
      // reuse it. It receives the argument count and the stack position of the first argument and
      // does the whole computation.
      case 18: 
        if (evaluator.productHelper == null)
          evaluator.productHelper = new ProductAccumulator();
        int position = evaluator.firstArg().stackPos;
        evaluator.productHelper.accumulate(evaluator, arg_count, position);
        return;

      // Returns the grid's first cell, the real part.
      case 19: 
        if (!checkNumericArgs(evaluator, 1))
          return;
        x = evaluator.firstArg();
        x.setNumber((x.arrayGrid.row(0))[0].value);
        return;

      // Uses sin(a+bi) = sin a·cosh b + i·cos a·sinh b.
      case 20: 
        if (!checkNumericArgs(evaluator, 1))
          return;
        x = evaluator.firstArg();
        cell = x.arrayGrid.row(0);
        real = (cell[0]).value;
        imag = (cell[1]).value;
        try {
          double cosh_val = 0.5D * (Math.exp(imag) + Math.exp(-imag));
          double sinh_val = 0.5D * (Math.exp(imag) - Math.exp(-imag));
          (cell[0]).value = (Math.sin(real) * cosh_val);
          (cell[1]).value = (Math.cos(real) * sinh_val);
          storeComplexResult(x, x, evaluator);
        } catch(ArithmeticException e) {
          x.setError((short) 6);
        }
        return;

      // Zero is printed unchanged without taking its angle. Any other value gets the root
      // sqrt(r)·(cos θ/2 + i·sin θ/2), with θ from atan2 in (−π, π]. Example: -4 gives r = 4 and θ
      // = π, so the result is 2·(cos π/2 + i·sin π/2): a real part near 1.2e-16 and an imaginary
      // part of 2.
      case 21: 
        if (!checkNumericArgs(evaluator, 1))
          return;
        x = evaluator.firstArg();
        cell = x.arrayGrid.row(0);
        real = (cell[0]).value;
        imag = (cell[1]).value;
        if ((real == 0.0D) && (imag == 0.0D)) {
          storeComplexResult(x, x, evaluator);
          return;
        }
        try {
          double m = Math.atan2(imag, real);
          double tmp3 = real * real + imag * imag;
          double tmp2 = Math.sqrt(tmp3);
          tmp3 = Math.sqrt(tmp2);
          (cell[0]).value = (tmp3 * Math.cos(m / 2.0D));
          (cell[1]).value = (tmp3 * Math.sin(m / 2.0D));
          storeComplexResult(x, x, evaluator);
        } catch(ArithmeticException e) {
          x.setError((short) 6);
        }
        break;

      // Subtracts part by part in the first operand's grid. The suffix cells are OR-ed as in case
      // 12, so an i value minus a j value gives type 3 and an error.
      case 22: 
        if (!checkNumericArgs(evaluator, 2))
          return;
        x = evaluator.firstArg();
        y = x.next();
        cell = x.arrayGrid.row(0);
        cell2 = y.arrayGrid.row(0);

        (cell[0]).value -= (cell2[0]).value;
        (cell[1]).value -= (cell2[1]).value;
        (cell[2]).value = ((int) (cell[2]).value | (int) (cell2[2]).value);

        storeComplexResult(x, x, evaluator);
        return;

      // Like case 18, with a sum accumulator created once and kept on the evaluator.
      case 23: 
        if (evaluator.sumHelper == null)
          evaluator.sumHelper = new SumAccumulator();
        position = evaluator.firstArg().stackPos;
        evaluator.sumHelper.accumulate(evaluator, arg_count, position);
        return;

      // Returns erf of the single argument. A negative argument gives error 6, and erfc_result is
      // the local declared in the 6/26 branch.
      case 25: 
        x = evaluator.firstArg();
        if (!evaluator.checkArgs(arg_count, evaluator.firstArg().stackPos))
          return;
        value = x.value;
        if (value < 0.0D) {
          x.setError((short) 6);
          return;
        }
        erfc_result = erf(value);
        x.setNumber(erfc_result);
        return;

      // Both operands must be non-negative or the result is error 6. They are cut to int before
      // the AND, so 12.9 and 10 give 12 AND 10 = 8.
      case 27: // BITAND
        x = evaluator.firstArg();
        if (!evaluator.checkArgs(arg_count, evaluator.firstArg().stackPos))
          return;
        y = x.next();
        if (x.value < 0 || arg_count == 2 && y.value < 0) {
          x.setError((short) 6);
          return;
        }
        x.setInteger((int) x.value & (int) y.value); //convert to int
        return;

      // real and imag are reused to hold the value and the shift count. A negative value, or a
      // count below 0 or above 53, gives error 6. b_lshift is true for opcode 28 with a
      // non-negative count and for opcode 29 with a negative one, and the shift uses the count's
      // absolute value. Example: opcode 28 with 3 and 2 gives 12, and opcode 29 with 12 and 2
      // gives 3.
      case 28: // BITLSHIFT and BITRSHIFT
      case 29:
        x = evaluator.firstArg();
        if (!evaluator.checkArgs(arg_count, evaluator.firstArg().stackPos))
          return;
        y = x.next();
        real = x.value;
        imag = y.value;
        if (real < 0 || arg_count == 2 && (y.value < 0 || y.value > 53)) {
          x.setError((short) 6);
          return;
        }
        boolean b_lshift =
            (opcode == 28) && (imag >= 0.0D) ||
             (opcode == 29) && (imag < 0.0D);
        int ishift = (int) Math.abs(imag);
        if (b_lshift)
          x.setInteger((int) x.value << ishift); //convert to int
        else
          x.setInteger((int) x.value >> ishift); //convert to int
        return;

      // Same checks as BITAND. Example: 5 OR 3 gives 7.
      case 30: // BITOR
        x = evaluator.firstArg();
        if (!evaluator.checkArgs(arg_count, evaluator.firstArg().stackPos))
          return;
        y = x.next();
        if (x.value < 0 || arg_count == 2 && y.value < 0) {
          x.setError((short) 6);
          return;
        }
        x.setInteger((int) x.value | (int) y.value); //convert to int
        return;

      // Same checks as BITAND. Example: 5 XOR 3 gives 6.
      case 31: // BITXOR
        x = evaluator.firstArg();
        if (!evaluator.checkArgs(arg_count, evaluator.firstArg().stackPos))
          return;
        y = x.next();
        if (x.value < 0 || arg_count == 2 && y.value < 0) {
          x.setError((short) 6);
          return;
        }
        x.setInteger((int) x.value ^ (int) y.value); //convert to int
        return;

      // Uses cosh(a+bi) = cosh a·cos b + i·sinh a·sin b, the hyperbolic functions built from
      // Math.exp of the real part.
      case 33: // IMCOSH
        if (!checkNumericArgs(evaluator, 1))
          return;
        x = evaluator.firstArg();
        cell = x.arrayGrid.row(0);
        real = (cell[0]).value;
        imag = (cell[1]).value;
        try {
          double cosh_val = 0.5D * (Math.exp(real) + Math.exp(-real));
          double sinh_val = 0.5D * (Math.exp(real) - Math.exp(-real));
          (cell[0]).value = (Math.cos(imag) * cosh_val);
          (cell[1]).value = (Math.sin(imag) * sinh_val);
          storeComplexResult(x, x, evaluator);
        } catch(ArithmeticException e) {
          x.setError((short) 6);
        }
        return;

      // Uses sinh(a+bi) = sinh a·cos b + i·cosh a·sin b.
      case 34: // IMSINH
        if (!checkNumericArgs(evaluator, 1))
          return;
        x = evaluator.firstArg();
        cell = x.arrayGrid.row(0);
        real = (cell[0]).value;
        imag = (cell[1]).value;
        try {
          double sinh_val = 0.5D * (Math.exp(real) - Math.exp(-real));
          double cosh_val = 0.5D * (Math.exp(real) + Math.exp(-real));
          (cell[0]).value = (Math.cos(imag) * sinh_val);
          (cell[1]).value = (Math.sin(imag) * cosh_val);
          storeComplexResult(x, x, evaluator);
        } catch(ArithmeticException e) {
          x.setError((short) 6);
        }
        return;

      // Computes sin z = smA + i·sm2B as in case 20, then divides 1 + 0i (oRealNum, oImaginaryNum)
      // by it with case 12's formula, giving (smA − i·sm2B)/(smA² + sm2B²). At a zero of sin, such
      // as z = 0, ntmp is 0 and the parts become NaN, so the result is error 6.
      case 35: // IMCSC
        if (!checkNumericArgs(evaluator, 1))
          return;
        x = evaluator.firstArg();
        cell = x.arrayGrid.row(0);
        real = (cell[0]).value;
        imag = (cell[1]).value;
        try {
          double cosh_val = 0.5D * (Math.exp(imag) + Math.exp(-imag));
          double sinh_val = 0.5D * (Math.exp(imag) - Math.exp(-imag));
          double oRealNum = 1.0;
          double oImaginaryNum = 0;
          double smA = Math.sin(real) * cosh_val;
          double sm2B = Math.cos(real) * sinh_val;
          double ntmp = smA * smA + sm2B * sm2B;
          (cell[0]).value = ((oRealNum * smA + oImaginaryNum * sm2B) / ntmp);
          (cell[1]).value = ((smA * oImaginaryNum - oRealNum * sm2B) / ntmp);
          storeComplexResult(x, x, evaluator);
        } catch(ArithmeticException e) {
          x.setError((short) 6);
        }
        return;

      // Here cosh_val holds 0.5·(e^a − e^−a) and sinh_val holds 0.5·(e^a + e^−a), the reverse of
      // their names. So smA + i·sm2B is sinh a·cos b + i·cosh a·sin b, which is sinh z, and the
      // result is 1 divided by it as in case 35.
      case 36: // IMCSCH
        if (!checkNumericArgs(evaluator, 1))
          return;
        x = evaluator.firstArg();
        cell = x.arrayGrid.row(0);
        real = (cell[0]).value;
        imag = (cell[1]).value;
        try {
          double cosh_val = 0.5D * (Math.exp(real) - Math.exp(-real));
          double sinh_val = 0.5D * (Math.exp(real) + Math.exp(-real));
          double oRealNum = 1.0;
          double oImaginaryNum = 0;
          double smA = Math.cos(imag) * cosh_val;
          double sm2B = Math.sin(imag) * sinh_val;
          double ntmp = smA * smA + sm2B * sm2B;
          (cell[0]).value = ((oRealNum * smA + oImaginaryNum * sm2B) / ntmp);
          (cell[1]).value = ((smA * oImaginaryNum - oRealNum * sm2B) / ntmp);
          storeComplexResult(x, x, evaluator);
        } catch(ArithmeticException e) {
          x.setError((short) 6);
        }
        return;

      // Computes cos z = cos a·cosh b − i·sin a·sinh b as in case 11, then inverts it with the
      // same division as case 35.
      case 37: // IMSEC
        if (!checkNumericArgs(evaluator, 1))
          return;
        x = evaluator.firstArg();
        cell = x.arrayGrid.row(0);
        real = (cell[0]).value;
        imag = (cell[1]).value;
        try {
          double cosh_val = 0.5D * (Math.exp(imag) + Math.exp(-imag));
          double sinh_val = 0.5D * (Math.exp(imag) - Math.exp(-imag));
          double oRealNum = 1.0;
          double oImaginaryNum = 0;
          double smA = Math.cos(real) * cosh_val;
          double sm2B =  - Math.sin(real) * sinh_val;
          double ntmp = smA * smA + sm2B * sm2B;
          (cell[0]).value = ((oRealNum * smA + oImaginaryNum * sm2B) / ntmp);
          (cell[1]).value = ((smA * oImaginaryNum - oRealNum * sm2B) / ntmp);
          storeComplexResult(x, x, evaluator);
        } catch(ArithmeticException e) {
          x.setError((short) 6);
        }
        return;

      // Computes cosh z = cosh a·cos b + i·sinh a·sin b as in case 33, then inverts it with the
      // same division as case 35.
      case 38: // IMSECH
        if (!checkNumericArgs(evaluator, 1))
          return;
        x = evaluator.firstArg();
        cell = x.arrayGrid.row(0);
        real = (cell[0]).value;
        imag = (cell[1]).value;
        try {
          double cosh_val = 0.5D * (Math.exp(real) + Math.exp(-real));
          double sinh_val = 0.5D * (Math.exp(real) - Math.exp(-real));
          double oRealNum = 1.0;
          double oImaginaryNum = 0;
          double smA = Math.cos(imag) * cosh_val;
          double sm2B = Math.sin(imag) * sinh_val;
          double ntmp = smA * smA + sm2B * sm2B;
          (cell[0]).value = ((oRealNum * smA + oImaginaryNum * sm2B) / ntmp);
          (cell[1]).value = ((smA * oImaginaryNum - oRealNum * sm2B) / ntmp);
          storeComplexResult(x, x, evaluator);
        } catch(ArithmeticException e) {
          x.setError((short) 6);
        }
        return;

      // Whatever the names suggest, oRealDenominator + i·oImagDenominator is cos z and
      // oImaginaryNum + i·oRealNum is sin z. The result is cos z divided by sin z, with amp = |sin
      // z|². The locals declared on the lines below are also assigned in case 40, because both
      // cases share the switch block.
      case 39: // IMCOT
        if (!checkNumericArgs(evaluator, 1))
          return;
        x = evaluator.firstArg();
        cell = x.arrayGrid.row(0);
        real = (cell[0]).value;
        imag = (cell[1]).value;
        double oRealNum = 0,oImaginaryNum = 0;
        double cosHTempValue = 0,sinHTempValue = 0,oRealDenominator = 0,
               oImagDenominator = 0;
        try {
          cosHTempValue = 0.5D * (Math.exp(imag) + Math.exp(-imag));
          sinHTempValue = 0.5D * (Math.exp(imag) - Math.exp(-imag));
          oRealDenominator = Math.cos(real) * cosHTempValue;
          oImagDenominator =  - Math.sin(real) * sinHTempValue;
          oImaginaryNum =  Math.sin(real) * cosHTempValue;
          oRealNum =  Math.cos(real) * sinHTempValue;
          double amp = oRealNum * oRealNum + oImaginaryNum * oImaginaryNum;
          (cell[0]).value = ((oRealDenominator * oImaginaryNum +
                          oImagDenominator * oRealNum) / amp);
          (cell[1]).value = ((oImagDenominator * oImaginaryNum -
                          oRealDenominator * oRealNum) / amp);
          storeComplexResult(x, x, evaluator);
        } catch(ArithmeticException e) {
          x.setError((short) 6);
        }
        return;

      // Uses the same pieces as case 39, but divides sin z by cos z, with amp = |cos z|². Example:
      // z = 0 gives sin z = 0 and cos z = 1, so both parts are 0 and the result prints as 0.
      case 40: { // IMTAN

        if (!checkNumericArgs(evaluator, 1))
          return;
        x = evaluator.firstArg();
        cell = x.arrayGrid.row(0);
        real = (cell[0]).value;
        imag = (cell[1]).value;

        try {
          cosHTempValue = 0.5D * (Math.exp(imag) + Math.exp(-imag));
          sinHTempValue = 0.5D * (Math.exp(imag) - Math.exp(-imag));
          oImaginaryNum = Math.sin(real) * cosHTempValue;
          oRealNum = Math.cos(real) * sinHTempValue;
          oRealDenominator = Math.cos(real) * cosHTempValue;
          oImagDenominator = -Math.sin(real) * sinHTempValue;
          double amp = oRealDenominator * oRealDenominator +
                       oImagDenominator * oImagDenominator;
          (cell[0]).value = ((oImaginaryNum * oRealDenominator +
                          oRealNum * oImagDenominator) / amp);
          (cell[1]).value = ((oRealNum * oRealDenominator -
                          oImaginaryNum * oImagDenominator) / amp);
          storeComplexResult(x, x, evaluator);
        } catch(ArithmeticException e) {
          x.setError((short) 6);
        }
        return;
      }

    }
  }

  /**
   * Creates all five scratch arrays together but tests only hyperError, so after the first call
   * existing arrays are kept, still holding values from earlier evaluations. The sizes fit their
   * readers: 8 uniformTerms for besselLargeOrder, 5 and 4 coefficients for besselTransition, 2
   * slots for the order range of besselRatioContinuedFraction and 1 error slot for the
   * hypergeometric helpers.
   */
  private static void allocateWorkspace(Evaluator evaluator) {
    if (evaluator.hyperError == null) {
      evaluator.uniformTerms = new double[8];
      evaluator.transitionF = new double[5];
      evaluator.transitionG = new double[4];
      evaluator.orderRange = new double[2];
      evaluator.hyperError = new double[1];
    }
  }

  /***
   * Store the complex number held in the source operand as text in the
   * result operand.
   ***/
  public static void storeComplexResult(Operand result, Operand source,
                                        Evaluator evaluator) {
    // The three cells are copied into locals before the text is reset. Every caller in this class
    // passes the same operand as result and source. Example outputs: real 3 with imag -1 gives
    // 3-i, real 0 with imag -2 and type 2 gives the formatted -2 followed by j, and real 2.5 with
    // imag 0 gives only the formatted 2.5.
    ComplexCell[] cell = source.arrayGrid.row(0);
    double real = cell[0].value;
    double imag = cell[1].value;
    int c_typ = (int) (cell[2]).value;
    // Check for infinity and NaN.
    if (Double.isInfinite(real) || Double.isInfinite(imag) ||
        Double.isNaN(real) || Double.isNaN(imag)) {
      result.setError((short) 6);
      return;
    }

    // Take the real and imaginary parts of the complex number
    // and assemble a value string in result.
    CharBuffer value = result.resetText(24);
    // Type 3 comes only from OR-ing suffix types 1 and 2 in the division and subtraction cases.
    // This check follows resetText, so the text has already been reset when the error is set.
    if (c_typ == 3) {
      result.setError((short) 6); // "can't perform operation".
      return;
    }
    // With a zero real part only the imaginary part is printed, and a magnitude of 1 drops the
    // digit, so 0+1i prints as i and 0−1i as -i.
    if (real == 0.0D) {
      if (imag == 0.0D) {
        value.appendChar('0'); // 0.
        return;
      }
      if (imag == 1.0D) {
        value.appendChar(c_typ == 2 ? 'j' : 'i'); // i or j.
        return;
      }
      if (imag == -1.0D) {
        value.appendString(c_typ == 2 ? "-j" : "-i"); // -i or -j.
        return;
      }
      value.append(Evaluator.formatNumber(imag)); 
      value.appendChar(c_typ == 2 ? 'j' : 'i'); // <imag>i or <imag>j.
      return;
    }
    // A positive imaginary part gets '+', and ±1 prints no digits. For a negative imaginary part
    // other than −1 no sign is added here, so the minus must come from the formatted imag text.
    // Example: real 3 with imag 1 gives 3+i, and with imag 2 gives 3+2i.
    value.append(Evaluator.formatNumber(real)); 
    if (imag != 0.0D) {
      if (imag > 0.0D)
        value.appendChar('+'); // <real>+
      if (imag == -1.0D)
        value.appendChar('-'); // <real>-
      else if (imag != 1.0D)
        value.append(Evaluator.formatNumber(imag)); // <real>+<imag>
      value.appendChar(c_typ == 2 ? 'j' : 'i'); // i or j.
    }
  }


  /***
   * Converts the first arg_count arguments to complex numbers; on failure
   * the error is stored in the first argument.
   ***/
  private static boolean checkNumericArgs(Evaluator evaluator, int arg_count) {
    // Every error is written to the first argument x, whichever operand failed, and the loop stops
    // at the first failure, so later operands stay unconverted. A type-5 operand is read from its
    // sheet cell at (row1, col1), and other references are resolved in place. If readCell returns
    // null, the operand itself is inspected instead.
    ComplexCell cell;
    Operand x = evaluator.firstArg();

    for (Operand operand = x; arg_count-- > 0; operand = operand.next()) {
      if (operand.getType() == 5) {
        cell = evaluator.readCell(operand.sheet, operand.row1, operand.col1);
      } else {
        if (operand.isReference())
          operand.resolve(evaluator);
        cell = operand;
      }
      if (cell == null)
        cell = operand;

      // The type of the source value picks the conversion. Types 0, 3 and 6–11 give error 3, type
      // 4 passes its own code from operand.value, and types with no case leave the operand
      // unchanged and count as success.
      switch (cell.getType()) {
        case 0: 
        case 3: 
        case 6: 
        case 7: 
        case 8: 
        case 9: 
        case 10: 
        case 11: 
          x.setError((short)3); // "invalid argument".
          return false;
        // Type 5 zeroes the operand and then shares type 1's conversion, which writes the grid
        // [cell.value, 0, 0]. Suffix type 0 means no letter was given, and storeComplexResult
        // prints it as i.
        case 5: 
          operand.setNumber(0.0);
          // falls through
        case 1: 
          ComplexCell[] cplcell = FunctionPack.newMatrix(operand, 1, 3).row(0);
          (cplcell[0]).setNumber(cell.value);
          (cplcell[1]).setNumber(0.0D);
          (cplcell[2]).setNumber(0.0D);
          break;
        // Text goes to parseComplexArgument, which builds the grid on the operand, and text it
        // cannot read gives error 6.
        case 2: 
          if (!parseComplexArgument(evaluator, cell, operand)) {
            x.setError((short) 6);
            return false;
          }
          break;
        case 4: 
          x.setError((short) (int) operand.value);
          return false;
        default:
          break;
      }
    }
    return true;
  }

  /***
   * Parses a complex number of the form [<real><sign>]<imag>[i|j] from the
   * text of param and stores the real part, the imaginary part and the
   * suffix type (1 for i, 2 for j) in result. The trailing i or j is
   * removed while parsing and appended again afterwards.
   ***/
  static boolean parseComplexArgument(Evaluator evaluator, ComplexCell param, Operand result) {
    // The parser and decimal pattern are shared objects on the evaluator, so each call points the
    // parser at this argument's text. Removing the suffix changes param.text itself, and every
    // return after a removal appends the letter back; any new exit path must do the same.
    ComplexParser bc = evaluator.complexParser;
    CharBuffer value = param.text;
    int vlen = value.length();
    char vch = vlen > 0 ? value.chars[vlen - 1] : (char) 0;
    int itype = (vch == 'i') ? 1 : (vch == 'j') ? 2 : 0;
    if (itype > 0) {
      value.removeLast(); // Remove the trailing i or j.
    }

    // Check for complex argument.
    bc.setBuffer(param.text);
    NumberPattern pattern = evaluator.decimalPoint;
    bc.skipSpaces();
    // After the first number the parser is either at the end (a plain number, or an imaginary part
    // with a suffix) or at whatever follows the real part. Example: "4i" becomes "4", parses to
    // the end, and is stored as real 0 and imaginary 4.
    if (bc.parseNumber(pattern)) {
      ComplexCell[] cplcell = FunctionPack.newMatrix(result, 1, 3).row(0);      
      cplcell[0].setNumber(bc.number);
      if (bc.atEnd()) {
        // Real component - no imaginary.
        if (itype > 0) {
          // Assume forgotten sign on imaginary component with something
          // like 4i.
          (cplcell[1]).setNumber((cplcell[0]).value);
          (cplcell[0]).value = 0.0D;
          (cplcell[2]).setInteger(itype);
          value.appendChar((itype == 1) ? 'i' : 'j');
          return true;
        }
        // Complete real number.
        (cplcell[1]).setNumber(0.0D);
        (cplcell[2]).setNumber(0.0D);
        return true;
      }

      // A real part followed by more text is accepted only with a suffix and then a sign, provided
      // the first parseNumber stops before the sign. "3+i" becomes "3+", where the sign is the
      // last character and sets the imaginary part to 1. For "3+4i" the parser steps back over the
      // sign, so the text parsed as the imaginary part starts with it.
      if (itype > 0) {
        bc.skipSpaces();
        char sign = bc.read();
        if ((sign == '+') || (sign == '-')) {
          if (bc.atEnd()) {
            (cplcell[1]).setNumber((sign == '+') ? 1.0D : -1.0D);
            (cplcell[2]).setInteger(itype);
            value.appendChar((itype == 1) ? 'i' : 'j');
            return true;
          }
          bc.back(); // Keep the sign character in front of the imaginary part.
          if (bc.parseNumber(pattern)) {
            boolean complete = bc.atEnd(); // false on trailing characters after the imaginary number
            (cplcell[1]).setNumber(bc.number);
            (cplcell[2]).setInteger(itype);
            value.appendChar((itype == 1) ? 'i' : 'j');
            return complete;
          }
          value.appendChar((itype == 1) ? 'i' : 'j');
        } else {
          value.appendChar((itype == 1) ? 'i' : 'j');
        }
      }
      // Reached when there is no suffix but text is left over, or a suffix but no sign after the
      // real part, as in "3 4i". Both are rejected.
      return false;
    }

    // Check for a bare imaginary unit.
    if (itype != 0) {
      // With no leading number, only a suffix alone or a signed suffix is accepted, and the real
      // part is 0. For "i" the parser is at the end, so nextch is 0 and the imaginary part is 1.
      // For "-i", when parseNumber consumed nothing, nextch is '-' and the imaginary part is −1.
      char nextch = bc.atEnd() ? 0 : bc.read();
      if ((nextch == 0) || (nextch == '+') || (nextch == '-')) {
        ComplexCell[] cplcell = FunctionPack.newMatrix(result, 1, 3).row(0);
        (cplcell[1]).setNumber((nextch == '-') ? -1.0D : 1.0D);
        (cplcell[0]).setNumber(0.0D);
        (cplcell[2]).setInteger(itype);
        value.appendChar((itype == 1) ? 'i' : 'j');
        return true;
      }
      value.appendChar((itype == 1) ? 'i' : 'j');
    }  
    return  false;
  }

  /**
   * Below magnitude 1 this defers to erf, and erf defers back only above magnitude 1, so the two
   * never call each other in a loop; at exactly ±1 erfc uses its own formula. Otherwise it
   * evaluates exp(−v²)·P(|v|)/Q(|v|), with one rational pair for |v| < 8 and another above, and
   * reflects negative input as 2 − result. If −v² is below −709.782712893384, or the product is 0,
   * it returns 0 for v ≥ 0 and 2 for v < 0. Example: erfc(0) = 1 − erf(0) = 1.
   */
  double erfc(double value) {
    double avalue = Math.abs(value);
    if (avalue < 1.0D) {
      return 1.0D - erf(value);
    }

    double zsquared = -value * value;
    if (zsquared >= -709.782712893384D) {
      double py = Math.exp(zsquared);
      double qy1, qy2;
      if (avalue < 8.0D) {
        qy1 = (((((((2.461969814735305e-10 * avalue + 0.5641895648310689) * avalue + 7.463210564422699) * avalue
            + 48.63719709856814) * avalue + 196.5208329560771) * avalue + 526.4451949954773) * avalue
            + 934.5285271719576) * avalue + 1027.5518868951572) * avalue + 557.5353353693994;
        qy2 = (((((((avalue + 13.228195115474499) * avalue + 86.70721408859897) * avalue + 354.9377788878199)
            * avalue + 975.7085017432055) * avalue + 1823.9091668790973) * avalue + 2246.3376081871097) * avalue
            + 1656.6630919416134) * avalue + 557.5353408177277;
      } else // avalue is not small.
      {
        qy1 = ((((0.5641895835477551 * avalue + 1.275366707599781) * avalue + 5.019050422511805) * avalue
            + 6.160210979930536) * avalue + 7.4097426995044895) * avalue + 2.9788666537210022;
        qy2 = (((((avalue + 2.2605286322011726) * avalue + 9.396035249380015) * avalue + 12.048953980809666)
            * avalue + 17.08144507475659) * avalue + 9.608968090632859) * avalue + 3.369076451000815;
      }
      double result = py * qy1 / qy2;
      if (value < 0.0D)
        result = 2.0D - result;
      if (result != 0.0D)
        return result;
    }
    return value >= 0.0D ? 0.0D : 2.0D;
  }

  /**
   * For |v| ≤ 1 this returns v·P(v²)/Q(v²), which is odd in v, so erf(0) = 0 and erf(−v) =
   * −erf(v). Larger magnitudes use 1 − erfc(v), and erfc's reflection makes erf(−3) equal 1 − (2 −
   * erfc(3)), a value near −1.
   */
  double erf(double value) {
    if (Math.abs(value) > 1.0D)
      return 1.0D - erfc(value);
    double size = value * value;
    return value * ((((9.604973739870516 * size + 90.02601972038427) * size + 2232.005345946843) * size
        + 7003.325141128051) * size + 55592.30130103949) / (((((size + 33.56171416475031) * size
        + 521.3579497801527) * size + 4594.323829709801) * size + 22629.000061389095) * size + 49267.39426086359);
  }

  /**
   * Picks a method by the sizes of order and x (power series, the large-x asymptotic form, a
   * continued fraction with recurrence, or a large-order expansion) and multiplies in at the end
   * the sign gathered from a negative integer order or a negative x. orderRange on the evaluator
   * carries orders into and out of besselRatioContinuedFraction, so allocateWorkspace must have
   * run first. A non-integer order with a negative x gives 0.
   */
  double besselJnu(Evaluator evaluator, double order, double x) {
    int isInteger = 0;
    int sign = 1;
    double absOrder = Math.abs(order);
    double floorOrder = Math.floor(absOrder);
    if (floorOrder == absOrder) {
      isInteger = 1;
      // Only the parity of an integer order matters, and reducing it modulo 16384 first keeps the
      // int cast in range for huge orders. Example: order −3 with x −2 flips the sign twice, so
      // the result equals the value for order 3 at x 2.
      int parity = (int) (absOrder - 16384.0 * Math.floor(absOrder / 16384.0));
      if (order < 0.0) {
        if ((parity & 1) == 1)
          sign = -sign;
        order = absOrder;
      }
      if (x < 0.0) {
        if ((parity & 1) == 1)
          sign = -sign;
        x = -x;
      }
      // Orders 0 and 1 use their own approximations, with x already non-negative. Order 0 has
      // parity 0, so its sign is always 1 and is not applied.
      if (order == 0.0)
        return besselJ0(x);
      if (order == 1.0)
        return sign * besselJ1(x);
    }
    double result;
    if (x < 0.0 && floorOrder != absOrder) {
      result = 0.0;
    } else {
      double absX = Math.abs(x);
      // An |x| below 1.1102230246251565e-16 returns 0 for every order that reaches this point.
      if (absX < 1.1102230246251565e-16) {
        result = 0.0;
      } else {
        // When x is small beside the order (x < 3.6·sqrt(order) with order > 21), the power series
        // is used. When x > 21 and order < 3.6·sqrt(x), the asymptotic form is used. Example:
        // order 25 with x 1 takes the series, since 1 < 18, and order 2 with x 30 takes the
        // asymptotic form, since 2 < 19.7.
        double limit = 3.6 * Math.sqrt(absX);
        if (absX < 3.6 * Math.sqrt(absOrder) && absOrder > 21.0)
          return sign * besselISeries(order, x);
        if (absOrder < limit && absX > 21.0)
          return sign * besselAsymptotic(order, x);
        if (absOrder < 500.0) {
          // For integer orders the continued fraction and backward recurrence run from the order
          // down toward 0. If they stop at order 0 or 1, the ratio is scaled by J0(x) or J1(x).
          // Otherwise limit now holds the order where the recurrence stopped, and the code goes on
          // with it.
          if (isInteger != 0) {
            evaluator.orderRange[0] = order;
            evaluator.orderRange[1] = 0.0;
            double ratio = besselRatioContinuedFraction(evaluator.orderRange, x, true);
            limit = evaluator.orderRange[1];
            order = evaluator.orderRange[0];
            if (limit == 0.0) {
              result = besselJ0(x) / ratio;
              return sign * result;
            }
            if (limit == 1.0) {
              result = besselJ1(x) / ratio;
              return sign * result;
            }
          }
          // The first branch handles order ≤ 2x outside the window 0 ≤ order < 20 and 6 < x < 20.
          // It evaluates a starting value at a lowered order by the asymptotic form or the series,
          // then links it to the requested order with a continued-fraction ratio. The else branch
          // starts the recurrence at a high order and runs it down to the requested one.
          if (!(absOrder > 2.0 * absX) && (!(order >= 0.0) || !(order < 20.0) || !(absX > 6.0) || !(absX < 20.0))) {
            // limit, the order to start from, is reduced first: at 30 or below it becomes 2, and
            // below 90 it becomes three quarters of itself, so 40 becomes 30.
            if (limit <= 30.0) {
              limit = 2.0;
            } else if (limit < 90.0) {
              limit = 3.0 * limit / 4.0;
            }
            double ratio;
            double startOrder;
            // When the order is well above limit, the target keeps the order's fractional part, so
            // order 40.5 with limit 2 gives target 2.5. For a negative order, limit is negated and
            // the two ends of orderRange are swapped.
            if (absOrder > limit + 3.0) {
              if (order < 0.0)
                limit = -limit;
              double fraction = order - Math.floor(order);
              double target = Math.floor(limit) + fraction;
              if (order > 0.0) {
                evaluator.orderRange[0] = order;
                evaluator.orderRange[1] = target;
                ratio = besselRatioContinuedFraction(evaluator.orderRange, x, true);
                startOrder = evaluator.orderRange[1];
                order = evaluator.orderRange[0];
              } else {
                evaluator.orderRange[0] = target;
                evaluator.orderRange[1] = order;
                ratio = besselRatioContinuedFraction(evaluator.orderRange, x, true);
                startOrder = evaluator.orderRange[0];
              }
              // A zero ratio returns 0 instead of being divided by.
              if (ratio == 0.0) {
                result = 0.0;
                return sign * result;
              }
            } else {
              startOrder = order;
              ratio = 1.0;
            }
            double absStart = Math.abs(startOrder);
            double crossover;
            // crossover chooses between the asymptotic form and the series for the starting order
            // s. Below 26 it is (0.0083·s + 0.09)·s + 12.9, so s = 2 gives about 13.11; from 26 up
            // it is 0.9·s.
            if (absStart < 26.0) {
              crossover = (0.0083 * absStart + 0.09) * absStart + 12.9;
            } else {
              crossover = 0.9 * absStart;
            }
            double start;
            if (x > crossover) {
              start = besselAsymptotic(startOrder, x);
            } else {
              start = besselISeries(startOrder, x);
            }
            // For positive orders the starting value is divided by the ratio, and for negative
            // orders it is multiplied, matching which end of orderRange the call above filled.
            if (order > 0.0) {
              result = start / ratio;
            } else {
              result = start * ratio;
            }
          } else {
            // bound = x + order + 1, raised to at least 30, sets the high starting order, and
            // adding floor(bound − order) keeps the order's fractional part. Example: order 3 with
            // x 10 gives bound 14, raised to 30, so the recurrence starts at order 30 and the
            // series value there is scaled by the returned ratio.
            double endOrder = order;
            double bound = absX + absOrder + 1.0;
            if (bound < 30.0)
              bound = 30.0;
            double startOrder = order + Math.floor(bound - order);
            evaluator.orderRange[0] = startOrder;
            evaluator.orderRange[1] = endOrder;
            double ratio = besselRatioContinuedFraction(evaluator.orderRange, x, false);
            result = besselISeries(evaluator.orderRange[0], x) * ratio;
          }
        } else if (order < 0.0) {
          // For orders of 500 or more, a negative order gives 0, x/order² > 0.3 takes the
          // asymptotic form, and anything else uses the uniform large-order expansion. Example:
          // order 600 with x 200 gives 200/360000, far below 0.3, so besselLargeOrder runs.
          result = 0.0;
        } else if (x / order / order > 0.3) {
          result = besselAsymptotic(order, x);
        } else {
          result = besselLargeOrder(evaluator, order, x);
        }
      }
    }
    return sign * result;
  }

  /**
   * toFrom[0] is the order the continued fraction starts from and toFrom[1] is the target order.
   * Both may be rewritten: toFrom[0] drops by 1 on a retry, and toFrom[1] is set to where the
   * recurrence stopped, and callers read both back. The first loop evaluates the fraction with
   * numerators −x² and partial denominators 2·toFrom[0] + 2, +4 and so on, using the forward
   * recurrences on pk and qk. It stops when successive approximants agree to
   * 1.1102230246251565e-16 relatively, or after 1000 steps.
   */
  double besselRatioContinuedFraction(double[] toFrom, double x, boolean HankelHkNu) {
    // 1 while a negative order may still be lowered once
    int retry = toFrom[0] >= 0.0 ? 0 : 1;
    while (true) {
      double pkm2 = 0.0;
      double qkm2 = 1.0;
      double pkm1 = x;
      double qkm1 = toFrom[0] + toFrom[0];
      double xk = -x * x;
      double yk = qkm1;
      double ans = 1.0;
      int iter = 0;
      double test;
      do {
        yk += 2.0;
        double pk = pkm1 * yk + pkm2 * xk;
        double qk = qkm1 * yk + qkm2 * xk;
        pkm2 = pkm1;
        pkm1 = pk;
        qkm2 = qkm1;
        qkm1 = qk;
        double r = qk == 0.0 ? 0.0 : pk / qk;
        if (r != 0.0) {
          test = Math.abs((ans - r) / r);
          ans = r;
        } else {
          test = 1.0;
        }
        if (++iter > 1000 || test < 1.1102230246251565e-16) {
          break;
        }
        // Dividing all four recurrence values by the same factor leaves each ratio pk/qk unchanged
        // while keeping them from overflowing.
        if (Math.abs(pk) > 1.4411518807585587E17) {
          pkm2 /= 1.4411518807585587E17;
          pkm1 /= 1.4411518807585587E17;
          qkm2 /= 1.4411518807585587E17;
          qkm1 /= 1.4411518807585587E17;
        }
      } while (test > 1.1102230246251565e-16);
      // A negative start order gets one retry. If the fraction's value is below 0.125 in magnitude
      // on the first pass, the start order is lowered by 1 and the fraction recomputed; retry then
      // becomes −1, so the next pass goes straight to the recurrence.
      if (retry <= 0 || Math.abs(ans) >= 0.125) {
        // Backward recurrence down to the target order.
        double target = toFrom[1];
        // The backward recurrence next = (2ν·current − x·previous)/x steps ν down by 1, starting
        // from toFrom[0] − 1, until ν is within half a unit of the target. Example: start 5 and
        // target 2 run the step with ν = 4 and ν = 3 and stop with ν = 2.
        double previous = 1.0;
        double current = 1.0 / ans;
        double nu = toFrom[0] - 1.0;
        double twoNu = 2.0 * nu;
        double next;
        do {
          next = (current * twoNu - previous * x) / x;
          previous = current;
          current = next;
          twoNu -= 2.0;
          nu -= 1.0;
        } while (nu > target + 0.5);
        // With the Hankel flag, a non-negative target and a last step that shrank in magnitude,
        // the previous value is returned and ν goes back up by 1, so toFrom[1] names the order
        // that returned value belongs to.
        if (HankelHkNu && target >= 0.0 && Math.abs(previous) > Math.abs(current)) {
          nu += 1.0;
          next = previous;
        }
        toFrom[1] = nu;
        return next;
      }
      retry = -1;
      toFrom[0] -= 1.0;
    }
  }

  /**
   * Sums 1 plus terms, each being the previous one times −x²/4 and divided by r·(order + r), until
   * a term is at most 1.1102230246251565e-16 of the sum. It then multiplies by (x/2)^order/Γ(order
   * + 1). Example: order 1 with x 2 gives terms −1/2, +1/12, −1/144 and so on, a sum near 0.5767,
   * and since (x/2)^1/Γ(2) = 1 the result is about 0.5767.
   */
  double besselISeries(double order, double x) {
    int sign = 1;
    double xx = -x * x / 4.0;
    double term = 1.0D;
    double sum = term; 
    double r = 1.0D;
    double ratio = 1.0D;

    while (!(ratio <= 1.1102230246251565e-16)) {
      term *= (xx / (r * (order + r)));
      sum += term;
      r += 1.0D;
      if (sum != 0.0D)
        ratio = Math.abs(term / sum);
    }

    // Find exponent, and compute result.
    double temp = 1.4426950408889634 * Math.log(ratio);
    int ex = (int) Math.floor(temp);
    double man = temp - ex;
    double yy = man * man;
    int scaledExponent = (int) (ex * order);
    double value;
    // The direct product is used only when scaledExponent lies strictly between −1023 and 1023 and
    // the order lies in (0, 170.6243769563027).
    if ((scaledExponent > -1023) && (scaledExponent < 1023) && (order > 0.0D) && (order < 170.6243769563027D)) {
      value = sum * (Math.pow(0.5 * x, order) / StatFunction.gammaFunction(order + 1.0));
    } else {
      // The log-space form splits the sum's sign off so its logarithm exists, and clamps the
      // result: below −709.782712893384 it gives 0, and above 709.782712893384 it gives the
      // sentinel.
      double logValue = order * Math.log(0.5 * x) - StatFunction.logGamma(order + 1.0);
      if (sum < 0.0D) {
        sign = -sign;
        sum = -sum;
      }
      logValue += Math.log(sum);
      if (logValue < -709.782712893384D)
        return 0.0D;
      if (logValue > 709.782712893384D)
        return 1.7976931348623153E308;
      value = sign * Math.exp(logValue);
    }
    return value;
  }

  /**
   * Builds the two asymptotic series P and Q in 1/(8x), with mu = 4·order² and two terms per pass.
   * It keeps the partial sums seen at the smallest ratio of term to P, and stops once the ratio
   * rises again after a minimum. pBest and qBest start at 1E38 and are replaced only when the
   * ratio falls below the running minimum, which starts at 1. Example: order 0.5 gives mu = 1, so
   * every term is 0, P = 1, Q = 0, and the result is sqrt(2/(πx))·cos(x − π/2) = sqrt(2/(πx))·sin
   * x.
   */
  double besselAsymptotic(double order, double x) {
    double mu = 4.0D * order * order; 
    double k = 1.0D;
    double z8 = 8.0D * x;
    double odd = 1.0D;
    double p = 1.0D;
    double term = (mu - 1.0D) / z8;
    double q = term;
    double sign = 1.0D;
    double ratioMin = 1.0D;
    int found = 0;
    double ratio = 1.0D;
    double pBest = 1E38;
    double qBest = 1E38;

    // Asymptotic expansion, stopped where the terms start to grow.
    while (!(ratio <= 1.1102230246251565e-16)) {
      double nextOdd = odd + 2.0D;
      double nextK = k + 1.0D;
      sign = -sign;
      double pTerm = term * ((mu - nextOdd * nextOdd) / (nextK * z8));
      p += sign * pTerm;
      odd = nextOdd + 2.0D;
      k = nextK + 1.0D;
      term = pTerm * ((mu - odd * odd) / (k * z8));
      q += sign * term;
      ratio = Math.abs(term / p);
      if (ratio < ratioMin) {
        ratioMin = ratio;
        qBest = q;
        pBest = p;
        found = 1;
      }
      if (found != 0 && !(ratio <= ratioMin)) {
        break;
      }
    }
    double phase = x - (0.5 * order + 0.25) * Math.PI;
    return Math.sqrt(2.0 / (Math.PI * x)) * (pBest * Math.cos(phase) - qBest * Math.sin(phase));
  }

  /**
   * Expands for large orders in Airy functions evaluated at order^(2/3)·zeta, with zeta taken from
   * z = x/order. For x < order, zz > 0 and zeta > 0. For x > order, zz < 0, zeta < 0 and sign is
   * −1. Within 0.7·order^(1/3) of x = order the work goes to besselTransition, and z = 1 exactly
   * gives 0. Example: order 1000 has order^(1/3) = 10, so x from 993 to 1007 uses
   * besselTransition.
   */
  double besselLargeOrder(Evaluator evaluator, double order, double x) {
    if (Math.abs((x - order) / cubeRoot(order)) <= 0.7) {
      return besselTransition(evaluator, order, x);
    }
    double z = x / order;
    double zz = 1.0 - z * z;
    if (zz == 0.0) {
      return 0.0;
    }
    double root;
    double t;
    double zeta;
    int sign;
    if (zz > 0.0) {
      root = Math.sqrt(zz);
      t = 1.5 * (Math.log((1.0 + root) / z) - root);
      zeta = cubeRoot(t * t);
      sign = 1;
    } else {
      root = Math.sqrt(-zz);
      t = 1.5 * (root - Math.acos(1.0 / z));
      zeta = -cubeRoot(t * t);
      sign = -1;
    }
    double invT = Math.abs(1.0 / t);
    double cbrtT = cubeRoot(t);
    double nu23 = cubeRoot(order * order);
    // airy stores Ai and Ai' in evaluator.airyAi and airyAiPrime, which the return line reads, so
    // nothing may call airy between here and the return.
    airy(evaluator, nu23 * zeta);
    // uniformTerms[k] holds the k-th coefficient polynomial in inv = 1/zz divided by root^k, so
    // odd entries carry an extra 1/root. It has 8 slots because the loop below reads indices 0
    // through 7.
    evaluator.uniformTerms[0] = 1.0;
    double inv = 1.0 / zz;
    evaluator.uniformTerms[1] = (-0.20833333333333334 * inv + 0.125) / root;
    evaluator.uniformTerms[2] = ((0.3342013888888889 * inv - 0.4010416666666667) * inv + 0.0703125) / zz;
    evaluator.uniformTerms[3] = (((-1.0258125964506173 * inv + 1.8464626736111112) * inv - 0.8912109375) * inv
        + 0.0732421875) / (root * zz);
    double zz2 = zz * zz;
    evaluator.uniformTerms[4] = ((((4.669584423426247 * inv - 11.207002616222994) * inv + 8.78912353515625) * inv
        - 2.3640869140625) * inv + 0.112152099609375) / zz2;
    evaluator.uniformTerms[5] = (((((-28.212072558200244 * inv + 84.63621767460073) * inv - 91.81824154324002) * inv
        + 42.53499874538846) * inv - 7.368794359479632) * inv + 0.22710800170898438) / (zz2 * root);
    double zz3 = zz2 * zz;
    evaluator.uniformTerms[6] = ((((((212.57013003921713 * inv - 765.2524681411817) * inv + 1059.9904525279999) * inv
        - 699.5796273761325) * inv + 218.1905117442116) * inv - 26.491430486951554) * inv + 0.5725014209747314)
        / zz3;
    evaluator.uniformTerms[7] = (((((((-1919.457662318407 * inv + 8061.722181737309) * inv - 13586.550006434138) * inv
        + 11655.393336864534) * inv - 5305.646978613403) * inv + 1200.9029132163525) * inv - 108.09091978839466)
        * inv + 1.7277275025844574) / (zz3 * root);
    double sumP = 0.0;
    double sumQ = 0.0;
    double scale = 1.0;
    double usePTerms = 1.0;
    double useQTerms = 1.0;
    double minP = 1.7976931348623153E308;
    double minQ = 1.7976931348623153E308;
    // At most four passes, k = 0 to 3, each add one P piece and one Q piece, with powers of invT
    // built up as j runs from 0 to 2k. A P term's sign is +1 when j mod 4 is 0 or 1 and sign
    // otherwise, and a Q term uses odd − j + 1 in place of j. Each series stops taking pieces once
    // a piece is not smaller than its last accepted one. The loop ends once scale, divided by
    // order² each pass, is below 1.1102230246251565e-16.
    for (int k = 0; k <= 3; k++) {
      int even = 2 * k;
      int odd = even + 1;
      double power = 1.0;
      double termP = 0.0;
      double termQ = 0.0;
      for (int j = 0; j <= even; j++) {
        if (usePTerms != 0.0) {
          termP += ((j & 3) <= 1 ? 1 : sign) * asymptoticQ[j] * power * evaluator.uniformTerms[even - j];
        }
        if (useQTerms != 0.0) {
          int index = odd - j;
          termQ += ((index + 1 & 3) <= 1 ? 1 : sign) * asymptoticP[j] * power * evaluator.uniformTerms[index];
        }
        power *= invT;
      }
      if (usePTerms != 0.0) {
        double piece = termP * scale;
        double absPiece = Math.abs(piece);
        if (absPiece < minP) {
          minP = absPiece;
          sumP += piece;
        } else {
          usePTerms = 0.0;
        }
      }
      if (useQTerms != 0.0) {
        // After the inner loop, power equals invT^(2k+1). This line adds the
        // asymptoticP[odd]·invT^odd·uniformTerms[0] term that the j loop stops short of, then
        // scales it by −scale/t^(1/3).
        double piece = (termQ + asymptoticP[odd] * power * evaluator.uniformTerms[0]) * (-scale / cbrtT);
        double absPiece = Math.abs(piece);
        if (absPiece < minQ) {
          minQ = absPiece;
          sumQ += piece;
        } else {
          useQTerms = 0.0;
        }
      }
      if (scale < 1.1102230246251565e-16) {
        break;
      }
      scale /= order * order;
    }
    // Combines Ai·P/order^(1/3) and Ai'·Q/order^(5/3) with the factor (4·zeta/zz)^(1/4). zeta and
    // zz change sign together, so the ratio under the roots stays positive on both sides of x =
    // order.
    return Math.sqrt(Math.sqrt(4.0 * zeta / zz))
        * (evaluator.airyAi * sumP / cubeRoot(order) + evaluator.airyAiPrime * sumQ / (nu23 * order));
  }

  /**
   * Near x = order it uses z = (x − order)/order^(1/3), Airy values at −2^(1/3)·z, and short
   * series F (5 terms) and G (4 terms) in powers of order^(−2/3). Example: x = order gives z = 0,
   * so F reduces to 1 − 0.0044444444444444444·order^(−2), G reduces to
   * 0.014285714285714285·order^(−2/3), and only Ai and Ai' at 0 enter.
   */
  double besselTransition(Evaluator evaluator, double order, double x) {
    double cbrtOrder = cubeRoot(order);
    double z = (x - order) / cbrtOrder;
    double cbrt2 = cubeRoot(2.0);
    airy(evaluator, -cbrt2 * z);
    double zz = z * z;
    double z3 = zz * z;
    evaluator.transitionF[0] = 1.0;
    evaluator.transitionF[1] = -z / 5.0;
    evaluator.transitionF[2] = (-0.09 * z3 + 0.08571428571428572) * zz;
    evaluator.transitionF[3] = (0.1367142857142857 * z3 - 0.05492063492063492) * z3 - 0.0044444444444444444;
    evaluator.transitionF[4] = (((0.00135 * z3 - 0.16036054421768708) * z3 + 0.04259018759018759) * z3
        + 0.002733044733044733) * z;
    evaluator.transitionG[0] = 0.3 * zz;
    evaluator.transitionG[1] = -0.24285714285714285 * z3 + 0.014285714285714285;
    evaluator.transitionG[2] = ((-0.009 * z3 + 0.19396825396825396) * z3 - 0.011746031746031746) * z;
    evaluator.transitionG[3] = ((0.019607142857142858 * z3 - 0.15983694083694083) * z3 + 0.006383838383838384) * zz;
    double sumF = 0.0;
    double sumG = 0.0;
    double power = 1.0;
    double cbrtOrder2 = cubeRoot(order * order);
    // power is divided by order^(2/3) after each k, so term k carries order^(−2k/3). G stops one
    // term earlier because transitionG has four entries.
    for (int k = 0; k <= 4; k++) {
      sumF += evaluator.transitionF[k] * power;
      if (k != 4) {
        sumG += evaluator.transitionG[k] * power;
      }
      power /= cbrtOrder2;
    }
    return cbrt2 * evaluator.airyAi * sumF / cbrtOrder + cubeRoot(4.0) * evaluator.airyAiPrime * sumG / order;
  }

  /**
   * Math.pow with this non-integer exponent returns NaN for a negative base, so only non-negative
   * values give a real root. cubeRoot(8) is 2 up to the rounding of the exponent.
   */
  static double cubeRoot(double value) {
    return Math.pow(value, 0.3333333333333333);
  }

  // Airy functions Ai, Ai', Bi and Bi' of x, stored in the evaluator.
  int airy(Evaluator evaluator, double x) {
    // bits of the results already set by an asymptotic expansion
    int domain = 0;
    // Returns −1 only for x above 103.892, where Ai and Ai' are set to 0 and Bi and Bi' to the
    // sentinel without computing. Every other path returns 0. domain marks which results an
    // asymptotic formula has already set (bit 1 for Ai, 2 for Bi, 4 for Ai', 8 for Bi'), and the
    // power series at the end fills only the unmarked ones.
    if (x > 103.892) {
      evaluator.airyAi = 0.0;
      evaluator.airyAiPrime = 0.0;
      evaluator.airyBi = 1.7976931348623153E308;
      evaluator.airyBiPrime = 1.7976931348623153E308;
      return -1;
    }
    // For x below −2.09, all four values come from the oscillatory form with zeta =
    // (2/3)·(−x)^(3/2) and rational corrections f, g, fPrime and gPrime in 1/zeta², and the method
    // returns before the series.
    if (x < -2.09) {
      domain = 15;
      double root = Math.sqrt(-x);
      double zeta = -2.0 * x * root / 3.0;
      double quarterRoot = Math.sqrt(root);
      double scale = 0.5641895835477563 / quarterRoot;
      double z = 1.0 / zeta;
      double zz = z * z;
      double f = 1.0 + zz * ((((((((-0.1316963234183318 * zz - 0.6264565444319123) * zz - 0.6931580360369335)
          * zz - 0.2797799815451191) * zz - 0.04919001326095003) * zz - 0.004062659235948854) * zz
          - 0.0001592764962392621) * zz - 2.776491081552329e-06) * zz - 1.6778769848911465e-08) / (((((((((zz
          + 13.356042070655324) * zz + 32.682503279522464) * zz + 26.736704094149957) * zz + 9.187074029072596)
          * zz + 1.4752914677166642) * zz + 0.11568717379518804) * zz + 0.004402916416152112) * zz
          + 7.547203482874142e-05) * zz + 4.5185009297058035e-07);
      double g = z * ((((((((((0.01973399320916857 * zz + 0.39110302961568827) * zz + 1.0657989759959559) * zz
          + 0.9391692298166502) * zz + 0.35146565610554764) * zz + 0.06338889196289255) * zz
          + 0.005858041130483885) * zz + 0.000282851600836737) * zz + 6.98793669997261e-06) * zz
          + 8.117892395543892e-08) * zz + 3.415517847659236e-10) / ((((((((((zz + 9.30892908077442) * zz
          + 19.835292871831214) * zz + 15.564662893286462) * zz + 5.476860694229755) * zz + 0.9542936116189619)
          * zz + 0.08645808263523921) * zz + 0.004126565238242226) * zz + 0.00010125908511650914) * zz
          + 1.1716673321441352e-06) * zz + 4.9183457006293e-09);
      double theta = zeta + 0.7853981633974483;
      double sin = Math.sin(theta);
      double cos = Math.cos(theta);
      evaluator.airyAi = scale * (sin * f - cos * g);
      evaluator.airyBi = scale * (cos * f + sin * g);
      double fPrime = 1.0 + zz * ((((((((0.18536562402253556 * zz + 0.8867121880525841) * zz + 0.9873919817473985)
          * zz + 0.40124108231800376) * zz + 0.07103049262896312) * zz + 0.005906186579956618) * zz
          + 0.0002330514094017768) * zz + 4.087187782890355e-06) * zz + 2.4837993290044246e-08) / (((((((((zz
          + 14.734585468750254) * zz + 37.54239334354896) * zz + 31.46577512030464) * zz + 10.996912520729877)
          * zz + 1.788850547669994) * zz + 0.14173327575366262) * zz + 0.00544066067017226) * zz
          + 9.394212906545112e-05) * zz + 5.65978713036027e-07);
      double gPrime = z * ((((((((((-0.03556154290330823 * zz - 0.6373115181294355) * zz - 1.7085673888431236) * zz
          - 1.5022187211731663) * zz - 0.5636066658221027) * zz - 0.10210103112021689) * zz
          - 0.009483966959614452) * zz - 0.00046032530748678097) * zz - 1.1430083648451737e-05) * zz
          - 1.3341551868554742e-07) * zz - 5.638038339588935e-10) / ((((((((((zz + 9.858658016961304) * zz
          + 21.640186735658595) * zz + 17.31307763897494) * zz + 6.178721752808288) * zz + 1.088486943963215)
          * zz + 0.09950055434408885) * zz + 0.0047846819968388665) * zz + 0.00011815963332283862) * zz
          + 1.3748067355421944e-06) * zz + 5.799125149291476e-09);
      double scalePrime = 0.5641895835477563 * quarterRoot;
      evaluator.airyAiPrime = -scalePrime * (cos * fPrime + sin * gPrime);
      evaluator.airyBiPrime = scalePrime * (sin * fPrime - cos * gPrime);
      return 0;
    }
    // For x ≥ 2.09, Ai and Ai' come from rational functions of 1/zeta scaled by exp(−zeta), and
    // domain 5 marks them. Above 8.3203353, Bi and Bi' are also set and the method returns;
    // between 2.09 and that point the power series supplies Bi and Bi'. Example: x = 3 takes Ai
    // and Ai' from here and Bi and Bi' from the series.
    if (x >= 2.09) {
      domain = 5;
      double root = Math.sqrt(x);
      double zeta = 2.0 * x * root / 3.0;
      double exp = Math.exp(zeta);
      double quarterRoot = Math.sqrt(root);
      double scale = 2.0 * quarterRoot * exp;
      double z = 1.0 / zeta;
      evaluator.airyAi = 0.5641895835477563 * ((((((((0.346538101525629 * z + 12.007595273964581) * z
          + 76.27960536152345) * z + 168.08922493463058) * z + 159.75639135016442) * z + 70.53609068404442) * z
          + 14.026469116338967) * z + 1.0) / (((((((0.5675945326387702 * z + 14.75625625848472) * z
          + 84.51389701414746) * z + 177.31808814540045) * z + 164.2346928715297) * z + 71.47784008255756)
          * z + 14.095913560783403) * z + 1.0)) / scale;
      evaluator.airyAiPrime = (((((((0.6137591848140358 * z + 14.745467078775532) * z + 82.0584123476061) * z
          + 171.1847813609764) * z + 159.3178471371418) * z + 69.97785993301031) * z + 13.947085698048157)
          * z + 1.0) / (((((((0.33420367774973697 * z + 11.181029730615816) * z + 71.172735214786) * z
          + 158.77808437283832) * z + 153.20642747580922) * z + 68.67523045927804) * z + 13.849863475825945)
          * z + 1.0) * (-0.28209479177387814 * quarterRoot / exp);
      if (x > 8.3203353) {
        double f = z * ((((-0.25324079586936415 * z + 0.5752851673324674) * z - 0.32990703687322537) * z
            + 0.06444040689482) * z - 0.0038251954664133675) / (((((z - 7.156850950540353) * z
            + 10.603958071566469) * z - 5.232466364712515) * z + 0.9573958643783839) * z
            - 0.05508281471635496);
        double scaleB = 0.5641895835477563 * exp;
        evaluator.airyBi = scaleB * (1.0 + f) / quarterRoot;
        evaluator.airyBiPrime = scaleB * quarterRoot * (1.0 + z * ((((0.4654611627746516 * z - 1.0899217380049393) * z
            + 0.638800117371828) * z - 0.12684434955310292) * z + 0.007624878443421098) / (((((z
            - 8.70622787633159) * z + 13.899316270455321) * z - 7.141161446164312) * z
            + 1.340085959606805) * z - 0.0784273211323342));
        return 0;
      }
    }
    // Power series.
    double sumF = 1.0;
    // sumF = 1 + x³/(2·3) + x⁶/(2·3·5·6) + … and sumG = x + x⁴/(3·4) + … advance together,
    // stopping when the newest sumF term is at most 1.1102230246251565e-16 of sumF. Example: x = 0
    // makes every added term 0, so the loop ends after one pass with Ai = 0.3550280538878172 and
    // Bi equal to 1.7320508075688772 times that.
    double sumG = x;
    double termF = 1.0;
    double termG = x;
    double k = 1.0;
    double cube = x * x * x;
    for (double ratio = 1.0; ratio > 1.1102230246251565e-16; ratio = Math.abs(termF / sumF)) {
      double k1 = k + 1.0;
      double nextF = termF * cube / k1;
      double k2 = k1 + 1.0;
      double nextG = termG * cube / k2;
      termF = nextF / k2;
      sumF += termF;
      k = k2 + 1.0;
      termG = nextG / k;
      sumG += termG;
    }
    double partF = 0.3550280538878172 * sumF;
    double partG = 0.2588194037928068 * sumG;
    if ((domain & 1) == 0) {
      evaluator.airyAi = partF - partG;
    }
    if ((domain & 2) == 0) {
      evaluator.airyBi = 1.7320508075688772 * (partF + partG);
    }
    // Derivative series: sumFp = x²/2 + x⁵/(2·3·5) + … and sumGp = 1 + x³/3 + x⁶/(3·4·6) + …,
    // stopped on the ratio for sumGp. At x = 0, Ai' is −0.2588194037928068.
    double j = 4.0;
    double half = x * x / 2.0;
    double termGp = cube / 3.0;
    double sumFp = half;
    double sumGp = 1.0 + termGp;
    double termFp = half / 3.0;
    for (double ratio = 1.0; ratio > 1.1102230246251565e-16; ratio = Math.abs(termGp / sumGp)) {
      double nextF = termFp * cube;
      double nextG = termGp / j;
      double j1 = j + 1.0;
      double scaledG = nextG * cube;
      double reducedF = nextF / j1;
      sumFp += reducedF;
      double j2 = j1 + 1.0;
      termGp = scaledG / j2;
      termFp = reducedF / j2;
      sumGp += termGp;
      j = j2 + 1.0;
    }
    double partFp = 0.3550280538878172 * sumFp;
    double partGp = 0.2588194037928068 * sumGp;
    if ((domain & 4) == 0) {
      evaluator.airyAiPrime = partFp - partGp;
    }
    if ((domain & 8) == 0) {
      evaluator.airyBiPrime = 1.7320508075688772 * (partFp + partGp);
    }
    return 0;
  }

  /**
   * The result is even in x, so the sign is dropped first. Up to 5 it uses a rational function in
   * z = x² with two linear factors in z pulled out, and below 1e-05 just 1 − x²/4, so x = 1e-6
   * gives 1 − 2.5e-13. Above 5 it combines amplitude p and correction q, both rational in z =
   * 25/x², as (p·cos(x − 0.7853981633974483) − (5/x)·q·sin(…))·0.7978845608028654/sqrt(x).
   */
  double besselJ0(double x) {
    if (x < 0.0) {
      x = -x;
    }
    if (x <= 5.0) {
      double z = x * x;
      if (x < 1e-05) {
        return 1.0 - z / 4.0;
      }
      return (z - 5.783185962946784) * (z - 30.471262343662087) * (((-4.794432209782018E09 * z
          + 1.9561749194655657E12) * z - 2.4924834436096772E14) * z + 9.708622510473064E15) / ((((((((z
          + 499.563147152651) * z + 173785.4016763747) * z + 4.844096583399621E07) * z
          + 1.1185553704535683E10) * z + 2.112775201154892E12) * z + 3.1051822985742256E14) * z
          + 3.1812195594320496E16) * z + 1.7108629408104315E18);
    }
    double w = 5.0 / x;
    double z = 25.0 / (x * x);
    double p = ((((((0.0007969367292973471 * z + 0.08283523921074408) * z + 1.239533716464143) * z
        + 5.447250030587687) * z + 8.74716500199817) * z + 5.303240382353949) * z + 1.0)
        / ((((((0.0009244088105588637 * z + 0.08562884743544745) * z + 1.2535274390105895) * z
        + 5.470977403304171) * z + 8.761908832370695) * z + 5.306052882353947) * z + 1.0);
    double q = (((((((-0.011366383889846916 * z - 1.2825271867050931) * z - 19.553954425773597) * z
        - 93.20601521237683) * z - 177.68116798048806) * z - 147.07750515495118) * z - 51.41053267665993)
        * z - 6.050143506007285) / (((((((z + 64.3178256118178) * z + 856.4300259769806) * z
        + 3882.4018360540163) * z + 7240.467741956525) * z + 5930.727011873169) * z + 2062.0933166032783)
        * z + 242.0057402402914);
    double xn = x - 0.7853981633974483;
    return (p * Math.cos(xn) - w * q * Math.sin(xn)) * 0.7978845608028654 / Math.sqrt(x);
  }

  /**
   * Only positive x gets a value, and x ≤ 0 returns the negative sentinel, which evaluate turns
   * into error 6. Up to 5 a rational function in x² plus 0.6366197723675814·ln x·J0(x) gives the
   * logarithmic behaviour. Above 5 it reuses besselJ0's p and q with sin and cos swapped.
   */
  double besselY0(double x) {
    if (x <= 5.0) {
      if (x <= 0.0) {
        return -1.7976931348623153E308;
      }
      double z = x * x;
      return (((((((15592.436785523574 * z - 1.466392959039716E07) * z + 5.435264770518765E09) * z
          - 9.821360657179115E11) * z + 8.75906394395367E13) * z - 3.466283033847297E15) * z
          + 4.4273326857256984E16) * z - 1.8495080043698668E16) / (((((((z + 1041.2835366425984) * z
          + 626107.330137135) * z + 2.6891963339381415E08) * z + 8.64002487103935E10) * z
          + 2.0297961275010555E13) * z + 3.1715775284297505E15) * z + 2.5059625617265306E17)
          + 0.6366197723675814 * Math.log(x) * besselJ0(x);
    }
    double w = 5.0 / x;
    double z = 25.0 / (x * x);
    double p = ((((((0.0007969367292973471 * z + 0.08283523921074408) * z + 1.239533716464143) * z
        + 5.447250030587687) * z + 8.74716500199817) * z + 5.303240382353949) * z + 1.0)
        / ((((((0.0009244088105588637 * z + 0.08562884743544745) * z + 1.2535274390105895) * z
        + 5.470977403304171) * z + 8.761908832370695) * z + 5.306052882353947) * z + 1.0);
    double q = (((((((-0.011366383889846916 * z - 1.2825271867050931) * z - 19.553954425773597) * z
        - 93.20601521237683) * z - 177.68116798048806) * z - 147.07750515495118) * z - 51.41053267665993)
        * z - 6.050143506007285) / (((((((z + 64.3178256118178) * z + 856.4300259769806) * z
        + 3882.4018360540163) * z + 7240.467741956525) * z + 5930.727011873169) * z + 2062.0933166032783)
        * z + 242.0057402402914);
    double xn = x - 0.7853981633974483;
    return (p * Math.sin(xn) + w * q * Math.cos(xn)) * 0.7978845608028654 / Math.sqrt(x);
  }

  /**
   * For |x| ≤ 5 the rational part is multiplied by x itself, making the result odd in x. The
   * branch above 5 uses x directly in 5/x, the phase and sqrt(x), and every call in this class
   * passes x ≥ 0.
   */
  double besselJ1(double x) {
    double absX = x;
    if (x < 0.0) {
      absX = -x;
    }
    if (absX <= 5.0) {
      double z = x * x;
      return (((-8.999712257055594E08 * z + 4.5222829799819403E11) * z - 7.274942452218183E13) * z
          + 3.682957328638529E15) / ((((((((z + 620.8364781180543) * z + 256987.25675774884) * z
          + 8.351467914319493E07) * z + 2.215115954797925E10) * z + 4.749141220799914E12) * z
          + 7.843696078762359E14) * z + 8.952223361846274E16) * z + 5.322786203326801E18) * x
          * (z - 14.681970642123893) * (z - 49.2184563216946);
    }
    double w = 5.0 / x;
    double z = w * w;
    double p = ((((((0.0007621256162081731 * z + 0.07313970569409176) * z + 1.1271960812968493) * z
        + 5.112079511468076) * z + 8.424045901417724) * z + 5.214515986823615) * z + 1.0)
        / ((((((0.0005713231280725487 * z + 0.06884559087544954) * z + 1.105142326340617) * z
        + 5.073863861286015) * z + 8.399855543276042) * z + 5.209828486823619) * z + 1.0);
    double q = (((((((0.05108625947501766 * z + 4.982138729512334) * z + 75.82382841325453) * z
        + 366.7796093601508) * z + 710.8563049989261) * z + 597.4896124006136) * z + 211.68875710057213) * z
        + 25.207020585802372) / (((((((z + 74.23732770356752) * z + 1056.4488603826283) * z
        + 4986.410583376536) * z + 9562.318924047562) * z + 7997.041604473507) * z + 2826.1927851763908) * z
        + 336.0936078106983);
    double xn = x - 2.356194490192345;
    return (p * Math.cos(xn) - w * q * Math.sin(xn)) * 0.7978845608028654 / Math.sqrt(x);
  }

  /**
   * x ≤ 0 returns the negative sentinel. The small-x form adds 0.6366197723675814·(J1(x)·ln x −
   * 1/x) to a rational term, and the large-x form shares besselJ1's p and q with sin and cos
   * swapped.
   */
  double besselY1(double x) {
    if (x <= 5.0) {
      if (x <= 0.0) {
        return -1.7976931348623153E308;
      }
      double z = x * x;
      return x * (((((1.2632047479017804E09 * z - 6.473558763791603E11) * z + 1.1450951154182373E14) * z
          - 8.127702555013251E15) * z + 2.024394757135949E17) * z - 7.788771962659501E17) / ((((((((z
          + 594.3015923461282) * z + 235564.09294306856) * z + 7.348119444597217E07) * z
          + 1.8760131610870617E10) * z + 3.8823127749623857E12) * z + 6.205577271469538E14) * z
          + 6.871410873553005E16) * z + 3.9727060811656064E18)
          + 0.6366197723675814 * (besselJ1(x) * Math.log(x) - 1.0 / x);
    }
    double w = 5.0 / x;
    double z = w * w;
    double p = ((((((0.0007621256162081731 * z + 0.07313970569409176) * z + 1.1271960812968493) * z
        + 5.112079511468076) * z + 8.424045901417724) * z + 5.214515986823615) * z + 1.0)
        / ((((((0.0005713231280725487 * z + 0.06884559087544954) * z + 1.105142326340617) * z
        + 5.073863861286015) * z + 8.399855543276042) * z + 5.209828486823619) * z + 1.0);
    double q = (((((((0.05108625947501766 * z + 4.982138729512334) * z + 75.82382841325453) * z
        + 366.7796093601508) * z + 710.8563049989261) * z + 597.4896124006136) * z + 211.68875710057213) * z
        + 25.207020585802372) / (((((((z + 74.23732770356752) * z + 1056.4488603826283) * z
        + 4986.410583376536) * z + 9562.318924047562) * z + 7997.041604473507) * z + 2826.1927851763908) * z
        + 336.0936078106983);
    double xn = x - 2.356194490192345;
    return (p * Math.sin(xn) + w * q * Math.cos(xn)) * 0.7978845608028654 / Math.sqrt(x);
  }

  /**
   * Computes scale·M(order + 1/2, 2·order + 1, 2x), where scale =
   * sign·(|x|/2)^order·e^(−x)/Γ(order + 1) and the power is taken through exp and log. A negative
   * integer order is mirrored to positive. A negative x with a non-integer order returns 0, and
   * with an odd integer order flips the sign. At x = 0, order 0 gives 1, a non-negative order
   * gives 0, and a negative non-integer order gives the sentinel. Example: order 0 with x 1 gives
   * scale e^−1 ≈ 0.368 and M(0.5, 1, 2) ≈ 3.44, about 1.266 in all.
   */
  double whittakerM(Evaluator evaluator, double order, double x) {
    double floorOrder = Math.floor(order);
    if (order < 0.0 && floorOrder == order) {
      order = -order;
      floorOrder = -floorOrder;
    }
    int sign = 1;
    if (x < 0.0) {
      if (floorOrder != order) {
        return 0.0;
      }
      if (order != 2.0 * Math.floor(order / 2.0)) {
        sign = -1;
      }
    }
    if (x == 0.0) {
      if (order == 0.0) {
        return 1.0;
      }
      return order >= 0.0 ? 0.0 : 1.7976931348623153E308;
    }
    double scale = sign * Math.exp(order * Math.log(0.5 * Math.abs(x)) - x) / StatFunction.gammaFunction(order + 1.0);
    double a = order + 0.5;
    return scale * hypergeometric1F1(evaluator, a, 2.0 * a, 2.0 * x);
  }

  // Confluent hypergeometric function, from the series or the asymptotic form, whichever errs less.
  double hypergeometric1F1(Evaluator evaluator, double a, double b, double x) {
    // evaluator.hyperError is an out-parameter shared by both helpers, so each error must be read
    // right after its own call, before the next call overwrites it. The asymptotic form is tried
    // only when the series error is at least 1e-15, and replaces the series only if its error is
    // strictly smaller.
    double result = hypergeometricSeries(a, b, x, evaluator.hyperError);
    double error = evaluator.hyperError[0];
    if (error >= 1e-15) {
      double asymptotic = hypergeometricAsymptotic(a, b, x, evaluator.hyperError);
      double asymptoticError = evaluator.hyperError[0];
      if (asymptoticError < error) {
        error = asymptoticError;
        result = asymptotic;
      }
    }
    return result;
  }

  /**
   * Sums 1 plus terms, each being the previous one times x·an/(bn·n), with an, bn and n rising by
   * 1. It stops when a term is at most 1.1102230246251565e-16 in magnitude or n passes 200. bn = 0
   * returns the sentinel, and an = 0 ends a terminating series with the sum so far. Example: a = b
   * makes the factor x/n, so the sum is the exponential series, and x = 1 approaches e.
   */
  double hypergeometricSeries(double a, double b, double x, double[] error) {
    double an = a;
    double bn = b;
    double term = 1.0;
    double sum = 1.0;
    double n = 1.0;
    double absTerm = 1.0;
    double maxTerm = 0.0;
    double estimate;
    while (true) {
      if (absTerm > 1.1102230246251565e-16) {
        if (bn == 0.0) {
          return 1.7976931348623153E308;
        }
        if (an == 0.0) {
          return sum;
        }
        if (!(n > 200.0)) {
          double factor = x * (an / (bn * n));
          double absFactor = Math.abs(factor);
          // If the next term could exceed the sentinel, the loop stops and reports error 1. The
          // test divides instead of multiplying, so the test itself cannot overflow.
          if (absFactor > 1.0 && maxTerm > 1.7976931348623153E308 / absFactor) {
            estimate = 1.0;
            break;
          }
          term *= factor;
          sum += term;
          absTerm = Math.abs(term);
          if (absTerm > maxTerm) {
            maxTerm = absTerm;
          }
          an += 1.0;
          bn += 1.0;
          n += 1.0;
          continue;
        }
      }
      // The error estimate grows with the number of terms and with the largest term relative to
      // the sum. Strong cancellation, as with alternating terms for negative x, gives a large
      // error and lets the asymptotic form win in hypergeometric1F1.
      if (sum != 0.0) {
        maxTerm /= Math.abs(sum);
      }
      estimate = Math.abs(1.1102230246251565e-16 * n + maxTerm * 1.1102230246251565e-16);
      break;
    }
    error[0] = estimate;
    return sum;
  }

  /**
   * Builds two scaled 2F0 series with log-space scale factors logScale1 = −a·ln|x| and logScale2 =
   * x + (a − b)·ln|x|, both plus lnΓ(b) when b > 0. Only term2 is returned for x ≥ 0 and only
   * term1 for x < 0, but both errors add to the estimate, which is made relative to the result and
   * multiplied by 30. x = 0 returns the sentinel with error 1.
   */
  double hypergeometricAsymptotic(double a, double b, double x, double[] error) {
    double estimate;
    double result;
    if (x == 0.0) {
      estimate = 1.0;
      result = 1.7976931348623153E308;
    } else {
      double logX = Math.log(Math.abs(x));
      double logScale2 = x + logX * (a - b);
      double logScale1 = -logX * a;
      if (b > 0.0) {
        double logGammaB = StatFunction.logGamma(b);
        logScale2 += logGammaB;
        logScale1 += logGammaB;
      }
      // hypergeometric2F0 writes its error into the same array, so error1 is copied out before the
      // second call overwrites it.
      double h1 = hypergeometric2F0(a, a - b + 1.0, -1.0 / x, 1, error);
      double error1 = error[0];
      double scale1 = Math.exp(logScale1) / StatFunction.gammaFunction(b - a);
      double term1 = h1 * scale1;
      double errorTerm1 = error1 * scale1;
      double h2 = hypergeometric2F0(b - a, 1.0 - a, 1.0 / x, 2, error);
      double error2 = error[0];
      double scale2;
      // A negative a divides by the gamma function directly. Otherwise lnΓ(a) is subtracted in the
      // exponent, so a large Γ(a) does not overflow before the division.
      if (a < 0.0) {
        scale2 = Math.exp(logScale2) / StatFunction.gammaFunction(a);
      } else {
        scale2 = Math.exp(logScale2 - StatFunction.logGamma(a));
      }
      double term2 = h2 * scale2;
      double errorTerm2 = error2 * scale2;
      result = x >= 0.0 ? term2 : term1;
      double totalError = Math.abs(errorTerm1) + Math.abs(errorTerm2);
      if (b < 0.0) {
        double gammaB = StatFunction.gammaFunction(b);
        result *= gammaB;
        totalError *= Math.abs(gammaB);
      }
      if (result != 0.0) {
        totalError /= Math.abs(result);
      }
      estimate = totalError * 30.0;
    }
    error[0] = estimate;
    return result;
  }

  /**
   * Sums the series 1 plus terms, each being the previous one times an·bn·x/n, up to its smallest
   * term. sum lags one term behind, because lastTerm holds the newest accepted term until the next
   * one is accepted. If terms start growing or n passes 200, the pending term is corrected by type
   * 1 or 2 (the calls from hypergeometricAsymptotic; other types leave it) and the error is set
   * from the unaccepted term. If the next term could overflow, the error becomes the sentinel and
   * sum is returned without the pending term. A zero an or bn ends a finite series.
   */
  double hypergeometric2F0(double a, double b, double x, int type, double[] error) {
    double an = a;
    double bn = b;
    double term = 1.0;
    double lastTerm = 1.0;
    double sum = 0.0;
    double n = 1.0;
    double lastAbs = 1E09;
    double maxTerm = 0.0;
    boolean converged = false;
    while (true) {
      if (an == 0.0 || bn == 0.0) {
        converged = true;
        break;
      }
      double factor = an * (bn * x / n);
      double absFactor = Math.abs(factor);
      if (absFactor > 1.0 && maxTerm > 1.7976931348623153E308 / absFactor) {
        error[0] = 1.7976931348623153E308;
        return sum;
      }
      term *= factor;
      double absTerm = Math.abs(term);
      // A term no larger than the previous one is accepted: the pending lastTerm joins sum and
      // this term becomes pending. Example: with a = b = 1 and x = −0.1, the factors are −0.1·n,
      // so the terms −0.1, +0.02, −0.006 and so on shrink while n ≤ 10, and the term at n = 11
      // grows and ends the loop.
      if (!(absTerm > lastAbs)) {
        lastAbs = absTerm;
        sum += lastTerm;
        lastTerm = term;
        if (!(n > 200.0)) {
          an += 1.0;
          bn += 1.0;
          n += 1.0;
          if (absTerm > maxTerm) {
            maxTerm = absTerm;
          }
          if (!(absTerm > 1.1102230246251565e-16)) {
            converged = true;
            break;
          }
          continue;
        }
      }
      // Terms grow or too many of them: correct the last term.
      double lastN = n - 1.0;
      // When growth stopped the loop, n was not advanced for the rejected term, so lastN is the
      // index of the pending term used in the corrections.
      double invX = 1.0 / x;
      switch (type) {
        case 1:
          lastTerm *= 0.5 + (0.125 + 0.25 * b - 0.5 * a + 0.25 * invX - 0.25 * lastN) / invX;
          break;
        case 2:
          lastTerm *= 0.6666666666666666 - b + 2.0 * a + invX - lastN;
          break;
        default:
          break;
      }
      error[0] = 1.1102230246251565e-16 * (lastN + maxTerm) + Math.abs(term);
      break;
    }
    // On convergence the final tiny term becomes the pending one, so the value returned is sum
    // plus that term.
    if (converged) {
      error[0] = Math.abs(1.1102230246251565e-16 * (n + maxTerm));
      lastTerm = term;
    }
    return sum + lastTerm;
  }

  /**
   * Uses the forward recurrence Y(k+1) = (2k/x)·Y(k) − Y(k−1), starting from Y0 and Y1. Example: n
   * = 2 runs once and gives 2·Y1(x)/x − Y0(x), and n = 3 runs twice, the second time with factor
   * 4/x. A negative n is mirrored, with a sign flip for odd n, and for n ≥ 2 an x ≤ 0 returns the
   * negative sentinel.
   */
  double besselYn(int n, double x) {
    int sign = 1;
    if (n < 0) {
      n = -n;
      if ((n & 1) == 1)
        sign = -1;
    }

    if (n == 0)
      return sign * besselY0(x);
    if (n == 1)
      return sign * besselY1(x);
    if (x <= 0.0D)
      return -1.7976931348623153E308;
    double tmp, h2 = besselY0(x);
    double h1 = besselY1(x);
    int k = 1;
    double k2 = 2 * k;
    do {
      tmp = h1 * k2;
      tmp = (tmp / x) - h2;
      h2 = h1;
      h1 = tmp;
      k2 += 2.0D;
      k += 1;
    }
    while (k < n);
    return sign * tmp;
  }

  /**
   * The order is used by magnitude, and for orders above 31 or x ≤ 0 the sentinel is returned. For
   * x above 9.55 an asymptotic series scaled by exp(−x)·sqrt(π/(2x)) is summed. While fewer than
   * nu terms are in, a growing term is still accepted; after that a growing term ends the sum. An
   * accepted term at most 1.1102230246251565e-16 of the sum also ends it. x above 709.782712893384
   * returns 0 at once.
   */
  double besselKn(int m, double x) {
    int nu = m >= 0 ? m : -m;
    if (!(nu > 31.0)) {
      if (x <= 0.0D)
        return 1.7976931348623153E308;
      if (x > 9.55D) {
        if (x > 709.782712893384D)
          return 0.0D;
        // Asymptotic expansion for large x.
        double order = nu;
        double mu = 4.0 * order * order;
        double odd = 1.0;
        double z8 = 8.0 * x;
        double k = 1.0;
        double term = 1.0;
        double sum = term;
        double lastAbs = 1.7976931348623153E308;
        int i = 0;
        while (true) {
          term = term * (mu - odd * odd) / (k * z8);
          double absTerm = Math.abs(term);
          if (i < nu || !(absTerm > lastAbs)) {
            lastAbs = absTerm;
            sum += term;
            k += 1.0;
            odd += 2.0;
            i++;
            if (Math.abs(term / sum) > 1.1102230246251565e-16) {
              continue;
            }
          }
          return Math.exp(-x) * Math.sqrt(Math.PI / (2.0 * x)) * sum;
        }
      }
      // Series for small x.
      double first = 0.0;
      // The small-x result is a finite part, first, which is zero for nu = 0, plus an infinite
      // part, second. The loop below leaves fn = nu! and pn equal to −0.5772156649015329 plus 1 +
      // 1/2 + … + 1/(nu − 1), and zmn becomes (2/x)^nu while the finite sum is built.
      double z0 = 0.25 * x * x;
      double fn = 1.0;
      double pn = 0.0;
      double zmn = 1.0;
      double tox = 2.0 / x;
      if (nu > 0) {
        pn = -0.5772156649015329;
        double k = 1.0;
        for (int i = 1; i < nu; i++) {
          pn += 1.0 / k;
          k += 1.0;
          fn *= k;
        }
        zmn = tox;
        // The finite part is s = Σ (nu−1−i)!·(−x²/4)^i/i! over i < nu, halved and multiplied by
        // (2/x)^nu. Example: nu = 2 with x = 1 gives s = 1 − 0.25 = 0.75 and first = 0.375·4 =
        // 1.5. If s or zmn would overflow, the sentinel is returned before the product is formed.
        if (nu != 1) {
          double nk1f = fn / nu;
          double kf = 1.0;
          double s = nk1f;
          double z = -z0;
          double zn = 1.0;
          for (int i = 1; i < nu; i++) {
            nk1f /= (double) (nu - i);
            kf *= (double) i;
            zn *= z;
            double t = nk1f * zn / kf;
            s += t;
            if (1.7976931348623153E308 - Math.abs(t) < Math.abs(s)
                || tox > 1.0 && 1.7976931348623153E308 / tox < zmn) {
              return 1.7976931348623153E308;
            }
            zmn *= tox;
          }
          double half = s * 0.5;
          double absHalf = Math.abs(half);
          if (zmn > 1.0 && 1.7976931348623153E308 / zmn < absHalf
              || absHalf > 1.0 && 1.7976931348623153E308 / absHalf < zmn) {
            return 1.7976931348623153E308;
          }
          first = half * zmn;
        } else {
          first = 1.0 / x;
        }
      }
      // In the infinite part, t starts at 1/nu! and is multiplied each step by (x²/4)/(k·(k +
      // nu)). Each t is weighted by pk + pnk − 2·ln(x/2), where pk and pnk add 1/k and 1/(k + nu)
      // to their starting values. The loop stops when a term is at most 1.1102230246251565e-16 of
      // s, and the sum is then halved, divided by (2/x)^nu and negated for odd nu.
      double tlg = 2.0 * Math.log(0.5 * x);
      double pk = -0.5772156649015329;
      double pnk;
      double t;
      if (nu == 0) {
        pnk = pk;
        t = 1.0;
      } else {
        pnk = pn + 1.0 / nu;
        t = 1.0 / fn;
      }
      double s = (pk + pnk - tlg) * t;
      double k = 1.0;
      do {
        t *= z0 / (k * (k + nu));
        pk += 1.0 / k;
        pnk += 1.0 / (k + nu);
        s += (pk + pnk - tlg) * t;
        k += 1.0;
      } while (Math.abs(t / s) > 1.1102230246251565e-16);
      double second = 0.5 * s / zmn;
      if ((nu & 1) != 0) {
        second = -second;
      }
      return first + second;
    }
    return 1.7976931348623153E308;
  }
}
