/*
 * Keeps the registry of worksheet functions. Each BuiltinFunc records a function's name, number,
 * argument-count range, per-argument type codes and flag bits. Its constructor links the entry
 * into one of two lists ordered by first character and, for non-add-ins, stores it in m_funcs
 * under its number. The static initializer registers the standard set and tags many entries with a
 * packIndex, so their implementation class is loaded on first lookup or evaluation; if that load
 * puts another object in the m_funcs slot, calls are forwarded to it. Lookups go by number, by
 * name through the add-in list or FuncLists, or by loading a class named after the function.
 * Evaluation works on the evaluator's operand stack and leaves the result in the first argument's
 * slot, while unparse rebuilds the call text from per-argument buffers.
 */
package com.selnotia.formula;

import com.selnotia.util.CharBuffer;
import com.selnotia.util.ComplexCell;
import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.FuncNameKey;
import com.selnotia.util.FuncNameTable;
import com.selnotia.util.LocaleUtil;
import com.selnotia.util.Mutable;
import com.selnotia.util.UnicodeCharSet;
import com.selnotia.util.Workbook;

/**
 *  Represents the functions in the workbook.
 */
public class BuiltinFunc extends FuncBase {

    /**
     * Function numbers double as indexes into m_funcs, so each constant must be unique, and a slot
     * holds whatever entry was last registered with that number. The numbering has gaps, so many
     * slots stay null and getFunc returns null for them. The initial array of 368 covers 0 to 367
     * (eVarA); a higher number grows the array when init registers it.
     */
    public static final short eCount = 0;
    public static final short eIf = 1;
    public static final short eIsNA = 2;
    public static final short eIsError = 3;
    public static final short eSum = 4;
    public static final short eAverage = 5;
    public static final short eMin = 6;
    public static final short eMax = 7;
    public static final short eRow = 8;
    public static final short eColumn = 9;
    public static final short eNA = 10;
    public static final short eNPV = 11;
    public static final short eStDev = 12;
    public static final short eDollar = 13;
    public static final short eFixed = 14;
    public static final short eSin = 15;
    public static final short eCos = 16;
    public static final short eTan = 17;
    public static final short eATan = 18;
    public static final short ePi = 19;
    public static final short eSqrt = 20;
    public static final short eExp = 21;
    public static final short eLn = 22;
    public static final short eLog10 = 23;
    public static final short eAbs = 24;
    public static final short eInt = 25;
    public static final short eSign = 26;
    public static final short eRound = 27;
    public static final short eLookup = 28;
    public static final short eIndex = 29;
    public static final short eRept = 30;
    public static final short eMid = 31;
    public static final short eLen = 32;
    public static final short eValue = 33;
    public static final short eTrue = 34;
    public static final short eFalse = 35;
    public static final short eAnd = 36;
    public static final short eOr = 37;
    public static final short eNot = 38;
    public static final short eMod = 39;
    public static final short eDCount = 40;
    public static final short eDSum = 41;
    public static final short eDAverage = 42;
    public static final short eDMin = 43;
    public static final short eDMax = 44;
    public static final short eDStDev = 45;
    public static final short eVar = 46;
    public static final short eDVar = 47;
    public static final short eText = 48;

    public static final short eLinEst = 49;
    public static final short eTrend = 50;
    public static final short eLogEst = 51;
    public static final short eGrowth = 52;

    public static final short ePV = 56 ;
    public static final short eFV = 57 ;
    public static final short eNPer = 58;
    public static final short ePmt = 59 ;
    public static final short eRate = 60 ;
    public static final short eMIRR = 61 ;
    public static final short eIRR = 62 ;
    public static final short eRand = 63 ;
    public static final short eMatch = 64 ;

    public static final short eDate = 65;
    public static final short eTime = 66;
    public static final short eDay = 67;
    public static final short eMonth = 68;
    public static final short eYear = 69;
    public static final short eWeekday = 70;
    public static final short eHour = 71;
    public static final short eMinute = 72;
    public static final short eSecond = 73;
    public static final short eNow = 74;

    public static final short eAreas = 75 ;
    public static final short eRows = 76 ;
    public static final short eColumns = 77 ;
    public static final short eOffset = 78 ;

    public static final short eSearch = 82 ;
    public static final short eTranspose = 83 ;
    public static final short eType = 86 ;

    public static final short eAtan2 = 97 ;
    public static final short eASin = 98 ;
    public static final short eACos = 99;
    public static final short eChoose = 100;
    public static final short eHLookup = 101;
    public static final short eVLookup = 102;

    public static final short eIsRef = 105;
    public static final short eLog = 109;
    public static final short eChar = 111;
    public static final short eLower = 112;
    public static final short eUpper = 113;
    public static final short eProper = 114;
    public static final short eLeft = 115;
    public static final short eRight = 116;
    public static final short eExact = 117;
    public static final short eTrim = 118;
    public static final short eReplace = 119;
    public static final short eSubstitute = 120;
    public static final short eCode = 121;
    public static final short eFind = 124;
    public static final short eCell = 125;

    public static final short eIsErr = 126;
    public static final short eIsText = 127;
    public static final short eIsNumber = 128;
    public static final short eIsBlank = 129;
    public static final short eT = 130;
    public static final short eN = 131;

    public static final short eDateValue = 140;
    public static final short eTimeValue = 141;
    public static final short eSLN = 142 ;
    public static final short eSYD = 143 ;
    public static final short eDDB = 144 ;

    public static final short eIndirect = 148;

    public static final short eCall = 150;

    public static final short eClean = 162;
    public static final short eMDeterm = 163;
    public static final short eMInverse = 164;
    public static final short eMMult = 165;
    public static final short eIPmt = 167;
    public static final short ePPmt = 168;
    public static final short eCountA = 169;
    public static final short eProduct = 183;
    public static final short eFact = 184;

    public static final short eDProduct = 189;
    public static final short eIsNonText = 190;
    public static final short eStDevP = 193;
    public static final short eVarP = 194;
    public static final short eDStDevP = 195;
    public static final short eDVarP = 196;
    public static final short eTrunc = 197;
    public static final short eIsLogical = 198;
    public static final short eDCountA = 199;

    public static final short eUSDollar = 204;
    public static final short eFindB = 205;
    public static final short eSearchB = 206;
    public static final short eReplaceB = 207;
    public static final short eLeftB = 208;
    public static final short eRightB = 209;
    public static final short eMidB = 210;
    public static final short eLenB = 211;
    public static final short eRoundUp = 212;
    public static final short eRoundDown = 213;
    public static final short eASC = 214;
    public static final short eDBCS = 215;
    public static final short eRank = 216;

    public static final short eAddress = 219;
    public static final short eDays360 = 220;
    public static final short eToday = 221;
    public static final short eVDB = 222;

    public static final short eMedian = 227;
    public static final short eSumProduct = 228;
    public static final short eSinH = 229;
    public static final short eCosH = 230;
    public static final short eTanH = 231;
    public static final short eASinH = 232;
    public static final short eACosH = 233;
    public static final short eATanH = 234;
    public static final short eDGet = 235;

    public static final short eInfo = 244;

    public static final short eDB = 247;

    public static final short eFrequency = 252;

    /**
     * The "*" entry registered in the static block sits in slot 255. Named add-ins carry this
     * number too, but init keeps them only in the add-in list and never writes them into m_funcs.
     * For such an add-in, getFuncNum reports 255 unless variantCode is 99.
     */
    public static final short eAddin = 255;

    public static final short eErrorType = 261;

    public static final short eRegisterID = 267;

    public static final short eAveDev = 269;
    public static final short eBetaDist = 270;
    public static final short eGammaLn = 271;
    public static final short eBetaInv = 272;
    public static final short eBinomDist = 273;
    public static final short eChiDist = 274;
    public static final short eChiInv = 275;
    public static final short eCombin = 276;
    public static final short eConfidence = 277;
    public static final short eCritBinom = 278;
    public static final short eEven = 279;
    public static final short eExponDist = 280;
    public static final short eFDist = 281;
    public static final short eFInv = 282;
    public static final short eFisher = 283;
    public static final short eFisherInv = 284;
    public static final short eFloor = 285;
    public static final short eGammaDist = 286;
    public static final short eGammaInv = 287;
    public static final short eCeiling = 288;
    public static final short eHypGeomDist = 289;
    public static final short eLogNormDist = 290;
    public static final short eLogInv = 291;
    public static final short eNegBinomDist = 292;
    public static final short eNormDist = 293;
    public static final short eNormSDist = 294;
    public static final short eNormInv = 295;
    public static final short eNormSInv = 296;
    public static final short eStandardize = 297;
    public static final short eOdd = 298;
    public static final short ePermut = 299;
    public static final short ePoisson = 300;
    public static final short eTDist = 301;
    public static final short eWeibull = 302;
    public static final short eSumXmY2 = 303;
    public static final short eSumX2mY2 = 304;
    public static final short eSumX2pY2 = 305;
    public static final short eChiTest = 306;
    public static final short eCorrel = 307;
    public static final short eCovar = 308;
    public static final short eForecast = 309;
    public static final short eFTest = 310;
    public static final short eIntercept = 311;
    public static final short ePearson = 312;
    public static final short eRsq = 313;
    public static final short eSteYX = 314;
    public static final short eSlope = 315;
    public static final short eTTest = 316;

    public static final short eProb = 317;
    public static final short eDevSq = 318;
    public static final short eGeoMean = 319;
    public static final short eHarMean = 320;
    public static final short eSumSq = 321;
    public static final short eKurt = 322;
    public static final short eSkew = 323;
    public static final short eZTest = 324;
    public static final short eLarge = 325;
    public static final short eSmall = 326;
    public static final short eQuartile = 327;
    public static final short ePercentile = 328;
    public static final short ePercentRank = 329;
    public static final short eMode = 330;

    /**
     * TINV's 332 is one above TRIMMEAN's 331. Constants are compared by value only, so the order
     * in which they are declared has no effect.
     */
    public static final short eTInv = 332;
    // TRIMMEAN
    public static final short eTrimMean = 331;

    public static final short eConcatenate = 336;
    public static final short ePower = 337;

    public static final short eRadians = 342;
    public static final short eDegrees = 343;
    public static final short eSubtotal = 344;
    public static final short eSumIf = 345;
    public static final short eCountIf = 346;
    public static final short eCountBlank = 347;

    public static final short eDateDif = 351;

    public static final short eRoman = 354;

    public static final short eGetPivotData = 358;
    public static final short eHyperlink = 359;

    public static final short eAverageA = 361;
    public static final short eMaxA = 362;
    public static final short eMinA = 363;
    public static final short eStDevPA = 364;
    public static final short eVarPA = 365;
    public static final short eStDevA = 366;
    public static final short eVarA = 367;

    /**
     * Numbers from here up get an m_funcs slot only when something registers them, which grows the
     * array. SUMIFS alone has a fallback: when its slot is empty or past the array's end, getFunc
     * and getFuncWithoutAddins build a fresh SumIfsFunction.
     */
    public static final short SQRTPI = 416;

    public static final short RANDBETWEEN = 464;

    public static final short IFERROR = 480;
    public static final short COUNTIFS = 481;
    public static final short SUMIFS = 482;
    public static final short AVERAGEIF = 483;
    public static final short AVERAGEIFS = 484;
    public static final short NETWORKDAYSINTL = 485;
    public static final short WORKDAYINTL = 486;

    public static final short DAYS = 487;

    public static final short ISOWEEKNUM=488;

    public static final short COT = 489;
    public static final short COTH = 490;
    public static final short ACOT = 491;
    public static final short ACOTH = 492;
    public static final short SEC = 493;
    public static final short SECH = 494;
    public static final short CSC = 495;
    public static final short CSCH = 496;

    public static final short COMBINA=497;
    public static final short FLOORMATH=498;
    public static final short FLOORPRECISE=499;
    public static final short CEILINGMATH=500;
    public static final short CEILINGRPRECISE=501;
    public static final short ISOCEILING=502;
    public static final short BASE=503;
    public static final short DECIMAL=504;
    public static final short ARABIC=505;

    /**
     * Looks the name up in the parallel arrays lists.names and lists.funcs, comparing character
     * codes from the workbook's UnicodeCharSet rather than raw chars. The scan relies on
     * lists.names being ordered by first code. It skips entries whose first code is lower, tests
     * only the run of entries that share the name's first code, and returns null as soon as that
     * run ends. An empty name returns null at once.
     */
    public static BuiltinFunc findAddin(FuncLists lists, String name, Workbook book) {
        int length = name.length();
        UnicodeCharSet set = UnicodeCharSet.getInstance(book);
        if (length > 0) {
            short char0 = set.toCode(name.charAt(0));
            for (int i = 0; i < lists.names.length; i++) {
                // This is the first entry whose first code is not below char0. If that code is
                // above char0, the inner loop breaks at once and null is returned.
                if (char0 <= lists.names[i].codes[0]) {
                    for (; i < lists.names.length; i++) {
                        if (char0 != lists.names[i].codes[0])
                            break;
                        FuncNameKey entry = lists.names[i];
                        // An entry of a different length is skipped without comparing codes, so
                        // only an exact full-length match counts. Comparison starts at j = 1
                        // because the first code already matched. For "SUM", j checks U, then M,
                        // and returns when j reaches 3. A one-character name returns on entry,
                        // since j == length immediately.
                        if ((length == entry.codes.length)) {
                            int j = 1;
                            while (true) {
                                if (j == length)
                                    return (lists.funcs[i]);
                                if (set.toCode(name.charAt(j)) != entry.codes[j])
                                    break;
                                j++;
                            }
                        }
                    }
                    // Reached when the run sharing the first code ends without a match. Later
                    // entries cannot match because their first codes are larger.
                    return (null);
                }

            }

        }
        // Also reached when every entry's first code is below char0, and when the name is empty.
        return (null);
    }

    /**
     * Tries the already-built lists first and falls back to loadAddin, which may load a class and
     * refresh lists. An empty name returns null without trying either.
     */
    public static BuiltinFunc getAddin(FuncLists lists, String name, Workbook book) {
        if (name.length() > 0) {
            BuiltinFunc f = findAddin(lists, name, book);
            if (f != null)
                return f;

            f = loadAddin(lists, name, book);
            if (f != null)
                return f;
        }
        return null;
    }


    /**
     * Bits 8 to 15 of argFlags are the aggregate flags for arguments 1 to 8. For SUM after
     * setAllAggregate the mask gives 0xff00, so this returns true; for DATE, which sets none, it
     * returns false.
     */
    public boolean isAnyAggregateArg() {
        return (argFlags & 0xff00) != 0;
    }


    public boolean getAggregate(int argNo) {
        if (argNo > 8)
            argNo = 8;
        // Argument n reads bit 7 + n. SUMIF sets aggregate on arguments 1 and 3, i.e. bits 8 and
        // 10 (argFlags 0x500), so getAggregate(3) is true and getAggregate(2) is false. Any
        // argument number above 8 reads argument 8's bit.
        return ((argFlags >> (7 + argNo)) & 1) != 0;
    }

    // two bits per argument; arguments past the eighth share the eighth's type
    public short getArgType(int a) {
        if (a > 8)
            a = 8;
        // Example: after setRefArg(3), bits 4 and 5 hold 1, so getArgType(3) returns 1 << 5 = 32
        // (ARG_TYPE_TABLE). A stored 2 gives 64 (ANY_ARG) and a stored 3 gives 96 (ARRAY_ARG). The
        // & 3 masks off the sign bits that appear when the short is widened, so argument 8 still
        // reads correctly after setAllValueArgs stores the negative short 0xaaaa.
        return (short) (((argTypes >> (((a) - 1) * 2)) & 3) << 5);
    }


    /**
     * Exactly one flag is returned, chosen by the first test that holds: always-calc, lazy
     * arguments, range argument, array reference, then SUBTOTAL or HYPERLINK by number, otherwise
     * 0. INDIRECT sets both m_bAlwaysCalc and lazyArgs and so yields only FORMULA_ALWAYS_CALC;
     * flags are never combined.
     */
    public int getFormulaFlags() {
        if (m_bAlwaysCalc)
            return FORMULA_ALWAYS_CALC;
        else if (lazyArgs)
            return FORMULA_LAZY_ARGS;
        else if (rangeArgFunc)
            return FORMULA_RANGE_ARG;
        else if (arrayRefFunc)
            return FORMULA_ARRAY_REF;
        else
            switch (m_eFuncNum) {
                case BuiltinFunc.eSubtotal:
                    return FORMULA_SUBTOTAL;

                case BuiltinFunc.eHyperlink:
                    return FORMULA_HYPERLINK;

                default:
                    break;
            }
        return 0;
    }


    /**
     * Same lookup as getFunc, but without the swap of NOW and TODAY for an add-in. A number at or
     * beyond the array's length yields null, or a new SumIfsFunction for SUMIFS.
     */
    public static BuiltinFunc getFuncWithoutAddins(int num) {
        BuiltinFunc f = null;
        if (num < m_funcs.length) {
            f = m_funcs[num];

            // An entry still tied to an implementation pack triggers loading of that pack first.
            // The slot is read again because the load may have stored a different object there.
            // Passing a null argument array means nothing is marked if the load fails.
            if (f != null && f.packIndex != 0) {
                f.ensurePackLoaded(null, 0);
                f = m_funcs[num];
            }
        }

        // The fresh SumIfsFunction is returned to the caller but is not stored into m_funcs by
        // this method, so each call for an empty SUMIFS slot builds a new object.
        if (f == null) {
            if (num == BuiltinFunc.SUMIFS) {
                f = new SumIfsFunction();
                return f;
            }
        }
        return f;
    }

    /**
     * Resolves a function number to its registered entry, loading its pack first if needed. For
     * NOW and TODAY it then prefers a matching add-in found by name.
     */
    public static BuiltinFunc getFunc(int num) {
        BuiltinFunc f = null;
        if (num < m_funcs.length) {
            f = m_funcs[num];

            if (f != null && f.packIndex != 0) {
                f.ensurePackLoaded(null, 0);
                f = m_funcs[num];
            }

            // When findByName finds a match for "Now", that add-in replaces the built-in and is
            // marked with variantCode 99. getFuncNum then still reports 74 and unparse writes
            // "NOW(". The mark is set on the add-in object found, so it stays for later callers.
            // Any exception leaves the built-in entry in f.
            if (f != null && num == BuiltinFunc.eNow) {
                try {
                    BuiltinFunc af = findByName("Now");
                    if (af != null) {
                        f = af;
                        f.variantCode = 99;
                    }
                } catch (Exception e) {

                }
            }

            // Same substitution for TODAY: a found add-in is marked 99, so getFuncNum reports 221
            // and unparse writes "TODAY(".
            if (f != null && num == BuiltinFunc.eToday) {
                try {
                    BuiltinFunc af = findByName("Today");
                    if (af != null) {
                        f = af;
                        f.variantCode = 99;
                    }
                } catch (Exception e) {

                }
            }
        }

        // Also covers numbers past the end of m_funcs, since f is still null then.
        if (f == null) {
            if (num == BuiltinFunc.SUMIFS) {
                f = new SumIfsFunction();
                return f;
            }
        }
        return f;
    }

    /**
     * Searches the add-in list by name first, then tries to load a class of that name (or its
     * enclosing package path) and searches again. Built-ins in registry.builtins are not searched
     * here. An empty name returns null.
     */
    public static BuiltinFunc findByName(String name) {
        if (name.length() > 0) {
            BuiltinFunc f = findBuiltin(name);
            if (f != null) {
                return f;
            }
            f = findByClassName(name);
            if (f != null) {
                return f;
            }
        }
        return null;
    }


    /**
     * Walks registry.addins under the registry lock, comparing raw chars, so case matters. It
     * stops at the first add-in whose name begins with all characters of the given name; that
     * entry may have a longer name. The method returns null when the list ends without such an
     * entry.
     */
    private static BuiltinFunc findBuiltin(String name) {
        char[] chars = name.toCharArray();
        int len = chars.length;

        synchronized (registry) {
            BuiltinFunc head = registry.addins;
            BuiltinFunc func0 = head;
            while (func0 != null) {
                char[] funcName = func0.nameChars;
                // An add-in with an empty name is passed over. chars[0] requires a non-empty name,
                // which findByName guarantees before calling.
                if (func0 != null && funcName.length > 0 && chars[0] == funcName[0]) {
                    int x = 1;
                    while (x < len && x < funcName.length && chars[x] == funcName[x]) {
                        ++x;
                    }
                    // x reaches len only if every given character matched in order. Example: "Now"
                    // stops at an add-in named "Now" or "NowX", whichever comes first in the list.
                    if (x == len) {
                        break;
                    }
                }

                func0 = func0.next;
            }
            registry.addins = head;
            return func0;
        }
    }

    /**
     * Makes two attempts: first with the whole name as a class name, then with the name cut before
     * its last period. Each attempt searches the add-in list under the current name after loading
     * the class, and again after creating one instance of it.
     */
    private static BuiltinFunc findByClassName(String name) {
        Class packClass = null;
        for (int attempt = 0; attempt < 2; ++attempt) {
            if (attempt != 0) {
                // 46 is the character code of '.', so "pkg.Funcs.MyFn" becomes "pkg.Funcs" on the
                // second attempt. A name with no period ends the search with null.
                int x = name.lastIndexOf(46);
                if (x < 0) {
                    return null;
                }
                name = name.substring(0, x);
            }

            try {
                // A failed Class.forName throws and is caught below, which moves on to the next
                // attempt. The list searches use the shortened name too, not the original function
                // name.
                packClass = Class.forName(name);
                BuiltinFunc ax = BuiltinFunc.findBuiltin(name);
                if (ax != null) {
                    return ax;
                }
                // Creating an instance may register new functions through init. That is why the
                // list is searched a second time before giving up on this attempt.
                packClass.newInstance();
                if ((ax = BuiltinFunc.findBuiltin(name)) == null)
                    continue;
                return ax;
            } catch (Throwable t) {
                continue;
            }
        }
        return null;
    }

    /**
     * The name the function is registered under.
     */
    public String getFunctionName() {
        return new String(nameChars);
    }

    /**
     * Returns the function number. An add-in standing in for NOW or TODAY (variantCode 99) reports
     * 74 or 221, matched case-insensitively on its name. Every other entry, and a variant-99 entry
     * with some other name, reports m_eFuncNum.
     */
    public short getFuncNum() {
        if (this.variantCode == 99) {
            String f = new String(this.nameChars);
            if (f.equalsIgnoreCase("NOW")) {
                return 74;
            }

            if (f.equalsIgnoreCase("TODAY")) {
                return 221;
            }
        }

        return this.m_eFuncNum;
    }

    public boolean getNeedsReference(int argNo) {
        if (argNo > 8)
            argNo = 8;
        // Need-reference flags sit in bits 0 to 7, with argument n at bit n - 1. OFFSET sets
        // argument 1, so argFlags bit 0 is 1. The database functions set arguments 1 and 3, giving
        // bits 0 and 2.
        return ((argFlags >> (argNo - 1)) & 1) != 0;
    }

    public short getReturnType() {
        return ((short) returnTypeCode);
    }

    public boolean getSpecial(int argNo) {
        if (argNo > 8)
            argNo = 8;
        // Special flags sit in bits 16 to 23, with argument n at bit 15 + n. TYPE, CHOOSE and IF
        // set argument 1 (bit 16); HYPERLINK sets argument 2 (bit 17).
        return ((argFlags >> (15 + argNo)) & 1) != 0;
    }


    public int getWriteFlags() {
        return writeFlags;
    }

    public int getWriteDeleteFlags() {
        return writeDeleteFlags;
    }

    public boolean isExcelCompatible() {
        return true;
    }


    /**
     * Loads a class named by name, or by name cut before its last period, and looks that same
     * string up in lists. The lookup runs after the class loads and again after one instance is
     * created. Returns null if neither attempt both loads and finds a match, or if a shortened
     * name is needed but none can be formed.
     */
    public static BuiltinFunc loadAddin(FuncLists lists, String name, Workbook book) {
        Class packClass = null;
        for (int attempt = 0; attempt < 2; ++attempt) {

            if (attempt != 0) {
                // Second attempt: the name is cut before its last '.'. A name without a period
                // stops here with null.
                int x = name.lastIndexOf(46);
                if (x < 0) {
                    return null;
                }
                name = name.substring(0, x);
            }

            try {
                packClass = Class.forName(name);
                // When lists holds fewer entries than funcCount, which counts every registration
                // made through init, refresh is called before searching. The same check runs again
                // after instantiation, because construction can register more functions.
                if (lists.count < funcCount) {
                    lists.refresh(book, false, true);
                }
                BuiltinFunc ax = findAddin(lists, name, book);
                if (ax != null) {
                    return ax;
                }
                packClass.newInstance();
                if (lists.count < funcCount) {
                    lists.refresh(book, false, true);
                }
                if ((ax = findAddin(lists, name, book)) == null)
                    continue;
                return ax;
            } catch (Throwable t) {
                // Any Throwable, including a missing class, skips to the next attempt.
                continue;
            }
        }
        return null;
    }

    public void resetAggregate(int argNo) {
        // The per-argument setters and resetters expect argNo 1 to 8 and, unlike the getters, do
        // not clamp it. An argNo of 9 here would address bit 16, which is argument 1's special
        // flag.
        argFlags &= ~(1 << (7 + argNo));
    }


    public void resetAllAggregate() {
        // Clears all eight aggregate bits (8 to 15) and leaves the need-reference and special
        // groups untouched.
        argFlags &= ~0xff00;
    }


    public void resetAllNeedsReference() {
        // Clears need-reference bits 0 to 7 only.
        argFlags &= ~0xff;
    }


    public void resetAllSpecial() {
        // Clears special bits 16 to 23 only.
        argFlags &= ~0xff0000;
    }


    public void resetNeedsReference(int argNo) {
        // argNo 1 clears bit 0; argNo 0 or below would shift by a negative count, which Java
        // reduces modulo 32.
        argFlags &= ~(1 << (argNo - 1));
    }


    public final void resetRefArg(int argNo) {
        // Puts the argument back to code 2 (ANY_ARG, 64), the code init gives every argument
        // through setAllValueArgs.
        setArgType(argNo, ANY_ARG);
    }


    public void resetSpecial(int argNo) {
        argFlags &= ~(1 << (15 + argNo));
    }


    public void setAggregate(int argNo) {
        // Argument n sets bit 7 + n; setAggregate(1) ORs in 0x100.
        argFlags |= 1 << (7 + argNo);
    }


    public void setAllAggregate() {
        argFlags |= 0xff00;
    }


    public void setAllRefArgs() {
        // 0x5555 stores code 1 (ARG_TYPE_TABLE, 32) in all eight pairs, including pair 8, which
        // every argument past the eighth reads.
        argTypes = 0x5555;
    }

    public void setAllArrayArgs() {
        // 0xffff stores code 3 (ARRAY_ARG, 96) in every pair.
        argTypes = (short) 0xffff;
    }

    public void setAllValueArgs() {
        // 0xaaaa stores code 2 (ANY_ARG, 64) in every pair; init calls this, so it is every
        // entry's starting state.
        argTypes = (short) 0xaaaa;
    }


    public void setAllNeedsReference() {
        argFlags |= 0xff;
    }


    public void setAllSpecial() {
        argFlags |= 0xff0000;
    }


    public void setArgType(int arg, short argType) {
        // Example: setArgType(3, ARRAY_ARG) makes arg 4, clears bits 4 and 5, then ORs in (96 >>
        // 5) << 4 = 0x30. Only argType >> 5 is kept, so argType should be 32, 64 or 96. arg must
        // be 1 to 8, because it is not clamped the way getArgType clamps.
        arg = (arg - 1) * 2;
        argTypes = (short) ((argTypes & ~(3 << arg)) | ((argType >> 5) << arg));
    }


    public final BuiltinFunc setArrayArg(int argNo) {
        // Returns this so calls can be chained; it sets only the type code, not the aggregate bit.
        setArgType(argNo, ARRAY_ARG);
        return this;
    }


    public void setCanReturnArray() {
        // ANY_ARG | 0x0f = 79, a return code distinct from the plain 64 that init sets, from 96
        // (setReturnsArray) and from 32 (setReturnsRef).
        returnTypeCode = ANY_ARG | 0x0f;
    }


    public void setNeedsReference(int argNo) {
        // Argument n sets bit n - 1 with no clamping; setNeedsReference(3) ORs in 0x4.
        argFlags |= 1 << (argNo - 1);
    }


    public final BuiltinFunc setRefArg(int argNo) {
        // Stores code 1, read back by getArgType as 32. Like setArrayArg, it leaves the aggregate
        // bit alone, which is why most registrations pair it with setAggregate.
        setArgType(argNo, ARG_TYPE_TABLE);
        return this;
    }


    public void setReturnsArray() {
        returnTypeCode = ARRAY_ARG;
    }


    public void setReturnsRef() {
        returnTypeCode = ARG_TYPE_TABLE;
    }


    public void setReturnType(short returnType) {
        // Narrowed to a byte, so values above 127 wrap to negative; the codes used in this class
        // (32, 64, 79, 96) fit.
        returnTypeCode = (byte) returnType;
    }


    public void setSpecial(int argNo) {
        // Argument n sets bit 15 + n; setSpecial(2) ORs in 0x20000.
        argFlags |= 1 << (15 + argNo);
    }


    public void setWriteFlags(short flags) {
        writeFlags = flags;
    }


    public void setWriteDeleteFlags(short i) {
        writeDeleteFlags = i;
    }


    /**
     * Joins argCount argument texts, held in consecutive buffers ending at iPos, into the first of
     * them, and returns that buffer's index. Example for SUM over "A1" and "B2" with argCount 2:
     * iPos drops by 1, "(" and "SUM" are inserted in front of "A1", then the separator and "B2"
     * are appended, and ")" closes, giving "SUM(A1,B2)" when the separator is a comma. Buffers
     * above the returned index keep their old text.
     */
    public int unparse(Unparser u, int argCount, int iPos) {
        CharBuffer[] buf = u.buffers;
        iPos = iPos - (argCount - 1);
        CharBuffer cc = buf[iPos];
        boolean moreArgs = false;

        int lang = 0;
        if (u.settings != null)
            lang = u.settings.language;

        // For an add-in, the first buffer's existing text stays as the prefix and "(" is appended
        // after it. moreArgs stays false, so the second buffer follows with no separator, and the
        // first buffer is not counted as an argument. A variant-99 add-in instead appends "NOW("
        // or "TODAY(".
        if (m_eFuncNum == BuiltinFunc.eAddin) {
            if (variantCode == 99) {
                String f = new String(nameChars);
                if (f.equalsIgnoreCase("NOW"))
                    cc.appendString("NOW(");
                else if (f.equalsIgnoreCase("TODAY"))
                    cc.appendString("TODAY(");
            } else cc.append('(');
        } else {
            // Both inserts go at position 0, so whatever is inserted last ends up first: the name
            // lands before "(", and the first argument's own text follows.
            buf[iPos].insert('(', 0);
            // Language 1 asks FuncLists.mapName for another name. When one exists it is inserted
            // after the registered name and so ends up in front of it, giving mapped name,
            // registered name, "(".
            if (lang == 1) {
                String name = new String(nameChars);
                String mapName = FuncLists.mapName(name);
                if (mapName != null) {
                    buf[iPos].insert(new String(nameChars), 0);
                    buf[iPos].insert(mapName, 0);
                } else buf[iPos].insert(new String(nameChars), 0);
            } else {
                // The plain name is used for the default locale and for any entry whose nameKey is
                // negative. That covers the newer functions and "*", all registered with -1. Other
                // entries get FuncNameTable.localize's text for the locale.
                if (LocaleUtil.isDefaultLocale(u.settings.locale) || nameKey < 0) {
                    buf[iPos].insert(new String(nameChars), 0);
                } else buf[iPos].insert(FuncNameTable.localize(nameKey, nameChars, u.settings.locale), 0);
            }
            // From here on, every further argument is preceded by u.argSeparator, because the
            // first argument already sits inside the parentheses.
            moreArgs = true;
        }

        for (int i = 1; i < argCount; i++) {
            if (moreArgs) {
                buf[iPos].append(u.argSeparator);
            }
            moreArgs = true;
            buf[iPos].appendBuffer(buf[iPos + i]);
        }
        buf[iPos].append(')');
        return iPos;
    }

    /**
     * Every public constructor funnels into init, which links the new object into a registry list
     * and, unless it is a named add-in, overwrites m_funcs[funcNum].
     */
    public BuiltinFunc(String name, int key, boolean exportable, int funcNum, int minArgs, int maxArgs, short minVersion) {
        init(name, key, exportable, funcNum, minArgs, maxArgs, minVersion);
    }

    /**
     * Creates a copy of the registered function with the given number.
     */
    public BuiltinFunc(short funcNum) {
        // Copies the entry registered under funcNum. Because init registers it, the copy also
        // joins the builtins list, takes over slot funcNum in m_funcs, and raises funcCount.
        // packIndex, lazyArgs, rangeArgFunc, arrayRefFunc, refDepth, writeFlags and
        // writeDeleteFlags are not copied and keep their defaults, so the copy never loads a pack.
        // m_funcs[funcNum] must already be non-null.
        BuiltinFunc src = m_funcs[funcNum];
        init(new String(src.nameChars), src.nameKey, src.exportable, funcNum, src.m_nMinArgs, src.maxArgs, src.minVersion);
        m_bAlwaysCalc = src.m_bAlwaysCalc;
        isVolatile = src.isVolatile;
        available = false;
        variantCode = src.variantCode;
        argTypes = src.argTypes;
        argFlags = src.argFlags;
        returnTypeCode = src.returnTypeCode;
    }

    public BuiltinFunc(String name, int key, int funcNum, int minArgs, int maxArgs, short minVersion) {
        // Variable-count form: the entry is exportable, and evaluate(Evaluator, int) takes the
        // argument-count path unless minArgs equals maxArgs.
        this(name, key, true, funcNum, minArgs, maxArgs, minVersion);
    }

    public BuiltinFunc(String name, int key, int funcNum, int args, short minVersion) {
        // Fixed-count form: min and max are both args, and exportable is false.
        this(name, key, false, funcNum, args, args, minVersion);
    }

    /**
     * constructor to support replaceFunc().
     */
    BuiltinFunc() {
    }

    /**
     * Sets the identity, arity and defaults (return code ANY_ARG, every argument code 2), then
     * inserts this object into the add-in or built-in list and, for built-ins, into m_funcs. The
     * whole insertion runs under the registry lock.
     */
    private void init(String name, int key, boolean exportable, int funcNum, int minArgs, int maxArgs, short minVersion) {
        // An empty name sorts as character 0, ahead of every other first character.
        nameChars = name.toCharArray();
        nameKey = key;
        this.exportable = exportable;
        returnTypeCode = ANY_ARG;
        m_eFuncNum = (short) funcNum;
        m_nMinArgs = minArgs;
        this.maxArgs = maxArgs;
        this.minVersion = minVersion;
        setAllValueArgs();
        // Only an eAddin entry with a real name counts as an add-in; the "*" placeholder is filed
        // as a built-in and takes slot 255.
        boolean bAddin = (funcNum == eAddin && !name.equals("*"));

        BuiltinFunc prev = null;
        synchronized (registry) {
            BuiltinFunc head = bAddin ? registry.addins : registry.builtins;

            // lists are kept ordered by the first character of the name
            BuiltinFunc func;
            // Stops at the first entry whose first character is not below this one's. This object
            // goes in front of it, so among names with the same first letter, the latest
            // registration comes first. Example: ACOS registered after ABS becomes the new head
            // ahead of ABS.
            for (func = head; func != null; func = func.next) {
                if (firstChar(nameChars) <= firstChar(func.nameChars)) {
                    break;
                }

                prev = func;
            }

            // If the loop moved past the head, prev is non-null and this object is spliced in
            // after it. With func null it is appended at the tail.
            if (func != head) {
                next = func;
                prev.next = this;
            } else {
                // Otherwise this object becomes the new head, which also covers an empty list.
                next = head;
                head = this;
            }

            if (bAddin) {
                registry.addins = head;
            } else {
                registry.builtins = head;
                // Growth is exactly to funcNum + 1; for example, registering COT (489) while the
                // length is 368 makes the array 490 long. Each later, higher number grows it
                // again.
                if (funcNum >= m_funcs.length) {
                    BuiltinFunc[] newFuncs = new BuiltinFunc[funcNum + 1];
                    System.arraycopy(m_funcs, 0, newFuncs, 0, m_funcs.length);
                    m_funcs = newFuncs;
                }
                m_funcs[funcNum] = this;
            }

            // Counted for built-ins and add-ins alike; loadAddin compares this with lists.count to
            // decide whether to refresh.
            ++funcCount;
        }
    }

    private static char firstChar(char[] name) {
        // An empty name yields character 0, so such an entry sorts ahead of every non-empty one.
        return name.length > 0 ? name[0] : 0;
    }

    int maxArgs; // maximum number of arguments the function can have
    char[] nameChars; // name of the function
    /**
     * Passed to FuncNameTable.localize in unparse. The -1 used for "*" and for the newer functions
     * keeps them unlocalized, because unparse tests nameKey < 0.
     */
    int nameKey;
    BuiltinFunc next; // next function in registry
    boolean available = true; // true except for copies of built-ins
    /**
     * true from the variable-count constructor, false from the fixed-count one, and taken over by
     * the copy constructor.
     */
    boolean exportable;
    public boolean m_bAlwaysCalc; // true if function is always calculated
    /**
     * lazyArgs, rangeArgFunc and arrayRefFunc each select a getFormulaFlags result, but only if no
     * earlier test in that method's order already matched.
     */
    boolean lazyArgs;
    boolean rangeArgFunc;
    boolean arrayRefFunc;
    boolean isVolatile; // true if volatile function
    /**
     * Set to 1 for ROW, 2 for INDIRECT and OFFSET, and 3 for COLUMN and COLUMNS in the static
     * block; 0 for every other entry.
     */
    byte refDepth = 0;
    byte variantCode; // 99 marks an add-in standing in for NOW or TODAY
    byte packIndex; // index into funcPackages, 0 when already loaded
    short argTypes; // argument types, two bits per argument
    byte returnTypeCode; // argument type required for return
    short minVersion;
    /**
     * Three 8-bit groups: bits 0 to 7 hold the need-reference flags for arguments 1 to 8, bits 8
     * to 15 the aggregate flags, and bits 16 to 23 the special flags. The getters clamp argument
     * numbers above 8 to 8; the setters do not.
     */
    int argFlags;
    /**
     * Stored as given and returned by getWriteFlags. The static block uses values such as 4096,
     * 4128, 4144, 12288 and 12336.
     */
    int writeFlags;
    int writeDeleteFlags;
    public short m_eFuncNum; // function number
    public int m_nMinArgs; // minimum number of arguments required

    /**
     * Indexed by function number and grown by init. A slot can be replaced when a pack loads or
     * when the copy constructor runs, so callers such as getFunc read it again after loading.
     */
    public static BuiltinFunc[] m_funcs = new BuiltinFunc[368];

    /**
     * Argument-type codes are kept shifted: each equals its two-bit stored code times 32, so
     * ARG_TYPE_TABLE 32 is code 1, ANY_ARG 64 is code 2, and ARRAY_ARG 96 is code 3.
     */
    static final short ANY_ARG = 64;
    private static final short ARRAY_ARG = 96;
    private static final short ARG_TYPE_TABLE = 32;
    /**
     * Values returned by getFormulaFlags, one at a time.
     */
    static final short FORMULA_ALWAYS_CALC = 1;
    static final short FORMULA_ARRAY_REF = 2;
    static final int FORMULA_HYPERLINK = 32768;      // HYPERLINK
    static final short FORMULA_LAZY_ARGS = (short) 0x4000;

    static final short FORMULA_RANGE_ARG = 0x2000;
    static final int FORMULA_SUBTOTAL = 4;

    /**
     * Holds the heads of both lists and also serves as the lock for every list change and search.
     */
    static FuncRegistry registry = new FuncRegistry();
    /**
     * Incremented in init for every registration, including copies; it is never decremented.
     */
    static int funcCount;

    static boolean initialized = false;
    /**
     * function packages, indexed by packIndex
     */
    static String[] funcPackages = {
            null,
            "com.selnotia.calc.DBFuncs",
            "com.selnotia.calc.StatisticFuncs",
            "com.selnotia.calc.DistributionFuncs",
            "com.selnotia.calc.MiscFuncs",
    };

    static {
        BuiltinFunc f0;
        // The registrations link themselves into the registry through init. Only the object kept
        // in f0 is adjusted afterwards, so each flag call applies to the entry just created. A
        // minVersion of (short) -1 is passed for most entries.
        new BuiltinFunc("FALSE", 1073741896, BuiltinFunc.eFalse, 0, (short) -1);

        new BuiltinFunc("NA", 1073741969, BuiltinFunc.eNA, 0, (short) -1);

        // NOW, RAND and TODAY are all always-calculated and volatile, so getFormulaFlags reports
        // FORMULA_ALWAYS_CALC for each. NOW and TODAY may additionally be swapped for a matching
        // add-in in getFunc.
        f0 = new BuiltinFunc("NOW", 1073741976, BuiltinFunc.eNow, 0, (short) 22);
        f0.m_bAlwaysCalc = true;
        f0.isVolatile = true;

        new BuiltinFunc("PI", 1073741987, BuiltinFunc.ePi, 0, (short) -1);

        f0 = new BuiltinFunc("RAND", 1073741998, BuiltinFunc.eRand, 0, (short) -1);
        f0.m_bAlwaysCalc = true;
        f0.isVolatile = true;

        f0 = new BuiltinFunc("TODAY", 1073742050, BuiltinFunc.eToday, 0, (short) 14);
        f0.m_bAlwaysCalc = true;
        f0.isVolatile = true;

        new BuiltinFunc("TRUE", 1073742055, BuiltinFunc.eTrue, 0, (short) -1);

        // functions with 1 required argument
        new BuiltinFunc("ABS", 1073741824, BuiltinFunc.eAbs, 1, (short) -1);
        new BuiltinFunc("ACOS", 1073741825, BuiltinFunc.eACos, 1, (short) -1);
        new BuiltinFunc("ACOSH", 1073741826, BuiltinFunc.eACosH, 1, (short) -1);
        new BuiltinFunc("ASIN", 1073741831, BuiltinFunc.eASin, 1, (short) -1);
        new BuiltinFunc("ASINH", 1073741832, BuiltinFunc.eASinH, 1, (short) -1);
        new BuiltinFunc("ATAN", 1073741833, BuiltinFunc.eATan, 1, (short) -1);
        new BuiltinFunc("ATANH", 1073741835, BuiltinFunc.eATanH, 1, (short) -1);
        new BuiltinFunc("CHAR", 1073741846, BuiltinFunc.eChar, 1, (short) -1);
        new BuiltinFunc("CLEAN", 1073741851, BuiltinFunc.eClean, 1, (short) -1);
        new BuiltinFunc("CODE", 1073741852, BuiltinFunc.eCode, 1, (short) -1);
        new BuiltinFunc("COS", 1073741859, BuiltinFunc.eCos, 1, (short) -1);
        new BuiltinFunc("COSH", 1073741860, BuiltinFunc.eCosH, 1, (short) -1);
        new BuiltinFunc("DATEVALUE", 1073741869, BuiltinFunc.eDateValue, 1, (short) -1);
        new BuiltinFunc("DAY", 1073741871, BuiltinFunc.eDay, 1, (short) -1);
        new BuiltinFunc("EVEN", 1073741891, BuiltinFunc.eEven, 1, (short) -1);
        new BuiltinFunc("EXP", 1073741893, BuiltinFunc.eExp, 1, (short) -1);
        new BuiltinFunc("FACT", 1073741895, BuiltinFunc.eFact, 1, (short) -1);
        new BuiltinFunc("HOUR", 1073741917, BuiltinFunc.eHour, 1, (short) -1);
        new BuiltinFunc("INT", 1073741924, BuiltinFunc.eInt, 1, (short) -1);
        new BuiltinFunc("ISBLANK", 1073741928, BuiltinFunc.eIsBlank, 1, (short) -1);
        new BuiltinFunc("ISERR", 1073741929, BuiltinFunc.eIsErr, 1, (short) -1);
        new BuiltinFunc("ISERROR", 1073741930, BuiltinFunc.eIsError, 1, (short) -1);
        new BuiltinFunc("ISLOGICAL", 1073741931, BuiltinFunc.eIsLogical, 1, (short) -1);
        new BuiltinFunc("ISNONTEXT", 1073741933, BuiltinFunc.eIsNonText, 1, (short) -1);
        new BuiltinFunc("ISNUMBER", 1073741934, BuiltinFunc.eIsNumber, 1, (short) -1);
        new BuiltinFunc("ISTEXT", 1073741936, BuiltinFunc.eIsText, 1, (short) -1);
        new BuiltinFunc("LEN", 1073741941, BuiltinFunc.eLen, 1, (short) -1);
        new BuiltinFunc("LN", 1073741944, BuiltinFunc.eLn, 1, (short) -1);
        new BuiltinFunc("LOG10", 1073741946, BuiltinFunc.eLog10, 1, (short) -1);
        new BuiltinFunc("LOWER", 1073741951, BuiltinFunc.eLower, 1, (short) -1);
        new BuiltinFunc("MINUTE", 1073741961, BuiltinFunc.eMinute, 1, (short) -1);
        new BuiltinFunc("MONTH", 1073741967, BuiltinFunc.eMonth, 1, (short) -1);
        new BuiltinFunc("NOT", 1073741975, BuiltinFunc.eNot, 1, (short) -1);
        new BuiltinFunc("ODD", 1073741979, BuiltinFunc.eOdd, 1, (short) -1);
        new BuiltinFunc("PROPER", 1073741994, BuiltinFunc.eProper, 1, (short) -1);
        new BuiltinFunc("SECOND", 1073742017, BuiltinFunc.eSecond, 1, (short) -1);
        new BuiltinFunc("SIGN", 1073742018, BuiltinFunc.eSign, 1, (short) -1);
        new BuiltinFunc("SIN", 1073742019, BuiltinFunc.eSin, 1, (short) -1);
        new BuiltinFunc("SINH", 1073742020, BuiltinFunc.eSinH, 1, (short) -1);
        new BuiltinFunc("SQRT", 1073742025, BuiltinFunc.eSqrt, 1, (short) -1);
        new BuiltinFunc("TAN", 1073742043, BuiltinFunc.eTan, 1, (short) -1);
        new BuiltinFunc("TANH", 1073742044, BuiltinFunc.eTanH, 1, (short) -1);
        new BuiltinFunc("TIMEVALUE", 1073742048, BuiltinFunc.eTimeValue, 1, (short) -1);
        new BuiltinFunc("TRIM", 1073742053, BuiltinFunc.eTrim, 1, (short) -1);

        // Argument 1 is reset to ANY_ARG, the code it already had, then given aggregate bit 8 and
        // special bit 16, leaving argFlags at 0x10100.
        f0 = new BuiltinFunc("TYPE", 1073742058, BuiltinFunc.eType, 1, (short) -1);
        f0.resetRefArg(1);
        f0.setAggregate(1);
        f0.setSpecial(1);

        new BuiltinFunc("UPPER", 1073742059, BuiltinFunc.eUpper, 1, (short) -1);
        new BuiltinFunc("VALUE", 1073742061, BuiltinFunc.eValue, 1, (short) -1);
        // WEEKDAY uses the min/max constructor with 1 and 2. Unlike the fixed-count entries around
        // it, it is therefore exportable and evaluated through the argument-count path.
        new BuiltinFunc("WEEKDAY", 1073742068, BuiltinFunc.eWeekday, 1, 2, (short) -1);
        new BuiltinFunc("YEAR", 1073742070, BuiltinFunc.eYear, 1, (short) -1);

        // functions with 2 required arguments
        new BuiltinFunc("ATAN2", 1073741834, BuiltinFunc.eAtan2, 2, (short) -1);
        new BuiltinFunc("CEILING", 1073741844, BuiltinFunc.eCeiling, 2, (short) -1);

        // setRefArg(1) turns argTypes 0xaaaa into 0xaaa9 (pair 1 becomes code 1); setAggregate(1)
        // sets bit 8.
        f0 = new BuiltinFunc("COUNTIF", 1073741864, BuiltinFunc.eCountIf, 2, (short) -1);
        f0.setRefArg(1);
        f0.setAggregate(1);

        new BuiltinFunc("EXACT", 1073741892, BuiltinFunc.eExact, 2, (short) -1);
        new BuiltinFunc("FLOOR", 1073741904, BuiltinFunc.eFloor, 2, (short) -1);
        new BuiltinFunc("MOD", 1073741965, BuiltinFunc.eMod, 2, (short) -1);
        new BuiltinFunc("REPT", 1073742004, BuiltinFunc.eRept, 2, (short) -1);
        new BuiltinFunc("ROUND", 1073742008, BuiltinFunc.eRound, 2, (short) -1);
        new BuiltinFunc("ROUNDDOWN", 1073742009, BuiltinFunc.eRoundDown, 2, (short) -1);
        new BuiltinFunc("ROUNDUP", 1073742010, BuiltinFunc.eRoundUp, 2, (short) -1);
        new BuiltinFunc("TEXT", 1073742046, BuiltinFunc.eText, 2, (short) -1);

        // functions with 3 required arguments
        new BuiltinFunc("DATE", 1073741867, BuiltinFunc.eDate, 3, (short) 14);
        new BuiltinFunc("MID", 1073741957, BuiltinFunc.eMid, 3, (short) -1);

        f0 = new BuiltinFunc("MIRR", 1073741963, BuiltinFunc.eMIRR, 3, (short) 9);
        f0.setRefArg(1);
        f0.setAggregate(1);

        new BuiltinFunc("SLN", 1073742022, BuiltinFunc.eSLN, 3, (short) 7);
        new BuiltinFunc("TIME", 1073742047, BuiltinFunc.eTime, 3, (short) 18);

        // functions with 4 required arguments
        new BuiltinFunc("REPLACE", 1073742002, BuiltinFunc.eReplace, 4, (short) -1);
        new BuiltinFunc("SYD", 1073742041, BuiltinFunc.eSYD, 4, (short) 7);

        // arrayRefFunc makes getFormulaFlags return FORMULA_ARRAY_REF. COLUMNS and COLUMN get
        // refDepth 3, ROW gets 1, and ROWS keeps 0.
        f0 = new BuiltinFunc("COLUMNS", 1073741854, BuiltinFunc.eColumns, 1, (short) -1);
        f0.arrayRefFunc = true;
        f0.refDepth = 3;
        f0.setRefArg(1);
        f0.setAggregate(1);

        new BuiltinFunc("ERROR.TYPE", 1073741890, BuiltinFunc.eErrorType, 1, (short) -1);

        new BuiltinFunc("ISNA", 1073741932, BuiltinFunc.eIsNA, 1, (short) -1);

        f0 = new BuiltinFunc("ISREF", 1073741935, BuiltinFunc.eIsRef, 1, (short) -1);
        f0.setRefArg(1);
        f0.setAggregate(1);

        f0 = new BuiltinFunc("N", 1073741968, BuiltinFunc.eN, 1, (short) -1);
        f0.setRefArg(1);

        f0 = new BuiltinFunc("ROWS", 1073742012, BuiltinFunc.eRows, 1, (short) -1);
        f0.arrayRefFunc = true;
        f0.setRefArg(1);
        f0.setAggregate(1);

        f0 = new BuiltinFunc("T", 1073742042, BuiltinFunc.eT, 1, (short) -1);
        f0.setRefArg(1);

        // All reference arguments (0x5555) and all aggregate bits (0xff00). Up to 255 arguments
        // are allowed, but flags exist for only eight, so argument 200 reads argument 8's
        // settings.
        f0 = new BuiltinFunc("SUM", 1073742034, BuiltinFunc.eSum, 1, 255, (short) -1);
        f0.setAllRefArgs();
        f0.setAllAggregate();

        // After the resets, argument 1 is back to code 2 with no aggregate bit: argTypes 0x5556
        // and argFlags 0xfe00. All remaining arguments stay reference and aggregate.
        f0 = new BuiltinFunc("CALL", 1073741843, BuiltinFunc.eCall, 1, 30, (short) -1);
        f0.setAllRefArgs();
        f0.resetRefArg(1);
        f0.setAllAggregate();
        f0.resetAggregate(1);
        f0.writeFlags = 4096;

        new BuiltinFunc("DB", 1073741873, BuiltinFunc.eDB, 4, 5, (short) 7);
        new BuiltinFunc("DDB", 1073741877, BuiltinFunc.eDDB, 4, 5, (short) 7);
        new BuiltinFunc("DOLLAR", 1073741883, BuiltinFunc.eDollar, 1, 2, (short) -1);
        new BuiltinFunc("USDOLLAR", 1073742060, BuiltinFunc.eUSDollar, 1, 2, (short) -1);
        new BuiltinFunc("DAYS360", 1073741872, BuiltinFunc.eDays360, 2, 3, (short) -1);
        new BuiltinFunc("FIND", 1073741898, BuiltinFunc.eFind, 2, 3, (short) -1);
        new BuiltinFunc("FIXED", 1073741903, BuiltinFunc.eFixed, 1, 3, (short) -1);
        new BuiltinFunc("FV", 1073741908, BuiltinFunc.eFV, 3, 5, (short) 7);
        new BuiltinFunc("IPMT", 1073741926, BuiltinFunc.eIPmt, 4, 6, (short) 7);
        new BuiltinFunc("LEFT", 1073741939, BuiltinFunc.eLeft, 1, 2, (short) -1);
        new BuiltinFunc("LOG", 1073741945, BuiltinFunc.eLog, 1, 2, (short) -1);
        new BuiltinFunc("NPER", 1073741977, BuiltinFunc.eNPer, 3, 5, (short) -1);
        new BuiltinFunc("PMT", 1073741988, BuiltinFunc.ePmt, 3, 5, (short) 7);
        new BuiltinFunc("PPMT", 1073741991, BuiltinFunc.ePPmt, 4, 6, (short) 7);
        new BuiltinFunc("PV", 1073741995, BuiltinFunc.ePV, 3, 5, (short) 7);
        new BuiltinFunc("RATE", 1073742000, BuiltinFunc.eRate, 3, 6, (short) 9);
        new BuiltinFunc("RIGHT", 1073742005, BuiltinFunc.eRight, 1, 2, (short) -1);
        new BuiltinFunc("SEARCH", 1073742015, BuiltinFunc.eSearch, 2, 3, (short) -1);
        new BuiltinFunc("SUBSTITUTE", 1073742032, BuiltinFunc.eSubstitute, 3, 4, (short) -1);

        // Arguments 1 and 3 become reference and aggregate: argTypes goes 0xaaaa to 0xaaa9 to
        // 0xaa99, and argFlags becomes 0x500. Argument 2 keeps code 2.
        f0 = new BuiltinFunc("SUMIF", 1073742035, BuiltinFunc.eSumIf, 2, 3, (short) -1);
        f0.setRefArg(1);
        f0.setAggregate(1);
        f0.setRefArg(3);
        f0.setAggregate(3);

        new BuiltinFunc("TRUNC", 1073742056, BuiltinFunc.eTrunc, 1, 2, (short) -1);
        new BuiltinFunc("VDB", 1073742066, BuiltinFunc.eVDB, 5, 7, (short) 7);

        // rangeArgFunc gives FORMULA_RANGE_ARG. Arguments 2 and 3 are reference and aggregate;
        // argument 1 keeps ANY_ARG. VLOOKUP below is set up the same way.
        f0 = new BuiltinFunc("HLOOKUP", 1073741916, BuiltinFunc.eHLookup, 3, 4, (short) -1);
        f0.rangeArgFunc = true;
        f0.setRefArg(2);
        f0.setAggregate(2);
        f0.setRefArg(3);
        f0.setAggregate(3);

        f0 = new BuiltinFunc("VLOOKUP", 1073742067, BuiltinFunc.eVLookup, 3, 4, (short) -1);
        f0.rangeArgFunc = true;
        f0.setRefArg(2);
        f0.setAggregate(2);
        f0.setRefArg(3);
        f0.setAggregate(3);

        new BuiltinFunc("ADDRESS", 1073741827, BuiltinFunc.eAddress, 2, 5, (short) -1);
        new BuiltinFunc("CONCATENATE", 1073741856, BuiltinFunc.eConcatenate, 1, 255, (short) -1);

        // CHOOSE is lazy, so getFormulaFlags gives FORMULA_LAZY_ARGS. Every argument but the first
        // is a reference. All aggregate bits stay set, including argument 1's, and argument 1 also
        // gets special bit 16, giving argFlags 0x1ff00. The return code is 32, from setReturnsRef.
        f0 = new BuiltinFunc("CHOOSE", 1073741850, BuiltinFunc.eChoose, 2, 30, (short) -1);
        f0.lazyArgs = true;
        f0.setAllRefArgs();
        f0.resetRefArg(1);
        f0.setAllAggregate();
        f0.setSpecial(1);

        f0.setReturnsRef();

        f0 = new BuiltinFunc("COLUMN", 1073741853, BuiltinFunc.eColumn, 0, 1, (short) -1);
        f0.arrayRefFunc = true;
        f0.refDepth = 3;
        f0.setRefArg(1);

        f0.setCanReturnArray();

        // functions with optional arguments
        f0 = new BuiltinFunc("IF", 1073741920, BuiltinFunc.eIf, 2, 3, (short) -1);
        // IF takes the same shape as CHOOSE (lazy, reference arguments after the first, all
        // aggregate, special argument 1, reference return) with 2 to 3 arguments.
        f0.lazyArgs = true;
        f0.setAllRefArgs();
        f0.resetRefArg(1);
        f0.setAllAggregate();
        f0.setSpecial(1);

        f0.setReturnsRef();
        // INDEX is range-argument, with argument 1 as reference and aggregate. setCanReturnArray
        // gives return code 79.
        f0 = new BuiltinFunc("INDEX", 1073741921, BuiltinFunc.eIndex, 2, 4, (short) -1);
        f0.rangeArgFunc = true;

        f0.setRefArg(1);
        f0.setAggregate(1);
        f0.setCanReturnArray();

        f0 = new BuiltinFunc("INDIRECT", 1073741922, BuiltinFunc.eIndirect, 1, 2, (short) -1);
        // Both always-calc and lazy; getFormulaFlags checks m_bAlwaysCalc first, so it reports
        // FORMULA_ALWAYS_CALC.
        f0.m_bAlwaysCalc = true;
        f0.lazyArgs = true;
        f0.refDepth = 2;

        f0.setReturnsRef();
        f0 = new BuiltinFunc("LOOKUP", 1073741950, BuiltinFunc.eLookup, 2, 3, (short) -1);
        // LOOKUP's arguments 2 and 3 are reference and aggregate; argument 1 keeps ANY_ARG.
        f0.rangeArgFunc = true;

        f0.setRefArg(2);
        f0.setAggregate(2);

        f0.setRefArg(3);
        f0.setAggregate(3);

        f0 = new BuiltinFunc("MATCH", 1073741952, BuiltinFunc.eMatch, 2, 3, (short) -1);

        // Argument 3 gets the reference code but no aggregate bit, unlike argument 2.
        f0.setRefArg(2);
        f0.setAggregate(2);
        f0.setRefArg(3);

        f0 = new BuiltinFunc("OFFSET", 1073741980, BuiltinFunc.eOffset, 3, 5, (short) -1);
        // OFFSET is lazy, volatile and returns a reference. Its argument 1 is both reference-typed
        // and need-reference, so argFlags bit 0 is set.
        f0.lazyArgs = true;
        f0.refDepth = 2;
        f0.setRefArg(1);
        f0.setNeedsReference(1);
        f0.isVolatile = true;

        f0.setReturnsRef();
        f0 = new BuiltinFunc("ROW", 1073742011, BuiltinFunc.eRow, 0, 1, (short) -1);
        // ROW mirrors COLUMN except for refDepth 1; both accept 0 or 1 argument and return code
        // 79.
        f0.arrayRefFunc = true;
        f0.refDepth = 1;
        f0.setRefArg(1);

        f0.setCanReturnArray();
        // functions of arbitrary arguments
        f0 = new BuiltinFunc("AND", 1073741828, BuiltinFunc.eAnd, 1, 255, (short) -1);

        // AND, OR, COUNT, COUNTA, AVERAGE, MAX and MIN all use the SUM pattern: every argument is
        // reference and aggregate, with up to 255 arguments.
        f0.setAllRefArgs();
        f0.setAllAggregate();

        f0 = new BuiltinFunc("OR", 1073741981, BuiltinFunc.eOr, 1, 255, (short) -1);

        f0.setAllRefArgs();
        f0.setAllAggregate();

        f0 = new BuiltinFunc("COUNT", 1073741861, BuiltinFunc.eCount, 1, 255, (short) -1);
        f0.setAllRefArgs();
        f0.setAllAggregate();

        f0 = new BuiltinFunc("COUNTA", 1073741862, BuiltinFunc.eCountA, 1, 255, (short) -1);
        f0.setAllRefArgs();
        f0.setAllAggregate();

        f0 = new BuiltinFunc("AVERAGE", 1073741837, BuiltinFunc.eAverage, 1, 255, (short) -1);
        f0.setAllRefArgs();
        f0.setAllAggregate();

        // Only argument 1 is reference and aggregate; the optional second argument keeps ANY_ARG.
        f0 = new BuiltinFunc("IRR", 1073741927, BuiltinFunc.eIRR, 1, 2, (short) 9);
        f0.setRefArg(1);
        f0.setAggregate(1);

        f0 = new BuiltinFunc("MAX", 1073741953, BuiltinFunc.eMax, 1, 255, (short) -1);
        f0.setAllRefArgs();
        f0.setAllAggregate();

        f0 = new BuiltinFunc("MIN", 1073741959, BuiltinFunc.eMin, 1, 255, (short) -1);
        f0.setAllRefArgs();
        f0.setAllAggregate();

        // The resets must come after the set-all calls, or they would be overwritten. The result
        // is the CALL layout: argTypes 0x5556 and argFlags 0xfe00.
        f0 = new BuiltinFunc("NPV", 1073741978, BuiltinFunc.eNPV, 1, 30, (short) 7);
        f0.setAllRefArgs();
        f0.setAllAggregate();
        f0.resetRefArg(1);
        f0.resetAggregate(1);

        f0 = new BuiltinFunc("PRODUCT", 1073741993, BuiltinFunc.eProduct, 1, 30, (short) -1);
        f0.setAllRefArgs();
        f0.setAllAggregate();

        f0 = new BuiltinFunc("STDEV", 1073742027, BuiltinFunc.eStDev, 1, 30, (short) -1);
        f0.setAllRefArgs();
        f0.setAllAggregate();

        f0 = new BuiltinFunc("STDEVP", 1073742029, BuiltinFunc.eStDevP, 1, 30, (short) -1);
        f0.setAllRefArgs();
        f0.setAllAggregate();

        f0 = new BuiltinFunc("VAR", 1073742062, BuiltinFunc.eVar, 1, 30, (short) -1);
        f0.setAllRefArgs();
        f0.setAllAggregate();

        f0 = new BuiltinFunc("VARP", 1073742064, BuiltinFunc.eVarP, 1, 30, (short) -1);
        f0.setAllRefArgs();
        f0.setAllAggregate();

        f0 = new BuiltinFunc("SUMSQ", 1073742037, BuiltinFunc.eSumSq, 1, 30, (short) -1);
        f0.setAllRefArgs();
        f0.setAllAggregate();

        // All twelve database entries, DAVERAGE through DVARP, share one setup. Each has three
        // fixed arguments, all reference-typed, with need-reference bits for arguments 1 and 3
        // (argFlags 0x5). Each is also volatile, uses writeFlags 4128 and is loaded from pack 1.
        f0 = new BuiltinFunc("DAVERAGE", 1073741870, BuiltinFunc.eDAverage, 3, (short) -1);
        // packIndex 1 selects com.selnotia.calc.DBFuncs in funcPackages. The entry is a
        // placeholder until that class is loaded.
        f0.packIndex = 1;
        f0.setAllRefArgs();
        f0.setNeedsReference(1);
        f0.isVolatile = true;
        f0.setNeedsReference(3);
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("DCOUNT", 1073741875, BuiltinFunc.eDCount, 3, (short) -1);
        f0.packIndex = 1;
        f0.setAllRefArgs();
        f0.setNeedsReference(1);
        f0.isVolatile = true;
        f0.setNeedsReference(3);
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("DCOUNTA", 1073741876, BuiltinFunc.eDCountA, 3, (short) -1);
        f0.packIndex = 1;
        f0.setAllRefArgs();
        f0.setNeedsReference(1);
        f0.isVolatile = true;
        f0.setNeedsReference(3);
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("DGET", 1073741880, BuiltinFunc.eDGet, 3, (short) -1);
        f0.packIndex = 1;
        f0.setAllRefArgs();
        f0.setNeedsReference(1);
        f0.isVolatile = true;
        f0.setNeedsReference(3);
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("DMAX", 1073741881, BuiltinFunc.eDMax, 3, (short) -1);
        f0.packIndex = 1;
        f0.setAllRefArgs();
        f0.setNeedsReference(1);
        f0.isVolatile = true;
        f0.setNeedsReference(3);
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("DMIN", 1073741882, BuiltinFunc.eDMin, 3, (short) -1);
        f0.packIndex = 1;
        f0.setAllRefArgs();
        f0.setNeedsReference(1);
        f0.isVolatile = true;
        f0.setNeedsReference(3);
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("DPRODUCT", 1073741884, BuiltinFunc.eDProduct, 3, (short) -1);
        f0.packIndex = 1;
        f0.setAllRefArgs();
        f0.setNeedsReference(1);
        f0.isVolatile = true;
        f0.setNeedsReference(3);
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("DSTDEV", 1073741885, BuiltinFunc.eDStDev, 3, (short) -1);
        f0.packIndex = 1;
        f0.setAllRefArgs();
        f0.setNeedsReference(1);
        f0.isVolatile = true;
        f0.setNeedsReference(3);
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("DSTDEVP", 1073741886, BuiltinFunc.eDStDevP, 3, (short) -1);
        f0.packIndex = 1;
        f0.setAllRefArgs();
        f0.setNeedsReference(1);
        f0.isVolatile = true;
        f0.setNeedsReference(3);
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("DSUM", 1073741887, BuiltinFunc.eDSum, 3, (short) -1);
        f0.packIndex = 1;
        f0.setAllRefArgs();
        f0.setNeedsReference(1);
        f0.isVolatile = true;
        f0.setNeedsReference(3);
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("DVAR", 1073741888, BuiltinFunc.eDVar, 3, (short) -1);
        f0.packIndex = 1;
        f0.setAllRefArgs();
        f0.setNeedsReference(1);
        f0.isVolatile = true;
        f0.setNeedsReference(3);
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("DVARP", 1073741889, BuiltinFunc.eDVarP, 3, (short) -1);
        f0.packIndex = 1;
        f0.setAllRefArgs();
        f0.setNeedsReference(1);
        f0.isVolatile = true;
        f0.setNeedsReference(3);
        f0.writeFlags = 4128;

        // LINEST and LOGEST return an array (code 96) with aggregate on arguments 1 and 2, while
        // TREND and GROWTH also aggregate argument 3. All four take 1 to 4 reference arguments.
        f0 = new BuiltinFunc("LINEST", 1073741943, BuiltinFunc.eLinEst, 1, 4, (short) -1);
        // packIndex 2 selects com.selnotia.calc.StatisticFuncs in funcPackages.
        f0.packIndex = 2;
        f0.setAllRefArgs();
        f0.setAggregate(1);
        f0.setAggregate(2);
        f0.setReturnsArray();
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("TREND", 1073742052, BuiltinFunc.eTrend, 1, 4, (short) -1);
        f0.packIndex = 2;
        f0.setAllRefArgs();
        f0.setAggregate(1);
        f0.setAggregate(2);
        f0.setAggregate(3);
        f0.setReturnsArray();
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("LOGEST", 1073741947, BuiltinFunc.eLogEst, 1, 4, (short) -1);
        f0.packIndex = 2;
        f0.setAllRefArgs();
        f0.setAggregate(1);
        f0.setAggregate(2);
        f0.setReturnsArray();
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("GROWTH", 1073741914, BuiltinFunc.eGrowth, 1, 4, (short) -1);
        f0.packIndex = 2;
        f0.setAllRefArgs();
        f0.setAggregate(1);
        f0.setAggregate(2);
        f0.setAggregate(3);
        f0.setReturnsArray();
        f0.writeFlags = 4128;

        // The two-argument regression and correlation entries (INTERCEPT, SLOPE, STEYX, CORREL,
        // COVAR, PEARSON, RSQ) make every argument array-typed (0xffff) and aggregate.
        f0 = new BuiltinFunc("INTERCEPT", 1073741925, BuiltinFunc.eIntercept,
                2, (short) -1);
        f0.packIndex = 2;
        f0.setAllArrayArgs();
        f0.setAllAggregate();
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("SLOPE", 1073742023, BuiltinFunc.eSlope, 2, (short) -1);
        f0.packIndex = 2;
        f0.setAllArrayArgs();
        f0.setAllAggregate();
        f0.writeFlags = 4128;

        // Only the data arguments 2 and 3 become arrays and aggregates; the x value, argument 1,
        // keeps ANY_ARG.
        f0 = new BuiltinFunc("FORECAST", 1073741905, BuiltinFunc.eForecast, 3,
                (short) -1);
        f0.packIndex = 2;
        f0.setArrayArg(2);
        f0.setArrayArg(3);
        f0.setAggregate(2);
        f0.setAggregate(3);
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("STEYX", 1073742031, BuiltinFunc.eSteYX, 2, (short) -1);
        f0.packIndex = 2;
        f0.setAllArrayArgs();
        f0.setAllAggregate();
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("CORREL", 1073741858, BuiltinFunc.eCorrel, 2, (short) -1);
        f0.packIndex = 2;
        f0.setAllArrayArgs();
        f0.setAllAggregate();
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("COVAR", 1073741865, BuiltinFunc.eCovar, 2, (short) -1);
        f0.packIndex = 2;
        f0.setAllArrayArgs();
        f0.setAllAggregate();
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("PEARSON", 1073741982, BuiltinFunc.ePearson, 2, (short) -1);
        f0.packIndex = 2;
        f0.setAllArrayArgs();
        f0.setAllAggregate();
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("RSQ", 1073742013, BuiltinFunc.eRsq, 2, (short) -1);
        f0.packIndex = 2;
        f0.setAllArrayArgs();
        f0.setAllAggregate();
        f0.writeFlags = 4128;

        // Only the list argument 2 is a reference; the value and order arguments keep ANY_ARG.
        f0 = new BuiltinFunc("RANK", 1073741999, BuiltinFunc.eRank, 2, 3,
                (short) -1);
        f0.packIndex = 2;
        f0.setRefArg(2);
        f0.setAggregate(2);
        f0.writeFlags = 4128;

        // LARGE, SMALL, TRIMMEAN, PERCENTILE, PERCENTRANK and QUARTILE share this layout: the data
        // set in argument 1 is reference and aggregate, and the rest keep ANY_ARG.
        f0 = new BuiltinFunc("LARGE", 1073741938, BuiltinFunc.eLarge, 2, (short) -1);
        f0.packIndex = 2;
        f0.setRefArg(1);
        f0.setAggregate(1);
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("SMALL", 1073742024, BuiltinFunc.eSmall, 2, (short) -1);
        f0.packIndex = 2;
        f0.setRefArg(1);
        f0.setAggregate(1);
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("TRIMMEAN", 1073742054, BuiltinFunc.eTrimMean, 2, (short) -1);
        f0.packIndex = 2;
        f0.setRefArg(1);
        f0.setAggregate(1);
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("PERCENTILE", 1073741983, BuiltinFunc.ePercentile, 2, (short) -1);
        f0.packIndex = 2;
        f0.setRefArg(1);
        f0.setAggregate(1);
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("PERCENTRANK", 1073741984, BuiltinFunc.ePercentRank, 2, 3, (short) -1);
        f0.packIndex = 2;
        f0.setRefArg(1);
        f0.setAggregate(1);
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("QUARTILE", 1073741996, BuiltinFunc.eQuartile, 2, (short) -1);
        f0.packIndex = 2;
        f0.setRefArg(1);
        f0.setAggregate(1);
        f0.writeFlags = 4128;

        // PROB makes arguments 1 and 2 arrays with aggregate; the limits in arguments 3 and 4 stay
        // ANY_ARG.
        f0 = new BuiltinFunc("PROB", 1073741992, BuiltinFunc.eProb, 3, 4, (short) -1);
        f0.packIndex = 2;
        f0.setArrayArg(1);
        f0.setArrayArg(2);
        f0.setAggregate(1);
        f0.setAggregate(2);
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("FREQUENCY", 1073741906, BuiltinFunc.eFrequency, 2, (short) -1);
        f0.packIndex = 2;
        f0.setAllRefArgs();
        f0.setAllAggregate();
        f0.setReturnsArray();
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("MODE", 1073741966, BuiltinFunc.eMode, 1, 30, (short) -1);
        f0.packIndex = 2;
        f0.setAllArrayArgs();
        f0.setAllAggregate();
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("GEOMEAN", 1073741912, BuiltinFunc.eGeoMean, 1, 30, (short) -1);
        f0.packIndex = 2;
        f0.setAllRefArgs();
        f0.setAllAggregate();
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("HARMEAN", 1073741915, BuiltinFunc.eHarMean, 1, 30, (short) -1);
        f0.packIndex = 2;
        f0.setAllRefArgs();
        f0.setAllAggregate();
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("KURT", 1073741937, BuiltinFunc.eKurt, 1, 30, (short) -1);
        f0.packIndex = 2;
        f0.setAllRefArgs();
        f0.setAllAggregate();
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("SKEW", 1073742021, BuiltinFunc.eSkew, 1, 30, (short) -1);
        f0.packIndex = 2;
        f0.setAllRefArgs();
        f0.setAllAggregate();
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("MEDIAN", 1073741956, BuiltinFunc.eMedian, 1, 30, (short) -1);
        f0.packIndex = 2;
        f0.setAllRefArgs();
        f0.setAllAggregate();
        f0.writeFlags = 4128;

        // MAXA, MINA, AVERAGEA, STDEVPA, STDEVA, VARPA and VARA differ from the other pack-2
        // aggregates only in writeFlags 4144 and writeDeleteFlags 16.
        f0 = new BuiltinFunc("MAXA", 1073741954, BuiltinFunc.eMaxA, 1, 30, (short) -1);
        f0.packIndex = 2;
        f0.setAllRefArgs();
        f0.setAllAggregate();
        f0.writeFlags = 4144;
        f0.writeDeleteFlags = 16;

        f0 = new BuiltinFunc("MINA", 1073741960, BuiltinFunc.eMinA, 1, 30, (short) -1);
        f0.packIndex = 2;
        f0.setAllRefArgs();
        f0.setAllAggregate();
        f0.writeFlags = 4144;
        f0.writeDeleteFlags = 16;

        f0 = new BuiltinFunc("AVEDEV", 1073741836, BuiltinFunc.eAveDev,
                1, 30, (short) -1);
        f0.packIndex = 2;
        f0.setAllRefArgs();
        f0.setAllAggregate();
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("DEVSQ", 1073741879, BuiltinFunc.eDevSq,
                1, 30, (short) -1);
        f0.packIndex = 2;
        f0.setAllRefArgs();
        f0.setAllAggregate();
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("AVERAGEA", 1073741838, BuiltinFunc.eAverageA,
                1, 30, (short) -1);
        f0.packIndex = 2;
        f0.setAllRefArgs();
        f0.setAllAggregate();
        f0.writeFlags = 4144;
        f0.writeDeleteFlags = 16;

        f0 = new BuiltinFunc("STDEVPA", 1073742030, BuiltinFunc.eStDevPA,
                1, 30, (short) -1);
        f0.packIndex = 2;
        f0.setAllRefArgs();
        f0.setAllAggregate();
        f0.writeFlags = 4144;
        f0.writeDeleteFlags = 16;

        f0 = new BuiltinFunc("STDEVA", 1073742028, BuiltinFunc.eStDevA, 1,
                30, (short) -1);
        f0.packIndex = 2;
        f0.setAllRefArgs();
        f0.setAllAggregate();
        f0.writeFlags = 4144;
        f0.writeDeleteFlags = 16;

        f0 = new BuiltinFunc("VARPA", 1073742065, BuiltinFunc.eVarPA,
                1, 30, (short) -1);
        f0.packIndex = 2;
        f0.setAllRefArgs();
        f0.setAllAggregate();
        f0.writeFlags = 4144;
        f0.writeDeleteFlags = 16;

        f0 = new BuiltinFunc("VARA", 1073742063, BuiltinFunc.eVarA,
                1, 30, (short) -1);
        f0.packIndex = 2;
        f0.setAllRefArgs();
        f0.setAllAggregate();
        f0.writeFlags = 4144;
        f0.writeDeleteFlags = 16;

        // TRANSPOSE's argument 1 is reset to ANY_ARG yet marked aggregate and special, and the
        // function can return an array (code 79).
        f0 = new BuiltinFunc("TRANSPOSE", 1073742051, BuiltinFunc.eTranspose, 1, (short) -1);
        f0.packIndex = 2;
        f0.resetRefArg(1);
        f0.setAggregate(1);
        f0.setSpecial(1);
        f0.setCanReturnArray();
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("MDETERM", 1073741955, BuiltinFunc.eMDeterm, 1, (short) -1);
        f0.packIndex = 2;
        f0.setArrayArg(1);
        f0.setAggregate(1);
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("MINVERSE", 1073741962, BuiltinFunc.eMInverse, 1, (short) -1);
        f0.packIndex = 2;
        f0.setArrayArg(1);
        f0.setAggregate(1);
        f0.setReturnsArray();
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("MMULT", 1073741964, BuiltinFunc.eMMult, 2, (short) -1);
        f0.packIndex = 2;
        f0.setAllArrayArgs();
        f0.setAllAggregate();
        f0.setReturnsArray();
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("SUMXMY2", 1073742040, BuiltinFunc.eSumXmY2, 2, (short) -1);
        f0.packIndex = 2;
        f0.setAllArrayArgs();
        f0.setAllAggregate();
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("SUMX2MY2", 1073742038, BuiltinFunc.eSumX2mY2, 2, (short) -1);
        f0.packIndex = 2;
        f0.setAllArrayArgs();
        f0.setAllAggregate();
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("SUMX2PY2", 1073742039, BuiltinFunc.eSumX2pY2, 2, (short) -1);
        f0.packIndex = 2;
        f0.setAllArrayArgs();
        f0.setAllAggregate();
        f0.writeFlags = 4128;

        // The distribution entries set only their pack and writeFlags, so their arguments keep the
        // ANY_ARG code and have no flag bits.
        f0 = new BuiltinFunc("BETADIST", 1073741840, BuiltinFunc.eBetaDist, 3, 5, (short) -1);
        // packIndex 3 selects com.selnotia.calc.DistributionFuncs in funcPackages.
        f0.packIndex = 3;
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("BETAINV", 1073741841, BuiltinFunc.eBetaInv, 3, 5, (short) -1);
        f0.packIndex = 3;
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("BINOMDIST", 1073741842, BuiltinFunc.eBinomDist, 4, (short) -1);
        f0.packIndex = 3;
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("CRITBINOM", 1073741866, BuiltinFunc.eCritBinom, 3, (short) -1);
        f0.packIndex = 3;
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("CHIDIST", 1073741847, BuiltinFunc.eChiDist, 2, (short) -1);
        f0.packIndex = 3;
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("CHIINV", 1073741848, BuiltinFunc.eChiInv, 2, (short) -1);
        f0.packIndex = 3;
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("EXPONDIST", 1073741894, BuiltinFunc.eExponDist, 3, (short) -1);
        f0.packIndex = 3;
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("FDIST", 1073741897, BuiltinFunc.eFDist, 3, (short) -1);
        f0.packIndex = 3;
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("FINV", 1073741900, BuiltinFunc.eFInv, 3, (short) -1);
        f0.packIndex = 3;
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("GAMMADIST", 1073741909, BuiltinFunc.eGammaDist, 4, (short) -1);
        f0.packIndex = 3;
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("GAMMAINV", 1073741910, BuiltinFunc.eGammaInv, 3, (short) -1);
        f0.packIndex = 3;
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("HYPGEOMDIST", 1073741919, BuiltinFunc.eHypGeomDist, 4, (short) -1);
        f0.packIndex = 3;
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("LOGNORMDIST", 1073741949, BuiltinFunc.eLogNormDist, 3, (short) -1);
        f0.packIndex = 3;
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("LOGINV", 1073741948, BuiltinFunc.eLogInv, 3, (short) -1);
        f0.packIndex = 3;
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("NEGBINOMDIST", 1073741970, BuiltinFunc.eNegBinomDist, 3, (short) -1);
        f0.packIndex = 3;
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("NORMDIST", 1073741971, BuiltinFunc.eNormDist, 4, (short) -1);
        f0.packIndex = 3;
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("NORMSDIST", 1073741973, BuiltinFunc.eNormSDist, 1, (short) -1);
        f0.packIndex = 3;
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("NORMINV", 1073741972, BuiltinFunc.eNormInv, 3, (short) -1);
        f0.packIndex = 3;
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("NORMSINV", 1073741974, BuiltinFunc.eNormSInv, 1, (short) -1);
        f0.packIndex = 3;
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("STANDARDIZE", 1073742026, BuiltinFunc.eStandardize, 3, (short) -1);
        f0.packIndex = 3;
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("POISSON", 1073741989, BuiltinFunc.ePoisson, 3, (short) -1);
        f0.packIndex = 3;
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("TDIST", 1073742045, BuiltinFunc.eTDist, 3, (short) -1);
        f0.packIndex = 3;
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("TINV", 1073742049, BuiltinFunc.eTInv, 2, (short) -1);
        f0.packIndex = 3;
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("WEIBULL", 1073742069, BuiltinFunc.eWeibull, 4, (short) -1);
        f0.packIndex = 3;
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("FISHER", 1073741901, BuiltinFunc.eFisher, 1, (short) -1);
        f0.packIndex = 3;
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("FISHERINV", 1073741902, BuiltinFunc.eFisherInv, 1, (short) -1);
        f0.packIndex = 3;
        f0.writeFlags = 4128;

        // CHITEST and FTEST take two array arguments, both aggregate; TTEST below makes only its
        // first two arguments arrays.
        f0 = new BuiltinFunc("CHITEST", 1073741849, BuiltinFunc.eChiTest, 2, (short) -1);
        f0.packIndex = 3;
        f0.setAllArrayArgs();
        f0.setAllAggregate();
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("FTEST", 1073741907, BuiltinFunc.eFTest, 2, (short) -1);
        f0.packIndex = 3;
        f0.setAllArrayArgs();
        f0.setAllAggregate();
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("TTEST", 1073742057, BuiltinFunc.eTTest, 4, (short) -1);
        f0.packIndex = 3;
        f0.setArrayArg(1);
        f0.setArrayArg(2);
        f0.setAggregate(1);
        f0.setAggregate(2);
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("ZTEST", 1073742071, BuiltinFunc.eZTest, 2, 4, (short) -1);
        f0.packIndex = 3;
        f0.setRefArg(1);
        f0.setAggregate(1);
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("GAMMALN", 1073741911, BuiltinFunc.eGammaLn, 1, (short) -1);
        f0.packIndex = 3;
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("COMBIN", 1073741855, BuiltinFunc.eCombin, 2, (short) -1);
        f0.packIndex = 3;
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("PERMUT", 1073741985, BuiltinFunc.ePermut, 2, (short) -1);
        f0.packIndex = 3;
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("CONFIDENCE", 1073741857, BuiltinFunc.eConfidence, 3, (short) -1);
        f0.packIndex = 3;
        f0.writeFlags = 4128;

        // The "*" placeholder is filed as a built-in, since init excludes that name from the
        // add-in test. It takes slot 255, accepts 0 to 255 arguments, and is never localized
        // because its key is -1.
        new BuiltinFunc("*", -1, BuiltinFunc.eAddin, 0, 255, (short) -1);

        f0 = new BuiltinFunc("POWER", 1073741990, BuiltinFunc.ePower, 2, (short) -1);
        // packIndex 4 selects com.selnotia.calc.MiscFuncs in funcPackages.
        f0.packIndex = 4;
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("RADIANS", 1073741997, BuiltinFunc.eRadians, 1, (short) -1);
        f0.packIndex = 4;
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("DEGREES", 1073741878, BuiltinFunc.eDegrees, 1, (short) -1);
        f0.packIndex = 4;
        f0.writeFlags = 4128;

        // Argument 1 is reset to ANY_ARG and loses its need-reference bit, so argFlags is 0xfe and
        // argTypes 0x5556. getFormulaFlags reports FORMULA_SUBTOTAL by number, since none of its
        // earlier flags are set.
        f0 = new BuiltinFunc("SUBTOTAL", 1073742033, BuiltinFunc.eSubtotal, 1, 30, (short) -1);
        f0.packIndex = 4;
        f0.setAllRefArgs();
        f0.resetRefArg(1);
        f0.setAllNeedsReference();
        f0.isVolatile = true;
        f0.resetNeedsReference(1);
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("ROMAN", 1073742007, BuiltinFunc.eRoman, 1, 2, (short) -1);
        f0.packIndex = 4;
        f0.writeFlags = 4128;

        // GETPIVOTDATA's arguments 1 and 2 are references, but only argument 1 is aggregate. It is
        // volatile and shares writeFlags 12336 and writeDeleteFlags 16 with HYPERLINK.
        f0 = new BuiltinFunc("GETPIVOTDATA", 1073741913, BuiltinFunc.eGetPivotData, 2, 30, (short) -1);
        f0.packIndex = 4;
        f0.setRefArg(1);
        f0.setRefArg(2);
        f0.setAggregate(1);
        f0.isVolatile = true;

        f0.writeFlags = 12336;
        f0.writeDeleteFlags = 16;

        // Argument 2 is aggregate and special but keeps ANY_ARG. getFormulaFlags returns
        // FORMULA_HYPERLINK for this number.
        f0 = new BuiltinFunc("HYPERLINK", 1073741918, BuiltinFunc.eHyperlink, 1, 2, (short) -1);
        f0.packIndex = 4;
        f0.setAggregate(2);
        f0.setSpecial(2);
        f0.writeFlags = 12336;
        f0.writeDeleteFlags = 16;

        f0 = new BuiltinFunc("AREAS", 1073741829, BuiltinFunc.eAreas, 1, (short) -1);
        f0.packIndex = 4;
        f0.setRefArg(1);
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("CELL", 1073741845, BuiltinFunc.eCell, 1, 2, (short) -1);
        f0.packIndex = 4;
        f0.m_bAlwaysCalc = true;
        f0.isVolatile = true;
        f0.setRefArg(2);
        f0.setNeedsReference(2);
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("COUNTBLANK", 1073741863, BuiltinFunc.eCountBlank, 1, (short) -1);
        f0.packIndex = 4;
        f0.setAllRefArgs();
        f0.setAllAggregate();
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("SUMPRODUCT", 1073742036, BuiltinFunc.eSumProduct, 1, 30, (short) -1);
        f0.packIndex = 4;
        f0.setAllArrayArgs();
        f0.setAllAggregate();
        f0.writeFlags = 4096;

        f0 = new BuiltinFunc("INFO", 1073741923, BuiltinFunc.eInfo, 1, (short) -1);
        f0.packIndex = 4;
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("REGISTER.ID", 1073742001, BuiltinFunc.eRegisterID, 2, 3, (short) -1);
        f0.packIndex = 4;
        f0.writeFlags = 4096;

        f0 = new BuiltinFunc("DATEDIF", 1073741868, BuiltinFunc.eDateDif, 3, (short) -1);
        f0.packIndex = 4;
        f0.writeFlags = 4128;

        // The byte-oriented text entries through DBCS are configured only with pack 4 and
        // writeFlags 12288.
        f0 = new BuiltinFunc("FINDB", 1073741899, BuiltinFunc.eFindB, 2, 3, (short) -1);
        f0.packIndex = 4;
        f0.writeFlags = 12288;

        f0 = new BuiltinFunc("SEARCHB", 1073742016, BuiltinFunc.eSearchB, 2, 3, (short) -1);
        f0.packIndex = 4;
        f0.writeFlags = 12288;

        f0 = new BuiltinFunc("REPLACEB", 1073742003, BuiltinFunc.eReplaceB, 4, (short) -1);
        f0.packIndex = 4;
        f0.writeFlags = 12288;

        f0 = new BuiltinFunc("LEFTB", 1073741940, BuiltinFunc.eLeftB, 1, 2, (short) -1);
        f0.packIndex = 4;
        f0.writeFlags = 12288;

        f0 = new BuiltinFunc("RIGHTB", 1073742006, BuiltinFunc.eRightB, 1, 2, (short) -1);
        f0.packIndex = 4;
        f0.writeFlags = 12288;

        f0 = new BuiltinFunc("MIDB", 1073741958, BuiltinFunc.eMidB, 3, (short) -1);
        f0.packIndex = 4;
        f0.writeFlags = 12288;

        f0 = new BuiltinFunc("LENB", 1073741942, BuiltinFunc.eLenB, 1, (short) -1);
        f0.packIndex = 4;
        f0.writeFlags = 12288;

        f0 = new BuiltinFunc("ASC", 1073741830, BuiltinFunc.eASC, 1, (short) -1);
        f0.packIndex = 4;
        f0.writeFlags = 12288;

        f0 = new BuiltinFunc("DBCS", 1073741874, BuiltinFunc.eDBCS, 1, (short) -1);
        f0.packIndex = 4;
        f0.writeFlags = 12288;


        // The newer trigonometric entries have key -1 and no pack, so unparse never localizes
        // them. If this class's evaluate reaches them, it only marks the result slot with type 8.
        f0 = new BuiltinFunc("COT", -1, BuiltinFunc.COT, 1, (short) -1);

        f0 = new BuiltinFunc("COTH", -1, BuiltinFunc.COTH, 1, (short) -1);

        f0 = new BuiltinFunc("ACOT", -1, BuiltinFunc.ACOT, 1, (short) -1);

        f0 = new BuiltinFunc("ACOTH", -1, BuiltinFunc.ACOTH, 1, (short) -1);

        f0 = new BuiltinFunc("SEC", -1, BuiltinFunc.SEC, 1, (short) -1);

        f0 = new BuiltinFunc("SECH", -1, BuiltinFunc.SECH, 1, (short) -1);

        f0 = new BuiltinFunc("CSC", -1, BuiltinFunc.CSC, 1, (short) -1);

        f0 = new BuiltinFunc("CSCH", -1, BuiltinFunc.CSCH, 1, (short) -1);


        // COMBINA is the only entry in this group loaded from pack 3; ARABIC below uses pack 4,
        // and the rest have none.
        f0 = new BuiltinFunc("COMBINA", -1, BuiltinFunc.COMBINA, 2, (short) -1);
        f0.packIndex = 3;
        f0.writeFlags = 4128;

        f0 = new BuiltinFunc("FLOOR.MATH", -1, BuiltinFunc.FLOORMATH, 1, 3, (short) -1);

        f0 = new BuiltinFunc("FLOOR.PRECISE", -1, BuiltinFunc.FLOORPRECISE, 1, 2, (short) -1);

        f0 = new BuiltinFunc("CEILING.MATH", -1, BuiltinFunc.CEILINGMATH, 1, 3, (short) -1);

        f0 = new BuiltinFunc("CEILING.PRECISE", -1, BuiltinFunc.CEILINGRPRECISE, 1, 2, (short) -1);

        f0 = new BuiltinFunc("ISO.CEILING", -1, BuiltinFunc.ISOCEILING, 1, 2, (short) -1);

        f0 = new BuiltinFunc("BASE", -1, BuiltinFunc.BASE, 2, 3, (short) -1);

        f0 = new BuiltinFunc("DECIMAL", -1, BuiltinFunc.DECIMAL, 2, (short) -1);

        f0 = new BuiltinFunc("ARABIC", -1, BuiltinFunc.ARABIC, 1, (short) -1);
        f0.packIndex = 4;
        f0.writeFlags = 4128;

        // Each of these constructions may register more functions. They share one try block, so a
        // Throwable from any of them silently skips the ones listed after it.
        try {
            new ExtraFunction();
            new EngineeringFunction();
            new WorksheetFunction();
            new AdditionalFunction();
            new SupplementaryFunction();
            new MatrixFunction();
            new StatFunction();
            new BuiltinFunction();
            new AverageIfsFunction();
            new AverageIfFunction();
            new ExtendedFunction();
            new SumIfsFunction();
            new CountIfs();
            new FurtherFunction();
        } catch (Throwable e) {

        }

    }

    /**
     * Heads of the two first-character-ordered singly linked lists, chained through
     * BuiltinFunc.next; findBuiltin searches only addins.
     */
    static class FuncRegistry {
        BuiltinFunc builtins;
        BuiltinFunc addins;
    }

    /**
     * Sorts the first n entries of a by value, ascending, or descending when reverse is set. The
     * gaps halve from n / 2 down to 1; for n = 10 they are 5, 2, 1. An n of 0 or 1 leaves a
     * untouched. a must hold n non-null entries.
     */
    static void shellSort(ComplexCell[] a, int n, boolean reverse) {
        if (n > 1) {
            int tmp = n;
            do {
                // Example: n = 10 gives gaps 5, 2, 1; the loop ends after the pass with gap 1,
                // which is a plain insertion sort over the nearly sorted array.
                tmp /= 2;
                for (int i = tmp; i < n; i++) {
                    ComplexCell v = a[i];
                    int j = i;
                    // XOR with reverse flips the test. Ascending mode shifts while the earlier
                    // value is strictly greater, so equal values keep their relative order within
                    // a pass. Descending mode shifts while the earlier value is less than or
                    // equal, so equal values move too.
                    while ((a[j - tmp].value > v.value) ^ reverse) {
                        a[j] = a[j - tmp];
                        // Stops once j is within the first gap, so that j - tmp never goes
                        // negative; v is then placed at j.
                        if ((j = j - tmp) < tmp) {
                            break;
                        }
                    }
                    a[j] = v;
                }
            } while (tmp > 1);
        }
    }

    @Override
    public final Mutable newInstance(CopyContext copyInfo) {
        // Function entries are shared registry objects, and copying them through the Mutable and
        // Const interfaces always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public final void copy(Const aThat, CopyContext copyInfo) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns true only when loading the class named by funcPackages[packIndex] and creating one
     * instance left a different object in this entry's m_funcs slot; callers then forward to that
     * object. Otherwise, whether packIndex was 0, the load threw, or the slot was unchanged,
     * packIndex is cleared so no retry happens. argArray[region], if given, is then set to type 8
     * and false is returned.
     */
    boolean ensurePackLoaded(Operand[] argArray, int region) {
        if (packIndex != 0) {
            String packClassName = funcPackages[packIndex];
            try {
                Class packClass = Class.forName(packClassName);
                // A Throwable from the load or construction is swallowed and falls through to the
                // failure path below.
                packClass.newInstance();
                // loading the pack replaces this entry with its implementation
                if (m_funcs[m_eFuncNum] != this)
                {
                    return (true);
                }
            } catch (Throwable t) {
            }
        }
        packIndex = 0;
        if (argArray != null)
            argArray[region].setType((short) 8);
        return (false);
    }

    public void evaluate(Evaluator evaluator, Operand args[], int pos) {
        // Forwards to the implementation that pack loading put in m_funcs. When nothing replaced
        // this entry, the only effect is that args[pos] is marked with type 8.
        if (ensurePackLoaded(args, pos)) {
            m_funcs[m_eFuncNum].evaluate(evaluator, args, pos);
        }
    }

    public void evaluate(Evaluator evaluator, Operand args[], int pos, int argCount) {
        // Same forwarding as the three-argument form, for entries whose argument count varies.
        if (ensurePackLoaded(args, pos)) {
            m_funcs[m_eFuncNum].evaluate(evaluator, args, pos, argCount);
        }
    }

    public void evaluate(Evaluator evaluator, int argCount) {
        // The arguments occupy the stack from pos up to the current top. Example: top at stack
        // position 7 with 3 arguments gives pos 5.
        int pos = evaluator.top.stackPos - (argCount - 1);
        // A function of fixed arity takes the fixed-argument entry, whose opcodes may differ.
        if (m_nMinArgs == maxArgs)
            evaluate(evaluator, evaluator.stack, pos);
        else
            evaluate(evaluator, evaluator.stack, pos, argCount);
        // The result is left in the first argument's slot, which becomes the new top, so the stack
        // shrinks by argCount - 1.
        evaluator.top = evaluator.stack[pos];
    }

    public void evaluate(Evaluator evaluator) {
        // Uses m_nMinArgs as the argument count, so this form fits only callers that pass exactly
        // the minimum number of arguments, normally fixed-arity functions.
        int pos = evaluator.top.stackPos - (m_nMinArgs - 1);
        evaluate(evaluator, evaluator.stack, pos);
        // As with the counted form, the first argument's slot holds the result and becomes the new
        // top.
        evaluator.top = evaluator.stack[pos];
    }
}
