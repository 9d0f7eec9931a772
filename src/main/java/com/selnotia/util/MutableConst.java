/*
 * Implements the copy protocol: clone calls _clone, which asks newInstance for a blank object and
 * then has that object copy this one. The base newInstance throws, so any subclass that can be
 * cloned overrides it. MutableView forwards an adapter's Mutable calls to its enclosing object.
 */
package com.selnotia.util;

/**
 * MutableConst serves as the base class for creating classes
 * that support copying.
 */
public class MutableConst extends ConstBase implements Const, Mutable
{
 protected abstract class MutableView extends ConstAdapter implements Mutable
 {
  private MutableConst owner()
  {
   return MutableConst.this;
  }

  public void clear()
  {
   MutableConst.this.clear();
  }

  public Mutable newInstance(CopyContext ctx)
  {
   return (Mutable) adapt(MutableConst.this.newInstance(ctx));
  }

  public void copy(Const that, CopyContext ctx)
  {
   // Copying a view copies the objects the views wrap; a null source stays null.
   MutableConst.this.copy(that != null ? ((MutableView) that).owner() : null, ctx);
  }

  public void shrink()
  {
   MutableConst.this.shrink();
  }
 }

 public MutableConst()
 {
 }

 protected MutableConst(MutableConst that, CopyContext ctx)
 {
 }

 public void clear()
 {
 }

 public void copy(Const _that, CopyContext ctx)
 {
 }

 protected Const _clone(CopyContext ctx)
 {
  Mutable newElement = newInstance(ctx);
  newElement.copy(this, ctx);
  return newElement;
 }

 @Override
 public final Const clone(CopyContext ctx)
 {
  return _clone(ctx);
 }

 public Mutable newInstance(CopyContext ctx)
 {
  throw new UnsupportedOperationException();
 }

 public void shrink()
 {
 }

 static Class[] contextArgs = { CopyContext.class };
 static Class[] constContextArgs = { Const.class, CopyContext.class };
 static Class[] contextOnlyArgs = { CopyContext.class };
}
