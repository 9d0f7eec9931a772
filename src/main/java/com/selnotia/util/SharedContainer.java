/*
 * Lets a container create, link, assign and release shared copies by handing itself to
 * SharedHolder's helpers together with the copyOps callback table. Each callback casts the object
 * it receives and calls one protected hook here, such as createInstanceBase, onLinkCopy,
 * copyFromBase, onCopyFrom, disposeBase, hasPendingCopy or createCopy. Subclasses change behaviour
 * by overriding those hooks, while the public entry points stay final. ContainerView forwards the
 * same operations from an inner view object to its enclosing container.
 */
package com.selnotia.util;

/**
 * SharedContainer links copies of itself through the shared callbacks of SharedHolder.
 */

public class SharedContainer extends SharedHolder implements SharedLink
{

  public SharedContainer() {
    super();
  }  

  protected SharedContainer(SharedContainer rhs, CopyContext copyinfo) {
    super(rhs, copyinfo);
    // Passes false as the new-copy flag, whereas linkCopy passes true.
    rhs.applyCopy(this, copyinfo, false);
  }
  
  public final boolean hasSharedCopy(CopyContext copyinfo) {    
    return isBlocked(this, copyinfo, copyOps);
  }

  public SharedConst getCopy(CopyContext copyinfo) {    
    return acquireShared(this, copyinfo, copyOps);
  }

  protected final void applyCopy( SharedConst constRHS, CopyContext copyinfo, boolean newCopy) {   
    // With the default canSkipCopy returning false this never returns early; only a subclass that
    // allows skipping can drop a null link.
    if(constRHS == null && canSkipCopy(copyinfo))
      return;        
    linkShared(this, (Shared)constRHS, copyinfo, newCopy, copyOps);
  }

  public final void linkCopy(SharedConst constRH, CopyContext copyinfo) {    
    applyCopy(constRH, copyinfo, true);
  }
  
  protected void onLinkCopy(SharedConst constRHS, CopyContext copyinfo, boolean newCopy) {
  }  
  
  protected boolean canSkipCopy(CopyContext copyinfo) {
    return false;
  }

  /** return this when the copy can be skipped, otherwise a shared copy. */
  public final Mutable newInstance(CopyContext copyinfo){
    // When skipping applies, the caller gets this same object back rather than a new one.
    return canSkipCopy(copyinfo) ? this : createShared(this, copyinfo, copyOps);
  }
  
  /** 
   * a peer function of newInstance(final CopyContext copyinfo) implemented by subclasses.
   */
  protected Mutable createInstanceBase(CopyContext copyinfo){
    return super.newInstance(copyinfo);
  }
  
  protected final Const _clone(CopyContext copyinfo) {
    // final implementation
    return super._clone(copyinfo);
  }
  
  public final void copy(Const constRHS, CopyContext copyinfo) {
    SharedContainer rhs = (SharedContainer)constRHS;
    // The source decides whether skipping applies, and propagateLink receives it in both the first
    // and the third position.
    if (!rhs.canSkipCopy( copyinfo)) {
      propagateLink(rhs, this, rhs, copyinfo, copyOps);
    }
  }
  
  public final void dispose() {
    releaseShared(this, copyOps);
  }

  protected void onCopyFrom(Const rhs, CopyContext copyinfo) {
  }

  protected void copyFromBase(Const rhs, CopyContext copyinfo) {
    super.copy(rhs, copyinfo);
  }

  protected void disposeBase() {
    super.dispose();
  }

  protected boolean hasPendingCopy(CopyContext copyinfo) {
    return false;
  }

  protected Shared createCopy(CopyContext copyinfo){
    return null;
  }
  
  public SharedConst getEmptyConst()
  {
    return null;
  }
  
  /**
   * Each method forwards to the enclosing container and passes results through adapt, so callers
   * keep working with views; a view's base is the SharedContainer instance it was created in.
   */
  public abstract class ContainerView extends MutableConst.MutableView implements SharedLink {
    
    private SharedContainer getBase() {
      return SharedContainer.this;
    }
    
    public SharedConst resolveShared(SharedConst elem, CopyContext copyinfo) {
      return (ContainerView)adapt(getBase().resolveShared(elem, copyinfo));
    }

    public SharedConst getEmptyConst(){
      return null;
    }
    
    public boolean hasSharedCopy(CopyContext copyinfo) {      
      return getBase().hasSharedCopy(copyinfo);
    }
    
    public SharedConst getCopy(CopyContext copyinfo) {
      return (ContainerView)adapt(getBase().getCopy(copyinfo));
    }

    public void linkCopy(SharedConst from, CopyContext copyinfo) {
      // A null source stays null instead of being unwrapped.
      getBase().linkCopy(from != null ? ((ContainerView)from).getBase() : null, copyinfo);
    }

    protected ContainerView() {
      super();
    }
  }
  
  private static SharedHolder.SharedCallbacks copyOps = new SharedHolder.SharedCallbacks() {

    public void onLink(SharedConst to, Shared from, CopyContext copyinfo, boolean impliedAssignment) {
      ((SharedContainer)to).onLinkCopy(from, copyinfo, impliedAssignment);
    }

    public Mutable createMutable(SharedConst rhs, CopyContext copyinfo) {
      return ((SharedContainer)rhs).createInstanceBase(copyinfo);
    }

    // The hook runs on the second argument, with the first as its source.
    public void onAssign(Const constRHS, Shared rhs, CopyContext copyinfo) {
      ((SharedContainer)rhs).copyFromBase(constRHS, copyinfo);
    }

    public void onRelease(SharedConst rhs) {
      ((SharedContainer)rhs).disposeBase();
    }

    public void onCopyShared(Const lhs, Shared rhs, CopyContext copyinfo) {
      ((SharedContainer)rhs).onCopyFrom(lhs, copyinfo);
    }

    // Sharing is allowed only where the subclass reports a pending copy, which the default hook
    // never does.
    public boolean canShare(SharedConst rhs, CopyContext copyinfo) {
      return ((SharedContainer)rhs).hasPendingCopy(copyinfo);
    }

    public Shared fetchShared(SharedConst rhs, CopyContext copyinfo) {
      return ((SharedContainer)rhs).createCopy(copyinfo);
    }
  };
  
  public final SharedConst resolveShared(SharedConst copy, CopyContext copyinfo) {
    return acquireFrom( this, copy, copyinfo, copyOps);
  }
}
