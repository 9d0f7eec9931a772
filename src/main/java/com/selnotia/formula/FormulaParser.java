/*
 * Compiles formula text into a token list through an OpEmitter borrowed from the FormulaEngine,
 * and can then reduce the result to a constant. parseFormula sets the mode fields from a flag
 * word. parseToken then turns the next piece of text into currentToken and fills cellPos, refInfo,
 * currentName, currentFunc or stringBuffer as side channels, which parseOperand and parseFuncCall
 * read straight after. parseArgs climbs operator levels 9 down to 0 and emits each operator after
 * its operands, while adjustArgType recodes each token's class bits from the argument context.
 * Sheet, book, defined-name, add-in and table references are resolved against the workbook and
 * engine before they are emitted.
 */
package com.selnotia.formula;

import com.selnotia.ss.Cell;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.CellRefParser;
import com.selnotia.ss.SheetAreas;
import com.selnotia.ss.NameRecord;
import com.selnotia.ss.TableIndex;
import com.selnotia.spreadsheet.SmartTable;
import com.selnotia.ss.TokenSource;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.ss.CellFormat;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.CharSetBase;
import com.selnotia.util.ComplexCell;
import com.selnotia.util.ComplexParser;
import com.selnotia.util.CellGrid;
import com.selnotia.util.InvalidArgumentException;
import com.selnotia.util.FormulaOptions;
import com.selnotia.util.FuncNameKey;
import com.selnotia.util.NumberPattern;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds all parse state in fields, so the state of one parse is visible across every method and is
 * reset at the start of parseFormula.
 */
class FormulaParser extends ParserBase
{

   
    /**
     * Each parser gets its own lexer from the engine's thread context, and charClass is taken from
     * that lexer so letter and case tests match the lexer's character set.
     */
    FormulaParser(FormulaEngine po)
    {        
        context = po;        
        cellPos = new CellRange();
        
        lexer = new ComplexParser(context.threadContext);
        charClass = lexer.charSet;
        
        nameBuffer = new CharBuffer();
        stringBuffer = new ComplexCell();            
        refFlags = new CellRefParser();
        
    
    }

    
    

    /**
     * Records only the first error code of a parse and then always throws, so no caller code after
     * a setError call runs on that path.
     */
    void setError(short err) throws InvalidArgumentException
    {
        if(errorCode == 0)
            errorCode = err;
        throw new InvalidArgumentException("BadFormula");
    }
    
    /**
     * Rebuilds the table index on every parse from the tables of every sheet, so tables added
     * since the last parse are seen.
     */
    void buildNameTable(){        
        if (workbook != null)
        {
            // Cleared first so that a workbook with no tables leaves nameTable null; parseToken
            // checks for null before calling tryDynamicName.
            nameTable = null;                    
            // Tables are renumbered before their names are collected, so the ids stored in the
            // index follow the current numbering.
            workbook.renumberTables(); 
            int cnt = workbook.getSheetCount();
            ArrayList aListName = new ArrayList();
            HashMap hmNameMapName = new HashMap();
            for (int i = 0; i < cnt; i++)
            {
                workbook.getSheetAt(i).getTableList().collectStyleNames(aListName, hmNameMapName);
            }
            if(aListName.size() > 0)
                nameTable = new TableIndex(aListName, hmNameMapName);
        
        }       
    }


    /**
     * The operator is emitted at currentLevel(), which is always 0.
     */
    void emitArg(ParseState op)
    {
        emitter.emitOperator(op, currentLevel());
    }
    
    

    /**
     * Compiles the text in parser, returns the built or reduced formula, and writes cellValueType
     * into arrstate[0] even when parsing throws.
     */
    CellReference parseFormula(ComplexParser parser, int flags, short arrstate[], FormulaOptions optParse)
        throws InvalidArgumentException
    {
        // One flag word is special-cased: 0xffffd000 as an int is -12288, and negating it gives
        // 0x3000, which sets only relativeMode (0x2000) and allowEmpty (0x1000) and also marks
        // negatedFlag.
        if (flags == 0xffffd000)
        {
            flags = -flags;
            negatedFlag = true;
        } else
        {
            negatedFlag = false;
        }
        parseFlags = flags;
        
        // The builder is borrowed from the engine and handed back in the finally block, so an
        // exception during parsing cannot leak it.
        emitter = context.acquireBuilder();
        try
        {
            
            // The name table and the result-type fields are reset here because they are fields
            // that would otherwise carry over from the previous parse.
            buildNameTable();

            cellValueType = -1;
            hasCellValue = false;

            arrayMode = (flags & 0x4000) != 0;
            emitter.begin(false);
            emitter.setArrayMode(arrayMode);
            errorCode = 0;
            lexer.setText(parser);
            relativeMode = (flags & 0x2000) != 0;
            dynamicRefs = (flags & 0x100000) != 0;
            absoluteOnly = (flags & 0x200000) != 0;
            sheetScoped = (flags & 0x10000) != 0;
            // In relative mode arguments default to class 64, otherwise to class 32. adjustArgType
            // compares tokens against this default.
            argTypeDefault = relativeMode ? (short)64 : (short)32;
            allowEmpty = (flags & 0x1000) != 0;
            specialArg = false;
            noCellRefs = (flags & 0x40000) != 0;
            // valueMode and argMode start from relativeMode; parseArgs and parseFuncCall change
            // them temporarily and restore them after each operand or argument.
            valueMode = !relativeMode;
            argMode = relativeMode ? 0 : 1;
            formulaOpts = optParse;
            
            // The default language uses ',' for both argument and column separators, ';' for rows
            // and ',' for the union operator. Other languages take all four from the options.
            if(formulaOpts.isDefaultLanguage()){
                colSep = argSep = new NumberPattern(',');                
                rowSep = new NumberPattern(';');  
                sepChars = new char[1];
                sepChars[0] = ',';
            }else{
                argSep = formulaOpts.argSeparator;
                sepChars = formulaOpts.unionChars;
                colSep = formulaOpts.colSeparator;
                rowSep = formulaOpts.rowSeparator;
            }
            // The function name table depends on the locale, so localized function names are
            // matched by tryXlfnPrefix.
            funcTable = FuncLists.forLocale(context.threadContext, optParse.locale);
            nestingDepth = 0;
            // A false result here means the text is empty, because an unreadable first token
            // throws inside parseToken.
            if (!parseToken((short)0))
                throw new InvalidArgumentException("BadFormula");
            
            // Parses the whole expression starting at the loosest level, 9.
            parseArgs(9);

            // After the expression the lexer must be at 0x4009, the end-of-text token. Otherwise
            // text was left over, such as an unmatched ')'.
            if (currentToken != 0x4009)
                throw new InvalidArgumentException("BadFormula");
            
            if ((flags & 0x8000) != 0)
                emitter.finish();
            
           
            // finishFormula may hand the emitter back itself and set it to null, which is why the
            // finally block checks for null.
            return finishFormula();
        }
        finally
        {
            if (emitter != null)
                context.releaseBuilder(emitter);
            emitter = null;
            // arrstate lets the caller read the format index of the first referenced cell, or of
            // the function's default, found during this parse; -1 means none was found.
            if (arrstate != null)
                arrstate[0] = cellValueType;
        }
       
    }

    /**
     * Decides from the low flag bits whether the compiled formula can be returned as is, or
     * whether it must be evaluated and replaced by its constant value, throwing when the value's
     * kind is not allowed.
     */
    private CellReference finishFormula()
        throws InvalidArgumentException
    {
        CellReference formulaOutput = emitter.build();
        // With none of the low 11 bits set, every formula is accepted unchanged; the flag 0x3000
        // from the negated case lands here.
        if ((parseFlags & 0x7ff) == 0)
            return formulaOutput;
        checkShape:
        {
            // For a formula starting with a reference, the loop below accepts only reference,
            // reference, code-16 node, reference, code-16 node and so on, which is how a union
            // list comes out in postfix order.
            if (formulaOutput.head.isReference() && (parseFlags & 0x800) == 0)
            {
                // only a union list of references is evaluated here
                ParseNode next;
                // Any other shape leaves the labelled block and goes on to the evaluation at the
                // end, which returns a constant or throws.
                for (ParseNode node = formulaOutput.head.next; node != null; node = next.next)
                {
                    if (!node.isReference())
                        break checkShape;
                    next = node.next;
                    if (next == null || next.code != 16)
                        break checkShape;
                }
                // The formula is evaluated only to learn its kind. The formula itself, not the
                // value, is returned when the kind's bit is set.
                Operand operand = (Operand) context.evaluate(formulaOutput, sheet, baseRow(), baseCol(), false);
                if (operand.isNumeric())
                {
                    if ((parseFlags & 7) != 0)
                        return formulaOutput;
                } else
                if (!operand.isText() && !operand.isBoolean())
                {
                    if (operand.isGrid() && (parseFlags & 4) != 0)
                        return formulaOutput;
                } else
                if ((parseFlags & 6) != 0)
                    return formulaOutput;
            } else
            if (formulaOutput.head.next == null && formulaOutput.head.isConstant())
            {
                // A lone constant is kept when its kind bit is set: numbers need one of bits 1 to
                // 4, strings bit 2 or 4, type 32 bit 0x10, and plain formulas bit 8.
                if (formulaOutput.head.isNumberConst())
                {
                    if ((parseFlags & 7) != 0)
                        return formulaOutput;
                } else
                if (formulaOutput.head.isStringConst())
                {
                    if ((parseFlags & 6) != 0)
                        return formulaOutput;
                } else
                if (formulaOutput.head.getType() == 32)
                {
                    if ((parseFlags & 0x10) != 0)
                        return formulaOutput;
                } else
                if (formulaOutput.isPlain() && (parseFlags & 8) != 0)
                    return formulaOutput;
            } else
            if (formulaOutput.head.isConstant() && (parseFlags & 4) != 0)
            {
                // With bit 4 set, a constant head followed by pairs of constants is kept as is;
                // any non-constant in those positions falls through to evaluation.
                ParseNode next;
                for (ParseNode node = formulaOutput.head.next; node != null; node = next.next)
                {
                    if (!node.isConstant())
                        break checkShape;
                    next = node.next;
                    if (next == null || !next.isConstant())
                        break checkShape;
                }
                return formulaOutput;
            }
        }
        // The builder is handed back before evaluation because the return paths below build a new
        // result through the engine and never use the emitter.
        context.releaseBuilder(emitter);
        emitter = null;
        // For example, with parseFlags 2, "1+2" has a constant head with more nodes after it, and
        // bit 4 is clear, so it gets here; the value is numeric and 2&7 is nonzero, so a constant
        // is returned.
        Operand operand = (Operand) context.evaluate(formulaOutput, sheet, baseRow(), baseCol(), false);
        if (operand.isNumeric())
        {
            if ((parseFlags & 7) != 0)
            {
                return (CellReference)context.evaluateComplex(operand);
            }
        } else
        if (!operand.isText() && !operand.isBoolean())
        {
            if (operand.isGrid() && (parseFlags & 4) != 0)
            {
                // A grid result is copied through buildFromSink into a new formula holding the
                // array values.
                CellGrid clipboardsink = operand.getArray();
                return (CellReference)context.buildFromSink(operand.getValueType(), workbook, clipboardsink);
            }
        } else
        if ((parseFlags & 6) != 0)
        {
            return (CellReference)context.evaluateComplex(operand);
        }
        // Reached when the value's kind has no matching flag bit, for example a text result when
        // only bit 1 is set.
        throw new InvalidArgumentException("InvalidArgument");
    }

    /**
     * Reads the token after an operator or '('. A ')' or ',' there means the operand is missing,
     * which is error 1.
     */
    void parseClose()
        throws InvalidArgumentException
    {
        parseToken((short)0);
        if (currentToken == 16386 || currentToken == 16387)
            setError((short)1);
    }

    /**
     * Parses one operator level: prec 0 reads a single operand, and higher levels recurse one
     * level down for each side. Operators are emitted after both sides, so "1+2*3" gives 1 2 3 *
     * +.
     */
    void parseArgs(int prec)
        throws InvalidArgumentException
    {
        // A unary prefix operator of this level is read first, its operand is parsed at the same
        // level so that repeated prefixes nest, and then it is emitted after that operand.
        if (currentToken == 16388 && prec == currentArg.precedence && currentArg.unary)
        {
            ParseState saveArg = currentArg;
            parseClose();
            parseArgs(prec);
            emitArg(saveArg);
            // resultType records whether the operator yields a reference (32) or a value (64),
            // according to the operator's refResult.
            resultType = !saveArg.refResult ? 64 : 32;
            return;
        }
        if (prec > 0)
            parseArgs(prec - 1);
        else
        {
            int oldMode = argMode;
            // argMode 1 is lowered to 2 for the operand of an operator, while mode 0 stays 0; the
            // old mode comes back once the operand is done.
            argMode = argMode == 0 ? 0 : 2;
            parseOperand();
            argMode = oldMode;
        }
        // Binary operators of the same level loop here, so "1-2-3" emits 1 2 - 3 -, grouping left
        // to right.
        while (currentToken == 16388 && prec == currentArg.precedence)
        {
            ParseState opArg = currentArg;
            // A postfix operator needs no right operand. It is emitted at once, and the next token
            // is read in operator mode.
            if (opArg.postfix)
            {
                emitArg(opArg);
                resultType = !opArg.refResult ? 64 : 32;
                parseToken((short)1);
            } else
            {
                int savedMode = argMode;
                argMode = argMode == 0 ? 0 : 2;
                parseClose();
                if (prec > 0)
                    parseArgs(prec - 1);
                else
                    parseOperand();
                argMode = savedMode;
                emitArg(opArg);
                resultType = !opArg.refResult ? 64 : 32;
            }
        }
    }

    /**
     * Always returns 0, so every emit call in this parser passes level 0.
     */
    int currentLevel()
    {
        return 0;
    }

    /**
     * Captures the format index of the first cell of a just-parsed reference, once per parse, for
     * use as the formula's result type.
     */
    void readCellValue(WorksheetImpl sheetImpl)
    {
        if (sheetImpl != null && !hasCellValue)
        {
            // Relative parts are stored as offsets from the base cell, so the base is added back
            // and the sum masked to 20 row bits or 14 column bits. With base row 5 and stored
            // offset 0xffffd (that is, -3), 5+0xffffd masked gives 2.
            Cell cell = sheetImpl.getCell(refFlags.isFirstRowRelative() ? baseRow() + cellPos.getFirstRow() & 0xfffff : cellPos.getFirstRow(), refFlags.isFirstColRelative() ? baseCol() + cellPos.getFirstCol() & 0x3fff : cellPos.getFirstCol());
            if (cell != null)
            {
                CellFormat styleValue = cell.getFormat();
                cellValueType = (short)sheetImpl.book.getFormatIndex(styleValue);
                // A negative format index leaves hasCellValue false, so a later reference can
                // still supply a type.
                hasCellValue = cellValueType >= 0;
            }
        }
    }

    /**
     * When a function has been read and no cell type is set yet, the function's minVersion is used
     * as the type. Values 18 and 19 are swapped for the style factory's default format index, with
     * false or true.
     */
    void resolveCellType()
    {
        if (currentFunc != null && cellValueType < 0)
        {
            cellValueType = currentFunc.minVersion;
            switch (cellValueType)
            {
            case 18:
                cellValueType = workbook.getContext().getStyleFactory().getDefaultFormatIndex(false);
                break;
           
            case 19:
                cellValueType = workbook.getContext().getStyleFactory().getDefaultFormatIndex(true);
                break;
            default:
                break;
            }
        
        }
    }

    /**
     * Emits one operand for the current token and then, unless the token was ')' or ',', reads the
     * next token in operator mode.
     */
    void parseOperand()
        throws InvalidArgumentException{
        boolean readNext = true;
        // Tokens below 16385 go through baseToken before the dispatch; tokens from 16385 up are
        // structural and are used as they are.
        operand:
        switch(currentToken >= 16385 ? currentToken : baseToken(currentToken)){
            // These are the constant tokens set by parseToken (string 23, error 28, boolean 29,
            // number 31), whose value is already in stringBuffer.
            case 23:
            case 28:
            case 29:
            case 31:
                {
                    emitter.emitConstant(stringBuffer, currentLevel());
                    resultType = 64;
                    break;
                }
                
            // The function's result type is captured before its arguments, whose references could
            // otherwise set cellValueType first.
            case 33:
            case 34:            
                resolveCellType();                                                       
                parseFuncCall();               
                break;
                
            case 35: 
                emitRef(false);
                resultType = 32;
                break;
            
            // Relative flags are dropped when absoluteOnly is set, so the offsets made by
            // tryCellRef are not used as offsets then.
            case 36: 
                emitter.emitCellRef(cellPos.getFirstRow(), cellPos.getFirstCol(), !absoluteOnly && refFlags.isFirstRowRelative(), !absoluteOnly && refFlags.isFirstColRelative(), currentToken, currentLevel());
                resultType = 32;
                readCellValue(sheet);
                break;
            
            case 37: 
                emitter.emitAreaRef(cellPos.getFirstRow(), cellPos.getFirstCol(), cellPos.getLastRow(), cellPos.getLastCol(), !absoluteOnly && refFlags.isFirstRowRelative(), !absoluteOnly && refFlags.isFirstColRelative(), !absoluteOnly && refFlags.isLastRowRelative(), !absoluteOnly && refFlags.isLastColRelative(), currentToken, currentLevel());
                resultType = 32;
                readCellValue(sheet);
                break;
            
            case 57: 
                emitRef(true);
                resultType = 32;
                break;
            // External references read the cell type from the referenced book's sheet, but only
            // when sheetIndexA names a single existing sheet; -1 and -2 skip this.
            case 58:
            case 60:
            {
                emitter.emitExternalCellRef(refInfo, cellPos.getFirstRow(), cellPos.getFirstCol(), !absoluteOnly && refFlags.isFirstRowRelative(), !absoluteOnly && refFlags.isFirstColRelative(), currentToken, currentLevel());              
                resultType = 32;
                if(refInfo.entry.getSheet() != null && sheetIndexA>=0 && sheetIndexA < refInfo.entry.getSheet().getSheetCount()){
                    readCellValue(refInfo.entry.getSheet().getSheetAt(sheetIndexA));
                }
                break;                
            }
            case 59:
            {
                emitter.emitExternalAreaRef(refInfo, cellPos.getFirstRow(), cellPos.getFirstCol(), cellPos.getLastRow(), cellPos.getLastCol(), !absoluteOnly && refFlags.isFirstRowRelative(), !absoluteOnly && refFlags.isFirstColRelative(), !absoluteOnly && refFlags.isLastRowRelative(), !absoluteOnly && refFlags.isLastColRelative(), currentToken, currentLevel());                
                resultType = 32;
                if(refInfo.entry.getSheet() != null && sheetIndexA >=0 && sheetIndexA < refInfo.entry.getSheet().getSheetCount()){
                    readCellValue(refInfo.entry.getSheet().getSheetAt(sheetIndexA));
                }
                break;
            }
            // These codes come from tokenSource. Only 2176 emits anything, and the other two only
            // set resultType.
            case 2176:
                emitter.emitSpecial(currentToken, tokenSource.getValue(), currentLevel());
                resultType = 64;
                break;

            case 2464:
                resultType = 32;
                break;

            case 2688:
                resultType = 64;
                break;

            // Table references are emitted with every relative flag false, so they always stay
            // absolute, with the area in cellPos and the table fields from nameTable.
            case 6424:
                {
                boolean lastRowRelative = false;
                boolean firstRowRelative = false;
                boolean firstColRelative = false;
                boolean lastColRelative = false;
                int tableId = nameTable.tableId;
                int itemType = nameTable.itemType;
                int firstColumn = nameTable.firstColumn;
                int lastColumn = nameTable.lastColumn;
                int rowOption = nameTable.rowOption;
                emitter.emitTableRef(refInfo, tableId, itemType, firstColumn, lastColumn, rowOption, cellPos.getFirstRow(), cellPos.getFirstCol(), cellPos.getLastRow(), cellPos.getLastCol(), !absoluteOnly && firstRowRelative, !absoluteOnly && firstColRelative, !absoluteOnly && lastRowRelative, !absoluteOnly && lastColRelative, (short)59, currentLevel());
                resultType = 32;
                break;
               
            }
            // nestingDepth is saved and set to 0 so that a ',' inside the parentheses is read as
            // the union operator, not as an argument separator, because parseToken yields 16387
            // only when nestingDepth is not 0.
            case 16385: // parenthesized expression
            {
                int depth = nestingDepth;
                nestingDepth = 0;
                parseToken((short)0);
                // An empty "()" fails with error 1, and an unclosed group fails with error 2.
                if (currentToken == 16386)
                    setError((short)1);
                parseArgs(9);
                if (currentToken != 16386)
                    setError((short)2);
                emitter.emitParentheses();
                nestingDepth = depth;
                break;
            }
            // Nothing is emitted and the token is left for the caller, which expects a ')' or ','
            // at this point.
            case 16386: //")"
            case 16387: //","
                readNext = false;
                break;

            // Reads a brace-delimited constant array into a CellGrid; arrays are rejected with
            // error 18 while tokenSource is set.
            case 16392: // array constant
            {
                if (tokenSource != null)
                    setError((short)18);
                int row = 0;
                int rowWidth = 0;
                int col = 0;
                CellGrid constArray = new CellGrid();
                while (true)
                {
                    parseToken((short)0);
                    switch (currentToken)
                    {
                    case 23: 
                    case 28: 
                    case 29: 
                    case 31: 
                    {
                        // The grid grows only as far as needed, so a row longer than the first
                        // makes it wider before the width check below rejects it.
                        if (row >= constArray.rows() || col >= constArray.cols())
                            constArray.resize(Math.max(row + 1, constArray.rows()), Math.max(col + 1, constArray.cols()));
                        constArray.get(row, col).copyFrom(stringBuffer);
                        col++;
                        lexer.skipSpaces();
                        short sep = lexer.next();
                        // After each element the next character must be the column separator, the
                        // row separator or '}' (125); anything else is error 1.
                        if (sep != colSep.symbol)
                        {
                            if (sep != rowSep.symbol && sep != 125)
                            {
                                setError((short)1);
                                continue;
                            }
                            // The first row sets the width, and each later row must match it. For
                            // "{1,2;3,4}" the ';' sets the width to 2, and the '}' after 4 finds
                            // col 2, so the 2×2 array is emitted.
                            if (row++ == 0)
                            {
                                rowWidth = col;
                            } else
                            if (col != rowWidth)
                                setError((short)1);
                            if (sep == 125)
                            {
                                // break operand leaves the whole switch, so readNext stays true
                                // and the token after '}' is read.
                                emitter.emitArray(constArray, true, adjustArgType(currentFunc, (short)64), currentLevel());
                                resultType = 96;
                                break operand;
                            }
                            col = 0;
                        }
                        continue;
                    }
                    default:
                        setError((short)1);
                        return;
                    }
                }
            }
            default:
                setError((short)1);
                break;
        }
        // After most operands the next token is read in mode 1, where it is expected to be an
        // operator, ')' or ','.
        if (readNext)
            parseToken((short)1);
    }

    /**
     * A plain reference wraps currentName. An extended one also carries sheetNameRef and either
     * the area's sheet entry, when both sheet indices are -2, or the whole refInfo.
     */
    void emitRef(boolean extended){
        if (!extended)
            emitter.emitToken(new RefToken(currentName, currentToken, currentLevel()), 1);
        else if (refInfo == null || refInfo.firstSheet == -2 && refInfo.lastSheet == -2){
            emitter.emitToken(new RefTokenExt(refInfo.entry, currentName, sheetNameRef, currentToken, currentLevel()), 1);           
        }else{
            emitter.emitToken(new RefTokenExt(refInfo, currentName, sheetNameRef, currentToken, currentLevel()), 1);
        }
    }

    /**
     * True only when the name has an add-in name that FuncLists knows.
     */
    boolean isAddinName(NameRecord name)
    {
        String xlfn = name.getAddinName();
        return xlfn != null && FuncLists.lookup(xlfn) != null;
    }

    /**
     * Parses the parenthesized argument list of currentFunc, checks the count against the
     * function's limits and emits the call after its arguments.
     */
    void parseFuncCall()
        throws InvalidArgumentException
    {
        BuiltinFunc prevFunc = currentFunc;
        // Function number 255 marks a call through a name, whose argument count is not checked
        // against min and max.
        boolean isUDF = prevFunc.m_eFuncNum == 255;
        boolean isAddin = prevFunc.m_eFuncNum == 255 && currentName != null && currentName.getAddinName() != null && isAddinName(currentName);
        short funcNum = prevFunc.m_eFuncNum;
        short prevToken = currentToken;
        int nArgs = 0;
        // Raised for the whole argument list so that ',' becomes the argument separator token
        // 16387. Nested calls and parentheses change it and then restore it.
        nestingDepth++;
        short oldAT = argTypeDefault;
        if (tokenSource != null && prevFunc.isVolatile)
            setError((short)18);
        // The function token must be followed by '(' (0x4001), else error 3.
        if (!parseToken((short)0) || currentToken != 0x4001)
            setError((short)3);
        do
        {
            // Each argument's class default comes from the function's 1-based argument table;
            // add-in arguments always default to class 32.
            if (isAddin)
                argTypeDefault = 32;
            else
                argTypeDefault = prevFunc.getArgType(nArgs + 1);
            specialArg = prevFunc.getSpecial(nArgs + 1);
            boolean prevAgg = prevFunc.getAggregate(nArgs + 1);
            int oldMode = argMode;
            // An aggregate argument forces argMode 1; otherwise mode 1 from an outer context is
            // lowered to 2 for this argument.
            if (prevAgg)
                argMode = 1;
            else
            if (argMode == 1)
                argMode = 2;
            boolean oldVT = valueMode;
            valueMode = !relativeMode || arrayMode && (valueMode || prevFunc.getAggregate(nArgs + 1));
            // A function with refDepth 2 parses every argument with argMode 0 and valueMode false.
            if (prevFunc.refDepth == 2)
            {
                argMode = 0;
                valueMode = false;
            }
            if (!parseToken((short)0))
                break;
            // A ')' after at least one argument means the last argument was left empty, as in
            // "f(1,)", so a missing-argument token is emitted and counted; "f()" keeps nArgs at 0.
            if (currentToken == 16386)
            {
                if (nArgs != 0)
                {
                    nArgs++;
                    emitter.emitMissingArg((short)22, currentLevel(), 1);
                }
                if (!isUDF && nArgs < prevFunc.m_nMinArgs)
                    break;
            } else
            if (!isUDF && nArgs == prevFunc.maxArgs)
            {
                // Another argument was found after the maximum was reached.
                setError((short)2);
            } else
            {
                // An empty argument such as the first one in "f(,1)" becomes a missing-argument
                // token, but only while there is room for another argument; otherwise the ',' goes
                // to parseArgs.
                if (currentToken == 16387 && (isUDF || nArgs + 1 < prevFunc.maxArgs))
                    emitter.emitMissingArg((short)22, currentLevel(), 1);
                else
                    parseArgs(9);
                nArgs++;
            }
            valueMode = oldVT;
            argMode = oldMode;
            // Functions 1 and 100 get a jump after their first argument and a separator after each
            // later one, so the emitter can mark where each branch starts.
            if (funcNum == 1 || funcNum == 100)
                if (nArgs != 1)
                    emitter.emitArgSeparator();
                else
                if (funcNum == 1)
                    emitter.emitIfJump();
                else
                    emitter.emitChooseJump();
            // Only a ',' continues the loop; the token left here must then be ')' for the checks
            // below.
            if (currentToken != 16387)
                break;
            if (!isUDF && nArgs == prevFunc.maxArgs)
                setError((short)2);
        } while (true);
        // The count is checked again after the loop because the early break on ')' can leave nArgs
        // below the minimum.
        if (!isUDF)
        {
            if (nArgs < prevFunc.m_nMinArgs)
                setError((short)7);
            else
            if (nArgs > prevFunc.maxArgs)
                setError((short)2);
        }
        if (currentToken != 16386)
            setError((short)2);
        // Functions with a fixed argument count are emitted without a count. For calls through a
        // name, the count also includes the name reference emitted ahead of the arguments.
        if (isUDF || prevFunc.m_nMinArgs != prevFunc.maxArgs)
        {
            if (isUDF)
                nArgs++;
            emitter.emitVarFunction(funcNum, nArgs, prevToken, currentLevel());
            resultType = prevFunc.getReturnType();
        } else
        {
            emitter.emitFunction((int)funcNum, prevToken, currentLevel());
            resultType = prevFunc.getReturnType();
        }
        argTypeDefault = oldAT;
        specialArg = false;
        nestingDepth--;
        // currentFunc is restored because function tokens inside the arguments overwrite it.
        currentFunc = prevFunc;
    }

    /**
     * Reads one token into currentToken. Mode 0 expects an operand and mode 1 an operator. Returns
     * false only at the end of text, because unreadable text throws through setError.
     */
    boolean parseToken(short parseMode)
        throws InvalidArgumentException
    {
        BuiltinFunc func = currentFunc;
        int startPos = lexer.pos;
        // In operator mode a space that is followed by '(' or by text that is not an operator is
        // the intersection operator, so the space itself is checked before skipSpaces removes it.
        boolean spaceBefore = parseMode == 1 && lexer.acceptChar((short)32);
        lexer.skipSpaces();
        short ch = lexer.peek();
        boolean ok = true;
        do
        {
            // Numbers are read only in operand mode, so in "1-2" the '-' is matched as an operator
            // and not as part of a number.
            if (parseMode == 0 && lexer.parseNumber(formulaOpts.style))
            {
                stringBuffer.setNumber(lexer.number);
                currentToken = 31;
                break;
            }
            // The argument separator counts as such only inside a function call; elsewhere it
            // falls through to matchSpecialSep and can be the union operator.
            if (ch == argSep.symbol && nestingDepth != 0)
            {
                currentToken = 16387;
                lexer.advance();
                break;
            }
            if (ch == 123)
            {
                currentToken = 16392;
                lexer.advance();
                break;
            }
            if (ch == 40)
            {
                if (spaceBefore)
                {
                    currentToken = 16388;
                    currentArg = ParseState.forCode((short)15); // 15: intersection operator
                    // For the intersection, the lexer is put back just past the space so that the
                    // '(' is read again as the next operand.
                    lexer.pos = startPos + 1;
                } else
                {
                    currentToken = 16385;
                    lexer.advance();
                }
                break;
            }
            if (ch == 41)
            {
                currentToken = 16386;
                lexer.advance();
                break;
            }
            // A string literal runs to the next unpaired '"'; two '"' in a row stand for one '"'
            // in the text.
            if (ch == 34) //"
            {
                lexer.advance();
                CharBuffer text = stringBuffer.resetText(0);
                while (true)
                {
                    short c;
                    if ((c = lexer.next()) == 0)
                    {
                        if (!negatedFlag)
                        {
                            lexer.pos = startPos;
                            // Reaching the end of the text inside a string is error 5, unless the
                            // parse was started with the negated flag.
                            setError((short)5);
                        }
                    } else
                    if (c == 34)
                    {
                        if (lexer.peek() != 34)
                        {
                            currentToken = 23;
                            break;
                        }
                        lexer.advance();
                    } else
                    if (text.length > 255)
                    {
                        // A string longer than 255 characters is error 6.
                        lexer.pos = startPos;
                        setError((short)6);
                    }
                    text.append(lexer.charAt(-1));
                }
                break;
            }
            // When cell references are turned off, a '#' may start a date literal that becomes a
            // number; otherwise the position is restored so that the text can still be read as an
            // error code.
            if (noCellRefs && ch == 35) //"#"
            {
                int hashPos = lexer.pos++;
                if (lexer.acceptChar((short)35) && lexer.parseDateLiteral())
                {
                    stringBuffer.setNumber(lexer.number);
                    currentToken = 31;
                    break;
                }
                lexer.pos = hashPos;
            }
            
            // 0x4009 marks the end of text, and ok false tells callers that no token was read.
            if (ch == 0){
                currentToken = 0x4009;
                ok = false;
                break;
            }
            
            else if (charClass.isLetter(ch) || !matchSpecialSep(parseMode))
            {
                if (parseMode == 0)
                {
                    // The order matters: function names come first, then sheet-qualified names,
                    // cell references, table names and defined names. So "A1" becomes a cell
                    // reference before any defined name with that text is looked up.
                    if (tryXlfnPrefix() || tokenSource == null && tryQuotedName() || tokenSource == null && tryCellRef(false) || nameTable != null && tryDynamicName(workbook, null) || tokenSource == null && parseNameToken(workbook, null))
                        break;
                    if (tokenSource != null && tokenSource.matches(lexer))
                    {
                        currentToken = tokenSource.getToken();                        
                        break;
                    }
                    // Text that matched nothing else may still be an error literal, which becomes
                    // constant token 28.
                    if (stringBuffer.parseErrorCode(lexer))
                    {
                        currentToken = 28;
                        break;
                    }
                } else
                if (spaceBefore)
                {
                    currentToken = 16388;
                    currentArg = ParseState.forCode((short)15); // 15: intersection operator
                    lexer.pos = startPos + 1;
                    break;
                }
                // The lexer is moved back to where this token started before the error is raised.
                lexer.pos = startPos;
                setError((short)1);
                currentToken = 16393;
                ok = false;
            }
            break;
        } while (true);
        // The class bits are adjusted using the function that was current when this token began,
        // before any function name in the token itself replaced it.
        currentToken = adjustArgType(func, currentToken);
        return ok;
    }

    /**
     * Moves a token between the classes 32, 64 and 96 by adding or taking away 32, based on the
     * default argument class, argMode, valueMode and the current function. Only tokens whose 0x60
     * bits equal 64 are changed.
     */
    short adjustArgType(BuiltinFunc func, short token)
    {
        // For example 66 (0x42) has 0x60 bits of 64 and may change, while 31 and 16385 have none
        // of those bits and are returned as they are.
        if ((token & 0x60) != 64)
            return token;
        boolean isRefToken = token == 65 || token == 66;
        // Relative mode outside arrays follows the argument's default class, and a function token
        // (65 or 66) follows it only when the current function returns that class.
        if (relativeMode && !arrayMode)
        {
            if (argTypeDefault == 96 && (!isRefToken || currentFunc.returnTypeCode == 96))
                token += 32;
            else
            if (argTypeDefault == 32 && (!isRefToken || currentFunc.returnTypeCode == 32))
            {
                token -= 32;
                // Taking 32 from 64 would give 32, so the token becomes 96 or 64 depending on
                // whether argMode is set.
                if (token == 32)
                    token = argMode != 0 ? (short)96 : (short)64;
            } else
            if (argTypeDefault == 64 && !isRefToken && argMode == 2)
                token += 32;
            else
            if (token == 64 && !isRefToken && argMode != 0)
                token = 96;
        } else
        if (isRefToken && currentFunc.refDepth != 2 && (valueMode || argTypeDefault == 96 && (currentFunc.returnTypeCode == 96 || currentFunc.returnTypeCode == 79)) || 
             !isRefToken && (argMode == 2 || argTypeDefault == 96 || token == 64 && argMode == 1 || specialArg))
        {
            // Outside relative mode, a token moves up a class when a value is expected: a function
            // token in value mode, or a non-function token in argument mode 2, with a class-96
            // default or a special argument.
            token += 32;
        } else
        if (argTypeDefault == 32 && (!isRefToken || isRefToken && currentFunc.refDepth == 2) && (argMode == 0 && token != 64 || argMode == 1))
            token -= 32;
        return token;
    }

    /**
     * Walks the operator list looking for a symbol at the lexer position, matching
     * case-insensitively through upper-casing. The union operator (code 16) uses the configured
     * union characters instead of its own symbol.
     */
    boolean matchSpecialSep(short parseMode)
    {      
        for (currentArg = ParseState.first; currentArg != null;)
        {
            char chars[] = currentArg.code == 16 ? sepChars : currentArg.symbol;
            int pos;
            for (pos = 0; pos != chars.length; pos++)
                if (charClass.toUpperCase(chars[pos]) != lexer.peekAt(pos))
                {
                    currentArg = currentArg.next;
                    break;
                }
            if (pos == chars.length)
            {
                // Unary entries match only in operand mode and binary ones only in operator mode,
                // so '-' is a negation before an operand and a subtraction after one.
                if (!(parseMode == 0 ? currentArg.unary : !currentArg.unary))
                {
                    currentArg = currentArg.next;
                    continue;
                }
                lexer.skipChars(pos);
                currentToken = 16388;
                return true;
            }
        }

        return false;
    }

    /**
     * Matches a function name at the lexer position. With a '(' after it, it sets currentFunc and
     * a function token; without one, function numbers 34 and 35 become the boolean constants true
     * and false.
     */
    boolean matchFuncName(BuiltinFunc builtinfunc, FuncNameKey funcName)
    {
        // an add-in is called through its name, which goes on the stack ahead of the arguments
        if (builtinfunc.m_eFuncNum == BuiltinFunc.eAddin)
            return false;
        int pos;
        // The comparison starts at the second character because tryXlfnPrefix has already matched
        // the first.
        for (pos = 1; pos != funcName.chars.length; pos++)
        {
            short following = lexer.peekAt(pos);
            if (funcName.chars[pos] != following)
                return false;
        }

        short next = lexer.peekAt(pos);
        // Checked before any spaces are skipped, so a longer name that merely starts with a
        // function name is not read as a boolean constant.
        boolean continues = charClass.isLetterOrDigit(next);
        // Spaces between the name and '(' are allowed and skipped along with the name.
        for (; lexer.isSpaceAt(pos); pos++);
        if (lexer.peekAt(pos) == 40)
        {
            currentFunc = builtinfunc;
            currentToken = builtinfunc.exportable ? (short)66 : (short)65;
            lexer.skipChars(pos);
            return true;
        }
        if (!continues)
        {
            if (builtinfunc.m_eFuncNum == 34){
                stringBuffer.setBoolean(true);
                currentToken = 29;
                lexer.skipChars(pos);
                return true;
            }
            if (builtinfunc.m_eFuncNum == 35){
                stringBuffer.setBoolean(false);
                currentToken = 29;
                lexer.skipChars(pos);
                return true;
            }
        }
        return false;
    }

    /**
     * Drops an optional "_xlfn." prefix and tries every function whose name starts with the next
     * character.
     */
    boolean tryXlfnPrefix()
    {
        lexer.consumeText("_xlfn.");
        short first = lexer.peek();
        FuncNameKey names[] = funcTable.names;
        BuiltinFunc funcs[] = funcTable.funcs;
        int index = 0;
        do
        {
            // The scan assumes the names are sorted by first character: it steps past smaller ones
            // and then tries only the run with an equal first character.
            if (index >= names.length)
                break;
            if (first > names[index].chars[0])
                index++;
            else
            {
                for (; index < names.length; index++)
                {
                    if (first != names[index].chars[0])
                        break;
                    if (!matchFuncName(funcs[index], names[index]))
                    {
                        continue;
                    }
                    return true;
                }
                break;
            }
        } while (true);
        return false;
    }

    /**
     * Returns the first sheet name in the entry that the text starts with and that is followed by
     * the end of text or ':'. For names "Q" and "Q2" and text "Q2", "Q" is consumed, then rejected
     * because '2' follows, and the position is restored.
     */
    private NameEntry matchSheetItem(SheetRef sheetentry, ComplexParser complexparser)
    {
        for (int i = 0; i < sheetentry.getNameCount(); i++)
        {
            NameEntry match = sheetentry.getNameEntry(i);
            int j = complexparser.pos;
            if (match != null && complexparser.consumeText(match.name))
                switch (complexparser.peek())
                {
                case 0: // '\0'
                case 58: // ':'
                    return match;
                default:
                    complexparser.pos = j;
                    break;
                }
        }

        return null;
    }

    /**
     * Looks the text up as a known sheet entry, then as an index, where 0 means the current
     * workbook, and finally registers it as a new entry under that name.
     */
    private SheetRef lookupSheetRef(String s)
    {
        SheetRef sheetentry = context.findSheetEntry(s);
        if (sheetentry != null)
            return sheetentry;
        ComplexParser complexparser = context.threadContext.newTextFrom(s);
        if (!complexparser.parseIndex())
        {
            // Each path hands the temporary parser back to the thread context before returning.
            context.threadContext.recycleText(complexparser);
            return null;
        }
        if (complexparser.intValue == 0)
        {
            sheetentry = context.findOrAddName(workbook, false, null, workbook);
            context.threadContext.recycleText(complexparser);
            return sheetentry;
        }
        sheetentry = context.getSheetEntry(complexparser.intValue);
        if (sheetentry != null)
        {
            context.threadContext.recycleText(complexparser);
            return sheetentry;
        } else
        {
            context.threadContext.recycleText(complexparser);
            return context.findOrAddName(null, false, s, workbook);
        }
    }

    /**
     * Returns the engine's entry for a book, creating it once with every sheet name registered and
     * marking the engine as changed.
     */
    private SheetRef resolveSheetRef(Workbook book)
    {
        SheetRef entry = context.findNameFor(book);
        if (entry == null)
        {
            entry = context.findOrAddName(book, false, null, workbook);
            for (int j = 0; j < book.getSheetCount(); j++)
                entry.findOrAddName(book.getSheetAt(j).getName());

            context.markDirty();
        }
        return entry;
    }

    /**
     * Parses the text before '!' as an optional "[book]" part followed by a sheet or a
     * "first:last" sheet range, and sets sheetIndexA and sheetIndexB. -1 means the whole book and
     * -2 a book-level reference.
     */
    private SheetRef parseSheetRef(ComplexParser complexparser)
    {
        SheetRef sheetentry = null;
        int i = complexparser.pos;
        boolean flag = false;
        int j = complexparser.indexOfChar((short)91);
        if (j >= 0)
        {
            complexparser.substring(0, j);
            int k = complexparser.indexOfChar((short)93);
            if (k < 0)
                return null;
            String s = complexparser.substring(j + 1, k - (j + 1));
            Workbook book = context.sheets.findBook(s);
            if (book != null)
                sheetentry = resolveSheetRef(book);
            if (sheetentry == null)
            {
                sheetentry = lookupSheetRef(s);
                if (sheetentry == null)
                    return null;
                // A book that is found only through lookupSheetRef is accepted only when '[' is
                // the first character.
                if (j != i)
                    return null;
                flag = true;
            }
            complexparser.pos = k + 1;
        } else
        {
            sheetentry = resolveSheetRef(workbook);
        }
        // Without a '[' the sheets are looked up in the current workbook.
        NameEntry firstMatch = matchSheetItem(sheetentry, complexparser);
        if (firstMatch == null)
        {
            // A bracketed book with no sheet after it refers to the whole book, marked by sheet
            // indices -1.
            if (flag)
            {
                sheetIndexA = sheetIndexB = -1;
                return sheetentry;
            }
            // Otherwise the whole text may name another book, which is accepted only if nothing
            // has been consumed and gives book-level indices -2.
            if (complexparser.pos != i)
                return null;
            Workbook otherBook = context.sheets.findBookAt(complexparser);
            if (otherBook == null)
                return null;
            sheetIndexA = sheetIndexB = -2;
            return resolveSheetRef(otherBook);
        }
        NameEntry lastMatch = firstMatch;
        if (!complexparser.atEnd())
        {
            // matchSheetItem returns only when the end of text or ':' follows, so anything else
            // here breaks that rule.
            if (complexparser.peek() != 58)
                throw new AssertionError();
            complexparser.advance();
            if ((lastMatch = matchSheetItem(sheetentry, complexparser)) == null)
                return null;
        }
        // A sheet's index is its position in the entry, whatever used marks a write left on it.
        sheetIndexA = sheetentry.names.indexOfIdentity(firstMatch);
        sheetIndexB = sheetentry.names.indexOfIdentity(lastMatch);
        // Indices are ordered so that a range written "S3:S1" covers the same sheets as "S1:S3".
        if (sheetIndexA > sheetIndexB)
        {
            int tmp = sheetIndexA;
            sheetIndexA = sheetIndexB;
            sheetIndexB = tmp;
        }
        return sheetentry;
    }

    /**
     * Parses a cell or area reference at the lexer position into cellPos and refFlags. allowRange
     * picks the sheet-qualified tokens 90 and 91 over 68 and 69.
     */
    boolean tryCellRef(boolean allowRange)
    {
        if (resolveNames)
        {
            if (refFlags.parseAt(lexer, cellPos, true, currentRow, currentCol))
            {
                // With dynamicRefs, an unqualified reference is tied to the current sheet through
                // refInfo and gets the qualified token.
                if (!allowRange && dynamicRefs && sheet != null)
                {
                    int index = sheet.getSheetNumber();
                    refInfo = context.areaFor(workbook, index, index, workbook);
                    allowRange = true;
                }
                currentToken = allowRange ? (short)90 : (short)68;
                if (!absoluteOnly)
                {
                    // Relative parts are stored as offsets from the base cell, masked so that
                    // negative offsets wrap. With base row 5 and row 2, the stored value is -3
                    // masked to the field width.
                    if (refFlags.isFirstRowRelative())
                        cellPos.setFirstRow(cellPos.getFirstRow() - baseRow() & 0x3fffffff);
                    if (refFlags.isFirstColRelative())
                        cellPos.setFirstCol(cellPos.getFirstCol() - baseCol() & 0x7fff);
                }
                if (refFlags.isArea())
                {
                    currentToken = allowRange ? (short)91 : (short)69;
                    if (!absoluteOnly)
                    {
                        if (refFlags.isLastRowRelative())
                            cellPos.setLastRow(cellPos.getLastRow() - baseRow() & 0x3fffffff);
                        if (refFlags.isLastColRelative())
                            cellPos.setLastCol(cellPos.getLastCol() - baseCol() & 0x7fff);
                    }
                }
                return true;
            }
            return false;
        }
        
        // This branch masks to 20 row bits and 14 column bits, the widths readCellValue uses to
        // add the base back.
        if (refFlags.parse(lexer, cellPos, true))
        {
            if (!allowRange && dynamicRefs && sheet != null)
            {
                int index = sheet.getSheetNumber();
                refInfo = context.areaFor(workbook, index, index, workbook);
                allowRange = true;
            }
            currentToken = allowRange ? (short)90 : (short)68;
            if (!absoluteOnly)
            {
                if (refFlags.isFirstRowRelative())
                    cellPos.setFirstRow(cellPos.getFirstRow() - baseRow() & 0xfffff);
                if (refFlags.isFirstColRelative())
                    cellPos.setFirstCol(cellPos.getFirstCol() - baseCol() & 0x3fff);
            }
            if (refFlags.isArea())
            {
                currentToken = allowRange ? (short)91 : (short)69;
                if (!absoluteOnly)
                {
                    if (refFlags.isLastRowRelative())
                        cellPos.setLastRow(cellPos.getLastRow() - baseRow() & 0xfffff);
                    if (refFlags.isLastColRelative())
                        cellPos.setLastCol(cellPos.getLastCol() - baseCol() & 0x3fff);
                }
            }
            return true;
        }
        return false;
    }


    /**
     * Tries a "sheet!" or "'quoted sheet'!" prefix followed by a cell reference, a name or an
     * error literal. On failure the lexer goes back to where it started.
     */
    boolean tryQuotedName()
    {
        boolean flag = false;
        int i = lexer.pos;
        boolean flag1 = lexer.acceptChar((short)39);
        nameBuffer.clear();

        for (;;)
        {
            short curr = lexer.next();
            // Inside quotes, two quotes in a row stand for one quote, and a closing quote must be
            // followed by '!', otherwise the attempt fails.
            if(flag1 && curr == 39)
            {
                curr = lexer.next();
                if(curr == 39)
                {
                    nameBuffer.append('\'');
                    continue;
                }
                if(curr != 33)
                    break;
                flag1 = false;
            }
            // Outside quotes, every character up to the first '!' is gathered, so unqualified text
            // runs to the end of the formula and fails.
            if(!flag1 && curr == 33)
            {
                ComplexParser complexparser = context.threadContext.newTextFromBuffer(nameBuffer);
                SheetRef sheetentry = parseSheetRef(complexparser);
                if(sheetentry == null)
                {
                    int j = complexparser.indexOfChar((short)91);
                    int k = complexparser.indexOfChar((short)93);
                    // A '[' without a ']' means this '!' belongs to the book name, so it is kept
                    // and the scan goes on.
                    if(j >= 0 && k < 0)
                    {
                        context.threadContext.recycleText(complexparser);
                        nameBuffer.append(lexer.charAt(-1));
                        continue;
                    }
                }
                context.threadContext.recycleText(complexparser);
                if(sheetentry != null)
                {
                    refInfo = context.findOrAddArea(sheetentry, sheetIndexA, sheetIndexB);
                    // Once the sheet part has resolved, the rest must be a cell reference, a name
                    // in that book or an error literal, which gets token 60.
                    flag = tryCellRef(true) || parseNameToken(sheetentry.getSheet(), refInfo.entry);
                    if(!flag && (flag = stringBuffer.parseErrorCode(lexer)))
                        currentToken = 60;
                }
            } else
            if(curr != 0)
            {
                nameBuffer.append(lexer.charAt(-1));
                continue;
            }
            break;
        }
        if(!flag)
            lexer.pos = i;
        return flag;
    }

    /**
     * Records a name that has no workbook behind it as a new extern of the entry, with the sheet
     * stored 1-based or as 0 for book level.
     */
    private void createNameRef(String s, SheetRef sheetentry, WorksheetImpl worksheetimpl)
    {
        sheetNameRef = new ExternEntry(context);
        sheetNameRef.bookName = s;
        sheetNameRef.legacyIndex = worksheetimpl == null ? 0 : worksheetimpl.getSheetNumber() + 1;
        sheetentry.externs.add((Object) sheetNameRef);
        currentToken = 89;
    }

    /**
     * Reads a defined name at the lexer position and resolves it in the given book, creating it
     * when allowEmpty is set. When '(' follows, it sets up a call through the name or an add-in
     * and leaves token 34 for parseFuncCall.
     */
    boolean parseNameToken(Workbook book, SheetRef sheetEntry)
    {
        boolean found = false;
        int len = 0;
        short currChar = lexer.peek();
        // A name starts with '_', '\' or a letter and goes on with letters, digits, '_', '.', '\',
        // '?' or other name characters, for at most 255 characters.
        if(currChar == 95 || currChar == 92 || charClass.isLetter(currChar))
            do
            {
                currChar = lexer.peekAt(++len);
            } while((charClass.isLetterOrDigit(currChar) || currChar == 95 || currChar == 46 || currChar == 92 || currChar == 63 || charClass.isNameChar(currChar)) && len < 255);
        if(len == 0){
            return found;
        }
        
        String s = new String(lexer.source, lexer.pos, len);
        WorksheetImpl worksheetimpl = sheet;
        // Sheet-scoped parses treat an unqualified name as if it were qualified with the current
        // sheet.
        if(sheetEntry == null && sheetScoped)
        {
            int index = sheet.getSheetNumber();
            sheetIndexB = sheetIndexA = index;
            refInfo = context.areaFor(book, index, index, workbook);
            sheetEntry = refInfo.entry;
        }
        // A sheet is used for the lookup only when the entry's range is one existing sheet;
        // otherwise the name is looked up at book level.
        if(sheetEntry != null)
            worksheetimpl = sheetIndexA >= 0 && sheetIndexA == sheetIndexB && sheetEntry.getSheet() != null ? sheetEntry.getSheet().getSheetAt(sheetIndexA) : null;
        // Only allowEmpty parses may reach a name with no book, which becomes an extern. A
        // following '(' makes it a call through that name.
        if(book == null)
        {
            if(!allowEmpty)
                throw new AssertionError();
            createNameRef(s, sheetEntry, worksheetimpl);
            lexer.skipChars(len);
            lexer.skipSpaces();
            found = true;
            if(lexer.peek() == 40)
            {
                currentFunc = BuiltinFunc.m_funcs[255];
                currentToken = 57;
                currentName = null;
                emitRef(true);
                currentToken = 34;
            }
        } else
        {
            currentName = book.findName(s, worksheetimpl);
            // A missing name is created through setCell with the name text and then looked up
            // again; an exception from that call just leaves the name unresolved.
            if(currentName == null && allowEmpty)
                try
                {
                    if(refInfo != null && (refInfo.firstSheet != -2 || refInfo.lastSheet != -2))
                    {                       
                        book.setCell(worksheetimpl, null, 0, 0, s, null, book.getContext().getOptions(0x20000000));                        
                    } else
                    {                        
                        book.setCell(null, null, 0, 0, s, null, book.getContext().getOptions(0x20000000));                      
                    }                    
                    currentName = book.findName(s, worksheetimpl);
                }
                catch(InvalidArgumentException _ex) { }
            if(currentName != null)
            {
                lexer.skipChars(len);
                if(sheetEntry == null)
                {
                    currentToken = 67;
                } else
                {
                    NameRecord namerecord = currentName;
                    // A name from the current workbook is referenced directly. A name from another
                    // book is referenced through a new ExternEntry instead of the record.
                    if(sheetEntry.getSheet() == workbook)
                    {
                        sheetNameRef = null;
                    } else
                    {
                        sheetNameRef = sheetEntry.findOrAddExtern(context.threadContext, s, worksheetimpl == null ? -1 : worksheetimpl.getSheetNumber());                        
                        currentName = null;
                    }
                    
                    // A book-level name reached through a sheet qualifier is rescoped to the book,
                    // with sheet indices -2.
                    if(namerecord.sheet == null && refInfo != null && (refInfo.firstSheet != -2 || refInfo.lastSheet != -2))
                        refInfo = context.areaFor(sheetEntry.getSheet(), -2, -2, workbook);
                    
                    currentToken = 89;
                }
                found = true;
               
                // A resolved name followed by '(' is a call. A qualified name calls through the
                // name, a known add-in that is not a macro calls through an add-in extern, and
                // anything else calls the name as a user function.
                if(lexer.peek() == 40)
                {
                    if(sheetEntry != null)
                    {
                        currentFunc = BuiltinFunc.m_funcs[255];
                        emitRef(true);
                    } else
                    if((currentFunc = BuiltinFunc.getAddin(funcTable, s, context.threadContext)) != null && !currentName.isMacro())
                    {
                        currentToken = 57;
                        SheetRef addinEntry = context.findOrAddName(null, true, "", workbook);
                        refInfo = context.findOrAddArea(addinEntry, -2, -2);
                        
                        sheetNameRef = refInfo.entry.findOrAddExtern(context.threadContext, s, -1);                      
                        currentName = null;
                        emitRef(true);
                    } else
                    {
                        currentFunc = BuiltinFunc.m_funcs[255];
                        emitRef(false);
                    }
                    // Token 34 sends parseOperand to parseFuncCall, with the name reference
                    // already emitted ahead of the arguments.
                    currentToken = 34;
                }
            } else
            if(sheetEntry == null)
            {
                // An unknown, unqualified name followed by '(' may still be an add-in function,
                // registered under an empty-named add-in entry.
                lexer.skipChars(len);
                lexer.skipSpaces();
                if(lexer.peek() == 40 && (currentFunc = BuiltinFunc.getAddin(funcTable, s, context.threadContext)) != null)
                {
                    currentToken = 57;
                    SheetRef addinEntry = context.findOrAddName(null, true, "", workbook);
                    refInfo = context.findOrAddArea(addinEntry, -2, -2);
                   
                    sheetNameRef = refInfo.entry.findOrAddExtern(context.threadContext, s, -1);
                    currentName = null;
                    emitRef(true);
                    found = true;
                    currentToken = 34;
                }
            }
        }
        return found;
    }

    /**
     * Reads a structured table reference, either "Table[spec]", "Table", or "[spec]" inside the
     * table around the current cell. It resolves the area into cellPos and refInfo and sets token
     * 6424.
     */
    boolean tryDynamicName(Workbook book, SheetRef sheetEntry) throws InvalidArgumentException
    {
        boolean found = false;
        int index1 = 1;
        int nextIndex = lexer.pos;
        
        int nameLen = 0;
        int bracketLen = 0;
        SmartTable table = null;
        String s = null;
       
        short currChar = lexer.peek();
        // A bare "[spec]" is taken only when the current cell lies inside a table; otherwise
        // nothing matches and the position is restored.
        if(currChar == 91) //[
        {
            if(nameTable.containsCell(sheet, currentRow, currentCol))
            {
                table = nameTable.tableAt(sheet, currentRow, currentCol);
                lexer.advance();
                bracketLen = findBracketEnd(lexer.pos, lexer.pos) - lexer.pos;
            }
        } else
        {
            if(currChar == 95 || currChar == 92 || charClass.isLetter(currChar))
                do
                {
                    currChar = lexer.peekAt(++nameLen);
                } while((charClass.isLetterOrDigit(currChar) || currChar == 95 || currChar == 46 || currChar == 92 || currChar == 63 || charClass.isNameChar(currChar)) && nameLen < 255);
            if(nameLen == 0)
                return found;
            s = new String(lexer.source, lexer.pos, nameLen);
            WorksheetImpl worksheetimpl = sheet;
            if(book == null)
                return found;
            table = nameTable.findTable(s);
            if(table == null)
                return found;
            found = true;
            lexer.skipChars(nameLen);
           
            lexer.skipSpaces();
            // Without a bracket after the name, index1 is 0 and the empty spec is resolved; with
            // one, index1 also skips the closing ']'.
            if(lexer.peek() == 91) //[
            {
              lexer.advance();
              bracketLen = findBracketEnd(lexer.pos, lexer.pos) - lexer.pos;
            }
            else
              index1 = 0;
        }
        if(bracketLen >= 0 && table != null)
        {
            WorksheetImpl tableSheet = table.getSheet();
            s = new String(lexer.source, lexer.pos, bracketLen);
            ComplexParser complexparser = context.threadContext.newTextFrom(s);
            
            // The spec text is resolved against the table and the current cell, and the result is
            // copied into cellPos for parseOperand.
            CellRange cellRange = nameTable.resolveRange(table, complexparser, currentRow, currentCol);
            cellPos.set(cellRange.getFirstRow(), cellRange.getFirstCol(), cellRange.getLastRow(), cellRange.getLastCol());
            found = true;
            int index2 = tableSheet.getSheetNumber();
            // The reference is tied to the table's own sheet, which is not necessarily the sheet
            // of the formula.
            refInfo = context.areaFor(workbook, index2, index2, workbook);
            currentToken = 6424;
            lexer.skipChars(bracketLen + index1);
        }
        else
            found = false;
        if(!found)
            lexer.pos = nextIndex;
        return found;
    }

    /**
     * Returns the position of the ']' that closes a bracket opened just before rangeStart,
     * skipping nested pairs by recursion, and leaves the lexer position unchanged.
     */
    int findBracketEnd(int nameEnd, int rangeStart)
    {
        int oldStart = lexer.pos;
        lexer.pos = nameEnd;
        int firstOpen = lexer.indexOfChar((short)91);
        int afterOpen = firstOpen + 1;
        lexer.pos = rangeStart;
        int close = lexer.indexOfChar((short)93);
        int afterClose = close + 1;
        // a nested '[' before this ']' moves the search to the matching ']'
        if(firstOpen > 0 && firstOpen < close)
            close = findBracketEnd(afterOpen, afterClose);
        lexer.pos = oldStart;
        return close;
    }

    /**
     * The flag word of the current parse; its low 11 bits choose which result kinds finishFormula
     * accepts without evaluating.
     */
    int parseFlags;
    boolean arrayMode;
    boolean allowEmpty;
    boolean relativeMode;
    boolean dynamicRefs;
    boolean sheetScoped;
    boolean absoluteOnly;
    boolean noCellRefs;
    short argTypeDefault;
    boolean specialArg;
    /**
     * The last token read; parseOperand, parseArgs and parseFuncCall all act on it.
     */
    short currentToken;
    /**
     * Nonzero while inside a function's argument list; parentheses set it to 0 for their contents.
     */
    int nestingDepth;
    ParseState currentArg;
    BuiltinFunc currentFunc;
    /**
     * Sheet range of the last qualifier: -1 means a whole book and -2 a book-level reference.
     */
    int sheetIndexA;
    int sheetIndexB;
    /**
     * The first error code of the parse; setError keeps it and ignores later ones.
     */
    short errorCode;
    RefInfo refInfo;
    /**
     * Format index captured for the result, -1 until a reference or function supplies one.
     */
    short cellValueType;
    boolean hasCellValue;
    NameRecord currentName;
    ExternEntry sheetNameRef;
    CellRange cellPos;
    ComplexParser lexer;
    CharSetBase charClass;
    CharBuffer nameBuffer;
    ComplexCell stringBuffer;
    CellRefParser refFlags;
    FormulaEngine context;
    OpEmitter emitter;
    FormulaOptions formulaOpts;
    FuncLists funcTable;
    NumberPattern argSep;
    NumberPattern colSep;
    NumberPattern rowSep;
    char sepChars[];
    /**
     * Class of the last parsed operand: 32 for a reference, 64 for a value, 96 for an array
     * constant.
     */
    int resultType;
    TokenSource tokenSource;
    /**
     * 0, 1 or 2; set per argument by parseFuncCall and per operand by parseArgs, and read by
     * adjustArgType.
     */
    int argMode;
    boolean valueMode;
    FormulaParser parentParser;
    boolean negatedFlag;

    TableIndex nameTable;
    /**
     * Chooses which parse routine tryCellRef calls and which masks it applies to the offsets.
     */
    boolean resolveNames = false;
            


}
