/*
 * Sends each command to SQL over JDBC, operating-system commands, a JavaScript engine or a ghost
 * console, according to mode flags that the JDBC, SCRIPT, CMD and GHOST keywords switch. Settings
 * live in consoleVariables: reset seeds them, Console.name=value or set changes them, and
 * Console.fun(args) reaches the List-taking handlers by reflection. Query results stream through
 * CacheArray filters that either print padded tables or write size-split CSV files, which
 * importFrom loads back in batches. The data source, the appenv properties, the console registry
 * and an exit watcher that polls exit.tmp are static and shared by every console in the JVM. A
 * task poller and a per-minute scheduler rerun batch files and registered Runnables.
 */
package com.dravodex.jsplus;

import com.dravodex.cache.AbsCacheApi;
import com.dravodex.cache.CacheArray;
import com.dravodex.cache.CacheArrayFilter;
import com.dravodex.cache.DataObject;
import com.dravodex.cache.StoredCache;
import com.dravodex.datasource.CacheDriverExecutor;
import com.dravodex.datasource.Clock;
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
import java.sql.Time;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ScriptConsole implements ConsoleImpl {

    /**
     * Assigned in the constructor only after initEnv has run, so initEnv and initPool log through
     * LoggerFactory directly. loadAppenv and every later method rely on it being set.
     */
    protected Logger log = null;

    /**
     * Registry shared by every console in the JVM. newBuilder stores each new console under its
     * hashCode, and connect stores the chosen console under key 0, which getConsole then returns
     * in place of this. getConsoles hands out this same map, not a copy.
     */
    protected final static Map<Integer, ScriptConsole> CONNECT_CONSOLES = new ConcurrentHashMap<Integer, ScriptConsole>();

    /**
     * One data source for the whole JVM. getDataSource builds it on first use from whichever
     * console asks first, and setStaticDataSource or setDataSource replaces it for every console
     * at once.
     */
    private static DriverDataSource datasource = null;

    /**
     * Connection settings. When they hold a Url or Url[0] key, getDataSource builds the shared
     * data source from them instead of from a properties file. newBuilder gives each new console
     * its own clone.
     */
    protected ConfigProperties datasourceVariables = new ConfigProperties();

    /**
     * Holds every console setting as string-keyed properties. reset seeds the defaults,
     * Console.name=value commands and set overwrite entries, and formatCommand substitutes {name}
     * references from it. Most methods read it afresh on each call, so a change takes effect on
     * the next command.
     */
    protected ConfigProperties consoleVariables = new ConfigProperties();

    /**
     * Loaded at most once per JVM by loadAppenv; a non-null value tells later consoles that the
     * appenv file has already been applied.
     */
    protected static ConfigProperties appenvCp = null;

    /**
     * Set by taskExecute so that startTask starts the polling thread only once per console;
     * nothing in this class resets it.
     */
    protected boolean taskExecuted = false;

    /**
     * Cleared by open the first time it tries to connect.
     */
    protected boolean firstOpen = true;

    /**
     * Mode flags: each setUse* method sets exactly one of the four to true. Until one is set,
     * execute returns false, executeBatch returns null for every input, and task runs nothing.
     */
    private boolean useScriptEnv = false;

    private boolean useJdbcEnv = false;

    private boolean useCmdEnv = false;

    private boolean useGhostEnv = false;

    /**
     * Engine name read from ScriptEngine by initScriptEngineManager. The newBuilder overloads
     * without a name pass it on, so it is null until this console has initialized its engine.
     */
    private String engineName = null;

    /**
     * Millisecond timestamp of the last task run. task compares the time elapsed since then with
     * TaskTimer, and startTask and stopTask reset it to 0 so the next poll finds the timer already
     * elapsed.
     */
    private long preExecuteTime = 0;

    /**
     * Wraps the current JDBC connection and is null while disconnected. open creates it when it is
     * null or closed, close and abort set it back to null, and commit and rollback keep it.
     */
    private CacheDriverExecutor cacheDriverExecutor = null;

    /**
     * Text of the last statement run through the JDBC path, of any kind (updates and CALL
     * included, not only queries). exportTo(file) and the export handlers run it again to produce
     * CSV files.
     */
    private String lastSelectCommand = null;
    /**
     * String form of the last JDBC result, set through setIntoValue: the first cell of a query, a
     * row count, or a CALL result. into copies it into a console variable.
     */
    private String intoValue = null;

    private boolean exportedCompleted = false;

    /**
     * Created on the first ghost command that is not a built-in keyword, and reused afterwards.
     */
    protected GhostConsole ghostConsole = null;

    /**
     * Created on the first shell command with the enableSystemOut flag of that call; later calls
     * reuse it whatever flag they pass.
     */
    protected CmdConsole cmdConsole = null;

    /**
     * Null until initScriptEngineManager runs. executeViaScript initializes it on demand, but
     * eval, evalScript and closeContext expect it to exist already.
     */
    protected JsPlusContext jsPlusContext = null;

    /**
     * Engine name shown as the prompt Name in script mode; it is replaced by the context's own
     * name once the engine is initialized.
     */
    protected String displayEngineName = "script";

    /**
     * Runnables that the exit watcher runs in insertion order just before it calls System.exit.
     * They do not run on other exits, such as the EXIT command. The list is shared by all
     * consoles.
     */
    private final static List<Runnable> exitRuns = new ArrayList<Runnable>();

    /**
     * Captured when the class loads. An exit.tmp file modified before this instant is left over
     * from an earlier run and does not stop this process.
     */
    private final static long startedTimeMs = System.currentTimeMillis();

    /**
     * Holds <JS_PLUS_PATH>/.tmp, set by initPool; exit and detectSystemExit place exit.tmp there.
     */
    private static Path tmpPath = null;

    /**
     * Single-thread pool running the exit watcher. It is non-null once initPool has run, which
     * keeps later consoles from starting a second watcher.
     */
    private static ExecutorService exitExecute = null;

    /**
     * Created by startSchedule; its one thread runs executeTasks once per minute.
     */
    private ScheduledExecutorService scheduleExecutor = null;

    /**
     * Scheduled tasks by name, each a map with cronRules and runnable entries. addSchedule
     * replaces an entry of the same name, and executeTasks copies the key list before iterating.
     */
    private final Map<String, Map<String, Object>> scheduleMap = new HashMap<String, Map<String, Object>>();

    public final static String JS_PLUS_PATH_KEY = "JS_PLUS_PATH";

    /**
     * Created lazily by initGlobalCacheArray; its filter forwards items and batches to callback
     * and callbackBatch.
     */
    protected CacheArray globalCacheArray = null;

    /**
     * Each callback may be registered only once. Both share the callbackSync flag, so the later
     * registration decides whether both run on the caller's thread or on a new thread.
     */
    protected Runnable callback = null;
    protected Runnable callbackBatch = null;
    protected boolean callbackSync = true;

    /**
     * The order matters. initEnv sets JS_PLUS_PATH and the APP_LOGGER property before the logger
     * is fetched, loadAppenv needs log for its error path, and reset fills the still-empty
     * variables with defaults last.
     */
    public ScriptConsole() {
        this.initEnv();
        this.log = LoggerFactory.getLogger(this.getClass());
        loadAppenv();
        reset();
    }

    /**
     * Reads only the system property, which initEnv fills in on first construction.
     */
    public static String getJsPlusPath() {
        return System.getProperty(JS_PLUS_PATH_KEY);
    }

    /**
     * Resolves the home folder once per JVM: an existing system property wins, then the
     * environment variable, then the folder of the jar holding this class. The result is written
     * back as a system property and printed. For example, with JS_PLUS_PATH=/opt/jsplus in the
     * environment and no property set, the property becomes /opt/jsplus, and
     * config/Logger.properties is looked for there.
     */
    private synchronized void initEnv() {
        String jsPlusPath = getJsPlusPath();
        if (CommonTools.isBlank(jsPlusPath)) {
            jsPlusPath = (System.getenv(JS_PLUS_PATH_KEY) == null ? System.getProperty(JS_PLUS_PATH_KEY)
                    : System.getenv(JS_PLUS_PATH_KEY));
            if (CommonTools.isBlank(jsPlusPath)) {
                jsPlusPath = CommonTools.getJarPath(ScriptConsole.class);
            }
            System.setProperty(JS_PLUS_PATH_KEY, jsPlusPath);
            System.out.println("SET " + JS_PLUS_PATH_KEY + "=" + System.getProperty(JS_PLUS_PATH_KEY));
        }
        // When config/Logger.properties exists under the home folder, its absolute path is
        // published as APP_LOGGER; otherwise that property is left as it was.
        File logConfFile = new File(String.format("%s/config/Logger.properties", getJsPlusPath()));
        if (logConfFile.exists()) {
            System.setProperty("APP_LOGGER", logConfFile.getAbsolutePath());
        }
        // Starts the shared exit watcher; initPool does nothing once it has already run.
        initPool();
    }

    /**
     * Hook called with the properties after the appenv file is applied. It is empty here, so a
     * subclass overrides it to react to the values.
     */
    public void appenvReloaded(ConfigProperties appenvCp) {
    }

    /**
     * Applies config/Appenv.properties, or config/appenv.properties when the first is absent, as
     * system properties. It acts only while appenvCp is still null, so the first console loads the
     * file and later consoles reuse it. When neither file exists, appenvCp stays null and the next
     * console tries again. Any failure is logged, not thrown.
     */
    public void loadAppenv() {
        try {
            if (appenvCp == null) {
                String jsPlusPath = getJsPlusPath();
                File _appenvPropFile = new File(String.format("%s/config/Appenv.properties", jsPlusPath));
                if (_appenvPropFile != null && !_appenvPropFile.exists()) {
                    _appenvPropFile = new File(String.format("%s/config/appenv.properties", jsPlusPath));
                }
                if (_appenvPropFile != null && _appenvPropFile.exists()) {
                    File appenvPropFile = _appenvPropFile;
                    appenvCp = new ConfigProperties();
                    Runnable updateRun = new Runnable() {
                        @Override
                        public void run() {
                            Logger.systemDebug(ScriptConsole.class, "Appenv '{}' Reloading...", appenvPropFile);
                            // Copies the key set first, so the loop iterates over a fixed list
                            // while system properties are being written.
                            List<String> propKeys = new ArrayList<String>(appenvCp.stringPropertyNames());
                            for (String pk : propKeys) {
                                String v = appenvCp.getString(pk, "");
                                // Values are echoed to standard output only when debug logging is
                                // on.
                                if (log.isDebugEnabled()) {
                                    System.out.println(String.format("Appenv -> %s=%s", pk, v));
                                }
                                // Every key becomes a system property, so code reading
                                // System.getProperty sees the appenv values; getString is given an
                                // empty-string default.
                                System.setProperty(pk, v);
                            }
                            Logger.systemMark(ScriptConsole.class, "Appenv '{}' Reloaded", appenvPropFile);
                            appenvReloaded(appenvCp);
                        }
                    };
                    // Passes updateRun to load along with the file, then runs it directly once, so
                    // the values are applied now whatever load does with it later.
                    appenvCp.load(appenvPropFile, updateRun);
                    updateRun.run();
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    public static ConfigProperties getAppenv() {
        return appenvCp;
    }

    /**
     * Returns true when <JS_PLUS_PATH>/.tmp/exit.tmp exists and was modified after this class
     * loaded, after first running every non-null exit runnable in list order. For example, a
     * process started at 10,000 ms sees a file written at 15,000 ms and stops, while a file left
     * at 5,000 ms by an earlier run is ignored.
     */
    private static boolean detectSystemExit() throws IOException {
        String exitTmpPathStr = String.format("%s/exit.tmp", tmpPath.toString());
        Paths.get(exitTmpPathStr);
        DiskFile exitTmpDf = new DiskFile(exitTmpPathStr);
        if (exitTmpDf.exists()) {
            long exitMs = exitTmpDf.getModifyTime().getTime();
            if (exitMs > startedTimeMs) {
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
     * Once per JVM, prepares the .tmp folder and starts the exit watcher. createDirectory runs
     * before the DOS hidden attribute is set, so on file systems without that attribute view the
     * exception is logged but the folder still exists. The watcher wakes every second, names its
     * thread after the process id, and leaves its loop only when detectSystemExit reports an exit
     * request.
     */
    public synchronized static void initPool() {
        if (exitExecute == null) {
            String jsPlusPath = getJsPlusPath();
            String tmpPathStr = String.format("%s/.tmp/", jsPlusPath);
            tmpPath = Paths.get(tmpPathStr);
            try {
                if (!Files.exists(tmpPath)) {
                    Files.createDirectory(tmpPath);
                    // add win hidden
                    Files.setAttribute(tmpPath, "dos:hidden", true);
                }
            } catch (Exception e) {
                LoggerFactory.getLogger(ScriptConsole.class).error(e.getMessage(), e);
            }

            exitExecute = Executors.newFixedThreadPool(1);
            exitExecute.execute(new Runnable() {
                @Override
                public void run() {
                    while (!Thread.currentThread().isInterrupted()) {
                        try {
                            Thread.sleep(1000L);
                            Thread.currentThread().setName(
                                    String.format("DetectSystemExit-PID-%s", ProcessHandle.current().pid()));
                            if (detectSystemExit()) {
                                break;
                            }
                        } catch (Exception e) {
                            // Any exception from the check is logged, and polling continues on the
                            // next second.
                            LoggerFactory.getLogger(ScriptConsole.class).error(e.getMessage(), e);
                        }
                    }
                    LoggerFactory.getLogger(ScriptConsole.class).mark("System exit - PID {}.",
                            ProcessHandle.current().pid());
                    Logger.systemMark(ScriptConsole.class, "System exit - PID {}.", ProcessHandle.current().pid());
                    // Ends the whole JVM with status 0, for every console and thread, after
                    // detectSystemExit has run the exit runnables.
                    System.exit(0);
                }
            });
        }
    }

    /**
     * Replaces the data source shared by every console. open uses it for the next connection,
     * while an executor that is already open keeps its connection.
     */
    public static void setStaticDataSource(DriverDataSource datasource) {
        ScriptConsole.datasource = datasource;
    }

    public void setDataSource(DriverDataSource datasource) {
        ScriptConsole.setStaticDataSource(datasource);
    }

    /**
     * The datasource is static and shared by every console in the JVM. It is built from this
     * console's datasourceVariables when they name a Url (the settings file, the command line and
     * the prompts, as Main gathers them); otherwise DataSource.properties is tried before
     * Datasource.properties, and without either the data source finds its own file.
     */
    public synchronized DriverDataSource getDataSource() throws IOException {
        if (datasource == null) {
            File datasourceConfigFile = new File(getJsPlusPath() + "/config/DataSource.properties");
            if (!datasourceConfigFile.exists()) {
                datasourceConfigFile = new File(getJsPlusPath() + "/config/Datasource.properties");
            }
            if (this.datasourceVariables.containsKey("Url") || this.datasourceVariables.containsKey("Url[0]")) {
                datasource = new DriverDataSource(this.datasourceVariables);
            } else if (datasourceConfigFile.exists()) {
                datasource = new DriverDataSource(datasourceConfigFile);
            } else {
                datasource = new DriverDataSource();
                datasource.setConfig(this.datasourceVariables);
            }
        }
        return datasource;
    }

    @Override
    public String getIntoValue() {
        return intoValue;
    }

    @Override
    public String getLastSelectCommand() {
        return lastSelectCommand;
    }

    @Override
    public CacheDriverExecutor getCacheDriverExecutor() {
        return cacheDriverExecutor;
    }

    /**
     * With refreshConnection true, open(true) connects only when there is no open executor, and
     * prints the Connected message on a new connection. If connecting fails, open logs the error,
     * the field keeps its previous value, and that value is returned.
     */
    @Override
    public CacheDriverExecutor getCacheDriverExecutor(boolean refreshConnection) {
        if (refreshConnection) {
            open(true);
        }
        return getCacheDriverExecutor();
    }

    @Override
    public ConfigProperties getConsoleVariables() {
        return consoleVariables;
    }

    @Override
    public void setConsoleVariables(ConfigProperties consoleVariables) {
        this.consoleVariables = consoleVariables;
    }

    @Override
    public void setLastSelectCommand(String lastSelectCommand) {
        this.lastSelectCommand = lastSelectCommand;
    }

    @Override
    public void clearLastSelectCommand() {
        this.lastSelectCommand = null;
    }

    /**
     * Stores the current intoValue under the given variable name; intoValue is null until a JDBC
     * command has set it.
     */
    @Override
    public void into(String name) {
        consoleVariables.putAndReturnSlef(name, intoValue);
    }

    /**
     * Converts the text through ConfigProperties.parseTimeToMs with 0 ms as its default, then
     * blocks the calling thread for that long.
     */
    @Override
    public void sleep(String sleepTime) throws Exception {
        Long ms = ConfigProperties.parseTimeToMs(sleepTime, 0L);
        Thread.sleep(ms);
    }

    @Override
    public String hostname() throws Exception {
        return CommonTools.getHostname();
    }

    /**
     * Both branches reset preExecuteTime to 0 so the task runs on the next poll; a null timer
     * stores DEFAULT_TaskTimer instead. The variables are set before the poller starts, so its
     * first pass already sees the task.
     */
    public void startTask(String taskTimer, String taskFile) {
        if (taskTimer == null) {
            this.preExecuteTime = 0L;
            consoleVariables.putAndReturnSlef("TaskTimer", DEFAULT_TaskTimer);
            consoleVariables.putAndReturnSlef("Task", taskFile);
        } else {
            this.preExecuteTime = 0L;
            consoleVariables.putAndReturnSlef("TaskTimer", taskTimer);
            consoleVariables.putAndReturnSlef("Task", taskFile);
        }
        // The poller runs from start-up only when -Task was given.
        if (!taskExecuted) {
            taskExecute();
        }
    }

    /**
     * Clears Task, which makes the poller skip every pass, and stores the default timer with an ms
     * suffix. newBuilder calls it so that a new console does not inherit a running task.
     */
    public void stopTask() {
        this.preExecuteTime = 0L;
        consoleVariables.putAndReturnSlef("TaskTimer", (DEFAULT_TaskTimer + "ms"));
        consoleVariables.putAndReturnSlef("Task", null);
    }

    /**
     * Registers the single Runnable run for each item the global cache array's filter passes to
     * execute. A second registration throws instead of replacing the first, and callbackSync is
     * shared with callbackBatch.
     */
    public void callback(Runnable callback, boolean callbackSync) throws Exception {
        if (this.callback == null) {
            this.callback = callback;
            this.callbackSync = callbackSync;
        } else {
            throw new Exception("The GlobalCacheArray callback already exists.");
        }
    }

    public void callback(Runnable callback) throws Exception {
        callback(callback, true);
    }

    /**
     * Same rule as callback, for the Runnable run on each batch. Registering it also overwrites
     * callbackSync for callback.
     */
    public void callbackBatch(Runnable callbackBatch, boolean callbackSync) throws Exception {
        if (this.callbackBatch == null) {
            this.callbackBatch = callbackBatch;
            this.callbackSync = callbackSync;
        } else {
            throw new Exception("The GlobalCacheArray callbackBatch already exists.");
        }
    }

    public void callbackBatch(Runnable callbackBatch) throws Exception {
        callbackBatch(callbackBatch, true);
    }

    /**
     * Only the first call creates the array, so the timer values of later calls are ignored. For
     * example, after getGlobalCacheArray() the array keeps 10 and 100 even if
     * getGlobalCacheArray(50, 500) follows.
     */
    public CacheArray getGlobalCacheArray(long filterTimer, int filterLoopTimer) {
        this.initGlobalCacheArray(filterTimer, filterLoopTimer);
        return this.globalCacheArray;
    }

    public CacheArray getGlobalCacheArray() {
        this.initGlobalCacheArray(10, 100);
        return this.globalCacheArray;
    }

    /**
     * The filter ignores the index and item it receives, because the callbacks are plain Runnables
     * and take no arguments. With callbackSync true they run on the thread that invokes the filter
     * and block it until they return; otherwise each call starts a new thread, so runs may
     * overlap. With no callback registered, the hooks do nothing.
     */
    protected CacheArrayFilter createCacheArrayFilter(long filterTimer, long filterLoopTimer) {
        return new CacheArrayFilter(filterTimer, filterLoopTimer) {
            @Override
            public void execute(Integer index, Object o) {
                if (ScriptConsole.this.callback != null) {
                    if (ScriptConsole.this.callbackSync) {
                        ScriptConsole.this.callback.run();
                    } else {
                        new Thread(ScriptConsole.this.callback).start();
                    }
                }
            }

            @Override
            public void executeBatch(Integer batchIndex, List batch) {
                if (ScriptConsole.this.callbackBatch != null) {
                    if (ScriptConsole.this.callbackSync) {
                        ScriptConsole.this.callbackBatch.run();
                    } else {
                        new Thread(ScriptConsole.this.callbackBatch).start();
                    }
                }
            }

            @Override
            public void terminated() {
                log.info("The GlobalCacheArray Terminated.");
            }
        };
    }

    /**
     * Builds the array and attaches the callback filter on the first call only. It is public, so
     * calling it directly before getGlobalCacheArray fixes the timers that are used.
     */
    public void initGlobalCacheArray(long filterTimer, long filterLoopTimer) {
        if (this.globalCacheArray == null) {
            this.globalCacheArray = new CacheArray(false);
            this.globalCacheArray.filter(createCacheArrayFilter(filterTimer, filterLoopTimer));
        }
    }

    /**
     * Full access unless the console variable AllowAllAccess (the -AllowAllAccess option) turns it
     * off.
     */
    public void initScriptEngineManager() throws Exception {
        initScriptEngineManager(consoleVariables.getBoolean("AllowAllAccess", true));
    }

    /**
     * Picks the context class from the ScriptEngine name: a GraalJS name gets GraalVmContext, a
     * Nashorn name gets NashornContext, and any other name gets JsContext. Access is set before
     * the context's own initScriptEngineManager runs. After that, the script key is passed on and
     * Name becomes the engine name the context reports.
     */
    public void initScriptEngineManager(boolean allowAllAccess) throws Exception {
        String engineName = consoleVariables.getString("ScriptEngine", "nashorn");
        this.engineName = engineName;
        System.out.println(String.format("***Current engine is '%s'.***", engineName));
        boolean isGraalJs = JsPlusContext.isGraalJs(engineName);
        boolean isNashornJs = JsPlusContext.isNashornJs(engineName);
        jsPlusContext = isGraalJs ? new GraalVmContext(engineName)
                : (isNashornJs ? new NashornContext(engineName) : new JsContext(engineName));
        jsPlusContext.setAllowAllAccess(allowAllAccess);
        // Do init context
        jsPlusContext.initScriptEngineManager();
        String aesKey = consoleVariables.getString("Script_Cipher_AesKey", "");
        this.jsPlusContext.setScriptCipherAesKey(aesKey);

        // Binds this console object under the script name Console, so scripts reach its public
        // methods through that name.
        jsPlusContext.put("Console", this);

        displayEngineName = jsPlusContext.getEngineName();
        set("Name", displayEngineName);
    }

    public JsPlusContext getContext() {
        return jsPlusContext;
    }

    /**
     * A relative path is resolved against the JVM working directory, as java.io.File does.
     */
    public Object eval(String scriptPath) throws Exception {
        return eval(new File(scriptPath));
    }

    public Object eval(File scriptPath) throws Exception {
        return jsPlusContext.eval(scriptPath);
    }

    /**
     * Runs the Runnable on a new thread and returns at once; its exceptions surface on that
     * thread, not in the caller.
     */
    public void eval(Runnable execRun) throws Exception {
        new Thread(execRun).start();
    }

    public void closeContext() throws Exception {
        jsPlusContext.close();
    }

    /**
     * Creates an independent console with its own variables and engine. The constructor seeds
     * defaults, which a clone of this console's variables then replaces. stopTask runs on the
     * clone after copying, so the new console carries no task, this one keeps its own, and the new
     * one starts no poller. The ghost flag is not copied. The console is registered under its
     * hashCode so that connect can switch to it.
     */
    public ScriptConsole newBuilder(String _engineName, boolean allowAllAccess) throws Exception {
        ScriptConsole console = new ScriptConsole();
        console.useScriptEnv = this.useScriptEnv;
        console.useCmdEnv = this.useCmdEnv;
        console.useJdbcEnv = this.useJdbcEnv;
        console.consoleVariables = (ConfigProperties) this.consoleVariables.clone();
        console.stopTask();
        console.datasourceVariables = (ConfigProperties) this.datasourceVariables.clone();
        console.set("ScriptEngine", _engineName);
        console.initScriptEngineManager(allowAllAccess);
        System.out.println("***New ScriptConsole: " + console.hashCode() + "***");
        CONNECT_CONSOLES.put(console.hashCode(), console);
        return console;
    }

    public ScriptConsole newBuilder(String _engineName) throws Exception {
        return newBuilder(_engineName, true);
    }

    public ScriptConsole newBuilder(boolean allowAllAccess) throws Exception {
        return newBuilder(this.engineName, allowAllAccess);
    }

    public ScriptConsole newBuilder() throws Exception {
        return newBuilder(this.engineName, true);
    }

    /**
     * Joins a non-blank schema and the table as schema.table (app and users give app.users). It
     * connects if needed, then returns the executor's desc rows unchanged.
     */
    public List<Map<String, Object>> desc(String schema, String tableName) throws Exception {
        String schemaTableName = null;
        if (CommonTools.isBlank(schema)) {
            schemaTableName = tableName;
        } else {
            schemaTableName = String.format("%s.%s", schema, tableName);
        }
        return getCacheDriverExecutor(true).desc(schemaTableName);
    }

    public List<Map<String, Object>> showTables() throws Exception {
        return showTables((String) null);
    }

    /**
     * A null schema lists all tables; any other value, an empty string included, is passed on as a
     * schema filter.
     */
    public List<Map<String, Object>> showTables(String schema) throws Exception {
        if (schema == null) {
            return getCacheDriverExecutor(true).getAllTables();
        } else {
            return getCacheDriverExecutor(true).getAllTables(schema);
        }
    }

    /**
     * Both column lookups reconnect first if the executor is missing or closed.
     */
    public Map<String, Object> showColumnTypes(String tableName) throws Exception {
        return getCacheDriverExecutor(true).getColumnTypes(tableName);
    }

    public Map<String, Object> showColumnClasses(String tableName) throws Exception {
        return getCacheDriverExecutor(true).getColumnClasses(tableName);
    }

    /**
     * Stores the value as given, without converting it to a string, and returns a confirmation
     * line; set("QueryMaxRows", 50) returns Set QueryMaxRows=50.
     */
    public String set(String key, Object value) {
        consoleVariables.putAndReturnSlef(key, value);
        return String.format("Set %s=%s", key, value);
    }

    public String show(String key) {
        Object value = consoleVariables.getString(key);
        return String.format("Get %s=%s", key, value);
    }

    /**
     * Lists every variable, one per line, in key order. Arrays.sort on the String keys is
     * case-sensitive, so upper-case initials sort before lower-case ones.
     */
    public String showAll() {
        StringBuffer sbf = new StringBuffer();
        Object[] keys = consoleVariables.keySet().toArray();
        Arrays.sort(keys);
        for (Object _key : keys) {
            String key = _key.toString();
            Object value = consoleVariables.get(key);
            sbf.append(String.format("Get %s=%s%s", key, value, System.lineSeparator()));
        }
        return sbf.toString();
    }

    /**
     * Returns false without connecting when no executor exists yet. Otherwise it reconnects if the
     * executor was closed and applies the flag to that live connection only. The AutoCommit
     * variable, which open uses for later connections, is left unchanged.
     */
    public Boolean setAutoCommit(Boolean autoCommit) throws Exception {
        if (cacheDriverExecutor == null) {
            return false;
        }
        getCacheDriverExecutor(true).getConnection().setAutoCommit(autoCommit);
        return true;
    }

    /**
     * Writes a CREATE TABLE statement for each matching table into one file, each followed by a
     * blank line. A blank schema selects only tables whose TABLE_SCHEMA is blank; a given schema
     * selects tables whose schema equals it ignoring case. The old file is deleted only when the
     * database lists at least one table. A failure on one table is logged and its message
     * collected while the others continue.
     */
    public String genCreateTables(String schema, String sqlFilePath) {
        try {
            String tableSchema = null;
            String tableName = null;
            StringBuffer errMsg = null;
            StringBuffer ts = new StringBuffer();
            List<Map<String, Object>> tables = getCacheDriverExecutor(true).getAllTables();
            Map<String, Object> table = null;
            File sqlFile = new File(sqlFilePath);
            if (tables.size() > 0 && sqlFile.exists()) {
                sqlFile.delete();
            }
            Iterator<Map<String, Object>> iterator = tables.iterator();
            while (iterator.hasNext()) {
                try {
                    table = iterator.next();
                    tableSchema = (String) table.get("TABLE_SCHEMA");
                    tableName = (String) table.get("TABLE_NAME");
                    if (CommonTools.isBlank(schema) && CommonTools.isBlank(tableSchema)) {
                        // The first table written creates the file and later ones append, since
                        // append becomes true once the file exists.
                        boolean append = sqlFile.exists();
                        ts = new StringBuffer(genCreateTable(null, tableName));
                        ts.append(System.lineSeparator());
                        ts.append(System.lineSeparator());
                        FileTools.write(sqlFile, ts.toString(), append);
                    }
                    if (!CommonTools.isBlank(schema) && !CommonTools.isBlank(tableSchema)) {
                        if (schema.equalsIgnoreCase(tableSchema)) {
                            boolean append = sqlFile.exists();
                            ts = new StringBuffer(genCreateTable(tableSchema, tableName));
                            ts.append(System.lineSeparator());
                            ts.append(System.lineSeparator());
                            FileTools.write(sqlFile, ts.toString(), append);
                        }
                    }
                } catch (Exception ee) {
                    log.error(ee);
                    if (errMsg == null) {
                        errMsg = new StringBuffer();
                    }
                    errMsg.append(ee.getMessage());
                    errMsg.append(System.lineSeparator());
                }
            }
            if (errMsg == null) {
                return "Successfully";
            } else {
                return errMsg.toString();
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return String.format("ERROR: %s", e.getMessage());
        }
    }

    /**
     * Builds the statement in two passes over the desc rows. The first pass collects the
     * primary-key columns; the second writes one line per column with its mapped type, plus NOT
     * NULL when the column does not allow nulls. The schema only selects which table to describe:
     * the generated name is the table alone, cased by ExportUpperOrLowerCase and quoted.
     */
    public String genCreateTable(String schema, String tableName) throws Exception {
        String schemaTableName = null;
        if (CommonTools.isBlank(schema)) {
            schemaTableName = tableName;
        } else {
            schemaTableName = String.format("%s.%s", schema, tableName);
        }
        String commandEnd = consoleVariables.getString("CommandEnd", ";");
        StringBuffer sql = new StringBuffer(String.format("CREATE TABLE %s", quote(exportUpperOrLowerCase(tableName))));
        sql.append(System.lineSeparator());
        sql.append("(");
        sql.append(System.lineSeparator());
        List<Map<String, Object>> list = getCacheDriverExecutor(true).desc(schemaTableName);
        int columnSize = list.size();
        String name = null;
        int i = 0;
        List<String> pkeys = new ArrayList<String>();
        for (i = 0; i < columnSize; i++) {
            Map<String, Object> tableInfo = list.get(i);
            Boolean isPrimaryKey = tableInfo.get("PRIMARY_KEY").equals("Y");
            if (isPrimaryKey) {
                name = (String) tableInfo.get("NAME");
                pkeys.add(quote(exportUpperOrLowerCase(name)));
            }
        }
        String pkeysStr = null;
        if (pkeys.size() > 0) {
            // Starts with a comma and a line break, so the clause follows the last column line
            // directly.
            pkeysStr = String.format(",%sPRIMARY KEY (%s)", System.lineSeparator(), String.join(",", pkeys));
        }
        String javaType = null;
        String dataType = null;
        Integer precision = null;
        Boolean isAllowNullable = null;
        String allowNullableStr = null;
        for (i = 0; i < columnSize; i++) {
            Map<String, Object> tableInfo = list.get(i);
            name = exportUpperOrLowerCase((String) tableInfo.get("NAME"));
            javaType = (String) tableInfo.get("JAVA_TYPE");
            dataType = (String) tableInfo.get("DATA_TYPE");
            precision = (Integer) tableInfo.get("PRECISION");
            isAllowNullable = tableInfo.get("ALLOW_NULLABLE").equals("Y");
            allowNullableStr = isAllowNullable ? "" : "NOT NULL";
            // A column counts as an id, and becomes CHAR(16), when its converted name ends in
            // lower-case id (with or without an underscore before it) and it is CHAR with
            // precision 16. The match is case-sensitive, so with ExportUpperOrLowerCase=Upper a
            // column named USER_ID is typed by getDataType's other rules.
            boolean isId = name.matches("^.*[\\_]{0,1}id$") && dataType.equals("CHAR") && precision == 16;
            String tableDataType = getDataType(isId, javaType, precision);
            // trim drops the trailing space left when the column is nullable and allowNullableStr
            // is empty.
            sql.append(String.format("%s %s %s", quote(name), tableDataType, allowNullableStr).trim());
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
     * Maps a Java class name to a column type: date-times become DATETIME(6), Byte, Short and
     * Integer become INT, Long and BigInteger become BIGINT, BigDecimal becomes DOUBLE, and
     * Boolean becomes TINYINT(1). Strings become VARCHAR of their precision up to 500 and TEXT
     * above that, so precision 500 gives VARCHAR(500) and 501 gives TEXT. Any unlisted class, byte
     * arrays and LOBs included, also gives TEXT.
     */
    public String getDataType(boolean isId, String javaType, int precision) {
        if (isId) {
            return "CHAR(16)";
        }
        if (javaType.equals(Timestamp.class.getName())) {
            return String.format("DATETIME(%s)", 6);
        }
        if (javaType.equals(java.util.Date.class.getName())) {
            return String.format("DATETIME(%s)", 6);
        }
        if (javaType.equals(java.sql.Date.class.getName())) {
            return "DATE";
        }
        if (javaType.equals(Time.class.getName())) {
            return "TIME";
        }
        if (javaType.equals(Boolean.class.getName())) {
            return String.format("TINYINT(%s)", 1);
        }
        if (javaType.equals(Byte.class.getName())) {
            return "INT";
        }
        if (javaType.equals(Short.class.getName())) {
            return "INT";
        }
        if (javaType.equals(Integer.class.getName())) {
            return "INT";
        }
        if (javaType.equals(Long.class.getName())) {
            return "BIGINT";
        }
        if (javaType.equals(Float.class.getName())) {
            return "FLOAT";
        }
        if (javaType.equals(Double.class.getName())) {
            return "DOUBLE";
        }
        if (javaType.equals(BigDecimal.class.getName())) {
            return "DOUBLE";
        }
        if (javaType.equals(BigInteger.class.getName())) {
            return "BIGINT";
        }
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
     * Loads the class by its trimmed name and requires a public constructor taking a single
     * Boolean. It builds the instance with true and installs it through the static
     * StoredCache.setApi.
     */
    public static void setCacheApi(String apiClass) throws Exception {
        Class<?> clazz = Class.forName(apiClass.trim());
        Constructor<?> con = clazz.getConstructor(Boolean.class);
        AbsCacheApi api = (AbsCacheApi) con.newInstance(true);
        StoredCache.setApi(api);
    }

    /**
     * Restores the default of every variable listed here; keys not listed, such as Task, TaskTimer
     * or GhostName, keep their values. Name goes back to jdbc whatever the current mode, and the
     * mode flags are not touched. A Quote of %s makes quote return names unchanged.
     */
    public synchronized void reset() {
        consoleVariables.putAndReturnSlef("QueryCursorStart", DEFAULT_QueryCursorStart);
        consoleVariables.putAndReturnSlef("QueryMaxRows", DEFAULT_QueryMaxRows);
        consoleVariables.putAndReturnSlef("AutoCommit", DEFAULT_AutoCommit);
        consoleVariables.putAndReturnSlef("CommandEnd", ";");
        consoleVariables.putAndReturnSlef("CommandCancel", "!");
        consoleVariables.putAndReturnSlef("ColumnWidth", DEFAULT_ColumnWidth);
        consoleVariables.putAndReturnSlef("ColumnCut", DEFAULT_ColumnCut);
        consoleVariables.putAndReturnSlef("ShowResultHeader", DEFAULT_ShowResultHeader);
        consoleVariables.putAndReturnSlef("ShowResultBody", DEFAULT_ShowResultBody);
        consoleVariables.putAndReturnSlef("ShowResultFooter", DEFAULT_ShowResultFooter);
        consoleVariables.putAndReturnSlef("DateTimeFormat", "yyyy.MM.dd HH:mm:ss.SSS");
        consoleVariables.putAndReturnSlef("DateFormat", "yyyy.MM.dd");
        consoleVariables.putAndReturnSlef("TimeFormat", DEFAULT_TimeFormat);

        consoleVariables.putAndReturnSlef("Name", "jdbc");
        consoleVariables.putAndReturnSlef("WriteHistory", DEFAULT_WriteHistory);
        consoleVariables.putAndReturnSlef("CommandHistory", "#");
        consoleVariables.putAndReturnSlef("ShowTaskLog", DEFAULT_ShowTaskLog);
        consoleVariables.putAndReturnSlef("ExportMaxFileSize", DEFAULT_ExportMaxFileSize);
        consoleVariables.putAndReturnSlef("ExportCursorStart", DEFAULT_ExportCursorStart);
        consoleVariables.putAndReturnSlef("ExportMaxRows", DEFAULT_ExportMaxRows);
        consoleVariables.putAndReturnSlef("ExportTimer", DEFAULT_ExportTimer);
        consoleVariables.putAndReturnSlef("ExportOrderBy", "");
        consoleVariables.putAndReturnSlef("ExportUpperOrLowerCase", "Original");

        consoleVariables.putAndReturnSlef("ExportSplit", ",");
        consoleVariables.putAndReturnSlef("ImportSplit", ",");

        consoleVariables.putAndReturnSlef("BatchSize", DEFAULT_BatchSize);
        consoleVariables.putAndReturnSlef("Quote", "%s");
        consoleVariables.putAndReturnSlef("CallStoredProcedureFun", "callAndReturnBoolean");
        consoleVariables.putAndReturnSlef("ScriptEngine", "nashorn");
        consoleVariables.putAndReturnSlef("JdbcCipherAesKey", "");
        consoleVariables.putAndReturnSlef("Script_Cipher_AesKey", "");
        consoleVariables.putAndReturnSlef("ConfigCipherAesKey", "");
    }

    /**
     * Builds a named-parameter INSERT with one :column placeholder per column, in list order; only
     * the table and column names go through quote. For schema null, table orders and columns id
     * and name, the result is INSERT INTO orders (id,name) VALUES (:id,:name).
     */
    public String converToSqlFromMap(String schema, String tableName, List<String> columns) {
        int i = 0;
        int l = 0;
        int columnSize = columns.size();
        StringBuffer sql = new StringBuffer();
        String fullTableName = schema == null ? tableName : String.format("%s.%s", schema, tableName);
        sql.append(String.format("INSERT INTO %s ", quote(fullTableName)));
        sql.append("(");
        for (i = 0; i < columnSize; i++) {
            String column = columns.get(i);
            sql.append(quote(column));
            if (i < columnSize - 1) {
                sql.append(",");
            }
        }
        sql.append(") VALUES (");
        for (l = 0; l < columnSize; l++) {
            String column = columns.get(l);
            sql.append(":" + column);
            if (l < columnSize - 1) {
                sql.append(",");
            }
        }
        sql.append(")");
        return sql.toString();
    }

    /**
     * Turns one CSV cell back into a value of the column's Java type, reversing formatObjectValue.
     * A blank cell returns an empty string, tested before any decryption. With JdbcCipherAesKey
     * set, the cell is Base64-decoded and AES-decrypted first. NULL in any case returns null.
     * Dates parse with the DateTimeFormat, DateFormat and TimeFormat variables, BigDecimal becomes
     * a Double and BigInteger a Long, and any unlisted type yields null.
     */
    public Object conver(String tableObjectFolder, String javaType, String encryptCell) throws Exception {
        String _aesKey = consoleVariables.getString("JdbcCipherAesKey");
        Object objectValue = null;
        if (CommonTools.isBlank(encryptCell)) {
            return "";
        }
        boolean useEncrypt = !CommonTools.isBlank(_aesKey);
        String cell = null;
        if (useEncrypt) {
            byte[] by = Base64Tools.decode(encryptCell);
            cell = new String(CipherTools.AESDecrypt(_aesKey, by), BaseFile.CHARSET);
        } else {
            cell = encryptCell;
        }
        if (cell.toUpperCase().equals("NULL")) {
            return null;
        }
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat(consoleVariables.getString("DateTimeFormat"));
        SimpleDateFormat dateFormat = new SimpleDateFormat(consoleVariables.getString("DateFormat"));
        SimpleDateFormat timeFormat = new SimpleDateFormat(consoleVariables.getString("TimeFormat"));

        if (javaType.equals(String.class.getName())) {
            // Strings are unescaped with unescapeCsv, the counterpart of the escapeCsv applied
            // during export; for Clob, Blob and byte[] columns the cell instead names a file under
            // tableObjectFolder, which DataObject reads.
            objectValue = unescapeCsv(cell);
        } else if (javaType.equals(java.util.Date.class.getName())) {
            objectValue = new java.util.Date(dateTimeFormat.parse(cell).getTime());
        } else if (javaType.equals(java.sql.Date.class.getName())) {
            objectValue = new java.sql.Date(dateFormat.parse(cell).getTime());
        } else if (javaType.equals(Timestamp.class.getName())) {
            objectValue = new Timestamp(dateTimeFormat.parse(cell).getTime());
        } else if (javaType.equals(Time.class.getName())) {
            objectValue = new Time(timeFormat.parse(cell).getTime());
        } else if (javaType.equals(BigDecimal.class.getName())) {
            objectValue = Double.parseDouble(cell);
        } else if (javaType.equals(BigInteger.class.getName())) {
            objectValue = Long.parseLong(cell);
        } else if (javaType.equals(Short.class.getName())) {
            objectValue = Short.parseShort(cell);
        } else if (javaType.equals(Integer.class.getName())) {
            objectValue = Integer.parseInt(cell);
        } else if (javaType.equals(Long.class.getName())) {
            objectValue = Long.parseLong(cell);
        } else if (javaType.equals(Float.class.getName())) {
            objectValue = Float.parseFloat(cell);
        } else if (javaType.equals(Double.class.getName())) {
            objectValue = Double.parseDouble(cell);
        } else if (javaType.equals(Clob.class.getName())) {
            String objPath = String.format("%s/%s", tableObjectFolder, cell);
            DataObject dob = new DataObject(_aesKey, objPath);
            objectValue = dob.getData();
        } else if (javaType.equals(Blob.class.getName())) {
            String objPath = String.format("%s/%s", tableObjectFolder, cell);
            DataObject dob = new DataObject(_aesKey, objPath);
            objectValue = dob.getData();
        } else if (javaType.equals("[B")) {
            String objPath = String.format("%s/%s", tableObjectFolder, cell);
            DataObject dob = new DataObject(_aesKey, objPath);
            objectValue = dob.getData();
        } else {
            objectValue = null;
        }
        return objectValue;
    }

    public static String getJarPath() {
        return CommonTools.getJarPath(ScriptConsole.class);
    }

    /**
     * Writes the given query's result using folder/filePrefix as the base path; folder /exp with
     * prefix orders gives parts such as /exp/orders.000000000.csv.
     */
    public void exportTo(String _lastSelectCommand, File folder, String filePrefix) throws Exception {
        exportTo(_lastSelectCommand, String.format("%s/%s", folder.getAbsolutePath(), filePrefix));
    }

    /**
     * Same as above, but exports the current lastSelectCommand.
     */
    public void exportTo(File folder, String filePrefix) throws Exception {
        exportTo(String.format("%s/%s", folder.getAbsolutePath(), filePrefix));
    }

    /**
     * Stores the command as lastSelectCommand before checking it, so a blank command also clears
     * the stored one. Rows from ExportCursorStart, up to ExportMaxRows, stream from find into a
     * CacheArray whose export filter writes the CSV files; the connection is reopened first if
     * needed.
     */
    public synchronized void exportTo(String _lastSelectCommand, String file) throws Exception {
        setLastSelectCommand(_lastSelectCommand);
        Boolean showTaskLog = consoleVariables.getBoolean("ShowTaskLog", DEFAULT_ShowTaskLog);
        if (CommonTools.isBlank(lastSelectCommand)) {
            throw new Exception("ERROR: Invalid blank select command");
        }
        final Integer exportCursorStart = consoleVariables.getInteger("ExportCursorStart", DEFAULT_ExportCursorStart);
        final Integer exportMaxRows = consoleVariables.getInteger("ExportMaxRows", DEFAULT_ExportMaxRows);

        CacheArray cacheArray = new CacheArray();
        cacheArray.filter(getCacheArrayFilterForExport(showTaskLog, file));

        getCacheDriverExecutor(true).find(exportCursorStart, exportMaxRows, lastSelectCommand, cacheArray);
    }

    /**
     * Runs the statement stored by the last JDBC command, which need not be a query, and throws
     * when none is stored.
     */
    public synchronized void exportTo(String file) throws Exception {
        Boolean showTaskLog = consoleVariables.getBoolean("ShowTaskLog", DEFAULT_ShowTaskLog);
        if (CommonTools.isBlank(lastSelectCommand)) {
            throw new Exception("ERROR: Invalid blank select command");
        }
        final Integer exportCursorStart = consoleVariables.getInteger("ExportCursorStart", DEFAULT_ExportCursorStart);
        final Integer exportMaxRows = consoleVariables.getInteger("ExportMaxRows", DEFAULT_ExportMaxRows);

        CacheArray cacheArray = new CacheArray();
        cacheArray.filter(getCacheArrayFilterForExport(showTaskLog, file));

        getCacheDriverExecutor(true).find(exportCursorStart, exportMaxRows, lastSelectCommand, cacheArray);
    }

    public CacheArrayFilter getCacheArrayFilterForExport(boolean showTaskLog, String file) {
        return getCacheArrayFilterForExport(showTaskLog, file, null, null);
    }

    /**
     * Variant that hands completedRun and terminatedRun to the export filter's completed and
     * terminated hooks. Unlike the two-argument forms, it is not synchronized.
     */
    public void exportTo(String _lastSelectCommand, File folder, String filePrefix, Runnable completedRun,
            Runnable terminatedRun) throws Exception {
        setLastSelectCommand(_lastSelectCommand);
        Boolean showTaskLog = consoleVariables.getBoolean("ShowTaskLog", DEFAULT_ShowTaskLog);
        if (CommonTools.isBlank(lastSelectCommand)) {
            throw new Exception("ERROR: Invalid blank select command");
        }
        final Integer exportCursorStart = consoleVariables.getInteger("ExportCursorStart", DEFAULT_ExportCursorStart);
        final Integer exportMaxRows = consoleVariables.getInteger("ExportMaxRows", DEFAULT_ExportMaxRows);

        CacheArray cacheArray = new CacheArray();
        String file = String.format("%s/%s", folder.getAbsolutePath(), filePrefix);
        cacheArray.filter(getCacheArrayFilterForExport(showTaskLog, file, completedRun, terminatedRun));

        getCacheDriverExecutor(true).find(exportCursorStart, exportMaxRows, lastSelectCommand, cacheArray);
    }

    /**
     * Returns the filter that writes exported rows as CSV. ExportMaxFileSize, ExportTimer and
     * ExportSplit are read once here, so changing them during an export has no effect. The base
     * name drops everything from the first dot and applies ExportUpperOrLowerCase: for
     * /exp/app/orders.csv the parts are /exp/app/orders.000000000.csv, .000000001.csv and so on,
     * and LOB values go to /exp/app/orders_objects.
     */
    public CacheArrayFilter getCacheArrayFilterForExport(boolean showTaskLog, String file, Runnable completedRun,
            Runnable terminatedRun) {
        Integer exportMaxFileSize = consoleVariables.getInteger("ExportMaxFileSize", DEFAULT_ExportMaxFileSize);
        Long exportTimer = consoleVariables.getLong("ExportTimer", DEFAULT_ExportTimer);
        String exportSplit = consoleVariables.getString("ExportSplit", ",");
        Date beginTime = new Date();
        return new CacheArrayFilter(0L, exportTimer) {
            int outIndex = 0;
            DiskFile csvFile = null;
            File outFile = new File(file);
            String outFolder = outFile.getParent();
            String outFileName = exportUpperOrLowerCase(outFile.getName().replaceFirst("\\..*", ""));
            final List<String> columns = new ArrayList<String>();
            final StringBuffer header = new StringBuffer();

            // Handles each batch row by row. The first row of the export opens part 0, deletes any
            // old file of that name, and fixes the column list and header from its keys. Later
            // rows are read by those names, so a key missing from a row exports as NULL. A failing
            // row is logged and skipped, and the rest of the batch continues.
            @Override
            public void executeBatch(Integer index, List batch) {
                if (showTaskLog) {
                    System.out.println(String.format("Exporting table %s (%s -> %s).", outFileName, index, batch.size()));
                }
                Iterator<Object> iterator = batch.iterator();
                while (iterator.hasNext()) {
                    try {
                        String tableObjectFolder = String.format("%s/%s_objects", outFolder, outFileName);
                        Map<String, Object> cacheRow = (Map<String, Object>) iterator.next();
                        if (csvFile == null) {
                            String outIndexFormat = String.format("%09d", outIndex);
                            csvFile = new DiskFile(
                                    String.format("%s/%s.%s.csv", outFolder, outFileName, outIndexFormat));
                            if (csvFile.exists()) {
                                csvFile.delete();
                            }

                            if (showTaskLog) {
                                System.out.println(String.format("Exporting table %s", outFileName));
                            }

                            columns.addAll(cacheRow.keySet());
                            int columnsSize = columns.size();
                            for (int i = 0; i < columnsSize; i++) {
                                header.append(
                                        ScriptConsole.this.exportUpperOrLowerCase(columns.get(i)));
                                if (i < columnsSize - 1) {
                                    header.append(exportSplit);
                                }
                            }
                            header.append(System.lineSeparator());
                            csvFile.manualOpen(true);
                            csvFile.manualWrite(header.toString());
                        }
                        if (index >= 0) {
                            StringBuffer cells = new StringBuffer();
                            int j = 0;
                            int columnsSize = columns.size();
                            for (j = 0; j < columnsSize; j++) {
                                String column = columns.get(j);
                                Object objValue = cacheRow.get(column);
                                String value = ScriptConsole.this.formatForExport(tableObjectFolder, objValue);
                                cells.append(value);
                                if (j < columnsSize - 1) {
                                    cells.append(exportSplit);
                                }
                            }
                            cells.append(System.lineSeparator());
                            // The size check happens before each row is written and counts whole
                            // megabytes. With ExportMaxFileSize 10, a part grows until it holds at
                            // least 10485760 bytes; the next row then closes it and starts the
                            // next numbered part with the header repeated. With 0, every row lands
                            // in a new part and part 0 holds only the header.
                            Path path = Paths.get(csvFile.getPath());
                            long sizeInBytes = Files.size(path);
                            long sizeInMb = sizeInBytes / (1024 * 1024);
                            if (sizeInMb >= exportMaxFileSize) {
                                outIndex++;
                                String outIndexFormat = String.format("%09d", outIndex);
                                csvFile.manualClose();
                                csvFile = new DiskFile(
                                        String.format("%s/%s.%s.csv", outFolder, outFileName, outIndexFormat));
                                if (csvFile.exists()) {
                                    csvFile.delete();
                                }
                                csvFile.manualOpen(true);
                                csvFile.manualWrite(header.toString());
                            }
                            csvFile.manualWrite(cells.toString());
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }

            @Override
            public void execute(Integer index, Object o) {
            }

            // Closes the current part. When no row arrived, it writes an empty part 0 with no
            // header, so an empty result still leaves a file. The row count and elapsed time are
            // printed when ShowTaskLog is on, and completedRun then runs even if closing failed.
            @Override
            public void completed(Integer size) {
                try {
                    String outIndexFormat = String.format("%09d", 0);
                    if (csvFile != null) {
                        csvFile.manualClose();
                    }
                    if (csvFile == null) {
                        csvFile = new DiskFile(String.format("%s/%s.%s.csv", outFolder, outFileName, outIndexFormat));
                        csvFile.write("", false);
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
                if (showTaskLog) {
                    long timeCostMs = (new Date().getTime() - beginTime.getTime());
                    System.out.println(
                            String.format("Table %s %s rows exported (%sms)", outFileName, size, timeCostMs));
                }
                if (completedRun != null) {
                    completedRun.run();
                }
            }

            // Closes the open part, if any, and runs terminatedRun; completedRun is not run on
            // this path.
            @Override
            public void terminated() {
                if (csvFile != null) {
                    try {
                        csvFile.manualClose();
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }
                if (terminatedRun != null) {
                    terminatedRun.run();
                }
            }
        };
    }

    /**
     * Renders a value for the console table: formatObjectValue without encryption or CSV escaping,
     * cut to ColumnCut, then right-aligned in ColumnWidth, so width 10 turns abc into seven spaces
     * followed by abc. A byte array or LOB is written as a file under <jar folder>/tmp and shown
     * by its object_ name.
     */
    public String format(Object objValue) {
        String format = "%" + consoleVariables.getInteger("ColumnWidth", DEFAULT_ColumnWidth) + "s";
        String value = formatObjectValue(false, false, objValue, String.format("%s/tmp", getJarPath()));
        return String.format(format, columnCut(value));
    }

    /**
     * CSV form of a value, with no encryption and with LOB files under <jar folder>/tmp.
     * setIntoValue uses it, so the intoValue of a string is its escaped single-line text.
     */
    public String formatForExport(Object objValue) {
        return formatObjectValue(false, true, objValue, String.format("%s/tmp", getJarPath()));
    }

    /**
     * Export form: encrypted when JdbcCipherAesKey is set, with LOB files in the table's _objects
     * folder.
     */
    public String formatForExport(String tableObjectFolder, Object objValue) {
        String _aesKey = consoleVariables.getString("JdbcCipherAesKey");
        boolean useEncrypt = !CommonTools.isBlank(_aesKey);
        return formatObjectValue(useEncrypt, true, objValue, tableObjectFolder);
    }

    /**
     * The instanceof order matters: Timestamp, java.sql.Date and Time are subclasses of
     * java.util.Date and must be tested before it to keep their own formats. null becomes NULL,
     * Boolean becomes 1 or 0, and numbers become their toString. A byte array, Clob or Blob is
     * saved by DataObject under tableObjectFolder as object_ plus an id from
     * CommonTools.generateId(32), and the cell holds only that name.
     */
    public String formatObjectValue(boolean useEncrypt, boolean single, Object objValue, String tableObjectFolder) {
        // New formatters are built on each call from the current variables, so no SimpleDateFormat
        // instance is shared between calls.
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat(consoleVariables.getString("DateTimeFormat"));
        SimpleDateFormat dateFormat = new SimpleDateFormat(consoleVariables.getString("DateFormat"));
        SimpleDateFormat timeFormat = new SimpleDateFormat(consoleVariables.getString("TimeFormat"));
        String _aesKey = consoleVariables.getString("JdbcCipherAesKey");
        String value = null;
        if (objValue == null) {
            value = "NULL";
        } else if (objValue instanceof byte[]) {
            try {
                String mappingName = String.format("object_%s", CommonTools.generateId(32));
                byte[] by = (byte[]) objValue;
                String objPath = String.format("%s/%s", tableObjectFolder, mappingName);
                DataObject dob = new DataObject(_aesKey, objPath);
                dob.setObject(by);
                value = mappingName;
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                return null;
            }
        } else if (objValue instanceof Clob) {
            try {
                String mappingName = String.format("object_%s", CommonTools.generateId(32));
                byte[] by = toByteArray((Clob) objValue);
                String objPath = String.format("%s/%s", tableObjectFolder, mappingName);
                DataObject dob = new DataObject(_aesKey, objPath);
                dob.setObject(by);
                value = mappingName;
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                return null;
            }
        } else if (objValue instanceof Blob) {
            try {
                String mappingName = String.format("object_%s", CommonTools.generateId(32));
                byte[] by = toByteArray((Blob) objValue);
                String objPath = String.format("%s/%s", tableObjectFolder, mappingName);
                DataObject dob = new DataObject(_aesKey, objPath);
                dob.setObject(by);
                value = mappingName;
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                return null;
            }
        } else if (objValue instanceof Timestamp) {
            value = dateTimeFormat.format((Timestamp) objValue);
        } else if (objValue instanceof java.sql.Date) {
            value = dateFormat.format((java.sql.Date) objValue);
        } else if (objValue instanceof Time) {
            value = timeFormat.format((Time) objValue);
        } else if (objValue instanceof java.util.Date) {
            value = dateTimeFormat.format((java.util.Date) objValue);
        } else if (objValue instanceof Boolean) {
            value = objValue.equals(true) ? "1" : "0";
        } else if (objValue instanceof String) {
            if (single) {
                value = toSingle((String) objValue);
            } else {
                value = (String) objValue;
            }
        } else {
            value = "" + objValue;
        }
        // With encryption, the final text, NULL included, is AES-encrypted and Base64-encoded;
        // conver decrypts it before testing for NULL. Any failure along the way returns null.
        if (!useEncrypt) {
            return value;
        }
        byte[] encData;
        try {
            encData = CipherTools.AESEncrypt(_aesKey, value.getBytes(BaseFile.CHARSET));
            return new String(Base64Tools.encode(encData));
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * Reads the whole stream into memory; on failure it logs the error and returns null.
     */
    public byte[] toByteArray(Blob blobValue) {
        try {
            return blobValue.getBinaryStream().readAllBytes();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Sizes the buffer from the Clob length cast to int, and loops because a Reader may return
     * fewer characters than asked: for length 5000 read as 4096 and then 904, offset reaches 5000
     * and the loop stops. Math.max keeps the -1 end-of-stream result from reducing offset, and
     * only the characters actually read are encoded in BaseFile.CHARSET.
     */
    public byte[] toByteArray(Clob clobValue) {
        try {
            int length = (int) clobValue.length();
            char[] array = new char[length];
            Reader in = clobValue.getCharacterStream();
            int offset = 0, n;
            do {
                n = in.read(array, offset, length - offset);
                offset += Math.max(n, 0);
            } while (n != -1 && offset < length);

            return new String(array, 0, offset).getBytes(BaseFile.CHARSET);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * A null becomes NULL. A positive ColumnCut truncates longer text (ColumnCut 5 turns abcdefgh
     * into abcde); 0 or a negative value keeps the full text.
     */
    public String columnCut(String strValue) {
        if (strValue == null) {
            strValue = "NULL";
        }
        Integer columnCut = consoleVariables.getInteger("ColumnCut", DEFAULT_ColumnCut);
        if (columnCut > 0 && strValue.length() > columnCut) {
            strValue = strValue.substring(0, columnCut);
        }
        return strValue;
    }

    /**
     * Escapes the text to one CSV line through escapeCsv; null stays null.
     */
    public String toSingle(String text) {
        if (text == null) {
            return null;
        }
        return escapeCsv(text);
    }

    public void clear() {
        clear(true);
    }

    /**
     * Clears the terminal by running cls through cmd on Windows, or clear elsewhere, with
     * inherited I/O so the command writes to this console's terminal, and waits for it to finish.
     * If starting it fails, the ANSI home-and-erase sequence is printed instead. With
     * enableSystemOut false, nothing happens.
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
                log.error(e.getMessage(), e);
                System.out.print("\033[H\033[2J");
                System.out.flush();
            }
        }
    }

    /**
     * The public forms of open, close, commit, rollback and abort print their messages, and log
     * and print SQL errors instead of throwing them.
     */
    public boolean open() {
        return open(true);
    }

    public void close() {
        try {
            close(true);
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            System.out.println(error(e));
        }
    }

    public void commit() {
        try {
            commit(true);
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            System.out.println(error(e));
        }
    }

    public void rollback() {
        try {
            rollback(true);
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            System.out.println(error(e));
        }
    }

    public void abort() {
        try {
            abort(true);
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            System.out.println(error(e));
        }
    }

    /**
     * Aborts the connection through the executor and drops it, so the next open creates a new one.
     */
    private void abort(Boolean enableSystemOut) throws SQLException {
        if (cacheDriverExecutor == null) {
            if (enableSystemOut) {
                System.out.println("ERROR: Connection is null");
            }
        } else {
            cacheDriverExecutor.abort();
            cacheDriverExecutor = null;
            if (enableSystemOut) {
                System.out.println("Aborted connection");
            }
        }
    }

    /**
     * Rollback and commit keep the executor, so later statements reuse the same connection.
     */
    private void rollback(Boolean enableSystemOut) throws SQLException {
        if (cacheDriverExecutor == null) {
            if (enableSystemOut) {
                System.out.println("ERROR: Failed rollback, connection is null.");
            }
        } else {
            cacheDriverExecutor.rollback();
            if (enableSystemOut) {
                System.out.println("Rollback completed");
            }
        }
    }

    private void commit(Boolean enableSystemOut) throws SQLException {
        if (cacheDriverExecutor == null) {
            if (enableSystemOut) {
                System.out.println("ERROR: Failed commit, connection is null.");
            }
        } else {
            cacheDriverExecutor.commit();
            if (enableSystemOut) {
                System.out.println("Commit completed");
            }
        }
    }

    /**
     * Closes and drops the executor; after this, EXIT in JDBC mode finds no connection and stops
     * the JVM.
     */
    private void close(Boolean enableSystemOut) throws SQLException {
        if (cacheDriverExecutor == null) {
            if (enableSystemOut) {
                System.out.println("ERROR: Connection is null");
            }
        } else {
            cacheDriverExecutor.close();
            cacheDriverExecutor = null;
            if (enableSystemOut) {
                System.out.println("Closed connection");
            }
        }
    }

    /**
     * Reuses an executor that is still open. Otherwise it builds the shared data source if needed,
     * takes a connection, applies the AutoCommit variable and wraps the connection in a new
     * executor. On failure the message is printed even when output is off, Disconnected is printed
     * only when output is on, the field keeps its old value, and false is returned.
     */
    private boolean open(Boolean enableSystemOut) {
        if (cacheDriverExecutor != null && !cacheDriverExecutor.isClosed()) {
            return true;
        }
        firstOpen = false;
        try {
            // datasource is static, so a data source built or set by another console is reused
            // here.
            if (datasource == null) {
                datasource = getDataSource();
            }
            Connection connection = datasource.getConnection();
            connection.setAutoCommit(consoleVariables.getBoolean("AutoCommit", DEFAULT_AutoCommit));
            cacheDriverExecutor = new CacheDriverExecutor(connection);
            if (enableSystemOut) {
                System.out.println(String.format("Connected (AutoCommit=%s)", "" + connection.getAutoCommit()));
            }
            return true;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            System.out.println(e.getMessage());
            if (enableSystemOut) {
                System.out.println("Disconnected");
            }
        }
        return false;
    }

    /**
     * Runs a whole file in the current mode: script mode evaluates it with the engine, while JDBC
     * and CMD modes split it into statements. In ghost mode, or with no mode set, it returns null
     * without reading the file.
     */
    public Object executeBatch(String batchFile) throws Exception {
        if (isUseScriptEnv()) {
            return eval(batchFile);
        } else if (isUseJdbcEnv()) {
            return executeJdbcBatch(batchFile);
        } else if (isUseCmdEnv()) {
            return executeCmdBatch(batchFile);
        } else {
            return null;
        }
    }

    /**
     * Returns an error text when the file is missing, null after running every statement, or the
     * message of an exception raised outside the per-statement calls. A statement that fails
     * inside executeViaCmd is reported by that call, and the batch continues.
     */
    protected String executeCmdBatch(String _batchFile) throws Exception {
        try {
            File batchFile = new File(_batchFile);
            if (!batchFile.exists()) {
                return String.format("ERROR: Batch file not found '%s'", batchFile);
            }
            String commandLines = decryptScript(batchFile);
            if (!CommonTools.isBlank(commandLines)) {
                String command = null;
                String commandEnd = consoleVariables.getString("CommandEnd", ";");
                // Statements are split where CommandEnd is followed by optional whitespace and a
                // newline. Comment lines ('#' in cmd batches, '--' in JDBC batches) are dropped from
                // each statement, so the statement after a comment still runs.
                List<String> commandList = Arrays.asList(commandLines.split(commandEnd + "[^\\S]*" + "\n"));
                Iterator<String> iterator = commandList.iterator();
                // row counts every split piece, blank ones included, so the printed numbers follow
                // the file's statement order. With CommandEnd set to / the text dir /, newline, ls
                // /, newline splits into dir and ls. The whitespace class also absorbs a carriage
                // return before the newline.
                for (int row = 0; iterator.hasNext(); row++) {
                    String cl = iterator.next();
                    if (CommonTools.isBlank(cl)) {
                        continue;
                    }
                    // Only whole lines starting with # are removed, so a # later in a line stays
                    // part of the command.
                    command = cl.replaceAll("(?m)^\\s*#.*$", "").trim();
                    if (CommonTools.isBlank(command)) {
                        continue;
                    }
                    System.out.println(String.format("%s) %s", row, command));
                    executeViaCmd(true, command);
                }
            }

            return null;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return e.getMessage();
        }
    }

    /**
     * Same flow as executeCmdBatch, with -- comment lines and executeViaJdbc. A last statement not
     * followed by a newline keeps its CommandEnd, which executeViaJdbc then strips.
     */
    protected String executeJdbcBatch(String _batchFile) throws Exception {
        try {
            File batchFile = new File(_batchFile);
            if (!batchFile.exists()) {
                return String.format("ERROR: Batch file not found '%s'", batchFile);
            }
            String commandLines = decryptScript(batchFile);
            if (!CommonTools.isBlank(commandLines)) {
                String command = null;
                String commandEnd = consoleVariables.getString("CommandEnd", ";");
                List<String> commandList = Arrays.asList(commandLines.split(commandEnd + "[^\\S]*" + "\n"));
                Iterator<String> iterator = commandList.iterator();
                for (int row = 0; iterator.hasNext(); row++) {
                    String cl = iterator.next();
                    if (CommonTools.isBlank(cl)) {
                        continue;
                    }
                    command = cl.replaceAll("(?m)^\\s*--.*$", "").trim();
                    if (CommonTools.isBlank(command)) {
                        continue;
                    }
                    System.out.println(String.format("%s) %s", row, command));
                    executeViaJdbc(true, command);
                }
            }

            return null;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return e.getMessage();
        }
    }

    /**
     * Delegates to the context. jsPlusContext must already exist: executeViaScript makes sure of
     * that, and direct callers must do the same.
     */
    public Object evalScript(String script) throws Exception {
        return jsPlusContext.evalScript(script);
    }

    public boolean executeViaGhost(String commands) {
        return executeViaGhost(true, commands);
    }

    /**
     * Handles one command in ghost mode. It strips trailing CommandEnd characters, ignores a
     * command ending in CommandCancel and records history. It then tries the built-in keywords,
     * Console assignments and Console function calls before submitting the rest to the ghost
     * console. There is no CMD or GHOST keyword in this mode. It returns false only for a blank
     * command or an exception; a failed Console function prints its error and still returns true.
     */
    public boolean executeViaGhost(boolean enableSystemOut, String commands) {
        String commandEnd = consoleVariables.getString("CommandEnd", ";");
        // Removes one or more trailing CommandEnd characters and the spaces after them: with ;,
        // the text select 1;; followed by spaces becomes select 1.
        String executeCommand = commands.toString().replaceFirst("(" + commandEnd + ")" + "{1,}[ ]*$", "").trim();

        if (executeCommand.trim().equals("")) {
            System.out.println("ERROR: Invalid blank command");
            return false;
        }
        Boolean writeHistory = consoleVariables.getBoolean("WriteHistory", DEFAULT_WriteHistory);
        String commandHistory = consoleVariables.getString("CommandHistory", "#");
        // A command that ends in CommandCancel, such as drop table t! with the default !, returns
        // true without running or being recorded.
        boolean isCancel = isCommandCancel(executeCommand);
        if (isCancel) {
            return true;
        }

        try {
            log.debug(executeCommand);
            // Commands starting with CommandHistory, such as #3, are not recorded. The finally
            // block adds the line break that ends each recorded entry, after any <INVALID marker.
            if (writeHistory && executeCommand.indexOf(commandHistory) != 0 && !CommonTools.isBlank(executeCommand)) {
                addHistory(executeCommand.trim());
            }
            // EXIT stops the JVM only when the connection is missing or closed; with an open
            // connection it prints an error and the console stays up.
            if (executeCommand.toUpperCase().equals("EXIT")) {
                if (cacheDriverExecutor != null) {
                    if (cacheDriverExecutor.isClosed()) {
                        System.exit(0);// Kill System
                        return true;
                    } else {
                        System.out.println("ERROR: The connection is in use, please close the connection first.");
                    }
                }
                if (cacheDriverExecutor == null) {
                    System.exit(0);// Kill System
                }
                return true;
            } else if (executeCommand.indexOf(commandHistory) == 0) {
                String hiscmd = executeCommand.replaceFirst("^" + commandHistory, "");
                showHistory(hiscmd);
            } else if (executeCommand.toUpperCase().equals("CLEAR")) {
                clear(true);
            } else if (executeCommand.toUpperCase().equals("JDBC")) {
                setUseJdbcEnv();
                consoleVariables.putAndReturnSlef("CommandEnd", ";");
                consoleVariables.putAndReturnSlef("Name", "jdbc");
                System.out.println("Changed CommandEnd to ';'");
            } else if (executeCommand.toUpperCase().equals("SCRIPT")) {
                setUseScriptEnv();
                consoleVariables.putAndReturnSlef("CommandEnd", "/");
                set("Name", this.displayEngineName);
                System.out.println("Changed CommandEnd to '/'");
            } else if (executeCommand.matches("^(Console\\.)[A-Za-z0-9_]+[ ]*\\=.*$")) {
                String[] keyValue = executeCommand.split("=", 2);
                if (keyValue.length == 2) {
                    String key = keyValue[0].trim().replaceFirst("^Console\\.", "");
                    String value = keyValue[1].trim();
                    consoleVariables.putAndReturnSlef(key, value);
                    if (enableSystemOut) {
                        System.out.println(String.format("Successfully Console.%s=%s", key, value));
                    }
                } else {
                    if (enableSystemOut) {
                        System.out.println("ERROR: Invalid console variable");
                    }
                }
            } else if (executeCommand.matches("^(Console\\.)([A-Za-z0-9_]+)[ ]*\\((.*)\\)[ ]*$")) {
                Pattern pattern = Pattern.compile("^(Console\\.)([A-Za-z0-9_]+)[ ]*\\((.*)\\)[ ]*$");
                Matcher matcher = pattern.matcher(executeCommand);
                if (matcher.find()) {
                    String fun = matcher.group(2);
                    String paramsStr = matcher.group(3).trim();
                    List<String> params = new ArrayList<String>();
                    if (!CommonTools.isBlank(paramsStr)) {
                        params = Arrays.asList(paramsStr.split(","));
                    }
                    try {
                        Method method = CmdConsole.class.getMethod(fun, List.class);
                        Object msg = method.invoke(this, params);
                        if (enableSystemOut) {
                            if (msg != null) {
                                System.out.println(msg.toString());
                            }
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                        if (enableSystemOut) {
                            System.out.println(String.format("ERROR: Invalid method '%s'", fun));
                            System.out.println(error(e));
                        }
                    }
                }
            } else {
                // The ghost console is created, and detect called, on the first command only.
                // GhostName is read at that moment, so changing it later does not affect this
                // console.
                if (ghostConsole == null) {
                    ghostConsole = new GhostConsole(this, consoleVariables.getString("GhostName", "DefaultGhost"));
                    ghostConsole.detect();
                }
                ghostConsole.submit(executeCommand);
            }
        } catch (Exception e) {
            // Errors are printed, logged, and marked in history with <INVALID after the recorded
            // command.
            System.out.println(error(e));
            log.info(executeCommand);
            log.error(e.getMessage(), e);
            if (writeHistory && executeCommand.indexOf(commandHistory) != 0) {
                addHistory(" <INVALID");
            }
            return false;
        } finally {
            if (writeHistory && executeCommand.indexOf(commandHistory) != 0) {
                addHistory(System.lineSeparator());
            }
        }
        return true;
    }

    public boolean executeViaCmd(boolean enableSystemOut, String commands) {
        return executeViaCmd(enableSystemOut, commands, null, null);
    }

    /**
     * Shell-mode counterpart of executeViaGhost, with the same order of checks plus a GHOST
     * keyword. Other commands go to CmdConsole.submit, and the two Runnables are passed to it
     * unchanged.
     */
    public boolean executeViaCmd(boolean enableSystemOut, String commands, Runnable successfullyRun, Runnable failedRun) {
        String commandEnd = consoleVariables.getString("CommandEnd", ";");
        String executeCommand = commands.toString().replaceFirst("(" + commandEnd + ")" + "{1,}[ ]*$", "").trim();

        if (executeCommand.trim().equals("")) {
            System.out.println("ERROR: Invalid blank command");
            return false;
        }
        Boolean writeHistory = consoleVariables.getBoolean("WriteHistory", DEFAULT_WriteHistory);
        String commandHistory = consoleVariables.getString("CommandHistory", "#");
        boolean isCancel = isCommandCancel(executeCommand);
        if (isCancel) {
            return true;
        }

        try {
            log.debug(executeCommand);
            if (writeHistory && executeCommand.indexOf(commandHistory) != 0 && !CommonTools.isBlank(executeCommand)) {
                addHistory(executeCommand.trim());
            }
            if (executeCommand.toUpperCase().equals("EXIT")) {
                if (cacheDriverExecutor != null) {
                    if (cacheDriverExecutor.isClosed()) {
                        System.exit(0);// Kill System
                        return true;
                    } else {
                        System.out.println("ERROR: The connection is in use, please close the connection first.");
                    }
                }
                if (cacheDriverExecutor == null) {
                    System.exit(0);// Kill System
                }
                return true;
            } else if (executeCommand.indexOf(commandHistory) == 0) {
                String hiscmd = executeCommand.replaceFirst("^" + commandHistory, "");
                showHistory(hiscmd);
            } else if (executeCommand.toUpperCase().equals("CLEAR")) {
                clear(true);
            } else if (executeCommand.toUpperCase().equals("JDBC")) {
                setUseJdbcEnv();
                consoleVariables.putAndReturnSlef("CommandEnd", ";");
                consoleVariables.putAndReturnSlef("Name", "jdbc");
                if (enableSystemOut) {
                    System.out.println("Changed CommandEnd to ';'");
                }
            } else if (executeCommand.toUpperCase().equals("SCRIPT")) {
                setUseScriptEnv();
                consoleVariables.putAndReturnSlef("CommandEnd", "/");
                set("Name", this.displayEngineName);
                if (enableSystemOut) {
                    System.out.println("Changed CommandEnd to '/'");
                }
            } else if (executeCommand.toUpperCase().equals("GHOST")) {
                setUseGhostEnv();
                consoleVariables.putAndReturnSlef("CommandEnd", "/");
                set("Name", "ghost");
                if (enableSystemOut) {
                    System.out.println("Changed CommandEnd to '/'");
                }
            } else if (executeCommand.matches("^(Console\\.)[A-Za-z0-9_]+[ ]*\\=.*$")) {
                String[] keyValue = executeCommand.split("=", 2);
                if (keyValue.length == 2) {
                    String key = keyValue[0].trim().replaceFirst("^Console\\.", "");
                    String value = keyValue[1].trim();
                    consoleVariables.putAndReturnSlef(key, value);
                    if (enableSystemOut) {
                        System.out.println(String.format("Successfully Console.%s=%s", key, value));
                    }
                } else {
                    if (enableSystemOut) {
                        System.out.println("ERROR: Invalid console variable");
                    }
                }
            } else if (executeCommand.matches("^(Console\\.)([A-Za-z0-9_]+)[ ]*\\((.*)\\)[ ]*$")) {
                Pattern pattern = Pattern.compile("^(Console\\.)([A-Za-z0-9_]+)[ ]*\\((.*)\\)[ ]*$");
                Matcher matcher = pattern.matcher(executeCommand);
                if (matcher.find()) {
                    String fun = matcher.group(2);
                    String paramsStr = matcher.group(3).trim();
                    List<String> params = new ArrayList<String>();
                    if (!CommonTools.isBlank(paramsStr)) {
                        params = Arrays.asList(paramsStr.split(","));
                    }
                    try {
                        Method method = CmdConsole.class.getMethod(fun, List.class);
                        Object msg = method.invoke(this, params);
                        if (enableSystemOut) {
                            if (msg != null) {
                                System.out.println(msg.toString());
                            }
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                        if (enableSystemOut) {
                            System.out.println(String.format("ERROR: Invalid method '%s'", fun));
                            System.out.println(error(e));
                        }
                    }
                }
            } else {
                if (cmdConsole == null) {
                    cmdConsole = new CmdConsole(enableSystemOut);
                }
                Process process = cmdConsole.submit(executeCommand, successfullyRun, failedRun);
                // submit may return null, in which case no PID line is printed.
                if (process != null) {
                    System.out.println(String.format("Current PID '%s'.", process.pid()));
                }
            }
        } catch (Exception e) {
            System.out.println(error(e));
            log.error(executeCommand);
            log.error(e.getMessage(), e);
            if (writeHistory && executeCommand.indexOf(commandHistory) != 0) {
                addHistory(" <INVALID");
            }
            return false;
        } finally {
            if (writeHistory && executeCommand.indexOf(commandHistory) != 0) {
                addHistory(System.lineSeparator());
            }
        }
        return true;
    }

    /**
     * Script-mode handler. After the same stripping, cancel and history steps, it recognizes EXIT,
     * history, CLEAR, JDBC, CMD and GHOST, and evaluates everything else as script text.
     * Console.name=value lines are not special here; they reach the engine, where Console is bound
     * to this object. The engine is created on the first evaluated command if none exists.
     */
    public boolean executeViaScript(String commands) {
        String commandEnd = consoleVariables.getString("CommandEnd", ";");
        String executeCommand = commands.toString().replaceFirst("(" + commandEnd + ")" + "{1,}[ ]*$", "").trim();

        if (executeCommand.trim().equals("")) {
            System.out.println("ERROR: Invalid blank command");
            return false;
        }
        Boolean writeHistory = consoleVariables.getBoolean("WriteHistory", DEFAULT_WriteHistory);
        String commandHistory = consoleVariables.getString("CommandHistory", "#");
        boolean isCancel = isCommandCancel(executeCommand);
        if (isCancel) {
            return true;
        }

        try {
            log.debug(executeCommand);
            if (writeHistory && executeCommand.indexOf(commandHistory) != 0 && !CommonTools.isBlank(executeCommand)) {
                addHistory(executeCommand.trim());
            }
            if (executeCommand.toUpperCase().equals("EXIT")) {
                if (cacheDriverExecutor != null) {
                    if (cacheDriverExecutor.isClosed()) {
                        System.exit(0);// Kill System
                        return true;
                    } else {
                        System.out.println("ERROR: The connection is in use, please close the connection first.");
                    }
                }
                if (cacheDriverExecutor == null) {
                    System.exit(0);// Kill System
                }
                return true;
            } else if (executeCommand.indexOf(commandHistory) == 0) {
                String hiscmd = executeCommand.replaceFirst("^" + commandHistory, "");
                showHistory(hiscmd);
            } else if (executeCommand.toUpperCase().equals("CLEAR")) {
                clear(true);
            } else if (executeCommand.toUpperCase().equals("JDBC")) {
                setUseJdbcEnv();
                consoleVariables.putAndReturnSlef("CommandEnd", ";");
                consoleVariables.putAndReturnSlef("Name", "jdbc");
                System.out.println("Changed CommandEnd to ';'");
            } else if (executeCommand.toUpperCase().equals("CMD")) {
                setUseCmdEnv();
                consoleVariables.putAndReturnSlef("CommandEnd", "/");
                consoleVariables.putAndReturnSlef("Name", "cmd");
                System.out.println("Changed CommandEnd to '/'");
            } else if (executeCommand.toUpperCase().equals("GHOST")) {
                setUseGhostEnv();
                consoleVariables.putAndReturnSlef("CommandEnd", "/");
                consoleVariables.putAndReturnSlef("Name", "ghost");
                System.out.println("Changed CommandEnd to '/'");
            } else {
                if (this.jsPlusContext == null) {
                    initScriptEngineManager();
                }
                // The result of the evaluation is discarded. Only thrown exceptions show up, as an
                // ERROR line and an <INVALID history mark.
                evalScript(executeCommand);
            }
        } catch (Exception e) {
            System.out.println(error(e));
            log.debug(executeCommand);
            log.error(e.getMessage(), e);
            if (writeHistory && executeCommand.indexOf(commandHistory) != 0) {
                addHistory(" <INVALID");
            }
            return false;
        } finally {
            if (writeHistory && executeCommand.indexOf(commandHistory) != 0) {
                addHistory(System.lineSeparator());
            }
        }
        return true;
    }

    /**
     * Routes one command by the mode flags. Ghost mode is not routed here and returns false, the
     * same as having no mode.
     */
    public boolean execute(String commands) {
        if (isUseScriptEnv()) {
            return executeViaScript(commands);
        } else if (isUseJdbcEnv()) {
            return executeViaJdbc(commands);
        } else if (isUseCmdEnv()) {
            return executeViaCmd(commands);
        } else {
            return false;
        }
    }

    public boolean executeViaJdbc(String commands) {
        return executeViaJdbc(true, commands);
    }

    public boolean executeViaCmd(String commands) {
        return executeViaCmd(true, commands);
    }

    /**
     * Unboxes the flag, so a null Boolean throws NullPointerException.
     */
    public boolean executeViaCmd(Boolean enableSystemOut, String commands, Runnable successfullyRun, Runnable failedRun) {
        return executeViaCmd(enableSystemOut.booleanValue(), commands, successfullyRun, failedRun);
    }

    /**
     * JDBC-mode handler. The cancel check comes before history, so cancelled commands are never
     * recorded, and history is written only when output is on, so tasks run with ShowTaskLog off
     * leave no history. After the keywords and the Console assignments and calls, the remaining
     * text is SQL, run on a connection opened on demand.
     */
    public boolean executeViaJdbc(Boolean enableSystemOut, String commands) {
        String commandEnd = consoleVariables.getString("CommandEnd", ";");
        String executeCommand = commands.toString().replaceFirst("(" + commandEnd + ")" + "{1,}[ ]*$", "").trim();

        if (executeCommand.trim().equals("")) {
            System.out.println("ERROR: Invalid blank command");
            return false;
        }
        boolean isCancel = isCommandCancel(executeCommand);
        if (isCancel) {
            return true;
        }
        Boolean writeHistory = consoleVariables.getBoolean("WriteHistory", DEFAULT_WriteHistory);
        String commandHistory = consoleVariables.getString("CommandHistory", "#");
        try {
            log.info(executeCommand);
            if (writeHistory && enableSystemOut && executeCommand.indexOf(commandHistory) != 0
                    && !CommonTools.isBlank(executeCommand)) {
                addHistory(executeCommand.trim());
            }
            if (executeCommand.toUpperCase().equals("EXIT")) {
                // In this mode a closed but non-null executor neither exits nor prints. CLOSE sets
                // the executor to null, after which EXIT stops the JVM.
                if (cacheDriverExecutor != null && !cacheDriverExecutor.isClosed()) {
                    System.out.println("ERROR: The connection is in use, please close the connection first.");
                }
                if (cacheDriverExecutor == null) {
                    System.exit(0);// Kill System
                }
                return true;
            } else if (executeCommand.toUpperCase().equals("SCRIPT")) {
                setUseScriptEnv();
                consoleVariables.putAndReturnSlef("CommandEnd", "/");
                if (enableSystemOut) {
                    System.out.println("Changed CommandEnd to '/'");
                }
                set("Name", this.displayEngineName);
            } else if (executeCommand.toUpperCase().equals("CMD")) {
                setUseCmdEnv();
                consoleVariables.putAndReturnSlef("CommandEnd", "/");
                if (enableSystemOut) {
                    System.out.println("Changed CommandEnd to '/'");
                }
                set("Name", "cmd");
            } else if (executeCommand.toUpperCase().equals("GHOST")) {
                setUseGhostEnv();
                consoleVariables.putAndReturnSlef("CommandEnd", "/");
                set("Name", "ghost");
                if (enableSystemOut) {
                    System.out.println("Changed CommandEnd to '/'");
                }
            } else if (executeCommand.indexOf(commandHistory) == 0) {
                String hiscmd = executeCommand.replaceFirst("^" + commandHistory, "");
                showHistory(hiscmd);
            } else if (executeCommand.toUpperCase().equals("CLEAR")) {
                clear(enableSystemOut);
            } else if (executeCommand.toUpperCase().equals("COMMIT")) {
                commit(enableSystemOut);
            } else if (executeCommand.toUpperCase().equals("ROLLBACK")) {
                rollback(enableSystemOut);
            } else if (executeCommand.toUpperCase().equals("CLOSE")) {
                close(enableSystemOut);
            } else if (executeCommand.toUpperCase().equals("ABORT")) {
                abort(enableSystemOut);
            } else if (executeCommand.toUpperCase().equals("OPEN")) {
                open(enableSystemOut);
            } else if (executeCommand.matches("^(Console\\.)[A-Za-z0-9_]+[ ]*\\=.*$")) {
                String[] keyValue = executeCommand.split("=", 2);
                if (keyValue.length == 2) {
                    String key = keyValue[0].trim().replaceFirst("^Console\\.", "");
                    String value = keyValue[1].trim();
                    consoleVariables.putAndReturnSlef(key, value);
                    if (enableSystemOut) {
                        System.out.println(String.format("Successfully Console.%s=%s", key, value));
                    }
                } else {
                    if (enableSystemOut) {
                        System.out.println("ERROR: Invalid console variable");
                    }
                }
            } else if (executeCommand.matches("^(Console\\.)([A-Za-z0-9_]+)[ ]*\\((.*)\\)[ ]*$")) {
                // Console calls connect first, then reach the public List-taking methods looked up
                // on JdbcConsole.
                open(enableSystemOut);
                Pattern pattern = Pattern.compile("^(Console\\.)([A-Za-z0-9_]+)[ ]*\\((.*)\\)[ ]*$");
                Matcher matcher = pattern.matcher(executeCommand);
                if (matcher.find()) {
                    String fun = matcher.group(2);
                    String paramsStr = matcher.group(3).trim();
                    List<String> params = new ArrayList<String>();
                    if (!CommonTools.isBlank(paramsStr)) {
                        params = Arrays.asList(paramsStr.split(","));
                    }
                    try {
                        Method method = JdbcConsole.class.getMethod(fun, List.class);
                        Object msg = method.invoke(this, params);
                        if (enableSystemOut) {
                            if (msg != null) {
                                System.out.println(msg.toString());
                            }
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                        if (enableSystemOut) {
                            System.out.println(String.format("ERROR: Invalid method '%s'", fun));
                            System.out.println(error(e));
                        }
                    }
                }
            } else {
                try {
                    Integer queryCursorStart = consoleVariables.getInteger("QueryCursorStart",
                            DEFAULT_QueryCursorStart);
                    Integer queryMaxRows = consoleVariables.getInteger("QueryMaxRows", DEFAULT_QueryMaxRows);

                    // The keyword must be followed by a space, and the upper-cased text must match
                    // as a single line, since . does not cross line breaks. A statement spread
                    // over several lines, or SELECT followed by a tab, runs through execute below
                    // and prints a row count.
                    if (executeCommand.toUpperCase().matches("^(SELECT|SHOW|DESC|EXPLAIN|VALUES)[ ]{1,}.*$")) {
                        open(enableSystemOut);
                        // Every kind of statement is remembered as lastSelectCommand, so a later
                        // exportTo reruns whatever ran last.
                        lastSelectCommand = executeCommand;
                        CacheArray cacheArray = new CacheArray();
                        cacheArray.filter(getCacheArrayFilter(enableSystemOut));
                        cacheDriverExecutor.find(queryCursorStart, queryMaxRows, executeCommand, cacheArray);
                    } else if (executeCommand.toUpperCase().matches("^(CALL)[ ]{1,}.*$")) {
                        open(enableSystemOut);
                        lastSelectCommand = executeCommand;
                        // CallStoredProcedureFun picks the call style. callAndReturnList prints
                        // result rows like a query, while callAndReturnRows and
                        // callAndReturnBoolean print and store their single result. Any other
                        // value runs nothing.
                        String callStoredProcedureFun = consoleVariables.getString("CallStoredProcedureFun",
                                "callAndReturnBoolean");
                        if (callStoredProcedureFun.equals("callAndReturnList")) {
                            CacheArray cacheArray = new CacheArray();
                            cacheArray.filter(getCacheArrayFilter(enableSystemOut));
                            cacheDriverExecutor.callAndReturnList(queryCursorStart, queryMaxRows, executeCommand,
                                    cacheArray);
                        }
                        if (callStoredProcedureFun.equals("callAndReturnRows")) {
                            int callRows = cacheDriverExecutor.callAndReturnRows(executeCommand);
                            setIntoValue(callRows);
                            if (enableSystemOut) {
                                System.out.println(callRows);
                            }
                        }
                        if (callStoredProcedureFun.equals("callAndReturnBoolean")) {
                            Boolean callBoolean = cacheDriverExecutor.callAndReturnBoolean(executeCommand);
                            setIntoValue(callBoolean);
                            if (enableSystemOut) {
                                System.out.println(callBoolean);
                            }
                        }
                    } else {
                        open(enableSystemOut);
                        lastSelectCommand = executeCommand;
                        Date beginTime = new Date();
                        // Other statements report the affected row count and the elapsed
                        // milliseconds, and the count becomes intoValue.
                        int rows = cacheDriverExecutor.execute(executeCommand);
                        long timeCostMs = (new Date().getTime() - beginTime.getTime());
                        setIntoValue(rows);
                        if (enableSystemOut) {
                            System.out.println(String.format("%s row executed (%sms)", rows, timeCostMs));
                        }
                    }
                } catch (Exception ee) {
                    // A failed statement resets intoValue through setIntoValue(null), so
                    // Console.into cannot pick up a value from an earlier command, then rethrows
                    // to the outer handler.
                    setIntoValue(null);
                    throw ee;
                }
            }
        } catch (Exception e) {
            System.out.println(error(e));
            log.info(executeCommand);
            log.error(e.getMessage(), e);
            if (writeHistory && enableSystemOut && executeCommand.indexOf(commandHistory) != 0) {
                addHistory(" <INVALID");
            }
            return false;
        } finally {
            if (writeHistory && enableSystemOut && executeCommand.indexOf(commandHistory) != 0) {
                addHistory(System.lineSeparator());
            }
        }
        return true;
    }

    /**
     * Printing filter for query results. On index 0 it takes the column order from the first row's
     * keys and, when output is on, waits 500 ms and prints a blank line before the header. Every
     * row is printed tab-separated through format, and the first cell of the first row becomes
     * intoValue. ColumnWidth is read once when the filter is built; the Show flags are read on
     * each call.
     */
    public CacheArrayFilter getCacheArrayFilter(Boolean enableSystemOut) {
        return new CacheArrayFilter(1L, 1L) {
            final Date beginTime = new Date();
            final List<String> columns = new ArrayList<String>();
            String format = "%" + consoleVariables.getInteger("ColumnWidth", DEFAULT_ColumnWidth) + "s";

            @Override
            public void execute(Integer index, Object o) {
                if (index == 0) {
                    StringBuffer header = new StringBuffer();
                    boolean showResultHeader = consoleVariables.getBoolean("ShowResultHeader",
                            DEFAULT_ShowResultHeader);
                    @SuppressWarnings("unchecked")
                    Map<String, Object> firstRow = (Map<String, Object>) o;
                    columns.addAll(firstRow.keySet());
                    int columnsSize = columns.size();
                    for (int i = 0; i < columnsSize; i++) {
                        header.append(String.format(format, columns.get(i)));
                        if (i < columnsSize - 1) {
                            header.append("\t");
                        }
                    }

                    if (enableSystemOut) {
                        try {
                            Thread.sleep(500);
                            System.out.println();
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                        }
                    }
                    if (enableSystemOut && showResultHeader) {
                        System.out.println(header);
                    }
                }
                // Rows are laid out by the first row's column list, so a key missing from a later
                // row prints as NULL and an extra key is not shown.
                if (index >= 0) {
                    int j = 0;
                    int columnsSize = columns.size();
                    String value = null;
                    StringBuffer body = new StringBuffer();
                    boolean showResultBody = consoleVariables.getBoolean("ShowResultBody", DEFAULT_ShowResultBody);
                    @SuppressWarnings("unchecked")
                    Map<String, Object> row = (Map<String, Object>) o;
                    for (j = 0; j < columnsSize; j++) {
                        String column = columns.get(j);
                        Object objValue = row.get(column);
                        value = format(objValue);
                        if (index == 0 && j == 0) {
                            setIntoValue(objValue);
                        }
                        body.append(value);
                        if (j < columnsSize - 1) {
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
                // The footer reports the row count passed in, the time since the filter was built
                // and the current QueryMaxRows limit.
                boolean showResultFooter = consoleVariables.getBoolean("ShowResultFooter", DEFAULT_ShowResultFooter);
                if (enableSystemOut && showResultFooter) {
                    long timeCostMs = (new Date().getTime() - beginTime.getTime());
                    String footer = String.format("%s rows selected (%sms)", size, timeCostMs);
                    System.out.println(System.lineSeparator());
                    System.out.println(footer);
                    Integer queryMaxRows = consoleVariables.getInteger("QueryMaxRows", DEFAULT_QueryMaxRows);
                    System.out.println(String.format("Current QueryMaxRows=%s", queryMaxRows));
                }
            }
        };
    }

    /**
     * Moves an existing history file for this process id aside as history_<pid>.log.BAK_ followed
     * by the current time. A new process that got the same id as an earlier one thus starts with
     * an empty history.
     */
    public void checkHistory() {
        try {
            long pid = ProcessHandle.current().pid();
            getJarPath();
            String historyLog = String.format("%s/history/history_%s.log", getJsPlusPath(), pid);
            File hisFile = new File(historyLog);
            if (hisFile.exists()) {
                SimpleDateFormat sf = new SimpleDateFormat("yyyy.MM.dd_HH:mm:ss.SSS");
                File backupFile = new File(historyLog + ".BAK_" + sf.format(new Date()));
                hisFile.renameTo(backupFile);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Appends the text as given, with no line break. The execute methods append the command, then
     * possibly <INVALID, then the line separator, so each history line holds one command.
     */
    public void addHistory(String command) {
        try {
            long pid = ProcessHandle.current().pid();
            getJarPath();
            String historyLog = String.format("%s/history/history_%s.log", getJsPlusPath(), pid);
            FileTools.write(new File(historyLog), command, true);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    public void showHistory(String hiscmd) {
        try {
            long pid = ProcessHandle.current().pid();
            int showLineNum = 0;
            if (!CommonTools.isBlank(hiscmd)) {
                showLineNum = Integer.parseInt(hiscmd.trim());
            }
            consoleVariables.getString("CommandHistory", "#");
            getJarPath();
            String historyLog = String.format("%s/history/history_%s.log", getJsPlusPath(), pid);
            if (!new File(historyLog).exists()) {
                System.out.println("No history log");
                return;
            }
            String hiscmdLines = FileTools.text(historyLog);

            // Splits on the platform line separator, the same one the execute methods append.
            List<String> lines = Arrays.asList(hiscmdLines.split(System.lineSeparator()));
            int size = lines.size();
            for (int i = 0; i < size; i++) {
                if (showLineNum == 0) {
                    String line = lines.get(i);
                    System.out.println(String.format("%s) %s", (i + 1), line));
                }
                if (showLineNum > 0 && i == showLineNum - 1) {
                    String line = lines.get(showLineNum - 1);
                    System.out.println(String.format("%s) %s", (i + 1), line));
                    return;
                }
                if (showLineNum < 0) {
                    int beginIndex = (size + showLineNum);
                    beginIndex = beginIndex < 0 ? 0 : beginIndex;
                    if (i >= beginIndex) {
                        String line = lines.get(i);
                        System.out.println(String.format("%s) %s", (i + 1), line));
                    }
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            System.out.println("ERROR: Invalid history command");
        }
    }

    /**
     * Formats a list of rows as a padded table string instead of printing it. Columns come from
     * the first row, cells go through format, and the header, body and footer appear according to
     * the ShowResult variables. An empty list gives an empty header and body and the footer 0 rows
     * selected.
     */
    public String toResultList(List<Map<String, Object>> list) {
        String format = "%" + consoleVariables.getInteger("ColumnWidth", DEFAULT_ColumnWidth) + "s";

        List<String> columns = null;
        int i = 0;
        int j = 0;
        StringBuffer body = new StringBuffer();
        StringBuffer header = new StringBuffer();
        int listSize = list.size();
        int columnsSize = 0;
        if (listSize > 0) {
            Map<String, Object> firstRow = list.get(0);
            columns = new ArrayList<String>(firstRow.keySet());
            columnsSize = columns.size();
            for (i = 0; i < columnsSize; i++) {
                header.append(String.format(format, columns.get(i)));
                if (i < columnsSize - 1) {
                    header.append("\t");
                }
            }
        }

        for (i = 0; i < listSize; i++) {
            Map<String, Object> row = list.get(i);
            for (j = 0; j < columnsSize; j++) {
                String column = columns.get(j);
                Object objValue = row.get(column);
                String value = format(objValue);
                body.append(value);
                if (j < columnsSize - 1) {
                    body.append("\t");
                }
            }
            if (i < listSize - 1) {
                body.append(System.lineSeparator());
            }

        }

        String footer = String.format("%s rows selected", listSize);

        boolean showResultHeader = consoleVariables.getBoolean("ShowResultHeader", DEFAULT_ShowResultHeader);
        boolean showResultBody = consoleVariables.getBoolean("ShowResultBody", DEFAULT_ShowResultBody);
        boolean showResultFooter = consoleVariables.getBoolean("ShowResultFooter", DEFAULT_ShowResultFooter);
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
     * True when the text ends with one or more CommandEnd strings followed only by spaces. With ;,
     * select 1; and select 1;; followed by spaces match; select 1 does not, and neither does a tab
     * after the ;.
     */
    public boolean isCommandEnd(String command) {
        String commandEnd = consoleVariables.getString("CommandEnd", ";");
        return command.matches(".*(" + commandEnd + ")" + "{1,}[ ]*$");
    }

    /**
     * Same test for CommandCancel; with the default !, any command ending in ! counts as
     * cancelled.
     */
    public boolean isCommandCancel(String command) {
        String commandCancel = consoleVariables.getString("CommandCancel", "!");
        return command.matches(".*(" + commandCancel + ")" + "{1,}[ ]*$");
    }

    /**
     * Collects -key value pairs and --flag switches into a map, where a flag maps to the string
     * true: -Url jdbc:x --help gives {Url=jdbc:x, help=true}. Arguments matching neither form,
     * such as a bare word or a name with an inner dash, are skipped. An empty array returns null,
     * since the map is created only inside the loop, and a later duplicate key replaces the
     * earlier value.
     */
    public static Map<String, Object> parseArgs(String[] args) {
        if (args == null) {
            return null;
        }
        Map<String, Object> params = null;

        List<String> argsArray = Arrays.asList(args);
        Iterator<String> iterator = argsArray.iterator();

        while (iterator.hasNext()) {
            if (params == null) {
                params = new HashMap<String, Object>();
            }
            String arg = iterator.next();

            // 检测是否为 "-key value" 格式
            boolean isKeyValueArg = arg.matches("^-[^-]+$");
            // 检测是否为 "--key" 格式
            boolean isKeyArg = arg.matches("^--[^-]+$");

            if (isKeyValueArg) {
                String key = arg.replaceFirst("^-", "").trim();
                // The value is the next argument whatever it looks like, so -Password -x stores
                // -x.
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
     * Reads Task and TaskTimer afresh on each poll and runs task with them.
     */
    protected void task() throws Exception {
        String task = consoleVariables.getString("Task", DEFAULT_Task);
        Long taskTimer = consoleVariables.getMilliSeconds("TaskTimer", DEFAULT_TaskTimer);
        task(task, taskTimer);
    }

    /**
     * Runs the task file once TaskTimer has elapsed since the last run. A path that exists is used
     * as given; otherwise it is resolved under JS_PLUS_PATH, and the file is decrypted when a
     * script key is set. JDBC and CMD modes split it into statements, while script and ghost modes
     * run the whole text as one command. A timer of 0 or less runs the file once and then clears
     * it through stopTask, and a timer of 60000 ms reruns it about once a minute.
     */
    protected void task(String task, Long taskTimer) throws Exception {
        if (!CommonTools.isBlank(task)) {
            long timeout = (new Date().getTime() - preExecuteTime);
            if (timeout >= taskTimer) {
                preExecuteTime = new Date().getTime();
                String taskFile = null;
                if (Files.exists(Paths.get(task))) {
                    taskFile = task;
                } else {
                    taskFile = getJsPlusPath() + "/" + task;
                }
                String commandLines = decryptScript(new File(taskFile));
                String commandEnd = consoleVariables.getString("CommandEnd", ";");
                if (!CommonTools.isBlank(commandLines) && (useJdbcEnv || useCmdEnv)) {
                    Boolean showTaskLog = consoleVariables.getBoolean("ShowTaskLog", DEFAULT_ShowTaskLog);

                    // CommandEnd is escaped with a backslash, so a single-character end such as ;
                    // or / matches literally. The split also takes optional carriage returns and
                    // one or more newlines, so blank lines between statements disappear.
                    String[] lines = commandLines.split("\\" + commandEnd + "[^\\S]*[\r]*\n{1,}");
                    int lineSize = lines.length;
                    for (int i = 0; i < lineSize; i++) {
                        String command = lines[i].trim();
                        if (showTaskLog) {
                            System.out.println(String.format("%s) %s", i, command));
                        }
                        // A piece whose trimmed text starts with - is skipped as a whole,
                        // including any statement that follows a leading -- comment in the same
                        // piece.
                        if (command.indexOf("-") != 0) {
                            if (useCmdEnv) {
                                // showTaskLog doubles as the output flag, so with ShowTaskLog off
                                // the statements run silently.
                                executeViaCmd(showTaskLog, command);
                            } else {
                                executeViaJdbc(showTaskLog, command);
                            }
                        }
                    }
                }
                if (!CommonTools.isBlank(commandLines) && useScriptEnv) {
                    executeViaScript(commandLines);
                }
                if (!CommonTools.isBlank(commandLines) && useGhostEnv) {
                    executeViaGhost(commandLines);
                }
            }
            if (taskTimer <= 0L) {
                stopTask();
            }
        }
    }

    /**
     * Only stores the variables. The task runs only when a poller exists, which startTask or
     * taskExecute starts.
     */
    public void setTask(String taskTimer, String task) {
        set("Task", task);
        set("TaskTimer", taskTimer);
    }

    /**
     * A 0ms timer makes the poller run the file once and then clear it.
     */
    public void setTask(String task) {
        set("Task", task);
        set("TaskTimer", "0ms");
    }

    public void setTaskTimer(String taskTimer) {
        set("TaskTimer", taskTimer);
    }

    /**
     * Starts a new single-thread pool whose loop checks Task every 100 ms and calls task, which
     * itself waits for TaskTimer. Variables are re-read on each pass, so set or stopTask take
     * effect on the next pass, and errors are logged while the loop continues. The pool is never
     * shut down, and each call starts another one.
     */
    public void taskExecute() {
        taskExecuted = true;
        ExecutorService executor = Executors.newFixedThreadPool(1);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        String task = consoleVariables.getString("Task", DEFAULT_Task);
                        if (!CommonTools.isBlank(task)) {
                            task();
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }
        });
    }

    /**
     * Imports one CSV file into a table with batched named-parameter inserts. It uses the current
     * executor as it is, so a connection must already be open. The first line, with any byte order
     * mark removed, is the header. Each later non-blank line is split on ImportSplit, used as a
     * regular expression, and each cell is converted by its column's Java type. LOB cells are read
     * from <csv folder>/<tableName>_objects, the folder that export writes.
     */
    public String importFrom(String schema, String tableName, String csv) throws Exception {
        InputStream inputStream = null;

        Scanner sc = null;
        int updatedRows = 0;
        try {
            String tableObjectFolder = String.format("%s/%s_objects", new File(csv).getParent(), tableName);
            Integer batchSize = consoleVariables.getInteger("BatchSize", DEFAULT_BatchSize);
            String importSplit = consoleVariables.getString("ImportSplit", ",");
            // A BatchSize below 10 is raised to 10.
            batchSize = batchSize < 10 ? 10 : batchSize;

            Map<String, Object> classes = cacheDriverExecutor
                    .getColumnClasses(schema == null ? tableName : String.format("%s.%s", schema, tableName));
            inputStream = new FileInputStream(csv);
            sc = new Scanner(inputStream, BaseFile.CHARSET);
            int r = 0, size = 0, c = 0, cellSize = 0, mod = 0;
            String line, cell, column, sql = null;
            Date beginTime = new Date();
            List<Map<String, Object>> records = new ArrayList<Map<String, Object>>();
            Map<String, Object> record = null;
            String[] hs = null;
            List<String> header = new ArrayList<String>();
            while (sc.hasNextLine()) {
                line = sc.nextLine();
                if (r == 0) {
                    // strip the byte order mark
                    if (line.length() > 0 && line.charAt(0) == 0xFEFF) {
                        line = line.substring(1);
                    }
                    hs = line.split(importSplit);
                    for (String h : hs) {
                        if (!CommonTools.isBlank(h)) {
                            header.add(h.trim());
                        }
                    }
                    sql = converToSqlFromMap(schema, tableName, header);
                }
                if (r > 0 && !CommonTools.isBlank(line)) {
                    record = new ResultMap<String, Object>();
                    // The limit -1 keeps a trailing empty cell.
                    String[] cells = line.split(importSplit, -1);
                    cellSize = cells.length;
                    for (c = 0; c < cellSize; c++) {
                        cell = cells[c];
                        column = header.get(c);
                        String javaType = (String) classes.get(column);
                        // Column types are looked up by the header name as written, then
                        // lower-cased, then upper-cased. A header that matches none of them aborts
                        // the whole import with an exception.
                        if (javaType == null) {
                            javaType = (String) classes.get(column.toLowerCase());
                        }
                        if (javaType == null) {
                            javaType = (String) classes.get(column.toUpperCase());
                        }
                        if (javaType == null) {
                            throw new Exception(
                                    String.format("Cloumn %s not matched the table %s", column, tableName));
                        }
                        record.put(column, conver(tableObjectFolder, javaType, cell));
                    }
                    records.add(record);
                }
                mod = (r % batchSize);
                if (r > 0 && mod == 0) {
                    updatedRows += cacheDriverExecutor.executeBatch(sql, records);
                    records.clear();
                }
                r++;
            }
            size = records.size();
            if (size > 0) {
                updatedRows += cacheDriverExecutor.executeBatch(sql, records);
                records.clear();
            }
            long timeCostMs = (new Date().getTime() - beginTime.getTime());
            return String.format("Table %s %s rows inserted (%sms)", tableName, updatedRows, timeCostMs);
        } finally {
            // The Scanner is closed first, then the stream, on success and on failure alike.
            if (sc != null) {
                sc.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Imports every .csv file in the folder, matched ignoring case, in name order; the table name
     * is the file name up to its first dot. Export parts such as orders.000000000.csv and
     * orders.000000001.csv therefore both load into orders, and _objects folders are skipped
     * because they are directories. A failing file is counted and logged while the rest continue.
     */
    public String importTables(String schema, String folder) {
        Boolean showTaskLog = consoleVariables.getBoolean("ShowTaskLog", DEFAULT_ShowTaskLog);
        int imported = 0, failed = 0;
        String fileName = null;
        Date beginTime = new Date();
        if (showTaskLog) {
            String beginTimeFormat = (new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(beginTime));
            System.out.println(String.format("Importing tables at %s", beginTimeFormat));
        }
        StringBuffer ss = new StringBuffer();
        File folderFile = new File(folder);
        File[] list = folderFile.listFiles();
        Arrays.sort(list);
        for (File file : list) {
            if (!file.exists()) {
                continue;
            }
            if (file.isFile()) {
                fileName = file.getName();
                if (fileName.toUpperCase().endsWith(".CSV")) {
                    String tableName = fileName.replaceFirst("\\..*$", "");
                    try {
                        if (showTaskLog) {
                            System.out.println(String.format("Table %s from %s", tableName, file.getAbsolutePath()));
                        }
                        String msg = importFrom(schema, tableName, file.getAbsolutePath());
                        imported++;
                        if (showTaskLog) {
                            System.out.println(msg);
                        }
                    } catch (Exception e) {
                        failed++;
                        log.error(e.getMessage(), e);
                        if (showTaskLog) {
                            System.out.println(e.getMessage());
                        }
                    }
                }
            }
        }
        Date completedTime = new Date();
        if (showTaskLog) {
            String completedTimeFormat = (new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(completedTime));
            System.out.println(String.format("Imported tables at %s", completedTimeFormat));
        }
        long timeCostMs = (completedTime.getTime() - beginTime.getTime());
        return String.format("%s tables imported and %s tables failed (%sms)", imported, failed, timeCostMs);
    }

    /**
     * Exports each table listed by the current executor, which must already be open, as CSV parts
     * under exportToFolder. A blank schema takes every table, named schema.table when it has a
     * schema. A given schema takes only tables whose schema equals it ignoring case. Duplicates
     * are dropped. For app.orders and folder /exp, the parts are /exp/app/orders.000000000.csv
     * onward, because the dot becomes a path separator.
     */
    public String exportTables(String schema, String exportToFolder) {
        Boolean showTaskLog = consoleVariables.getBoolean("ShowTaskLog", DEFAULT_ShowTaskLog);
        int exported = 0, failed = 0;
        Date beginTime = new Date();
        if (showTaskLog) {
            String beginTimeFormat = (new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(beginTime));
            System.out.println(String.format("Exporting tables at %s", beginTimeFormat));
        }
        String schemaTableName = null;
        String tableSchema = null;
        String tableName = null;
        try {
            List<String> tables = new ArrayList<String>();
            if (CommonTools.isBlank(schema)) {
                List<Map<String, Object>> list = cacheDriverExecutor.getAllTables();
                Iterator<Map<String, Object>> iterator = list.iterator();
                Map<String, Object> map = null;
                while (iterator.hasNext()) {
                    map = iterator.next();
                    tableSchema = (String) map.get("TABLE_SCHEMA");
                    tableName = (String) map.get("TABLE_NAME");
                    schemaTableName = tableName;
                    if (!CommonTools.isBlank(tableSchema)) {
                        schemaTableName = String.format("%s.%s", tableSchema, tableName);
                    }
                    if (!tables.contains(schemaTableName)) {
                        tables.add(schemaTableName);
                    }
                }
            } else {
                List<Map<String, Object>> list = cacheDriverExecutor.getAllTables();
                Iterator<Map<String, Object>> iterator = list.iterator();
                Map<String, Object> map = null;
                while (iterator.hasNext()) {
                    map = iterator.next();
                    tableSchema = (String) map.get("TABLE_SCHEMA");
                    tableName = (String) map.get("TABLE_NAME");
                    if (!CommonTools.isBlank(tableSchema)) {
                        if (schema.equalsIgnoreCase(tableSchema)) {
                            String schemaTableName2 = String.format("%s.%s", tableSchema, tableName);
                            if (!tables.contains(schemaTableName2)) {
                                tables.add(schemaTableName2);
                            }
                        }
                    }
                }
            }
            // ExportOrderBy, such as ORDER BY 1, is appended verbatim after SELECT * FROM and the
            // quoted name, so whatever it names must exist in every exported table.
            String exportOrderBy = consoleVariables.getString("ExportOrderBy", "");
            Iterator<String> its = tables.iterator();
            String table = null;
            String command = null;
            String fileName = null;
            while (its.hasNext()) {
                table = its.next();
                command = String.format("SELECT * FROM %s %s", quote(table), exportOrderBy);
                fileName = String.format("%s/%s", exportToFolder, exportUpperOrLowerCase(table.replaceFirst("\\.", "/")));
                File file = new File(fileName);
                try {
                    // exportTo stores each SELECT as lastSelectCommand, so afterwards the last
                    // table's query is the stored one. Only exceptions thrown by exportTo count as
                    // failures; row errors are logged inside the filter.
                    exportTo(command, file.getAbsolutePath());
                    exported++;
                } catch (Exception ee) {
                    log.error(ee);
                    failed++;
                }
            }
            Date completedTime = new Date();
            if (showTaskLog) {
                String completedTimeFormat = (new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(completedTime));
                System.out.println(String.format("Exported tables at %s", completedTimeFormat));
            }
            long timeCostMs = (completedTime.getTime() - beginTime.getTime());
            return String.format("*********%s tables exported and %s tables failed (%sms)*********", exported, failed,
                    timeCostMs);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return e.getMessage();
        }
    }

    /**
     * Applies the Quote format to each dot-separated part. One part is formatted, two parts are
     * formatted separately and rejoined, and more than two are returned unchanged. With Quote set
     * to "%s" (double quotes around %s), app.orders becomes "app"."orders"; with the default %s,
     * names pass through unchanged.
     */
    public String quote(String tableOrColumn) {
        String quote = consoleVariables.getString("Quote", "%s");
        String[] schemaTableOrColumn = tableOrColumn.split("\\.");
        if (schemaTableOrColumn.length == 1) {
            return String.format(quote, tableOrColumn);
        } else if (schemaTableOrColumn.length == 2) {
            String quoteSchema = String.format(quote, schemaTableOrColumn[0]);
            String quoteTable = String.format(quote, schemaTableOrColumn[1]);
            return String.format("%s.%s", quoteSchema, quoteTable);
        } else {
            return tableOrColumn;
        }
    }

    /**
     * Stores the text that into copies. A blank value becomes NULL. A non-empty list of row maps
     * uses the first value of the first row, in that map's key order. An empty list leaves the
     * previous value. Anything else goes through formatForExport, so a row count of 3 becomes 3
     * and true becomes 1.
     */
    public void setIntoValue(Object value) {
        if (CommonTools.isBlank(value)) {
            this.intoValue = "NULL";
        } else if (value instanceof List<?>) {
            List<?> list = (List<?>) value;
            if (list.size() > 0) {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = (Map<String, Object>) list.get(0);
                List<String> keys = new ArrayList<String>(map.keySet());
                String key = keys.get(0);
                this.intoValue = formatForExport(map.get(key));
            }
        } else {
            this.intoValue = formatForExport(value);
        }
    }

    /**
     * Replaces each {name} made of letters, digits and underscores with the variable of that name;
     * with dir set to /data, {dir}/x.csv becomes /data/x.csv. The value is used as a replaceAll
     * replacement string, where $ and backslash have special meaning.
     */
    public String formatCommand(String command) {
        if (command == null) {
            return null;
        }
        Pattern pattern = Pattern.compile("\\{([a-zA-Z0-9_]+)\\}");
        Matcher matcher = pattern.matcher(command);
        List<String> intoNames = new ArrayList<String>();
        while (matcher.find()) {
            intoNames.add(matcher.group(1));
        }
        for (String intoName : intoNames) {
            command = command.replaceAll(String.format("\\{%s\\}", intoName), consoleVariables.getString(intoName));

        }
        return command;
    }

    /**
     * Upper or Lower, in any letter case, converts the text; any other value, the default Original
     * included, leaves it unchanged.
     */
    public String exportUpperOrLowerCase(String s) {
        String exportUpperOrLowerCase = consoleVariables.getString("ExportUpperOrLowerCase", "Original");
        if (exportUpperOrLowerCase.equalsIgnoreCase("Upper")) {
            return s.toUpperCase();
        } else if (exportUpperOrLowerCase.equalsIgnoreCase("Lower")) {
            return s.toLowerCase();
        } else {
            return s;
        }
    }

    public CmdConsole getCmdConsole() {
        return cmdConsole;
    }

    /**
     * SQL errors include the vendor error code, as ERROR: (code) message; other exceptions show
     * only their message.
     */
    public static String error(Exception e) {
        if (e instanceof SQLException) {
            SQLException se = (SQLException) e;
            return String.format("ERROR: (%s) %s", se.getErrorCode(), se.getMessage());
        }
        return String.format("ERROR: %s", e.getMessage());
    }

    /**
     * Requests an exit of every process that uses this JS_PLUS_PATH and started before now, by
     * writing the current time into .tmp/exit.tmp. Each such process's watcher sees the file
     * modified after its own start and exits within about a second, this one included. Until
     * initPool has run, tmpPath is null and the call returns an ERROR text.
     */
    public synchronized static String exit() {
        try {
            String exitTmpPathStr = String.format("%s/exit.tmp", tmpPath.toString());
            Paths.get(exitTmpPathStr);
            DiskFile exitTmpDf = new DiskFile(exitTmpPathStr);
            exitTmpDf.write(String.valueOf(System.currentTimeMillis()));
            return "Successfully";
        } catch (Exception e) {
            LoggerFactory.getLogger(ScriptConsole.class).error(e.getMessage(), e);
            return String.format("ERROR: %s", e.getMessage());
        }
    }

    /**
     * Heap in use in whole megabytes: total memory minus free memory, divided by 1048576.
     */
    public long memoryUsing() {
        int mb = 1024 * 1024;
        Runtime instance = Runtime.getRuntime();
        @SuppressWarnings("unused")
        long totalMemory = instance.totalMemory() / mb;
        @SuppressWarnings("unused")
        long freeMemory = instance.freeMemory() / mb;
        return ((instance.totalMemory() - instance.freeMemory()) / mb);
    }

    /**
     * Fraction of the maximum heap: 512 MB in use with a 2048 MB maximum gives 0.25.
     */
    public double memoryUsage(long using) {
        int mb = 1024 * 1024;
        Runtime instance = Runtime.getRuntime();
        long maxMemory = instance.maxMemory() / mb;
        return (using * 1.0D / maxMemory * 1.0D);
    }

    public double memoryUsage() {
        return memoryUsage(memoryUsing());
    }

    /**
     * Adds a Runnable to the static list that the exit watcher runs before System.exit; EXIT
     * commands and other exits do not run it.
     */
    public void addExitRunnable(Runnable exitRun) {
        exitRuns.add(exitRun);
    }

    public String version() {
        return "6.0.0 (Build 2026.03.28)";
    }

    /**
     * Each of the four setUse* methods leaves exactly one mode flag true; execute, executeBatch,
     * task and getDisplayEngineName read these flags.
     */
    public void setUseGhostEnv() {
        this.useScriptEnv = false;
        this.useJdbcEnv = false;
        this.useCmdEnv = false;
        this.useGhostEnv = true;
        set("Name", "ghost");
    }

    public void setUseJdbcEnv() {
        this.useScriptEnv = false;
        this.useJdbcEnv = true;
        this.useCmdEnv = false;
        this.useGhostEnv = false;
        set("Name", "jdbc");
    }

    public void setUseScriptEnv() {
        this.useScriptEnv = true;
        this.useJdbcEnv = false;
        this.useCmdEnv = false;
        this.useGhostEnv = false;
        // Name is set when the script engine is initialized
    }

    public void setUseCmdEnv() {
        this.useScriptEnv = false;
        this.useJdbcEnv = false;
        this.useCmdEnv = true;
        this.useGhostEnv = false;
        set("Name", "cmd");
    }

    public boolean isUseGhostEnv() {
        return useGhostEnv;
    }

    public boolean isUseJdbcEnv() {
        return useJdbcEnv;
    }

    public boolean isUseScriptEnv() {
        return useScriptEnv;
    }

    public boolean isUseCmdEnv() {
        return useCmdEnv;
    }

    /**
     * Builds the usage text from fixed lines joined with the platform line separator; it reads no
     * console state.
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
        content.append("-AllowAllAccess          - AllowAllAccess, Default is true");
        content.append(System.lineSeparator());
        content.append(System.lineSeparator());
        content.append("Task Options,");
        content.append(System.lineSeparator());
        content.append("-TaskTimer                - Task timer, 0s is run once only, Default 0s");
        content.append(System.lineSeparator());
        content.append("-Task                     - Task batch file path, Default is empty");
        content.append(System.lineSeparator());
        content.append("-Env                      - 'cmd/jdbc/script', Default is 'jdbc'");
        content.append(System.lineSeparator());
        content.append("-ScriptEngine             - Default is 'nashorn'");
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

    /**
     * Makes the console registered under that hash the current one by storing it under key 0,
     * which getConsole returns from then on, and prints which console was current before. This
     * console's Name becomes the target's engine name. An unknown hash prints Missing Console and
     * changes nothing.
     */
    public void connect(int consoleHashCode) {
        ScriptConsole sc = CONNECT_CONSOLES.get(consoleHashCode);
        if (sc == null) {
            System.out.println("Missing Console: " + consoleHashCode);
        }
        if (sc != null) {
            ScriptConsole currentConsole = CONNECT_CONSOLES.get(0);
            CONNECT_CONSOLES.put(0, sc);
            if (currentConsole != null) {
                System.out.println("Origin Console: " + currentConsole.hashCode());
            }
            System.out.println("Connected Console: " + consoleHashCode);
            set("Name", sc.displayEngineName);
        }
    }

    /**
     * Returns the console chosen by connect, or this console when none has been chosen.
     */
    protected ScriptConsole getConsole() {
        ScriptConsole sc = CONNECT_CONSOLES.get(0);
        if (sc != null) {
            return sc;
        } else {
            return this;
        }
    }

    /**
     * Prompt name derived from the mode flags, checked in the order JDBC, CMD, ghost, script; it
     * is an empty string when no mode is set.
     */
    protected String getDisplayEngineName() {
        if (isUseJdbcEnv()) {
            return "jdbc";
        } else if (isUseCmdEnv()) {
            return "cmd";
        } else if (isUseGhostEnv()) {
            return "ghost";
        } else if (isUseScriptEnv()) {
            return this.displayEngineName;
        } else {
            return "";
        }
    }

    /**
     * Returns the shared registry itself, so changes made through it affect every console.
     */
    public Map<Integer, ScriptConsole> getConsoles() {
        return CONNECT_CONSOLES;
    }

    /**
     * With Script_Cipher_AesKey blank, the file is read as text. Otherwise its raw bytes are
     * AES-decrypted, without the Base64 step that CSV cells use, and decoded in BaseFile.CHARSET.
     */
    public String decryptScript(File scriptPath) throws Exception {
        String aesKey = consoleVariables.getString("Script_Cipher_AesKey", "");
        String script = null;
        if (CommonTools.isBlank(aesKey)) {
            script = FileTools.text(scriptPath);
        } else {
            DiskFile df = new DiskFile(scriptPath);
            byte[] encryptBytes = df.readAllBytes();
            byte[] decryptBytes = CipherTools.AESDecrypt(aesKey, encryptBytes);
            script = new String(decryptBytes, BaseFile.CHARSET);
        }
        return script;
    }

    /**
     * Starts the minute scheduler once per console; later calls do nothing.
     */
    public synchronized void startSchedule() {
        if (scheduleExecutor == null) {
            this.scheduleExecutor = Executors.newSingleThreadScheduledExecutor();
            scheduleNextMinute();
        }
    }

    /**
     * Schedules a single run at the next minute boundary and, in finally, schedules the one after
     * it, so the chain continues even when executeTasks throws.
     */
    private void scheduleNextMinute() {
        long delay = getDelayToNextMinute();
        scheduleExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                try {
                    executeTasks();
                } finally {
                    scheduleNextMinute();
                }
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Checks each scheduled task against the current Clock time. Rules are split on commas or
     * semicolons and upper-cased. A rule matches as HH:mm (08:30), as a weekday abbreviation and
     * time in the default locale (MON 08:30), or as a two-digit minute (05, once an hour). Matched
     * runnables start on new threads, so a slow task does not delay the others.
     */
    private void executeTasks() {
        try {
            List<String> nameList = new ArrayList<String>(scheduleMap.keySet());
            for (String name : nameList) {
                // The scheduler thread is renamed for each task it checks, so its name shows the
                // last task checked.
                Thread.currentThread().setName("executeTasks-" + name);
                Map<String, Object> taskMap = scheduleMap.get(name);
                String cronRules = (String) taskMap.get("cronRules");
                Runnable runnable = (Runnable) taskMap.get("runnable");
                Clock clock = new Clock();
                Date date = clock.getDate();
                String currentMinsStr = new SimpleDateFormat("mm").format(date).toUpperCase();
                String currentTimeStr = new SimpleDateFormat("HH:mm").format(date).toUpperCase();
                String currentDayTimeStr = new SimpleDateFormat("E HH:mm").format(date).toUpperCase();
                List<?> cronRulesList = Arrays.asList(cronRules.trim().toUpperCase().split(",|;"));
                boolean matched = false;
                int currentMins = Integer.parseInt(currentMinsStr);
                boolean haveStar = cronRules.indexOf("*") >= 0;
                boolean matchedStar = false;
                // A single rule *N matches when the minute is 0 or divisible by N, so *15 fires at
                // minutes 0, 15, 30 and 45, and * alone fires every minute. The star counts only
                // when it is the sole rule, so in a list such as *15,08:30 the star rule never
                // matches.
                if (haveStar && cronRulesList.size() == 1) {
                    String minStr = cronRules.replaceFirst("^\\*", "");
                    if (CommonTools.isBlank(minStr)) {
                        minStr = "1";
                    }
                    // A non-numeric rest such as *x throws here; the outer catch logs it, and the
                    // remaining tasks are skipped for this minute.
                    int min = Integer.parseInt(minStr);
                    matchedStar = currentMins <= 0 ? true : (currentMins % min) <= 0;
                }
                matched = cronRulesList.contains(currentTimeStr) || cronRulesList.contains(currentDayTimeStr)
                        || cronRulesList.contains(currentMinsStr) || matchedStar;
                if (matched) {
                    try {
                        if (runnable != null) {
                            // A GraalVM context takes one thread at a time, so its runs wait for the
                            // context's lock, as evalScript does.
                            Object lock = jsPlusContext instanceof GraalVmContext ? jsPlusContext.getContext() : null;
                            new Thread(lock == null ? runnable : () -> {
                                synchronized (lock) {
                                    runnable.run();
                                }
                            }).start();
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Replaces any task of the same name; rules are checked each minute only after startSchedule
     * has run.
     */
    public void addSchedule(String name, String cronRules, Runnable runnable) {
        clearSchedule(name);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("cronRules", cronRules);
        map.put("runnable", runnable);
        scheduleMap.put(name, map);
    }

    public void clearSchedule(String name) {
        scheduleMap.remove(name);
    }

    public void clearAllSchedule(String name) {
        scheduleMap.clear();
    }

    /**
     * Copies only the outer map; the per-task maps inside are the same objects.
     */
    public Map<String, Map<String, Object>> getScheduleMap() {
        return new HashMap<String, Map<String, Object>>(scheduleMap);
    }

    /**
     * Milliseconds until the next whole minute of the system clock, in the range (0, 60000]: at
     * 125000 ms the next minute is 180000 and the delay 55000, while exactly at 120000 the delay
     * is a full 60000.
     */
    private long getDelayToNextMinute() {
        long now = System.currentTimeMillis();
        long nextMinute = ((now / 60000L) + 1) * 60000L;
        long delay = nextMinute - now;
        return delay > 0 ? delay : 60000L;
    }

    // ---------------------------ConsoleImpl-----------------------------//
    public Object version(List<String> params) {
        // These List-taking handlers are the forms that Console.fun(args) commands invoke by
        // reflection. Each checks the mode and the argument count, expands {name} references
        // through formatCommand, and returns a message string instead of throwing.
        if (params.size() > 0) {
            return "ERROR: Invalid params, eg.'Console.version()'";
        }
        try {
            return version();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return ScriptConsole.error(e);
        }
    }

    public Object help(List<String> params) {
        if (params.size() > 0) {
            return "ERROR: Invalid params, eg.'Console.help()'";
        }
        try {
            return help();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return ScriptConsole.error(e);
        }
    }

    public Object exit(List<String> params) {
        if (params.size() > 0) {
            return "ERROR: Invalid params, eg.'Console.exit()'";
        }
        try {
            return exit();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return ScriptConsole.error(e);
        }
    }

    public Object reset(List<String> params) {
        if (params.size() > 0) {
            return "ERROR: Invalid params, eg.'Console.reset()'";
        }
        reset();
        return "Successfully";
    }

    /**
     * Refused in script mode. With no arguments, get(0) fails inside the try and the error text is
     * returned.
     */
    public Object setCacheApi(List<String> params) {
        if (isUseScriptEnv()) {
            return "ERROR: JDBC or CMD environment is supported.";
        }
        if (params.size() > 1) {
            return "ERROR: Invalid params, eg.'Console.setCacheApi(apiClass)'";
        }
        try {
            String apiClass = formatCommand(params.get(0).trim());
            setCacheApi(apiClass);
            return String.format("Changed cache api to %s", apiClass);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return ScriptConsole.error(e);
        }
    }

    /**
     * Runs the batch file in the current mode when the variable's text equals compareValue
     * exactly; a blank or missing variable compares as NULL. After Console.into(cnt) has stored 0,
     * Console.when(cnt,0,/b/empty.sql) runs the file, while a compare value of 1 returns No
     * matched compare (0 != 1).
     */
    public Object when(List<String> params) {
        if (isUseScriptEnv()) {
            return "ERROR: JDBC or CMD environment is supported.";
        }
        if (params.size() == 0 || params.size() > 3) {
            return "ERROR: Invalid params, eg.'Console.when(variableName,compareValue,batchFile)'";
        }
        try {
            String variableName = formatCommand(params.get(0).trim());
            String compareValue = formatCommand(params.get(1).trim());
            String batchFile = formatCommand(params.get(2).trim());
            String variableValue = consoleVariables.getString(variableName);
            if (CommonTools.isBlank(variableValue)) {
                variableValue = "NULL";
            }
            if (variableValue.equals(compareValue)) {
                return executeBatch(batchFile);
            } else {
                return String.format("No matched compare (%s != %s)", variableValue, compareValue);
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return ScriptConsole.error(e);
        }
    }

    /**
     * Stores the current intoValue under the named variable; refused in script mode.
     */
    public Object into(List<String> params) {
        if (isUseScriptEnv()) {
            return "ERROR: JDBC or CMD environment is supported.";
        }
        if (params.size() > 1) {
            return "ERROR: Invalid params, eg.'Console.into(variableName)'";
        }
        String name = formatCommand(params.get(0).trim());
        into(name);
        return null;
    }

    public Object batch(List<String> params) {
        if (isUseScriptEnv()) {
            return "ERROR: JDBC or CMD environment is supported.";
        }
        if (params.size() == 0 || params.size() > 1) {
            return "ERROR: Invalid params, eg.'Console.batch(path)'";
        }
        if (params.size() == 1) {
            try {
                String batFile = formatCommand(params.get(0));
                if (CommonTools.isBlank(batFile)) {
                    return "ERROR: Invalid params, eg.'Console.batch(path)'";
                }
                return executeBatch(batFile);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                return ScriptConsole.error(e);
            }
        }
        return "Successfully";
    }

    /**
     * Expands the argument, such as 10s, and blocks the console thread for that long.
     */
    public Object sleep(List<String> params) {
        if (isUseScriptEnv()) {
            return "ERROR: JDBC or CMD environment is supported.";
        }
        if (params.size() == 0 || params.size() > 1) {
            return "ERROR: Invalid params, eg.'Console.sleep(10s)'";
        }
        String ms = "0s";
        if (params.size() == 1) {
            ms = formatCommand(params.get(0).trim());
        }
        try {
            sleep(ms);
            return "Successfully";
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return ScriptConsole.error(e);
        }
    }

    public Object hostname(List<String> params) {
        if (isUseScriptEnv()) {
            return "ERROR: JDBC or CMD environment is supported.";
        }
        if (params.size() > 0) {
            return "ERROR: Invalid params, eg.'Console.hostname()'";
        }
        try {
            return hostname();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return ScriptConsole.error(e);
        }
    }

    /**
     * One argument is the task path, run with the default timer; two arguments are the timer, then
     * the path.
     */
    public Object startTask(List<String> params) {
        if (isUseScriptEnv()) {
            return "ERROR: JDBC or CMD environment is supported.";
        }
        if (params.size() == 0 || params.size() > 2) {
            return "ERROR: Invalid params, eg.'Console.startTask(10s,path) or startTask(path)'";
        }
        String taskTimer = null;
        String task = null;
        if (params.size() == 1) {
            task = formatCommand(params.get(0).trim());
        }
        if (params.size() == 2) {
            taskTimer = formatCommand(params.get(0).trim());
            task = formatCommand(params.get(1).trim());
        }
        startTask(taskTimer, task);
        return "Successfully";
    }

    public Object stopTask(List<String> params) {
        if (isUseScriptEnv()) {
            return "ERROR: JDBC or CMD environment is supported.";
        }
        if (params.size() == 0) {
            stopTask();
            return "Successfully";
        }
        return "ERROR: Invalid params, eg.'Console.stopTask()'";
    }

    /**
     * Only the key is trimmed, so Console.set(X, a) stores a with its leading space. A single
     * argument sets nothing and returns null.
     */
    public Object set(List<String> params) {
        if (isUseScriptEnv()) {
            return "ERROR: JDBC or CMD environment is supported.";
        }
        if (params.size() == 0 || params.size() > 2) {
            return "ERROR: Invalid params, eg.'Console.set(variableName,value)'";
        }
        if (params.size() == 2) {
            String key = formatCommand(params.get(0).trim());
            String value = formatCommand(params.get(1));
            return set(key, value);
        }
        return null;
    }

    public Object show(List<String> params) {
        if (isUseScriptEnv()) {
            return "ERROR: JDBC or CMD environment is supported.";
        }
        if (params.size() == 0 || params.size() > 1) {
            return "ERROR: Invalid params, eg.'Console.show(variableName)'";
        }
        if (params.size() == 1) {
            String key = formatCommand(params.get(0).trim());
            return show(key);
        }
        return null;
    }

    public Object showAll(List<String> params) {
        if (params.size() > 0) {
            return "ERROR: Invalid params, eg.'Console.showAll()'";
        }
        return showAll();
    }

    /**
     * One argument is the CSV folder, with no schema; two arguments are the schema, then the
     * folder.
     */
    public Object importTables(List<String> params) {
        if (!isUseJdbcEnv()) {
            return "ERROR: JDBC environment is supported only.";
        }
        if (params.size() == 0 || params.size() > 2) {
            return "ERROR: Invalid params, eg.'Console.importTables(csvFolder) or Console.importTables(schema,csvFolder)'";
        }
        String schema = null, csvFolder = null;
        if (params.size() == 1) {
            schema = null;
            csvFolder = formatCommand(params.get(0).trim());
        }
        if (params.size() == 2) {
            schema = formatCommand(params.get(0).trim());
            csvFolder = formatCommand(params.get(1).trim());
        }
        return importTables(schema, csvFolder);
    }

    public Object clearLastSelectCommand(List<String> params) {
        if (!isUseJdbcEnv()) {
            return "ERROR: JDBC environment is supported only.";
        }
        if (params.size() > 0) {
            return "ERROR: Invalid params, eg.'Console.clearLastSelectCommand()'";
        }
        clearLastSelectCommand();
        return "Cleared last select command";
    }

    /**
     * A non-blank JdbcCipherAesKey must be 16 to 256 characters long. It is printed so the same
     * key can be set again before importing. A schema argument of NULL, in any letter case,
     * exports all tables.
     */
    public Object exportTables(List<String> params) {
        if (!isUseJdbcEnv()) {
            return "ERROR: JDBC environment is supported only.";
        }
        if (params.size() == 0 || params.size() > 2) {
            return "ERROR: Invalid params, eg.'Console.exportTables(schema,toCsvFolder) or Console.exportTables(toCsvFolder)'";
        }
        String _aesKey = consoleVariables.getString("JdbcCipherAesKey");
        boolean useEncrypt = !CommonTools.isBlank(_aesKey);
        if (useEncrypt) {
            if (_aesKey.length() < 16 || _aesKey.length() > 256) {
                return "ERROR: Invalid Console.JdbcCipherAesKey (Required 16 - 256 chars)";
            }
            System.out.println("*********************************************");
            System.out.println("Please remember the info(For import),");
            System.out.println(String.format("Console.JdbcCipherAesKey=%s;", _aesKey));
            System.out.println("*********************************************");
        }
        try {
            String schema = null, exportToFolder = null;
            if (params.size() == 1) {
                schema = null;
                exportToFolder = formatCommand(params.get(0).trim());
            }
            if (params.size() == 2) {
                schema = formatCommand(params.get(0).trim()).toUpperCase().equals("NULL") ? null
                        : formatCommand(params.get(0).trim());
                exportToFolder = formatCommand(params.get(1).trim());
            }
            return exportTables(schema, exportToFolder);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return ScriptConsole.error(e);
        }
    }

    /**
     * The desc rows are returned as the padded table text of toResultList.
     */
    public Object desc(List<String> params) {
        if (!isUseJdbcEnv()) {
            return "ERROR: JDBC environment is supported only.";
        }
        if (params.size() == 0 || params.size() > 2) {
            return "ERROR: Invalid params, eg.'Console.desc(tableName) or Console.desc(schema,tableName)'";
        }
        try {
            String schema = null, tableName = null;
            if (params.size() == 1) {
                tableName = formatCommand(params.get(0).trim());
            }
            if (params.size() == 2) {
                schema = formatCommand(params.get(0).trim());
                tableName = formatCommand(params.get(1).trim());
            }
            List<Map<String, Object>> list = desc(schema, tableName);
            return toResultList(list);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return ScriptConsole.error(e);
        }
    }

    public Object showTables(List<String> params) {
        if (!isUseJdbcEnv()) {
            return "ERROR: JDBC environment is supported only.";
        }
        if (params.size() > 1) {
            return "ERROR: Invalid params, eg.'Console.showTables() or Console.showTables(schema)'";
        }
        try {
            String schema = null;
            List<Map<String, Object>> tables = new ArrayList<Map<String, Object>>();
            if (params.size() == 1) {
                schema = formatCommand(params.get(0).trim());
            }
            tables.addAll(showTables(schema));
            return toResultList(tables);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return ScriptConsole.error(e);
        }
    }

    /**
     * The single map of column names to types is shown as a one-row table whose headers are the
     * column names.
     */
    public Object showColumnTypes(List<String> params) {
        if (!isUseJdbcEnv()) {
            return "ERROR: JDBC environment is supported only.";
        }
        if (params.size() == 0 || params.size() > 1) {
            return "ERROR: Invalid params, eg.'Console.showColumnTypes(tableName)'";
        }
        try {
            String tableName = formatCommand(params.get(0).trim());
            Map<String, Object> result = showColumnTypes(tableName);
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            list.add(result);
            return toResultList(list);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return ScriptConsole.error(e);
        }
    }

    public Object showColumnClasses(List<String> params) {
        if (!isUseJdbcEnv()) {
            return "ERROR: JDBC environment is supported only.";
        }
        if (params.size() == 0 || params.size() > 1) {
            return "ERROR: Invalid params, eg.'Console.showColumnClasses(tableName)'";
        }
        try {
            String tableName = formatCommand(params.get(0).trim());
            Map<String, Object> result = showColumnClasses(tableName);
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            list.add(result);
            return toResultList(list);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return ScriptConsole.error(e);
        }
    }

    /**
     * One argument exports the stored last statement to that base path; two arguments give the
     * folder and the file prefix. Errors are returned as text without being logged.
     */
    public Object exportTo(List<String> params) {
        if (!isUseJdbcEnv()) {
            return "ERROR: JDBC environment is supported only.";
        }
        if (params.size() == 0 || params.size() > 2) {
            return "ERROR: Invalid params, eg.'Console.exportTo(path)'";
        }
        try {
            if (params.size() == 1) {
                String file = formatCommand(params.get(0).trim());
                if (CommonTools.isBlank(file)) {
                    return "ERROR: Invalid params, eg.'Console.exportTo(path)'";
                }
                exportTo(file);
            }

            if (params.size() == 2) {
                String folder = formatCommand(params.get(0).trim());
                String filePrefix = formatCommand(params.get(1).trim());
                if (CommonTools.isBlank(folder) || CommonTools.isBlank(filePrefix)) {
                    return "ERROR: Invalid params, eg.'Console.exportTo(folder,filePrefix)'";
                }
                exportTo(new File(folder), filePrefix);
            }
            return "Successfully";
        } catch (Exception e) {
            return ScriptConsole.error(e);
        }
    }

    /**
     * Two arguments are the table and the CSV path; three add a leading schema, where NULL means
     * none. The CSV path is taken as written, without {name} expansion.
     */
    public Object importFrom(List<String> params) {
        if (!isUseJdbcEnv()) {
            return "ERROR: JDBC environment is supported only.";
        }
        if (params.size() == 0 || params.size() == 1 || params.size() > 3) {
            return "ERROR: Invalid params, eg.'Console.importFrom(schema,tableName,csv) or Console.importFrom(tableName,csv)'";
        }
        try {
            String schema = null, tableName = null;
            consoleVariables.getInteger("BatchSize", DEFAULT_BatchSize);
            String csv = null;
            if (params.size() == 2) {
                tableName = formatCommand(params.get(0).trim());
                csv = params.get(1).trim();
            }
            if (params.size() == 3) {
                schema = formatCommand(params.get(0).trim()).toUpperCase().equals("NULL") ? null
                        : formatCommand(params.get(0).trim());
                tableName = formatCommand(params.get(1).trim());
                csv = params.get(2).trim();
            }
            return importFrom(schema, tableName, csv);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return ScriptConsole.error(e);
        }
    }

    /**
     * Boolean.parseBoolean makes any text other than true, in any letter case, mean false.
     */
    public Object setAutoCommit(List<String> params) {
        if (!isUseJdbcEnv()) {
            return "ERROR: JDBC environment is supported only.";
        }
        if (params.size() == 0 || params.size() > 1) {
            return "ERROR: Invalid params, eg.'Console.setAutoCommit(true/false)'";
        }
        Boolean autoCommit = null;
        try {
            if (params.size() == 1) {
                autoCommit = Boolean.parseBoolean(formatCommand(params.get(0).trim()));
            }
            Boolean b = setAutoCommit(autoCommit);
            return b ? "Successfully" : "Connection is null";
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return ScriptConsole.error(e);
        }
    }

    /**
     * One argument is the output file, with no schema; two arguments are the schema, then the
     * file.
     */
    public Object genCreateTables(List<String> params) {
        if (!isUseJdbcEnv()) {
            return "ERROR: JDBC environment is supported only.";
        }
        if (params.size() == 0 || params.size() > 2) {
            return "ERROR: Invalid params, eg.'Console.genCreateTables(schema,sqlFilePath) or Console.genCreateTable(sqlFilePath)'";
        }
        String schema = null, sqlFilePath = null;
        try {
            if (params.size() == 1) {
                sqlFilePath = formatCommand(params.get(0).trim());
            }
            if (params.size() == 2) {
                schema = formatCommand(params.get(0).trim());
                sqlFilePath = formatCommand(params.get(1).trim());
            }
            return genCreateTables(schema, sqlFilePath);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return ScriptConsole.error(e);
        }
    }

    public Object genCreateTable(List<String> params) {
        if (!isUseJdbcEnv()) {
            return "ERROR: JDBC environment is supported only.";
        }
        if (params.size() == 0 || params.size() > 2) {
            return "ERROR: Invalid params, eg.'Console.genCreateTable(schema,tableName) or Console.genCreateTable(tableName)'";
        }
        String schema = null, tableName = null;
        try {
            if (params.size() == 1) {
                tableName = formatCommand(params.get(0).trim());
            }
            if (params.size() == 2) {
                schema = formatCommand(params.get(0).trim());
                tableName = formatCommand(params.get(1).trim());
            }
            return genCreateTable(schema, tableName);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            return ScriptConsole.error(e);
        }
    }
    // ---------------------------static-----------------------------//

    public static String escapeCsv(String input) {
        // Paired with unescapeCsv: export writes string cells through this single-line escaping
        // and import reverses it, so the two must stay matched.
        return EscapeTools.escapeToSingleLineForCsv(input);
    }

    public static String unescapeCsv(String input) {
        return EscapeTools.unescape(input);
    }
}
