/*
 * Exercises DriverDataSource on databases described by TestSupport: the pool growing to
 * MaxPoolSize and shrinking after IdleTimeout, LifeCycle closing a connection that is still
 * borrowed, closeAll waiting for a late return before ending threads named after the source, and
 * reloading a changed properties file. Pool sizes and closes change after the calls return, so
 * those checks poll through TestSupport.waitFor instead of asserting at once.
 */
package com.dravodex.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dravodex.TestSupport;
import com.dravodex.tool.ConfigProperties;

class DriverDataSourceTest {

	@Test
	void poolOpensAheadGrowsToItsLimitAndShrinksWhenIdle() throws Exception {
		// Pool settings are appended to the base properties text; MinPoolSize=2 and MaxPoolSize=3
		// bound what the asserts below expect.
		DriverDataSource ds = new DriverDataSource(TestSupport.dataSource("pool")
				+ "MinPoolSize=2\nMaxPoolSize=3\nRefreshPoolTimer=50ms\nIdleTimeout=1s\n");
		ConnectionPool pool = ds.getConnectionPool();
		Connection first = ds.getConnection();
		// The pool's count reaching 2 while one connection is out shows connections are opened
		// ahead of demand.
		TestSupport.waitFor(() -> pool.size() == 2);
		Connection second = ds.getConnection();
		Connection third = ds.getConnection();
		// With 3 of MaxPoolSize 3 in use, usage is 3/3 = 1.0.
		assertEquals(1.0, ds.getUsage());
		// A fourth borrow past the limit must fail, with error code 99903.
		SQLException full = assertThrows(SQLException.class, ds::getConnection);
		assertEquals(99903, full.getErrorCode());
		first.close();
		second.close();
		third.close();
		// Once all three are returned, usage drops to 0/3 = 0.0 while all 3 stay open in the pool.
		assertEquals(0.0, ds.getUsage());
		assertEquals(3, pool.getOpenConnectionSize());
		// After IdleTimeout the extra idle connection is closed, leaving 2 open.
		TestSupport.waitFor(() -> pool.getOpenConnectionSize() == 2);
	}

	@Test
	void lifeCycleClosesConnectionsInUse() throws Exception {
		ConfigProperties config = new ConfigProperties();
		// Settings go through a ConfigProperties object here, which covers the constructor taking
		// a config.
		config.load(new java.io.StringReader(TestSupport.dataSource("life") + "RefreshPoolTimer=50ms\nLifeCycle=1s\nAbortMode=close\n"));
		DriverDataSource ds = new DriverDataSource(config);
		Connection conn = ds.getConnection();
		// The connection is never returned, so only the LifeCycle limit can bring the open count
		// to 0 and close it.
		TestSupport.waitFor(() -> ds.getConnectionPool().getOpenConnectionSize() == 0);
		TestSupport.waitFor(() -> {
			try {
				return conn.isClosed();
			} catch (SQLException e) {
				return false;
			}
		});
	}

	@Test
	void closeAllLetsConnectionsInUseBeReturnedAndEndsThePoolThreads() throws Exception {
		DriverDataSource ds = new DriverDataSource(TestSupport.dataSource("closing") + "MinPoolSize=1\nRefreshPoolTimer=50ms\n");
		// The final check looks for threads whose names contain "closing".
		ds.setName("closing");
		Connection inUse = ds.getConnection();
		// Returns the borrowed connection after 1.5 s, so closeAll has a connection in use to wait
		// for.
		new Thread(() -> {
			try {
				Thread.sleep(1500);
				inUse.close();
			} catch (Exception e) {
			}
		}).start();
		long begin = System.currentTimeMillis();
		ds.closeAll(10);
		// The 5000 ms bound shows closeAll finishes soon after the connection comes back.
		assertTrue(System.currentTimeMillis() - begin < 5000);
		TestSupport.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().contains("closing")));
	}

	@Test
	void fileIsReloadedWhenItChanges(@TempDir Path dir) throws Exception {
		// AUTO_LOAD_TIMER is static, so lowering it to 100 affects every later ConfigProperties in
		// this JVM.
		ConfigProperties.AUTO_LOAD_TIMER = 100L;
		Path file = TestSupport.dataSourceFile(dir, "reload", "MaxPoolSize=1").toPath();
		DriverDataSource ds = new DriverDataSource(file.toFile());
		assertEquals(1, ds.getMaxPoolSize());
		// The rewrite changes both the database name and MaxPoolSize; the pool limit and the URL
		// must both follow it.
		Files.writeString(file, TestSupport.dataSource("reloaded") + "MaxPoolSize=5\n");
		TestSupport.waitFor(() -> ds.getMaxPoolSize() == 5);
		assertEquals(TestSupport.url("reloaded"), ds.getUrl());
	}
}
