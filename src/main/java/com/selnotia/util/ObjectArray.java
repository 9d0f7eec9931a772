package com.selnotia.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Growable array whose logical size is kept apart from its capacity (elements.length). The backing
 * array is always created by reflection with the element class, so getElements() can be cast to
 * that array type.
 */
public class ObjectArray extends MutableConst implements ElementContainer {
    /**
     * Per-element-class behavior for growth and copying during assignFrom.
     */
    public interface ArrayStrategy {
        ArrayStrategy copyStrategy();
        int growCapacity(int nIncoming, int nOutgoing, CopyContext copyinfo);
        void assignElements(Object[] other, Object[] dest, int copyIncoming, ObjectArray thisOugoing, int copyThisOutgoing, CopyContext copyinfo);
        void copyElements(Object[] other, Object[] dest, int copyIncoming, ObjectArray thisOugoing, int copyThisOutgoing, CopyContext copyinfo);
    }
    /**
     * Stateless, so copyStrategy() can return the same instance. It has no shallow assign: copy()
     * with this strategy throws UnsupportedOperationException.
     */
    static public class DefaultArrayStrategy implements ArrayStrategy {
        private static Class[] emptyClasses = new Class[0];

        public ArrayStrategy copyStrategy() {
            return this;
        }
        /**
         * The destination needs exactly as many slots as the source has items.
         */
        public int growCapacity(int nIncoming, int nOutgoing, CopyContext copyinfo) {
            return nIncoming;
        }
        public void assignElements(Object[] other, Object[] target, int copyIncoming, ObjectArray thisOutgoing, int copyThisOutgoing, CopyContext copyinfo) {
            throw new UnsupportedOperationException();
        }
        public void copyElements(Object[] other, Object[] target, int copyIncoming, ObjectArray thisOutgoing, int copyThisOutgoing, CopyContext copyinfo) {
            System.arraycopy(other, 0, target, 0, copyIncoming);
        }
    }
    /**
     * Each thread keeps its own map, seeded from the shared one on first use, so cached hits need
     * no locking. Misses are resolved under the shared instance's lock and stored in both maps.
     */
    private static class StrategyCache {
        static StrategyCache sharedInstance = new StrategyCache();
        static LockingFactory sharedFactory = new LockingFactory() {
            @Override
            protected synchronized Object create(LockingContext lockinfo) {
                return new StrategyCache(sharedInstance);
            }
        };
        static ThreadLocal threadCache = new ThreadLocal() {
            @Override
            protected synchronized Object initialValue() {
                return new StrategyCache(sharedInstance);
            }
        };
        final HashMap strategyMap = new HashMap();
        private final DefaultArrayStrategy defaultStrategy;

        /**
         * A null class gets the default strategy. Otherwise the class's own public static
         * s_arrayStrategy field wins; failing that, the superclass and interface strategies are
         * resolved recursively and the most specific one is kept.
         */
        ArrayStrategy findStrategy(Class clazz) {
            if (clazz == null)
                return defaultStrategy;
            try {
                Object strategyObj = strategyMap.get(clazz);
                if (strategyObj == null) {
                    // findStrategy recurses while holding this lock; Java monitors are reentrant,
                    // so this does not deadlock.
                    synchronized (sharedInstance) {
                        if (this != sharedInstance)
                            strategyObj = sharedInstance.strategyMap.get(clazz);
                        if (strategyObj == null) {
                            Field[] fields = clazz.getFields();
                            for (int i = 0; i < fields.length && strategyObj == null; ++i) {
                                Field field = fields[i];
                                // Only a field declared by clazz itself counts; an inherited one
                                // is found later through the superclass lookup.
                                if (field.getName().equals("s_arrayStrategy") && field.getDeclaringClass() == clazz) {
                                    strategyObj = field.get(null);
                                }
                            }
                            if (strategyObj == null) {
                                ArrayStrategy result = null;
                                Class interfaceClazz = null;
                                Class[] ifaces = clazz.getInterfaces();
                                // j == ifaces.length stands for the superclass, so it is checked
                                // first, then the interfaces in reverse declaration order.
                                for (int j = ifaces.length; j >= 0; --j) {
                                    final Class ifaceOrSuper = j >= ifaces.length ? clazz.getSuperclass() : ifaces[j];
                                    if (ifaceOrSuper != null) {
                                        ArrayStrategy ifaceStrategy = findStrategy(ifaceOrSuper);
                                        if (ifaceStrategy != defaultStrategy) {
                                            // The class that declares the strategy class ranks
                                            // candidates, so strategy classes must be nested
                                            // member classes; a top-level one gives null here.
                                            Class ifaceStartedFrom = ifaceStrategy.getClass().getDeclaringClass();
                                            // Keeps the candidate from the more derived declaring
                                            // class; two unrelated declaring classes are
                                            // ambiguous.
                                            if (result == null || interfaceClazz.isAssignableFrom(ifaceStartedFrom)) {
                                                result = ifaceStrategy;
                                                interfaceClazz = ifaceStartedFrom;
                                            }
                                            else if (!ifaceStartedFrom.isAssignableFrom(interfaceClazz)) {
                                                throw new InstantiationException("Ambiguous Strategy implementations for " + clazz.getName()
                                                + "  (Inherits from both " + ifaceStartedFrom.getName() + " and "
                                                + interfaceClazz.getName() + ")");
                                            }
                                        }
                                    }
                                }
                                // Classes without any strategy are cached with the default, so
                                // reflection runs once per class.
                                strategyObj = result == null ? defaultStrategy : result;
                            }
                            sharedInstance.strategyMap.put(clazz, strategyObj);
                        }
                        strategyMap.put(clazz, strategyObj);
                    }
                }
                return (ArrayStrategy) strategyObj;
            }
            catch (InstantiationException instEx) {
                throw new UndeclaredThrowableException(instEx);
            }
            catch (IllegalAccessException accEx) {
                throw new UndeclaredThrowableException(accEx);
            }
        }
        StrategyCache() {
            defaultStrategy = new DefaultArrayStrategy();
        }
        StrategyCache(StrategyCache other) {
            synchronized (other) {
                strategyMap.putAll(other.strategyMap);
            }
            defaultStrategy = other.defaultStrategy;
        }
    }

    private final ArrayStrategy arrayStrategy;

    /**
    * array of Objects
    */
    protected Object[] elements;
    /**
    *  number of units in use
    */
    private int size;

    public ObjectArray(Class elementClazz) {
        this(elementClazz, strategyFor(elementClazz));
    }
    public ObjectArray(ObjectArray srcArray, CopyContext copyinfo) {
        super(srcArray, copyinfo);
        // Each array gets its own strategy copy, which allows stateful strategies.
        arrayStrategy = srcArray.arrayStrategy.copyStrategy();
        // Starts empty with the source's component type; no elements are copied here.
        initialize(srcArray.elements.getClass().getComponentType(), 0);
    }
    public ObjectArray(Class elementClazz, int nCapacity) {
                this(elementClazz,nCapacity,false);
        }
    public ObjectArray(Class elementClazz, int nCapacity, boolean setSizeToCapacity) {
        this(elementClazz, nCapacity, strategyFor(elementClazz), setSizeToCapacity);
    }
    public ObjectArray(Class elementClazz, ArrayStrategy strategy) {
        this(elementClazz, 0, strategy);
    }
    public ObjectArray(Class elementClazz, int nCapacity, ArrayStrategy strategy) {
        this(elementClazz, nCapacity, strategy, false);
    }
    /**
     * With setSizeToCapacity the array starts with nCapacity null items.
     */
    public ObjectArray(Class elementClazz, int nCapacity, ArrayStrategy strategy, boolean setSizeToCapacity) {
        arrayStrategy = strategy.copyStrategy();
        // From an empty start, a positive nInitial below 4 rounds up to 4: nInitial 2 gives
        // capacity 4, nInitial 10 gives 10, and 0 gives 0.
        initialize(elementClazz, nCapacity);
        setSize(setSizeToCapacity ? nCapacity : 0);
    }

    private static ArrayStrategy strategyFor(Class clazz) {
        return ((StrategyCache) StrategyCache.threadCache.get()).findStrategy(clazz);
    }

    protected final ArrayStrategy getArrayStrategy() {
        return arrayStrategy;
    }

    /**
     * Returns the backing array itself, which can be longer than size().
     */
    public Object[] getElements() {
        return elements;
    }

    public Object[] copyElements() {
        Object[] copy = (Object[]) Array.newInstance(elements.getClass().getComponentType(), size);
        System.arraycopy(this.elements, 0, copy, 0, size);
        return copy;
    }

    /**
    * append an element to the end of this array, resizing
    * if necessry.
    * @param obj object to add
    * @return index of added object
    */
    public int append(Object obj) {
        int nIndex = size;
        // ensureCapacity also sets the size to size + 1.
        setSize(size + 1, false);
        elements[nIndex] = obj;
        return nIndex;
    }

    public boolean isFixedSize() {
        return false;
    }

    /**
    * Insert an objet into this array, shifting the right-hand portion of the list.
    * @param obj object to insert
    * @param n index at which to insert the object
    *
    */
    public void insertAt(Object obj, int n) {
        // If n is past the end, the size becomes n + 1 and the skipped slots stay null.
        insertGap(n, 1);
        elements[n] = obj;
    }

    /**
    * null an element at a given index.
    *
    * @param nIndex index in this array at which to set address to null
    */
    public void nullAt(int nIndex) {
        // Indexes at or past the size are ignored.
        if (nIndex < size)
            elements[nIndex] = null;
    }

    public void fillNulls(int nIndex, int length){
        // Clamped to capacity, not to size.
        int start = Math.min(nIndex, elements.length);
        int end = Math.min(start + length, elements.length);
        Arrays.fill(elements, start, end, null);
    }

    /**
    * empty this array and release all of the elements
    */
    @Override
    public void clear() {
        setSize(0);
        // Replaces the backing array with an empty one of the same component type; resetElements
        // keeps it instead.
        if (elements.length > 0)
            setArray(newArray(0));
    }
    /**
     * Clears out the elements of the array, and resets the array size to
     * zero. Unlike clear(), this keeps the current array.
     */
    public void resetElements(){
        if (elements != null) {
            Arrays.fill(elements, null);
        }
        setSize(0);
    }

    @Override
    public Mutable newInstance(CopyContext copyinfo) {
        // The new array gets the strategy looked up for the component class, not this array's
        // strategy.
        return new ObjectArray(getComponentClass());
    }
    public void assignUnsupported(Const other, CopyContext copyinfo) {
        throw new UnsupportedOperationException();
    }

    public boolean containsIdentical(Object obj) {
        for (int i = 0; i < size; ++i) {
            if (obj == elements[i]) {
                    return true;
            }
        }
        return false;
    }

    protected void assignFrom(Const other, CopyContext copyinfo, boolean shallow) {
        ObjectArray table = (ObjectArray) other;
        if (table.size == 0)
            clear();
        else {
            // ensureCapacity also sets the size to the strategy's result. With the default
            // strategy the size then equals table.size, and table.size is the count passed on.
            setSize(arrayStrategy.growCapacity(table.size, size, copyinfo), false);
            if (shallow)
                arrayStrategy.assignElements(table.elements, elements, (size <= table.size) ? size : table.size, this, size, copyinfo);
            else
                arrayStrategy.copyElements(table.elements, elements, (size <= table.size) ? size : table.size, this, size, copyinfo);
        }
    }

    @Override
    final public void copy(Const other, CopyContext copyinfo) {
        assignFrom(other, copyinfo, true);
    }
    public void copyFrom(Const other, CopyContext copyinfo) {
        assignFrom(other, copyinfo, false);
    }
    final public Const copy(CopyContext copyinfo) {
        ObjectArray table = this;
        ObjectArray copy = (ObjectArray) table.newInstance(copyinfo);
        copy.copyFrom(table, copyinfo);
        return copy;
    }

    public void replaceFrom(Const other, CopyContext copyinfo) {
        ObjectArray table = (ObjectArray) other;
        // Afterwards size() equals the source length, so the whole source is copied and any
        // extra slots past it were nulled.
        setSize(table.size(), false);
        System.arraycopy(table.elements,0,elements,0,size());
    }

    final public Const duplicateReplacing(CopyContext copyinfo) {
        ObjectArray table = this;
        ObjectArray copy = (ObjectArray) table.newInstance(copyinfo);
        copy.replaceFrom(table, copyinfo);
        return copy;
    }

    /**
    * remove a range of elements, shifting the following elements down
    *
    * @param start index of the first element to remove
    * @param length number of elements to remove
    */
    public void removeRange(int start, int length) {
        // No bounds check: start + length must not exceed size. Size 10, removeRange(2, 3): items
        // 5..9 move to 2..6, slots 7..9 become null, size becomes 7.
        int nFill = size - length;
        int i;

        for (i = start + length; i < size; ++i)
            elements[i - length] = elements[i];
        for (; nFill < size; ++nFill)
            elements[nFill] = null;
        this.setSize(size - length);
    }
    /**
    * @param obj object to check for
    * @return index of object in this array or -1 if not in this array
    */
    public int indexOfIdentity(Object obj) {
        // Null is never searched for, even if null slots exist.
        if (obj != null) {
            for (int i = 0; i < size; ++i)
            {
                if (obj == elements[i])
                    return i;
            }
        }
        return -1;
    }
    public Class getComponentClass() {
        return this.elements.getClass().getComponentType();
    }

    /**
     * Skips leading null items.
     *
     * @return the index of the first non-null item, the last index if all
     *         items are null, or -1 if the array is empty
     */
    public int firstNullIndex() {
        // Returns the first non-null index, size - 1 when all items are null, or -1 when empty:
        // [null, null, X] gives 2, [null, null] gives 1. Callers must check that slot to tell
        // these cases apart.
        int nIndex = -1;
        while ((nIndex + 1) < size && elements[++nIndex] == null) {}
        return nIndex;
    }

    public Object get(int nIndex) {
        return (nIndex < size ? elements[nIndex] : null);
    }
    public final Object getUnchecked(int nIndex) {
        return this.elements[nIndex];
    }

    public final int size() {
        return size;
    }
    public final int count() { return size; }
    /**
     * Only grows the size, never shrinks it.
     */
    public void ensureSize(int nMinimum) {
        if (nMinimum > this.size)
            setSize(nMinimum, false);
    }

    public int growthIncrement() {
        // A sixth of the size, kept within 4 to 1024: size 60 gives 10, size 12 gives 4, size
        // 12000 gives 1024.
        return Math.min(1024, Math.max(4, size / 6));
    }

    public void insertGap(int nAt, int gapLength) {
        // Inside the items, the tail shifts right and moveRange extends the size. At or past the
        // end, only the size grows, to nAt + gapLength.
        if (nAt < size)
            moveRange(nAt, nAt + gapLength, size - nAt);
        else
                setSize(nAt + gapLength, false);
    }
    @Override
    public final boolean isEmpty() {
        return this.size == 0;
    }

    public void moveRange(int nSrc, int nDest, int length) {
        // Length is clamped to the items available from nSrc. Moving right grows the size first so
        // the target fits, and afterwards only the vacated part of the source is nulled. Size 5,
        // moveRange(1, 3, 4): size becomes 7, items 1..4 go to 3..6, slots 1 and 2 become null.
        length = Math.max(0, Math.min(length, size - nSrc));
        if (nSrc < nDest)
            this.ensureSize(nDest + length);
        if (nSrc < size)
            System.arraycopy(this.elements, nSrc, this.elements, nDest, length);
        if (nSrc < nDest)
            this.fillNulls(nSrc, Math.min(length, nDest - nSrc));
        else if (nSrc < nDest + length)
            this.fillNulls(nDest + length, nSrc - nDest);
        else
            this.fillNulls(nSrc, length);
    }
    /**
     * The array must not be empty.
     */
    public Object pop() {
        Object toss = elements[--size];
        elements[size] = null;
        return toss;
    }
    /**
    * Initialize the array for the first time
    */
    public void initialize(Class elementClazz, int nInitial) {
        setArray(newArrayOf(elementClazz, computeCapacity(nInitial, false)));
        setSize(0);
    }

    /**
     * Just set the receiver back to empty without regard to previous size
     * and contents. We expect the client to assign its elements.
     */
    public void resetWithCapacity(int nCapacity) {
        // Old items stay in their slots past the new size of 0; the caller is expected to
        // overwrite them.
        setSize(nCapacity, false);
        setSize(0);
    }

    /** Manually adjust our logical size */
    private void setSize(int nSize) {
        this.size = nSize;
        onSizeChanged();
    }

    protected final int computeCapacity(int nMinimum, boolean bKeep){
        // With bKeep the result is exactly nMinimum, which may shrink the array. Without it
        // capacity never shrinks and grows by at least growthIncrement(): capacity 10, size 10,
        // nMinimum 11 gives 14.
        int nMax = nMinimum;
        int nCapacity = this.elements != null ? this.elements.length : 0;

        if (!bKeep) {
            if (nMax > nCapacity) {
                nMax = nCapacity + growthIncrement();
                if (nMax < nMinimum)
                    nMax = nMinimum;
            } else {
                nMax = nCapacity;
            }
        }
        return nMax;
    }

    /** Ensures the capacity while keeping the current logical size */
    public void resizeKeeping(int nMinimum) {
        int nOldLength = size();
        // ensureCapacity overwrites the size with nMinimum, so the old size is put back.
        setSize(Math.max(nMinimum, nOldLength), false);
        setSize(nOldLength);
    }

    public int add(Object obj) {
        return append(obj);
    }

    /**
     * Remove the given object (compared by identity) from this array.
     */
    public void removeElement(Object obj) {
        // The assert runs only with assertions enabled; otherwise an absent object is ignored.
        assert indexOfIdentity(obj) >= 0;
        int nIndex = indexOfIdentity(obj);
        if (nIndex >= 0)
            removeRange(nIndex, 1);
    }

    /** Store an element, growing the array if needed */
    public final void set(int nIndex, Object obj) {
        // Grows the size to nIndex + 1 when needed.
        ensureSize(nIndex + 1);
        elements[nIndex] = obj;
    }

    public final void setUnchecked(int nIndex, Object obj) {
        // Neither size nor capacity changes; the index must be below capacity.
        elements[nIndex] = obj;
    }

    /** Called when the size of the array changes */
    protected void onSizeChanged() {
    }

    /**
     *  Check to make sure we have the minimum required capacity.
     *  Otherwise, resize the array.
     *
     *  @param nMinimum minimum capacity needed
     *  @param bKeep use exactly nMinimum as the capacity instead of
     *         growing by growthIncrement()
     */
    public void ensureCapacity(int nMinimum, boolean bKeep) {
        setSize(nMinimum, bKeep);
    }

    /** Number of items the backing array holds before it has to grow. */
    public final int capacity() {
        return elements != null ? elements.length : 0;
    }

    /**
     *  Sets the size to nMinimum, growing the backing array as needed (see ensureCapacity).
     */
    public void setSize(int nMinimum, boolean bKeep) {
        // Always leaves the size at nMinimum, including when shrinking: slots from nMinimum up to
        // the old size are nulled first.
        int nCapacity = this.elements != null ? this.elements.length : 0;
        int nMax = computeCapacity(nMinimum, bKeep);
        if (nMinimum < this.size)
            fillNulls(nMinimum, this.size - nMinimum);
        if (nMax != nCapacity) {
            if (nMax > nCapacity) {
                Object[] tempArray = newArray(nMax);
                if (nCapacity > 0)
                    System.arraycopy(this.elements, 0, tempArray, 0, nCapacity);
                this.setArray(tempArray);
            } else if (nMax > 0) {
                // Reached only with bKeep. If the smaller array cannot be allocated, the larger
                // one is kept; the size still changes.
                try{
                    Object[] tempArray = newArray(nMax);
                    System.arraycopy(this.elements, 0, tempArray, 0, nMax);
                    this.setArray(tempArray);
                }catch(OutOfMemoryError oEx){
                    // Keep the previous array
                }
            } else {
                // Drops to a zero-length backing array; the size is then set from nMinimum below.
                this.clear();
            }
        }
        this.setSize(nMinimum);
    }

    /**
     *
     * Shrink to a minimum size by knocking off the last trailing null elements
     *
     */
    @Override
    public void shrink() {
        int nSize = this.size;
        // Only trailing nulls within the size count: size 5 with the last two null gives size and
        // capacity 3.
        while (nSize > 0 && this.elements[nSize - 1] == null)
            --nSize;
        if (nSize < this.size) {
            try {
                // Any failure leaves the array as it was.
                setSize(nSize, true);
            }
            catch (Throwable thEx) {
                // Something went wrong - just leave
            }
        }
    }
    /**
    * Set the internal array to a new array.
    *
    * @param elements array with capacity to store results.
    */
    protected void setArray(Object[] elements) {
        this.elements = elements;
    }

    protected Object[] newArray(int nSize) {
        // Keeps the runtime component type of the current array.
        return newArrayOf(elements.getClass().getComponentType(), nSize);
    }

    protected Object[] newArrayOf(Class componentType, int nSize) {
        return (Object[]) java.lang.reflect.Array.newInstance(componentType, nSize);
    }

    /**
     * Iteration stops at the first null slot, because null also serves as the end marker.
     */
    protected class ElementIterator implements java.util.Iterator {
        private Object nextElement;
        private Object lastElement;
        private int index;

        /** Reset the iterator to the first element */
        public void reset() {
            this.index = 0;
            this.nextElement = get(index);
            this.lastElement = null;
        }
        public Object next() {
            this.lastElement = this.nextElement;
            if (this.lastElement == null)
                throw new NoSuchElementException();
            this.nextElement = get(++index);
            return lastElement;
        }
        public boolean hasNext() {
            return this.nextElement != null;
        }
        public void remove() {
            // Wouldn't make sense if next() hasn't been called
            if (this.lastElement == null)
                throw new IllegalStateException();
            // Removes the first identical occurrence, which may sit before index - 1.
            removeElement(lastElement); // lastElement not necessarily at "index - 1"
            // Keeps index aligned with nextElement after the items shift down by one.
            --index;
        }
        protected ElementIterator() {
            this.reset();
        }
    }
    /**
     * Return a java iterator for this object array
     * 
     * @return an iterator over the elements up to the first null element
     */
    public java.util.Iterator iterator() {
        return new ElementIterator();
    }

    
}
