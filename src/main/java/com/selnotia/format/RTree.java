/*
 * Keeps rectangle items in an R-tree so callers can find the items that overlap one or two query
 * boxes. Items live only in leaves. Inner nodes hold child nodes whose bounds cover those
 * children. Insertion descends by least enlargement, splits an overfull node in two, and pushes
 * bounds and splits up to the root. Removal dissolves underfull nodes and reinserts their entries
 * at the same depth. Search cursors walk the tree depth first and keep one resume index per level,
 * and the tree keeps free lists of released cursors and recycled nodes.
 */
package com.selnotia.format;

import com.selnotia.util.Const;
import com.selnotia.util.CopyContext;
import com.selnotia.util.Marker;
import com.selnotia.util.Mutable;
import com.selnotia.util.MutableConst;
import com.selnotia.util.Mutable;

import java.util.Arrays;

/**
 * Holds the state that every inner class shares: the root, the height, the item count, the fill
 * limits, the free lists and the counters that mute item callbacks. Only the active cursor count
 * is changed under a lock.
 */
public class RTree extends MutableConst implements Mutable {

    /**
     * Cursor bound to the tree that made it; release() puts it back on that tree's free list,
     * where the next newSearch call picks it up.
     */
    public static final class PooledSearch extends Search {
        private final RTree owner;

        PooledSearch(RTree owner) {
            this.owner = owner;
        }

        @Override
        protected RTree getTree() {
            return owner;
        }

        /**
         * Link in the tree's cursor free list; it has meaning only while this search sits in that
         * list.
         */
        PooledSearch nextFree;
        /**
         * True from the first init until release, so re-initializing an in-use cursor, for example
         * through reset(), counts it as active only once.
         */
        boolean pooled = false;

        // returns this search to the tree's pool
        public void release() {
            // After this the same object may be handed to the next newSearch caller, so keep no
            // reference to it.
            current = null;
            nextFree = getTree().searchPool;
            getTree().searchPool = this;
            getTree().endCursor();
            pooled = false;
        }

        // count instances and tell parent when they're created/released
        @Override
        void init(Item.Kind kind, int mode, long minX, long minY, long maxX, long maxY, long otherMinX, long otherMinY, long otherMaxX, long otherMaxY) {
            super.init(kind, mode, minX, minY, maxX, maxY, otherMinX, otherMinY, otherMaxX, otherMaxY);
            // Only the first init after creation or release counts as a new active cursor.
            if (pooled == false)
                getTree().beginCursor();
            pooled = true;
        }
    }

    /**
     * Cursor over a private copy of the tree's node structure, so later adds and removes on the
     * source tree don't change its walk; the items are the same objects as in the source.
     */
    public static final class OwnedSearch extends Search {
        OwnedSearch(RTree basis) {
            // The field initializer for tree runs before this body, so tree already exists when
            // shareFrom fills it from basis.
            tree.shareFrom(basis, CopyContext.getDefault());
        }

        private RTree tree = new RTree();

        @Override
        protected RTree getTree() {
            return tree;
        }
    }

    /**
     * Depth-first iterator whose mode and query boxes are set in init; subclasses decide only
     * which tree it walks.
     */
    public abstract static class Search {
        Item current; // cursor position is here

        /**
         * stack[level] is the index where the walk resumes at depth level, with the root at 0 and
         * the leaves at height - 1.
         */
        int[] stack;
        boolean filterByKind;
        int mode; // 0 (all), 1 (overlaps rectA) or 2 (overlaps rectA or rectB)
        Rect rectA = new Rect();
        Rect rectB = new Rect();
        Rect rectC = new Rect(); // rectC is updated to include rectA and rectB
        // if they are to be used in a mode 2 find
        Item.Kind kind;

        protected abstract RTree getTree();

        /**
         * Must run before next(). It sets the filter and the boxes and rewinds the walk. The
         * second box is read only in mode 2.
         */
        void init(Item.Kind kind, int mode, long minX, long minY, long maxX, long maxY, long otherMinX, long otherMinY, long otherMaxX, long otherMaxY) {
            current = null;
            this.kind = kind;
            filterByKind = kind != null;
            this.mode = mode;
            rectA.set(minX, minY, maxX, maxY);
            rectB.set(otherMinX, otherMinY, otherMaxX, otherMaxY);
            // The combined box lets mode 2 reject an entry with one test before it checks each
            // box.
            if (mode == 2) {
                rectC.setBounds(rectB);
                rectC.include(rectA);
            }
            // Grows the stack in steps of four until it has one slot per level: with no stack and
            // height 6, it grows to 4 and then 8. A stack that is already large enough is reused.
            int sz = (stack != null) ? stack.length : 0;
            if (sz < getTree().height) {
                do {
                    sz += 4;
                } while (sz < getTree().height);
                stack = new int[sz];
            }
            Arrays.fill(stack, 0);
            // Inner levels start at child 0, but the leaf level starts at -1 because the leaf loop
            // increments before it reads.
            stack[getTree().height - 1] = -1;
        }

        public Item current() {
            return current;
        }

        public Item next() {
            current = findNext(getTree().root, 0);
            return current;
        }

        /**
         * Advances the cursor just as next() does; after it returns true, read the item with
         * current(), because calling next() would move past it.
         */
        public boolean hasNext() {
            return next() != null;
        }

        /**
         * Rewinds to the first match, using the stored kind, mode and boxes.
         */
        public void reset() {
            init(kind, mode, rectA.minX, rectA.minY, rectA.maxX, rectA.maxY, rectB.minX, rectB.minY, rectB.maxX, rectB.maxY);
        }

        /**
         * Returns the next matching item at or below node, starting from stack[level], or null.
         * The finally block saves the position on every return path.
         */
        Item findNext(RTree.Node node, int level) {
            if (getTree().size == 0)
                return null;

            int i = stack[level];
            try {
                // Leaf level: scans the entries after the saved index and applies the kind filter
                // first, then the box test for the mode.
                if (node.asLeaf() != null) {  // only leaves have items
                    Item item = null;
                    boolean something = false;
                    for (i++; i < node.count; i++) {
                        item = node.entries[i];
                        something = (!filterByKind || item.getKind() == kind);
                        if (something) {
                            switch (mode) {
                                case 1:
                                    something = item.intersects(rectA);
                                    break;

                                case 2:
                                    // Mode 2 accepts an item that touches A or B.
                                    something = item.intersects(rectC) && (item.intersects(rectA) || item
                                            .intersects(rectB));
                                    break;

                                default:
                                    break;
                            }
                        }
                        if (something)
                            break;
                    }

                    if (something) {
                        return item;
                    }
                    // A finished leaf saves -1, so a later pass over it starts at entry 0.
                    i = -1; // increments to 0 on next pass if this is top of stack
                } else {
                    // Inner level: resumes at the saved child, which may still hold matches, and
                    // descends only into children that pass the box test; kind isn't checked here.
                    do {
                        Item entry = node.entries[i];
                        boolean matches = true;

                        switch (mode) {
                            case 1:
                                matches = entry.intersects(rectA);
                                break;

                            case 2:
                                matches = entry.intersects(rectC) && (entry.intersects(rectA) || entry
                                        .intersects(rectB));
                                break;

                            default:
                                break;
                        }

                        if (matches) {
                            // On a hit, i stays on this child, so the next call descends into it
                            // again and continues from the deeper saved index.
                            Item item = findNext(entry.getNode(), level + 1);
                            if (item != null)
                                return item;
                        }
                        i++;
                    } while (i < node.count);
                    i = 0; // start again from the first child on the next pass
                }
            } finally {
                stack[level] = i;
            }

            return null;
        }
    }

    /**
     * Contract for anything stored in the tree; inner nodes implement it too, so the area code
     * treats children and leaf items alike. As Node shows, attachTo copies bounds into a rect and
     * attachAfter widens a rect to include the item.
     */
    public interface Item extends Mutable {
        public class Kind extends Marker {
        }

        void onAdd(RTree from);

        void onRemove(RTree from);

        Node getNode();

        Kind getKind();

        long getUnionArea(Item item);

        long getOverlapArea(Item item);

        long getArea();

        void attachTo(Rect rect);

        long unionAreaWith(Rect rect);

        void attachAfter(Rect rect);

        boolean intersects(Rect rect);

        boolean contains(Rect rect);
    }

    /**
     * Kinds reported by inner nodes and leaves; stored items return their own kind for the search
     * filter.
     */
    static final Item.Kind nodeKind = new Item.Kind();
    static final Item.Kind leafKind = new Item.Kind();

    PooledSearch searchPool;
    Node nodePool; // free list of recycled nodes
    Leaf leafPool; // free list of recycled leaves

    /**
     * A non-root node below this count is dissolved by condense unless it is its parent's only
     * entry.
     */
    int minFill; // 4
    /**
     * A node can briefly hold maxFill + 1 entries, which triggers a split.
     */
    int maxFill; // 20
    /**
     * Nesting counters for splits and condensing; while either is above zero, Leaf.addItem skips
     * onAdd because entries are only being moved.
     */
    short reinsertDepth = 0;
    short adjustDepth = 0;
    Node root;
    int height;
    int size;
    /**
     * Pooled cursors that have been initialized and not yet released.
     */
    int activeCursors = 0;
    private boolean fromCopy = false;

    @Override
    public void clear() {
        reset(true);
    }

    /**
     * Returns every node, the old root included, to the free lists, then starts over with one
     * empty leaf at height 1. When recycling is true each item gets onRemove; when it is false the
     * items aren't notified.
     */
    public void reset(boolean recycling) {
        root.reset(recycling);
        root.recycle();
        root = newLeaf(null);
        height = 1;
        size = 0;
    }

    public void assignFrom(Const value, CopyContext ctx)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(Const o, CopyContext ctx) {
        throw new UnsupportedOperationException();
    }

    /**
     * Deep copy: rebuilds the node structure from this tree's pools and clones every item through
     * cloneItem, calling onAdd on each clone.
     */
    public void copyFromTree(Const o, CopyContext ctx) {
        RTree from = (RTree) o;

        fromCopy = false;
        reset(true);
        // The fill limits are copied before any node is allocated, so the new entry arrays get the
        // source's capacity.
        minFill = from.minFill;
        maxFill = from.maxFill;
        height = from.height;
        size = from.size;
        // The leaf that reset made is recycled because the source root may be an inner node, and
        // the new root must match its type.
        root.recycle();
        root = from.root.asLeaf() != null ? newLeaf(null) : newNode(null);
        // The cast to Const selects the cloning overload of copyFrom.
        root.copyFrom((Const) from.root, ctx);
    }
    /**
     * Shallow copy: the same node shape, but the leaves hold the source's own item objects. No
     * item is cloned or notified, and the old contents are dropped without onRemove.
     */
    public void shareFrom(Const o, CopyContext ctx) { 
    	RTree from = (RTree) o; 
        fromCopy = false; 
        reset(false); 
        minFill = from.minFill; 
        maxFill = from.maxFill; 
        height = from.height; 
        size = from.size;
        root.recycle(); 
        root = from.root.asLeaf() != null ? newLeaf(null) : newNode(null); 
        // A Node argument selects the overload that copies item references.
        root.copyFrom(from.root, ctx); 
    }

    public int size() {
        return size;
    }

    /**
     * Decides how copyFromTree duplicates items; by default it uses the item's own clone.
     */
    protected Item cloneItem(Item entry, CopyContext ctx) {
        return (Item) entry.clone(ctx);
    }

    public RTree() {
        this(4, 20);
    }

    public RTree(int minFill, int maxFill) {
        this.minFill = minFill;
        this.maxFill = maxFill;
        initRoot();
    }

    /**
     * Sets up only an empty root; deepCopy then fills it with copyFromTree.
     */
    protected RTree(RTree src, CopyContext ctx) {
        super(src, ctx);
        initRoot();
        fromCopy = true;    // set: this new tree is made out of a copy operation from src
    }

    // ctor possibilities require this separately
    private void initRoot() {
        root = newLeaf(null);
        height = 1;
        size = 0;
    }

    @Override
    public Mutable newInstance(CopyContext ctx) {
        return new RTree(this, ctx);
    }
    
    public Const deepCopy(CopyContext ctx) {
        RTree copy = (RTree) newInstance(ctx);
        copy.copyFromTree(this, ctx);
        return copy;
    }

    /**
     * Only PooledSearch.init and release call this pair.
     */
    void beginCursor() {
        synchronized (this) {
            activeCursors++;
        }
    }

    void endCursor() {
        synchronized (this) {
            activeCursors--;
        }
    }

    /**
     * Takes the first item overlapping the box from a pooled cursor and releases the cursor before
     * returning; returns null when nothing matches or the tree is empty.
     */
    public Item findFirst(long minX, long minY, long maxX, long maxY, Item.Kind kind) {
        PooledSearch search = newSearch(kind, minX, minY, maxX, maxY);
        Item mr = search.next();
        search.release();
        return mr;
    }

    /**
     * Descends to one leaf by least enlargement. insert then splits and propagates as needed,
     * which may grow the root.
     */
    public void add(Item entry) {
        Leaf leaf_1 = root.findLeafFor(entry);
        leaf_1.insert(entry);
        size++;
    }

    /**
     * The new inner root takes the old root and its split sibling, so the tree gains a level;
     * addItem sets both parent links.
     */
    void growRoot(RTree.Node sibling) {
        Node of_this = root;
        root = newNode(null);
        root.addItem(of_this);
        root.addItem(sibling);
        height++;
    }

    /**
     * Finds the leaf by identity. If no leaf holds the entry, nothing changes and size stays the
     * same. Otherwise the leaf drops the entry, condense runs up the path, and shrink collapses a
     * root left with one child.
     */
    public void remove(Item entry) {
        Leaf leaf_ = root.findLeaf(entry);
        if (leaf_ != null) {
            leaf_.removeItem(entry);
            leaf_.adjust();
            shrink();
            size--;
        }
    }

    @Override
    public void shrink() {
        // An inner root with a single child is replaced by that child; a leaf root stays even when
        // it is empty.
        if (root.count == 1 && root.asLeaf() == null) {
            Node nodeRoot = root;
            root = root.entries[0].getNode();
            root.setParent(null);
            height--;
            nodeRoot.clearEntries();
            nodeRoot.recycle();
        }
    }

    public PooledSearch newSearch() {
        return newSearch((Item.Kind) null);
    }

    /**
     * Each overload pops a cursor from the pool or makes a new one. Mode 0 returns every item,
     * filtered by kind only when kind is non-null.
     */
    public PooledSearch newSearch(Item.Kind kind) {
        PooledSearch search = null;
        if (searchPool == null) {
            search = new PooledSearch(this);
        } else {
            search = searchPool;
            searchPool = search.nextFree;
        }
        search.init(kind, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        return search;
    }

    public PooledSearch newSearch(Item.Kind kind, long minX, long minY, long maxX, long maxY) {
        PooledSearch search = null;
        if (searchPool == null) {
            search = new PooledSearch(this);
        } else {
            search = searchPool;
            searchPool = search.nextFree;
        }
        // Mode 1 reads only the first box, so the same box is passed twice.
        search.init(kind, 1, minX, minY, maxX, maxY, minX, minY, maxX, maxY);
        return search;
    }

    public PooledSearch newSearch(Item.Kind kind, long minX, long minY, long maxX, long maxY, long otherMinX, long otherMinY,
                                  long otherMaxX, long otherMaxY) {
        PooledSearch search = null;
        if (searchPool == null) {
            search = new PooledSearch(this);
        } else {
            search = searchPool;
            searchPool = search.nextFree;
        }
        // Mode 2 matches items that overlap either box.
        search.init(kind, 2, minX, minY, maxX, maxY, otherMinX, otherMinY, otherMaxX, otherMaxY);
        return search;
    }

    public OwnedSearch newOwnedSearch(Item.Kind kind, long minX, long minY, long maxX, long maxY) {
        // This cursor copies the whole node structure first and is never counted as active or
        // pooled.
        OwnedSearch search = new OwnedSearch(this);
        search.init(kind, 1, minX, minY, maxX, maxY, minX, minY, maxX, maxY);
        return search;
    }

    RTree.Node newNode(RTree.Node parent) {
        Node n = null;
        if (nodePool == null) {
            n = new Node();
        } else { // recycle
            n = nodePool;
            nodePool = n.getNextFree();
            n.setNextFree(null);
        }

        // Clears the old state and sets the parent, so a recycled node behaves like a new one.
        n.resetWithCapacity(parent, maxFill);

        return n;
    }

    Leaf newLeaf(Node parent) {
        Leaf l = null;
        if (leafPool == null) {
            l = new Leaf();
        } else { // recycle
            l = leafPool;
            RTree.Node n = l.getNextFree();
            // The free list is linked through Node references, so the next entry is turned back
            // into a Leaf with asLeaf; only Leaf.recycle pushes onto this list.
            leafPool = (n != null) ? n.asLeaf() : null;
            l.setNextFree(null);
        }

        l.resetWithCapacity(parent, maxFill);

        return l;
    }

    /**
     * A node is itself a rectangle holding the union of its entries and is stored as an Item in
     * its parent. Its parent field doubles as the free-list link while it is recycled.
     */
    public class Node extends Rect implements RTree.Item {
        private Node parent; // except root
        Item[] entries;
        int count;

        void recycle() {
            setNextFree(nodePool);
            nodePool = this;
        }

        @Override
        public Mutable newInstance(CopyContext ctx) {
            throw new UnsupportedOperationException();
        }

        // Some fields are repurposed - be careful!
        // setParent and getParent are literal, while setNextFree and getNextFree are not.
        Node getParent() {
            return parent;
        }
        void setParent(Node value) {
            parent = value;
        }
        Node getNextFree() {
            return parent;
        }
        void setNextFree(Node value) {
            parent = value;
        }

        Leaf asLeaf() { return null; }

        @Override
        public void copy(Const o, CopyContext ctx) { throw new UnsupportedOperationException(); }

        /**
         * Cloning copy: each child is rebuilt from this tree's pools with this node as its parent,
         * then filled through the same overload.
         */
        void copyFrom(Const o, CopyContext ctx) {
        	Node from = (Node) o;
            this.setBounds(from);
            count = from.count;
            for (int i = 0; i < count; i++) {
                Node fromEntry = from.entries[i].getNode();
				Node copy = (fromEntry.asLeaf() != null) ? newLeaf(this) : newNode(this);
                copy.copyFrom((Const) fromEntry, ctx);
                entries[i] = copy;
            }
        }

        // overload on seperate type without copy signature
        void copyFrom(Node from, CopyContext ctx) {
            // Same shape as the overload above, but the leaves reached here copy item references
            // instead of cloning.
            this.setBounds(from);
            count = from.count;
            for (int i = 0; i < count; i++) {
                Node fromEntry = from.entries[i].getNode();
                Node copy = (fromEntry.asLeaf() != null) ? newLeaf(this) : newNode(this);
                copy.copyFrom(fromEntry, ctx);
                entries[i] = copy;
            }
        }

        /**
         * Resets and recycles every descendant depth first, then empties this node without
         * recycling it.
         */
        public void reset(boolean recycling) {
            for (int i = 0; i < count; i++) {
                Node entryNode = entries[i].getNode();
                entryNode.reset(recycling);
                entryNode.recycle();
            }
            clearEntries();
        }

        /**
         * Also drops the parent link and marks the bounds empty, so the next addItem sets the
         * bounds instead of widening them.
         */
        public void clearEntries() {
            Arrays.fill(entries, null);
            count = 0;
            setParent(null);
            resetBounds();
        }

        /**
         * Empty is the all-Long.MIN_VALUE sentinel that resetBounds sets.
         */
        public boolean isEmpty() {
            return minX == Long.MIN_VALUE && minY == Long.MIN_VALUE && maxX == Long.MIN_VALUE && maxY == Long.MIN_VALUE;
        }

        public void resetBounds() {
            set(Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE, Long.MIN_VALUE);
        }

        void resetWithCapacity(Node parent, int capacity) {
            setParent(parent);

            // Leaves room for the one overflow entry before a split; a recycled array with at
            // least capacity + 1 slots is reused.
            if (entries == null || entries.length <= capacity)
                entries = new Item[capacity + 1]; // plus one

            count = 0;
            resetBounds();
        }

        /**
         * Matches the leaf by identity and descends only into children whose bounds enclose the
         * item; returns null when no leaf holds it.
         */
        Leaf findLeaf(Item item) {
            for (int i = 0; i < count; i++) {
                Node n = entries[i].getNode();
                if (item.contains(n)) {
                    Leaf searchResult = n.findLeaf(item);
                    if (searchResult != null) {
                        return searchResult;
                    }
                }
            }

            return null;
        }

        /**
         * Descends height levels, each time taking the child that grows least to fit entry;
         * returns this node at height 0, and a leaf returns itself.
         */
        Node chooseSubtree(Item entry, int height) {
            int newHeight = height - 1;

            if (height == 0) {	// reached the requested level
                return this;
            }

            Node entryNode = entries[0].getNode();
            long area = entry.getArea();
            // A 2 by 2 entry (area 4) whose union with a child has area 10 gives enlargement 6; a
            // child with union 8 gives 4 and wins.
            long enlargement = entry.unionAreaWith(entryNode) - area;

            for (int i = 1; i < count; i++) {
                Node n = entries[i].getNode();
                long na = entry.getArea();
                long ne = entry.unionAreaWith(n) - na;

                // na and area both hold the entry's area, so on equal enlargement the earlier
                // child is kept.
                if (ne < enlargement || ne == enlargement && na < area) {
                    entryNode = n;
                    area = na;
                    enlargement = ne;
                }
            }

            return entryNode.chooseSubtree(entry, newHeight);
        }

        /**
         * Integer.MAX_VALUE never counts down to 0 before a leaf is reached, so the descent always
         * ends at a leaf.
         */
        Leaf findLeafFor(Item item) {
            return chooseSubtree(item, Integer.MAX_VALUE).asLeaf();
        }

        public void addItem(Item item) {
            entries[count++] = item;

            if (isEmpty()) { // first
                item.attachTo(this);
            } else {
                item.attachAfter(this);
            }

            // Entries of inner nodes are nodes, and propagate and condense follow the parent link
            // set here.
            item.getNode().setParent(this);
        }

        /**
         * Adds the item, splits off a sibling if count has passed maxFill, then fixes bounds
         * upward; a split that reaches the root makes the tree taller.
         */
        void insert(Item item) {
            Node maybeOverflow = null;
            addItem(item);

            if (count > maxFill) {
                maybeOverflow = newSibling();
            }

            Node split = propagate(maybeOverflow);

            if (split != null) {
                growRoot(split);
            }
        }

        /**
         * Skips the slots that redistribute has nulled out.
         */
        void addAll(Item[] items) {
            for (int i = 0; i < items.length; i++) {
                Item item = items[i];
                if (item != null)
                    addItem(item);
            }
        }

        /**
         * Makes an empty sibling under the same parent and divides the entries between the two;
         * propagate adds the sibling to the parent.
         */
        Node newSibling() {
            return reinsertInto(newNode(getParent()));
        }

        Node reinsertInto(RTree.Node sibling) {
            // The counter stays raised through the split, so moved leaf items get no onAdd.
            reinsertDepth++;
            Node of_Node = redistribute(sibling);
            reinsertDepth--;
            return of_Node;
        }

        /**
         * Quadratic split: seeds both sides with the most wasteful pair, then places the remaining
         * entries one at a time. With minFill 4 and 21 entries, 19 remain after seeding; if this
         * node holds 1 and 3 remain, all 3 go to it.
         */
        Node redistribute(Node sibling) {
            resetBounds();
            RTree.Item[] myEntries = entries;
            // A fresh array leaves the old one free to null out entries as they are picked.
            entries = new RTree.Item[myEntries.length];
            int leftToPick = count;
            count = 0;
            pickSeeds(myEntries, sibling);
            leftToPick -= 2;

            while (leftToPick > 0) {
                // When one side needs every remaining entry to reach minFill, it takes them all.
                if ((count + leftToPick) == minFill) {
                    addAll(myEntries);

                    break;
                } else if ((sibling.count + leftToPick) == minFill) {
                    sibling.addAll(myEntries);

                    break;
                } else {
                    long area = area();
                    long siblingArea = sibling.area();
                    int index = -1;
                    RTree.Item best = null;
                    long bestToThisArea = -1;
                    long bestToSibArea = -1;
                    long maxDiff = -1;

                    // Takes the entry with the largest gap between the growth it causes on each
                    // side.
                    for (int j = 0; j < myEntries.length; j++) {
                        RTree.Item item = myEntries[j];

                        if (item != null) {
                            long toThisArea = item.unionAreaWith(this) - area;
                            long toSibArea = item.unionAreaWith(sibling) - siblingArea;
                            long typeAreaDiff = Math.abs(toSibArea - toThisArea);

                            if (typeAreaDiff > maxDiff) {
                                index = j;
                                best = item;
                                bestToThisArea = toThisArea;
                                bestToSibArea = toSibArea;
                                maxDiff = typeAreaDiff;
                            }
                        }
                    }

                    boolean addToThis;

                    // The entry goes to the side it enlarges less; on a tie, to the side with the
                    // smaller area, then to the side with fewer entries.
                    if (bestToThisArea != bestToSibArea) {
                        addToThis = bestToThisArea < bestToSibArea;
                    } else if (area != siblingArea) {
                        addToThis = area < siblingArea;
                    } else {
                        addToThis = count < sibling.count;
                    }

                    if (addToThis) {
                        addItem(best);
                    } else {
                        sibling.addItem(best);
                    }

                    myEntries[index] = null;
                }

                leftToPick--;
            }

            return sibling;
        }

        /**
         * Tries every pair of non-null entries and keeps the pair with the most waste. The first
         * of the pair goes here, the second to the sibling, and both slots are nulled.
         */
        void pickSeeds(RTree.Item[] items, Node sibling) {
            int index1 = -1;
            int index2 = -1;
            RTree.Item best1 = null;
            RTree.Item best2 = null;
            long maxWaste = -1;

            for (int i = 0; i < items.length; i++) {
                RTree.Item item_1 = items[i];

                if (item_1 != null) {
                    long iArea = item_1.getArea();

                    for (int j = i + 1; j < items.length; j++) {
                        RTree.Item item2 = items[j];

                        if (item2 != null) {
                            // Two 1 by 1 boxes whose union box is 3 by 1 waste 3 - 1 - 1 + 0 = 1;
                            // overlap is added back because subtracting both areas removed it
                            // twice.
                            long waste = item_1.getUnionArea(item2) - iArea - item2.getArea() + item_1.getOverlapArea(item2);

                            if (waste > maxWaste) {
                                index1 = i;
                                index2 = j;
                                best1 = item_1;
                                best2 = item2;
                                maxWaste = waste;
                            }
                        }
                    }
                }
            }

            addItem(best1);
            sibling.addItem(best2);
            items[index2] = null;
            items[index1] = null;
        }

        /**
         * Walks to the root, widening each parent, adding any pending split sibling and splitting
         * a parent that overfills. Returns the sibling left over at the root, or null.
         */
        Node propagate(RTree.Node maybeOverflow) {
            Node of_Node = getParent();

            if (of_Node == null) {
                return maybeOverflow;
            }

            attachAfter(of_Node);
            Node split = null;

            if (maybeOverflow != null) {
                of_Node.addItem(maybeOverflow);

                if (of_Node.count > maxFill) {
                    split = of_Node.newSibling();
                }
            }

            return of_Node.propagate(split);
        }

        void removeItem(Item item) {
            for (int i = 0; i < count; i++) {
                if (entries[i] == item) {
                    // Shifts later slots left by one. Items are matched by identity, and an item
                    // that isn't present is ignored.
                    System.arraycopy(entries, i + 1, entries, i, entries.length - i - 1);
                    count--;
                    return;
                }
            }
        }

        /**
         * adjustDepth stays raised so entries reinserted during condense get no onAdd.
         */
        public void adjust() {
            adjustDepth++;

            condense();

            adjustDepth--;
        }

        /**
         * Fixes this node, then its ancestors, after a removal. An underfull non-root node is
         * detached, and once the ancestors are fixed its entries are reinserted at its own depth.
         */
        public void condense() {
            Node of_Node = getParent();
            boolean condemned = false;

            if (of_Node == null || count >= minFill || of_Node.count <= 1) { //has at least minFill items or is root
                if (count > 0) {
                    Item firstEntry = entries[0];
                    firstEntry.attachTo(this);

                    for (int i = 1; i < count; i++) {
                        Item entry_ = entries[i];
                        entry_.attachAfter(this);
                    }
                } else {
                    resetBounds();
                }
            } else { //has less than minFill items
                // Only the parent's slot is removed; this node still points to the parent, and the
                // depth count below relies on that.
                of_Node.removeItem(this);
                condemned = true;
            }

            if (of_Node != null) {
                //get tree height for this node
                int myHeight = 0;
                // Counts the steps up to the root, for example 1 for a child of the root, which is
                // the depth chooseSubtree needs.
                of_Node = getParent();

                while (of_Node != null) {
                    myHeight++;
                    of_Node = of_Node.getParent();
                }

                // adjust parents
                getParent().adjust();

                if (condemned) {
                    for (int i = 0; i < count; i++) {
                        Item entry_ = entries[i];
                        RTree.Node n = null;
                        // Each entry goes into the node at this node's depth that grows least;
                        // insert may split and grow the root.
                        n = root.chooseSubtree(entry_, myHeight);
                        n.insert(entry_);
                    }
                    clearEntries();
                    recycle();
                }
            }
        }

        // Node also is an instance of Item
        public void onAdd(RTree from) {
        }

        public void onRemove(RTree from) {
        }

        public Node getNode() {
            return this;
        }

        public Kind getKind() {
            return nodeKind;
        }

        public long getUnionArea(Item i_) {
            return unionAreaWith((Rect) i_);
        }

        public long getOverlapArea(Item i_) {
            Rect rect = (Rect) i_;
            long area = 0;

            if (overlaps(rect)) {
                // The overlap runs from the larger min to the smaller max on each axis; it is 0
                // when the boxes don't overlap.
                long w = (maxX < rect.maxX ? maxX : rect.maxX) - (minX > rect.minX ? minX : rect.minX);
                long h = (maxY < rect.maxY ? maxY : rect.maxY) - (minY > rect.minY ? minY : rect.minY);
                area = w * h;
            }

            return area;
        }

        public long getArea() {
            return area();
        }

        public void attachTo(Rect rect) {
            rect.setBounds(this);
        }

        /**
         * Area of the smallest box covering both: 0..2 by 0..2 with 3..4 by 0..1 gives 4 by 2 = 8.
         */
        public long unionAreaWith(Rect rect) {
            long w = (maxX > rect.maxX ? maxX : rect.maxX) - (minX < rect.minX ? minX : rect.minX);
            long h = (maxY > rect.maxY ? maxY : rect.maxY) - (minY < rect.minY ? minY : rect.minY);
            return w * h;
        }

        public void attachAfter(Rect rect) {
            rect.include(this);
        }

        public boolean intersects(Rect rect) {
            return overlaps(rect);
        }

        /**
         * True when rect encloses this node; findLeaf passes a child node as rect to test whether
         * the item lies inside it.
         */
        public boolean contains(Rect rect) {
            return rect.encloses(this);
        }
    }

    /**
     * Bottom-level node: its entries are stored items, it has its own free list, and it tells
     * items when they join or leave.
     */
    class Leaf extends Node {
        @Override
        void recycle() {
            setNextFree(leafPool);
            leafPool = this;
        }

        @Override
        public Mutable newInstance(CopyContext ctx) {
            throw new UnsupportedOperationException();
        }

        @Override
        Leaf asLeaf() { return this; }

        @Override
        public void copy(Const o, CopyContext ctx) { throw new UnsupportedOperationException(); }

        @Override
        void copyFrom(Const o, CopyContext ctx) {
            Leaf from = (Leaf) o;
            setBounds(from);
            count = from.count;
            for (int i = 0; i < count; i++) {
                Item fromEntry = from.entries[i];
                // Each entry is duplicated through cloneItem and told that it now belongs to this
                // tree.
                Item copy = cloneItem(fromEntry, ctx);
                entries[i] = copy;
                copy.onAdd(RTree.this);
            }
        }

        @Override
        public void copyFrom(Node from, CopyContext ctx) {
            Leaf f = (Leaf) from;
            this.setBounds(f);
            count = f.count;
            // Afterwards the same items sit in both trees, and no callback runs.
            System.arraycopy(f.entries, 0, entries, 0, count);
        }

        @Override
        public void reset(boolean recycling) {
            // Items get onRemove only when recycling; the entries are cleared either way.
            if (recycling) {
                for (int i = 0; i < count; i++) {
                    Item entryEntry = entries[i];
                    entryEntry.onRemove(RTree.this);
                }
            }
            clearEntries();
        }

        @Override
        public void clearEntries() {
            super.clearEntries();
        }

        @Override
        Leaf findLeaf(Item item) {
            for (int i = 0; i < count; i++) {
                if (entries[i] == item) {
                    return this;
                }
            }
            return null;
        }

        @Override
        Node chooseSubtree(Item entry, int height) {
            return this;
        }

        @Override
        public void addItem(Item item) {
            // Unlike Node.addItem, this sets no parent link, because the entries are items.
            entries[count++] = item;

            // The OR is zero only when both counters are zero, that is, outside any split or
            // condense.
            if ((reinsertDepth | adjustDepth) == 0) {
                item.onAdd(RTree.this);
            }

            if (isEmpty()) { // first
                item.attachTo(this);
            } else {
                item.attachAfter(this);
            }
        }

        @Override
        Node newSibling() {
            return reinsertInto(newLeaf(getParent()));
        }

        @Override
        void removeItem(Item item) {
            // The item is notified before it is removed from the array.
            item.onRemove(RTree.this);
            super.removeItem(item);
        }

        @Override
        public Kind getKind() {
            return leafKind;
        }
    }
}
