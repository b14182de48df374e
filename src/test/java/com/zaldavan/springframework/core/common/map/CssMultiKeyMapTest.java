/*
 * Exercises a map keyed by one or several objects. Lookups by a plain key, by an array of parts or
 * by a CssHashKey hit only when the parts are equal in value, type and order. A locked map refuses
 * every write, including writes made through its views. On a synchronized map, removal through a
 * key-set iterator waits while putAll holds the write lock.
 */
package com.zaldavan.springframework.core.common.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class CssMultiKeyMapTest {

	@Test
	void storesUnderOneOrSeveralKeys() {
		CssMultiKeyMap<String> map = new CssMultiKeyMap<String>(8, 0.75f, true).synchronizedMap();
		map.put("one", "1");
		// The nested int array is matched by content: the lookup below finds the entry with a
		// fresh int[]{3, 4}.
		map.put(new Object[] { "a", 2, new int[] { 3, 4 } }, "a2");
		assertEquals("1", map.get("one"));
		// A one-element array and the plain key address the same entry.
		assertEquals("1", map.get(new Object[] { "one" }));
		assertEquals("a2", map.get("a", 2, new int[] { 3, 4 }));
		assertEquals("a2", map.get(new CssHashKey("a", 2, new int[] { 3, 4 })));
		// Swapped parts miss, and 2L misses because Long 2 is not equal to Integer 2.
		assertNull(map.get(2, "a", new int[] { 3, 4 }));
		assertNull(map.get("a", 2L, new int[] { 3, 4 }));
		assertTrue(map.containsKey("a", 2, new int[] { 3, 4 }));
		assertEquals(2, map.size());
		assertEquals("a2", map.remove("a", 2, new int[] { 3, 4 }));
		assertFalse(map.containsKey("a", 2, new int[] { 3, 4 }));

		CssHashKey ab = new CssHashKey("a", "b");
		assertEquals(ab, new CssHashKey("a", "b"));
		assertNotEquals(ab, new CssHashKey("b", "a"));
		// Nested arrays are rendered in brackets, and a null part is rendered as null.
		assertEquals("[a,[1,null]]", new CssHashKey("a", new Object[] { 1, null }).toString());
		// A key with no parts is refused.
		assertThrows(IllegalArgumentException.class, () -> new CssHashKey());
	}

	@Test
	void lockedMapRefusesWrites() {
		CssMultiKeyMap<String> map = new CssMultiKeyMap<>();
		map.put(new Object[] { "k", 1 }, "v");
		// Once locked, reads still work, as the get below shows. Every write throws, including
		// setValue on an entry and remove on a values iterator.
		map.lock();
		assertTrue(map.isLocked());
		assertThrows(IllegalStateException.class, () -> map.put("x", "y"));
		assertThrows(IllegalStateException.class, () -> map.putAll(Map.of("x", "y")));
		assertThrows(IllegalStateException.class, () -> map.remove(new Object[] { "k", 1 }));
		assertThrows(IllegalStateException.class, map::clear);
		assertThrows(IllegalStateException.class, () -> map.entrySet().iterator().next().setValue("w"));
		Iterator<String> values = map.values().iterator();
		values.next();
		assertThrows(IllegalStateException.class, values::remove);
		assertEquals("v", map.get("k", 1));
		// Writes are allowed again only after unLock.
		map.unLock();
		map.clear();
		assertTrue(map.isEmpty());
	}

	@Test
	void removingThroughAViewOfASynchronizedMapWaitsForTheWriteLock() throws Exception {
		CssMultiKeyMap<String> map = new CssMultiKeyMap<String>().synchronizedMap();
		map.put("a", "1");
		CountDownLatch inPutAll = new CountDownLatch(1), release = new CountDownLatch(1);
		// entrySet blocks until release, so putAll stays inside its write lock while the test
		// acts. inPutAll tells the test that putAll has reached that point.
		Map<Object, String> slow = new AbstractMap<Object, String>() {
			@Override
			public Set<Map.Entry<Object, String>> entrySet() {
				inPutAll.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
				// The set is empty, so putAll adds nothing, and removing "a" leaves the map empty
				// at the end.
				return Set.of();
			}
		};
		ExecutorService pool = Executors.newFixedThreadPool(2);
		try {
			Future<?> putAll = pool.submit(() -> map.putAll(slow));
			assertTrue(inPutAll.await(5, TimeUnit.SECONDS));
			// The iterator is taken and advanced on the test thread, and only its remove runs on
			// the pool thread.
			Iterator<Object> keys = map.keySet().iterator();
			keys.next();
			Future<?> remove = pool.submit(keys::remove);
			// 300 ms would be enough for a removal that did not wait to finish, so the removal
			// must still be pending.
			Thread.sleep(300);
			assertFalse(remove.isDone(), "removed while putAll held the write lock");
			release.countDown();
			putAll.get(5, TimeUnit.SECONDS);
			remove.get(5, TimeUnit.SECONDS);
			assertTrue(map.isEmpty());
		} finally {
			// A second countDown frees the blocked putAll thread if an assertion failed before the
			// release.
			release.countDown();
			pool.shutdownNow();
		}
	}
}
