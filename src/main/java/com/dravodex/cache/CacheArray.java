package com.dravodex.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 缓存队列<br/>
 * Items added here are handed, in insertion order and one at a time, to the one CacheArrayFilter
 * linked with filter(...). The filter runs on a thread of a shared static pool; add(null) ends the
 * stream.
 */
public class CacheArray {

	/**
	 * Stands in for null in the queue, since LinkedBlockingQueue rejects null elements; drain
	 * matches it by identity.
	 */
	private static final Object END = new Object();

	/**
	 * Read when the shared pool is first created; the default is 100 threads.
	 */
	private static int maxPoolSize = 100;

	private static ThreadPoolExecutor pool = null;

	/**
	 * Counts only drains that run on the shared pool; arrays made with usePool false are not
	 * included.
	 */
	private static final AtomicInteger USING_POOL_SIZE = new AtomicInteger();

	private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<Object>();

	private final boolean usePool;

	private CacheArrayFilter filter = null;

	public CacheArray() {
		this(true);
	}

	/**
	 * @param usePool true: the filter runs on a thread of the shared pool; false: on a thread of
	 *                its own, for an array drained for the life of the program
	 */
	public CacheArray(boolean usePool) {
		this.usePool = usePool;
	}

	/**
	 * Sets the size of the shared pool that runs the filters (default 100).
	 */
	public static synchronized void initPool(int size) {
		maxPoolSize = size;
		if (pool != null) {
			// Growing raises the maximum first and shrinking lowers the core first, so core never
			// exceeds maximum, which ThreadPoolExecutor rejects.
			if (size > pool.getMaximumPoolSize()) {
				pool.setMaximumPoolSize(size);
				pool.setCorePoolSize(size);
			} else {
				pool.setCorePoolSize(size);
				pool.setMaximumPoolSize(size);
			}
		}
	}

	private static synchronized ExecutorService getPool() {
		if (pool == null) {
			// Created on first use with the size in force then; later initPool calls resize the
			// same pool.
			pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(maxPoolSize);
		}
		return pool;
	}

	/**
	 * @return pool threads running a filter
	 */
	public static int getUsingPoolSize() {
		return USING_POOL_SIZE.get();
	}

	public static int getMaxPoolSize() {
		return maxPoolSize;
	}

	/**
	 * @return busy / max pool threads
	 */
	public static double getUsage() {
		// For example, 25 busy threads with a maximum of 100 gives 0.25.
		return getUsingPoolSize() * 1.0 / getMaxPoolSize();
	}

	/**
	 * Links the filter that drains this array and starts draining.
	 */
	public synchronized void filter(CacheArrayFilter filter) {
		this.filter = filter;
		// Linked before draining starts, so every callback can already reach its array.
		filter.setCacheArray(this);
		if (usePool) {
			getPool().execute(this::drainInPool);
		} else {
			// Each such array gets an executor of its own whose thread is never shared or counted
			// in USING_POOL_SIZE.
			Executors.newSingleThreadExecutor().execute(this::drain);
		}
	}

	/**
	 * @param item an item, or null to end the stream
	 */
	public void add(Object item) {
		queue.add(item == null ? END : item);
	}

	/**
	 * Stops the filter: it gets terminated() instead of completed.
	 */
	public void terminate() {
		// Requires filter(...) to have been called first, since until then there is no filter to
		// stop.
		filter.terminated = true;
	}

	private void drainInPool() {
		USING_POOL_SIZE.incrementAndGet();
		try {
			drain();
		} finally {
			USING_POOL_SIZE.decrementAndGet();
		}
	}

	/**
	 * Hands every item to execute, the items since the last flush to executeBatch every loop timer
	 * and at the end, then calls completed with the item count; a filter that sets terminated is
	 * stopped and gets terminated() instead.
	 */
	private void drain() {
		int index = 0;
		int batchIndex = 0;
		List<Object> batch = new ArrayList<Object>();
		// A loop timer below 1 ms is raised to 1, so the flush deadline always moves forward.
		long loopTimer = Math.max(1L, filter.getLoopTimer());
		// A timer of 0 or less falls back to the loop timer as the wait for the next item.
		long idleWait = filter.getTimer() > 0 ? filter.getTimer() : loopTimer;
		long flushAt = System.currentTimeMillis() + loopTimer;
		try {
			while (!filter.terminated) {
				long now = System.currentTimeMillis();
				// With items pending, the wait is cut to the flush deadline, but to no less than 1
				// ms; for example, an idle wait of 5000 with a flush due in 300 ms waits 300.
				long wait = batch.isEmpty() ? idleWait : Math.max(1L, Math.min(idleWait, flushAt - now));
				// A timed-out poll returns null, which is no item and only leads on to the flush
				// check.
				Object item = queue.poll(wait, TimeUnit.MILLISECONDS);
				if (item == END) {
					// The last batch takes the current batchIndex, which no earlier flush has
					// used.
					if (!batch.isEmpty()) {
						filter.executeBatch(batchIndex, batch);
					}
					filter.completed(index);
					return;
				}
				if (item != null) {
					filter.execute(index++, item);
					batch.add(item);
				}
				now = System.currentTimeMillis();
				// Checked after every poll, whether it returned an item or timed out.
				if (now >= flushAt) {
					// Once terminated, pending items are no longer flushed.
					if (!batch.isEmpty() && !filter.terminated) {
						filter.executeBatch(batchIndex++, batch);
						batch = new ArrayList<Object>();
					}
					flushAt = now + loopTimer;
				}
			}
		} catch (InterruptedException e) {
			// The interrupt flag is restored, and the filter is then ended through terminated().
			Thread.currentThread().interrupt();
		} catch (RuntimeException e) {
			// A runtime exception from any callback ends the drain the same way a stop does.
			e.printStackTrace();
		}
		// Marked before the callback, so the filter sees itself stopped inside terminated().
		filter.terminated = true;
		filter.terminated();
	}
}
