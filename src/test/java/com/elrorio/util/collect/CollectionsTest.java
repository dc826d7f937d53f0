/*
 * JUnit tests that pin the behaviour of the collect package's helpers: ring buffers that drop
 * their oldest values once full, a filtering iterator, static list utilities, a tree of nodes
 * looked up by value, and the equality of bit rates given in different units. Each test builds its
 * own inputs and shares only the EVEN predicate and the drain helper, so the tests can run in any
 * order.
 */
package com.elrorio.util.collect;

import com.elrorio.util.BitRate;
import com.elrorio.util.Copyable;
import com.elrorio.util.transform.BinaryPredicate;
import com.elrorio.util.transform.ListSink;
import com.elrorio.util.transform.Predicate;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import static org.junit.jupiter.api.Assertions.*;

class CollectionsTest {

    /**
     * Matches even integers. The filter, count and find tests below all use it.
     */
    private static final Predicate<Integer> EVEN = new Predicate<Integer>() {
        @Override
        public boolean matches(Integer value) {
            return value % 2 == 0;
        }
    };

    /**
     * Collects whatever the iterator still holds into a new list, so an iterator's output can be
     * compared with an expected list in one assertion.
     */
    private static List<Integer> drain(Iterator<Integer> iterator) {
        List<Integer> list = new ArrayList<>();
        iterator.forEachRemaining(list::add);
        return list;
    }

    @Test
    void ringBuffersKeepTheNewestValuesOldestFirst() {
        IntRingBuffer ints = new IntRingBuffer(3);
        assertTrue(ints.isEmpty());
        // Five adds into a capacity of three overwrite 1 and 2, leaving 3, 4 and 5 in insertion
        // order, as the cursor checks below.
        for (int i = 1; i <= 5; i++) {
            ints.add(i);
        }
        assertEquals(3, ints.size());
        assertFalse(ints.isEmpty());
        IntCursorInterface cursor = ints.iterator();
        assertEquals(3, cursor.next());
        assertEquals(4, cursor.next());
        assertEquals(5, cursor.next());
        assertFalse(cursor.hasNext());
        // After clear the buffer reports empty and a fresh cursor yields nothing.
        ints.clear();
        assertTrue(ints.isEmpty());
        assertFalse(ints.iterator().hasNext());

        // A buffer below capacity yields only what was added, here one value in two slots.
        LongRingBuffer longs = new LongRingBuffer(2);
        longs.add(7L);
        assertEquals(1, longs.size());
        LongCursorInterface longCursor = longs.iterator();
        assertEquals(7L, longCursor.next());
        assertFalse(longCursor.hasNext());

        ObjectRingBuffer<String> strings = new ObjectRingBuffer<>(2);
        strings.add("a");
        strings.add("b");
        // Null is stored like any other value: with capacity two, this third add drops "a" and
        // keeps "b" and null.
        strings.add(null);
        assertEquals(2, strings.capacity());
        List<String> values = new ArrayList<>();
        strings.forEach(values::add);
        assertEquals(Arrays.asList("b", null), values);
    }

    @Test
    void filterIteratorReturnsAndRemovesOnlyMatchingValues() {
        // Of 1 to 5 only 2 and 4 are even. This line uses the array overload and the next uses the
        // list overload.
        assertEquals(Arrays.asList(2, 4), drain(FilterIterator.filter(new Integer[] {1, 2, 3, 4, 5}, EVEN)));
        Iterator<Integer> none = FilterIterator.filter(Arrays.asList(1, 3), EVEN);
        assertFalse(none.hasNext());
        // When nothing matches, next throws NoSuchElementException rather than returning null.
        assertThrows(NoSuchElementException.class, none::next);

        List<Integer> source = new ArrayList<>(Arrays.asList(1, 2, 3, 4));
        Iterator<Integer> it = FilterIterator.filter(source, EVEN);
        // Before any next there is no current element, so remove throws IllegalStateException.
        assertThrows(IllegalStateException.class, it::remove);
        assertEquals(2, it.next());
        // remove deletes the element last returned by next from the backing list, so 2 leaves
        // source.
        it.remove();
        assertEquals(Arrays.asList(1, 3, 4), source);
    }

    /**
     * Minimal Copyable whose copy is a new Box with the same value, so the test can tell whether
     * collectValues copies or shares.
     */
    static final class Box implements Copyable<Box> {
        int value;

        Box(int value) {
            this.value = value;
        }

        @Override
        public Box copy() {
            return new Box(value);
        }
    }

    @Test
    void collectionUtilsFilterCountFindAndCopy() {
        List<Integer> numbers = Arrays.asList(1, 2, 3, 4, 6);
        assertEquals(Arrays.asList(2, 4, 6), CollectionUtils.filter(numbers, EVEN));
        assertEquals(3, CollectionUtils.count(new Integer[] {1, 2, 3, 4, 6}, EVEN));
        assertEquals(2, CollectionUtils.findFirst(numbers, EVEN));
        // No even value is in [1, 3], so the given default -1 comes back.
        assertEquals(-1, CollectionUtils.findFirstOr(Arrays.asList(1, 3), EVEN, -1));
        assertEquals(6, CollectionUtils.last(numbers));
        // last on an empty list gives null instead of throwing.
        assertNull(CollectionUtils.last(new ArrayList<Integer>()));
        assertEquals(Arrays.asList(2, 4, 6), CollectionUtils.addMatching(numbers, new ListSink<Integer>(), EVEN));
        assertArrayEquals(new Integer[] {1, 2, 3, 4, 6}, CollectionUtils.toArray(numbers, Integer.class));

        // Pairs an Integer with a String when the number's decimal text equals the string, e.g. 2
        // with "2".
        BinaryPredicate<Integer, String> sameNumber = (n, s) -> n.toString().equals(s);
        List<String> wanted = Arrays.asList("2", "6");
        assertEquals(Arrays.asList(2, 6), CollectionUtils.selectMatching(numbers, wanted, sameNumber));
        // As the test expects, this keeps the numbers that have no matching string, the complement
        // of selectMatching: 1, 3, 4 out of 1, 2, 3, 4, 6.
        assertEquals(Arrays.asList(1, 3, 4), CollectionUtils.retainMatching(numbers, wanted, sameNumber));

        Box box = new Box(5);
        List<Box> copies = CollectionUtils.collectValues(new Box[] {box});
        // The copy must be a different object that holds the same value.
        assertNotSame(box, copies.get(0));
        assertEquals(5, copies.get(0).value);
    }

    @Test
    void treeNodeBuildsAnIndexedTree() {
        TreeNode<String> root = TreeNode.create("root");
        // addChild returns the new child, so a1 hangs under a. The addEdge calls then put a2 under
        // the existing a and create b with b1 under it.
        root.addChild("a").addChild("a1");
        root.addEdge("a", "a2");
        root.addEdge("b", "b1");
        assertEquals(Arrays.asList("a1", "a2"), new ArrayList<>(root.getChildValues("a")));
        assertEquals(Arrays.asList("b1"), new ArrayList<>(root.getChildValues("b")));
        assertSame(root, root.find("b").getParent());
        // An unknown value gives an empty collection, not null.
        assertTrue(root.getChildValues("missing").isEmpty());
        // addParent puts a new node above root and returns it, and find on that node then reaches
        // root.
        TreeNode<String> top = root.addParent("top");
        assertSame(top, root.getParent());
        assertSame(root, top.find("root"));
    }

    @Test
    void equalBitRatesInOtherUnitsAreOneKey() {
        // 2 kilobits and 2000 bits must be equal and share a hash code, so the set keeps only one.
        assertEquals(1, new HashSet<>(Arrays.asList(BitRate.ofKilobits(2), BitRate.ofBits(2000))).size());
    }
}
