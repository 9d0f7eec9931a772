/*
 * Records, in one packed long, how an object stands toward copying: an index registered in a
 * CopyContext, a slot in an IndexedCollection, or a flag state. It uses that record to find or
 * store the copy of this object made within a context. newInstance, the copy constructor and copy
 * each register the new object with the context through linkCopy, or put it in the collection slot
 * for that context; resolveCopy looks it up the same way later. The legacy accessors map the same
 * long to and from a signed int.
 */
package com.selnotia.util;

/**
 * IndexedObject supports indexedCollection differentiating each copy of the Mutable.
 */
public class IndexedObject extends SharedBase implements SharedIndexed {
  // upper 32 bits: state, lower 32 bits: index
  // top bit clear: index owned by a copy context
  // 0x8000000300000000: unused index, 0x8000000400000000: used index, 0x8000000500000000: new state
  // 0xe0000001xxxxxxxx: copy index, 0xc0000006xxxxxxxx: pending copy
  private long indexState = 0x8000000500000000L;
  /**
   * The collection that holds this object, set by prepareForCopy; its per-context view supplies
   * copies by index.
   */
  private IndexedCollection indexArray;
   
  /** constructor */
  public IndexedObject() {
  }

  /** copy constructor */
  protected IndexedObject(IndexedObject rhs, CopyContext copyinfo) {
    super(rhs, copyinfo);
    if (copyinfo != null) {
      if(rhs.isOwnedState())
      {
        rhs.linkCopy(this, copyinfo);
      }
      else if(rhs.isCopyIndex())
        ((IndexedCollection)rhs.indexArray.forContext(copyinfo)).set(rhs.getCopyIndex(), this);
    }
  }

  private boolean isOwnedState()
  {
    return ((indexState & 0x8000000000000000L) == 0);
  }
 
  /** return the copied obj which already exists in the copyinfo, or me when not registered. */
  public SharedConst resolveCopy(CopyContext copyinfo) {
    if (copyinfo == null) {
      return this;
    } else if(indexArray != null && indexArray.hasContext(copyinfo)) {
      return (SharedConst)((IndexedCollection)indexArray.forContext(copyinfo)).copyElement(indexArray, this, copyinfo); 
    } else if( isOwnedState()) {
      return copyinfo.lookup(indexState,(SharedConst)this);
    } else {
      return this;
    }
  }
  
  /** register the <code>copy</code> to the <code>copyinfo</code> */
  public void linkCopy(SharedConst sc, CopyContext copyinfo) {
    if (copyinfo != null && this != sc &&(copyinfo.contains(indexState)==false)) {
      indexState = copyinfo.register(this, sc);
    } 
  }
  
  //Called when <code>indexState</code> has the index of <code>copy</code> in the copyinfo.
  protected void onCopy(SharedConst copy, CopyContext copyinfo) {     
  }
  
  public final Mutable newInstance(CopyContext copyinfo){
  
    // Registration goes through the context only when the collection does not already track this
    // context; otherwise the clone is stored in the collection's slot.
    boolean copyFirst = (copyinfo != null) && (indexArray == null || !indexArray.hasContext(copyinfo));
    Mutable newMutable;
    // Zero drops the old state and has the top bit clear. A copy constructor reached from
    // createInstance with this object as source therefore sees an owned state and registers the
    // clone itself. The linkCopy below registers only when the context does not already contain
    // indexState.
    if(copyFirst) indexState = 0;
    
    newMutable = createInstance(copyinfo);
    if (copyinfo != null) {
      if (copyFirst) {
        linkCopy((SharedConst) newMutable, copyinfo);
      } else if (isCopyIndex()) {
        ((IndexedCollection) indexArray.forContext(copyinfo)).set(getCopyIndex(), newMutable);
      }
    }
    return newMutable;
  }
  
  protected Mutable createInstance(CopyContext copyinfo){
    return super.newInstance(copyinfo);
  }
  
  public final void copy(Const rhsConst, CopyContext copyinfo) {
    IndexedObject rhs = (IndexedObject) rhsConst;
    if (copyinfo != null && (rhs.indexArray == null || !rhs.indexArray.hasContext(copyinfo))) {
      rhs.linkCopy(this, copyinfo);
    }
    copyFrom(rhsConst, copyinfo);
  }
  
  protected void copyFrom(Const constRHS, CopyContext copyinfo) {
    super.copy(constRHS, copyinfo);
  }

  public final void dispose() {
    disposeSelf();
  }
  
  protected void disposeSelf() {
    super.dispose();
  }
 
  public boolean isIndexedFor(CopyContext copyinfo){
    // With no context, or with a state not owned by one, only the collection can tell whether this
    // object is indexed.
    if (copyinfo == null  || !(isOwnedState())) {
      return indexArray != null && indexArray.hasContext(copyinfo);
    } else {
      return copyinfo.contains(indexState);
    }
  }
  
  public int getIndexBits() {
    return (int) indexState;
  }
  
  public final boolean isUsedIndexFlag() {
    return indexState == 0x8000000400000000L;
  }

  /**
   * Only moves unused to used; any other state, including new, is left unchanged.
   */
  public void setUsedIndexFlag(){
    if(indexState == 0x8000000300000000L) {
      indexState = 0x8000000400000000L;
    }
  }
  
  public final boolean isUnusedIndexFlag() {
    return indexState == 0x8000000300000000L;
  }

  public void setUnusedIndexFlag(){
    indexState = 0x8000000300000000L;
  }
  
  public final boolean isNewState() {
    return indexState == 0x8000000500000000L;
  }

  public void setNewState(){
    indexState = 0x8000000500000000L;
  }
  
  public boolean isCopyIndex() {
    return (indexState & 0xffffffff00000000L) == 0xe000000100000000L;
  }
  
  public int getCopyIndex() {
    return (int) indexState;
  }

  /**
   * The index keeps only its 32 bits under the copy-index marker: index 5 gives 0xe000000100000005
   * and getCopyIndex returns 5, and -1 reads back as -1. The context is not used.
   */
  public void setCopyIndex(int index, CopyContext copyinfo){
    indexState = 0xe000000100000000L | (0xffffffffL & index );   	
  }
  
  public void setCopyIndex(int index, Const copy, CopyContext copyinfo){
    setCopyIndex(index, copyinfo);
    onCopy((SharedConst) copy, copyinfo);
  }
  
  private void assignState(IndexedCollection indexarray, long indexstate, CopyContext copyinfo) {
    this.indexState = indexstate;
    this.indexArray = indexarray;
  }
  
  public final void prepareForCopy(IndexedCollection indexarray, CopyContext copyinfo){
    assignState(indexarray, 0x8000000300000000L, copyinfo);    
  }

  public final void prepareForCopy(IndexedCollection indexarray, int index, CopyContext copyinfo){
    assignState(indexarray, 0xe000000100000000L | (0xffffffffL & index), copyinfo);   	
  }

  public boolean isPendingCopy() {
    return (indexState & 0xffffffff00000000L) == 0xc000000600000000L;
  }

  public void setPendingCopy(int index) {
    indexState = 0xc000000600000000L | (0xffffffffL & index );
  }

  /**
   * True when the three top bits are set, as for copy indices and for values stored by
   * setLegacyNewIndex; a pending copy does not count.
   */
  public final boolean hasIndexValue() {
    return (indexState & 0xe000000000000000L) == 0xe000000000000000L;
  }

  public int getLegacyNewIndex() {
    if (isOwnedState()) {
      return -3;
    } else if ((indexState & 0xa000000000000000L) == 0xa000000000000000L) {
      return (int) indexState;
    } else if (indexState == 0x8000000300000000L) {
      return -1;
    } else if (indexState != 0x8000000400000000L) {
      return -3;
    } else
      return -2;
  }

  public void setLegacyNewIndex(int newIndex) {

    // A non-negative index is stored with a zero upper state word, unlike setCopyIndex, so after
    // setLegacyNewIndex(7) isCopyIndex is false while getLegacyNewIndex returns 7.
    if(newIndex >= 0) {
      indexState = 0xe000000000000000L | (0xffffffffL & newIndex );
    } else {
      switch(newIndex) {
      case -3:
        indexState = 0x8000000500000000L;
        break;
      case -2:
        indexState = 0x8000000400000000L;
        break;
      case -1:
        indexState = 0x8000000300000000L;
        break;
      // Other negative values are stored like indices, so -5 becomes 0xe0000000fffffffb and reads
      // back as -5.
      default:
        indexState = 0xe000000000000000L | (0xffffffffL & newIndex );
      }
    }
  }
}
