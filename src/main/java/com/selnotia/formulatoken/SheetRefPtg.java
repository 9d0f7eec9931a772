/*
 * Represents a reference to a defined name, reached through either a local NameRecord or an
 * ExternalRef, on top of a RefToken area whose Ref3d gives the workbook. When externalRef is set
 * it takes priority: evaluation, bounds, hashing, equality, naming and writing take the name and
 * sheet index from it, otherwise from localName. copy rebinds the reference for the target
 * workbook as a local or external name. Evaluation runs the name's value on a chosen sheet, or
 * falls back to an external function or an error code.
 */
package com.selnotia.formulatoken;

import com.selnotia.ss.CopyContext;
import com.selnotia.formula.BuiltinFunc;
import com.selnotia.ss.NameRecord;
import com.selnotia.ss.WorksheetImpl;
import com.selnotia.ss.Workbook;
import com.selnotia.util.CharBuffer;
import com.selnotia.util.InvalidArgumentException;

/**
 * Formula token that refers to a defined name through a 3-D (sheet or external) reference.
 */
public class SheetRefPtg extends RefToken{

  public com.selnotia.ss.NameRecord localName;
  public ExternalRef externalRef;

  @Override
  public FormulaToken copy(CopyContext ctx) {
    Area area=copyArea(ctx);
    NameRecord cell=null;
    ExternalRef externalRef=null;
    Workbook cur=ctx.getTargetBook();
    // With no target book the name and external reference are carried over unchanged.
    if(cur==null){
      cell=localName;
      externalRef=this.externalRef;
    }
    else if(area.ref.workbook==cur){ //same workbook
      if(this.externalRef==null){
        cell=NamePtg.resolveName(localName,ctx);
      }
      else if(localName!=null&&localName.getBook()==cur){
        cell=localName;
      }
      else{//maybe has workbook ref, but refer to current book
        String name=this.externalRef.name;
        // A sheet-scoped external name is looked up by its qualified text: the sheet name, then
        // '!', then the name.
        if(this.externalRef.sheetIndex>=0)
          name=refArea.ref.getSheetName(this.externalRef.sheetIndex)+'!'+name;
        cell=cur.findName(name,null);
        // Missing names are added to the current workbook. If adding fails, the external reference is kept.
        if(cell==null){
          try{
            cur.setCellEx(null,null,0,0,name,null,cur.getContext().getOptions(536870912),true);
            cell=cur.findName(name,null);
          }
          catch(InvalidArgumentException ex){
          }
          // The external reference is kept only when no local name was found or added, so exactly
          // one of the two is set in the copy.
          if(cell==null)
            externalRef=this.externalRef;
        }
      }
    }
    else{
      if(this.externalRef==null){
        // A local name copied into another workbook becomes an external name, scoped to its
        // sheet's number, or -1 for a workbook-level name.
        externalRef=area.ref.getExternalName(cur,localName.getName(),localName.sheet!=null?localName.sheet.getSheetNumber():-1);
      }
      else if(area.ref!=refArea.ref){
        // The sheet index is remapped by sheet name, because the same sheet can sit at a different
        // index in the new Ref3d.
        int shIndex=this.externalRef.sheetIndex;
        // a sheet-level reference needs the sheet name resolved in the new reference
        if(shIndex!=-1){
          String shName=refArea.ref.getSheetName(shIndex);
          shIndex=area.ref.getSheetIndex(shName);
        }
        externalRef=area.ref.getExternalName(cur,this.externalRef.name,shIndex);
      }
      else{
        externalRef=this.externalRef;
      }
    }
    return new SheetRefPtg(area,cell,externalRef,getOpcode(),getParamSize());
  }

  @Override
  public boolean isEqualTo(FormulaToken other){
    if(!super.isEqualTo(other))
      return false;
    SheetRefPtg othersheetref=(SheetRefPtg)other;
    if(externalRef==null){
      return (othersheetref.externalRef==null)&&localName==othersheetref.localName;
    }
    return externalRef==othersheetref.externalRef;
  }

  
  @Override
  public boolean isVolatile(){
    return true;
  }


  @Override
  public void evaluate(EvalContext econtext) throws InterruptedException{
    econtext.evalOrigin=origin; //used in error message
    Ref3d g=refArea.ref;
    boolean isext=externalRef!=null;
    int si=isext?externalRef.sheetIndex:localName.getSheetIndex(); 
    NameRecord n=isext?externalRef.definedName:localName;
    if((n!=null)&&(n.getValue()!=null)&&!econtext.isNameInvalid(n)){
      // An unresolved Ref3d yields the external name's text rather than its value.
      if(g.unresolved){
        econtext.getResults().pushString(externalRef.name);
      }
      else{
        Workbook wb=g.workbook;
        WorksheetImpl esh=econtext.sheet;
        // The name runs on its own sheet when it has one; otherwise on the first sheet of a
        // different workbook, or on the current sheet when the workbook is the same.
        if(si>=0){
          esh=wb.getSheetAt(si);
        }
        else{
          if(wb!=econtext.getWorkbook()){ //different workbook
            esh=wb.getSheetAt(0);
          }
        }
        econtext.evaluateName(n,esh,isValueClass());
      }
    }   
    else if(g.unresolved){
      // With no usable name, an unresolved reference can still stand for an external function;
      // without one the result is error 3.
      BuiltinFunc df = externalRef.function;
      if(df != null){
        econtext.getResults().pushFunction(df);
      }else{
        econtext.pushErrorValue((short)3);
      }
    }
    else{ //not found
      econtext.pushErrorValue((short)5);
    }
  }

  @Override
  public int getFlags() {
    int flags=super.getFlags();
    flags|=0x100;
    // Unresolved references also take on the formula flags of the external function they stand
    // for.
    if(refArea.ref.unresolved){
      BuiltinFunc df = externalRef.function;
      if(df != null){
        flags |= df.getFormulaFlags();
      }
    }
    return flags;
  }

  @Override
  public void writeHash(Hasher hash){
    super.writeHash(hash);
    hash.add((externalRef==null?localName:externalRef).hashCode());
  }

  @Override
  public void updateBounds(EvalContext econtext) {
    econtext.boundsOrigin=origin;
    Ref3d g=refArea.ref;
    if(!g.unresolved){
      boolean isext=externalRef!=null;
      int si=isext?externalRef.sheetIndex:localName.getSheetIndex(); 
      NameRecord n=isext?externalRef.definedName:localName;
      if(n==null)
        return;
      if(n.getValue()!=null && !econtext.isNameInvalid(n)){
        Workbook wb=g.workbook;
        WorksheetImpl esh=econtext.sheet;
        if(si>=0){
          esh=wb.getSheetAt(si);
        }
        else if(wb!=econtext.getWorkbook())//different workbook
          esh=wb.getSheetAt(0);
        econtext.evaluateName(n,esh,isValueClass()); 
      }
      else{
        // A name without a usable value still widens the column bound to its recorded bound
        // column.
        if(n.getBoundColumn()>econtext.boundsColumn){
          econtext.boundsColumn=n.getBoundColumn();
        }
      }
    }
  }
  
  @Override
  public boolean matchesContext(CopyContext ctx){
    // Matches only same-workbook copies where the reference points at the source or the target
    // book.
    return ctx.isSameWorkbook()&&
        (refArea.ref.workbook==ctx.getSourceBook() || refArea.ref.workbook==ctx.getTargetBook());
  }

  @Override
  public void setUsed(){
    super.setUsed();
    if(externalRef!=null)
      externalRef.setUsedIndexFlag();
    else if(localName!=null)
      localName.setUsedIndexFlag();
  }

  public SheetRefPtg(Ref3d r,com.selnotia.ss.NameRecord localName,ExternalRef ref,short opcode,int paramSize){
    this(r.areaPool.getArea(r,-2, -2),localName,ref,opcode,paramSize);
  }
  
  public SheetRefPtg(Area a,com.selnotia.ss.NameRecord localName,ExternalRef ref,short opcode,int paramSize){
    super(a,opcode,paramSize);
    this.localName=localName;
    externalRef=ref;
  }

  @Override
  public void appendName(EvalStack est) {
    CharBuffer buffer=est.slots[est.index+1];
    boolean isext=externalRef!=null;
    NameRecord n=isext?externalRef.definedName:localName;
    if(!refArea.ref.unresolved){//sheet 
      int shIndex=isext?externalRef.sheetIndex:localName.getSheetIndex();
      // The sheet name comes from the Ref3d for external names and from the name's own workbook
      // for local ones; a negative index means no sheet.
      String sname=shIndex<0?null:isext?refArea.ref.getSheetName(shIndex):localName.getBook().getSheetAt(shIndex).getName();
      // the book name is omitted for a sheet of the current workbook
      appendPrefix(est,(sname==null||refArea.ref.workbook!=est.workbook)? refArea.ref.getBookName():null,sname,null);
    }else
      est.index++;
    String sb=isext?externalRef.name:localName.getName();;
    if(sb==null)
      sb="";
    // For format version 1, a namespace prefix from AddinRegistry, when one exists, is put before
    // the name.
    if (est.workbook != null && est.formatVersion == 1) {
      String ns = AddinRegistry.getNamespacePrefix(sb);
      if (ns != null)
        sb=ns + sb;
    }
    buffer.append(sb);
  }

  @Override
  public void writeTo(BiffWriter bw) {
    int pv=(externalRef!=null?externalRef:localName).getLegacyNewIndex()+1;
    if(bw.legacyFormat){
      super.writeTo(bw);
      bw.writeUnsignedShort(pv);
      bw.writeUnsignedShort(0);
    }
    else{
      Ref3d g=refArea.ref;
      int fp=g.getLegacyNewIndex()+1;
      // The workbook index is written negated when the Ref3d points at the workbook being written,
      // so index 2 is written as -3.
      if(g.workbook==bw.workbook)
        fp=-fp;
      bw.writeToken(getOpcode());
      bw.writeShort(fp);
      // The newer layout pads with 8 zero bytes between the workbook and name indexes, and 12
      // after the name index.
      bw.writeZeros(0x8);
      bw.writeShort(pv);
      bw.writeZeros(0xc);
    }
  }
}
