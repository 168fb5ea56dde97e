package com.dravodex.datasource;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * DriverConnection <br>
 * A pooled connection handed out by DriverDataSource: every call goes to the origin connection,
 * and close() gives the origin back to the pool.
 */
public class DriverConnection implements Connection {

	/**
	 * Every wrapper belongs to the data source that lent out its origin, and gives the origin back
	 * only to that data source.
	 */
	private final DriverDataSource driverDataSource;

	/**
	 * The raw connection stays in the pool's maps under its hashCode while this wrapper exists.
	 */
	private final Connection origin;

	/**
	 * Guarded by this object's lock; once true, every forwarded call that goes through origin()
	 * fails.
	 */
	private boolean closed = false;

	public DriverConnection(DriverDataSource driverDataSource, Connection origin) {
		this.driverDataSource = driverDataSource;
		this.origin = origin;
	}

	/**
	 * @return the hash code of the origin connection, its key in the pool
	 */
	public Integer getOriginConnectionHashCode() {
		// Matches the keys of ConnectionPool, which also uses the origin's hashCode.
		return origin.hashCode();
	}

	public DriverDataSource getDriverDataSource() {
		return driverDataSource;
	}

	@Override
	public synchronized void close() throws SQLException {
		// A second close does nothing, so the origin is not handed back twice.
		if (!closed) {
			closed = true;
			// closeConnection decides whether the origin is freed for reuse or closed.
			driverDataSource.closeConnection(origin);
		}
	}

	@Override
	public synchronized boolean isClosed() throws SQLException {
		// Also true when the origin itself was closed, for example by a pool abort.
		return closed || origin.isClosed();
	}

	/**
	 * Aborts the origin through the data source, which drops it from the pool; the executor may
	 * be null.
	 */
	@Override
	public synchronized void abort(Executor executor) throws SQLException {
		// Marked closed before the abort, so this wrapper refuses further calls even if the abort
		// fails. The executor is not passed on; the data source's AbortMode decides how the origin
		// ends.
		closed = true;
		driverDataSource.abort(getOriginConnectionHashCode());
	}

	/**
	 * @return the origin, while this connection is open; after close it belongs to the pool
	 */
	private Connection origin() throws SQLException {
		// Guards each forwarded call, so a wrapper that has been given back cannot reach an origin
		// that another borrower now holds.
		if (closed) {
			throw new SQLException("The connection is closed.");
		}
		return origin;
	}

	@Override
	public Statement createStatement() throws SQLException {
		// Statements come from the origin, so their getConnection returns the origin and not this
		// wrapper.
		return origin().createStatement();
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return origin().prepareStatement(sql);
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException {
		return origin().prepareCall(sql);
	}

	@Override
	public String nativeSQL(String sql) throws SQLException {
		return origin().nativeSQL(sql);
	}

	/**
	 * The sync connections opened for this one copied its auto-commit mode when they opened; the
	 * change is passed on to them, so forwarded commits and rollbacks keep matching.
	 */
	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException {
		origin().setAutoCommit(autoCommit);
		// The list is keyed by the origin's hash code; null means no sync connections were opened
		// for it.
		List<DriverExecutor> syncExecutors = DriverExecutor.SYNC_EXECUTOR_MARK.get(getOriginConnectionHashCode());
		if (syncExecutors != null) {
			for (DriverExecutor syncExecutor : syncExecutors) {
				// If one sync connection fails, the exception stops the loop; the origin and any
				// earlier sync connections already have the new mode.
				syncExecutor.getConnection().setAutoCommit(autoCommit);
			}
		}
	}

	@Override
	public boolean getAutoCommit() throws SQLException {
		return origin().getAutoCommit();
	}

	@Override
	public void commit() throws SQLException {
		// Only the origin commits here; this method does not pass the commit on to any sync
		// connections.
		origin().commit();
	}

	@Override
	public void rollback() throws SQLException {
		// Only the origin rolls back here.
		origin().rollback();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException {
		return origin().getMetaData();
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException {
		origin().setReadOnly(readOnly);
	}

	@Override
	public boolean isReadOnly() throws SQLException {
		return origin().isReadOnly();
	}

	@Override
	public void setCatalog(String catalog) throws SQLException {
		origin().setCatalog(catalog);
	}

	@Override
	public String getCatalog() throws SQLException {
		return origin().getCatalog();
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException {
		origin().setTransactionIsolation(level);
	}

	@Override
	public int getTransactionIsolation() throws SQLException {
		return origin().getTransactionIsolation();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException {
		return origin().getWarnings();
	}

	@Override
	public void clearWarnings() throws SQLException {
		origin().clearWarnings();
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
		return origin().createStatement(resultSetType, resultSetConcurrency);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
			throws SQLException {
		return origin().prepareStatement(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return origin().prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException {
		return origin().getTypeMap();
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
		origin().setTypeMap(map);
	}

	@Override
	public void setHoldability(int holdability) throws SQLException {
		origin().setHoldability(holdability);
	}

	@Override
	public int getHoldability() throws SQLException {
		return origin().getHoldability();
	}

	@Override
	public Savepoint setSavepoint() throws SQLException {
		return origin().setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException {
		return origin().setSavepoint(name);
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException {
		origin().rollback(savepoint);
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
		origin().releaseSavepoint(savepoint);
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
			throws SQLException {
		return origin().createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		return origin().prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability) throws SQLException {
		return origin().prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
		return origin().prepareStatement(sql, autoGeneratedKeys);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
		return origin().prepareStatement(sql, columnIndexes);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
		return origin().prepareStatement(sql, columnNames);
	}

	@Override
	public Clob createClob() throws SQLException {
		return origin().createClob();
	}

	@Override
	public Blob createBlob() throws SQLException {
		return origin().createBlob();
	}

	@Override
	public NClob createNClob() throws SQLException {
		return origin().createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException {
		return origin().createSQLXML();
	}

	@Override
	public boolean isValid(int timeout) throws SQLException {
		// After close this throws instead of returning false.
		return origin().isValid(timeout);
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException {
		// The two setClientInfo methods use the origin directly, since origin() throws
		// SQLException, which they may not declare; so they still reach the origin after close.
		origin.setClientInfo(name, value);
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException {
		origin.setClientInfo(properties);
	}

	@Override
	public String getClientInfo(String name) throws SQLException {
		return origin().getClientInfo(name);
	}

	@Override
	public Properties getClientInfo() throws SQLException {
		return origin().getClientInfo();
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
		return origin().createArrayOf(typeName, elements);
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
		return origin().createStruct(typeName, attributes);
	}

	@Override
	public void setSchema(String schema) throws SQLException {
		origin().setSchema(schema);
	}

	@Override
	public String getSchema() throws SQLException {
		return origin().getSchema();
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
		origin().setNetworkTimeout(executor, milliseconds);
	}

	@Override
	public int getNetworkTimeout() throws SQLException {
		return origin().getNetworkTimeout();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// Checking this wrapper first lets callers unwrap to DriverConnection, for example to read
		// getOriginConnectionHashCode.
		return iface.isInstance(this) ? iface.cast(this) : origin().unwrap(iface);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// Checks this wrapper first as well; past that point, after close, it throws instead of
		// returning false.
		return iface.isInstance(this) || origin().isWrapperFor(iface);
	}
}
