package com.dravodex.datasource;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Connection Pool<br/>
 * The connections of one DriverDataSource, keyed by their hash code: each is either idle (in the
 * idle list, with an idle-begin mark) or in use (with a using-at mark). The mark maps may be
 * iterated while connections are removed.
 */
public class ConnectionPool {

	/**
	 * Every map and the idle list are keyed by the connection's hashCode, which must stay the same
	 * and be distinct for each open connection.
	 */
	private final Map<Integer, Connection> connectionMark = new ConcurrentHashMap<Integer, Connection>();

	private final Map<Integer, Date> connectionOpenedAtMark = new ConcurrentHashMap<Integer, Date>();

	private final Map<Integer, Date> connectionUsingAtMark = new ConcurrentHashMap<Integer, Date>();

	private final Map<Integer, Date> connectionIdleBeginMark = new ConcurrentHashMap<Integer, Date>();

	private final Map<Integer, String> connectionThreadMark = new ConcurrentHashMap<Integer, String>();

	/**
	 * Ordered by when each connection became idle: add and freed append at the tail, getConnection
	 * polls from the head.
	 */
	private final LinkedList<Integer> idleList = new LinkedList<Integer>();

	/**
	 * Adds a newly opened connection as idle.
	 */
	public synchronized void add(Connection conn) {
		Integer hashCode = conn.hashCode();
		Date now = new Date();
		connectionMark.put(hashCode, conn);
		connectionOpenedAtMark.put(hashCode, now);
		connectionIdleBeginMark.put(hashCode, now);
		idleList.add(hashCode);
	}

	/**
	 * Takes the longest idle connection and marks it in use by this thread.
	 *
	 * @return the connection, or null when none is idle
	 */
	public synchronized Connection getConnection() {
		while (!idleList.isEmpty()) {
			// Entries whose connection was already removed are skipped, and the next one is tried.
			Integer hashCode = idleList.poll();
			Connection conn = connectionMark.get(hashCode);
			if (conn != null) {
				connectionIdleBeginMark.remove(hashCode);
				connectionUsingAtMark.put(hashCode, new Date());
				// The thread name is kept after freed, so it shows the last borrower.
				connectionThreadMark.put(hashCode, Thread.currentThread().getName());
				return conn;
			}
		}
		return null;
	}

	/**
	 * Puts a returned connection back as idle.
	 */
	public synchronized void freed(Integer hashCode) {
		// Connections that were already removed or are already idle are ignored, so a second free
		// adds no duplicate.
		if (connectionMark.containsKey(hashCode) && !idleList.contains(hashCode)) {
			connectionUsingAtMark.remove(hashCode);
			connectionIdleBeginMark.put(hashCode, new Date());
			idleList.add(hashCode);
		}
	}

	public synchronized void removeConnectionUsingAtMark(Integer hashCode) {
		connectionUsingAtMark.remove(hashCode);
	}

	public synchronized void removeAll(Integer hashCode) {
		connectionMark.remove(hashCode);
		connectionOpenedAtMark.remove(hashCode);
		connectionUsingAtMark.remove(hashCode);
		connectionIdleBeginMark.remove(hashCode);
		connectionThreadMark.remove(hashCode);
		// The Integer argument makes this LinkedList.remove(Object), which removes the element and
		// not the entry at that index.
		idleList.remove(hashCode);
	}

	/**
	 * @return whether the connection is still open, idle or in use
	 */
	public boolean contains(Integer hashCode) {
		// Not synchronized; it reads the concurrent map directly.
		return connectionMark.containsKey(hashCode);
	}

	/**
	 * @return a copy of the idle list
	 */
	public synchronized List<Integer> list() {
		// A copy is returned, so callers may abort entries while they iterate over it.
		return new ArrayList<Integer>(idleList);
	}

	/**
	 * @return the number of idle connections
	 */
	public synchronized int size() {
		// Counts idle connections only; in-use ones are not included.
		return idleList.size();
	}

	/**
	 * @return idle and in-use connections
	 */
	public Integer getOpenConnectionSize() {
		return connectionMark.size();
	}

	/**
	 * The live maps are returned; callers iterate them while entries are removed, which
	 * ConcurrentHashMap allows.
	 */
	public Map<Integer, Connection> getConnectionMark() {
		return connectionMark;
	}

	public Map<Integer, Date> getConnectionOpenedAtMark() {
		return connectionOpenedAtMark;
	}

	public Map<Integer, Date> getConnectionUsingAtMark() {
		return connectionUsingAtMark;
	}

	public Map<Integer, Date> getConnectionIdleBeginMark() {
		return connectionIdleBeginMark;
	}

	public Map<Integer, String> getConnectionThreadMark() {
		return connectionThreadMark;
	}
}
