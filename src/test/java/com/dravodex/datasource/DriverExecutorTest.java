/*
 * Checks that CacheDriverExecutor runs DDL, named-parameter inserts and selects on a pooled
 * connection. It also streams a query into a CacheArray whose filter is called for each row and
 * then once on completion, and closing the executor closes the connection and gives it back to the
 * pool.
 */
package com.dravodex.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dravodex.TestSupport;
import com.dravodex.cache.CacheArray;
import com.dravodex.cache.CacheArrayFilter;

class DriverExecutorTest {

	@Test
	void pooledConnectionRunsStatementsAndReturnsToThePool(@TempDir Path dir) throws Exception {
		DriverDataSource ds = new DriverDataSource(TestSupport.dataSourceFile(dir, "core"));
		Connection conn = ds.getConnection();
		// The idle count is taken while the connection is out, so after close the pool must hold
		// exactly one more.
		int idle = ds.getConnectionPool().size();
		CacheDriverExecutor executor = new CacheDriverExecutor(conn);
		executor.execute("CREATE TABLE item (id INT PRIMARY KEY, name VARCHAR(20))");
		for (int i = 1; i <= 3; i++) {
			assertEquals(1, executor.execute("INSERT INTO item (id, name) VALUES (:id, :name)", Map.of("id", i, "name", "n" + i)));
		}
		List<Map<String, Object>> rows = executor.find("SELECT * FROM item WHERE id > :id ORDER BY id", Map.of("id", 1));
		assertEquals(List.of(Map.of("id", 2, "name", "n2"), Map.of("id", 3, "name", "n3")), rows);

		// The callbacks may run on another thread, hence the synchronized list and a latch waited
		// on for up to 10 seconds.
		List<Object> streamed = Collections.synchronizedList(new ArrayList<>());
		CountDownLatch completed = new CountDownLatch(1);
		CacheArray array = new CacheArray();
		// execute collects each streamed row, and completed releases the latch once the rows end.
		array.filter(new CacheArrayFilter(1L) {
			@Override
			public void execute(Integer index, Object item) {
				streamed.add(item);
			}

			@Override
			public void completed(Integer size) {
				completed.countDown();
			}
		});
		// This overload fills the array instead of returning rows; the empty map binds no
		// parameters.
		executor.find("SELECT * FROM item ORDER BY id", Map.of(), array);
		assertTrue(completed.await(10, TimeUnit.SECONDS));
		assertEquals(3, streamed.size());
		// Rows arrive in query order as column-name maps.
		assertEquals(Map.of("id", 1, "name", "n1"), streamed.get(0));

		executor.close();
		assertTrue(conn.isClosed());
		assertEquals(idle + 1, ds.getConnectionPool().size());
	}
}
