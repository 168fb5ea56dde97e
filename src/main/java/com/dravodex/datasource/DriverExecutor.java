/*
 * Wraps one JDBC connection to run queries, procedure calls and updates, returning rows as maps
 * keyed by column label, and to read table metadata. Statements written with :name placeholders
 * are rewritten to ? and their values are ordered from a map. When the connection is a
 * DriverConnection, its data source's configuration decides which statements may run and which are
 * logged. Calls, updates and non-empty batches that succeed on it are replayed through executors
 * on the data source's sync connections, which are opened on first use and kept in a static map
 * keyed by the original connection's hash code. Commit, rollback, close and abort reach those sync
 * executors before the main connection. Log lines pass through a shared static cache into daily
 * CSV files, which are rotated by size and deleted after a set number of days.
 */
package com.dravodex.datasource;

import com.dravodex.cache.CacheArray;
import com.dravodex.cache.CacheArrayFilter;
import com.dravodex.log.Logger;
import com.dravodex.log.LoggerFactory;
import com.dravodex.tool.CodeEscape;
import com.dravodex.tool.CommonTools;
import com.dravodex.tool.ConfigProperties;
import com.dravodex.tool.FileTools;
import com.dravodex.tool.ResultMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 驱动执行器
 */
public class DriverExecutor {

	/** 同步代理对象句柄 KEY - 同步连接池网关句柄(主连接KEY), VALUE - 同步连接池(连接执行器) */
	protected final static Map<Integer, List<DriverExecutor>> SYNC_EXECUTOR_MARK = new ConcurrentHashMap<Integer, List<DriverExecutor>>();
	
	/** 同步连接错误时间戳 */
	private final static Map<Integer, Long> SYNC_CONN_ERROR_TIME = new ConcurrentHashMap<Integer, Long>();
	
	/** 同步执行SQL日志信息(联合键 KEY - 执行器HashCode+"_"+连接HashCode, VALUE - 日志信息)  */
	private final static Map<String, String> SQL_LOG_MSG_MAPPING = new ConcurrentHashMap<String, String>();
	
	/** 同步执行SQL日志最后执行判断(联合键 KEY - 执行器HashCode+"_"+连接HashCode, VALUE - 超额标识)  */
	private final static Map<String, Boolean> SQL_LOG_OVERSPEND_MAPPING = new ConcurrentHashMap<String, Boolean>();
	
	/**
	 * Logger for the runtime class, used by instance methods; the static paths get a logger for
	 * DriverExecutor itself on each use.
	 */
	protected Logger log = null;
	
	/** 列名大小写 - 大写*/
	public final static String COLUMN_NAME_CASE_UPPER = "UPPER";

	/** 列名大小写 - 小写*/
	public final static String COLUMN_NAME_CASE_LOWER = "LOWER";

	/** 列名大小写 - 默认*/
	public final static String COLUMN_NAME_CASE_ORIGINAL = "ORIGINAL";
	
	/** 字段名大小写模式*/
	public static String COLUMN_NAME_CASE_MODE = COLUMN_NAME_CASE_ORIGINAL;
	
	/** 是否关闭*/
	protected boolean closed = true;
	
	/** 连接 */
	protected Connection connection = null;
	
	/** SQL执行日志缓存数组 */
	private static CacheArray sqlLogCacheArray = null;
	
	/**
	 * 构建
	 * 
	 * @param connection 连接
	 */
	public DriverExecutor(Connection connection) {
		log = LoggerFactory.getLogger(getClass());
		this.connection = connection;
		if (this.connection == null) {
			// Lifecycle entries such as this one use sequence 0, so writeSqlLog never buffers them
			// for the overspend check and, when logging is on, queues them at once.
			writeSqlLog("open", 0, "open", "The connection is null");
		} else {
			try {
				writeSqlLog("open", 0, "open", String.format("AutoCommit=%s", this.connection.getAutoCommit() + ""));
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		// The flag starts true only without a connection; while it is false, isClosed still asks
		// the connection itself.
		this.closed = this.connection == null;
	}
	
	public Connection getConnection() {
		return this.connection;
	}
	
	/**
	 * Reads metadata from a query whose WHERE 1 = 0 returns no rows, mapping each column label
	 * (after converCase) to its Java class name. The map is created on the first column, so a
	 * result with no columns returns null. The table name goes into the SQL text exactly as given.
	 */
	public Map<String, Object> getColumnClasses(String tableName) throws SQLException {
		Map<String, Object> types = null;
		ResultSet result = null;
		PreparedStatement statement = null;
		String sql = String.format("SELECT * FROM %s WHERE 1 = 0", tableName);
		try {
			statement = this.connection.prepareStatement(sql);
			result = statement.executeQuery();
			ResultSetMetaData rsmd = result.getMetaData();
			for (int i = 0; i < rsmd.getColumnCount(); i++) {
				if (types == null) {
					types = new ResultMap<String, Object>();
				}
				String cn = rsmd.getColumnClassName(i + 1);
				types.put(converCase(rsmd.getColumnLabel(i + 1)), cn);
			}

			return types;
		} finally {
			close(result, statement);
		}
	}
	
	/**
	 * Same empty-result metadata query as getColumnClasses, but the values are the database type
	 * names; null when there are no columns.
	 */
	public Map<String, Object> getColumnTypes(String tableName) throws SQLException {
		ResultSet result = null;
		PreparedStatement statement = null;
		String sql = String.format("SELECT * FROM %s WHERE 1 = 0", tableName);
		Map<String, Object> types = null;
		try {
			statement = this.connection.prepareStatement(sql);
			result = statement.executeQuery();
			ResultSetMetaData rsmd = result.getMetaData();
			for (int i = 0; i < rsmd.getColumnCount(); i++) {
				if (types == null) {
					types = new ResultMap<String, Object>();
				}
				types.put(converCase(rsmd.getColumnLabel(i + 1)), rsmd.getColumnTypeName(i + 1));
			}
			return types;
		} finally {
			close(result, statement);
		}
	}
	
	/**
	 * Builds one map per column, in result order, with NAME, PRIMARY_KEY, DATA_TYPE, JAVA_TYPE,
	 * PRECISION and ALLOW_NULLABLE. PRIMARY_KEY is UNKNOWN when getPrimaryKeys returned null after
	 * an exception, otherwise Y or N.
	 */
	public List<Map<String, Object>> desc(String tableName) throws SQLException {
		List<String> primaryKeys = getPrimaryKeys(tableName);
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
		ResultSet result = null;
		PreparedStatement statement = null;
		String sql = String.format("SELECT * FROM %s WHERE 1 = 0", tableName);
		try {
			statement = this.connection.prepareStatement(sql);
			result = statement.executeQuery();
			ResultSetMetaData rsmd = result.getMetaData();
			for (int i = 0; i < rsmd.getColumnCount(); i++) {
				Map<String, Object> types = new ResultMap<String, Object>();
				int ci = i + 1;
				// isNullable returns 1 only for columnNullable; both columnNoNulls (0) and
				// columnNullableUnknown (2) are reported as N.
				boolean nullable = rsmd.isNullable(ci) == 1;
				String name = converCase(rsmd.getColumnLabel(ci));
				String isPk = "UNKNOWN";
				if (primaryKeys != null) {
					// contains compares exact case: name has been through converCase, while the
					// list holds COLUMN_NAME as the metadata returns it.
					isPk = primaryKeys.contains(name) ? "Y" : "N";
				}
				types.put("NAME", name);
				types.put("PRIMARY_KEY", isPk);
				types.put("DATA_TYPE", rsmd.getColumnTypeName(ci));
				types.put("JAVA_TYPE", rsmd.getColumnClassName(ci));
				types.put("PRECISION", rsmd.getPrecision(ci));
				types.put("ALLOW_NULLABLE", nullable ? "Y" : "N");
				results.add(types);
			}
			return results;
		} finally {
			close(result, statement);
		}
	}
	
	/**
	 * Closes the result set before its statement; either may be null.
	 */
	private static void close(ResultSet result, Statement statement) throws SQLException {
		if (result != null) {
			result.close();
		}
		if (statement != null) {
			statement.close();
		}
	}
	
	/**
	 * Walks every TABLE entry from the metadata and reads the primary key columns of the first
	 * matching one. Any exception is logged as a warning and turns into a null result, which desc
	 * reports as UNKNOWN.
	 */
	public List<String> getPrimaryKeys(String _tableName) {
		try {
			List<String> pks = new ArrayList<String>();
			DatabaseMetaData meta = this.connection.getMetaData();
			ResultSet tables = meta.getTables(null, null, "%", new String[] { "TABLE" });
			while (tables.next()) {
				String catalog = tables.getString("TABLE_CAT");
				String schema = tables.getString("TABLE_SCHEM");
				String tableName = tables.getString("TABLE_NAME");
				// Only the first table whose name, or schema.name, matches, ignoring case, in any
				// catalog is used; an unmatched name gives an empty list.
				if (tableName.equalsIgnoreCase(_tableName) || (schema + "." + tableName).equalsIgnoreCase(_tableName)) {
					ResultSet primaryKeys = meta.getPrimaryKeys(catalog, schema, tableName);
					while (primaryKeys.next())
						pks.add(primaryKeys.getString("COLUMN_NAME"));
					break;
				}
			}
			return pks;
		} catch (Exception e) {
			log.warn(e);
			return null;
		}
	}
	
	/**
	 * Lists every table the metadata returns, one map per table with TABLE_SCHEMA (null where the
	 * driver gives no schema) and TABLE_NAME.
	 */
	public List<Map<String, Object>> getAllTables() throws SQLException {
		List<Map<String, Object>> tablesList = new ArrayList<Map<String, Object>>();
		DatabaseMetaData meta = this.connection.getMetaData();
		ResultSet tables = meta.getTables(null, null, "%", new String[] { "TABLE" });
		while (tables.next()) {
			tables.getString("TABLE_CAT");
			String schema = tables.getString("TABLE_SCHEM");
			String tableName = tables.getString("TABLE_NAME");
			Map<String, Object> t = new ResultMap<String, Object>();
			t.put("TABLE_SCHEMA", schema);
			t.put("TABLE_NAME", tableName);
			tablesList.add(t);
		}
		return tablesList;
	}

	public List<Map<String, Object>> getAllTables(String _schema) throws SQLException {
		List<Map<String, Object>> tablesList = new ArrayList<Map<String, Object>>();
		DatabaseMetaData meta = this.connection.getMetaData();
		ResultSet tables = meta.getTables(null, null, "%", new String[] { "TABLE" });
		while (tables.next()) {
			String schema = tables.getString("TABLE_SCHEM");
			// Keeps only rows whose schema equals _schema ignoring case; rows with a null schema
			// never match, so a null _schema yields an empty list.
			if (schema != null && schema.equalsIgnoreCase(_schema)) {
				tables.getString("TABLE_CAT");
				String tableName = tables.getString("TABLE_NAME");
				Map<String, Object> t = new ResultMap<String, Object>();
				t.put("TABLE_SCHEMA", schema);
				t.put("TABLE_NAME", tableName);
				tablesList.add(t);
			}
		}
		return tablesList;
	}
	
	/**
	 * Runs find from row 0 with a cap of one row, so at most one row is fetched; null when the
	 * query returns none.
	 */
	public Map<String, Object> first(String sql, Map<String, Object> params) throws SQLException {
		List<Map<String, Object>> list = find(0, 1, sql, params);
		if (list.size() > 0) {
			return list.get(0);
		}
		return null;
	}

	/**
	 * Passes an empty parameter list, which binds nothing.
	 */
	public Map<String, Object> first(String sql) throws SQLException {
		return first(sql, Arrays.asList());
	}

	public Map<String, Object> first(String sql, List<Object> params) throws SQLException {
		List<Map<String, Object>> list = find(0, 1, sql, params);
		if (list.size() > 0) {
			return list.get(0);
		}
		return null;
	}
	
	/**
	 * A start of 0 and a cap of 0 mean every row from the first, with no setMaxRows call.
	 */
	public List<Map<String, Object>> find(String sql) throws SQLException {
		return find(0, 0, sql, Arrays.asList());
	}

	public List<Map<String, Object>> find(int cursorStart, int maxRows, String sql) throws SQLException {
		return find(cursorStart, maxRows, sql, Arrays.asList());
	}
	
	public List<Map<String, Object>> find(String sql, Map<String, Object> params) throws SQLException {
		return find(0, 0, sql, params);
	}
	
	public List<Map<String, Object>> find(int cursorStart, int maxRows, String sql, Map<String, Object> params) throws SQLException {
		// converParams must read the original text, since the rewritten SQL no longer holds the
		// names; both walk the placeholders in the same order.
		String csql = converSql(sql);
		List<Object> cparams = converParams(sql, params);
		return find(cursorStart, maxRows, csql, cparams);
	}

	public List<Map<String, Object>> find(int cursorStart, int maxRows, String sql, List<Object> params)
			throws SQLException {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// Collects the rows that the streaming overload hands out one by one.
		find(cursorStart, maxRows, sql, params, rows::add);
		return rows;
	}

	/**
	 * Reads the rows of the query, handing each to rows as soon as it is read.
	 */
	protected void find(int cursorStart, int maxRows, String sql, List<Object> params, Consumer<Map<String, Object>> rows)
			throws SQLException {
		// begin serves both as the start of the timer and as the log sequence number that ties
		// this statement's entries together. allowedLog is false when logging is off or the text
		// is filtered out, and then no follow-up entries are written. Queries pass no execute
		// filter and are never replayed on sync connections.
		long begin = System.currentTimeMillis();
		boolean allowedLog = writeSqlLog("find", begin, String.format("%s [cursorStart=%s,maxRows=%s]", sql, cursorStart, maxRows), params);
		PreparedStatement statement = null;
		Map<String, Object> row = null;
		ResultSet result = null;
		int rowCount = 0;
		try {
			// A scroll-insensitive result set is needed for absolute() below.
			statement = this.connection.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			if (params != null) {
				int size = params.size();
				for (int i = 0; i < size; i++) {
					int ci = i + 1;
					Object param = params.get(i);
					// A null value gives no Java type to infer, so it is bound as SQL NULL of type
					// VARCHAR.
					if (param == null) {
						statement.setNull(ci, Types.VARCHAR);
					} else {
						statement.setObject(ci, param);
					}
				}
			}
			// Zero or a negative value leaves the driver's default, with no cap on rows.
			if (maxRows > 0) {
				statement.setMaxRows(maxRows);
			}
			result = statement.executeQuery();
			// absolute(n) puts the cursor on row n, and absolute(0) leaves it before the first
			// row, so next() starts at row cursorStart + 1. The cap counts from the first row:
			// cursorStart 5 with maxRows 10 yields rows 6 to 10, five rows.
			result.absolute(cursorStart); 
			ResultSetMetaData rsmd = result.getMetaData();
			int c = rsmd.getColumnCount();
			while (result.next()) {
				// Each row gets a new map because the consumer may keep it.
				row = new ResultMap<String, Object>();
				for (int i = 0; i < c; i++) {
					int ci = i + 1;
					Object value = null;
					Object originValue = result.getObject(ci);
					if (originValue == null) {
						value = originValue;
					} else if (originValue instanceof Blob) {
						Blob blobValue = (Blob) originValue;
						InputStream is = null;
						try {
							is = blobValue.getBinaryStream();
					        if(is != null){
					        	value = is.readAllBytes();
					        }
						}catch (IOException e) {
							throw new SQLException(e.getMessage(), e);
						}finally {
							if (blobValue != null) {
								try {
									blobValue.free();
								} catch (SQLException e) {
									throw e; 
								}
							}
							if (is != null) {
								try {
									is.close();
								} catch (IOException e) {
									throw new SQLException(e.getMessage(), e);
								}
							}
						}
					} else if (originValue instanceof Clob) {
						Clob clobValue = (Clob) originValue;
						Reader is = null;
						try {
							is = clobValue.getCharacterStream();
					        if(is != null){
					        	StringWriter text = new StringWriter();
					        	is.transferTo(text);
					        	value = text.toString().getBytes(StandardCharsets.UTF_8);
					        }
						}catch (IOException e) {
							throw new SQLException(e.getMessage(), e);
						}finally {
							if (clobValue != null) {
								try {
									clobValue.free();
								} catch (SQLException e) {
									throw e; 
								}
							}
							if (is != null) {
								try {
									is.close();
								} catch (IOException e) {
									throw new SQLException(e.getMessage(), e);
								}
							}
						}
					} else {
						value = originValue;
					}
					// Keys come from the column label after converCase, so an alias in the SQL
					// becomes the key.
					row.put(converCase(rsmd.getColumnLabel(ci)), value);
				}
				// The row is handed over before the next one is read, so a consumer can work
				// through a large result without the whole list in memory.
				rows.accept(row);
				rowCount++;
			}
			// The spend entry, written last, is the one on which writeSqlLog flushes or drops the
			// entries it buffered for this statement.
			if (allowedLog) {
				writeSqlLog("rows", begin, "rows", rowCount);
				long spend = System.currentTimeMillis() - begin;
				writeSqlLog("spend", begin, "spend", spend);
			}
		} catch (SQLException e) {
			if(allowedLog) {
				// The error code and message are logged only when the opening entry was accepted;
				// the exception is always rethrown.
				writeSqlLog("error", begin, "error", String.format("%s,%s", e.getErrorCode(), e.getMessage()));
			}
			throw e;
		} finally {
			if (result != null) {
				result.close();
			}
			if (statement != null) {
				statement.close();
			}
		}
	}


	public boolean callAndReturnBoolean(String sql) throws SQLException {
		return callAndReturnBoolean(sql, Arrays.asList());
	}

	public boolean callAndReturnBoolean(String sql, Map<String, Object> params) throws SQLException {
		String csql = converSql(sql);
		List<Object> cparams = converParams(sql, params);
		return callAndReturnBoolean(csql, cparams);
	}

	public boolean callAndReturnBoolean(String sql, List<Object> params) throws SQLException {
		// A statement blocked by the execute filters returns false without running or being
		// logged.
		if(!checkSqlAvailable(sql)) {
			return false;
		}
		long begin = System.currentTimeMillis();
		boolean allowedLog = writeSqlLog("call", begin, sql, params);
		CallableStatement statement = null;
		try {
			// The braces form the JDBC escape syntax, so the caller passes text such as "call p(?,
			// ?)".
			statement = this.connection.prepareCall("{" + sql + "}");
			if (params != null) {
				int size = params.size();
				for (int i = 0; i < size; i++) {
					Object param = params.get(i);
					if (param == null) {
						statement.setNull(i + 1, Types.VARCHAR);
					} else {
						statement.setObject(i + 1, param);
					}
				}
			}
			statement.execute();
			// Once execute returns, the result is always true; false comes only from the filter
			// check above.
			boolean returnResult = true;
			if (allowedLog) {
				writeSqlLog("return", begin, "return", returnResult);
				long spend = System.currentTimeMillis() - begin;
				writeSqlLog("spend", begin, "spend", spend);
			}
			// Replay runs after the main statement has executed, so a sync failure rethrown here
			// reaches the caller even though the main statement already ran.
			callAndReturnBooleanSync(this.connection, begin, sql, params, returnResult);
			return returnResult;
		} catch (SQLException e) {
			if (allowedLog) {
				writeSqlLog("error", begin, "error", String.format("%s,%s", e.getErrorCode(), e.getMessage()));
			}
			throw e;
		} finally {
			if(statement != null) {
				statement.close();
			}
		}
	}
	
	public int callAndReturnRows(String sql) throws SQLException {
		return callAndReturnRows(sql, Arrays.asList());
	}

	public int callAndReturnRows(String sql, Map<String, Object> params) throws SQLException {
		String csql = converSql(sql);
		List<Object> cparams = converParams(sql, params);
		return callAndReturnRows(csql, cparams);
	}

	public int callAndReturnRows(String sql, List<Object> params) throws SQLException {
		// Registers an INTEGER out parameter and unboxes the returned object to int; a blocked
		// statement gives -1.
		return (int) callAndReturnRows(java.sql.Types.INTEGER, sql, params);
	}
	
	public Object callAndReturnRows(int sqlTypes, String sql, List<Object> params) throws SQLException {
		// Blocked statements return -1 without running or being logged.
		if(!checkSqlAvailable(sql)) {
			return -1;
		}
		long begin = System.currentTimeMillis();
		boolean allowedLog = writeSqlLog("call", begin, sql, params);
		CallableStatement statement = null;
		try {
			// Adding "?=" makes it a function-call escape: "call f(?)" becomes "{?=call f(?)}",
			// with the return value in parameter 1 and the inputs from index 2.
			statement = this.connection.prepareCall("{?=" + sql + "}");
			statement.registerOutParameter(1, sqlTypes);
			// The inputs follow the out parameter, from index 2.
			if (params != null) {
				int size = params.size();
				for (int i = 0; i < size; i++) {
					Object param = params.get(i);
					if (param == null) {
						statement.setNull(i + 2, Types.VARCHAR);
					} else {
						statement.setObject(i + 2, param);
					}
				}
			}
			statement.execute();
			// The value of out parameter 1 is both logged and compared with what each sync
			// connection returns.
			Object row = statement.getObject(1);
			if (allowedLog) {
				writeSqlLog("return", begin, "return", row);
				long spend = System.currentTimeMillis() - begin;
				writeSqlLog("spend", begin, "spend", spend);
			}
			callAndReturnRowsSync(this.connection, begin, sqlTypes, sql, params, row);
			return row;
		} catch (SQLException e) {
			if (allowedLog) {
				writeSqlLog("error", begin, "error", String.format("%s,%s", e.getErrorCode(), e.getMessage()));
			}
			throw e;
		} finally {
			if(statement != null) {
				statement.close();
			}
		}
	}
	
	public List<Map<String, Object>> callAndReturnList(String sql) throws SQLException {
		return callAndReturnList(0, 0, sql, Arrays.asList());
	}

	public List<Map<String, Object>> callAndReturnList(int cursorStart, int maxRows, String sql) throws SQLException {
		return callAndReturnList(cursorStart, maxRows, sql, Arrays.asList());
	}
	
	public List<Map<String, Object>> callAndReturnList(int cursorStart, int maxRows, String sql, Map<String, Object> params) throws SQLException {
		String csql = converSql(sql);
		List<Object> cparams = converParams(sql, params);
		return callAndReturnList(cursorStart, maxRows, csql, cparams);
	}
	
	public List<Map<String, Object>> callAndReturnList(int cursorStart, int maxRows, String sql, List<Object> params)
			throws SQLException {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// A null result marks a statement blocked by the execute filters, distinct from an empty
		// list.
		return callAndReturnList(cursorStart, maxRows, sql, params, rows::add) ? rows : null;
	}

	/**
	 * Calls the procedure, handing each row of its result to rows as soon as it is read.
	 *
	 * @return false when the execute filters block the statement
	 */
	protected boolean callAndReturnList(int cursorStart, int maxRows, String sql, List<Object> params, Consumer<Map<String, Object>> rows)
			throws SQLException {
		if(!checkSqlAvailable(sql)) {
			return false;
		}
		long begin = System.currentTimeMillis();
		boolean allowedLog = writeSqlLog("call", begin, String.format("%s [cursorStart=%s,maxRows=%s]", sql, cursorStart, maxRows), params);
		CallableStatement statement = null;
		Map<String, Object> row = null;
		ResultSet result = null;
		int rowCount = 0;
		try {
			// Same brace escape as callAndReturnBoolean, so the replay below sends identical text.
			statement = this.connection.prepareCall("{" + sql + "}");
			if (params != null) {
				int size = params.size();
				for (int i = 0; i < size; i++) {
					int ci = i + 1;
					Object param = params.get(i);
					if (param == null) {
						statement.setNull(ci, Types.VARCHAR);
					} else {
						statement.setObject(ci, param);
					}
				}
			}
			// The cap counts rows from the first one, including those skipped below.
			if (maxRows > 0) {
				statement.setMaxRows(maxRows);
			}
			result = statement.executeQuery();
			ResultSetMetaData rsmd = result.getMetaData();
			int c = rsmd.getColumnCount();
			// Rows are skipped by counting, since the callable statement uses the default result
			// set type. Rows before cursorStart are read and dropped: cursorStart 2 with maxRows 5
			// returns indexes 2, 3 and 4, three rows.
			for (int rowIndex = 0;result.next();rowIndex++) {
				if(rowIndex >= cursorStart) {
					row = new ResultMap<String, Object>();
					for (int i = 0; i < c; i++) {
						int ci = i + 1;
						Object value = null;
						Object originValue = result.getObject(ci);
						if (originValue == null) {
							value = originValue;
						} else if (originValue instanceof Blob) {
							Blob blobValue = (Blob) originValue;
							InputStream is = null;
							try {
								is = blobValue.getBinaryStream();
						        if(is != null){
						        	value = is.readAllBytes();
						        }
							}catch (IOException e) {
								throw new SQLException(e.getMessage(), e);
							}finally {
								if (blobValue != null) {
									try {
										blobValue.free();
									} catch (SQLException e) {
										throw e; 
									}
								}
								if (is != null) {
									try {
										is.close();
									} catch (IOException e) {
										throw new SQLException(e.getMessage(), e);
									}
								}
							}
						} else if (originValue instanceof Clob) {
							Clob clobValue = (Clob) originValue;
							Reader is = null;
							try {
								is = clobValue.getCharacterStream();
						        if(is != null){
						        	StringWriter text = new StringWriter();
						        	is.transferTo(text);
						        	value = text.toString().getBytes(StandardCharsets.UTF_8);
						        }
							}catch (IOException e) {
								throw new SQLException(e.getMessage(), e);
							}finally {
								if (clobValue != null) {
									try {
										clobValue.free();
									} catch (SQLException e) {
										throw e; 
									}
								}
								if (is != null) {
									try {
										is.close();
									} catch (IOException e) {
										throw new SQLException(e.getMessage(), e);
									}
								}
							}
						} else {
							value = originValue;
						}
						row.put(converCase(rsmd.getColumnLabel(ci)), value);
					}
					rows.accept(row);
					rowCount++;
				}
			}
			if (allowedLog) {
				writeSqlLog("rows", begin, "rows", rowCount);
				long spend = System.currentTimeMillis() - begin;
				writeSqlLog("spend", begin, "spend", spend);
			}
			// The replay goes through callAndReturnBoolean, so sync connections run the call but
			// their rows are neither read nor compared.
			callAndReturnListSync(this.connection, cursorStart, maxRows, sql, params);
		} catch (SQLException e) {
			if (allowedLog) {
				writeSqlLog("error", begin, "error", String.format("%s,%s", e.getErrorCode(), e.getMessage()));
			}
			throw e;
		} finally {
			if (result != null) {
				result.close();
			}
			if (statement != null) {
				statement.close();
			}
		}
		return true;
	}
	
	public int execute(String sql) throws SQLException {
		return execute(sql, Arrays.asList());
	}

	public int execute(String sql, Map<String, Object> params) throws SQLException {
		String csql = converSql(sql);
		List<Object> cparams = converParams(sql, params);
		return execute(csql, cparams);
	}

	public int execute(String sql, List<Object> params) throws SQLException {
		// Blocked statements return -1 without running or being logged.
		if(!checkSqlAvailable(sql)) {
			return -1;
		}
		long begin = System.currentTimeMillis();
		boolean allowedLog = writeSqlLog("execute", begin, sql, params);
		PreparedStatement statement = null;
		try {
			statement = this.connection.prepareStatement(sql);
			if (params != null) {
				int size = params.size();
				for (int i = 0; i < size; i++) {
					Object param = params.get(i);
					if (param == null) {
						statement.setNull(i + 1, Types.VARCHAR);
					} else {
						statement.setObject(i + 1, param);
					}
				}
			}
			// The update count is logged, compared with each sync connection's count, and
			// returned.
			int row = statement.executeUpdate();
			if (allowedLog) {
				writeSqlLog("return", begin, "return", row);
				long spend = System.currentTimeMillis() - begin;
				writeSqlLog("spend", begin, "spend", spend);
			}
			// Replay runs only after the main update succeeded; a rethrown sync failure leaves the
			// main update done.
			executeSync(this.connection, begin, sql, params, row);
			return row;
		} catch (SQLException e) {
			if(allowedLog) {
				writeSqlLog("error", begin, "error", String.format("%s,%s", e.getErrorCode(), e.getMessage()));
			}
			throw e;
		}finally{
			if(statement != null) {
				statement.close();
			}
		}
	}
	
	public int executeBatch(String sql, List<Map<String, Object>> records) throws SQLException {
		// Every record is turned into a value list by the names in the original SQL, and all of
		// them share one rewritten statement.
		String csql = converSql(sql);
		List<List<Object>> crecords = new ArrayList<List<Object>>();
		for (Map<String, Object> record : records) {
			List<Object> crecord = converParams(sql, record);
			crecords.add(crecord);
		}
		return executeBatchList(csql, crecords);
	}
	
	public int executeBatchList(String sql, List<List<Object>> records) throws SQLException {
		boolean allowedLog = false;
		// Blocked statements return -1 before anything is prepared or logged.
		if(!checkSqlAvailable(sql)) {
			return -1;
		}
		long begin = System.currentTimeMillis();
		if (records != null) {
			// The log records only the batch size, not the values of each record.
			allowedLog = writeSqlLog("batch", begin, sql, String.format("[batchSize=%s]", records.size()));
		}
		// The statement is prepared on the first record, so an empty list prepares nothing.
		boolean first = true;
		PreparedStatement statement = null;
		int sumRow = 0;
		try {
			for (List<Object> params : records) {
				if (first) {
					statement = this.connection.prepareStatement(sql);
					first = false;
				}
				int size = params.size();
				for (int i = 0; i < size; i++) {
					Object param = params.get(i);
					if (param == null) {
						statement.setNull(i + 1, Types.VARCHAR);
					} else {
						statement.setObject(i + 1, param);
					}
				}
				statement.addBatch();
			}
			// An empty list runs nothing, skips the replay and returns 0.
			if (records.size() > 0) {
				int[] rows = statement.executeBatch();
				// The result is the plain sum of the counts the driver reports; counts [1, 2, 1]
				// give 4, which is also the figure compared with each sync connection.
				for (int r : rows) {
					sumRow += r;
				}
				if (allowedLog) {
					long spend = System.currentTimeMillis() - begin;
					writeSqlLog("return", begin, "return", sumRow);
					writeSqlLog("spend", begin, "spend", spend);
				}
				executeBatchListSync(this.connection, begin, sql, records, sumRow);
			}
		} catch (SQLException e) {
			if(allowedLog) {
				writeSqlLog("error", begin, "error", String.format("%s,%s", e.getErrorCode(), e.getMessage()));
			}
			throw e;
		} finally {
			if(statement != null) {
				statement.close();
			}
		}
		return sumRow;
	}
	
	public boolean isClosed() {
		try {
			// A true flag wins; otherwise a missing or closed connection counts as closed, and a
			// failure while checking is logged and also treated as closed.
			return this.closed ? this.closed : (this.connection == null || this.connection.isClosed());
		} catch (Exception e) {
			log.warn(e);
			return true;
		}
	}
	
	public void abort() throws SQLException {
		// Sync connections are aborted first, then the main one; closed is set only when the abort
		// succeeds.
		writeSqlLog("aborting", 0L, "aborting", "");
		if (this.connection != null) {
			try {
				if (this.connection instanceof DriverConnection) {
					abortSyncConnection(this.connection);
					this.connection.abort(null);
				} else {
					// A connection that is not a DriverConnection is aborted with a new
					// single-thread pool as the executor the JDBC abort call takes.
					this.connection.abort(Executors.newFixedThreadPool(1));
				}
				this.closed = true;
			} catch (SQLException e) {
				writeSqlLog("error", 0L, "error", String.format("%s,%s", e.getErrorCode(), e.getMessage()));
				throw e;
			}
		}
		writeSqlLog("aborted", 0L, "aborted", "");
	}
	
	public void close() throws SQLException {
		writeSqlLog("closing", 0L, "closing", "");
		if (this.connection != null) {
			try {
				// The finally block closes the main connection even when closing a sync connection
				// throws; if both throw, the main connection's exception is the one that
				// propagates, by Java's finally rules.
				try {
					closeSyncConnection(this.connection);
				} finally {
					this.connection.close();
					this.closed = true;
				}
			} catch (SQLException e) {
				writeSqlLog("error", 0L, "error", String.format("%s,%s", e.getErrorCode(), e.getMessage()));
				throw e;
			}
		}
		writeSqlLog("closed", 0L, "closed", "");
	}
	
	public void commit() throws SQLException {
		writeSqlLog("committing", 0L, "committing", "");
		if (this.connection != null) {
			try {
				// Sync connections commit first; with SyncConnectionCheck on, a sync failure is
				// thrown before the main commit is reached.
				commitSyncConnection(this.connection);
				this.connection.commit();
			} catch (SQLException e) {
				writeSqlLog("error", 0L, "", String.format("%s,%s", e.getErrorCode(), e.getMessage()));
				throw e;
			}
		}
		writeSqlLog("committed", 0L, "committed", "");
	}
	
	public void rollback() throws SQLException {
		writeSqlLog("rollbacking", 0L, "rollbacking", "");
		if (this.connection != null) {
			try {
				// Sync connections roll back first; with SyncConnectionCheck on, a sync failure
				// stops before the main rollback.
				rollbackSyncConnection(this.connection);
				this.connection.rollback();
			} catch (SQLException e) {
				writeSqlLog("error", 0L, "error", String.format("%s,%s", e.getErrorCode(), e.getMessage()));
				throw e;
			}
		}
		writeSqlLog("rollbacked", 0L, "rollbacked", "");
	}
	
	/**
	 * Identifies a connection in the mismatch log entry and error text: the original connection's
	 * hash for a DriverConnection, otherwise the connection's own hash.
	 */
	private Integer getOriginConnectionHashCode() {
		if(this.connection instanceof DriverConnection) {
			return ((DriverConnection)this.connection).getOriginConnectionHashCode();
		}
		return this.connection.hashCode();
	}
	
	/**
	 * The data source name appears in mismatch messages; it is null for a plain connection.
	 */
	private String getDataSourceName() {
		if(this.connection instanceof DriverConnection) {
			return ((DriverConnection)this.connection).getDriverDataSource().getName();
		}
		return null;
	}
	
	protected String converSql(String sql) {
		// Each colon followed by letters, digits or underscores becomes "?": "WHERE id = :id AND n
		// = :n" turns into "WHERE id = ? AND n = ?".
		return sql.replaceAll(":[a-zA-Z0-9_]+", "?");
	}

	/**
	 * Returns one value per placeholder, in order, so a repeated name gives a repeated value. Each
	 * name is looked up as written, then lowercase, then uppercase: with SQL ":id ... :ID" and map
	 * {id=7}, the list is [7, 7]. A name found in none of the three forms gives null, which is
	 * later bound as SQL NULL. A java.util.Date becomes a Timestamp with the same milliseconds.
	 */
	protected List<Object> converParams(String sql, Map<String, Object> map) {
		List<String> paramKeys = new ArrayList<String>();
		Pattern pattern = Pattern.compile(":[a-zA-Z0-9_]+");
		Matcher matcher = pattern.matcher(sql);
		while (matcher.find()) {
			String key = matcher.group().replaceFirst(":","");
			paramKeys.add(key);
		}
		List<Object> params = new ArrayList<Object>();
		for (String pk : paramKeys) {
			Object pv = map.get(pk);
			if (pv == null) {
				pv = map.get(pk.toLowerCase());
			}
			if (pv == null) {
				pv = map.get(pk.toUpperCase());
			}
			if (pv instanceof java.util.Date) {
				java.util.Date utilDate = (java.util.Date)pv;
				Timestamp sqlDate = new Timestamp(utilDate.getTime());
				params.add(sqlDate);
			} else {
				params.add(pv);
			}
		}
		return params;
	}
	
	/**
	 * The mode is one static field shared by every executor; any value other than UPPER or LOWER
	 * keeps the name as the driver gives it.
	 */
	protected String converCase(String s) {
		if (COLUMN_NAME_CASE_MODE.equals(COLUMN_NAME_CASE_UPPER)) {
			return s.toUpperCase();
		} else if (COLUMN_NAME_CASE_MODE.equals(COLUMN_NAME_CASE_LOWER)) {
			return s.toLowerCase();
		} else {
			return s;
		}
	}
	
	/**
	 * 检查log的SQL信息是否需要打印
	 * 
	 * @param connection 连接
	 * @param sql 日志的SQL语句信息
	 * @return true or false
	 */
	protected static boolean checkSqlLogAvailable(Connection connection, String sql) {
		// Uses the SqlLogAllowed and SqlLogIgnored lists; a connection that is not a
		// DriverConnection gets false, so such connections never write SQL log lines.
		if (connection instanceof DriverConnection) {
			DriverConnection dc = (DriverConnection) connection;
			DriverDataSource dds = dc.getDriverDataSource();
			ConfigProperties configProperties = dds.getConfigProperties();
			List<String> sqlAllowed = configProperties.getArray("SqlLogAllowed");
			List<String> sqlIgnored = configProperties.getArray("SqlLogIgnored");
			return checkSqlAvailable(sql, sqlAllowed, sqlIgnored);
		}
		return false;
	}
	
	/**
	 * 检查SQL是否可执行
	 * 
	 * @param sql SQL语句信息
	 * @return true or false
	 */
	protected boolean checkSqlAvailable(String sql) {
		// Filters by this executor's own connection.
		return checkSqlAvailable(this.connection, sql);
	}

	/**
	 * 检查SQL是否可执行
	 * 
	 * @param connection 连接
	 * @param sql SQL语句信息
	 * @return true or false
	 */
	protected static boolean checkSqlAvailable(Connection connection, String sql) {
		// Uses the SqlExecuteAllowed and SqlExecuteIgnored lists; a connection that is not a
		// DriverConnection always passes.
		if (connection instanceof DriverConnection) {
			DriverConnection dc = (DriverConnection) connection;
			DriverDataSource dds = dc.getDriverDataSource();
			ConfigProperties configProperties = dds.getConfigProperties();
			List<String> sqlAllowed = configProperties.getArray("SqlExecuteAllowed");
			List<String> sqlIgnored = configProperties.getArray("SqlExecuteIgnored");
			return checkSqlAvailable(sql, sqlAllowed, sqlIgnored);
		}
		return true;
	}
	
	private static boolean checkSqlAvailable(String sql, List<String> sqlAllowed, List<String> sqlIgnored) {
		// Allowed starts true, so a null list, or one holding only blank entries, allows
		// everything. The first non-blank pattern that matches stops the scan. If non-blank
		// patterns exist and none matches, the last result (false) stands.
		boolean matchedAllowed = true;
		boolean matchedIgnored = false;
		if (sqlAllowed != null) {
			for (String regex : sqlAllowed) {
				if (!CommonTools.isBlank(regex)) {
					// String.matches must cover the whole text: "(?i)select.*" accepts "SELECT 1"
					// but not " SELECT 1" with a leading space.
					matchedAllowed = sql.matches(regex);
					if (matchedAllowed) {
						break;
					}
				}
			}
		}
		// The ignore list is checked only for allowed text; any non-blank match there blocks the
		// statement.
		if (matchedAllowed) {
			if (sqlIgnored != null) {
				for (String regex : sqlIgnored) {
					if (!CommonTools.isBlank(regex)) {
						matchedIgnored = sql.matches(regex);
						if (matchedIgnored) {
							break;
						}
					}
				}
			}
		}
		boolean b = matchedAllowed && !matchedIgnored;
		if (!b) {
			LoggerFactory.getLogger(DriverExecutor.class).debug("Not available - '{}'", sql);
		}
		return b;
	}
	
	protected synchronized boolean writeSqlLog(String type, long seq, String sql, Object params) {
		// Uses this executor's hash code as the LOG_EXEC_ID column and, together with the
		// connection hash, as the key for buffered entries.
		return writeSqlLog(this.hashCode(), this.connection, type, seq, sql, params);
	}
	
	/**
	 * Returns true only when the connection is a DriverConnection, the text passes the log filters
	 * and SqlLogEnable is on; callers then go on to write their rows, return, spend and error
	 * entries. Lifecycle entries pass a sequence of 0, and statement entries pass their start
	 * time.
	 */
	protected synchronized static boolean writeSqlLog(int deHashCode, Connection connection, String type, long seq, String sql, Object params) {
		if (connection instanceof DriverConnection) {
			// The entries that follow a statement (rows, return, spend, error) carry their type as
			// text and pass, so a buffered statement is still flushed or dropped.
			if(!(seq > 0L && sql.equals(type)) && !checkSqlLogAvailable(connection, sql)) {
				return false;
			}
			// Fourteen CSV columns, written at the top of each new or restarted file.
			String header = String.format("LOG_DATE,LOG_HOUR,LOG_MI,LOG_SEC,LOG_MS,LOG_HOST,LOG_THREAD,LOG_DS,LOG_CONN_ID,LOG_EXEC_ID,LOG_TYPE,LOG_SEQ,LOG_SQL,LOG_PARAMS%s", System.lineSeparator());
			DateFormat df = new SimpleDateFormat("yyyyMMdd"); // 日期格式化
			DateFormat dtf = new SimpleDateFormat("yyyyMMdd,HH,mm,ss,SSS"); // 时间格式化
			DriverConnection dc = (DriverConnection)connection;
			Integer connHashCode = dc.getOriginConnectionHashCode();
			DriverDataSource dds = dc.getDriverDataSource();
			ConfigProperties configProperties = dds.getConfigProperties();
			// SqlLogEnable defaults to false; SqlLogOverspend 0 or below turns off buffering, so
			// every entry is queued at once.
			boolean logEnable = configProperties.getBoolean("SqlLogEnable", false);
			long overspend = configProperties.getMilliSeconds("SqlLogOverspend", 0L);
			if (logEnable) {
				// Without SqlLogFolder, files go to a SqlLog folder beside the jar.
				String defaultLogFolderPath = String.format("%s/SqlLog/", CommonTools.getJarPath(DriverExecutor.class));
				String logFolderPath = configProperties.getString("SqlLogFolder", defaultLogFolderPath);
				// Defaults: rotation at 10 MB, files older than 31 days deleted, each parameter
				// cut to 20 characters.
				long maxFileSize = configProperties.getFileSize("SqlLogMaxFileSize", 10L * 1024 * 1024);
				int archiveDays = configProperties.getInteger("SqlLogArchiveDays", 31);
				int logParamMaxLength = configProperties.getInteger("SqlLogParamMaxLength", 20);
				// The cache is created once for the whole process. The folder, size limit, archive
				// days, formatter and configuration captured by its filter, and the SqlLogTimer
				// value, all come from the call that created it, even when later data sources are
				// configured otherwise.
				if(sqlLogCacheArray == null) {
					sqlLogCacheArray = new CacheArray();
					long sqlLogFilterTimer = configProperties.getLong("SqlLogTimer", 1000L);
					sqlLogCacheArray.filter(new CacheArrayFilter(0L, sqlLogFilterTimer) {
						@SuppressWarnings("rawtypes")
						public void executeBatch(Integer index, List batch) {
							// The batch of queued lines is joined into one text and written with a
							// single append.
							StringBuffer sbf = new StringBuffer();
							for (Object item : batch) {
								sbf.append(item);
							}
							try {
								String msg = sbf.toString();
								// The file is named after the current day, yyyyMMdd.csv, so each
								// day starts a new file.
								String dateStr = df.format(new Timestamp(System.currentTimeMillis()));
								File sqlLogFile = new File(String.format("%s/%s.csv", logFolderPath, dateStr));
								File sqlLogFolder = new File(sqlLogFile.getParent());
								// A missing folder is created; a folder or file that is not
								// writable raises IOException, which the catch below only logs.
								if (sqlLogFolder.exists()) {
									if (!sqlLogFolder.canWrite()) {
										throw new IOException(
												String.format("Can not write to log folder '%s'", sqlLogFolder.getAbsolutePath()));
									}
								} else {
									sqlLogFolder.mkdirs();
								}
								if (sqlLogFile.exists()) {
									if (!sqlLogFile.canWrite()) {
										throw new IOException(
												String.format("Can not write to log file '%s'", sqlLogFile.getAbsolutePath()));
									}
								}
								int suffixIndex = sqlLogFile.getName().lastIndexOf(".");
								String logFileNamePrefix = sqlLogFile.getName().substring(0, suffixIndex);
								// The size is read before the header is written, so a new file
								// counts as 0 and takes this batch by appending.
								long logSize = FileTools.size(sqlLogFile);
								if (!sqlLogFile.exists()) {
									FileTools.write(sqlLogFile, header, false);
								}
								// Below the limit the batch is appended. At or above it, the first
								// free backup index decides whether the file is moved aside as a
								// backup or simply overwritten.
								if (logSize < maxFileSize) {
									FileTools.write(sqlLogFile, msg, true);
								} else {
									int logIndex = getLogFileIndex(configProperties, sqlLogFolder, logFileNamePrefix, "csv");
									// Index 0 means every backup from 1 to SqlLogMaxBackupIndex
									// exists, so the current file is overwritten with the header
									// and this batch.
									if (logIndex == 0) {
										FileTools.write(sqlLogFile, String.format("%s%s", header, msg), false);
									} else {
										backupLog(sqlLogFolder, sqlLogFile, logFileNamePrefix, logIndex, header, msg);
									}
								}
								// Old files are removed after every batch that is written.
								archiveLog(archiveDays, sqlLogFolder);
							} catch (Exception e) {
								LoggerFactory.getLogger(DriverExecutor.class).warn(e.getMessage(), e); 
							}
						}
					});
				}
				if (logEnable) {
					String hostname = CommonTools.getHostname();
					String dateTimeStr = dtf.format(new Timestamp(System.currentTimeMillis()));
					boolean isOverspend = false;
					// The spend entry carries the elapsed milliseconds as its parameter; with
					// SqlLogOverspend 500, 800 counts as overspent and 120 does not.
					boolean isSpendSeq = sql.equals("spend");
					if(isSpendSeq && params != null) {
						long spendValue = Long.parseLong(params + "");
						isOverspend = spendValue >= overspend;
					}
					String threadId = Thread.currentThread().getName() + "-" + Thread.currentThread().getId();
					// dateTimeStr supplies five comma-separated fields that fill LOG_DATE to
					// LOG_MS; the SQL and parameters are quoted and reduced to one line.
					String msg = String.format("%s,%s,%s,%s,%s,%s,%s,%s,\"%s\",\"%s\"%s", dateTimeStr, hostname, threadId, dds.getName(), connHashCode, deHashCode, type, seq, replaceToSingleLine(sql), handleParams(logParamMaxLength, params), System.lineSeparator());
					// The same key ties together all buffered entries of one statement on one
					// executor and connection.
					String key = String.format("%s_%s", deHashCode, connHashCode);
					// Lifecycle entries, and all entries when buffering is off, are queued
					// directly and clear any buffer under the key.
					if(seq <= 0L || overspend <= 0L) {
						sqlLogCacheArray.add(msg);
						SQL_LOG_MSG_MAPPING.remove(key);
						SQL_LOG_OVERSPEND_MAPPING.remove(key);
					}
					// Statement entries build up under the key until the spend entry arrives. With
					// SqlLogOverspend 500, a find logs find and rows; spend 800 queues all three
					// lines together, while spend 120 discards them. Entries after spend, such as
					// error, start a new buffer.
					if(seq > 0L && overspend > 0L) {
						SQL_LOG_OVERSPEND_MAPPING.put(key, isOverspend);
						String existsMsg = SQL_LOG_MSG_MAPPING.get(key);
						existsMsg = existsMsg == null ? msg : existsMsg + msg;
						SQL_LOG_MSG_MAPPING.put(key, existsMsg);
						boolean seqOverspend = SQL_LOG_OVERSPEND_MAPPING.get(key);
						if(isSpendSeq && seqOverspend) {
							sqlLogCacheArray.add(SQL_LOG_MSG_MAPPING.get(key) + "");
							SQL_LOG_MSG_MAPPING.remove(key);
							SQL_LOG_OVERSPEND_MAPPING.remove(key);
						}
						if(isSpendSeq && !seqOverspend) {
							SQL_LOG_MSG_MAPPING.remove(key);
							SQL_LOG_OVERSPEND_MAPPING.remove(key);
						}
					}
					// Returned even when the entry is only buffered, so callers keep writing the
					// follow-up entries.
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Moves the full daily file to prefix.N.csv, replacing any file of that name, then starts the
	 * daily file again with the header and this batch. Errors are logged, not thrown.
	 */
	private synchronized static void backupLog(File logFolder, File logFile, String logFileNamePrefix, int logIndex, String header, String msg) {
		try {
			String backupLogFileName = String.format("%s/%s.%s.csv", logFolder.getAbsolutePath(), logFileNamePrefix, logIndex);
	        // 将当前日志文件移动为备份文件
	        Path source = Paths.get(logFile.getAbsolutePath());
	        Path target = Paths.get(backupLogFileName);
	        Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
			FileTools.write(logFile, String.format("%s%s", header, msg), false);
		} catch (Exception e) {
			LoggerFactory.getLogger(DriverExecutor.class).error(e.getMessage(), e);
		}
	}
	
	/**
	 * Returns the lowest index from 1 to SqlLogMaxBackupIndex (default 10) whose backup file is
	 * missing; with .1 and .2 present it returns 3. It returns 0 when all exist.
	 */
	private static int getLogFileIndex(ConfigProperties configProperties, File folder, String prefix, String suffix) {
		Integer maxBackupIndex = configProperties.getInteger("SqlLogMaxBackupIndex", 10);
		for (int i = 1; i <= maxBackupIndex; i++) {
			String logFileName = String.format("%s/%s.%s.%s", folder.getAbsolutePath(), prefix, i, suffix);
			File logFile = new File(logFileName);
			if (!logFile.exists()) {
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * The cutoff is now minus the days in milliseconds: 31 days gives 31 × 24 × 3,600,000 =
	 * 2,678,400,000 ms. Zero or a negative value turns archiving off.
	 */
	private static void archiveLog(int archiveDays, File sqlLogFolder) {
		if (archiveDays > 0) {
			try {
				long archiveDaysMs = new Date().getTime() - (archiveDays * 24 * 3600000L);
				deleteFilesOlderThan(sqlLogFolder, archiveDaysMs);
			} catch (Exception e) {
				LoggerFactory.getLogger(DriverExecutor.class).warn(e);
			}
		}
	}
	
	/**
	 * Deletes every writable .csv file directly in the folder, backups included, whose
	 * last-modified time is before the cutoff; subfolders are not visited.
	 */
	private static void deleteFilesOlderThan(File directory, long archiveDaysMs)
			throws IOException {
		if (directory.isDirectory()) {
			File[] files = directory.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isFile()) {
						boolean isLogFile = file.getName().toLowerCase().endsWith(".csv");
						if (isLogFile) {
							boolean canWrite = file.canWrite();
							if (canWrite) {
								long lastModified = file.lastModified();
								if (lastModified < archiveDaysMs) {
									Files.deleteIfExists(Paths.get(file.toURI()));
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Escaping to one line keeps each entry on its own CSV row.
	 */
	private static String replaceToSingleLine(String msg) {
		return CodeEscape.escapeToSingleLineForCsv(msg);
	}
	
	@SuppressWarnings("unchecked")
	private static String handleParams(int paramMaxLength, Object params) {
		if (params == null) {
			return "null";
		}
		StringBuffer paramSbf = new StringBuffer("");
		if (params instanceof List<?>) {
			List<Object> listParams = (List<Object>)params;
			int size = listParams.size();
			for (int i = 0; i < size; i++) {
				Object param = listParams.get(i);
				String str = param + ""; 
				if (str.length() > paramMaxLength) {
					paramSbf.append(str.substring(0, paramMaxLength) + "...");
				}else {
					paramSbf.append(str);
				}
				if(i < (size - 1)) {
					paramSbf.append(";");
				}
			}
		}else {
			paramSbf.append(params);
		}
		return replaceToSingleLine(paramSbf.toString());
	}

	/**
	 * Runs the same call on every sync executor of the main connection after the main call
	 * succeeded. A sync result can differ only when the sync source's execute filters block the
	 * call.
	 */
	protected static void callAndReturnBooleanSync(Connection masterConn, long seq, String sql, List<Object> params, boolean returnResult) throws SQLException {
		if (masterConn instanceof DriverConnection) {
			openSyncConnection(masterConn);
			DriverConnection masterDriverConn = (DriverConnection) masterConn;
			Integer masterConnHashCode = masterDriverConn.getOriginConnectionHashCode();
			ConfigProperties ddscp = masterDriverConn.getDriverDataSource().getConfigProperties();
			boolean connCheck = true;
			boolean returnCheck = true;
			if(ddscp != null) {
				connCheck = ddscp.getBoolean("SyncConnectionCheck", true);
				returnCheck = ddscp.getBoolean("SyncReturnCheck", true);
			}
			// openSyncConnection has put a list under this key, which is empty when no sync source
			// connected.
			List<DriverExecutor> deList = SYNC_EXECUTOR_MARK.get(masterConnHashCode);
			if (deList != null) {
				for (DriverExecutor de : deList) {
					try {
						boolean resultSync = de.callAndReturnBoolean(sql, params);
						if (returnCheck) {
							if (resultSync != returnResult) {
								writeSqlLog(de.hashCode(), masterDriverConn, "diffed", seq, "diffed",
										String.format("%s-%s", de.getDataSourceName(),
												de.getOriginConnectionHashCode()));
								final int errorCode = 99906;
								final String errorMsg = String.format("The returned results are inconsistent '%s-%s'.",
										de.getDataSourceName(), de.getOriginConnectionHashCode());
								// The mismatch, error code 99906, is thrown inside the try, so it
								// passes through the catch below: always logged, rethrown only
								// with SyncConnectionCheck on. The subclass overrides getErrorCode
								// because the message-only SQLException constructor leaves the
								// code at 0.
								throw new SQLException(errorMsg) {
									public int getErrorCode() {
										return errorCode;
									}
								};
							}
						}
					} catch (SQLException e) {
						// With SyncConnectionCheck off, the failure is only logged and the next
						// sync executor still runs.
						LoggerFactory.getLogger(DriverExecutor.class).warn(String.format("ERROR CODE: (%s) %s", e.getErrorCode(), e.getMessage()));
						if(connCheck) {
							throw e;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Replays a list call on the sync executors without reading or comparing their rows; the
	 * configuration is read only when a failure occurs.
	 */
	protected static void callAndReturnListSync(Connection masterConn, int cursorStart, int maxRows, String sql, List<Object> params) throws SQLException {
		if (masterConn instanceof DriverConnection) {
			openSyncConnection(masterConn);
			DriverConnection masterDriverConn = (DriverConnection) masterConn;
			Integer masterConnHashCode = masterDriverConn.getOriginConnectionHashCode();
			List<DriverExecutor> deList = SYNC_EXECUTOR_MARK.get(masterConnHashCode);
			if (deList != null) {
				for (DriverExecutor de : deList) {
					try {
						de.callAndReturnBoolean(sql, params);
					} catch (SQLException e) {
						LoggerFactory.getLogger(DriverExecutor.class).warn(String.format("ERROR CODE: (%s) %s", e.getErrorCode(), e.getMessage()));
						ConfigProperties ddscp = masterDriverConn.getDriverDataSource().getConfigProperties();
						boolean connCheck = true;
						if(ddscp != null) {
							connCheck = ddscp.getBoolean("SyncConnectionCheck", true);
						}
						if(connCheck) {
							throw e;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Replays a function call and compares each sync return value with the main one; a null sync
	 * value skips the comparison.
	 */
	protected static void callAndReturnRowsSync(Connection masterConn, long seq, int sqlTypes, String sql, List<Object> params, Object returnRows) throws SQLException {
		if (masterConn instanceof DriverConnection) {
			openSyncConnection(masterConn);
			DriverConnection masterDriverConn = (DriverConnection) masterConn;
			Integer masterConnHashCode = masterDriverConn.getOriginConnectionHashCode();
			ConfigProperties ddscp = masterDriverConn.getDriverDataSource().getConfigProperties();
			boolean connCheck = true;
			boolean returnCheck = true;
			if(ddscp != null) {
				connCheck = ddscp.getBoolean("SyncConnectionCheck", true);
				returnCheck = ddscp.getBoolean("SyncReturnCheck", true);
			}
			List<DriverExecutor> deList = SYNC_EXECUTOR_MARK.get(masterConnHashCode);
			if (deList != null) {
				for (DriverExecutor de : deList) {
					try {
						Object rowSync = de.callAndReturnRows(sqlTypes, sql, params);
						if (returnCheck) {
							// equals compares boxed values, so an Integer 3 and a Long 3 would
							// count as different.
							if (rowSync != null && !rowSync.equals(returnRows)) {
								writeSqlLog(de.hashCode(), masterDriverConn, "diffed", seq, "diffed",
										String.format("%s-%s", de.getDataSourceName(),
												de.getOriginConnectionHashCode()));
								final int errorCode = 99906;
								final String errorMsg = String.format("The returned results are inconsistent '%s-%s'.",
										de.getDataSourceName(), de.getOriginConnectionHashCode());
								throw new SQLException(errorMsg) {
									public int getErrorCode() {
										return errorCode;
									}
								};
							}
						}
					} catch (SQLException e) {
						LoggerFactory.getLogger(DriverExecutor.class).warn(String.format("ERROR CODE: (%s) %s", e.getErrorCode(), e.getMessage()));
						if(connCheck) {
							throw e;
						}
					}
				}
			}
		}
	}

	/**
	 * Replays the whole batch on each sync executor and compares the summed counts with the main
	 * sum.
	 */
	protected static void executeBatchListSync(Connection masterConn, long seq, String sql, List<List<Object>> records, int returnRows) throws SQLException {
		if (masterConn instanceof DriverConnection) {
			openSyncConnection(masterConn);
			DriverConnection masterDriverConn = (DriverConnection) masterConn;
			Integer masterConnHashCode = masterDriverConn.getOriginConnectionHashCode();
			ConfigProperties ddscp = masterDriverConn.getDriverDataSource().getConfigProperties();
			boolean connCheck = true;
			boolean returnCheck = true;
			if(ddscp != null) {
				connCheck = ddscp.getBoolean("SyncConnectionCheck", true);
				returnCheck = ddscp.getBoolean("SyncReturnCheck", true);
			}
			List<DriverExecutor> deList = SYNC_EXECUTOR_MARK.get(masterConnHashCode);
			if (deList != null) {
				for (DriverExecutor de : deList) {
					try {
						int rowSync = de.executeBatchList(sql, records);
						if (returnCheck) {
							if (rowSync != returnRows) {
								writeSqlLog(de.hashCode(), masterDriverConn, "diffed", seq, "diffed",
										String.format("%s-%s", de.getDataSourceName(),
												de.getOriginConnectionHashCode()));
								final int errorCode = 99906;
								final String errorMsg = String.format("The returned results are inconsistent '%s-%s'.",
										de.getDataSourceName(), de.getOriginConnectionHashCode());
								throw new SQLException(errorMsg) {
									public int getErrorCode() {
										return errorCode;
									}
								};
							}
						}
					} catch (SQLException e) {
						LoggerFactory.getLogger(DriverExecutor.class).warn(String.format("ERROR CODE: (%s) %s", e.getErrorCode(), e.getMessage()));
						if(connCheck) {
							throw e;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Replays an update on each sync executor and compares its update count with the main one.
	 */
	protected static void executeSync(Connection masterConn, long seq, String sql, List<Object> params, int returnRows) throws SQLException {
		if (masterConn instanceof DriverConnection) {
			openSyncConnection(masterConn);
			DriverConnection masterDriverConn = (DriverConnection) masterConn;
			Integer masterConnHashCode = masterDriverConn.getOriginConnectionHashCode();
			ConfigProperties ddscp = masterDriverConn.getDriverDataSource().getConfigProperties();
			boolean connCheck = true;
			boolean returnCheck = true;
			if(ddscp != null) {
				connCheck = ddscp.getBoolean("SyncConnectionCheck", true);
				returnCheck = ddscp.getBoolean("SyncReturnCheck", true);
			}
			List<DriverExecutor> deList = SYNC_EXECUTOR_MARK.get(masterConnHashCode);
			if (deList != null) {
				for (DriverExecutor de : deList) {
					try {
						int rowSync = de.execute(sql, params);
						if (returnCheck) {
							if (rowSync != returnRows) {
								writeSqlLog(de.hashCode(), masterDriverConn, "diffed", seq, "diffed",
										String.format("%s-%s", de.getDataSourceName(),
												de.getOriginConnectionHashCode()));
								final int errorCode = 99906;
								final String errorMsg = String.format("The returned results are inconsistent '%s-%s'.",
										de.getDataSourceName(), de.getOriginConnectionHashCode());
								throw new SQLException(errorMsg) {
									public int getErrorCode() {
										return errorCode;
									}
								};
							}
						}
					} catch (SQLException e) {
						LoggerFactory.getLogger(DriverExecutor.class).warn(String.format("ERROR CODE: (%s) %s", e.getErrorCode(), e.getMessage()));
						if(connCheck) {
							throw e;
						}
					}
				}
			}
		}
	}

	/**
	 * Opens the sync executors for a main connection once. Returns false when they already exist
	 * or when the data source has none, and true after walking a non-empty sync list, even if
	 * every source was skipped.
	 */
	protected synchronized static boolean openSyncConnection(Connection masterConn) throws SQLException {
		if (masterConn instanceof DriverConnection) {
			DriverConnection masterDriverConn = (DriverConnection) masterConn;
			Integer masterConnHashCode = masterDriverConn.getOriginConnectionHashCode();
			// An existing key, even with an empty list, means setup already ran for this
			// connection.
			boolean isExist = SYNC_EXECUTOR_MARK.containsKey(masterConnHashCode);
			if (isExist) {
				return false;
			} else {
				// The empty list goes in before any connection is attempted, so a failure part way
				// leaves the key in place. Later statements do not retry until closeSyncConnection
				// removes it.
				SYNC_EXECUTOR_MARK.put(masterConnHashCode, new ArrayList<DriverExecutor>());
				DriverDataSource dds = masterDriverConn.getDriverDataSource();
				if (dds != null) {
					List<DriverDataSource> sdsl = dds.getSyncDataSourceList(dds.getName());
					if (sdsl != null) {
						if (sdsl.isEmpty()) {
							return false;
						}
						for (DriverDataSource sds : sdsl) {
							Integer sdsHashCode = sds.hashCode();
							// 0 marks a sync source with no recent connection failure; otherwise
							// the value holds the failure time in milliseconds.
							if(!SYNC_CONN_ERROR_TIME.containsKey(sdsHashCode)) {
								SYNC_CONN_ERROR_TIME.put(sdsHashCode, 0L);
							}
							Long syncConnErrorTime = SYNC_CONN_ERROR_TIME.get(sdsHashCode);
							if(syncConnErrorTime > 0L) {
								ConfigProperties ddscp = dds.getConfigProperties();
								long connCheckMs = 10000L;
								if(ddscp != null) {
									connCheckMs = ddscp.getLong("SyncConnectionCheckTime", 10000L);
								}
								// With SyncConnectionCheckTime 10000, a source that failed at time
								// t is skipped at t + 4000 and tried again at t + 12000.
								boolean isSkipConn = syncConnErrorTime > 0L && (System.currentTimeMillis() - syncConnErrorTime) <= connCheckMs;
								if(isSkipConn) {
									continue;
								}
							}
							String masterFingerprint = dds.getFingerprint();
							String syncFingerprint = sds.getFingerprint();
							// A sync source whose fingerprint equals the main one's is skipped, so
							// statements are not replayed onto the same target.
							if(masterFingerprint.equalsIgnoreCase(syncFingerprint)) {
								LoggerFactory.getLogger(DriverExecutor.class).warn("Skip sync reason 'same connection fingerprint'.");
								continue;
							}
							try {
								Connection conn = sds.getConnection();
								if (conn == null) {
									// A null connection is turned into error 99904, so it follows
									// the same failure path as a driver error.
									final int errorCode = 99904;
									final String errorMsg = "Connection is null.";
									throw new SQLException(errorMsg) {
										public int getErrorCode() {
											return errorCode;
										}
									};
								}
								// The sync connection copies the main connection's auto-commit
								// mode, so commits and rollbacks forwarded later act the same way
								// on both.
								conn.setAutoCommit(masterConn.getAutoCommit());
								SYNC_CONN_ERROR_TIME.put(sdsHashCode, 0L);
								// The new executor writes its own open entry through its
								// constructor.
								SYNC_EXECUTOR_MARK.get(masterConnHashCode).add(new DriverExecutor(conn));
							}catch (SQLException e) {
								// The failure time starts the skip window. With
								// SyncConnectionCheck on, the rethrow ends the loop and the
								// remaining sources stay unconnected.
								SYNC_CONN_ERROR_TIME.put(sdsHashCode, System.currentTimeMillis());
								LoggerFactory.getLogger(DriverExecutor.class).warn(String.format("ERROR CODE: (%s) %s", e.getErrorCode(), e.getMessage()));
								ConfigProperties ddscp = dds.getConfigProperties();
								boolean connCheck = true;
								if(ddscp != null) {
									connCheck = ddscp.getBoolean("SyncConnectionCheck", true);
								}
								if(connCheck) {
									throw e;
								}
							}
						}
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Closes every sync executor of the main connection, then drops the map entry so a later
	 * statement on a connection with the same hash builds a fresh set.
	 */
	protected static void closeSyncConnection(Connection masterConn) throws SQLException {
		if(masterConn instanceof DriverConnection) { 
			DriverConnection masterDriverConn = (DriverConnection)masterConn;
			Integer masterConnHashCode = masterDriverConn.getOriginConnectionHashCode();
			List<DriverExecutor> deList = SYNC_EXECUTOR_MARK.get(masterConnHashCode);
			if(deList != null) {
				// Every sync connection is closed; with SyncConnectionCheck on, the first failure is
				// rethrown after the others.
				SQLException failure = null;
				for(DriverExecutor de : deList) {
					try {
						de.close();
					}catch (SQLException e) {
						LoggerFactory.getLogger(DriverExecutor.class).warn(String.format("ERROR CODE: (%s) %s", e.getErrorCode(), e.getMessage()));
						ConfigProperties ddscp = masterDriverConn.getDriverDataSource().getConfigProperties();
						boolean connCheck = true;
						if(ddscp != null) {
							connCheck = ddscp.getBoolean("SyncConnectionCheck", true);
						}
						if(connCheck && failure == null) {
							failure = e;
						}
					}
				}
				// The entry is removed even when closing failed, before any saved failure is
				// thrown.
				SYNC_EXECUTOR_MARK.remove(masterConnHashCode);
				LoggerFactory.getLogger(DriverExecutor.class).debug("CloseSyncConnection - masterConn '{}' finished.", masterConnHashCode);
				if(failure != null) {
					throw failure;
				}
			}
		}
	}

	/**
	 * Commits each sync executor in list order; with SyncConnectionCheck on, the first failure
	 * stops the loop and propagates to commit, before the main commit.
	 */
	protected static void commitSyncConnection(Connection masterConn) throws SQLException {
		if(masterConn instanceof DriverConnection) { 
			DriverConnection masterDriverConn = (DriverConnection)masterConn;
			Integer masterConnHashCode = masterDriverConn.getOriginConnectionHashCode();
			List<DriverExecutor> deList = SYNC_EXECUTOR_MARK.get(masterConnHashCode);
			if(deList != null) {
				for(DriverExecutor de : deList) {
					try {
						de.commit();
					}catch (SQLException e) {
						LoggerFactory.getLogger(DriverExecutor.class).warn(String.format("ERROR CODE: (%s) %s", e.getErrorCode(), e.getMessage()));
						ConfigProperties ddscp = masterDriverConn.getDriverDataSource().getConfigProperties();
						boolean connCheck = true;
						if(ddscp != null) {
							connCheck = ddscp.getBoolean("SyncConnectionCheck", true);
						}
						if(connCheck) {
							throw e;
						}
					}
				}
				LoggerFactory.getLogger(DriverExecutor.class).debug("CommitSyncConnection - masterConn '{}' finished.", masterConnHashCode);
			}
		}
	}

	/**
	 * Rolls back each sync executor in list order; with SyncConnectionCheck on, the first failure
	 * stops the loop and the main rollback.
	 */
	protected static void rollbackSyncConnection(Connection masterConn) throws SQLException {
		if(masterConn instanceof DriverConnection) { 
			DriverConnection masterDriverConn = (DriverConnection)masterConn;
			Integer masterConnHashCode = masterDriverConn.getOriginConnectionHashCode();
			List<DriverExecutor> deList = SYNC_EXECUTOR_MARK.get(masterConnHashCode);
			if(deList != null) {
				for(DriverExecutor de : deList) {
					try {
						de.rollback();
					}catch (SQLException e) {
						LoggerFactory.getLogger(DriverExecutor.class).warn(String.format("ERROR CODE: (%s) %s", e.getErrorCode(), e.getMessage()));
						ConfigProperties ddscp = masterDriverConn.getDriverDataSource().getConfigProperties();
						boolean connCheck = true;
						if(ddscp != null) {
							connCheck = ddscp.getBoolean("SyncConnectionCheck", true);
						}
						if(connCheck) {
							throw e;
						}
					}
				}
				LoggerFactory.getLogger(DriverExecutor.class).debug("RollbackSyncConnection - masterConn '{}' finished.", masterConnHashCode);
			}
		}
	}

	/**
	 * Aborts each sync executor; unlike closeSyncConnection, the map entry is kept, and with
	 * SyncConnectionCheck on, the first failure stops the loop.
	 */
	protected static void abortSyncConnection(Connection masterConn) throws SQLException {
		if(masterConn instanceof DriverConnection) { 
			DriverConnection masterDriverConn = (DriverConnection)masterConn;
			Integer masterConnHashCode = masterDriverConn.getOriginConnectionHashCode();
			List<DriverExecutor> deList = SYNC_EXECUTOR_MARK.get(masterConnHashCode);
			if(deList != null) {
				for(DriverExecutor de : deList) {
					try {
						de.abort();
					}catch (SQLException e) {
						LoggerFactory.getLogger(DriverExecutor.class).warn(String.format("ERROR CODE: (%s) %s", e.getErrorCode(), e.getMessage()));
						ConfigProperties ddscp = masterDriverConn.getDriverDataSource().getConfigProperties();
						boolean connCheck = true;
						if(ddscp != null) {
							connCheck = ddscp.getBoolean("SyncConnectionCheck", true);
						}
						if(connCheck) {
							throw e;
						}
					}
				}
				LoggerFactory.getLogger(DriverExecutor.class).debug("AbortSyncConnection - masterConn '{}' finished.", masterConnHashCode);
			}
		}
	}
		
}
