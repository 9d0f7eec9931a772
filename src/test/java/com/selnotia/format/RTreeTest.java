/*
 * Tests the RTree that files cell areas by kind. Random areas are added and searched, and each
 * result is compared with a brute-force scan of the same list; then two thirds are removed and the
 * queries repeated. Area is a RowTarget that also serves as a tree item and records the tree it is
 * attached to through the listener hooks. A last test splits one RowTarget around a rectangle and
 * counts every cell to show the pieces cover it exactly once.
 */
package com.selnotia.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnotia.spreadsheet.RowTarget;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;

class RTreeTest {

    /**
     * Kinds are told apart by instance, so these two objects are two separate kinds.
     */
    static final RTree.Item.Kind RED = new RTree.Item.Kind();
    static final RTree.Item.Kind BLUE = new RTree.Item.Kind();

    /** A cell area filed in the tree under a kind, as the sheet's format and table ranges are. */
    static final class Area extends RowTarget implements RTree.Item {
        final RTree.Item.Kind kind;
        /**
         * The tree that attached this area, or null after it is detached; tests read it to see
         * that add and remove reach the hooks.
         */
        RTree owner;

        Area(int r1, int c1, int r2, int c2, RTree.Item.Kind kind) {
            super(r1, c1, r2, c2);
            this.kind = kind;
        }

        @Override
        public RTree.Item.Kind getKind() {
            return kind;
        }

        @Override
        public RTree.Node getNode() {
            return null;
        }

        @Override
        public void attachListener(RTree listener) {
            // The base hook runs first, so RowTarget's own handling is kept.
            super.attachListener(listener);
            owner = listener;
        }

        @Override
        public void detachListener(RTree listener) {
            super.detachListener(listener);
            owner = null;
        }
    }

    /**
     * Collects every item the pooled search yields into a set and releases the search after the
     * loop. For A1 alone the bounds become columns 0 to 1 and rows 0 to 1.
     */
    private static Set<RTree.Item> find(RTree tree, RTree.Item.Kind kind, int r1, int c1, int r2, int c2) {
        // the tree's x axis is the column, y the row; the maximum edges lie just outside
        RTree.PooledSearch s = tree.newSearch(kind, c1, r1, c2 + 1L, r2 + 1L);
        Set<RTree.Item> found = new HashSet<>();
        while (s.hasNext())
            found.add(s.current());
        s.release();
        return found;
    }

    /**
     * Runs 50 random queries of up to 100 rows and 40 columns past their start and compares the
     * RED items found with a scan using intersects; a BLUE area in the result fails the equality.
     */
    private static void checkQueries(RTree tree, List<Area> all, Random rnd) {
        for (int q = 0; q < 50; q++) {
            int r1 = rnd.nextInt(1000), c1 = rnd.nextInt(200);
            int r2 = r1 + rnd.nextInt(100), c2 = c1 + rnd.nextInt(40);
            Set<RTree.Item> expected = new HashSet<>();
            for (Area a : all)
                if (a.kind == RED && a.intersects(r1, c1, r2, c2))
                    expected.add(a);
            assertEquals(expected, find(tree, RED, r1, c1, r2, c2));
        }
    }

    @Test
    void searchFindsExactlyTheAreasMeetingTheRectangleAcrossSplits() {
        RTree tree = new RTree();
        Random rnd = new Random(7);
        List<Area> all = new ArrayList<>();
        // Each area spans 1 to 20 rows and 1 to 5 columns, and every third is BLUE; seed 7 makes
        // the areas and queries repeatable.
        for (int i = 0; i < 300; i++) {
            int r = rnd.nextInt(1000), c = rnd.nextInt(200);
            Area a = new Area(r, c, r + rnd.nextInt(20), c + rnd.nextInt(5), i % 3 == 0 ? BLUE : RED);
            all.add(a);
            tree.add(a);
        }
        assertEquals(300, tree.size());
        checkQueries(tree, all, rnd);

        // removing two thirds condenses under-filled nodes and reinserts their entries
        for (int i = 0; i < 200; i++)
            tree.remove(all.remove(rnd.nextInt(all.size())));
        assertEquals(100, tree.size());
        checkQueries(tree, all, rnd);
    }

    @Test
    void adjacentCellsDoNotOverlapAndRemovedAreasLeaveTheTree() {
        RTree tree = new RTree();
        Area a1 = new Area(0, 0, 0, 0, RED);     // A1
        Area b1 = new Area(0, 1, 0, 1, RED);     // B1, touching A1's edge
        tree.add(a1);
        tree.add(b1);
        assertSame(tree, a1.owner);
        // The column bound 1 is where B1 begins, and B1 is not returned.
        assertEquals(Set.of(a1), find(tree, RED, 0, 0, 0, 0));

        tree.remove(a1);
        assertNull(a1.owner);
        assertEquals(1, tree.size());
        assertEquals(Set.of(), find(tree, RED, 0, 0, 0, 0));
        // A null kind still finds the RED area B1.
        assertEquals(Set.of(b1), find(tree, null, 0, 0, 5, 5));
    }

    @Test
    void splittingAnAreaByARectangleCoversItExactlyOnce() {
        RowTarget area = new RowTarget(2, 2, 9, 7);
        // Splits rows 2 to 9, columns 2 to 7, around rows 4 to 5, columns 0 to 4; the overlap is
        // rows 4 to 5, columns 2 to 4.
        RowTarget.RowList parts = area.split(4, 0, 5, 4);
        int[][] hits = new int[20][20];
        long cells = 0;
        for (int i = 0; i < parts.size(); i++) {
            RowTarget p = parts.getRange(i);
            cells += p.getArea();
            for (int r = p.getRow1(); r <= p.getRow2(); r++)
                for (int c = p.getCol1(); c <= p.getCol2(); c++)
                    hits[r][c]++;
        }
        // The piece areas add up to 48, that is 8 rows by 6 columns; the grid check then shows
        // which cells they cover.
        assertEquals(area.getArea(), cells);
        for (int r = 0; r < 20; r++)
            for (int c = 0; c < 20; c++)
                assertEquals(area.contains(r, c) ? 1 : 0, hits[r][c], "cell " + r + "," + c);
        // the overlap with the rectangle is one of the pieces
        assertTrue(parts.find(new RowTarget(4, 2, 5, 4)) >= 0);
    }
}
