/*
 * Runs an interactive database and script console: it parses commands, sends SQL through a
 * CacheDriverExecutor built on a lazily created DriverDataSource, and hands other input to a
 * JavaScript context. Settings live in the consoleVariables map, which reset() fills with defaults
 * and which nearly every method reads at call time, so a change applies to the next command. Query
 * results flow row by row into CacheArrayFilter callbacks that print them or write them to CSV
 * files, and import reads those files back through conver(). A static watcher thread, started by
 * initPool(), polls a shared exit file and stops the JVM when another process writes it through
 * exit(). A second background loop, started by taskExecute(), reruns a task file on a timer.
 */
package com.dravodex.jsplus;

import com.dravodex.cache.AbsCacheApi;
import com.dravodex.cache.CacheArray;
import com.dravodex.cache.CacheArrayFilter;
import com.dravodex.cache.DataObject;
import com.dravodex.cache.StoredCache;
import com.dravodex.datasource.CacheDriverExecutor;
import com.dravodex.datasource.DriverDataSource;
import com.dravodex.file.BaseFile;
import com.dravodex.file.DiskFile;
import com.dravodex.log.Logger;
import com.dravodex.log.LoggerFactory;
import com.dravodex.tool.Base64Tools;
import com.dravodex.tool.CipherTools;
import com.dravodex.tool.CommonTools;
import com.dravodex.tool.ConfigProperties;
import com.dravodex.tool.EscapeTools;
import com.dravodex.tool.FileTools;
import com.dravodex.tool.ResultMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One console session: its connection, its settings map, its script context and the result of its
 * last command.
 */
public class DriverConsoleBase implements DriverConsoleImpl {

	/**
	 * Logger for this class, or for the subclass when one is created, since getClass() is used.
	 */
	private Logger log = null;
	/**
	 * Created on the first open() from datasourceVariables and kept afterwards, so later edits to
	 * datasourceVariables do not reach it.
	 */
	private DriverDataSource datasource = null;
	/**
	 * Connection settings handed to DriverDataSource.setConfig on the first open.
	 */
	protected ConfigProperties datasourceVariables = new ConfigProperties();
	/**
	 * Console settings such as CommandEnd, Quote, ColumnWidth and AES_KEY, plus user values stored
	 * by set(), into() and "Console.x=..." commands.
	 */
	protected ConfigProperties consoleVariables = new ConfigProperties();
	/**
	 * Set to true by taskExecute() when the background task loop starts.
	 */
	protected boolean taskExecuted = false;
	/**
	 * Cleared on the first open() attempt that does not reuse a live executor.
	 */
	protected boolean firstOpen = true;
	/**
	 * Chooses how task files run: false splits them into commands for execute(), true passes the
	 * whole text to executeForJava().
	 */
	protected boolean isJavaEnv = false;
	/**
	 * Epoch milliseconds when task() last started the task file; 0 makes the next check run at
	 * once.
	 */
	private long preExecuteTime = 0;
	/**
	 * Current connection wrapper; null before the first open and after close() or abort().
	 */
	private CacheDriverExecutor cacheDriverExecutor = null;
	/**
	 * Last SQL text sent to the database by execute(), including updates and CALLs; exportTo()
	 * runs it again.
	 */
	private String lastSelectCommand = null;
	/**
	 * First cell or row count of the last command, already formatted as text; "NULL" after a
	 * failure.
	 */
	private String intoValue = null;
	private boolean exportedCompleted = false;
	/**
	 * Script engine wrapper; null until initScriptEngineManager() runs.
	 */
	protected JsPlusContext jsPlusContext = null;

	/**
	 * Actions shared by every instance in the JVM, run in insertion order just before the watcher
	 * thread exits the process.
	 */
	private static final List<Runnable> exitRuns = new ArrayList<Runnable>();
	/**
	 * Class load time; only exit files modified after it stop this JVM.
	 */
	private static final long startedTimeMs = System.currentTimeMillis();
	/**
	 * JS_PLUS_PATH/.tmp, set by initPool(); exit() and detectSystemExit() need it.
	 */
	private static Path tmpPath = null;
	/**
	 * Single-thread pool running the exit watcher; non-null means initPool() already ran.
	 */
	private static ExecutorService exitExecute = null;
	
	/**
	 * Created once by initGlobalCacheArray(); later calls with other timers keep the first filter.
	 */
	protected CacheArray globalCacheArray = null;
	/**
	 * Action run by the global array's filter; callback() allows it to be set only once.
	 */
	protected Runnable callback = null;

	/**
	 * reset() fills consoleVariables with the defaults before the instance is used.
	 */
	public DriverConsoleBase() {
		this.log = LoggerFactory.getLogger(this.getClass());
		this.reset();
	}

	/**
	 * Returns true, after running every registered exit action, when exit.tmp exists and was
	 * modified after this class loaded. For example, with startedTimeMs 1000 and a file modified
	 * at 900, the file is ignored; at 1500 the exit actions run.
	 */
	private static boolean detectSystemExit() throws IOException {
		String exitTmpPathStr = String.format("%s/exit.tmp", tmpPath.toString());
		Paths.get(exitTmpPathStr);

		DiskFile exitTmpDf = new DiskFile(exitTmpPathStr);
		if (exitTmpDf.exists()) {
			long exitMs = exitTmpDf.getModifyTime().getTime();
			if (exitMs > startedTimeMs) {
				// The size is read once, so actions added while the loop runs are skipped.
				int size = exitRuns.size();
				for (int i = 0; i < size; i++) {
					Runnable exitRun = exitRuns.get(i);
					if (exitRun != null) {
						exitRun.run();
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Starts the exit watcher once per JVM; synchronized plus the null check keep a second call
	 * from starting another thread.
	 */
	public synchronized static void initPool() {
		if (exitExecute == null) {
			String jsPlusPath = System.getProperty("JS_PLUS_PATH");
			// Every process using the same JS_PLUS_PATH watches the same exit file, so one exit()
			// call stops them all.
			String tmpPathStr = String.format("%s/.tmp/", jsPlusPath);
			tmpPath = Paths.get(tmpPathStr);
			try {
				if (!Files.exists(tmpPath)) {
					// createDirectory creates only the last folder, so JS_PLUS_PATH itself must
					// already exist; failures are logged and the watcher still starts.
					Files.createDirectory(tmpPath);
					// Hidden folder in windows
					Files.setAttribute(tmpPath, "dos:hidden", true);
				}
			} catch (Exception e) {
				LoggerFactory.getLogger(DriverConsoleBase.class).error(e.getMessage(), e);
			}

			// The watcher starts even when the folder could not be made; detectSystemExit then
			// throws each second and the error is logged.
			exitExecute = Executors.newFixedThreadPool(1);
			exitExecute.execute(new Runnable() {
				public void run() {

					for (;;) {
						if (Thread.currentThread().isInterrupted()) {
							break;
						}
						try {
							// Polls once per second, so an exit request takes effect within about
							// a second.
							Thread.sleep(1000);
							Thread.currentThread().setName(String.format("DetectSystemExit-PID-%s", ProcessHandle.current().pid()));
							boolean isExited = detectSystemExit();
							// An error in one check is logged and the loop keeps polling.
							if (isExited) {
								break;
							}
						} catch (Exception e) {
							LoggerFactory.getLogger(DriverConsoleBase.class).error(e.getMessage(), e);
						}
					}

					LoggerFactory.getLogger(DriverConsoleBase.class).mark("System exit - PID {}.", ProcessHandle.current().pid());
					Logger.systemMark(DriverConsoleBase.class, "System exit - PID {}.", ProcessHandle.current().pid());
					// Reached after an exit file is detected or the thread is interrupted; the JVM
					// ends with status 0 in both cases.
					System.exit(0);
				}
			});
		}
	}

	public DriverDataSource getDataSource() {
		return datasource;
	}

	public String getIntoValue() {
		return intoValue;
	}

	public String getLastSelectCommand() {
		return lastSelectCommand;
	}

	public CacheDriverExecutor getCacheDriverExecutor() {
		return cacheDriverExecutor;
	}

	/**
	 * With refreshConnection true, open(true) reuses a live executor or connects again, so callers
	 * get a usable executor unless connecting fails, in which case the executor stays null or
	 * closed.
	 */
	public CacheDriverExecutor getCacheDriverExecutor(boolean refreshConnection) {
		if (refreshConnection) {
			// open the connection if it is not open
			this.open(true);
		}
		return this.getCacheDriverExecutor();
	}

	public ConfigProperties getConsoleVariables() {
		return consoleVariables;
	}

	public void clearLastSelectCommand() {
		this.lastSelectCommand = null;
	}

	/**
	 * Stores the last command's result under a console variable, where formatCommand can
	 * substitute it as {name}.
	 */
	public void into(String name) {
		this.consoleVariables.putAndReturnSlef(name, this.intoValue);
	}

	/**
	 * The text is converted by ConfigProperties.parseTimeToMs with default 0, and the thread
	 * sleeps for that many milliseconds.
	 */
	public void sleep(String sleepTime) throws Exception {
		Long ms = ConfigProperties.parseTimeToMs(sleepTime, 0L);
		Thread.sleep(ms);
	}

	public String hostname() throws Exception {
		return CommonTools.getHostname();
	}

	/**
	 * Both branches reset preExecuteTime to 0, so the next task() check runs the file at once; a
	 * null timer falls back to DEFAULT_TaskTimer.
	 */
	public void startTask(String taskTimer, String taskFile) {
		if (taskTimer == null) {
			this.preExecuteTime = 0;
			this.consoleVariables.putAndReturnSlef("TaskTimer", DEFAULT_TaskTimer);
			this.consoleVariables.putAndReturnSlef("Task", taskFile);
		} else {
			this.preExecuteTime = 0;
			this.consoleVariables.putAndReturnSlef("TaskTimer", taskTimer);
			this.consoleVariables.putAndReturnSlef("Task", taskFile);
		}
	}

	/**
	 * Clearing Task stops the taskExecute loop from calling task() until startTask sets a file
	 * again.
	 */
	public void stopTask() {
		this.preExecuteTime = 0;
		this.consoleVariables.putAndReturnSlef("TaskTimer", DEFAULT_TaskTimer + "ms");
		this.consoleVariables.putAndReturnSlef("Task", null);
	}

	/**
	 * Only one callback is allowed; a second call throws and leaves the first in place.
	 */
	public void callback(Runnable callback) throws Exception {
		if (this.callback == null) {
			this.callback = callback;
		} else {
			throw new Exception("The GlobalCacheArray callback already exists.");
		}
	}

	/**
	 * The timers only matter on the first call, since initGlobalCacheArray ignores later ones.
	 */
	public CacheArray getGlobalCacheArray(long filterTimer, int filterLoopTimer) {
		this.initGlobalCacheArray(filterTimer, filterLoopTimer);
		return this.globalCacheArray;
	}

	/**
	 * Uses 10 and 100 as the filter timers when the array does not exist yet.
	 */
	public CacheArray getGlobalCacheArray() {
		this.initGlobalCacheArray(10, 100);
		return this.globalCacheArray;
	}
	
	/**
	 * The filter's execute runs the registered callback, if any, each time CacheArray calls it;
	 * the element itself is not passed on.
	 */
	protected CacheArrayFilter createCacheArrayFilter(long filterTimer, long filterLoopTimer) {
		return new CacheArrayFilter(filterTimer, filterLoopTimer) {

			@Override
			public void execute(Integer index, Object o) {
				if (DriverConsoleBase.this.callback != null) {
					DriverConsoleBase.this.callback.run();
				}
			}

			@Override
			public void terminated() {
				DriverConsoleBase.this.log.info("The GlobalCacheArray Terminated.");
			}

		};
	}

	/**
	 * Lazy and not synchronized: the first caller's timers decide the filter for the life of this
	 * console.
	 */
	public void initGlobalCacheArray(long filterTimer, long filterLoopTimer) {
		if (this.globalCacheArray == null) {
			this.globalCacheArray = new CacheArray(false);
			this.globalCacheArray.filter(this.createCacheArrayFilter(filterTimer, filterLoopTimer));
		}
	}

	/**
	 * Reads ScriptEngine, builds a GraalJsContext or JsContext, loads script libraries from lib,
	 * and binds this console as the script global Console.
	 */
	public void initScriptEngineManager(String lib) throws Exception {
		String engineName = this.consoleVariables.getString("ScriptEngine", "nashorn");
		System.out.println(String.format("***Current engine is '%s'.***", engineName));

		boolean isGraalJs = JsPlusContext.isGraalJs(engineName);
		if (isGraalJs) {
			// The name is split on "#": a second part, when present, becomes the engine name for
			// GraalJsContext, otherwise "js" is used.
			String[] parseJsParams = engineName.split("#");
			String defaultEngineName = "js";
			if (parseJsParams.length >= 2) {
				defaultEngineName = parseJsParams[1];
			}
			jsPlusContext = new GraalJsContext(defaultEngineName);
		} else {
			jsPlusContext = new JsContext(engineName);
		}

		jsPlusContext.initScriptEngineManager(lib);
		// Bound after initScriptEngineManager so scripts can call Console methods.
		jsPlusContext.put("Console", this);
	}

	public void initScriptEngineManager() throws Exception {
		initScriptEngineManager(null);
	}

	public JsPlusContext getContext() {
		return jsPlusContext;
	}

	public Object eval(String scriptPath) throws Exception {
		return jsPlusContext.eval(scriptPath);
	}

	public Object eval(File scriptPath) throws Exception {
		return jsPlusContext.eval(scriptPath);
	}

	/**
	 * Runs the task on a new single-thread pool and returns at once without waiting for it.
	 */
	public void eval(Runnable execRun) throws Exception {
		ExecutorService exec = Executors.newFixedThreadPool(1);
		exec.execute(execRun);
	}

	public void closeContext() throws Exception {
		jsPlusContext.close();
	}

	public DriverConsoleBase newBuilder(String engineName) throws Exception {
		return this.newBuilder(engineName, null);
	}

	/**
	 * Makes a separate console for Java use with copies of both settings maps, its own connection
	 * and script engine.
	 */
	public DriverConsoleBase newBuilder(String engineName, String scriptJarPath) throws Exception {
		DriverConsoleBase console = new DriverConsoleBase();
		console.isJavaEnv = true;
		console.consoleVariables = (ConfigProperties) this.consoleVariables.clone();
		// Clears Task and TaskTimer copied from the parent so the child does not rerun the
		// parent's task.
		console.stopTask();
		console.datasourceVariables = (ConfigProperties) this.datasourceVariables.clone();
		// Must come before initScriptEngineManager, which reads ScriptEngine to choose the engine.
		console.set("ScriptEngine", engineName);
		console.initScriptEngineManager(scriptJarPath);
		return console;
	}

	/**
	 * Same as newBuilder(engineName, scriptJarPath) but keeps the cloned ScriptEngine setting and
	 * the parent's library path, so the parent must already have a script context.
	 */
	public DriverConsoleBase newBuilder() throws Exception {
		DriverConsoleBase console = new DriverConsoleBase();
		console.isJavaEnv = true;
		console.consoleVariables = (ConfigProperties) this.consoleVariables.clone();
		console.stopTask();
		console.datasourceVariables = (ConfigProperties) this.datasourceVariables.clone();
		console.initScriptEngineManager(this.jsPlusContext.lib);
		return console;
	}

	/**
	 * A blank schema passes the bare table name; otherwise "schema.table" goes to desc.
	 */
	public List<Map<String, Object>> desc(String schema, String tableName) throws Exception {
		String schemaTableName = null;
		if (CommonTools.isBlank(schema)) {
			schemaTableName = tableName;
		} else {
			schemaTableName = String.format("%s.%s", schema, tableName);
		}

		return this.cacheDriverExecutor.desc(schemaTableName);
	}

	public List<Map<String, Object>> showTables() throws Exception {
		return this.showTables(null);
	}

	/**
	 * null lists tables of every schema, while an empty string is passed on as a schema name.
	 */
	public List<Map<String, Object>> showTables(String schema) throws Exception {
		if (schema == null) {
			return this.cacheDriverExecutor.getAllTables();
		}
		return this.cacheDriverExecutor.getAllTables(schema);
	}

	public Map<String, Object> showColumnTypes(String tableName) throws Exception {
		return this.cacheDriverExecutor.getColumnTypes(tableName);
	}

	public Map<String, Object> showColumnClasses(String tableName) throws Exception {
		return this.cacheDriverExecutor.getColumnClasses(tableName);
	}

	/**
	 * Stores the value as given, not as a string, and echoes it back for display.
	 */
	public String set(String key, Object value) {
		this.consoleVariables.putAndReturnSlef(key, value);
		return String.format("Set %s=%s", key, value);
	}

	/**
	 * Shows the value as text via getString.
	 */
	public String show(String key) {
		Object value = this.consoleVariables.getString(key);
		return String.format("Get %s=%s", key, value);
	}

	/**
	 * Lists every setting sorted by key, one "Get key=value" line each.
	 */
	public String showAll() {
		StringBuffer sbf = new StringBuffer();
		Object[] keys = this.consoleVariables.keySet().toArray();
		Arrays.sort(keys);
		for (Object _key : keys) {
			String key = _key.toString();
			Object value = this.consoleVariables.get(key);
			sbf.append(String.format("Get %s=%s%s", key, value, System.lineSeparator()));
		}
		return sbf.toString();
	}

	/**
	 * Changes only the live connection; the AutoCommit setting is untouched, so the next open()
	 * applies the setting again. Returns false when no executor exists.
	 */
	public Boolean setAutoCommit(Boolean autoCommit) throws Exception {
		if (this.cacheDriverExecutor == null) {
			return false;
		}
		this.cacheDriverExecutor.getConnection().setAutoCommit(autoCommit);
		return true;
	}

	/**
	 * Writes a CREATE TABLE script for each table in the chosen schema into one file and returns
	 * "Successfully" or the joined errors.
	 */
	public String genCreateTables(String schema, String sqlFilePath) {
		try {
			StringBuffer errMsg = null;
			StringBuffer sbf = new StringBuffer();
			List<Map<String, Object>> tables = this.cacheDriverExecutor.getAllTables();

			File sqlFile = new File(sqlFilePath);
			// The old file is removed only when at least one table exists, so an empty database
			// leaves an existing file untouched.
			if (tables.size() > 0 && sqlFile.exists()) {
				// delete old
				sqlFile.delete();
			}

			for (Map<String, Object> table : tables) {
				try {
					String tableSchema = (String) table.get("TABLE_SCHEMA");
					String tableName = (String) table.get("TABLE_NAME");
					// A blank schema selects only tables whose TABLE_SCHEMA is blank.
					if (CommonTools.isBlank(schema) && CommonTools.isBlank(tableSchema)) {
						// public schema
						boolean append = sqlFile.exists();
						StringBuffer ts = new StringBuffer(this.genCreateTable(null, tableName));
						ts.append(System.lineSeparator());
						ts.append(System.lineSeparator());
						FileTools.write(sqlFile, ts.toString(), append);
					}
					// Schema names compare without regard to case, and the statement is built from
					// the schema reported by the driver.
					if (!CommonTools.isBlank(schema) && !CommonTools.isBlank(tableSchema) && (schema.equalsIgnoreCase(tableSchema))) {
						// target schema
						boolean append = sqlFile.exists();
						StringBuffer ts = new StringBuffer(this.genCreateTable(tableSchema, tableName));
						ts.append(System.lineSeparator());
						ts.append(System.lineSeparator());
						FileTools.write(sqlFile, ts.toString(), append);
					}
				} catch (Exception ee) {
					// A failing table is logged and skipped; the rest are still written.
					this.log.error(ee);
					if (errMsg == null) {
						errMsg = new StringBuffer();
					}
					errMsg.append(ee.getMessage());
					errMsg.append(System.lineSeparator());
				}
			}
			if (errMsg == null) {
				return "Successfully";
			}
			return errMsg.toString();

		} catch (Exception e) {
			this.log.error(e.getMessage(), e);
			return String.format("ERROR: %s", e.getMessage());
		}
	}

	/**
	 * Builds a CREATE TABLE statement from desc() rows using the keys NAME, JAVA_TYPE, DATA_TYPE,
	 * PRECISION, ALLOW_NULLABLE and PRIMARY_KEY. For columns id (CHAR, precision 16, key, not
	 * null) and name (String, 50, nullable) it yields "CREATE TABLE t", "(", "id CHAR(16) NOT
	 * NULL,", "name VARCHAR(50),", "PRIMARY KEY (id)", ")" plus CommandEnd, each on its own line.
	 */
	public String genCreateTable(String schema, String tableName) throws Exception {
		String schemaTableName = null;
		if (CommonTools.isBlank(schema)) {
			schemaTableName = tableName;
		} else {
			schemaTableName = String.format("%s.%s", schema, tableName);
		}

		String commandEnd = this.consoleVariables.getString("CommandEnd", ";");
		// Only the table name goes into the statement; the schema is used for the desc lookup
		// alone.
		StringBuffer sql = new StringBuffer(String.format("CREATE TABLE %s", this.quote(this.exportUpperOrLowerCase(tableName))));
		sql.append(System.lineSeparator());
		sql.append("(");
		sql.append(System.lineSeparator());

		List<Map<String, Object>> list = this.cacheDriverExecutor.desc(schemaTableName);
		int columnSize = list.size();
		List<String> pkeys = new ArrayList<String>();

		// A first pass gathers the key columns so the PRIMARY KEY clause can follow the last
		// column.
		for (int i = 0; i < columnSize; i++) {
			Map<String, Object> tableInfo = list.get(i);
			Boolean isPrimaryKey = tableInfo.get("PRIMARY_KEY").equals("Y");
			if (isPrimaryKey) {
				String name = (String) tableInfo.get("NAME");
				pkeys.add(this.quote(this.exportUpperOrLowerCase(name)));
			}
		}

		String pkeysStr = null;
		if (pkeys.size() > 0) {
			// Starts with a comma and line break because the column loop leaves no comma after the
			// last column.
			pkeysStr = String.format(",%sPRIMARY KEY (%s)", System.lineSeparator(), String.join(",", pkeys));
		}

		for (int i = 0; i < columnSize; i++) {
			Map<String, Object> tableInfo = list.get(i);
			String name = this.exportUpperOrLowerCase((String) tableInfo.get("NAME"));
			String javaType = (String) tableInfo.get("JAVA_TYPE");
			String dataType = (String) tableInfo.get("DATA_TYPE");
			Integer precision = (Integer) tableInfo.get("PRECISION");
			Boolean isAllowNullable = tableInfo.get("ALLOW_NULLABLE").equals("Y");
			String allowNullableStr = isAllowNullable ? "" : "NOT NULL";
			// The .* prefix lets any name ending in lower-case "id" match, for example "userid" or
			// "user_id". The name has already passed through exportUpperOrLowerCase, so with Upper
			// it ends in "ID" and does not match.
			boolean isId = name.matches("^.*[\\_]{0,1}id$") && dataType.equals("CHAR") && precision == 16;
			String tableDataType = this.getDataType(isId, javaType, precision);
			// trim() drops the trailing space left when the column allows nulls.
			sql.append(String.format("%s %s %s", this.quote(name), tableDataType, allowNullableStr).trim());
			if (i < columnSize - 1) {
				sql.append(",");
				sql.append(System.lineSeparator());
			}
		}
		if (pkeysStr != null) {
			sql.append(pkeysStr);
		}
		sql.append(System.lineSeparator());
		sql.append(")");
		sql.append(commandEnd);
		return sql.toString();
	}

	/**
	 * Maps a Java class name from column metadata to a column type; isId wins over everything, and
	 * types not listed fall back to TEXT.
	 */
	public String getDataType(boolean isId, String javaType, int precision) {
		if (isId) {
			return "CHAR(16)";
		}

		// java.sql.Timestamp
		if (javaType.equals(java.sql.Timestamp.class.getName())) {
			return String.format("DATETIME(%s)", 6);
		}

		// java.util.Date
		if (javaType.equals(java.util.Date.class.getName())) {
			return String.format("DATETIME(%s)", 6);
		}

		// java.sql.Date
		if (javaType.equals(java.sql.Date.class.getName())) {
			return "DATE";
		}

		// java.sql.Time
		if (javaType.equals(java.sql.Time.class.getName())) {
			return "TIME";
		}

		// Boolean
		if (javaType.equals(Boolean.class.getName())) {
			return String.format("TINYINT(%s)", 1);
		}
		// Byte
		if (javaType.equals(Byte.class.getName())) {
			return "INT";
		}
		// Short
		if (javaType.equals(Short.class.getName())) {
			return "INT";
		}
		// Integer
		if (javaType.equals(Integer.class.getName())) {
			return "INT";
		}
		// Long
		if (javaType.equals(Long.class.getName())) {
			return "BIGINT";
		}
		// Float
		if (javaType.equals(Float.class.getName())) {
			return "FLOAT";
		}
		// Double
		if (javaType.equals(Double.class.getName())) {
			return "DOUBLE";
		}
		// BigDecimal
		if (javaType.equals(BigDecimal.class.getName())) {
			return "DOUBLE";
		}
		// BigInteger
		if (javaType.equals(BigInteger.class.getName())) {
			return "BIGINT";
		}

		// Strings up to 500 keep their length, so precision 255 gives VARCHAR(255) and 1000 gives
		// TEXT.
		if (javaType.equals(String.class.getName())) {
			if (precision <= 500) {
				return String.format("VARCHAR(%s)", precision);
			} else {
				return "TEXT";
			}
		}

		return "TEXT";
	}

	/**
	 * Loads the named class, calls its public constructor that takes one Boolean with true, and
	 * installs the result as the StoredCache API; the class must extend AbsCacheApi.
	 */
	public static void setCacheApi(String apiClass) throws Exception {
		Class<?> clazz = Class.forName(apiClass.trim());
		Constructor con = clazz.getConstructor(Boolean.class);
		AbsCacheApi api = (AbsCacheApi) con.newInstance(true);
		StoredCache.setApi(api);
	}

	/**
	 * Writes the default value of each built-in setting; keys added by the user are left as they
	 * are.
	 */
	public synchronized void reset() {
		this.consoleVariables.putAndReturnSlef("QueryCursorStart", DEFAULT_QueryCursorStart);
		this.consoleVariables.putAndReturnSlef("QueryMaxRows", DEFAULT_QueryMaxRows);
		this.consoleVariables.putAndReturnSlef("AutoCommit", DEFAULT_AutoCommit);
		this.consoleVariables.putAndReturnSlef("CommandEnd", ";");
		this.consoleVariables.putAndReturnSlef("CommandCancel", "!");
		this.consoleVariables.putAndReturnSlef("ColumnWidth", DEFAULT_ColumnWidth);
		this.consoleVariables.putAndReturnSlef("ColumnCut", DEFAULT_ColumnCut);
		this.consoleVariables.putAndReturnSlef("ShowResultHeader", DEFAULT_ShowResultHeader);
		this.consoleVariables.putAndReturnSlef("ShowResultBody", DEFAULT_ShowResultBody);
		this.consoleVariables.putAndReturnSlef("ShowResultFooter", DEFAULT_ShowResultFooter);
		this.consoleVariables.putAndReturnSlef("DateTimeFormat", "yyyy.MM.dd HH:mm:ss.SSS");
		this.consoleVariables.putAndReturnSlef("DateFormat", "yyyy.MM.dd");
		this.consoleVariables.putAndReturnSlef("TimeFormat", DEFAULT_TimeFormat);
		this.consoleVariables.putAndReturnSlef("Name", "jdbc");
		this.consoleVariables.putAndReturnSlef("WriteHistory", DEFAULT_WriteHistory);
		this.consoleVariables.putAndReturnSlef("CommandHistory", "#");
		this.consoleVariables.putAndReturnSlef("ShowTaskLog", DEFAULT_ShowTaskLog);
		this.consoleVariables.putAndReturnSlef("ExportMaxFileSize", DEFAULT_ExportMaxFileSize);
		this.consoleVariables.putAndReturnSlef("ExportCursorStart", DEFAULT_ExportCursorStart);
		this.consoleVariables.putAndReturnSlef("ExportMaxRows", DEFAULT_ExportMaxRows);
		this.consoleVariables.putAndReturnSlef("ExportTimer", DEFAULT_ExportTimer);
		this.consoleVariables.putAndReturnSlef("ExportOrderBy", "");
		this.consoleVariables.putAndReturnSlef("ExportUpperOrLowerCase", "Original");
		this.consoleVariables.putAndReturnSlef("ExportSplit", ",");
		this.consoleVariables.putAndReturnSlef("ImportSplit", ",");
		this.consoleVariables.putAndReturnSlef("BatchSize", DEFAULT_BatchSize);
		this.consoleVariables.putAndReturnSlef("Quote", "%s");
		this.consoleVariables.putAndReturnSlef("CallStoredProcedureFun", "callAndReturnRows");
		this.consoleVariables.putAndReturnSlef("ScriptEngine", "nashorn");
		this.consoleVariables.putAndReturnSlef("AES_KEY", DEFAULT_AesKey);
	}

	/**
	 * Builds an INSERT with named parameters, one per column. With schema "s", table "t", columns
	 * [a, b] and Quote "%s", it returns "INSERT INTO s.t (a,b) VALUES (:a,:b)".
	 */
	public String converToSqlFromMap(String schema, String tableName, List<String> columns) {
		int columnSize = columns.size();
		StringBuffer sql = new StringBuffer();
		// Only null skips the schema; an empty schema gives a name starting with a dot.
		String fullTableName = (schema == null) ? tableName : String.format("%s.%s", schema, tableName);
		sql.append(String.format("INSERT INTO %s ", this.quote(fullTableName)));
		sql.append("(");
		for (int i = 0; i < columnSize; i++) {
			String column = columns.get(i);
			sql.append(this.quote(column));
			if (i < columnSize - 1) {
				sql.append(",");
			}
		}
		sql.append(") VALUES (");
		for (int i = 0; i < columnSize; i++) {
			String column = columns.get(i);
			// Parameter names are the raw column names, while the column list is quoted, so
			// executeBatch must bind by these exact names.
			sql.append(":" + column);
			if (i < columnSize - 1) {
				sql.append(",");
			}
		}
		sql.append(")");
		return sql.toString();
	}

	/**
	 * Turns one CSV cell back into a value of the given Java class, undoing formatObjectValue: it
	 * decrypts when AES_KEY is set, maps "NULL" to null, parses by type and loads LOB cells from
	 * files in tableObjectFolder.
	 */
	public Object conver(String tableObjectFolder, String javaType, String encryptCell) throws Exception {
		String _aesKey = this.consoleVariables.getString("AES_KEY");
		Object objectValue = null;

		// An empty cell returns "" for every column type, before any decryption or parsing.
		if (CommonTools.isBlank(encryptCell)) {
			return "";
		}
		boolean useEncrypt = !CommonTools.isBlank(_aesKey);

		String cell = null;
		// The whole cell is Base64 text of an AES-encrypted string, so import needs the same
		// AES_KEY that export used.
		if (useEncrypt) {
			byte[] by = Base64Tools.decode(encryptCell);
			cell = new String(CipherTools.AESDecrypt(_aesKey, by), BaseFile.CHARSET);
		} else {
			cell = encryptCell;
		}

		// Checked after decryption, so an encrypted "NULL" still becomes null, in any letter case.
		if (cell.toUpperCase().equals("NULL")) {
			return null;
		}

		// Date patterns come from the current settings; they must match the ones used when the
		// file was written.
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat(this.consoleVariables.getString("DateTimeFormat"));
		SimpleDateFormat dateFormat = new SimpleDateFormat(this.consoleVariables.getString("DateFormat"));
		SimpleDateFormat timeFormat = new SimpleDateFormat(this.consoleVariables.getString("TimeFormat"));

		// java String
		if (javaType.equals(String.class.getName())) {
			objectValue = EscapeTools.unescape(cell);
		}
		// java.sql.Timestamp
		else if (javaType.equals(java.sql.Timestamp.class.getName())) {
			objectValue = new java.sql.Timestamp(dateTimeFormat.parse(cell).getTime());
		}
		// java.sql.Date
		else if (javaType.equals(java.sql.Date.class.getName())) {
			objectValue = new java.sql.Date(dateFormat.parse(cell).getTime());
		}
		// java.util.Date
		else if (javaType.equals(java.util.Date.class.getName())) {
			objectValue = new java.util.Date(dateTimeFormat.parse(cell).getTime());
		}
		// java.sql.Time
		else if (javaType.equals(java.sql.Time.class.getName())) {
			objectValue = new java.sql.Time(timeFormat.parse(cell).getTime());
		}
		// BigDecimal
		else if (javaType.equals(BigDecimal.class.getName())) {
			// BigDecimal cells come back as Double and BigInteger cells as Long.
			objectValue = Double.parseDouble(cell);
		}
		// BigInteger
		else if (javaType.equals(BigInteger.class.getName())) {
			objectValue = Long.parseLong(cell);
		}
		// Short
		else if (javaType.equals(Short.class.getName())) {
			objectValue = Short.parseShort(cell);
		}
		// Integer
		else if (javaType.equals(Integer.class.getName())) {
			objectValue = Integer.parseInt(cell);
		}
		// Long
		else if (javaType.equals(Long.class.getName())) {
			objectValue = Long.parseLong(cell);
		}
		// Float
		else if (javaType.equals(Float.class.getName())) {
			objectValue = Float.parseFloat(cell);
		}
		// Double
		else if (javaType.equals(Double.class.getName())) {
			objectValue = Double.parseDouble(cell);
		}
		// CLOB
		else if (javaType.equals(java.sql.Clob.class.getName())) {
			// The cell holds the file name that formatObjectValue gave the object; the data is
			// read back from that file in the objects folder.
			String objPath = String.format("%s/%s", tableObjectFolder, cell);
			DataObject dob = new DataObject(_aesKey, objPath);
			objectValue = dob.getData();
		}
		// BLOB
		else if (javaType.equals(java.sql.Blob.class.getName())) {
			String objPath = String.format("%s/%s", tableObjectFolder, cell);
			DataObject dob = new DataObject(_aesKey, objPath);
			objectValue = dob.getData();
		}
		// byte[]
		else if (javaType.equals("[B")) {
			String objPath = String.format("%s/%s", tableObjectFolder, cell);
			DataObject dob = new DataObject(_aesKey, objPath);
			objectValue = dob.getData();
		} else {
			objectValue = null;
		}
		return objectValue;
	}

	/**
	 * Folder of the jar holding DriverConsole; history files and display-time LOB files go under
	 * it.
	 */
	public static String getJarPath() {
		return CommonTools.getJarPath(DriverConsole.class);
	}

	/**
	 * Runs lastSelectCommand again through the export filter, using ExportCursorStart and
	 * ExportMaxRows instead of the display limits.
	 */
	public synchronized void exportTo(String file) throws Exception {

		Boolean showTaskLog = this.consoleVariables.getBoolean("ShowTaskLog", DEFAULT_ShowTaskLog);

		// Throws when no SQL has run yet in this console.
		if (CommonTools.isBlank(lastSelectCommand)) {
			throw new Exception("ERROR: Invalid blank select command");
		}

		Integer exportCursorStart = this.consoleVariables.getInteger("ExportCursorStart", DEFAULT_ExportCursorStart);
		Integer exportMaxRows = this.consoleVariables.getInteger("ExportMaxRows", DEFAULT_ExportMaxRows);

		CacheArray cacheArray = new CacheArray();
		cacheArray.filter(this.getCacheArrayFilterForExport(showTaskLog, file));
		cacheDriverExecutor.find(exportCursorStart, exportMaxRows, lastSelectCommand, cacheArray);
	}

	/**
	 * Builds a filter that writes query rows to CSV files named "<name>.000000000.csv",
	 * "<name>.000000001.csv" and so on, starting a new file when the current one reaches
	 * ExportMaxFileSize megabytes. LOB values go to "<name>_objects" beside the CSV files.
	 */
	public CacheArrayFilter getCacheArrayFilterForExport(boolean showTaskLog, String file) {

		Integer exportMaxFileSize = this.consoleVariables.getInteger("ExportMaxFileSize", DEFAULT_ExportMaxFileSize);
		Long exportTimer = this.consoleVariables.getLong("ExportTimer", DEFAULT_ExportTimer);
		String exportSplit = this.consoleVariables.getString("ExportSplit", ",");
		Date beginTime = new Date();

		// The second argument is ExportTimer; batches arrive in executeBatch, and execute is left
		// empty.
		CacheArrayFilter filter = new CacheArrayFilter(0L, exportTimer) {

			// Number of the current CSV file, used as its nine-digit suffix.
			int outIndex = 0;

			// Disk file
			DiskFile csvFile = null;
			File outFile = new File(file);
			String outFolder = outFile.getParent();
			// Everything after the first dot is removed, so "t.csv" and "t" both give "t".
			String outFileName = DriverConsoleBase.this.exportUpperOrLowerCase(outFile.getName().replaceFirst("\\..*", ""));
			final List<String> columns = new ArrayList<String>();
			final StringBuffer header = new StringBuffer();
			

			@Override
			public void executeBatch(Integer index, List batch) {
				
				if (showTaskLog) {
					System.out.println(String.format("Exporting table %s (%s -> %s).", outFileName, index, batch.size()));
				}
				
				for (Object o : batch) {

					try {

						// Same folder that importFrom builds from the CSV folder and the table
						// name, so exported LOB files are found on import.
						String	tableObjectFolder = String.format("%s/%s_objects", outFolder, outFileName);
						
						Map<String, Object> cacheRow = (Map<String, Object>) o;

						// The first row creates file 0 and the header; column order comes from the
						// key order of that first row.
						if (csvFile == null) {

							String outIndexFormat = String.format("%09d", outIndex);
							csvFile = new DiskFile(String.format("%s/%s.%s.csv", outFolder, outFileName, outIndexFormat));
							if (csvFile.exists()) {
								// Remove the existing csv file.
								csvFile.delete();
							}
							if (showTaskLog) {
								System.out.println(String.format("Exporting table %s", outFileName));
							}

							// Later rows are read by these column names, so keys missing from a
							// later row come out as "NULL".
							columns.addAll(cacheRow.keySet());
							int columnsSize = columns.size();
							for (int i = 0; i < columnsSize; i++) {
								header.append(DriverConsoleBase.this.exportUpperOrLowerCase(columns.get(i)));
								if (i < columnsSize - 1) {
									header.append(exportSplit);
								}
							}
							header.append(System.lineSeparator());
							csvFile.manualOpen(true);
							csvFile.manualWrite(header.toString());
						}

						// Rows with a negative index are skipped, but a negative first row still
						// creates the file and header.
						if (index >= 0) {
							StringBuffer cells = new StringBuffer();
							int columnsSize = columns.size();
							for (int j = 0; j < columnsSize; j++) {
								String column = columns.get(j);
								Object objValue = cacheRow.get(column);
								String value = DriverConsoleBase.this.formatForExport(tableObjectFolder, objValue);
								cells.append(value);
								if (j < columnsSize - 1) {
									cells.append(exportSplit);
								}
							}
							cells.append(System.lineSeparator());

							// The size is taken before the row is written, so a file may exceed
							// the limit by one row. With ExportMaxFileSize 100, a file at
							// 104,857,600 bytes gives 100 MB and the row goes to a new file.
							Path path = Paths.get(csvFile.getPath());
							long sizeInBytes = Files.size(path);
							// Integer division rounds down, so a limit of 0 starts a new file
							// before every row.
							long sizeInMb = sizeInBytes / (1024 * 1024);
							if (sizeInMb >= exportMaxFileSize) {
								++outIndex;
								String outIndexFormat = String.format("%09d", outIndex);
								csvFile.manualClose();
								// Each new file repeats the header so it can be imported alone.
								csvFile = new DiskFile(String.format("%s/%s.%s.csv", outFolder, outFileName, outIndexFormat));
								if (csvFile.exists()) {
									// Remove the existing csv file.
									csvFile.delete();
								}
								csvFile.manualOpen(true);
								csvFile.manualWrite(header.toString());
							}

							// A row that fails to format or write is logged and skipped, and the
							// export continues.
							csvFile.manualWrite(cells.toString());
						}

					} catch (Exception e) {
						DriverConsoleBase.this.log.error(e.getMessage(), e);
					}
				}
			}

			@Override
			public void execute(Integer index, Object o) {

			}

			// Closes the open file or, when no rows arrived, creates an empty file 0 so the table
			// still has a CSV on disk; then prints the count and the prompt again.
			@Override
			public void completed(Integer size) {

				try {
					String outIndexFormat = String.format("%09d", 0);
					// Close the file, or create an empty one if nothing was exported.
					if (csvFile != null) {
						csvFile.manualClose();
					}

					if (csvFile == null) {
						csvFile = new DiskFile(String.format("%s/%s.%s.csv", outFolder, outFileName, outIndexFormat));
						// CSV file not created yet, create an empty file
						csvFile.write("", false);
					}

				} catch (Exception e) {
					DriverConsoleBase.this.log.error(e.getMessage(), e);
				}

				if (showTaskLog) {
					long timeCostMs = new Date().getTime() - beginTime.getTime();
					System.out.println(String.format("Table %s %s rows exported (%sms)", outFileName, size, timeCostMs));
				}
				// The prompt is printed again after the export summary.
				String name = DriverConsoleBase.this.consoleVariables.getString("Name", "jdbc");
				System.out.print(String.format("%s> ", name));
			}

			// Closes the current CSV file when the array is stopped early.
			@Override
			public void terminated() {
				if (csvFile != null) {
					try {
						csvFile.manualClose();
					} catch (Exception e) {
						DriverConsoleBase.this.log.error(e.getMessage(), e);
					}
				}
			}

		};
		return filter;
	}

	/**
	 * Display form of a value: formatted as text, cut to ColumnCut, then right-aligned to
	 * ColumnWidth. With width 10, "abc" becomes seven spaces then "abc"; longer text is not padded
	 * or cut by the width.
	 */
	public String format(Object objValue) {
		String format = "%" + this.consoleVariables.getInteger("ColumnWidth", DEFAULT_ColumnWidth) + "s";
		// LOB values are saved as files under "<jar folder>/tmp" and shown by their file name.
		String value = formatObjectValue(false, false, objValue, String.format("%s/tmp", getJarPath()));
		return String.format(format, this.columnCut(value));
	}

	/**
	 * Export form without encryption; strings are made single-line for CSV.
	 */
	public String formatForExport(Object objValue) {
		return formatObjectValue(false, true, objValue, String.format("%s/tmp", getJarPath()));
	}
	
	
	/**
	 * Export form for CSV cells: encrypted when AES_KEY is not blank, with LOB files written into
	 * tableObjectFolder.
	 */
	public String formatForExport(String tableObjectFolder, Object objValue) {
		String _aesKey = this.consoleVariables.getString("AES_KEY");
		boolean useEncrypt = !CommonTools.isBlank(_aesKey);
		return formatObjectValue(useEncrypt, true, objValue, tableObjectFolder);
	}
	
	/**
	 * Converts a value to one text cell. LOBs become a file name, dates use the DateTimeFormat,
	 * DateFormat and TimeFormat settings, booleans become 1 or 0, and with useEncrypt the text is
	 * AES-encrypted and Base64-encoded. Returns null when a LOB cannot be saved or encryption
	 * fails.
	 */
	public String formatObjectValue(boolean useEncrypt, boolean single, Object objValue, String tableObjectFolder) {
	
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat(this.consoleVariables.getString("DateTimeFormat"));
		SimpleDateFormat dateFormat = new SimpleDateFormat(this.consoleVariables.getString("DateFormat"));
		SimpleDateFormat timeFormat = new SimpleDateFormat(this.consoleVariables.getString("TimeFormat"));
		String _aesKey = this.consoleVariables.getString("AES_KEY");
		
		String value = null;

		// null becomes the literal "NULL", which conver turns back into null.
		if (objValue == null) {
			value = "NULL";
		} else if (objValue instanceof byte[]) {
			try {
				// Each LOB gets a fresh generated name, so the same value exported twice makes two
				// files.
				String mappingName = String.format("object_%s", CommonTools.generateId(32));
				byte[] by = (byte[]) objValue;
				String objPath = String.format("%s/%s", tableObjectFolder, mappingName);
				DataObject dob = new DataObject(_aesKey, objPath);
				dob.setObject(by);
				value = mappingName;
			} catch (Exception e) {
				this.log.error(e.getMessage(), e);
				return null;
			}
		} else if (objValue instanceof java.sql.Clob) {
			try {
				String mappingName = String.format("object_%s", CommonTools.generateId(32));
				byte[] by = toByteArray((java.sql.Clob) objValue);
				String objPath = String.format("%s/%s", tableObjectFolder, mappingName);
				DataObject dob = new DataObject(_aesKey, objPath);
				dob.setObject(by);
				value = mappingName;
			} catch (Exception e) {
				this.log.error(e.getMessage(), e);
				return null;
			}
		} else if (objValue instanceof java.sql.Blob) {
			try {
				String mappingName = String.format("object_%s", CommonTools.generateId(32));
				byte[] by = toByteArray((java.sql.Blob) objValue);
				String objPath = String.format("%s/%s", tableObjectFolder, mappingName);
				DataObject dob = new DataObject(_aesKey, objPath);
				dob.setObject(by);
				value = mappingName;
			} catch (Exception e) {
				this.log.error(e.getMessage(), e);
				return null;
			}
		} else if (objValue instanceof java.sql.Timestamp) {
			// Timestamp, sql.Date and sql.Time are subclasses of java.util.Date, so they are
			// tested before the plain Date branch.
			value = dateTimeFormat.format((java.sql.Timestamp) objValue);
		} else if (objValue instanceof java.sql.Date) {
			value = dateFormat.format((java.sql.Date) objValue);
		} else if (objValue instanceof java.sql.Time) {
			value = timeFormat.format((java.sql.Time) objValue);
		} else if (objValue instanceof java.util.Date) {
			value = dateTimeFormat.format((java.util.Date) objValue);
		} else if (objValue instanceof Boolean) {
			// Booleans become "1" or "0", matching TINYINT(1) in getDataType.
			value = objValue.equals(true) ? "1" : "0";
		} else if (objValue instanceof String) {
			// With single set, line breaks are escaped so each row stays on one CSV line; import
			// reverses this with EscapeTools.unescape.
			if (single) {
				value = this.toSingle((String) objValue);
			} else {
				value = (String) objValue;
			}
		} else {
			value = "" + objValue;
		}
		
		// When unencrypted, the AES key only reaches the DataObject calls.
		if (!useEncrypt) {
			return value;
		}
		try {
			// The cell text, "NULL" included, is encrypted, so every cell of an encrypted export
			// is Base64 text.
			byte[] encData = CipherTools.AESEncrypt(_aesKey, value.getBytes(BaseFile.CHARSET));
			return new String(Base64Tools.encode(encData));
		} catch (Exception e) {
			this.log.error(e.getMessage(), e);
			return null;
		}
		
	}
	
	/**
	 * Reads the whole binary stream; returns null after logging if the read fails.
	 */
	public byte[] toByteArray(Blob blobValue) {
		try {
			return blobValue.getBinaryStream().readAllBytes();
		} catch (Exception e) {
			this.log.error(e.getMessage(), e);
			return null;
		}
	}
	
	/**
	 * Converts CLOB text to bytes in BaseFile.CHARSET; returns null after logging on failure.
	 */
	public byte[] toByteArray(Clob clobValue) {
		try {
			// The CLOB is read as characters into an array sized from length(), cast to int, and
			// encoded in CHARSET. The loop keeps reading because one read may return fewer
			// characters than asked for. It stops early at end of stream.
			int length = (int) clobValue.length();
			char[] array = new char[length];
			Reader in = clobValue.getCharacterStream();
			int n = 0;
			int offset = 0;
			while (offset < length) {
				n = in.read(array, offset, length - offset);
				if (n == -1) {
					break;
				}
				offset += n;
			}
			return new String(array, 0, offset).getBytes(BaseFile.CHARSET);
		} catch (Exception e) {
			this.log.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * null becomes "NULL"; a ColumnCut of 0 or less turns cutting off, and otherwise text longer
	 * than ColumnCut keeps its first ColumnCut characters.
	 */
	public String columnCut(String strValue) {
		if (strValue == null) {
			strValue = "NULL";
		}

		Integer columnCut = this.consoleVariables.getInteger("ColumnCut", DEFAULT_ColumnCut);
		if (columnCut > 0 && strValue.length() > columnCut) {
			strValue = strValue.substring(0, columnCut);
		}
		return strValue;
	}

	/**
	 * null stays null; other text gets escaped for a single CSV line.
	 */
	public String toSingle(String text) {
		if (text == null) {
			return null;
		}
		return EscapeTools.escapeToSingleLineForCsv(text);
	}

	public void clear() {
		this.clear(true);
	}

	/**
	 * Runs "cls" on Windows or "clear" elsewhere, attached to this console's terminal, and waits
	 * for it; with enableSystemOut false it does nothing.
	 */
	private void clear(Boolean enableSystemOut) {
		if (enableSystemOut) {
			try {
				String os = System.getProperty("os.name").toUpperCase();
				if (os.contains("WINDOWS")) {
					new ProcessBuilder("cmd", "/c", "cls").inheritIO().start().waitFor();
				} else {
					new ProcessBuilder("clear").inheritIO().start().waitFor();
				}
			} catch (Exception e) {
				System.out.println(error(e));
				this.log.error(e.getMessage(), e);
				// If the command cannot run, the ANSI sequence for cursor home and clear screen is
				// printed instead.
				System.out.print("\033[H\033[2J");
				System.out.flush();
			}
		}
	}

	/**
	 * Opens with messages; returns whether a usable connection exists afterwards.
	 */
	public boolean open() {
		return this.open(true);
	}

	public void close() {
		try {
			this.close(true);
		} catch (SQLException e) {
			this.log.error(e.getMessage(), e);
			System.out.println(error(e));
		}
	}

	public void commit() {
		try {
			this.commit(true);
		} catch (SQLException e) {
			this.log.error(e.getMessage(), e);
			System.out.println(error(e));
		}
	}

	public void rollback() {
		try {
			this.rollback(true);
		} catch (SQLException e) {
			this.log.error(e.getMessage(), e);
			System.out.println(error(e));
		}
	}

	public void abort() {
		try {
			this.abort(true);
		} catch (SQLException e) {
			this.log.error(e.getMessage(), e);
			System.out.println(error(e));
		}
	}

	/**
	 * Aborts the connection and drops the executor, so the next SQL opens a fresh one.
	 */
	private void abort(Boolean enableSystemOut) throws SQLException {
		if (this.cacheDriverExecutor == null) {
			if (enableSystemOut) {
				System.out.println("ERROR: Connection is null");
			}
		} else {
			this.cacheDriverExecutor.abort();
			this.cacheDriverExecutor = null;
			if (enableSystemOut) {
				System.out.println("Aborted connection");
			}
		}
	}

	/**
	 * Keeps the executor, unlike close and abort, so the same connection goes on being used.
	 */
	private void rollback(Boolean enableSystemOut) throws SQLException {
		if (this.cacheDriverExecutor == null) {
			if (enableSystemOut) {
				System.out.println("ERROR: Failed rollback, connection is null.");
			}
		} else {
			this.cacheDriverExecutor.rollback();
			if (enableSystemOut) {
				System.out.println("Rollback completed");
			}
		}
	}

	private void commit(Boolean enableSystemOut) throws SQLException {
		if (this.cacheDriverExecutor == null) {
			if (enableSystemOut) {
				System.out.println("ERROR: Failed commit, connection is null.");
			}
		} else {
			this.cacheDriverExecutor.commit();
			if (enableSystemOut) {
				System.out.println("Commit completed");
			}
		}
	}

	/**
	 * Drops the executor after closing, which also lets EXIT end the process.
	 */
	private void close(Boolean enableSystemOut) throws SQLException {
		if (this.cacheDriverExecutor == null) {
			if (enableSystemOut) {
				System.out.println("ERROR: Connection is null");
			}
		} else {
			this.cacheDriverExecutor.close();
			this.cacheDriverExecutor = null;
			if (enableSystemOut) {
				System.out.println("Closed connection");
			}
		}
	}

	/**
	 * Returns true at once if an open executor exists; otherwise builds the data source on first
	 * use, gets a connection, applies AutoCommit and wraps it. A failure prints the message and
	 * returns false, leaving any old executor in place.
	 */
	private boolean open(Boolean enableSystemOut) {
		if (this.cacheDriverExecutor != null && !cacheDriverExecutor.isClosed()) {
			return true;
		}
		this.firstOpen = false;
		try {
			if (this.datasource == null) {
				this.datasource = new DriverDataSource();
				this.datasource.setConfig(this.datasourceVariables);
			}
			Connection connection = this.datasource.getConnection();
			// AutoCommit is applied on each new connection, so the setting must be changed before
			// opening to take effect.
			connection.setAutoCommit(this.consoleVariables.getBoolean("AutoCommit", DEFAULT_AutoCommit));
			this.cacheDriverExecutor = new CacheDriverExecutor(connection);
			if (enableSystemOut) {
				System.out.println("Connected");
			}
			return true;
		} catch (Exception e) {
			this.log.error(e.getMessage(), e);
			System.out.println(e.getMessage());
			if (enableSystemOut) {
				System.out.println("Disconnected");
			}
			return false;
		}
	}

	/**
	 * Runs each command of a file through execute(true, ...) and returns null on success or the
	 * error text.
	 */
	public String executeBatch(String batchFile) {
		try {
			if (!new File(batchFile).exists()) {
				return String.format("ERROR: Batch file not found '%s'", batchFile);
			}

			String commandLines = FileTools.text(batchFile);
			if (!CommonTools.isBlank(commandLines)) {
				String commandEnd = this.consoleVariables.getString("CommandEnd", ";");
				// CommandEnd is used as a regular expression here, so a setting with regex meaning
				// splits differently from the literal text.
				List<String> commandList = Arrays.asList(commandLines.split(commandEnd));
				for (String cl : commandList) {
					if (!CommonTools.isBlank(cl)) {
						String command = cl.trim();
						// Commands starting with "-" are skipped as comments.
						if (command.indexOf("-") != 0) {
							System.out.println(String.format("%s> %s", this.consoleVariables.getString("Name", "jdbc"), command));
							this.execute(true, command);
						}
					}
				}
			}
		} catch (Exception e) {
			this.log.error(e.getMessage(), e);
			return e.getMessage();
		}
		return null;
	}

	public Object evalScript(String script) throws Exception {
		return this.jsPlusContext.evalScript(script);
	}

	/**
	 * Command handler for java mode: EXIT, history, CLEAR and JDBC are handled here, and any other
	 * text runs as script. Returns false for blank input or a failed command.
	 */
	public boolean executeForJava(String commands) {
		String commandEnd = this.consoleVariables.getString("CommandEnd", ";");
		// Trailing CommandEnd marks and spaces are removed, so "a()//  " with CommandEnd "/"
		// becomes "a()".
		String executeCommand = commands.toString().replaceFirst("(" + commandEnd + "){1,}[ ]*$", "").trim();
		if (executeCommand.trim().equals("")) {
			System.out.println("ERROR: Invalid blank command");
			return false;
		}

		Boolean writeHistory = this.consoleVariables.getBoolean("WriteHistory", DEFAULT_WriteHistory);
		String commandHistory = this.consoleVariables.getString("CommandHistory", "#");
		// A command ending in CommandCancel ("!" by default) is dropped without running, and is
		// not written to history.
		boolean isCancel = this.isCommandCancel(executeCommand);
		if (isCancel) {
			return true;
		}

		try {

			this.log.debug(executeCommand);

			// History lines are the command, then " <INVALID" if it failed, then a line break from
			// the finally block.
			if (writeHistory && !(executeCommand.indexOf(commandHistory) == 0) && !CommonTools.isBlank(executeCommand)) {
				this.addHistory(executeCommand.trim());
			}

			// Exits when no executor is held or it is closed; an open connection blocks the exit
			// with a message.
			if (executeCommand.toUpperCase().equals("EXIT")) {
				if (this.cacheDriverExecutor != null) {
					if (this.cacheDriverExecutor.isClosed()) {
						System.exit(0);
						return true;
					} else {
						System.out.println("ERROR: The connection is in use, please close the connection first.");
					}
				}
				if (this.cacheDriverExecutor == null) {
					System.exit(0);
				}
				return true;
			} else if (executeCommand.indexOf(commandHistory) == 0) {
				// The text after the history prefix selects lines, as showHistory describes.
				String hiscmd = executeCommand.replaceFirst("^" + commandHistory, "");
				this.showHistory(hiscmd);
			} else if (executeCommand.toUpperCase().equals("CLEAR")) {
				this.clear(true);
			} else if (executeCommand.toUpperCase().equals("JDBC")) {
				// Switches back to SQL mode, restoring ";" as CommandEnd and "jdbc" as the prompt
				// name.
				this.isJavaEnv = false;
				this.consoleVariables.putAndReturnSlef("CommandEnd", ";");
				this.consoleVariables.putAndReturnSlef("Name", "jdbc");
				System.out.println("Changed CommandEnd to ';'");

			} else {
				// Evaluate as script
				if (this.jsPlusContext == null) {
					// The default use public ScriptJar
					Path defaultScriptJar = Paths.get(String.format("%s/ScriptJar", System.getProperty("JS_PLUS_PATH")));
					// The first script command builds the engine, preferring
					// JS_PLUS_PATH/ScriptJar as the library folder when it exists.
					if (Files.exists(defaultScriptJar)) {
						this.initScriptEngineManager(defaultScriptJar.toString());
					} else {
						this.initScriptEngineManager();
					}
				}
				this.evalScript(executeCommand);
			}

		} catch (Exception e) {
			System.out.println(error(e));
			log.error(executeCommand);
			log.error(e.getMessage(), e);
			// Add history log
			if (writeHistory && !(executeCommand.indexOf(commandHistory) == 0)) {
				// Written before the finally block adds the line break, so the mark ends the
				// failed command's line.
				this.addHistory(" <INVALID");
			}
			return false;
		} finally {
			// Add history log
			if (writeHistory && !(executeCommand.indexOf(commandHistory) == 0)) {
				this.addHistory(System.lineSeparator());
			}
		}
		return true;
	}

	public boolean execute(String commands) {
		return this.execute(true, commands);
	}

	/**
	 * Command handler for SQL mode. The order of checks matters: built-in words such as EXIT,
	 * JAVA, COMMIT and OPEN come first, then the history prefix, then "Console.name=value"
	 * assignments, then "Console.method(args)" calls, and last SQL. With enableSystemOut false,
	 * messages and history writes are suppressed, but errors are still printed.
	 */
	public boolean execute(Boolean enableSystemOut, String commands) {
		String commandEnd = this.consoleVariables.getString("CommandEnd", ";");
		// Trailing CommandEnd marks are stripped as in executeForJava; "SELECT 1;; " becomes
		// "SELECT 1".
		String executeCommand = commands.toString().replaceFirst("(" + commandEnd + "){1,}[ ]*$", "").trim();
		if (executeCommand.trim().equals("")) {
			System.out.println("ERROR: Invalid blank command");
			return false;
		}

		boolean isCancel = this.isCommandCancel(executeCommand);
		if (isCancel) {
			return true;
		}

		Boolean writeHistory = this.consoleVariables.getBoolean("WriteHistory", DEFAULT_WriteHistory);
		String commandHistory = this.consoleVariables.getString("CommandHistory", "#");

		try {

			this.log.info(executeCommand);

			// History is written only when output is on, so silent task runs and table exports do
			// not add lines.
			if (writeHistory && enableSystemOut && !(executeCommand.indexOf(commandHistory) == 0) && !CommonTools.isBlank(executeCommand)) {
				this.addHistory(executeCommand.trim());
			}

			// Exits only when no executor is held; after CLOSE or ABORT the executor is null and
			// EXIT works.
			if (executeCommand.toUpperCase().equals("EXIT")) {
				if (this.cacheDriverExecutor != null && !this.cacheDriverExecutor.isClosed()) {
					System.out.println("ERROR: The connection is in use, please close the connection first.");
				}
				if (this.cacheDriverExecutor == null) {
					System.exit(0);
				}
				return true;
			} else if (executeCommand.toUpperCase().equals("JAVA")) {
				// Switches to script mode with "/" as CommandEnd, so later input goes to
				// executeForJava.
				this.isJavaEnv = true;
				this.consoleVariables.putAndReturnSlef("CommandEnd", "/");
				this.consoleVariables.putAndReturnSlef("Name", "java");
				if (enableSystemOut) {
					System.out.println("Changed CommandEnd to '/'");
				}
			} else if (executeCommand.indexOf(commandHistory) == 0) {
				String hiscmd = executeCommand.replaceFirst("^" + commandHistory, "");
				this.showHistory(hiscmd);
			} else if (executeCommand.toUpperCase().equals("CLEAR")) {
				this.clear(enableSystemOut);
			} else if (executeCommand.toUpperCase().equals("COMMIT")) {
				this.commit(enableSystemOut);
			} else if (executeCommand.toUpperCase().equals("ROLLBACK")) {
				this.rollback(enableSystemOut);
			} else if (executeCommand.toUpperCase().equals("CLOSE")) {
				this.close(enableSystemOut);
			} else if (executeCommand.toUpperCase().equals("ABORT")) {
				this.abort(enableSystemOut);
			} else if (executeCommand.toUpperCase().equals("OPEN")) {
				this.open(enableSystemOut);
			} else if (executeCommand.matches("^(Console\\.)[A-Za-z0-9_]+[ ]*\\=.*$")) {
				// Splits at the first "=", so "Console.Quote = a=b" stores "a=b" under Quote as a
				// string.
				String[] keyValue = executeCommand.split("=", 2);
				if (keyValue.length == 2) {
					String key = keyValue[0].trim().replaceFirst("^Console\\.", "");
					String value = keyValue[1].trim();
					this.consoleVariables.putAndReturnSlef(key, value);
					if (enableSystemOut) {
						System.out.println(String.format("Successfully Console.%s=%s", key, value));
					}
				} else {
					if (enableSystemOut) {
						System.out.println("ERROR: Invalid console variable");
					}
				}
			} else if (executeCommand.matches("^(Console\\.)([A-Za-z0-9_]+)[ ]*\\((.*)\\)[ ]*$")) {

				// Auto open connection
				this.open(enableSystemOut);
				// Group 2 is the method name and group 3 the raw argument text between the outer
				// parentheses.
				Pattern pattern = Pattern.compile("^(Console\\.)([A-Za-z0-9_]+)[ ]*\\((.*)\\)[ ]*$");
				Matcher matcher = pattern.matcher(executeCommand);
				if (matcher.find()) {
					String fun = matcher.group(2);
					String paramsStr = matcher.group(3).trim();
					List<String> params = new ArrayList<String>();
					if (!CommonTools.isBlank(paramsStr)) {
						// Arguments are split on every comma and not trimmed one by one, so "f(a,
						// b)" passes "a" and " b"; commas inside an argument cannot be expressed.
						params = Arrays.asList(paramsStr.split(","));
					}
					try {
						// Only public methods of DriverConsole taking a single List can be called,
						// and they are invoked on this instance; any lookup or call failure is
						// reported as an invalid method.
						Method method = DriverConsole.class.getMethod(fun, List.class);
						Object msg = method.invoke(this, params);
						if (enableSystemOut && !(msg == null)) {
							System.out.println(msg.toString());
						}
					} catch (Exception e) {
						this.log.error(e.getMessage(), e);
						if (enableSystemOut) {
							System.out.println(String.format("ERROR: Invalid method '%s'", fun));
							System.out.println(error(e));
						}

					}
				}
			} else {

				try {
					Integer queryCursorStart = this.consoleVariables.getInteger("QueryCursorStart", DEFAULT_QueryCursorStart);
					Integer queryMaxRows = this.consoleVariables.getInteger("QueryMaxRows", DEFAULT_QueryMaxRows);

					// A leading SELECT, SHOW, DESC, EXPLAIN or VALUES, in any case and followed by
					// a space, is treated as a query and shown through the display filter.
					if (executeCommand.toUpperCase().matches("^(SELECT|SHOW|DESC|EXPLAIN|VALUES)[ ]{1,}.*$")) {
						this.open(enableSystemOut);
						// Stored before running, so exportTo can repeat it even if this run fails.
						this.lastSelectCommand = executeCommand;
						CacheArray cacheArray = new CacheArray();
						cacheArray.filter(this.getCacheArrayFilter(enableSystemOut));
						this.cacheDriverExecutor.find(queryCursorStart, queryMaxRows, executeCommand, cacheArray);
					} else if (executeCommand.toUpperCase().matches("^(CALL)[ ]{1,}.*$")) {
						this.open(enableSystemOut);
						this.lastSelectCommand = executeCommand;
						// Selects how CALL runs; a value other than the three names below runs
						// nothing.
						String callStoredProcedureFun = this.consoleVariables.getString("CallStoredProcedureFun", "callAndReturnRows");
						if (callStoredProcedureFun.equals("callAndReturnList")) {
							CacheArray cacheArray = new CacheArray();
							cacheArray.filter(this.getCacheArrayFilter(enableSystemOut));
							this.cacheDriverExecutor.callAndReturnList(queryCursorStart, queryMaxRows, executeCommand, cacheArray);
						}
						if (callStoredProcedureFun.equals("callAndReturnRows")) {
							int callRows = this.cacheDriverExecutor.callAndReturnRows(executeCommand);
							// The count or flag becomes the into value, as the first cell does for
							// queries.
							this.setIntoValue(callRows);
							if (enableSystemOut) {
								System.out.println(callRows);
							}
						}
						if (callStoredProcedureFun.equals("callAndReturnBoolean")) {
							Boolean callBoolean = this.cacheDriverExecutor.callAndReturnBoolean(executeCommand);
							this.setIntoValue(callBoolean);
							if (enableSystemOut) {
								System.out.println(callBoolean);
							}
						}
					} else {
						this.open(enableSystemOut);
						this.lastSelectCommand = executeCommand;
						Date beginTime = new Date();
						// Any other statement runs as an update, and its affected-row count
						// becomes the into value.
						int rows = this.cacheDriverExecutor.execute(executeCommand);
						long timeCostMs = new Date().getTime() - beginTime.getTime();
						this.setIntoValue(rows);
						if (enableSystemOut) {
							System.out.println(String.format("%s row executed (%sms)", rows, timeCostMs));
						}
					}

				} catch (Exception ee) {
					// A failed command leaves "NULL" as the into value rather than the previous
					// result.
					this.setIntoValue(null);
					throw ee;
				}
			}
		} catch (Exception e) {
			System.out.println(error(e));
			log.error(executeCommand);
			log.error(e.getMessage(), e);
			// Add history log
			if (writeHistory && enableSystemOut && !(executeCommand.indexOf(commandHistory) == 0)) {
				this.addHistory(" <INVALID");
			}
			return false;
		} finally {
			// Add history log
			if (writeHistory && enableSystemOut && !(executeCommand.indexOf(commandHistory) == 0)) {
				this.addHistory(System.lineSeparator());
			}
		}
		return true;
	}

	/**
	 * Display filter: the first row fixes the column order and prints the header, every row prints
	 * one tab-separated line, and completion prints the row count and the prompt. The prompt is
	 * printed even when output is off.
	 */
	public CacheArrayFilter getCacheArrayFilter(Boolean enableSystemOut) {
		CacheArrayFilter filter = new CacheArrayFilter(100L) {

			final Date beginTime = new Date();
			final List<String> columns = new ArrayList<String>();
			// The width is read once when the filter is made, so a ColumnWidth change during a
			// query does not affect it.
			String format = "%" + DriverConsoleBase.this.consoleVariables.getInteger("ColumnWidth", DriverConsoleImpl.DEFAULT_ColumnWidth) + "s";

			@Override
			public void execute(Integer index, Object o) {

				// Header names are padded to ColumnWidth but not cut to ColumnCut.
				if (index == 0) {
					StringBuffer header = new StringBuffer();
					boolean showResultHeader = DriverConsoleBase.this.consoleVariables.getBoolean("ShowResultHeader", DriverConsoleImpl.DEFAULT_ShowResultHeader);
					Map<String, Object> firstRow = (Map<String, Object>) o;
					columns.addAll(firstRow.keySet());
					int columnsSize = columns.size();
					for (int i = 0; i < columnsSize; i++) {
						header.append(String.format(format, columns.get(i)));
						if (i < columnsSize - 1) {
							header.append("\t");
						}
					}
					if (enableSystemOut && showResultHeader) {
						System.out.println(header);
					}
				}
				if (index >= 0) {
					int columnsSize = columns.size();
					StringBuffer body = new StringBuffer();
					boolean showResultBody = DriverConsoleBase.this.consoleVariables.getBoolean("ShowResultBody", DriverConsoleImpl.DEFAULT_ShowResultBody);
					Map<String, Object> row = (Map<String, Object>) o;
					for (int i = 0; i < columnsSize; i++) {
						String column = columns.get(i);
						Object objValue = row.get(column);
						String value = DriverConsoleBase.this.format(objValue);
						// The first cell of the first row becomes the into value, so "SELECT
						// COUNT(*) ..." followed by into("n") stores the count.
						if (index == 0 && i == 0) {
							DriverConsoleBase.this.setIntoValue(objValue);
						}
						body.append(value);
						if (i < columnsSize - 1) {
							body.append("\t");
						}
					}
					if (enableSystemOut && showResultBody) {
						System.out.println(body);
					}
				}
			}

			@Override
			public void completed(Integer size) {
				boolean showResultFooter = DriverConsoleBase.this.consoleVariables.getBoolean("ShowResultFooter", DriverConsoleImpl.DEFAULT_ShowResultFooter);
				if (enableSystemOut && showResultFooter) {
					long timeCostMs = new Date().getTime() - beginTime.getTime();
					String footer = String.format("%s rows selected (%sms)", size, timeCostMs);
					System.out.println(System.lineSeparator());
					System.out.println(footer);
				}
				System.out.print(String.format("%s> ", DriverConsoleBase.this.consoleVariables.getString("Name", "jdbc")));
			}

		};
		return filter;
	}

	/**
	 * Renames this process's existing history file to a backup with a time suffix, so a reused
	 * process id starts a new log.
	 */
	public void checkHistory() {
		try {

			long pid = ProcessHandle.current().pid();
			String jarPath = getJarPath();
			String historyLog = String.format("%s/history/history_%s.log", jarPath, pid);

			File hisFile = new File(historyLog);
			if (hisFile.exists()) {

				SimpleDateFormat sf = new SimpleDateFormat("yyyy.MM.dd_HH:mm:ss.SSS");

				File backupFile = new File(historyLog + ".BAK_" + sf.format(new Date()));

				hisFile.renameTo(backupFile);
			}

		} catch (Exception e) {
			this.log.error(e.getMessage(), e);
		}
	}

	/**
	 * Appends without a line break; callers add the break and the invalid mark themselves.
	 */
	public void addHistory(String command) {
		try {

			long pid = ProcessHandle.current().pid();
			String jarPath = getJarPath();
			String historyLog = String.format("%s/history/history_%s.log", jarPath, pid);

			FileTools.write(new File(historyLog), command, true);

		} catch (Exception e) {
			this.log.error(e.getMessage(), e);
		}
	}

	public void showHistory(String hiscmd) {
		try {
			long pid = ProcessHandle.current().pid();
			int showLineNum = 0;
			if (!CommonTools.isBlank(hiscmd)) {
				showLineNum = Integer.parseInt(hiscmd.trim());
			}

			String commandHistory = this.consoleVariables.getString("CommandHistory", "#");
			String jarPath = getJarPath();
			String historyLog = String.format("%s/history/history_%s.log", jarPath, pid);
			if (!new File(historyLog).exists()) {
				System.out.println("No history log");
				return;
			}
			String hiscmdLines = FileTools.text(historyLog);
			List<String> lines = Arrays.asList(hiscmdLines.split(System.lineSeparator()));
			int size = lines.size();
			for (int i = 0; i < size; i++) {
				// Lines are numbered from 1 on output; a positive n past the end prints nothing.
				if (showLineNum == 0) {
					String line = lines.get(i);
					System.out.println(String.format("%s) %s", i + 1, line));
				}
				if (showLineNum > 0 && i == showLineNum - 1) {
					String line = lines.get(showLineNum - 1);
					System.out.println(String.format("%s) %s", i + 1, line));
					break;
				}
				if (showLineNum < 0) {
					int beginIndex = size + showLineNum;
					// A negative n larger than the line count is clamped to 0, showing all lines.
					beginIndex = beginIndex < 0 ? 0 : beginIndex;
					if (i >= beginIndex) {
						String line = lines.get(i);
						System.out.println(String.format("%s) %s", i + 1, line));
					}
				}
			}

		} catch (Exception e) {
			this.log.error(e.getMessage(), e);
			System.out.println("ERROR: Invalid history command");
		}
	}

	/**
	 * Same layout as the display filter, returned as one string: header from the first row's keys,
	 * tab-separated cells via format(), and a "N rows selected" footer. An empty list gives an
	 * empty header and body and "0 rows selected"; the Show settings choose which parts appear.
	 */
	public String toResultList(List<Map<String, Object>> list) {

		String format = "%" + this.consoleVariables.getInteger("ColumnWidth", DEFAULT_ColumnWidth) + "s";

		List<String> columns = null;
		StringBuffer body = new StringBuffer();
		StringBuffer header = new StringBuffer();

		int listSize = list.size();
		int columnsSize = 0;

		if (listSize > 0) {
			Map<String, Object> firstRow = list.get(0);
			columns = new ArrayList(firstRow.keySet());

			columnsSize = columns.size();
			for (int i = 0; i < columnsSize; i++) {
				header.append(String.format(format, columns.get(i)));
				if (i < columnsSize - 1) {
					header.append("\t");
				}
			}
		}
		for (int i = 0; i < listSize; i++) {
			Map<String, Object> row = list.get(i);
			for (int j = 0; j < columnsSize; j++) {
				String column = columns.get(j);
				Object objValue = row.get(column);
				String value = this.format(objValue);
				body.append(value);
				if (j < columnsSize - 1) {
					body.append("\t");
				}
			}
			// Rows are joined by line breaks with none after the last; the body section adds one.
			if (i < (listSize - 1)) {
				body.append(System.lineSeparator());
			}
		}

		String footer = String.format("%s rows selected", listSize);

		boolean showResultHeader = this.consoleVariables.getBoolean("ShowResultHeader", DEFAULT_ShowResultHeader);
		boolean showResultBody = this.consoleVariables.getBoolean("ShowResultBody", DEFAULT_ShowResultBody);
		boolean showResultFooter = this.consoleVariables.getBoolean("ShowResultFooter", DEFAULT_ShowResultFooter);

		StringBuffer result = new StringBuffer();
		if (showResultHeader) {
			result.append(header);
			result.append(System.lineSeparator());
		}
		if (showResultBody) {
			result.append(body);
			result.append(System.lineSeparator());
		}
		if (showResultFooter) {
			result.append(footer);
		}
		return result.toString();
	}

	/**
	 * True when the text ends with one or more CommandEnd marks and optional spaces; CommandEnd is
	 * read as a regular expression.
	 */
	public boolean isCommandEnd(String command) {
		String commandEnd = this.consoleVariables.getString("CommandEnd", ";");
		return command.matches(".*(" + commandEnd + "){1,}[ ]*$");
	}

	/**
	 * Same test for CommandCancel, so "DELETE FROM t!" and "x !! " are cancelled.
	 */
	public boolean isCommandCancel(String command) {
		String commandCancel = this.consoleVariables.getString("CommandCancel", "!");
		return command.matches(".*(" + commandCancel + "){1,}[ ]*$");
	}

	/**
	 * Turns "-Key value" pairs into Key=value and "--flag" into flag="true"; other arguments are
	 * ignored. {"-Task", "a.txt", "--exit"} gives {Task=a.txt, exit=true}; a null or empty array
	 * gives null.
	 */
	public static Map<String, Object> parseArgs(String[] args) {
		if (args == null) {
			return null;
		}
		Map<String, Object> params = null;
		List<String> argsArray = Arrays.asList(args);// 不能新增或删除
		for (Iterator<String> iterator = argsArray.iterator(); iterator.hasNext();) {
			if (params == null) {
				params = new HashMap<String, Object>();
			}
			String arg = iterator.next();
			// Keys cannot contain "-", and a trailing "-Key" with no value throws
			// NoSuchElementException.
			boolean isKeyValueArg = arg.matches("^-[^-]+$");
			boolean isKeyArg = arg.matches("^--[^-]+$");
			if (isKeyValueArg) {
				String key = arg.replaceFirst("^-", "").trim();
				String value = iterator.next().trim();
				params.put(key, value);
			}
			if (isKeyArg) {
				String key = arg.replaceFirst("^--", "").trim();
				params.put(key, "true");
			}
		}
		return params;
	}

	/**
	 * Reads Task and TaskTimer in milliseconds and runs the task when it is due.
	 */
	protected void task() throws Exception {
		String task = this.consoleVariables.getString("Task", DEFAULT_Task);
		Long taskTimer = this.consoleVariables.getMilliSeconds("TaskTimer", DEFAULT_TaskTimer);
		task(task, taskTimer);
	}

	/**
	 * Runs the task file when at least taskTimer milliseconds have passed since the last start;
	 * with preExecuteTime 0 the first check always runs.
	 */
	protected void task(String task, Long taskTimer) throws Exception {
		if (!CommonTools.isBlank(task)) {
			// preExecuteTime is set before the file runs, so the timer counts from start to start;
			// a run that lasts longer than the timer starts again on the next check.
			long timeout = new Date().getTime() - this.preExecuteTime;
			if (timeout >= taskTimer) {
				this.preExecuteTime = new Date().getTime();

				// 檢查此任務檔案是以檔名為基或完整路徑
				String taskFile = null;
				// An existing path is used as given; otherwise the name is resolved against
				// JS_PLUS_PATH.
				if (Files.exists(Paths.get(task))) {
					taskFile = task;
				} else {
					// Task file is relative to JS_PLUS_PATH
					taskFile = System.getProperty("JS_PLUS_PATH") + "/" + task;
				}

				String commandLines = FileTools.text(taskFile);
				String commandEnd = this.consoleVariables.getString("CommandEnd", ";");

				if (!CommonTools.isBlank(commandLines) && !this.isJavaEnv) {
					Boolean showTaskLog = this.consoleVariables.getBoolean("ShowTaskLog", DEFAULT_ShowTaskLog);
					// Splits where CommandEnd is followed by optional whitespace and at least one
					// line break, so "SELECT 1;\nSELECT 2;\n" yields two commands. A last command
					// without a final line break keeps its terminator, which execute strips.
					String[] lines = commandLines.split("\\" + commandEnd + "[^\\S]*[\r]*\n{1,}");
					int lineSize = lines.length;
					for (int i = 0; i < lineSize; i++) {
						String command = lines[i].trim();
						if (showTaskLog) {
							System.out.println(String.format("%s> %s) %s", this.consoleVariables.getString("Name", "jdbc"), i, command));
						}
						// Lines starting with "-" are shown when ShowTaskLog is on but are not
						// run.
						if (command.indexOf("-") != 0) {
							// Output follows ShowTaskLog
							this.execute(showTaskLog, command);
						}
					}
				}

				// In java mode the whole file is run as one script.
				if (!CommonTools.isBlank(commandLines) && this.isJavaEnv) {
					this.executeForJava(commandLines);
				}
			}
			// A timer of 0 or less means run once: the task is cleared after its first run.
			if (taskTimer <= 0) {
				// Stop the task for clear the config
				this.stopTask();
			}
		}
	}

	/**
	 * Starts a background thread that checks every 100 ms whether a Task is set and, if so, lets
	 * task() decide whether it is due. Errors in a run are logged and the loop continues.
	 */
	public void taskExecute() {
		this.taskExecuted = true;
		
		ExecutorService executor = Executors.newFixedThreadPool(1);
		executor.execute(new Runnable() {
			public void run() {
				for (;;) {
					if (Thread.currentThread().isInterrupted()) {
						break;
					}
					try {
						String task = DriverConsoleBase.this.consoleVariables.getString("Task", DriverConsoleImpl.DEFAULT_Task);
						if (!CommonTools.isBlank(task)) {
							DriverConsoleBase.this.task();
						}
					} catch (Exception e) {
						DriverConsoleBase.this.log.error(e.getMessage(), e);
					}
					try {
						// The 100 ms pause keeps the loop from spinning when no task is set.
						Thread.sleep(100);
					} catch (InterruptedException e) {
						DriverConsoleBase.this.log.error(e.getMessage(), e);
					}
				}
			}
		});
	}

	/**
	 * Inserts a CSV file into a table in batches of BatchSize, at least 10, and returns a summary
	 * with the inserted count. The header row names the columns, each cell is converted by conver
	 * using the table's column classes, and an unmatched column name throws.
	 */
	public String importFrom(String schema, String tableName, String csv) throws Exception {
		InputStream inputStream = null;
		Scanner sc = null;
		int updatedRows = 0;
		try {
			// Matches the "<name>_objects" folder written by export, so tableName must equal the
			// exported file's base name.
			String tableObjectFolder = String.format("%s/%s_objects", new File(csv).getParent(), tableName);
			
			Integer batchSize = this.consoleVariables.getInteger("BatchSize", DEFAULT_BatchSize);
			String importSplit = this.consoleVariables.getString("ImportSplit", ",");
			batchSize = batchSize < 10 ? 10 : batchSize;

			// Column classes are looked up by table name only, without the schema.
			Map<String, Object> classes = this.cacheDriverExecutor.getColumnClasses(tableName);
			inputStream = new FileInputStream(csv);
			sc = new Scanner(inputStream, "UTF-8");
			int r = 0;
			String sql = null;
			Date beginTime = new Date();

			java.util.List<Map<String, Object>> records = new java.util.ArrayList<Map<String, Object>>();
			java.util.List<String> header = new java.util.ArrayList<String>();

			while (sc.hasNextLine()) {
				String line = sc.nextLine();
				// The first line is the header; blank names are dropped and the INSERT is built
				// once from the rest.
				if (r == 0) {
					String[] hs = line.split(importSplit);
					for (String h : hs) {
						if (!CommonTools.isBlank(h)) {
							header.add(h.trim());
						}
					}
					sql = this.converToSqlFromMap(schema, tableName, header);
				}
				if (r > 0 && !CommonTools.isBlank(line)) {
					Map<String, Object> record = new ResultMap<String, Object>();
					// The limit -1 keeps trailing empty cells, so "a,," gives three cells; a row
					// with more cells than header names fails.
					String[] cells = line.split(importSplit, -1);
					int cellSize = cells.length;
					for (int c = 0; c < cellSize; c++) {
						String cell = cells[c];
						String column = header.get(c);
						// exact
						String javaType = (String) classes.get(column);
						// lower
						if (javaType == null) {
							javaType = (String) classes.get(column.toLowerCase());
						}
						// upper
						if (javaType == null) {
							javaType = (String) classes.get(column.toUpperCase());
						}
						// A column is matched as written, then in lower case, then in upper case.
						if (javaType == null) {
							throw new Exception(String.format("Cloumn %s not matched the table %s", column, tableName));
						}
						record.put(column, this.conver(tableObjectFolder, javaType, cell));
					}
					records.add(record);
				}

				// r counts lines including the header, so with BatchSize 10 the first flush comes
				// at r = 10, holding rows 1 to 10.
				int mod = r % batchSize;
				if (r > 0 && mod == 0) {
					updatedRows += this.cacheDriverExecutor.executeBatch(sql, records);
					records.clear();
				}

				r++;
			}
			// Sends the rows left over after the last full batch.
			if (records.size() > 0) {
				updatedRows += this.cacheDriverExecutor.executeBatch(sql, records);
				records.clear();
			}
			long timeCostMs = new Date().getTime() - beginTime.getTime();
			return String.format("Table %s %s rows inserted (%sms)", tableName, updatedRows, timeCostMs);
		} finally {
			if (sc != null) {
				sc.close();
			}
			if (inputStream != null) {
				inputStream.close();
			}
		}
	}

	/**
	 * Imports every .csv file of the folder, in sorted name order, and counts successes and
	 * failures; a failure in one file does not stop the rest.
	 */
	public String importTables(String schema, String folder) {
		Boolean showTaskLog = this.consoleVariables.getBoolean("ShowTaskLog", DEFAULT_ShowTaskLog);
		int imported = 0;
		int failed = 0;
		Date beginTime = new Date();
		if (showTaskLog) {
			String beginTimeFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(beginTime);
			System.out.println(String.format("Importing tables at %s", beginTimeFormat));
		}

		StringBuffer result = new StringBuffer();

		File folderFile = new File(folder);
		File[] list = folderFile.listFiles();
		Arrays.sort(list);
		for (File file : list) {
			if (file.exists() && file.isFile()) {
				String fileName = file.getName();
				if (fileName.toUpperCase().endsWith(".CSV")) {
					// The table name is the file name up to its first dot, so "t.000000000.csv"
					// and "t.000000001.csv" both go to table t in order.
					String tableName = fileName.replaceFirst("\\..*$", "");
					try {
						if (showTaskLog) {
							System.out.println(String.format("Table %s from %s", tableName, file.getAbsolutePath()));
						}
						String msg = this.importFrom(schema, tableName, file.getAbsolutePath());
						imported++;
						if (showTaskLog) {
							System.out.println(msg);
						}
					} catch (Exception e) {
						failed++;
						this.log.error(e.getMessage(), e);
						if (showTaskLog) {
							System.out.println(e.getMessage());
						}
					}
				}
			}
		}
		Date completedTime = new Date();
		if (showTaskLog) {
			String completedTimeFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(completedTime);
			System.out.println(String.format("Imported tables at %s", completedTimeFormat));
		}
		long timeCostMs = completedTime.getTime() - beginTime.getTime();
		return String.format("%s tables imported and %s tables failed (%sms)", imported, failed, timeCostMs);
	}

	/**
	 * Exports each table to "<folder>/<schema>/<table>.*.csv", or "<folder>/<table>.*.csv" without
	 * a schema, and returns a count of exported and failed tables.
	 */
	public String exportTables(String schema, String exportToFolder) {
		Boolean showTaskLog = this.consoleVariables.getBoolean("ShowTaskLog", DEFAULT_ShowTaskLog);
		int exported = 0;
		int failed = 0;
		Date beginTime = new Date();
		if (showTaskLog) {
			String beginTimeFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(beginTime);
			System.out.println(String.format("Exporting tables at %s", beginTimeFormat));
		}

		try {

			List<String> tables = new ArrayList<String>();
			if (CommonTools.isBlank(schema)) {
				// public schema
				List<Map<String, Object>> list = this.cacheDriverExecutor.getAllTables();
				// With no schema given, every listed table is taken, prefixed with its schema when
				// it has one.
				for (Map<String, Object> map : list) {
					String tableSchema = (String) map.get("TABLE_SCHEMA");
					String tableName = (String) map.get("TABLE_NAME");
					String schemaTableName = tableName;
					if (!CommonTools.isBlank(tableSchema)) {
						schemaTableName = String.format("%s.%s", tableSchema, tableName);
					}
					// Duplicates in the listing are kept out of the export list.
					if (!tables.contains(schemaTableName)) {
						tables.add(schemaTableName);
					}
				}
			} else {
				// Target schema (case insensitive)
				List<Map<String, Object>> list = this.cacheDriverExecutor.getAllTables();
				for (Map<String, Object> map : list) {
					String tableSchema = (String) map.get("TABLE_SCHEMA");
					String tableName = (String) map.get("TABLE_NAME");
					// Schema names match without regard to case, and the driver's spelling is used
					// in the name.
					if (!CommonTools.isBlank(tableSchema) && (schema.equalsIgnoreCase(tableSchema))) {
						String schemaTableName = String.format("%s.%s", tableSchema, tableName);
						if (!tables.contains(schemaTableName)) {
							tables.add(schemaTableName);
						}
					}
				}
			}

			String exportOrderBy = this.consoleVariables.getString("ExportOrderBy", "");
			for (String table : tables) {
				// ExportOrderBy is appended as raw SQL, for example "ORDER BY id", and an empty
				// value adds only a space.
				String command = String.format("SELECT * FROM %s %s", this.quote(table), exportOrderBy);
				// The first dot becomes a folder separator, so "s.t" writes into "<folder>/s" with
				// base name "t", case-converted per ExportUpperOrLowerCase.
				String fileName = String.format("%s/%s", exportToFolder, this.exportUpperOrLowerCase(table.replaceFirst("\\.", "/")));
				File file = new File(fileName);
				boolean success = false;
				try {
					// The silent execute sets lastSelectCommand, then exportTo runs the same query
					// again through the CSV filter.
					this.execute(false, command);
					this.exportTo(file.getAbsolutePath());
					exported++;
				} catch (Exception ee) {
					this.log.error(ee);
					failed++;
				}
			}

			Date completedTime = new Date();
			if (showTaskLog) {
				String completedTimeFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(completedTime);
				System.out.println(String.format("Exported tables at %s", completedTimeFormat));
			}
			long timeCostMs = completedTime.getTime() - beginTime.getTime();
			return String.format("*********%s tables exported and %s tables failed (%sms)*********", exported, failed, timeCostMs);

		} catch (Exception e) {
			this.log.error(e.getMessage(), e);
			return e.getMessage();
		}

	}

	/**
	 * Applies the Quote pattern to each part of a one- or two-part name. With Quote "\"%s\"",
	 * "s.t" becomes "\"s\".\"t\"".
	 */
	public String quote(String tableOrColumn) {
		String quote = this.consoleVariables.getString("Quote", "%s");

		String[] schemaTableOrColumn = tableOrColumn.split("\\.");
		if (schemaTableOrColumn.length == 1) {
			return String.format(quote, tableOrColumn);
		} else if (schemaTableOrColumn.length == 2) {
			String quoteSchema = String.format(quote, schemaTableOrColumn[0]);
			String quoteTable = String.format(quote, schemaTableOrColumn[1]);
			return String.format("%s.%s", quoteSchema, quoteTable);
		}

		// Names with three or more parts are returned unquoted.
		return tableOrColumn;
	}

	/**
	 * Stores the export text form of a value; blank values become "NULL" and a list contributes
	 * the first value of its first row.
	 */
	public void setIntoValue(Object value) {
		if (CommonTools.isBlank(value)) {
			this.intoValue = "NULL";
		} else if (value instanceof List<?> list) {
			// An empty list leaves the previous into value unchanged.
			if (list.size() > 0) {
				Map<String, Object> map = (Map<String, Object>) list.get(0);
				List<String> keys = new ArrayList<String>(map.keySet());
				String key = keys.get(0);
				this.intoValue = this.formatForExport(map.get(key));
			}
		} else {
			this.intoValue = this.formatForExport(value);
		}
	}

	/**
	 * Replaces each {name} with the console variable of that name. With ID set to 5, "SELECT *
	 * FROM t WHERE id={ID}" becomes "SELECT * FROM t WHERE id=5".
	 */
	public String formatCommand(String command) {
		if (command == null) {

			return null;
		}

		Pattern pattern = Pattern.compile("\\{([a-zA-Z0-9_]+)\\}");
		Matcher matcher = pattern.matcher(command);
		List<String> intoNames = new ArrayList<String>();
		// Names are collected first so replacements cannot create new placeholders that get
		// matched again.
		while (matcher.find()) {
			intoNames.add(matcher.group(1));
		}

		for (String intoName : intoNames) {
			// The value is used as a regex replacement, so "$" or "\" in it are treated as group
			// references or escapes.
			command = command.replaceAll(String.format("\\{%s\\}", intoName), this.consoleVariables.getString(intoName));
		}

		return command;
	}

	/**
	 * "Upper" or "Lower", in any case, converts the text; any other setting keeps it as is.
	 */
	public String exportUpperOrLowerCase(String s) {
		String exportUpperOrLowerCase = this.consoleVariables.getString("ExportUpperOrLowerCase", "Original");
		if (exportUpperOrLowerCase.equalsIgnoreCase("Upper")) {
			return s.toUpperCase();
		} else if (exportUpperOrLowerCase.equalsIgnoreCase("Lower")) {
			return s.toLowerCase();

		}
		return s;
	}

	/**
	 * SQL errors include the driver's vendor code, for example "ERROR: (1146) message".
	 */
	public static String error(Exception e) {
		if (e instanceof SQLException) {
			SQLException se = (SQLException) e;
			return String.format("ERROR: (%s) %s", se.getErrorCode(), se.getMessage());
		}
		return String.format("ERROR: %s", e.getMessage());
	}

	/**
	 * Asks every watching process to exit by writing exit.tmp; the watchers compare its
	 * modification time, not its content. It needs initPool() in this JVM to have set tmpPath;
	 * otherwise the error text is returned.
	 */
	public synchronized static String exit() {
		try {
			String exitTmpPathStr = String.format("%s/exit.tmp", tmpPath.toString());
			Paths.get(exitTmpPathStr);
			DiskFile exitTmpDf = new DiskFile(exitTmpPathStr);
			// Write the timestamp for exit.
			exitTmpDf.write(System.currentTimeMillis() + "");
			return "Successfully";
		} catch (Exception e) {
			LoggerFactory.getLogger(DriverConsoleBase.class).error(e.getMessage(), e);
			return String.format("ERROR: %s", e.getMessage());
		}
	}

	/**
	 * Heap in use in whole megabytes: total minus free, divided by 1,048,576.
	 */
	public long memoryUsing() {
		int mb = 1024 * 1024;
		Runtime instance = Runtime.getRuntime();
		long totalMemory = instance.totalMemory() / mb;
		long freeMemory = instance.freeMemory() / mb;
		return (instance.totalMemory() - instance.freeMemory()) / mb;
	}

	/**
	 * Used megabytes divided by the maximum heap in megabytes; 512 used of a 2048 maximum gives
	 * 0.25.
	 */
	public double memoryUsage(long using) {
		int mb = 1024 * 1024;
		Runtime instance = Runtime.getRuntime();
		long maxMemory = instance.maxMemory() / mb;
		return using * 1.0 / ((double) maxMemory) * 1.0;
	}

	/**
	 * Current heap use as a fraction of the maximum heap.
	 */
	public double memoryUsage() {
		return memoryUsage(memoryUsing());
	}

	/**
	 * Adds to the JVM-wide list, so the action runs when any exit request is detected, whichever
	 * console registered it.
	 */
	public void addExitRunnable(Runnable exitRun) {
		exitRuns.add(exitRun);
	}

	public String version() {
		return "25.1107.14 (Build 2025.11.07)";
	}

	/**
	 * Usage text for the command line; options use the "-Key value" and "--flag" forms that
	 * parseArgs reads.
	 */
	public String help() {
		StringBuffer content = new StringBuffer();
		content.append("---------------------------------------------------------");
		content.append(System.lineSeparator());
		content.append("Usage,");
		content.append(System.lineSeparator());
		content.append("> java -jar jsplus-embed.jar [Options]");
		content.append(System.lineSeparator());
		content.append(System.lineSeparator());
		content.append("DataSource Options,");
		content.append(System.lineSeparator());
		content.append("*The following parameters will override the 'DataSource.properties' settings*");
		content.append(System.lineSeparator());
		content.append("-ThreadName               - ThreadName, default is 'DriverDataSource',eg. Console_DS");
		content.append(System.lineSeparator());
		content.append("-DriverJar                - DriverJar, eg. /jdbc/db_driver.jar");
		content.append(System.lineSeparator());
		content.append("-Driver                   - Driver, JDBC driver class name");
		content.append(System.lineSeparator());
		content.append("-Url                      - Url, Connection string");
		content.append(System.lineSeparator());
		content.append("-Username                 - Username, Database account");
		content.append(System.lineSeparator());
		content.append("-Password                 - Password, Database password");
		content.append(System.lineSeparator());
		content.append("-TestValidTimeout         - TestValidTimeout, default is 5s");
		content.append(System.lineSeparator());
		content.append("-RefreshPoolTimer         - RefreshPoolTimer, default is 1s");
		content.append(System.lineSeparator());
		content.append("-IdleTimeout              - IdleTimeout, default is 60s");
		content.append(System.lineSeparator());
		content.append("-Timeout                  - Query or execute timeout, 0s is disabled, default is 0s");
		content.append(System.lineSeparator());
		content.append("-TransactionTimeout       - Query or execute timeout if auto commit is false, 0s is disabled, default is 0s");
		content.append(System.lineSeparator());
		content.append("-LifeCycle                - LifeCycle, default is Long.MAX_VALUE");
		content.append(System.lineSeparator());
		content.append("-MinPoolSize              - MinPoolSize, default is 0");
		content.append(System.lineSeparator());
		content.append("-MaxPoolSize              - MaxPoolSize, default is Integer.MAX_VALUE");
		content.append(System.lineSeparator());
		content.append("-ConnProps                - ConnProps, Defaul is empty");
		content.append(System.lineSeparator());
		content.append("-EnableStatusLog          - EnableStatusLog, default is false");
		content.append(System.lineSeparator());
		content.append("-StatusLogFolder          - StatusLogFolder, Write to jar location if value is empty, default is empty");
		content.append(System.lineSeparator());
		content.append(System.lineSeparator());
		content.append("Task Options,");
		content.append(System.lineSeparator());
		content.append("-TaskTimer                - Task timer, 0s is run once only, Default 0s");
		content.append(System.lineSeparator());
		content.append("-Task                     - Task batch file path, Default is empty");
		content.append(System.lineSeparator());
		content.append("-Env                      - 'java' or 'jdbc', Default is 'jdbc'");
		content.append(System.lineSeparator());
		content.append("-ScriptEngine             - Default is 'nashorn'");
		content.append(System.lineSeparator());
		content.append("-ScriptJar                - ScriptEngine jar folder location, Default is use './ScriptJar'");
		content.append(System.lineSeparator());
		content.append(System.lineSeparator());
		content.append("Others,");
		content.append(System.lineSeparator());
		content.append("--exit                    - Exit all.");
		content.append(System.lineSeparator());
		content.append("--help                    - Display help info.");
		content.append(System.lineSeparator());
		content.append("--version                 - Display version.");
		return content.toString();
	}

}
