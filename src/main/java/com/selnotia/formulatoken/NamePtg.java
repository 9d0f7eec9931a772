package com.selnotia.formulatoken;

import com.selnotia.ss.CopyContext;
import com.selnotia.formula.AverageIfFunction;
import com.selnotia.formula.AverageIfsFunction;
import com.selnotia.formula.BuiltinFunc;
import com.selnotia.formula.CountIfs;
import com.selnotia.formula.SumIfsFunction;
import com.selnotia.ss.NameRecord;
import com.selnotia.ss.Workbook;
import com.selnotia.util.InvalidArgumentException;

/**
 * Formula token that refers to a defined name.
 */
public class NamePtg extends FormulaToken {

  public NameRecord target;
  
  /**
   * Resolve the specified name to the correct name in the specified context,
   * add it to the context's workbook if it doesn't exist.
   * @param name the specified name, possibly belongs to another workbook.
   * @param ctx the specified context 
   * @return the name in the specified context.
   */
  static NameRecord resolveName(NameRecord name, CopyContext ctx){
    // When copying across workbooks, the name is looked up in the target by its legacy new index
    // rather than by text. That index must already point at a name in the target workbook.
    if(ctx.isCrossWorkbook()){ //cross workbook
      return ctx.getTargetBook().getNameAt(name.getLegacyNewIndex());
    }
    else if(!ctx.needsResolve()){
      // When nothing needs resolving, the copy shares the same name object.
      return name;
    }
    
    String sname=name.getName();
    // Within the same workbook the target workbook is used. Otherwise the name is resolved in the
    // workbook that owns the target sheet.
    Workbook wb=ctx.isSameWorkbook()?ctx.getTargetBook():ctx.getTargetSheet().book;
    // match by name and in the max scope
    NameRecord rname=wb.findNameInSheet(sname,ctx.getTargetSheet());
    if(rname==null){
      rname=wb.findName(sname,null);
    }
    //add missed names
    if(rname==null){
      // The local-scope flag is saved before the name is added and its formula copied, and it is
      // restored afterwards even when adding fails.
      boolean savedLocalScope=ctx.isLocalScope();
      try{
        wb.setCellEx(null,null,0,0,sname,null,wb.getContext().getOptions(536870912),true);
        rname=wb.findName(sname,null);
        // When setLocalScope reports true, the new name is made local to the target sheet. The
        // flag stays set while the formula below is copied.
        if(ctx.setLocalScope(name.sheet==ctx.getSourceSheet()))
          rname.sheet=ctx.getTargetSheet();
        // The formula is copied through the same context, so names inside it are resolved the same
        // way.
        if(name.value!=null)
          rname.value=name.value.resolve(ctx);
      }
      catch(InvalidArgumentException e){
       // the name could not be added; the lookup result stays as it is
      }
      ctx.setLocalScope(savedLocalScope);
    }
    // Null when the name was neither found nor could be added.
    return rname;
  }
  
  @Override
  public FormulaToken copy(CopyContext ctx){
    NameRecord rname=resolveName(target,ctx);
    return new NamePtg(rname,getOpcode(),getParamSize());
  }

  @Override
  public boolean isEqualTo(FormulaToken other){
    if(!super.isEqualTo(other))
      return false;
    NamePtg othername=(NamePtg)other;
    // Names compare by identity, not by text.
    return target==othername.target;
  }

  @Override
  public void evaluate(EvalContext econtext) throws InterruptedException{ 
    econtext.evalOrigin=origin; //used in error message
    NameRecord n=target;
    String addinName=n.getName();
    final String DUPTV_IM="BoundsCheck.IPM.RAWR.LOAD.ON";
    if(addinName.equalsIgnoreCase(DUPTV_IM)){
      int i=0;
      i++;
    }
    // A registered add-in function with this name takes priority over the built-in fallbacks and
    // over the name's own definition.
    BuiltinFunc f=AddinRegistry.findFunction(addinName);
    if(f!=null){
      f.setAllRefArgs();
      f.setAllAggregate();
      econtext.getResults().pushFunction(f);
      return;
    }
    // These functions may be stored as names, with or without the _xlfn. prefix. A loaded add-in
    // is preferred, and a built-in implementation is pushed otherwise.
    if(addinName.equalsIgnoreCase("SUMIFS")||addinName.equalsIgnoreCase("_xlfn.SUMIFS")){
      f=findAddin(econtext,"SumIFS");// register the function
      if(f==null){
        f=new SumIfsFunction((byte)0,"SumIFS",1073742169,3,255);
        f.setAllRefArgs();
        f.setAllAggregate();
      }
      econtext.getResults().pushFunction(f);
      return;
    }
    else if(addinName.equalsIgnoreCase("IFERROR")||addinName.equalsIgnoreCase("_xlfn.IFERROR")){
      f=findAddin(econtext,"IFERROR");// register the function
      if(f==null){
        f=new IfErrorFunc((byte)0,"IFERROR",1073742167,2,2);
        f.setAllRefArgs();
        f.setAllAggregate();
      }
      econtext.getResults().pushFunction(f);
      return;
    }      
    else if(addinName.equalsIgnoreCase("AVERAGEIF")||addinName.equalsIgnoreCase("_xlfn.AVERAGEIF")){
      f=findAddin(econtext,"AverageIF");// register the function
      if(f==null){
        f=new AverageIfFunction((byte)0,"AverageIF",1073742168,2,3);
        f.setAllRefArgs();
        f.setAllAggregate();
      }
      econtext.getResults().pushFunction(f);
      return;
    }
    else if(addinName.equalsIgnoreCase("AVERAGEIFS")||addinName.equalsIgnoreCase("_xlfn.AVERAGEIFS")){
      f=findAddin(econtext,"AverageIFS");// register the function
      if(f==null){
        f=new AverageIfsFunction((byte)0,"AverageIFS",1073742171,3,255);
        f.setAllRefArgs();
        f.setAllAggregate();
      }
      econtext.getResults().pushFunction(f);
      return;
    }
    else if(addinName.equalsIgnoreCase("COUNTIFS")||addinName.equalsIgnoreCase("_xlfn.COUNTIFS")){
      f=findAddin(econtext,"CountIFS");// register the function
      if(f==null){
        f=new CountIfs((byte)0,"CountIFS",1073742170,2,255);
        f.setAllRefArgs();
        f.setAllAggregate();
      }
      econtext.getResults().pushFunction(f);
      return;
    }
    else if(!econtext.isNameInvalid(n)&&(n.getValue()!=null)){
      econtext.evaluateName(n,econtext.sheet,isValueClass());
    }
    else{ // cannot resolve
      // The error is pushed first, and any add-in found afterwards is pushed on top of it.
      econtext.pushErrorValue((short)5);
      //register addin
      registerAddin(econtext,n);
    }
  }
  
  /**
   * Looks up an add-in function with the name's text and pushes it when found.
   * @param econtext EvalContext
   * @param n Name
   */
  private void registerAddin(EvalContext econtext,NameRecord n){
    com.selnotia.util.Workbook ref=econtext.addinEnv.loader;
    BuiltinFunc df = BuiltinFunc.getAddin(AddinRegistry.getAddinClass(ref), n.getName(), ref);
    if (df != null)
      econtext.getResults().pushFunction(df);
  }
  
  /**
   * Looks up an add-in function by name.
   * @param econtext EvalContext
   * @param name the function name
   */
  private BuiltinFunc findAddin(EvalContext econtext, String name) {
    com.selnotia.util.Workbook ref = econtext.addinEnv.loader;
    return BuiltinFunc.getAddin(AddinRegistry.getAddinClass(ref), name, ref);
  }

  @Override
  public int getFlags() {
    // The same bit (0x100) is set by SheetRefPtg for its name references.
    return 256;
  }

  @Override
  public int getPtgSize() {
    int size=super.getPtgSize();
    if(size==0&&origin!=null&&target!=null){
      if(target.isDialogSheetName()&&getPtgClass()==17){
        size++;
      }
    }
    return size;
  }

  @Override
  public void writeHash(Hasher hash){
    super.writeHash(hash);
    hash.add(target.hashCode());
  }

  @Override
  public boolean isVolatile(){
    return true;
  }

  @Override
  public void updateBounds(EvalContext econtext) {
    econtext.boundsOrigin=origin;
    NameRecord name=target;
    // Unlike evaluate, no add-in lookup happens here. An unresolved name only widens the column
    // bound.
    if(name.getValue()!=null && !econtext.isNameInvalid(name))
      econtext.evaluateName(name,econtext.sheet,isValueClass());
    else{
      if(name.getBoundColumn()>econtext.boundsColumn){
        econtext.boundsColumn=name.getBoundColumn();
        // A bound column of 65535 is replaced by the context's maxColumn.
        if(econtext.boundsColumn==65535){
          econtext.boundsColumn=econtext.maxColumn;
        }
      }
    }
  }

  @Override
  public boolean matchesContext(CopyContext ctx) {
    return ctx.isSameWorkbook();//only in the same workbook
  }

  @Override
  public void setUsed(){
    target.setUsedIndexFlag();
  }
  
  /**
   * Creates a name token.
   * @param n the referenced name.
   * @param opcode the token opcode.
   * @param paramSize the parameter size.
   */
  public NamePtg(NameRecord n, short opcode,int paramSize){
    super(opcode,paramSize);
    target=n;
  }

  @Override
  public void appendName(EvalStack est) {
    String sb=target.getName();
    // A null name text becomes an empty string, so exactly one slot is always filled.
    if(sb==null)
      sb="";
    est.slots[++est.index].append(sb);
  }
  
  @Override
  public void writeTo(BiffWriter bw) {
    bw.writeToken(getOpcode());
    // The name index is stored 1-based and followed by a zero short. The non-legacy format appends
    // 10 more zero bytes.
    bw.writeUnsignedShort(target.getLegacyNewIndex()+1);
    bw.writeUnsignedShort(0);
    if(!bw.legacyFormat){
      bw.writeZeros(0xa);
    }
  }
}
