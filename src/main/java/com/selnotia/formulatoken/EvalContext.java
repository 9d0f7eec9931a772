/*
 * Runs a token chain against one cell of a sheet: each token calls back into the push, extend or
 * applyOperator methods, so the context owns both the operand stack and the bounds of the cells
 * read. The stack is a preallocated array of Items linked by next, whose slot number equals
 * Item.index. top marks the last live slot, and consumed slots above it are reset rather than
 * freed, so Items are reused across evaluations. evaluate and updateBounds walk the same chain but
 * touch different state.
 */
package com.selnotia.formulatoken;

import java.util.ArrayList;

import com.selnotia.formula.BuiltinFunc;
import com.selnotia.ss.SheetAreas;
import com.selnotia.ss.CellArea;
import com.selnotia.ss.CellRange;
import com.selnotia.ss.CellValue;
import com.selnotia.ss.NameRecord;
import com.selnotia.ss.Workbook;
import com.selnotia.ss.WorksheetImpl;

/**
 * Evaluates a chain of formula tokens for one cell: tokens push operands onto the stack and
 * operators and functions replace their operands by the result. It also collects the extent of
 * the cells a formula reads (bounds).
 */
public class EvalContext {

  /** The add-in environment: the book context through which add-in functions are found. */
  public static final class AddinEnv {

    public final com.selnotia.util.Workbook loader;

    public AddinEnv(com.selnotia.util.Workbook loader){
      this.loader=loader;
    }
  }

  /**
   * The owner of the token being evaluated, set by each operator token before it runs.
   */
  public Object evalOrigin;

  /**
   * The owner of the token whose bounds are being collected.
   */
  public Object boundsOrigin;

  /** The cell being calculated; relative references are offsets from it. */
  public int baseRow;

  public int baseColumn;

  public WorksheetImpl sheet;

  public final AddinEnv addinEnv;

  /** The first error met while evaluating, 0 when none. */
  public int errorCode;

  public Item[] stack;

  /** The last operand; null when the stack is empty. */
  public Item top;

  /** The largest row and column a formula reads, collected by updateBounds. */
  public int boundsRow;

  public int boundsColumn;

  /** The last column of a sheet; a bound of 65535 means "to the last column". */
  public int maxColumn=CellRange.MAX_COL;

  private final Workbook workbook;

  private final ArrayList<NameRecord> namesInProgress=new ArrayList<NameRecord>();

  /**
   * A context for the formula of the cell at row and column of sheet; add-ins are looked up
   * through the context of the sheet's book.
   */
  public EvalContext(WorksheetImpl sheet,int row,int column){
    this.sheet=sheet;
    this.workbook=sheet.getBook();
    baseRow=row;
    baseColumn=column;
    // Built once per context, so every add-in lookup during this evaluation goes through the book
    // context taken here.
    addinEnv=new AddinEnv(workbook.getContext());
    // Starts empty so that grow copies nothing and creates slots 0 to 15.
    stack=new Item[0];
    grow(16);
  }

  private void grow(int size){
    Item[] s=new Item[size];
    System.arraycopy(stack,0,s,0,stack.length);
    // New slots are numbered by position and chained to the one before; when growing from 16 to
    // 32, the old slot 15 is linked to the new slot 16.
    for(int i=stack.length;i<size;i++){
      s[i]=new Item(i);
      s[i].reset();
      if(i>0)
        s[i-1].next=s[i];
    }
    stack=s;
  }

  public Workbook getWorkbook(){
    return workbook;
  }

  /**
   * The results of the evaluation are pushed onto this context's own stack.
   */
  public EvalContext getResults(){
    return this;
  }

  /**
   * Evaluates the formula whose first token is head and returns its value (a reference is
   * replaced by the value it stands for).
   */
  public Item evaluate(FormulaToken head) throws InterruptedException{
    // Clearing top and errorCode makes the context reusable for the next formula.
    top=null;
    errorCode=0;
    for(FormulaToken t=head;t!=null;t=t.next)
      t.evaluate(this);
    // A well-formed chain leaves exactly one operand, in slot 0; leftovers or an empty stack mean
    // the chain is malformed.
    if(top==null||top.index!=0)
      throw new IllegalStateException("formula leaves "+(top==null?0:top.index+1)+" operands");
    // A function operand is returned as it is; any other, including a cell or area reference, is
    // first resolved to its value.
    if(top.type!=Item.FUNCTION)
      top.resolve(this);
    return top;
  }

  /**
   * Collects in boundsRow and boundsColumn the largest row and column the formula reads.
   */
  public void updateBounds(FormulaToken head) throws InterruptedException{
    // -1 means no cell is read; tokens raise these values through extend, which only ever
    // increases them.
    boundsRow=-1;
    boundsColumn=-1;
    for(FormulaToken t=head;t!=null;t=t.next)
      t.updateBounds(this);
  }

  private Item push(){
    // The next slot above top, or slot 0 on an empty stack; the array doubles when full, and the
    // reused Item is cleared before use.
    int i=top==null?0:top.index+1;
    if(i>=stack.length)
      grow(stack.length*2);
    top=stack[i];
    top.reset();
    return top;
  }

  /**
   * Empties the count slots above top, which hold operands already consumed.
   */
  public void dropArgs(int count){
    // Stops at the end of the array, so a count reaching past the last slot does not throw.
    int from=top==null?0:top.index+1;
    for(int i=from;i<from+count&&i<stack.length;i++)
      stack[i].reset();
  }

  private int absRow(int row,boolean rel){
    // Parses as (row+baseRow)&0xfffff, so a relative offset 0xFFFFF from base row 5 gives row 4;
    // absolute rows pass through unwrapped.
    return rel?(row+baseRow&0xfffff):row;
  }

  private int absColumn(int column,boolean rel){
    return rel?(column+baseColumn&0x3fff):column;
  }

  public void pushCellRef(int row,boolean rowRel,int column,boolean colRel){
    push().setCell(sheet,absRow(row,rowRel),absColumn(column,colRel));
  }

  /**
   * Pushes the value of the cell rather than a reference to it, for operands of value class.
   */
  public void pushCellRefCached(int row,boolean rowRel,int column,boolean colRel){
    push().setCellValue(sheet.getCell(absRow(row,rowRel),absColumn(column,colRel)));
  }

  public void pushAreaCell(WorksheetImpl sh,int row,int column){
    push().setCell(sh,row,column);
  }

  public void pushAreaCellCached(WorksheetImpl sh,int row,int column){
    push().setCellValue(sh.getCell(row,column));
  }

  public void pushSheetRange(Workbook wb,int firstSheet,int r1,int c1,int lastSheet,int r2,int c2){
    push().setSheetArea(wb,firstSheet,lastSheet,r1,c1,r2,c2);
  }

  public void pushError(short code){
    push().setError(code);
  }

  /**
   * Pushes an error and keeps it as the evaluation's first error.
   */
  public void pushErrorValue(short code){
    // Later errors are still pushed but do not replace the first code.
    if(errorCode==0)
      errorCode=code;
    pushError(code);
  }

  public void pushString(String s){
    push().setString(s);
  }

  public void pushFunction(BuiltinFunc f){
    push().setFunction(f);
  }

  public void extendCellBounds(int row,boolean rowRel,int column,boolean colRel){
    extend(absRow(row,rowRel),absColumn(column,colRel));
  }

  public void extendAreaBounds(WorksheetImpl sh,int row,int column){
    extend(row,column);
  }

  public void extendSheetRangeBounds(Workbook wb,int firstSheet,int r1,int c1,int lastSheet,int r2,int c2){
    // Only the larger corner is kept, whichever order the corners come in; the sheets are not
    // recorded.
    extend(Math.max(r1,r2),Math.max(c1,c2));
  }

  private void extend(int row,int column){
    if(row>boundsRow)
      boundsRow=row;
    if(column>boundsColumn)
      boundsColumn=column;
  }

  /**
   * A name cannot be evaluated while it is being evaluated: its definition refers to itself.
   */
  public boolean isNameInvalid(NameRecord n){
    return namesInProgress.contains(n);
  }

  /**
   * Pushes what a defined name stands for: the block of cells of its definition, on the sheet of
   * the definition or else on sh. For an operand of value class the value is pushed instead.
   */
  public void evaluateName(NameRecord n,WorksheetImpl sh,boolean valueClass){
    CellValue def=n.getValue();
    if(def==null){
      // A name without a definition yields error code 5, recorded as the first error.
      pushErrorValue((short)5);
      return;
    }
    // The name stays listed while its area is pushed and resolved, so isNameInvalid reports it
    // during resolve; finally removes it even when resolving throws.
    namesInProgress.add(n);
    try{
      // A definition without a sheet of its own applies to sh.
      WorksheetImpl target=def.getSheet()!=null?def.getSheet():sh;
      Item it=push();
      it.setArea(target,def.getFirstRow(),def.getFirstCol(),def.getLastRow(),def.getLastCol());
      if(valueClass)
        it.resolve(this);
    }
    finally{
      namesInProgress.remove(n);
    }
  }

  /**
   * Applies operator code (3 to 22, see FormulaToken) to the operands on top of the stack.
   */
  void applyOperator(int code){
    switch(code){
      // Parentheses only matter for the text, so the value stays as it is.
      case 21: // parentheses
        return;
      case 22: // missing argument
        // Pushes an empty operand that takes the place of the omitted argument.
        push().type=Item.EMPTY;
        return;
      case 18:
      case 19:
      case 20:{
        Item a=top;
        // Unary plus (18), minus (19) and percent (20) rewrite the top operand in place; a
        // non-number becomes error 3 unless it already holds an error, which then survives.
        if(!a.toNumber(this)){
          if(!a.isError())
            a.setError(3);
          return;
        }
        // E.g. 50 gives 0.5 with percent and -50 with minus.
        a.setNumber(code==19?-a.value:code==20?a.value/100:a.value);
        return;
      }
      default:
        break;
    }
    // Binary operators: a is the operand below b; the result is written into a's slot, top moves
    // down to it and b's slot is reset.
    Item b=top;
    Item a=stack[b.index-1];
    top=a;
    // Reference operators (15 to 17) run before resolving, since they need the references
    // themselves rather than their values.
    if(code>=15){
      referenceOperator(code,a,b);
      b.reset();
      return;
    }
    a.resolve(this);
    b.resolve(this);
    if(a.isError()||b.isError()){
      // a's error wins; if only b holds one, it is copied into a.
      if(!a.isError())
        a.setError(b.getErrorCode());
      b.reset();
      return;
    }
    if(code==8){
      String s=a.toText(this)+b.toText(this);
      a.setString(s);
    }
    else if(code<=7){
      // Arithmetic codes 3 to 7 (add, subtract, multiply, divide, power); an operand that is not a
      // number gives error 3.
      if(!a.toNumber(this)||!b.toNumber(this)){
        a.setError(3);
      }
      else{
        double x=a.value,y=b.value,r;
        switch(code){
          case 3: r=x+y; break;
          case 4: r=x-y; break;
          case 5: r=x*y; break;
          case 6:
            // Division by zero gives error 2 before dividing, e.g. 7/0.
            if(y==0){
              a.setError(2);
              b.reset();
              return;
            }
            r=x/y;
            break;
          default: r=Math.pow(x,y); break;
        }
        // Results that are not finite, such as (-8)^0.5 giving NaN, become error 6.
        if(Double.isNaN(r)||Double.isInfinite(r))
          a.setError(6);
        else
          a.setNumber(r);
      }
    }
    else{
      // Comparisons 9 to 14 map the three-way result onto a logical; code 14 falls into the
      // default, not-equal.
      int c=compare(a,b);
      boolean result;
      switch(code){
        case 9: result=c<0; break;
        case 10: result=c<=0; break;
        case 11: result=c==0; break;
        case 12: result=c>=0; break;
        case 13: result=c>0; break;
        default: result=c!=0; break;
      }
      a.setBoolean(result);
    }
    b.reset();
  }

  /**
   * Orders two values as comparisons do: numbers before texts before logicals, texts without
   * regard to case; a blank equals 0, "" and FALSE.
   */
  private int compare(Item a,Item b){
    // Each side is ranked 0 number, 1 text, 2 logical; a blank takes the rank of the other side,
    // so blank against "" compares as text and blank against FALSE as logical.
    int ka=rank(a,b),kb=rank(b,a);
    if(ka!=kb)
      return ka<kb?-1:1;
    if(ka==1){
      String x=a.toText(this),y=b.toText(this);
      int c=x.compareToIgnoreCase(y);
      return c<0?-1:c>0?1:0;
    }
    // Blank and empty count as 0; numbers and logicals compare by their numeric value.
    double x=a.isBlank()||a.isEmpty()?0:a.value;
    double y=b.isBlank()||b.isEmpty()?0:b.value;
    return Double.compare(x,y)<0?-1:x==y?0:1;
  }

  private static int rank(Item v,Item other){
    if(v.isBlank()||v.isEmpty()){
      if(other.isText())
        return 1;
      if(other.isBoolean())
        return 2;
      return 0;
    }
    return v.isText()?1:v.isBoolean()?2:0;
  }

  /**
   * Intersection (15), union (16) and range (17) of two references on one sheet; other operands
   * give #VALUE! (3), an empty intersection #NULL! (1).
   */
  private void referenceOperator(int code,Item a,Item b){
    boolean refs=(a.type==Item.CELL||a.type==Item.AREA||a.type==Item.AREA_LIST)
        &&(b.type==Item.CELL||b.type==Item.AREA||b.type==Item.AREA_LIST);
    // Both operands must be references on the same sheet; otherwise a's error, else b's error,
    // else error 3 is kept.
    if(!refs||a.sheet!=b.sheet){
      a.setError(a.isError()?a.getErrorCode():b.isError()?b.getErrorCode():3);
      return;
    }
    WorksheetImpl sh=a.sheet;
    if(code==16){
      // Union keeps every area of both sides, flattening area lists, without merging overlaps.
      SheetAreas list=new SheetAreas(sh);
      addAreas(list,a);
      addAreas(list,b);
      a.setAreaList(list);
      return;
    }
    // Range and intersection need single rectangles, so an area list gives error 3.
    if(a.type==Item.AREA_LIST||b.type==Item.AREA_LIST){
      a.setError(3);
      return;
    }
    int r1,c1,r2,c2;
    if(code==17){
      // Range is the bounding box: A1:B2 with C3 gives A1:C3.
      r1=Math.min(a.getFirstRow(),b.getFirstRow());
      c1=Math.min(a.getFirstColumn(),b.getFirstColumn());
      r2=Math.max(a.getLastRow(),b.getLastRow());
      c2=Math.max(a.getLastColumn(),b.getLastColumn());
    }
    else{
      // Intersection is the overlap: A1:B2 with B2:C3 gives B2, while A1 with C3 gives error 1.
      r1=Math.max(a.getFirstRow(),b.getFirstRow());
      c1=Math.max(a.getFirstColumn(),b.getFirstColumn());
      r2=Math.min(a.getLastRow(),b.getLastRow());
      c2=Math.min(a.getLastColumn(),b.getLastColumn());
      if(r1>r2||c1>c2){
        a.setError(1);
        return;
      }
    }
    a.setArea(sh,r1,c1,r2,c2);
  }

  private static void addAreas(SheetAreas list,Item it){
    if(it.type==Item.AREA_LIST){
      for(int i=0;i<it.areas.size();i++)
        list.add(it.areas.get(i));
    }
    else
      list.add(new CellArea(it.getFirstRow(),it.getFirstColumn(),it.getLastRow(),it.getLastColumn(),it.sheet));
  }
}
