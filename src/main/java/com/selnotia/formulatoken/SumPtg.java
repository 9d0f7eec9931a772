/*
 * Adds up the arguments of a SUM call straight from the evaluation stack, handling numbers, single
 * cells, areas, lists of areas, sheet spans and arrays. evaluate walks the argument items from the
 * first one through top.next. sumRange does the row-by-row cell scan for areas and records the
 * first cell error in econtext.errorCode. The result, a number or an error, is written into the
 * first argument's slot.
 */
package com.selnotia.formulatoken;

import com.selnotia.ss.SheetAreas;
import com.selnotia.ss.CellArea;
import com.selnotia.ss.CopyContext;
import com.selnotia.formula.BuiltinFunc;
import com.selnotia.ss.RowData;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.util.ComplexCell;

public class SumPtg extends FuncToken{

  @Override
  public FormulaToken copy(CopyContext ctx) {
    return new SumPtg(argCount,getParamSize());
  }

  public SumPtg(int argnum,int paramSize){
    super(BuiltinFunc.getFunc(BuiltinFunc.eSum),argnum,(short)0x42,paramSize);
  }

  @Override
  public void evaluate(EvalContext econtext) {
    econtext.evalOrigin=origin; //used in error message
    
    // Cleared first because sumRange only records an error while errorCode is still 0.
    econtext.errorCode=0;
    double dsum=0.0d;
    int argnum=argCount;
    Item stk[]=econtext.stack;

    Item top=econtext.top;
    // econtext.top is moved to the first argument, which later receives the result; with 3
    // arguments and top at index 9, this is stack slot 7.
    top=econtext.top=stk[top.index-argnum+1];   // argnum>=1

    loop:
    while(true){
      switch(top.type){ // iterate over ranges or arrays
        case 1: // number
          dsum+=top.value;
          break;
        case 5: // single cell
          WorksheetImpl sh=top.sheet;
          if(sh==null){
            econtext.errorCode=4;
            break loop;
          }
          com.selnotia.ss.Cell cell=sh.getCell(top.getFirstRow(),top.getFirstColumn());
          if(cell!=null){
            if(cell.isNumber())
              dsum+=cell.value;
            else if(cell.isError()){
              econtext.errorCode=cell.getErrorCode();
              break loop;
            }
            else if(econtext.sheet.lotusEvaluation&&cell.isBlank()){//blank counts as zero when enabled
              dsum+=cell.value;
            }
          }
          break;
        case 6: // area
          sh=top.sheet;
          if(sh==null){
            econtext.errorCode=4;
            break loop;
          }
          dsum+=sumRange(econtext,sh,top.getFirstRow(),top.getFirstColumn(),top.getLastRow(),top.getLastColumn());
          // sumRange keeps scanning after a cell error, so this check stops the loop with the
          // first error only after the whole area is summed.
          if(econtext.errorCode!=0)
            break loop;
          break;
        case 7: // list of areas
          SheetAreas f=top.areas;
          for(int k=0;k<f.size();k++){
            CellArea ara=f.get(k);
            dsum+=sumRange(econtext,f.sheet,ara.getFirstRow(),ara.getFirstColumn(),ara.getLastRow(),ara.getLastColumn());
          }
          // Errors are checked only after every area in the list has been summed.
          if(econtext.errorCode!=0)
            break loop;
          break;
        case 8: // area over a range of sheets
          for(int i=top.firstSheet;i<=top.lastSheet;i++){//include end
            WorksheetImpl sheet=top.workbook.getSheetAt(i);
            dsum+=sumRange(econtext,sheet,top.getFirstRow(),top.getFirstColumn(),top.getLastRow(),top.getLastColumn());
          }
          if(econtext.errorCode!=0)
            break loop;
          break;
        case 9:
        case 10: // arrays
          com.selnotia.util.CellGrid values=top.getValues();
          int l=values.rows();
          int t=values.cols();
          for(int i=0;i<l;i++){
            ComplexCell[] row=values.row(i);
            for(int j=0;j<t;j++){
              ComplexCell cc=row[j]; //blank entries are not null
              if(cc.isNumber())
                dsum+=cc.value;
              else if(cc.isError()){
                econtext.errorCode=cc.getErrorCode();
                break loop;
              }
            }
          }
          break;
        default:
          // Any other item is converted with toNumber; a failed conversion stops with the item's
          // own error code, or 3 when it carries none.
          boolean rv=top.toNumber(econtext);
          if(rv)
            dsum+=top.value;
          else{
            if(top.isError()){
              econtext.errorCode=top.getErrorCode();
              break loop; //error
            }
            else{
              econtext.errorCode=3;
              break loop;
            }
          }
      }
      // argnum is decremented only after an argument succeeds, so any earlier break leaves it
      // above zero.
      if(--argnum==0)
        break loop;
      top=top.next;
    }

    // With 3 arguments and an error in the second, argnum is still 2 here, so the first slot gets
    // the error and dropArgs is called with 2.
    if(argnum>0){ // early error exit
      econtext.top.setError(econtext.errorCode);
      econtext.dropArgs(argnum);
    }
    else{
      econtext.top.setNumber(dsum);
    }
  }

  @Override
  public void writeTo(BiffWriter bw){
    bw.writeToken(getOpcode());
    bw.writeByte(argCount);
    bw.writeShort(BuiltinFunc.eSum);
  }

  private final double sumRange(EvalContext econtext,WorksheetImpl ws,int fr,int fc,int tr,int tc){
    double dsum=0.0d;
    // The last row is clamped to the sheet's last row, so rows past it are not visited.
    if(tr>ws.getLastRow())
      tr=ws.getLastRow();
    // A range whose last column is not after its first is summed as the single column fc; rows
    // with no data or ending before fc are skipped.
    if(tc<=fc){//vertical range
      while(fr<=tr){
        RowData r=ws.getRow(fr++);
        if(r==null||fc>r.getLastColumn())
          continue;
        com.selnotia.ss.Cell[] mList=r.cells;
        com.selnotia.ss.Cell c=mList[fc];
        if(c!=null){
          if(c.isNumber()){
            dsum+=c.value;
          }
          else if(c.isError()&&econtext.errorCode==0){
            econtext.errorCode=c.getErrorCode();
          }
          else if(econtext.sheet.lotusEvaluation&&c.isBlank()){//blank counts as zero when enabled
            dsum+=c.value;
          }
        }
      }
    }
    else{
      while(fr<=tr){
        RowData r=ws.getRow(fr++);
        if(r==null)
          continue;
        // Columns are scanned from the row's last column, capped at tc, down to fc; for example
        // fc=2, tc=10 and a row ending at column 5 visits 5, 4, 3 and 2.
        int c=r.getLastColumn();
        if(c>tc)
          c=tc;
        com.selnotia.ss.Cell[] mList=r.cells;
        while(c>=fc){
          com.selnotia.ss.Cell m=mList[c--];
          if(m!=null){
            if(m.isNumber()){
              dsum+=m.value;
            }
            else if(m.isError()&&econtext.errorCode==0){
              // keep the first error found
              econtext.errorCode=m.getErrorCode();
            }
            else if(econtext.sheet.lotusEvaluation&&m.isBlank()){//blank counts as zero when enabled
              dsum+=m.value;
            }
          }
        }
      }
    }
    return dsum;
  }
}
