/*
 * Funnels the shared-copy hooks that SharedContainer's callbacks invoke through one overridable
 * applyMode call tagged with a CopyMode, so a subclass can intercept creating, linking, assigning,
 * copying and disposing in one place. The default applyMode forwards copy, link and dispose to
 * SharedContainer and does nothing for new and assign. Linking bounces between the two objects:
 * onLinkCopy applies link mode on the other object, and that object's applyMode calls back
 * onLinkBase on this one.
 */
package com.selnotia.util;

/**
 * a container that supports <code>CopyMode</code>.
 */
public  class FlaggedContainer extends SharedContainer{
  
  public FlaggedContainer() {
    super();
  }  
  
  protected FlaggedContainer(FlaggedContainer objClone, CopyContext copyinfo) {
    super(objClone,copyinfo);
  }
  
  protected final Mutable createInstanceBase(CopyContext copyinfo){
    FlaggedContainer newClone = (FlaggedContainer)createBaseInstance(copyinfo);
    // The new-mode call runs on the clone with the source as argument, and by default it changes
    // nothing.
    newClone.applyMode(this, copyinfo ,CopyMode.forNew());
    return newClone;
  }
  
  protected Mutable createBaseInstance(CopyContext copyinfo){
    return super.createInstanceBase(copyinfo);
  }
  
  protected final void onLinkCopy(SharedConst constCurrent, CopyContext copyinfo, boolean impliedAssignment) {
    if(impliedAssignment && constCurrent != null) {
      ((FlaggedContainer)constCurrent).applyMode(this,copyinfo, CopyMode.forLink());
    } else
      super.onLinkCopy(constCurrent,copyinfo, impliedAssignment);
  }
  
  private final void onLinkBase(SharedConst constCurrent, CopyContext copyinfo, boolean impliedAssignment) {
    super.onLinkCopy(constCurrent,copyinfo, impliedAssignment);
  }
  
  protected final void onCopyFrom(Const constRHS, CopyContext copyinfo){
    applyMode(constRHS, copyinfo, CopyMode.forAssign());
  }
  
  protected final void copyFromBase(Const constRHS, CopyContext copyinfo){
    applyMode(constRHS, copyinfo, CopyMode.forCopy());
  }
  
  /** release resources, release parts */
  protected final void disposeBase() {
    CopyContext copyinfo = CopyContext.begin();
    applyMode(this, copyinfo, CopyMode.forDispose());     
    copyinfo.end();
  }
  
  /**
   * Assign and new modes fall through with no action, so onCopyFrom is a no-op unless a subclass
   * overrides this.
   */
  protected void applyMode(Const constRHS, CopyContext copyinfo, CopyMode mode){
    FlaggedContainer objClone  = (FlaggedContainer)constRHS;
    if (mode.isCopy()) {
      super.copyFromBase(constRHS,copyinfo);
    } else  if (mode.isLink()) {
      objClone.onLinkBase(this,copyinfo, true);
    } else if (mode.isDispose()) {
      super.disposeBase();
    } //else if assign, not set 
  }
  
  private static Class paramTypes[] = {Const.class, CopyContext.class, CopyMode.class}; 
}
