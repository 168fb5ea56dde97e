/*
 * Runs an interactive database and script console whose commands reach it as Console.xxx(...)
 * calls with string parameter lists. Each public wrapper checks the argument count, passes every
 * argument through formatCommand, calls the same-named method it inherits from DriverConsoleBase,
 * and usually turns a thrown exception into a logged error result rather than letting it escape.
 * The main method loads datasource settings from a properties file and the command-line arguments,
 * chooses the java or jdbc environment, may run a task, and then reads standard input line by
 * line. In jdbc mode it first prompts for any missing connection settings, then joins lines into
 * one command until an end marker arrives and sends that command to the handler for the current
 * environment. The static fields below carry this line-assembly state from one loop pass to the
 * next.
 */
package com.dravodex.jsplus;

import com.dravodex.cache.CacheArray;
import com.dravodex.datasource.DriverDataSource;
import com.dravodex.log.Logger;
import com.dravodex.log.LoggerFactory;
import com.dravodex.tool.CommonTools;
import com.dravodex.tool.FileTools;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class DriverConsole extends DriverConsoleBase {

  /**
   * Set per instance by the constructor; the wrappers use it to log exceptions before returning
   * error(e).
   */
  private Logger log = null;

  /**
   * Characters returned by Main.readPassword. The field is static so a password read on one loop
   * pass is still visible on later passes, where the check before the Password prompt uses it to
   * skip asking again.
   */
  private static char[] password = null;

  /**
   * The line being processed; null means no command is pending, which is one of the conditions for
   * printing the prompt at the top of the loop.
   */
  private static String command = null;
  /**
   * Collects input lines, each followed by a space, until a line ends the command; it is replaced
   * with a new buffer after each dispatch or cancel.
   */
  private static StringBuffer commands = null;
  /**
   * Results of isCommandEnd and isCommandCancel for the previous line; both also gate the prompt
   * printed at the top of the loop.
   */
  private static boolean isEnd = false;
  private static boolean isCancel = false;


  static {
    // Runs once when the class loads, before main builds an instance, so JS_PLUS_PATH is already
    // set when main looks for the default ScriptJar folder under it.
    String jsPlusPath = CommonTools.getJarPath(DriverConsole.class);

    System.setProperty("JS_PLUS_PATH", jsPlusPath);
    System.out.println("SET JS_PLUS_PATH=" + System.getProperty("JS_PLUS_PATH"));

    DriverConsoleBase.initPool();

  }

  public DriverConsole() {
    log = LoggerFactory.getLogger(this.getClass());
  }



  /**
   * Takes no arguments; any argument returns the usage string without calling the base method. The
   * no-argument wrappers that follow use the same shape.
   */
  public Object version(List<String> params) {
    if (params.size() > 0) {
      return "ERROR: Invalid params, eg.'Console.version()'";
    }

    try {
      return this.version();
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      return error(e);
    }
  }

  public Object help(List<String> params) {
    if (params.size() > 0) {
      return "ERROR: Invalid params, eg.'Console.help()'";
    }

    try {
      return this.help();
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      return error(e);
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
      return error(e);
    }
  }


  /**
   * With no argument the engine manager is set up without a library; with one argument the
   * formatted value is passed as the library.
   */
  public Object initScriptEngineManager(List<String> params) {
    if (params.size() > 1) {
      return "ERROR: Invalid params, eg.'Console.initScriptEngineManager(lib) or Console.initScriptEngineManager()'";
    }

    try {
      if (params.size() == 0) {
        initScriptEngineManager();
      } else {
        String lib = formatCommand(params.get(0).trim());
        initScriptEngineManager(lib);
      }
      return "Successfully";
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      return error(e);
    }
  }

  /**
   * Unlike most wrappers this one has no try block, so an exception from reset() reaches the
   * caller.
   */
  public Object reset(List<String> params) {
    if (params.size() > 0) {
      return "ERROR: Invalid params, eg.'Console.reset()'";
    }

    this.reset();

    return "Successfully";
  }

  /**
   * Only exactly one argument passes the check. Boolean.parseBoolean gives true only for "true" in
   * any letter case, so "yes" or "1" sets auto-commit to false; a false result from the base call
   * is reported as "Connection is null".
   */
  public Object setAutoCommit(List<String> params) {
    if (params.size() == 0 || params.size() > 1) {
      return "ERROR: Invalid params, eg.'Console.setAutoCommit(true/false)'";
    }

    Boolean autoCommit = null;
    try {
      if (params.size() == 1) {
        autoCommit = Boolean.parseBoolean(formatCommand(params.get(0).trim()));
      }
      Boolean b = this.setAutoCommit(autoCommit);
      return b ? "Successfully" : "Connection is null";
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      return error(e);
    }
  }

  /**
   * One argument is taken as the SQL file path with a null schema; two are taken as schema then
   * path.
   */
  public Object genCreateTables(List<String> params) {
    if (params.size() == 0 || params.size() > 2) {
      return "ERROR: Invalid params, eg.'Console.genCreateTables(schema,sqlFilePath) or Console.genCreateTablesForMySql(sqlFilePath)'";
    }
    String schema = null;
    String sqlFilePath = null;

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
      return error(e);
    }
  }

  /**
   * Same one-or-two argument split as genCreateTables: a lone argument is the table name and the
   * schema stays null.
   */
  public Object genCreateTable(List<String> params) {
    if (params.size() == 0 || params.size() > 2) {
      return "ERROR: Invalid params, eg.'Console.genCreateTable(schema,tableName) or Console.genCreateTableForMySql(tableName)'";
    }
    String schema = null;
    String tableName = null;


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
      return error(e);
    }
  }

  /**
   * The count check rejects only more than one argument; an empty list reaches get(0), whose
   * IndexOutOfBoundsException is caught and returned through error(e).
   */
  public Object setCacheApi(List<String> params) {
    if (params.size() > 1) {
      return "ERROR: Invalid params, eg.'Console.setCacheApi(apiClass)'";
    }

    try {

      String apiClass = formatCommand(params.get(0).trim());

      setCacheApi(apiClass);

      return String.format("Changed cache api to %s", apiClass);
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      return error(e);
    }
  }

  /**
   * All three arguments are read, so a call with one or two arguments fails at get and comes back
   * as an error result. A blank variable is compared as the text "NULL", so
   * Console.when(X,NULL,file) runs file when X is unset; the comparison with equals is
   * case-sensitive.
   */
  public Object when(List<String> params) {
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
      return error(e);
    }
  }



  /**
   * Returns null on success and has no try block, so failures from the base into reach the caller.
   */
  public Object into(List<String> params) {
    if (params.size() > 1) {
      return "ERROR: Invalid params, eg.'Console.into(variableName)'";
    }

    String name = formatCommand(params.get(0).trim());

    this.into(name);

    return null;
  }


  /**
   * The base method's boolean result is mapped to "Successfully" or "Failed"; exceptions come back
   * through error(e).
   */
  public Object executeForJava(List<String> params) {
    if (params.size() > 1) {
      return "ERROR: Invalid params, eg.'Console.executeForJava(command)'";
    }

    try {

      String command = formatCommand(params.get(0).trim());

      boolean b = this.executeForJava(command);

      return b ? "Successfully" : "Failed";
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      return error(e);
    }
  }

  /**
   * Always calls the base execute with true as its first argument, the same value main passes for
   * commands typed at the prompt.
   */
  public Object execute(List<String> params) {
    if (params.size() > 1) {
      return "ERROR: Invalid params, eg.'Console.execute(command)'";
    }

    try {
      String command = formatCommand(params.get(0).trim());

      boolean b = this.execute(true, command);

      return b ? "Successfully" : "Failed";
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      return error(e);
    }
  }

  /**
   * A lone argument is the CSV folder with a null schema. There is no try block, so the base
   * importTables result or exception is passed through unchanged.
   */
  public Object importTables(List<String> params) {
    if (params.size() == 0 || params.size() > 2) {
      return "ERROR: Invalid params, eg.'Console.importTables(csvFolder) or Console.importTables(schema,csvFolder)'";
    }
    String schema = null;
    String csvFolder = null;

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
    if (params.size() > 0) {
      return "ERROR: Invalid params, eg.'Console.clearLastSelectCommand()'";
    }

    this.clearLastSelectCommand();
    return "Cleared last select command";
  }

  public Object exportTables(List<String> params) {
    if (params.size() == 0 || params.size() > 2) {
      return "ERROR: Invalid params, eg.'Console.exportTables(schema,toCsvFolder) or Console.exportTables(toCsvFolder)'";
    }

    // Encryption is used only when the console variable AES_KEY is not blank. Its length must be
    // from 16 to 256 inclusive, so a 15-character key returns the error before anything is
    // exported. A valid key is printed to standard output so it can be set again for the import.
    String _aesKey = consoleVariables.getString("AES_KEY");
    boolean useEncrypt = !CommonTools.isBlank(_aesKey);

    if (useEncrypt) {
      if (_aesKey.length() < 16 || _aesKey.length() > 256) {
        return "ERROR: Invalid Console.AES_KEY (Required 16 - 256 chars)";
      }
      System.out.println("*********************************************");
      System.out.println("Please remember the info(For import),");
      System.out.println(String.format("Console.AES_KEY=%s;", _aesKey));
      System.out.println("*********************************************");
    }

    try {
      String schema = null;

      String exportToFolder = null;

      if (params.size() == 1) {
        schema = null;
        exportToFolder = formatCommand(params.get(0).trim());
      }

      if (params.size() == 2) {
        // The literal NULL in any case means no schema.
        schema = formatCommand(params.get(0).trim()).toUpperCase().equals("NULL") ? null : formatCommand(params.get(0).trim());
        exportToFolder = formatCommand(params.get(1).trim());
      }

      return exportTables(schema, exportToFolder);

    } catch (Exception e) {
      log.error(e.getMessage(), e);
      return error(e);
    }
  }

  /**
   * One argument is the table name; two are schema and table name. The list of row maps is turned
   * into the console's result form by toResultList.
   */
  public Object desc(List<String> params) {
    if (params.size() == 0 || params.size() > 2) {
      return "ERROR: Invalid params, eg.'Console.desc(tableName) or Console.desc(schema,tableName)'";
    }

    try {
      String schema = null;
      String tableName = null;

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
      return error(e);
    }
  }

  /**
   * With no argument the schema stays null; the returned tables are copied into a new list before
   * toResultList.
   */
  public Object showTables(List<String> params) {
    if (params.size() > 1) {
      return "ERROR: Invalid params, eg.'Console.showTables() or Console.showTables(schema)'";
    }
    try {
      String schema = null;

      List<Map<String, Object>> tables = new ArrayList<>();

      if (params.size() == 1) {
        schema = formatCommand(params.get(0).trim());
      }

      tables.addAll(showTables(schema));

      return toResultList(tables);

    } catch (Exception e) {
      log.error(e.getMessage(), e);
      return error(e);
    }
  }

  /**
   * The single map from the base method is wrapped in a one-element list because toResultList
   * takes a list of maps.
   */
  public Object showColumnTypes(List<String> params) {
    if (params.size() == 0 || params.size() > 1) {
      return "ERROR: Invalid params, eg.'Console.showColumnTypes(tableName)'";
    }

    try {
      String tableName = formatCommand(params.get(0).trim());

      Map<String, Object> result = showColumnTypes(tableName);

      List<Map<String, Object>> list = new ArrayList<>();
      list.add(result);
      return toResultList(list);

    } catch (Exception e) {
      log.error(e.getMessage(), e);
      return error(e);
    }
  }

  /**
   * Same one-map-in-a-list wrapping as showColumnTypes, with the per-column classes as the map.
   */
  public Object showColumnClasses(List<String> params) {
    if (params.size() == 0 || params.size() > 1) {
      return "ERROR: Invalid params, eg.'Console.showColumnClasses(tableName)'";
    }

    try {
      String tableName = formatCommand(params.get(0).trim());

      Map<String, Object> result = showColumnClasses(tableName);

      List<Map<String, Object>> list = new ArrayList<>();
      list.add(result);
      return toResultList(list);

    } catch (Exception e) {
      log.error(e.getMessage(), e);
      return error(e);
    }
  }

  /**
   * The path is checked again after formatCommand, so an argument that formats to blank text is
   * rejected. The catch returns error(e) without logging.
   */
  public Object exportTo(List<String> params) {
    if (params.size() == 0 || params.size() > 1) {
      return "ERROR: Invalid params, eg.'Console.exportTo(path)'";
    }


    try {
      String file = formatCommand(params.get(0).trim());

      if (CommonTools.isBlank(file)) {
        return "ERROR: Invalid params, eg.'Console.exportTo(path)'";
      }

      this.exportTo(file);
      return "Successfully";
    } catch (Exception e) {
      return error(e);
    }

  }

  /**
   * Accepts only two arguments (table name, csv) or three (schema, table name, csv).
   */
  public Object importFrom(List<String> params) {
    if (params.size() == 0 || params.size() == 1 || params.size() > 3) {
      return "ERROR: Invalid params, eg.'Console.importFrom(schema,tableName,csv) or Console.importFrom(tableName,csv)'";
    }

    try {
      String schema = null;
      String tableName = null;
      this.consoleVariables.getInteger("BatchSize", DEFAULT_BatchSize);

      String csv = null;

      if (params.size() == 2) {
        tableName = formatCommand(params.get(0).trim());
        csv = params.get(1).trim();
      }

      if (params.size() == 3) {
        // Same NULL rule as exportTables. The csv argument is passed without formatCommand.
        schema = formatCommand(params.get(0).trim()).toUpperCase().equals("NULL") ? null : formatCommand(params.get(0).trim());
        tableName = formatCommand(params.get(1).trim());
        csv = params.get(2).trim();
      }

      return importFrom(schema, tableName, csv);

    } catch (Exception e) {
      log.error(e.getMessage(), e);
      return error(e);
    }

  }

  /**
   * Only exactly one argument gets past the first check. The argument is formatted without
   * trimming, and blank text is rejected before executeBatch runs.
   */
  public Object batch(List<String> params) {
    if (params.size() == 0 || params.size() > 1) {
      return "ERROR: Invalid params, eg.'Console.batch(path)'";
    }
    if (params.size() == 0) {
      return "Successfully";
    }
    String batFile = formatCommand(params.get(0));

    if (CommonTools.isBlank(batFile)) {
      return "ERROR: Invalid params, eg.'Console.batch(path)'";
    }


    return executeBatch(batFile);
  }

  /**
   * The single argument is passed as text, for example "10s", to the base sleep method.
   */
  public Object sleep(List<String> params) {
    if (params.size() == 0 || params.size() > 1) {
      return "ERROR: Invalid params, eg.'Console.sleep(10s)'";
    } else {
      String ms = "0s";
      if (params.size() == 1) {
        ms = formatCommand(params.get(0).trim());
      }

      try {
        sleep(ms);
        return "Successfully";
      } catch (Exception e) {
        log.error(e.getMessage(), e);
        return error(e);
      }

    }

  }

  public Object hostname(List<String> params) {
    if (params.size() > 0) {
      return "ERROR: Invalid params, eg.'Console.hostname()'";
    }

    try {
      return this.hostname();
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      return error(e);
    }
  }

  /**
   * A lone argument is the task with a null timer; two are timer then task. There is no try block,
   * so exceptions from startTask reach the caller.
   */
  public Object startTask(List<String> params) {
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

    this.startTask(taskTimer, task);

    return "Successfully";
  }

  /**
   * Stops the task only when called with no arguments; any argument returns the usage string
   * instead.
   */
  public Object stopTask(List<String> params) {
    if (params.size() == 0) {
      this.stopTask();
      return "Successfully";
    }

    return "ERROR: Invalid params, eg.'Console.stopTask()'";
  }


  /**
   * Only two arguments change anything; a single argument returns null and sets nothing. The value
   * is not trimmed before formatCommand, unlike the key.
   */
  public Object set(List<String> params) {
    if (params.size() == 0 || params.size() > 2) {
      return "ERROR: Invalid params, eg.'Console.set(variableName,value)'";
    } else {
      if (params.size() == 2) {
        String key = formatCommand(params.get(0).trim());
        String value = formatCommand(params.get(1));

        return set(key, value);
      } else {
        return null;
      }
    }
  }

  /**
   * Exactly one argument names the variable whose value show returns.
   */
  public Object show(List<String> params) {
    if (params.size() == 0 || params.size() > 1) {
      return "ERROR: Invalid params, eg.'Console.show(variableName)'";
    } else {
      if (params.size() == 1) {
        String key = formatCommand(params.get(0).trim());
        return show(key);
      } else {
        return null;
      }
    }
  }

  public Object showAll(List<String> params) {
    if (params.size() > 0) {
      return "ERROR: Invalid params, eg.'Console.showAll()'";
    } else {
      return showAll();
    }
  }

  /**
   * Startup runs in a fixed order: parse arguments, handle help, version and exit, load the
   * datasource file, merge the arguments into both variable sets, set up the environment and any
   * task, and then enter the input loop.
   */
  public static void main(String[] args) {

    DriverConsole driverConsole = new DriverConsole();

    Map<String, Object> params = parseArgs(args);

    // A null result from parseArgs becomes an empty map, so params is never null after this point.
    if (params == null) {
      params = new HashMap<String, Object>();
    }

    // The help, version and exit flags are checked in that order, before any configuration is
    // read, and each prints its result and ends the process with status 0.
    if (params.containsKey("help")) {
      System.out.println(driverConsole.help());

      System.exit(0);
    }


    if (params.containsKey("version")) {
      System.out.println(driverConsole.version());

      System.exit(0);
    }

    if (params.containsKey("exit")) {
      System.out.println(exit());

      System.exit(0);
    }

    // DataSource.properties is tried first and Datasource.properties second; if neither is found,
    // the connection settings come only from the arguments and the prompts in the loop.
    File datasourceConfigFile = CommonTools.getSystemProperties(DriverDataSource.class, "APP_DATASOURCE",
            "DataSource.properties");

    if (datasourceConfigFile == null) {
      datasourceConfigFile = CommonTools.getSystemProperties(DriverDataSource.class, "APP_DATASOURCE",
              "Datasource.properties");
    }

    if (datasourceConfigFile != null) {
      try {
        String datasourceConfigContent = FileTools.text(datasourceConfigFile.getAbsolutePath());

        driverConsole.datasourceVariables.load(new StringReader(datasourceConfigContent));

      } catch (Exception e) {

        Logger.systemError(DriverConsole.class, e.getMessage(), e);

        // The result of error(e) is discarded, so startup continues even when the properties file
        // cannot be read.
        error(e);
      }
    }


    if (params != null) {
      driverConsole.consoleVariables.putAllAndReturnSlef(params);//赋值
      // The DataSource options given here override DataSource.properties, as in Main.
      driverConsole.datasourceVariables.putAllAndReturnSlef(params);
      driverConsole.consoleVariables.putAndReturnSlef("Task", params.get("Task"));//赋值 Task
      if (params.get("TaskTimer") != null) {//赋值 TaskTimer
        driverConsole.consoleVariables.putAndReturnSlef("TaskTimer", params.get("TaskTimer"));
      }

      // 缓存池 - 初始化大小
      if (driverConsole.consoleVariables.containsKey("CacheArrayInitPool")) {
        // The pool is resized only when CacheArrayInitPool was given; 100 is the fallback passed
        // to getInteger.
        CacheArray.initPool(driverConsole.consoleVariables.getInteger("CacheArrayInitPool", 100));
      }
    }

    driverConsole.checkHistory();

    commands = new StringBuffer();
    String line = null;
    Scanner scanner = new Scanner(System.in);

    // Defaults are filled in next: Env becomes java and ScriptEngine becomes nashorn when blank,
    // and the engine name is stored in the console variables.
    String env = (String) params.get("Env");
    String scriptEngine = (String) params.get("ScriptEngine");
    String scriptJar = (String) params.get("ScriptJar");

    if (CommonTools.isBlank(env)) {
      env = "java";
    }

    if (CommonTools.isBlank(scriptEngine)) {
      scriptEngine = "nashorn";
    }

    driverConsole.consoleVariables.putAndReturnSlef("ScriptEngine", scriptEngine);

    if (CommonTools.isBlank(scriptJar)) {
      scriptJar = null;
    }

    // A task counts as present when the Task console variable, copied from the arguments, is not
    // blank.
    boolean haveTask = !CommonTools.isBlank(driverConsole.consoleVariables.getString("Task"));

    // In jdbc mode a task runs before any input is read, after open() succeeds; a failed open ends
    // the process with status 1.
    if (env.toUpperCase().equals("JDBC") && haveTask) {// 直接执行task
      if (!driverConsole.open()) {
        System.exit(1);
      }
      driverConsole.taskExecute();
    }

    // The java environment uses "/" as the command end marker and "java" as the prompt name, so a
    // script may run over several lines until a line ends it.
    if (env.toUpperCase().equals("JAVA")) {
      driverConsole.isJavaEnv = true;
      driverConsole.consoleVariables.putAndReturnSlef("CommandEnd", "/");// 用于命令结束符
      driverConsole.consoleVariables.putAndReturnSlef("Name", "java");

      System.out.println("Changed CommandEnd to '/'");


      try {

        // An explicit ScriptJar wins; otherwise the ScriptJar folder under JS_PLUS_PATH is used if
        // it exists, and if it does not, the engine manager is set up without a library.
        if (scriptJar == null) {

          Path defaultScriptJar = Paths.get(String.format("%s/ScriptJar", System.getProperty("JS_PLUS_PATH")));

          if (Files.exists(defaultScriptJar)) {
            driverConsole.initScriptEngineManager(defaultScriptJar.toString());
          } else {
            driverConsole.initScriptEngineManager();
          }

        } else {
          driverConsole.initScriptEngineManager(scriptJar);
        }

        if (haveTask) {
          driverConsole.taskExecute();
        }

      } catch (Exception e) {
        // A failure in engine setup or in the task is reported, but main still goes on into the
        // input loop.
        error(e);

        Logger.systemError(DriverConsole.class, e.getMessage(), e);
      }
    }

    // The first DriverJar prompt is printed only outside the java environment and only when no
    // DriverJar is configured yet.
    if ((!driverConsole.isJavaEnv) && !driverConsole.datasourceVariables.containsKey("DriverJar")) {
      System.out.print("DriverJar? ");
    }

    // Outside the java environment each line first fills the next missing setting in the order
    // DriverJar, Driver, Url, Username, Password; after storing a value the code prompts for the
    // next missing one and waits for another line.
    while (scanner.hasNextLine() && (line = scanner.nextLine()) != null) {

      // DriverJar
      if (!driverConsole.isJavaEnv) {

        // JAVA ENV
        if (env.toUpperCase().equals("JAVA") && (!driverConsole.datasourceVariables.containsKey("DriverJar"))) {
          // When the environment is still named java but java mode is no longer active and
          // DriverJar is missing, the environment switches to jdbc, the current line is dropped,
          // and DriverJar is requested.
          env = "jdbc";
          System.out.print("DriverJar? ");
          continue;
        } else if (!driverConsole.datasourceVariables.containsKey("DriverJar")) {

          String driverJar = line;

          if (driverJar == null) {
            System.out.print("DriverJar? ");
            continue;
          }

          driverConsole.datasourceVariables.putAndReturnSlef("DriverJar", driverJar);

          // Driver
          if (!driverConsole.datasourceVariables.containsKey("Driver")) {
            System.out.print("Driver? ");
            continue;
          }

        }

        // Driver
        if (!driverConsole.datasourceVariables.containsKey("Driver")) {

          String driver = line;

          // A blank Driver line repeats the prompt; the Url and Username steps below handle blank
          // lines the same way.
          if (CommonTools.isBlank(driver)) {
            System.out.print("Driver? ");
            continue;
          }

          driverConsole.datasourceVariables.putAndReturnSlef("Driver", driver);

          // Url
          if (!driverConsole.datasourceVariables.containsKey("Url")) {
            System.out.print("Url? ");
            continue;
          }
        }

        // Url
        if (!driverConsole.datasourceVariables.containsKey("Url")) {

          String url = line;

          if (CommonTools.isBlank(url)) {
            System.out.print("Url? ");
            continue;
          }

          driverConsole.datasourceVariables.putAndReturnSlef("Url", url);

          // Username
          if (!driverConsole.datasourceVariables.containsKey("Username")) {
            System.out.print("Username? ");
            continue;
          }
        }

        // Username
        if (!driverConsole.datasourceVariables.containsKey("Username")) {

          String username = line;

          if (CommonTools.isBlank(username)) {
            System.out.print("Username? ");
            continue;
          }

          driverConsole.datasourceVariables.putAndReturnSlef("Username", username);

          // Password
          if (!driverConsole.datasourceVariables.containsKey("Password")) {
            // The password is read through Main.readPassword and then a further line is read from
            // the scanner. Non-empty characters from readPassword win and are trimmed; otherwise
            // the trimmed typed line is used if it is not empty. If both are empty, Password stays
            // unset, so the next pass asks again.
            password = Main.readPassword();
            String passwordText = scanner.nextLine();

            if (passwordText != null) {
              passwordText = passwordText.trim();
            }

            if (password != null && password.length > 0) {

              driverConsole.datasourceVariables.putAndReturnSlef("Password", new String(password).trim());

            } else {
              if (passwordText.length() > 0) {
                driverConsole.datasourceVariables.putAndReturnSlef("Password", passwordText);
              }
            }

            continue;
          }
        }


        // Password
        if (!driverConsole.datasourceVariables.containsKey("Password") && (password == null || password.length == 0)) {
          password = Main.readPassword();
          String passwordText = scanner.nextLine();

          if (passwordText != null) {
            passwordText = passwordText.trim();
          }

          if (password != null && password.length > 0) {

            driverConsole.datasourceVariables.putAndReturnSlef("Password", new String(password).trim());

          } else {
            if (passwordText.length() > 0) {
              driverConsole.datasourceVariables.putAndReturnSlef("Password", passwordText);
            }
          }

          continue;
        } else {
          // When characters were read earlier but the Password key is still missing, they are
          // stored here without trimming.
          if (!driverConsole.datasourceVariables.containsKey("Password") && password != null) {
            driverConsole.datasourceVariables.putAndReturnSlef("Password", new String(password));
          }
        }


        // The connection is opened only while firstOpen is set; a failed open ends the process
        // with status 1.
        if (driverConsole.firstOpen) {
          if (!driverConsole.open()) {
            System.exit(1);
          }
        }
      }

      // A task that has not yet run is started here, on the first line that gets past connection
      // setup, before that line is handled as a command.
      if (!driverConsole.taskExecuted) {
        driverConsole.taskExecute();
      }


      // print header
      if ((command == null) && (!isEnd) && (!isCancel)) {
        System.out.print(String.format("%s> ", driverConsole.consoleVariables.getString("Name", "jdbc")));
      }

      command = line;


      // A cancel line drops everything collected so far and prints a fresh prompt; the cancel line
      // itself is not added to the buffer.
      isCancel = driverConsole.isCommandCancel(command);
      if (isCancel) {
        commands = new StringBuffer();
        command = null;
        System.out.println("Canceled");
        System.out.print(String.format("%s> ", driverConsole.consoleVariables.getString("Name", "jdbc")));
        continue;
      }

      // Read before dispatch. If a command switches between java and jdbc mode, this cancel marker
      // is passed to the handler for the mode that is now active.
      String commandCancel = driverConsole.consoleVariables.getString("CommandCancel", "!");

      isEnd = driverConsole.isCommandEnd(command);

      // Lines are joined with a trailing space, and the ending line is included. In java mode "int
      // a = 1;" followed by "/" gives "int a = 1; / ".
      commands.append(command);
      commands.append(" ");

      if (isEnd) {

        // command handler
        if (driverConsole.isJavaEnv) {
          driverConsole.executeForJava(commands.toString());// 执行java代码

          if (!driverConsole.isJavaEnv) {
            driverConsole.execute(true, commandCancel);// 执行要 取消
          }

        } else {
          driverConsole.execute(true, commands.toString());// 执行

          if (driverConsole.isJavaEnv) {
            driverConsole.executeForJava(commandCancel);
          }
        }

        // print header
        System.out.print(String.format("%s> ", driverConsole.consoleVariables.getString("Name", "jdbc")));

        // Clearing the buffer and command after dispatch starts the next command empty, and the
        // prompt printed just above shows that the console is waiting for it.
        commands = new StringBuffer();
        command = null;
      }
    }
  }


}
