package com.dravodex.cache;

import java.util.List;

/**
 * 缓存队列过滤器<br/>
 * The consumer of one CacheArray; a subclass overrides the callbacks it needs and sets terminated
 * to stop.
 */
public class CacheArrayFilter {

	/**
	 * Used when only the timer is given: batches are flushed once a second.
	 */
	private static final long DEFAULT_LOOP_TIMER = 1000L;

	/**
	 * Set to true by a subclass to stop; terminated() is then called instead of completed.
	 */
	protected volatile boolean terminated = false;

	private final long timer;

	private final long loopTimer;

	private CacheArray cacheArray = null;

	/**
	 * @param timer ms to wait for an item before the next check (0 = no delay)
	 */
	public CacheArrayFilter(long timer) {
		// The loop timer defaults to 1000 ms.
		this(timer, DEFAULT_LOOP_TIMER);
	}

	/**
	 * @param timer     ms to wait for an item before the next check (0 = no delay)
	 * @param loopTimer ms between executeBatch flushes
	 */
	public CacheArrayFilter(long timer, long loopTimer) {
		this.timer = timer;
		this.loopTimer = loopTimer;
	}

	/**
	 * Called for each item, in order.
	 *
	 * @param index 0-based arrival index
	 */
	public void execute(Integer index, Object item) {
	}

	/**
	 * Called with the items since the last flush, every loop timer and at the end.
	 */
	@SuppressWarnings("rawtypes")
	public void executeBatch(Integer batchIndex, List batch) {
	}

	/**
	 * Called after the end marker, with the number of items.
	 */
	public void completed(Integer size) {
	}

	/**
	 * Called when the filter stopped before the end marker.
	 */
	public void terminated() {
	}

	public CacheArray getCacheArray() {
		return cacheArray;
	}

	/**
	 * Package-private so that only CacheArray.filter links a filter to its array.
	 */
	void setCacheArray(CacheArray cacheArray) {
		this.cacheArray = cacheArray;
	}

	/**
	 * Read once when draining starts; changing it later has no effect on a running drain.
	 */
	long getTimer() {
		return timer;
	}

	/**
	 * Values below 1 are raised to 1 ms by the drain.
	 */
	long getLoopTimer() {
		return loopTimer;
	}
}
