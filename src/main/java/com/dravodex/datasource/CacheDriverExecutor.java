package com.dravodex.datasource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Consumer;

import com.dravodex.cache.CacheArray;

/**
 * 缓存驱动执行器<br/>
 * A DriverExecutor that also streams query rows into a CacheArray: each row goes to the array as
 * it is read, then the end marker (null); all rows are read before the call returns.
 */
public class CacheDriverExecutor extends DriverExecutor {

	public CacheDriverExecutor(Connection connection) {
		super(connection);
	}

	public void find(String sql, Map<String, Object> params, CacheArray rows) throws SQLException {
		find(0, 0, sql, params, rows);
	}

	public void find(int cursorStart, int maxRows, String sql, Map<String, Object> params, CacheArray rows)
			throws SQLException {
		// converParams is given the original sql, not the converted one.
		stream(rows, handler -> find(cursorStart, maxRows, converSql(sql), converParams(sql, params), handler));
	}

	public void find(int cursorStart, int maxRows, String sql, CacheArray rows) throws SQLException {
		// No parameters are bound, and the sql is passed on without conversion.
		stream(rows, handler -> find(cursorStart, maxRows, sql, Arrays.asList(), handler));
	}

	public void callAndReturnList(int cursorStart, int maxRows, String sql, CacheArray rows) throws SQLException {
		stream(rows, handler -> callAndReturnList(cursorStart, maxRows, sql, Arrays.asList(), handler));
	}

	/**
	 * Ends the stream with null after the last row; on an error the array's filter is stopped
	 * instead.
	 */
	private static void stream(CacheArray rows, RowReader reader) throws SQLException {
		try {
			// Each row is queued as soon as it is read, so the filter can work while the query is
			// still running.
			reader.read(rows::add);
		} catch (SQLException e) {
			// The filter is stopped before rethrowing, so it ends through terminated() rather than
			// waiting for an end marker that will never come.
			rows.terminate();
			throw e;
		}
		// The end marker is sent only after every row has been read.
		rows.add(null);
	}

	private interface RowReader {
		void read(Consumer<Map<String, Object>> handler) throws SQLException;
	}
}
