/*
 * Runs the script console in its own process and checks its printed output. The tests cover help,
 * version and remote exit, plain and encrypted JavaScript, and access limits on Nashorn,
 * GraalVM.js and the generic js engine. They also cover words that switch between CMD, JDBC and
 * SCRIPT modes, history recall, TextScript templates and minute schedules. Script commands end
 * with '/', and a mode switch changes that end character.
 */
package com.dravodex.jsplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dravodex.TestSupport;
import com.dravodex.tool.CipherTools;

class ScriptConsoleTest {

	@TempDir
	Path home;

	@Test
	void helpVersionAndExitOfAllConsoles() throws Exception {
		String help = TestSupport.runConsole(home, "", null, "--help");
		assertTrue(help.contains("Usage,") && help.endsWith("exit=0"), help);
		String version = TestSupport.runConsole(home, "", null, "-Env", "SCRIPT", "--version");
		assertTrue(version.contains("6.0.0 (Build 2026.03.28)") && version.endsWith("exit=0"), version);

		// One console keeps running while a second run sends --exit. The first must then stop
		// within 20 seconds with exit value 0.
		Process other = TestSupport.startConsole(home, "-Env", "SCRIPT");
		Thread.sleep(1500);
		String exit = TestSupport.runConsole(home, "", null, "--exit");
		assertTrue(exit.contains("Successfully"), exit);
		assertTrue(other.waitFor(20, TimeUnit.SECONDS));
		assertEquals(0, other.exitValue());
	}

	@Test
	void javaScriptRunsWithTheConsoleAndEncryptedScripts() throws Exception {
		Path script = home.resolve("secret.js");
		// The script file is AES-encrypted, and the console gets the same key through
		// -Script_Cipher_AesKey, so the file runs and prints "decrypted 6".
		Files.write(script, CipherTools.AESEncrypt("script key", "print('decrypted ' + (2*3))".getBytes(StandardCharsets.UTF_8)));
		String out = TestSupport.runConsole(home, String.join("\n", "print(1+2)/", "print(Console.version())/",
				"Console.eval('" + script + "')/", "var items = Console.getGlobalCacheArray(); Console.callback(function() {}, false);"
						+ " for (var i = 0; i < 300; i++) items.add(i); Console.sleep('2s'); print('threads ' + java.lang.Thread.activeCount())/",
				"print('done')/", ""), "done", "-Env", "SCRIPT",
				"-Script_Cipher_AesKey", "script key");
		assertTrue(out.contains("nashorn> 3\n"), out);
		assertTrue(out.contains("6.0.0 (Build 2026.03.28)"), out);
		assertTrue(out.contains("decrypted 6"), out);
		java.util.regex.Matcher threads = java.util.regex.Pattern.compile("threads (\\d+)").matcher(out);
		assertTrue(threads.find() && Integer.parseInt(threads.group(1)) < 100, out);

		String graal = TestSupport.runConsole(home, "print(1+2)/\nprint('done')/\n", "done", "-Env", "SCRIPT", "-ScriptEngine",
				"GraalVM.js");
		assertTrue(graal.contains("js> 3\n"), graal);

		// With AllowAllAccess false, looking up a Java class fails with ClassNotFoundException,
		// and ScriptClassLoader is undefined.
		String denied = TestSupport.runConsole(home, "print(java.lang.System.getProperty('user.home'))/\n"
				+ "print('loader ' + typeof ScriptClassLoader)/\nprint('done')/\n", "done", "-Env", "SCRIPT", "-AllowAllAccess", "false");
		assertTrue(denied.contains("ERROR: java.lang.ClassNotFoundException"), denied);
		assertTrue(denied.contains("loader undefined"), denied);
		// On the generic js engine with the same setting, ScriptClassLoader exists but prints
		// null.
		String generic = TestSupport.runConsole(home, "print('loader ' + ScriptClassLoader)/\nprint('done')/\n", "done", "-Env",
				"SCRIPT", "-ScriptEngine", "js", "-AllowAllAccess", "false");
		assertTrue(generic.contains("loader null"), generic);
	}

	@Test
	void wordsSwitchTheConsoleAndHistoryShowsPastCommands() throws Exception {
		Files.createDirectories(home.resolve("config"));
		Files.writeString(home.resolve("config/DataSource.properties"), TestSupport.dataSource("switch"));
		// Logging goes to logs/console.log, written every 100 ms, so the file can be checked after
		// the run.
		Files.writeString(home.resolve("config/Logger.properties"), "FileOut=true\nFileNameFormat=console.log\nFileOutFolder="
				+ home.resolve("logs") + "\nOutLogTimer=100ms\n");
		// The unfinished print line followed by "typed!" prints Canceled. CMD/, JDBC/, GHOST; and
		// SCRIPT/ each switch mode and print the new CommandEnd. #/ lists the four entries from 1.
		// #2/ shows entry 2 and #-1/ shows the last one, and the prompt after both stays nashorn.
		String out = TestSupport.runConsole(home, String.join("\n", "print('half'", "typed!", "CMD/", "JDBC/", "GHOST;",
				"SCRIPT/", "#/", "#2/", "#-1/", "Console.sleep('1s')/", "print('done')/", ""), "done", "-Env", "SCRIPT");
		// The unknown word GHOST is still logged, as **GHOST**.
		assertTrue(Files.readString(home.resolve("logs/console.log")).contains("**GHOST**"));
		assertTrue(out.contains("nashorn> Canceled"), out);
		assertTrue(out.contains("nashorn> Changed CommandEnd to '/'\ncmd> Changed CommandEnd to ';'\njdbc> "
				+ "Changed CommandEnd to '/'\nghost> Changed CommandEnd to '/'\nnashorn> "), out);
		assertTrue(out.contains("1) CMD\n2) JDBC\n3) GHOST\n4) SCRIPT\n"), out);
		assertTrue(out.contains("nashorn> 2) JDBC\nnashorn> "), out);
		assertTrue(out.contains("nashorn> 4) SCRIPT\nnashorn> "), out);
	}

	@Test
	void textScriptRendersTemplatesFromJavaScript() throws Exception {
		String template = "Hello #{name}\\n#if (n > 1)\\nmany\\n#else\\none\\n#end\\n#for (var i = 0; i < 2; i++)\\nline #{i+1}\\n#end\\nC:\\\\tmp";
		String out = TestSupport.runConsole(home, String.join("\n",
				"var t = new (Java.type('com.dravodex.jsplus.TextScript'))(\"" + template + "\");",
				"t.addParams({name: 'jsplus', n: 2}); print('[' + t.parse() + ']')/", "print('done')/", ""), "done", "-Env",
				"SCRIPT");
		assertTrue(out.contains("[Hello jsplus\nmany\nline 1\nline 2\nC:\\tmp]"), out);
	}

	@Test
	void schedulesRunAtTheNextMinuteOnOneGraalVmContext() throws Exception {
		// Both schedules use '*' and the same function, which busy-waits 500 ms and counts runs
		// for the current minute in one shared object. "both ran" prints only when a second run
		// lands in the same minute.
		String out = TestSupport.runConsole(home, "var runs = {}; var run = function() { var t = new Date(); while (Date.now() - t < 500) {}"
				+ " if ((runs[t.getMinutes()] = (runs[t.getMinutes()] || 0) + 1) == 2) print('both ran') };"
				+ " Console.addSchedule('a', '*', run); Console.addSchedule('b', '*', run); Console.startSchedule()/\n",
				"both ran", "-Env", "SCRIPT", "-ScriptEngine", "GraalVM.js");
		assertTrue(out.contains("both ran"), out);
	}
}
