/*
 * Tests the cache package. A CacheArray fed from two threads hands each item once, in arrival
 * order, to execute and executeBatch, then calls completed. A filter that sets terminated gets
 * terminated() and not completed. Cache entries expire, and DataObject gives back plain and
 * encrypted bytes.
 */
package com.dravodex.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CacheTest {

	@Test
	void cacheArrayHandsEveryItemOnceInOrderThenCompletes() throws Exception {
		List<Object> executed = Collections.synchronizedList(new ArrayList<>());
		List<Object> batched = Collections.synchronizedList(new ArrayList<>());
		List<Integer> indexes = new ArrayList<>();
		int[] completedSize = { -1 };
		CountDownLatch done = new CountDownLatch(1);
		CacheArray array = new CacheArray();
		// Timer 1 ms and loop timer 5 ms make drain flush executeBatch often, so many batches are
		// checked.
		array.filter(new CacheArrayFilter(1L, 5L) {
			@Override
			public void execute(Integer index, Object item) {
				indexes.add(index);
				executed.add(item);
			}

			@Override
			@SuppressWarnings({ "rawtypes", "unchecked" })
			public void executeBatch(Integer batchIndex, List batch) {
				batched.addAll(batch);
			}

			@Override
			public void completed(Integer size) {
				completedSize[0] = size;
				done.countDown();
			}
		});
		CompletableFuture<Void> a = CompletableFuture.runAsync(() -> feed(array, "a"));
		CompletableFuture<Void> b = CompletableFuture.runAsync(() -> feed(array, "b"));
		CompletableFuture.allOf(a, b).get();
		// The end marker goes in only after both feeders finish, so all 2000 items come before it.
		array.add(null);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals(2000, completedSize[0]);
		// Equal lists show that the batches together repeat every executed item in the same order,
		// the last flush before completed included.
		assertEquals(executed, batched);
		for (int i = 0; i < indexes.size(); i++) {
			assertEquals(i, indexes.get(i));
		}
		// The feeders interleave, so only each prefix's own order (a0 to a999, b0 to b999) is
		// checked.
		for (String prefix : new String[] { "a", "b" }) {
			List<Object> own = new ArrayList<>();
			executed.stream().filter(o -> ((String) o).startsWith(prefix)).forEach(own::add);
			assertEquals(1000, own.size());
			for (int i = 0; i < 1000; i++) {
				assertEquals(prefix + i, own.get(i));
			}
		}
	}

	private static void feed(CacheArray array, String prefix) {
		for (int i = 0; i < 1000; i++) {
			array.add(prefix + i);
		}
	}

	@Test
	void terminatedFilterStopsWithoutCompleted() throws Exception {
		List<Object> executed = Collections.synchronizedList(new ArrayList<>());
		CountDownLatch stopped = new CountDownLatch(1);
		boolean[] completed = { false };
		CacheArray array = new CacheArray();
		array.filter(new CacheArrayFilter(1L) {
			@Override
			public void execute(Integer index, Object item) {
				executed.add(item);
				// Setting terminated during item 1 ends the drain loop before item 2 is polled, so
				// executed is [0, 1] and the end marker is never read.
				if (index == 1) {
					this.terminated = true;
				}
			}

			@Override
			public void completed(Integer size) {
				completed[0] = true;
			}

			@Override
			public void terminated() {
				stopped.countDown();
			}
		});
		for (int i = 0; i < 5; i++) {
			array.add(i);
		}
		array.add(null);
		assertTrue(stopped.await(10, TimeUnit.SECONDS));
		assertEquals(List.of(0, 1), executed);
		assertFalse(completed[0]);
	}

	@Test
	void cacheEntryExpires() throws Exception {
		Cache.set("k", "v", 1);
		assertEquals("v", Cache.get("k"));
		// 1100 ms passes the 1 s time to live, so get finds the entry expired and removes it.
		Thread.sleep(1100);
		assertNull(Cache.get("k"));
	}

	@Test
	void dataObjectGivesBackWhatItStored(@TempDir Path dir) throws Exception {
		byte[] data = { 1, 2, 3, 0, -1 };
		// The t_objects folder does not exist yet; setObject creates it.
		String plain = dir.resolve("t_objects/plain").toString();
		new DataObject("", plain).setObject(data);
		assertArrayEquals(data, Files.readAllBytes(Path.of(plain)));
		String secret = dir.resolve("t_objects/secret").toString();
		new DataObject("key", secret).setObject(data);
		// With a key the file holds a random IV plus GCM cipher text, so it differs from the data,
		// yet getData decrypts it back.
		assertFalse(java.util.Arrays.equals(data, Files.readAllBytes(Path.of(secret))));
		assertArrayEquals(data, new DataObject("key", secret).getData());
	}
}
