/*
 * Tests ObjectArray, a growable array of object references tied to one component class. They check
 * how insertion, removal and moves shift elements, how capacity grows and shrinks, and how a plain
 * copy differs from a clone. A clone needs an array strategy, which the array finds through its
 * element class. The iterator tests check that iteration stops at the first null.
 */
package com.selnotia.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

class ObjectArrayTest {

    /** An element type whose arrays copy through a strategy of its own. */
    public static class Tagged {
        /**
         * The array reads this static field from its component class, and subclasses inherit it,
         * so SubTagged arrays use Shallow as well.
         */
        public static final ObjectArray.ArrayStrategy s_arrayStrategy = new Shallow();

        /**
         * Static and never reset, so tests compare it with a value read just before the clone.
         */
        static int assigned;

        /** Shares the element references when an array is assigned. */
        public static class Shallow extends ObjectArray.DefaultArrayStrategy {
            @Override
            public void assignElements(Object[] other, Object[] target, int copyIncoming, ObjectArray thisOutgoing,
                    int copyThisOutgoing, CopyContext copyinfo) {
                assigned++;
                // The incoming references land in the target unchanged, so a clone shares its
                // elements with the source; the count comes from the outgoing array's size.
                System.arraycopy(other, 0, target, 0, thisOutgoing.size());
            }
        }
    }

    public static class SubTagged extends Tagged {
    }

    /**
     * Uses String as the component class whatever the items are, so null and mixed items are still
     * allowed.
     */
    private static ObjectArray of(Object... items) {
        ObjectArray array = new ObjectArray(String.class);
        for (Object item : items)
            array.add(item);
        return array;
    }

    @Test
    void insertRemoveAndMoveShiftTheFollowingElements() {
        ObjectArray array = of("a", "b", "c", "d", "e");

        // Everything from index 1 on moves one slot right: "b" goes from 1 to 2 and "e" from 4 to
        // 5.
        array.insertAt("x", 1);
        assertArrayEquals(new Object[] {"a", "x", "b", "c", "d", "e"}, array.copyElements());

        // Removes three elements starting at index 2, so "b", "c" and "d" go and "e" moves down
        // from 5 to 2.
        array.removeRange(2, 3);
        assertArrayEquals(new Object[] {"a", "x", "e"}, array.copyElements());
        assertNull(array.getElements()[3], "vacated slots are cleared");

        // Moves the two elements at 1 and 2 ("x", "e") to start at index 3; the slots left behind
        // become null and the size grows to 5.
        array.moveRange(1, 3, 2);
        assertArrayEquals(new Object[] {"a", null, null, "x", "e"}, array.copyElements());

        // Inserting past the end grows the size to index plus one (7 + 1 = 8) and fills the gap at
        // 5 and 6 with nulls.
        array.insertAt("z", 7);
        assertEquals(8, array.size());
        assertNull(array.get(6));
        assertNull(array.get(20), "reading past the end gives null");
        assertEquals(3, array.indexOfIdentity("x"));
        array.removeElement("x");
        assertEquals(-1, array.indexOfIdentity("x"));
    }

    @Test
    void capacityGrowsBySteps_andExactResizeClearsDroppedSlots() {
        // With the flag set, the array starts at size 10, all null, rather than only reserving
        // capacity.
        ObjectArray array = new ObjectArray(String.class, 10, true);
        assertEquals(10, array.size());

        array.append("k");
        assertEquals(11, array.size());
        // Growth is figured from the old size of 10: a sixth of it is 1, below the minimum of 4,
        // so capacity goes to 10 + 4 = 14.
        assertEquals(14, array.getElements().length, "grows by a sixth of the size, at least 4");

        array.set(0, "first");
        // The exact flag cuts both size and storage to 1, and the element at 0 survives.
        array.ensureCapacity(1, true);
        assertEquals(1, array.size());
        assertEquals(1, array.getElements().length);
        assertSame("first", array.get(0));

        // Setting past the end extends the size to index plus one, as insertAt does.
        array.set(5, "far");
        assertEquals(6, array.size());
        array.shrink();
        assertEquals(6, array.size(), "a non-null last element keeps the size");
        array.set(5, null);
        array.shrink();
        assertEquals(1, array.size(), "trailing nulls are dropped");
    }

    @Test
    void copyDuplicatesTheArray_butAssignNeedsAStrategy() {
        ObjectArray array = of("a", "b");
        CopyContext ctx = new CopyContext();

        ObjectArray copy = (ObjectArray) array.copy(ctx);
        assertNotSame(array.getElements(), copy.getElements());
        assertArrayEquals(array.copyElements(), copy.copyElements());
        copy.add("c");
        assertEquals(2, array.size());

        // String arrays have no array strategy, so clone has nothing to assign elements with.
        assertThrows(UnsupportedOperationException.class, () -> array.clone(ctx));
    }

    @Test
    void elementClassSuppliesTheStrategy_inheritedBySubclasses() {
        ObjectArray array = new ObjectArray(SubTagged.class);
        SubTagged item = new SubTagged();
        array.add(item);
        int before = Tagged.assigned;

        ObjectArray clone = (ObjectArray) array.clone(new CopyContext());

        assertEquals(before + 1, Tagged.assigned);
        assertSame(item, clone.get(0));
        assertEquals(SubTagged.class, clone.getComponentClass());
    }

    @Test
    void iteratorStopsAtTheFirstNullAndRemovesTheLastElement() {
        // The third element is null, so the iterator treats the array as ending after "b".
        ObjectArray array = of("a", "b", null, "d");
        Iterator it = array.iterator();

        assertEquals("a", it.next());
        it.remove();
        assertEquals("b", it.next());
        assertFalse(it.hasNext());
        assertThrows(NoSuchElementException.class, it::next);
        assertArrayEquals(new Object[] {"b", null, "d"}, array.copyElements());
    }
}
