/*
 * Holds an array of Indexed elements in a fixed order so that an element can be referred to by its
 * position. Lookup reuses an equal entry or a null slot before it appends. Copying runs through a
 * SharedHolder: linkShared, newInstance, assignFrom and dispose hand the holder a CopyCallbacks
 * instance, which forwards back to protected methods of the host collection. When a collection is
 * first linked in a new copy generation, its non-null elements are told to prepareForCopy, unless
 * hasContext reports the context. After that, copyElement and copyIndexed map source elements to
 * positions in the target through each element's copy index. The renumber and mark methods set
 * legacy new indexes or unused flags, which removeUnusedFrom and hasUnusedFrom then act on.
 */
package com.selnotia.util;

/**
 * Collection of items with a fixed-ordering index for reference lookup.
 * Similar to a List, but no allowance for insertion.
 */
public class IndexedCollection extends ObjectArray implements Shared, Indexing
{
 @SuppressWarnings({"PointlessBooleanExpression", "ConstantConditions"})
 private static class CopyCallbacks extends SharedHolder.SharedCallbacks
 {
  // Passed to onCopyShared and copyEntriesBase as their copy argument; it is fixed for each
  // instance, which is why two instances exist.
  private boolean flagValue;

  public void onLink(SharedConst host, Shared source, CopyContext ctx, boolean copy)
  {
   ((IndexedCollection) host).applyLink(source, ctx, copy);
  }

  public Mutable createMutable(SharedConst host, CopyContext ctx)
  {
   return ((IndexedCollection) host).createCopy(ctx);
  }

  public void onCopyShared(Const host, Shared source, CopyContext ctx)
  {
   ((IndexedCollection) source).onCopyShared(host, ctx, flagValue);
  }

  public void onAssign(Const host, Shared source, CopyContext ctx)
  {
   ((IndexedCollection) source).copyEntriesBase(host, ctx, flagValue);
  }

  public void onRelease(SharedConst host)
  {
   ((IndexedCollection) host).disposeBase();
  }

  public boolean canShare(SharedConst host, CopyContext ctx)
  {
   return ((IndexedCollection) host).canShare(ctx);
  }

  public Shared fetchShared(SharedConst host, CopyContext ctx)
  {
   return ((IndexedCollection) host).fetchShared(ctx);
  }

  CopyCallbacks(boolean flag)
  {
   flagValue = flag;
  }
 }

 public interface Options extends ObjectArray.ArrayStrategy
 {
 }

 /**
  * Two shared instances, one per copy mode, chosen in assignFrom.
  */
 private static CopyCallbacks flagTrue = new CopyCallbacks(true);
 private static CopyCallbacks flagFalse = new CopyCallbacks(false);

 protected Indexed[] indexed;
 private int copyMark;
 private SharedHolder copyState;

 {
  copyState = new SharedHolder();
 }

 protected IndexedCollection(IndexedCollection that, CopyContext context)
 {
  super(that, context);
  that.linkShared(this, context, false);
 }

 public final boolean hasContext(CopyContext ctx)
 {
  return copyState.isBlocked(this, ctx, flagTrue);
 }

 public SharedConst forContext(CopyContext ctx)
 {
  return copyState.acquireShared(this, ctx, flagTrue);
 }

 public final void linkShared(SharedConst that, CopyContext context)
 {
  linkShared(that, context, true);
 }

 @SuppressWarnings({"PointlessBooleanExpression", "ConstantConditions"})
 public final void linkShared(SharedConst that, CopyContext context, boolean copy)
 {
  IndexedCollection source = (IndexedCollection) that;

  // copyMark remembers the last generation seen, so elements are prepared once per generation
  // rather than on every link; a null context skips the preparation altogether.
  if (context != null && this.copyMark != context.getGeneration())
  {
   if (that != this && !hasContext(context))
    prepareAll(context);

   this.copyMark = context.getGeneration();
  }

  copyState.linkShared(this, source, context, copy, flagTrue);
 }

 protected void applyLink(SharedConst source, CopyContext ctx, boolean copy)
 {

 }

 protected boolean skipsCopy(CopyContext ctx)
 {
  return false;
 }

 @Override
 @SuppressWarnings({"PointlessBooleanExpression", "ConstantConditions"})
 public final Mutable newInstance(CopyContext context)
 {
  // A subclass returning true from skipsCopy makes newInstance hand back this same object, and
  // assignFrom then does nothing.
  return skipsCopy(context) ? this
    : copyState.createShared(this, context, flagTrue);
 }

 protected final Const _clone(CopyContext context)
 {
  return super._clone(context);
 }

 @Override
 @SuppressWarnings({"PointlessBooleanExpression", "ConstantConditions"})
 protected final void assignFrom(Const that, CopyContext context, boolean copy)
 {
  IndexedCollection source = (IndexedCollection) that;

  if (!source.skipsCopy(context))
   copyState.propagateLink(source, this, source.copyState, context, copy ? flagTrue : flagFalse);
 }

 @SuppressWarnings({"PointlessBooleanExpression", "ConstantConditions"})
 public final void dispose()
 {
  copyState.releaseShared(this, flagTrue);
 }

 /**
  * The source links this collection before the superclass copies the entries.
  */
 public void copyFrom(Const that, CopyContext ctx)
 {
  ((IndexedCollection) that).linkShared(this, ctx);
  super.copyFrom(that, ctx);
 }

 @Override
 protected void setArray(Object[] newArray)
 {
  super.setArray(newArray);
  // indexed aliases the same array the superclass holds, so the cast needs the runtime array type
  // to be Indexed[] or a subtype of it.
  indexed = (Indexed[]) newArray;
 }

 protected Mutable createCopy(CopyContext ctx)
 {
  return newCollection(ctx);
 }

 /** the collection a copy of this one is made into; subclasses give one of their own type */
 protected Mutable newCollection(CopyContext ctx)
 {
  return new IndexedCollection(this, ctx);
 }

 /** orders two elements for sort(): negative when <code>a</code> goes first */
 protected int compareItems(Const a, Const b, CollateInfo collateInfo)
 {
  return a.compare(b, collateInfo);
 }

 /** sorts the elements in place by compareItems, keeping the order of elements it takes as equal */
 public void sort(CollateInfo collateInfo)
 {
  // Each item shifts left past the elements that compare strictly greater. Example: [3, 1, 2]
  // becomes [1, 3, 2], then [1, 2, 3].
  for (int i = 1; i < count(); i++)
  {
   Object item = get(i);
   int j = i;
   for (; j > 0 && compareItems((Const) get(j - 1), (Const) item, collateInfo) > 0; j--)
    setUnchecked(j, get(j - 1));
   setUnchecked(j, item);
  }
 }

 protected void onCopyShared(Const that, CopyContext ctx, boolean copy)
 {
  // stub for subclass use
 }

 protected void copyEntriesBase(Const that, CopyContext ctx, boolean copy)
 {
  super.assignFrom(that, ctx, copy);
 }

 protected void disposeBase()
 {
  super.dispose();
 }

 protected void resetElement(Const element)
 {
  (((Indexed) element)).prepareForCopy(null, null);
 }

 protected boolean canShare(CopyContext context)
 {
  return false;
 }

 protected Shared fetchShared(CopyContext context)
 {
  return null;
 }

 public void removeUnusedFrom(int startIndex)
 {
  // Compacts from startIndex, keeping order and dropping null entries and entries flagged unused.
  // Each slot read is nulled first, so the tail is left empty. Example: start 1 on [a, b(unused),
  // null, c] gives [a, c, null, null].
  int dest = startIndex;
  int src = startIndex;

  for (int size = size(); src < size; src++)
  {
   Indexed formatFlags = indexed[src];
   indexed[src] = null;

   if (formatFlags != null && !formatFlags.isUnusedIndexFlag())
    indexed[dest++] = formatFlags;
  }

  shrink();
 }

 public Mutable copyElement(IndexedCollection srcParent, Indexed srcElement, CopyContext ctx)
 {
  // An element already given a copy index in this copy resolves straight to the stored entry, so
  // an element reached twice is copied only once.
  if (srcElement.isCopyIndex())
   return indexed[srcElement.getCopyIndex()];
  else
   return copyIndexed(srcElement, ctx);
 }

 public IndexedCollection(Class type, int initialSize)
 {
  super(type, initialSize);
 }

 public IndexedCollection(Class type, int initialSize, Options options)
 {
  super(type, initialSize, options);
 }

 public IndexedCollection(Class type, Options options)
 {
  super(type, options);
 }

 public IndexedCollection(Class type)
 {
  super(type);
 }

 public Mutable copyIndexed(Indexed srcElement, CopyContext ctx)
 {
  int j = size();
  Indexed thisElement = srcElement;

  // Scans from the end for an entry equal under the copy context; on a hit the source element
  // records that position and the existing entry is reused.
  while (--j >= 0)
  {
   Indexed thatElement = indexed[j];

   if (thatElement != null && thatElement.equals(srcElement, ctx))
   {
    thisElement.setCopyIndex(j, thatElement, ctx);
    return thatElement;
   }
  }

  // Otherwise a slot is appended, its index is recorded on the source element before cloning, and
  // the clone is stored there.
  j = append(null);
  thisElement.setCopyIndex(j, ctx);
  return indexed[j] = (Indexed) thisElement.clone(ctx);
 }

 public int indexOf(Indexed activeElement)
 {
  int j = size();
  int firstVoid = -1;

  // Scanning downward, firstVoid ends at the lowest null slot; matches here use equals without a
  // context, unlike copyIndexed. Example: on [a, null, b, null] with no match, the element goes
  // into slot 1; with no null slot it is appended.
  while (--j >= 0)
  {
   Indexed stored = indexed[j];

   if (isNullEntry(stored))
    firstVoid = j;
   else if (stored.equals(activeElement))
    return j;
  }

  if (firstVoid == -1)
   j = append(activeElement);
  else
   (indexed[j = firstVoid]) = activeElement;

  return j;
 }

 public Mutable put(Indexed activeElement)
 {
  // indexOf may grow the array, so the index is taken before the array is read.
  int i = indexOf(activeElement);
  return indexed[i];
 }


 public boolean hasUnusedFrom(int mark)
 {
  // renumberLegacy returns how many entries would remain after compaction, so a value below size()
  // means at least one null or unused entry from mark on.
  int highest = renumberLegacy(mark);
  return highest < size();
 }

 protected void prepareAll(CopyContext ctx)
 {
  prepareRange(0, size(), ctx);
 }

 private void prepareRange(int startIndex, int endIndex, CopyContext ctx)
 {
  for (int j = startIndex; j < endIndex; j++)
  {
   Indexed formatFlags = indexed[j];

   if (formatFlags != null)
    formatFlags.prepareForCopy(this, ctx);
  }
 }

 public void markUnusedFrom(int start)
 {
  // Entries before start keep their own index, and the rest are flagged unused.
  renumberRange(0, start);
  markUnused(start, size());
 }

 public void clearAll()
 {
  renumberRange(0, size());
 }

 public void clearCopy()
 {
  markUnused(0, size());
 }

 /**
  * Every slot below minIndex must be non-null, because those entries are numbered without a check.
  * From minIndex on, kept entries get consecutive numbers that match where removeUnusedFrom would
  * move them. Example: minIndex 2 on [a, b, c(unused), d] numbers a 0, b 1 and d 2, and returns 3.
  */
 public int renumberLegacy(int minIndex)
 {
  int fillIndex = minIndex;
  int j = 0;

  for (; j < minIndex; j++)
   indexed[j].setLegacyNewIndex(j);

  for (int size = size(); j < size; j++)
  {
   Indexed formatFlags = indexed[j];

   if (formatFlags != null && !formatFlags.isUnusedIndexFlag())
    formatFlags.setLegacyNewIndex(fillIndex++);
  }

  return fillIndex;
 }

 protected boolean isNullEntry(Mutable stored)
 {
  return stored == null;
 }

 private void markUnused(int startIndex, int endIndex)
 {
  for (int j = startIndex; j < endIndex; j++)
  {
   Indexed formatFlags = indexed[j];

   if (formatFlags != null)
    formatFlags.setUnusedIndexFlag();
  }
 }

 private void renumberRange(int startIndex, int endIndex)
 {
  for (int j = startIndex; j < endIndex; j++)
  {
   Indexed formatFlags = indexed[j];

   if (formatFlags != null)
    formatFlags.setLegacyNewIndex(j);
  }
 }

 /**
  * The first 82 positions keep their own index, skipping nulls. Later entries are numbered from j
  * + 82, and only when they are not default, which needs them to be NumFormat. Example: with size
  * 85 and non-default entries at 82 and 84, those get 164 and 165, while a default entry at 83
  * gets none.
  */
 public void renumberFixed()
 {
  int j = 0;

  int size = size();

  for (; j < 82; j++)
  {
   Indexed formatFlags = j < size ? indexed[j] : null;

   if (formatFlags != null)
    formatFlags.setLegacyNewIndex(j);
  }

  int variableIndex = j + 82;

  for (; j < size; j++)
  {
   Indexed formatFlags = indexed[j];

   if (formatFlags != null && !((NumFormat) formatFlags).isDefault())
    formatFlags.setLegacyNewIndex(variableIndex++);
  }
 }

 public void ensureCapacity(int capacity, boolean globalLimit)
 {
  super.ensureCapacity(capacity, globalLimit);
 }

 public String toString()
 {
  return super.toString();
 }
}
