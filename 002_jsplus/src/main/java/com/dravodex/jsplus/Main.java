package com.dravodex.jsplus;

import com.dravodex.cache.CacheArray;
import com.dravodex.log.Logger;
import com.dravodex.tool.CommonTools;
import com.dravodex.tool.FileTools;

import java.io.File;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * 入口方法
 * 
 */
public final class Main {
	private static ScriptConsole mainConsole = null; //主控制台
	private static char[] password = null; //数据库用户的密码
	private static String command = null; //控制台命令
	private static StringBuffer commands = null; //控制台命令合并
	private static boolean isEnd = false; //控制台命令是否结束
	private static boolean isCancel = false; //控制台命令是否取消
	
	/**
	 * 入口
	 * @param args 参数
	 */
	public static void main(String[] args) {
		// parseArgs may return null; an empty map keeps the later params.get and containsKey calls
		// from failing.
		Map<String, Object> params = ScriptConsole.parseArgs(args);
		if( params==null ){
			params = new HashMap<String, Object>();
		}
		
		String env = (String)params.get("Env");
		// Env is compared case-insensitively; if it is absent, env is null and toUpperCase throws
		// before any console exists.
		if( env.toUpperCase().equals("JDBC") ){
			mainConsole = new JdbcConsole();
			mainConsole.setUseJdbcEnv();
		}
		if( env.toUpperCase().equals("CMD") ){
			mainConsole = new CmdConsole();
			mainConsole.setUseCmdEnv();
		}
		if( env.toUpperCase().equals("SCRIPT") ){
			mainConsole = new ScriptConsole();
			mainConsole.setUseScriptEnv();
		}
		
		// Any Env other than JDBC, CMD or SCRIPT leaves mainConsole null, so the process stops
		// with exit code 1.
		if( mainConsole==null ){
			System.out.println(String.format("Invalid Env '%s'.", env));
			System.exit(1);
		}
		
		// The console's hash code is its key in CONNECT_CONSOLES and the id passed to connect; the
		// input loop compares hash codes to detect a console switch.
		int connectHashCode = mainConsole.hashCode();
		System.out.println("New Console: "+connectHashCode);
		mainConsole.CONNECT_CONSOLES.put(connectHashCode, mainConsole);
		mainConsole.connect(connectHashCode);
		

		// help, version and exit are handled after connect and end the process before any
		// datasource or task work.
		if( params.containsKey("help") ){
			System.out.println(mainConsole.help());
			System.exit(0);
		}
		if( params.containsKey("version") ){
			System.out.println(mainConsole.version());
			System.exit(0);
		}
		if( params.containsKey("exit") ){
			System.out.println(mainConsole.exit());
			System.exit(0);
		}

		// 读取DataSource.properties数据源配置文件。
		File datasourceConfigFile = CommonTools.getSystemProperties(Main.class, "APP_DATASOURCE", "DataSource.properties");
		// Both spellings of the properties file name are tried; the upper-case D form wins when
		// both exist.
		if ( datasourceConfigFile==null ){
			datasourceConfigFile = CommonTools.getSystemProperties(Main.class, "APP_DATASOURCE", "Datasource.properties");
		}
		if (datasourceConfigFile!=null) {
			try {
				String datasourceConfigContent = FileTools.text(datasourceConfigFile.getAbsolutePath());
				mainConsole.datasourceVariables.load(new StringReader(datasourceConfigContent));
			} catch (Exception e) {
				Logger.systemError(Main.class, e.getMessage(), e);
				mainConsole.error(e);
			}
		}
		
		// params is never null here, so this block always runs.
		if ( params!=null ) {
			mainConsole.consoleVariables.putAllAndReturnSlef(params);
			mainConsole.consoleVariables.putAndReturnSlef("Task", params.get("Task"));
			if( params.get("TaskTimer")!=null ){
				mainConsole.consoleVariables.putAndReturnSlef("TaskTimer", params.get("TaskTimer"));
			}
			
			if( mainConsole.consoleVariables.containsKey("CacheArrayInitPool") ){
				// CacheArrayInitPool is applied only when present; 100 is used if its value cannot
				// be read as an integer.
				int initPool = mainConsole.consoleVariables.getInteger("CacheArrayInitPool", 100);
				CacheArray.initPool(initPool);
			}
		}
		mainConsole.checkHistory();
		commands = new StringBuffer();
		
		
		String line = null;
		Scanner scanner = new Scanner(System.in);
		
		// A blank or missing ScriptEngine falls back to nashorn, and the choice is stored for the
		// console to read.
		String scriptEngine = (String)params.get("ScriptEngine");
		if( CommonTools.isBlank(scriptEngine) ){
			scriptEngine = "nashorn";
		}
		mainConsole.consoleVariables.putAndReturnSlef("ScriptEngine", scriptEngine);

		boolean havaTask = !CommonTools.isBlank(mainConsole.consoleVariables.getString("Task"));	
		// 读取不同环境下的SQL脚本文件并运行。
		if( mainConsole.isUseJdbcEnv() && havaTask ){
			if( !mainConsole.open() ){
				System.exit(1);
			}
			mainConsole.consoleVariables.putAndReturnSlef("CommandEnd", ";");
			System.out.println("Changed CommandEnd to ';'");
			mainConsole.taskExecute();
		}
		// CMD and SCRIPT consoles end a command with a slash instead of a semicolon.
		if( mainConsole.isUseCmdEnv() ){
			// 切换命令结束字符为 /
			mainConsole.consoleVariables.putAndReturnSlef("CommandEnd", "/");
			System.out.println("Changed CommandEnd to '/'");
			if( havaTask ){
				mainConsole.taskExecute();
			}
		}
		if( mainConsole.isUseScriptEnv() ){
			// 切换命令结束字符为 /
			mainConsole.consoleVariables.putAndReturnSlef("CommandEnd", "/");
			System.out.println("Changed CommandEnd to '/'");
			
			try {
				// Script access defaults to full; only a value that parses as true keeps it when
				// AllowAllAccess is given, so any other text turns it off.
				boolean allowAllAccess = true;
				boolean havaAllowAllAccess = params.containsKey("AllowAllAccess");
				if ( havaAllowAllAccess ) {
					allowAllAccess = Boolean.parseBoolean(""+params.get("AllowAllAccess"));
				}
				mainConsole.initScriptEngineManager(allowAllAccess);
				if( havaTask ){
					mainConsole.taskExecute();
				}
				
			} catch (Exception e) {
				mainConsole.error(e);
				Logger.systemError(Main.class, e.getMessage(), e);
			}
		}	
		
		// 操作台
		if( mainConsole.isUseJdbcEnv() ){
			// Without DriverJar in the file, the first line read from stdin is taken as the driver
			// jar path.
			if( !mainConsole.datasourceVariables.containsKey("DriverJar") ){
				System.out.print("DriverJar? ");
			}
		}
		
		try {
			// nextLine throws at end of input rather than returning null, so the loop ends through
			// the catch below.
			while ((line = scanner.nextLine()) != null) {
				
				// 检查Console是否被修改
				ScriptConsole newConsole = mainConsole.getConsole();
				// A command may swap the active console; the prompt is reprinted with the new
				// engine name.
				if( newConsole.hashCode()!=mainConsole.hashCode() ){
					mainConsole = newConsole;
					System.out.print(String.format("%s>", mainConsole.getDisplayEngineName()));
				}
				
				// JDBC连接
				if( mainConsole.isUseJdbcEnv() ){
					// A script console that has become a JDBC console asks for DriverJar and skips
					// the current line, which belongs to the script.
					if( env.toUpperCase().equals("SCRIPT") ){
						if( !mainConsole.datasourceVariables.containsKey("DriverJar") ){
							// 设置使用JDBC模式
							env = "jdbc";
							System.out.print("DriverJar? ");
							continue;
						}
					}
					// Connection settings are collected one line at a time in this order:
					// DriverJar, Driver, Url, Username, Password. Each missing value consumes the
					// current line and prompts for the next.
					if( !mainConsole.datasourceVariables.containsKey("DriverJar") ){
						String driverJar = line;
						if( driverJar == null ){
							System.out.print("DriverJar? ");
							continue;
						}else {
							mainConsole.datasourceVariables.putAndReturnSlef("DriverJar", driverJar);
						}
						if( !mainConsole.datasourceVariables.containsKey("Driver") ){
							System.out.print("Driver? ");
							continue;
						}
					}
					
					if( !mainConsole.datasourceVariables.containsKey("Driver") ){
						String driver = line;
						if( CommonTools.isBlank(driver) ){
							System.out.print("Driver? ");
							continue;
						}else {
							mainConsole.datasourceVariables.putAndReturnSlef("Driver", driver);
						}
						if( !mainConsole.datasourceVariables.containsKey("Url") ){
							System.out.print("Url? ");
							continue;
						}
					}
					
					if( !mainConsole.datasourceVariables.containsKey("Url") ){
						String url = line;
						if( CommonTools.isBlank(url) ){
							System.out.print("Url? ");
							continue;
						}else {
							mainConsole.datasourceVariables.putAndReturnSlef("Url", url);
						}
						if( !mainConsole.datasourceVariables.containsKey("Username") ){
							System.out.print("Username? ");
							continue;
						}
					}
					
					if( !mainConsole.datasourceVariables.containsKey("Username") ){
						String username = line;
						if( CommonTools.isBlank(username) ){
							System.out.print("Username? ");
							continue;
						}else {
							mainConsole.datasourceVariables.putAndReturnSlef("Username", username);
						}
						if( !mainConsole.datasourceVariables.containsKey("Password") ){
							// System.console() is null when stdin is not a terminal, so this
							// prompt only works interactively.
							password = System.console().readPassword("Password?");
							// An extra line is read as a fallback password when readPassword
							// returns nothing.
							String passwordText = scanner.nextLine();
							if ( passwordText!=null ) {
								passwordText = passwordText.trim();
							}
							if( password!=null && password.length>0 ){
								mainConsole.datasourceVariables.putAndReturnSlef("Password", new String(password).trim()); // 手动输入密码
								continue;
							}else {
								if( passwordText.length()>0) {
									// DataSource.properties配置文件未设置密码，则手动输入。
									mainConsole.datasourceVariables.putAndReturnSlef("Password", passwordText);
								}
							}
							continue;
						}
					}
					
					// This catches the case where Username came from the file but Password did
					// not.
					if( !mainConsole.datasourceVariables.containsKey("Password") && (password==null||password.length==0) ){
						password = System.console().readPassword("Password?");
						String passwordText = scanner.nextLine();
						if ( passwordText!=null ) {
							passwordText = passwordText.trim();
						}
						if( password!=null && password.length>0 ){
							mainConsole.datasourceVariables.putAndReturnSlef("Password", new String(password).trim()); // 手动输入密码
							continue;
						}else {
							if( passwordText.length()>0) {
								// DataSource.properties配置文件未设置密码，则手动输入。
								mainConsole.datasourceVariables.putAndReturnSlef("Password", passwordText);
							}
						}
						continue;
					}
					
					// A password kept in the static field from an earlier prompt is restored when
					// the datasource variables no longer contain it.
					if( !mainConsole.datasourceVariables.containsKey("Password") && (password!=null) ){
						mainConsole.datasourceVariables.putAndReturnSlef("Password", new String(password));
					}

					// The connection is opened once, on the first line after the settings are
					// complete; failure ends the process.
					if( mainConsole.firstOpen ){
						if( !mainConsole.open() ){
							System.exit(1);
						}
					}	
				}

				if( command==null && !isEnd && !isCancel ){
					System.out.print(String.format("%s> ", mainConsole.getDisplayEngineName()));
				}

				command = line;
				// A cancel line drops every buffered line of the pending command.
				isCancel = mainConsole.isCommandCancel(command);
				if( isCancel ){
					commands = new StringBuffer();
					command = null;
					System.out.println("Canceled");
					System.out.print(String.format("%s> ", mainConsole.getDisplayEngineName()));
					continue;
				}
				
				String last_command = mainConsole.consoleVariables.getString("CommandCancel", "!");

				// 设置命令行内容
				isEnd = mainConsole.isCommandEnd(command);
				// Lines are joined with single spaces until a line ends the command, so a
				// multi-line command runs as one string.
				commands.append(command);
				commands.append(" ");

				// 执行命令
				if ( isEnd ) {
					// The execution path follows the current console's environment, which may
					// differ from the Env given at startup.
					if( mainConsole.isUseScriptEnv() ){
						// 支持脚本执行
						mainConsole.executeViaScript(commands.toString());
					}else if( mainConsole.isUseJdbcEnv() ){
						// 支持JDBC执行
						mainConsole.executeViaJdbc(true,commands.toString());
					}else if( mainConsole.isUseCmdEnv() ){
						// 支持命令执行
						mainConsole.executeViaCmd(true,commands.toString());
					}
					System.out.print(String.format("%s> ", mainConsole.getDisplayEngineName()));
					commands = new StringBuffer();
					command = null;
				}
				
			}
		} catch (Exception e) {
			// Any exception from the loop, including end of input, ends the console.
			System.err.println("Current scanner exit.");
		}
	}
}
