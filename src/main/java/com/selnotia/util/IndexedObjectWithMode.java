/*
 * Gives IndexedObject a single-hook scheme: instance creation, copy notification, copying and
 * disposal all go through an overridable applyMode tagged with a CopyMode. The default applyMode
 * forwards copy and dispose to IndexedObject and passes link back to the other object's
 * onCopyBase. New mode and any other mode have no effect, and disposal runs inside its own
 * CopyContext.
 */
package com.selnotia.util;

public class IndexedObjectWithMode extends IndexedObject {

  public IndexedObjectWithMode() {
    super();
  }  
  
  protected IndexedObjectWithMode(IndexedObjectWithMode objClone, CopyContext copyinfo) {
    super(objClone, copyinfo);
  }
  
  protected final Mutable createInstance(CopyContext copyinfo){
     IndexedObjectWithMode newClone = (IndexedObjectWithMode)createBaseInstance(copyinfo);
     newClone.applyMode(this, copyinfo, CopyMode.forNew());
     return newClone;
  }
  
  protected Mutable createBaseInstance(CopyContext copyinfo){
    return super.createInstance(copyinfo);
  }

  protected final void onCopy(SharedConst from, CopyContext copyinfo) { 
    // A non-null source gets link mode with this clone as argument. By default that calls
    // onCopyBase on this object and so reaches the empty IndexedObject.onCopy.
    if(from != null)
      ((IndexedObjectWithMode)from).applyMode(this, copyinfo, CopyMode.forLink());
    else
      super.onCopy(null, copyinfo);
  }
  
  private final void onCopyBase(SharedConst from, CopyContext copyinfo, boolean impliedAssignment) { 
    super.onCopy(from, copyinfo); 
  }
  
  protected final void copyFrom(Const constRHS, CopyContext copyinfo) {
    applyMode(constRHS, copyinfo, CopyMode.forCopy());
  }
  
  /** release resources, release parts */  
  protected final void disposeSelf() {
    CopyContext copyinfo = CopyContext.begin();    
    applyMode(this, copyinfo, CopyMode.forDispose());
    copyinfo.end();
  }
  
  protected void applyMode(Const constRHS, CopyContext copyinfo, CopyMode mode){
    IndexedObjectWithMode objClone  = (IndexedObjectWithMode)constRHS;
    if (mode.isCopy()) {
      super.copyFrom(constRHS, copyinfo);
    } else if (mode.isLink()) {
      objClone.onCopyBase(this, copyinfo, true);
    } else if (mode.isDispose()) {
      super.disposeSelf();
    }
  }
  
  private static Class paramTypes[] = {Const.class, CopyContext.class, CopyMode.class}; 
}
