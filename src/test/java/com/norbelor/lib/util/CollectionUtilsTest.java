/*
 * Checks CollectionUtils' conversions between collections and key=value strings, with and without
 * URL encoding. It also covers index lookup, candidate search, emptiness, map sorting and random
 * picking, and the add and remove results of ConcurrentHashSet, including empty, null and
 * duplicate input.
 */
package com.norbelor.lib.util;

import android.content.ContentValues;
import android.util.SparseIntArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CollectionUtilsTest {

    @Test
    public void joinsEachKindOfCollection() {
        ContentValues values = new ContentValues();
        values.put("a", 1);
        // ContentValues joins as key=value, and an empty one gives "".
        assertEquals("a=1", CollectionUtils.join(values));
        assertEquals("", CollectionUtils.join(new ContentValues()));
        assertEquals("x,y", CollectionUtils.join(",", Arrays.asList("x", "y")));
        assertEquals("", CollectionUtils.join(Collections.emptyList()));
        // With no separator given, "&" is used.
        assertEquals("1&2", CollectionUtils.join(new Integer[] {1, 2}));

        // LinkedHashMap keeps the order of the joined output fixed.
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("k y", "v&w");
        map.put("n", null);
        // Without the flag nothing is encoded, and the null value gives "n=".
        assertEquals("k y=v&w&n=", CollectionUtils.join(map));
        // With the flag, keys and values are URL-encoded: space as "+" and "&" as "%26".
        assertEquals("k+y=v%26w;n=", CollectionUtils.join(";", map, true));

        SparseIntArray sparse = new SparseIntArray();
        sparse.put(9, 90);
        sparse.put(3, 30);
        // Joined in key order, 3 before 9, although 9 was put first.
        assertEquals("3=30|9=90", CollectionUtils.join("|", sparse));
    }

    @Test
    public void splitsWithAndWithoutDecoding() {
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("k+y", "v%26w");
        expected.put("e", "");
        // Without decoding, keys and values stay as written, and "e" with no "=" maps to "".
        assertEquals(expected, CollectionUtils.split("k+y=v%26w&e"));
        // With true, "k+y" decodes to "k y" and "v%26w" to "v&w".
        Map<String, String> decoded = CollectionUtils.split(";", "k+y=v%26w;e", true);
        assertEquals("v&w", decoded.get("k y"));
        assertEquals("", decoded.get("e"));
        // null input gives an empty map, not null.
        assertTrue(CollectionUtils.split(null).isEmpty());
    }

    @Test
    public void searchesSortsAndPicks() {
        assertEquals(2, CollectionUtils.indexOf(new int[] {5, 6, 7}, 7));
        assertEquals(-1, CollectionUtils.indexOf(new int[] {5}, 7));
        assertEquals(1, CollectionUtils.indexOf(new String[] {"a", "b"}, "b"));
        assertEquals(-1, CollectionUtils.indexOf(new String[] {"a"}, null));
        // Candidates are tried in argument order: "a" is absent and "c" is present, so "c" is
        // returned although "b" comes first in the list.
        assertEquals("c", CollectionUtils.search(Arrays.asList("b", "c"), "a", "c", "b"));
        assertNull(CollectionUtils.search(Arrays.asList("b"), "a"));
        assertTrue(CollectionUtils.isEmpty((Map<String, String>) null));
        assertTrue(CollectionUtils.isEmpty(new String[0]));
        assertFalse(CollectionUtils.isEmpty(Arrays.asList(1)));

        Map<String, Integer> map = new HashMap<String, Integer>();
        map.put("b", 2);
        map.put("c", 3);
        map.put("a", 1);
        Map<String, Integer> sorted = CollectionUtils.sortMap(map, new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> l, Map.Entry<String, Integer> r) {
                // Descending by value: c (3), b (2), a (1).
                return r.getValue() - l.getValue();
            }
        });
        // The returned map keeps the comparator's order.
        assertEquals(Arrays.asList("c", "b", "a"), Arrays.asList(sorted.keySet().toArray()));

        List<String> list = Arrays.asList("x", "y", "z");
        Set<String> picked = new HashSet<String>();
        // For 200 draws from 3, the chance that one given element never appears is (2/3)^200, so a
        // miss points to an element that cannot be picked.
        for (int i = 0; i < 200; i++) {
            picked.add(CollectionUtils.random(list));
        }
        assertEquals(new HashSet<String>(list), picked);
        // An empty list gives null.
        assertNull(CollectionUtils.random(Collections.<String>emptyList()));
    }

    @Test
    public void concurrentHashSetAddsOnceAndRemoves() {
        ConcurrentHashSet<String> set = new ConcurrentHashSet<String>();
        assertTrue(set.add("a"));
        assertFalse(set.add("a"));
        // addIfAbsent returns false for an element already present, like add.
        assertFalse(set.addIfAbsent("a"));
        assertTrue(set.addIfAbsent("b"));
        assertTrue(set.contains("b"));
        assertTrue(set.remove("a"));
        assertFalse(set.remove("a"));
        // After the remove, only "b" is left.
        assertEquals(Collections.singleton("b"), new HashSet<String>(set));
    }
}
