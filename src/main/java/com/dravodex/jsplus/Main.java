/*
 * Starts the interactive console: it picks a console type from the Env argument, registers it,
 * loads DataSource.properties and then overlays the command-line options on both the console and
 * datasource variables. Each environment sets its own CommandEnd, can run a Task at startup, and
 * then the code reads standard input line by line. In JDBC mode, each line first answers a setup
 * prompt for the first missing DriverJar, Driver, Url, Username or Password, and the connection is
 * opened when they are all set. Later lines are buffered in commands until isCommandEnd matches or
 * isCommandCancel discards them, and the buffer goes to the executeVia method of the current
 * console's mode. The static fields carry this buffering state from one input line to the next.
 */
package com.dravodex.jsplus;

import com.dravodex.cache.CacheArray;
import com.dravodex.tool.CommonTools;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * command is null at the start of a new command, which is when the prompt is printed; commands
 * holds the lines gathered so far; isEnd and isCancel describe the previous line.
 */
public final class Main {
	private static ScriptConsole mainConsole = null;
	private static char[] password = null;
	private static String command = null;
	private static StringBuffer commands = null;
	private static boolean isEnd = false;
	private static boolean isCancel = false;

	public static void main(String[] args) {
		appMain(args);
	}

	/**
	 * MainAgent.main also calls this, after installing its class transformer.
	 */
	public static void appMain(String[] args) {
		// A null result becomes an empty map so that the getOrDefault and containsKey calls below
		// work.
		Map<String, Object> params = ScriptConsole.parseArgs(args);
		if (params == null) {
			params = new HashMap<>();
		}
		// Env defaults to jdbc. Matching ignores case, so "script" and "SCRIPT" both work.
		String env = (String) params.getOrDefault("Env", "jdbc");
		// A ghost console wraps a script-environment ScriptConsole under a name, which is
		// "DefaultGhost" when GhostName is blank.
		if (env.toUpperCase().equals("GHOST")) {
			ScriptConsole ghostScriptConsole = new ScriptConsole();
			ghostScriptConsole.setUseScriptEnv();
			String ghostName = (String) params.get("GhostName");
			if (CommonTools.isBlank(ghostName)) {
				ghostName = "DefaultGhost";
			}
			mainConsole = new GhostConsole(ghostScriptConsole, ghostName);
			mainConsole.setUseGhostEnv();
		}
		if (env.toUpperCase().equals("JDBC")) {
			mainConsole = new JdbcConsole();
			mainConsole.setUseJdbcEnv();
		}
		if (env.toUpperCase().equals("CMD")) {
			mainConsole = new CmdConsole();
			mainConsole.setUseCmdEnv();
		}
		if (env.toUpperCase().equals("SCRIPT")) {
			mainConsole = new ScriptConsole();
			mainConsole.setUseScriptEnv();
		}
		// mainConsole stays null only when Env matched none of the four values; for example,
		// Env=sql prints "Invalid Env 'sql'." and exits with status 1.
		if (mainConsole == null) {
			System.out.println(String.format("Invalid Env '%s'.", env));
			System.exit(1);
		}
		// The identity hash is the key in CONNECT_CONSOLES, and the input loop compares hash codes
		// to notice that the console has changed.
		int connectHashCode = mainConsole.hashCode();
		System.out.println("New Console: " + connectHashCode);
		ScriptConsole.CONNECT_CONSOLES.put(connectHashCode, mainConsole);
		mainConsole.connect(connectHashCode);
		// help, version and exit are handled after connect and end the process with status 0.
		if (params.containsKey("help")) {
			System.out.println(mainConsole.help());
			System.exit(0);
		}
		if (params.containsKey("version")) {
			System.out.println(mainConsole.version());
			System.exit(0);
		}
		if (params.containsKey("exit")) {
			System.out.println(ScriptConsole.exit());
			System.exit(0);
		}
		// The capitalised file name is tried first. A load failure is printed and startup
		// continues without it.
		File datasourceConfigFile = new File(ScriptConsole.getJsPlusPath() + "/config/DataSource.properties");
		if (!datasourceConfigFile.exists()) {
			datasourceConfigFile = new File(ScriptConsole.getJsPlusPath() + "/config/Datasource.properties");
		}
		if (datasourceConfigFile.exists()) {
			try {
				mainConsole.datasourceVariables.load(datasourceConfigFile);
			} catch (Exception e) {
				e.printStackTrace();
				System.err.println(ScriptConsole.error(e));
			}
		}
		if (params != null) {
			mainConsole.consoleVariables.putAllAndReturnSlef(params);
			// The DataSource options given here override DataSource.properties.
			mainConsole.datasourceVariables.putAllAndReturnSlef(params);
			mainConsole.consoleVariables.putAndReturnSlef("Task", params.get("Task"));
			// TaskTimer is copied only when it is given.
			if (params.get("TaskTimer") != null) {
				mainConsole.consoleVariables.putAndReturnSlef("TaskTimer", params.get("TaskTimer"));
			}
			if (mainConsole.consoleVariables.containsKey("CacheArrayInitPool")) {
				CacheArray.initPool(mainConsole.consoleVariables.getInteger("CacheArrayInitPool", 100));
			}
		}
		mainConsole.checkHistory();
		commands = new StringBuffer();
		String line = null;
		Scanner scanner = new Scanner(System.in);
		// When no ScriptEngine option is given, it is "nashorn" and is stored in the console
		// variables.
		String scriptEngine = (String) params.get("ScriptEngine");
		if (CommonTools.isBlank(scriptEngine)) {
			scriptEngine = "nashorn";
		}
		mainConsole.consoleVariables.putAndReturnSlef("ScriptEngine", scriptEngine);
		boolean haveTask = !CommonTools.isBlank(mainConsole.consoleVariables.getString("Task"));
		// A JDBC task opens the connection before it runs, and a failed open exits with status 1.
		// JDBC statements end with ";", while the other environments use "/".
		if (mainConsole.isUseJdbcEnv() && haveTask) {
			if (!mainConsole.open()) {
				System.exit(1);
			}
			mainConsole.consoleVariables.putAndReturnSlef("CommandEnd", ";");
			System.out.println("Changed CommandEnd to ';'");

			mainConsole.taskExecute();
		}
		if (mainConsole.isUseCmdEnv()) {
			mainConsole.consoleVariables.putAndReturnSlef("CommandEnd", "/");
			System.out.println("Changed CommandEnd to '/'");
			if (haveTask) {
				mainConsole.taskExecute();
			}
		}
		if (mainConsole.isUseScriptEnv()) {
			mainConsole.consoleVariables.putAndReturnSlef("CommandEnd", "/");
			System.out.println("Changed CommandEnd to '/'");
			try {
				boolean allowAccess = true;
				// AllowAllAccess defaults to true; Boolean.parseBoolean turns any value other than
				// "true" (in any case) into false.
				boolean haveAllowAccess = params.containsKey("AllowAllAccess");
				if (haveAllowAccess) {
					allowAccess = Boolean.parseBoolean("" + params.get("AllowAllAccess"));
				}
				mainConsole.initScriptEngineManager(allowAccess);
				if (haveTask) {
					mainConsole.taskExecute();
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.err.println(ScriptConsole.error(e));
			}
		}
		if (mainConsole.isUseGhostEnv()) {
			mainConsole.consoleVariables.putAndReturnSlef("CommandEnd", "/");
			System.out.println("Changed CommandEnd to '/'");
			try {
				if (haveTask) {
					mainConsole.taskExecute();
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.err.println(ScriptConsole.error(e));
			}
		}
		// The first setup prompt is printed here, and the first input line answers it.
		if (mainConsole.isUseJdbcEnv()) {
			if (!mainConsole.datasourceVariables.containsKey("DriverJar")) {
				System.out.print("DriverJar? ");
			}
		}
		try {
			// Scanner.nextLine throws NoSuchElementException at the end of input instead of
			// returning null, so the loop ends through the catch.
			while ((line = scanner.nextLine()) != null) {
				// getConsole may return a different console; when it does, that console replaces
				// mainConsole and its prompt is printed.
				ScriptConsole newConsole = mainConsole.getConsole();
				if (newConsole.hashCode() != mainConsole.hashCode()) {
					mainConsole = newConsole;
					System.out.print(String.format("%s>", mainConsole.getDisplayEngineName()));
				}
				if (mainConsole.isUseJdbcEnv()) {
					// A console of another environment that switched into JDBC mode without a
					// DriverJar prompts first. This line is thrown away, and env becomes "jdbc" so
					// the connection is opened once setup is complete.
					if (!env.toUpperCase().equals("JDBC") && !mainConsole.datasourceVariables.containsKey("DriverJar")) {
						env = "jdbc";
						System.out.print("DriverJar? ");
						continue;
					}
					// Each setup block stores the current line under the first missing key, prints
					// the prompt for the next missing key and continues, so one line answers one
					// prompt.
					if (!mainConsole.datasourceVariables.containsKey("DriverJar")) {
						String driverJar = line;
						if (driverJar == null) {
							System.out.print("DriverJar? ");
							continue;
						}
						mainConsole.datasourceVariables.putAndReturnSlef("DriverJar", driverJar);
						if (!mainConsole.datasourceVariables.containsKey("Driver")) {
							System.out.print("Driver? ");
							continue;
						}
					}
					if (!mainConsole.datasourceVariables.containsKey("Driver")) {
						String driver = line;
						if (CommonTools.isBlank(driver)) {
							System.out.print("Driver? ");
							continue;
						}
						mainConsole.datasourceVariables.putAndReturnSlef("Driver", driver);
						if (!mainConsole.datasourceVariables.containsKey("Url")) {
							System.out.print("Url? ");
							continue;
						}
					}
					if (!mainConsole.datasourceVariables.containsKey("Url")) {
						String url = line;
						if (CommonTools.isBlank(url)) {
							System.out.print("Url? ");
							continue;
						}
						mainConsole.datasourceVariables.putAndReturnSlef("Url", url);
						if (!mainConsole.datasourceVariables.containsKey("Username")) {
							System.out.print("Username? ");
							continue;
						}
					}
					if (!mainConsole.datasourceVariables.containsKey("Username")) {
						String username = line;
						if (CommonTools.isBlank(username)) {
							System.out.print("Username? ");
							continue;
						}
						mainConsole.datasourceVariables.putAndReturnSlef("Username", username);
						if (!mainConsole.datasourceVariables.containsKey("Password")) {
							// After the masked read, one more line is read as a plain-text fallback;
							// the masked value wins when it is not empty.
							password = readPassword();
							String passwordText = scanner.nextLine();
							if (passwordText != null) {
								passwordText = passwordText.trim();
							}
							if (password != null && password.length > 0) {
								mainConsole.datasourceVariables.putAndReturnSlef("Password", new String(password).trim());
							} else if (passwordText.length() > 0) {
								mainConsole.datasourceVariables.putAndReturnSlef("Password", passwordText);
							}
							continue;
						}
					}
					// This runs when the Password key is still missing and no masked value has
					// been read.
					if (!mainConsole.datasourceVariables.containsKey("Password") && (password == null || password.length == 0)) {
						password = readPassword();
						String passwordText = scanner.nextLine();
						if (passwordText != null) {
							passwordText = passwordText.trim();
						}
						if (password != null && password.length > 0) {
							mainConsole.datasourceVariables.putAndReturnSlef("Password", new String(password).trim());
						} else if (passwordText.length() > 0) {
							mainConsole.datasourceVariables.putAndReturnSlef("Password", passwordText);
						}
						continue;
					} else if (!mainConsole.datasourceVariables.containsKey("Password") && password != null) {
						mainConsole.datasourceVariables.putAndReturnSlef("Password", new String(password));
					}
					// The connection is opened only for the jdbc env while firstOpen is set; a
					// failed open exits with status 1.
					if (mainConsole.firstOpen && env.toUpperCase().equals("JDBC")) {
						if (!mainConsole.open()) {
							System.exit(1);
						}
					}
				}
				// The end and cancel branches print their own prompt, so this one is shown only at
				// the start of a fresh command.
				if (command == null && !isEnd && !isCancel) {
					System.out.print(String.format("%s> ", mainConsole.getDisplayEngineName()));
				}
				command = line;
				// A cancel line throws away every buffered line of the current command.
				isCancel = mainConsole.isCommandCancel(command);
				if (isCancel) {
					commands = new StringBuffer();
					command = null;
					System.out.println("Canceled");
					System.out.print(String.format("%s> ", mainConsole.getDisplayEngineName()));
					continue;
				}
				mainConsole.consoleVariables.getString("CommandCancel", "!");
				isEnd = mainConsole.isCommandEnd(command);
				// Lines are joined with a space; for example, "select *" followed by "from t;"
				// becomes "select * from t; ".
				commands.append(command).append(" ");
				if (isEnd) {
					// The current console's mode picks the executor, and then the buffer is reset
					// for the next command.
					if (mainConsole.isUseScriptEnv()) {
						mainConsole.executeViaScript(commands.toString());
					} else if (mainConsole.isUseJdbcEnv()) {
						mainConsole.executeViaJdbc(true, commands.toString());
					} else if (mainConsole.isUseCmdEnv()) {
						mainConsole.executeViaCmd(true, commands.toString());
					} else if (mainConsole.isUseGhostEnv()) {
						mainConsole.executeViaGhost(true, commands.toString());
					}
					System.out.print(String.format("%s> ", mainConsole.getDisplayEngineName()));
					commands = new StringBuffer();
					command = null;
				}
			}
		} catch (Exception e) {
			System.err.println("Current scanner exit.");
		}
	}

	/**
	 * Reads the password masked from the terminal; with piped input there is no terminal, and the
	 * next plain line is the password.
	 */
	static char[] readPassword() {
		if (System.console() == null) {
			System.out.print("Password? ");
			return null;
		}
		return System.console().readPassword("Password?");
	}
}
