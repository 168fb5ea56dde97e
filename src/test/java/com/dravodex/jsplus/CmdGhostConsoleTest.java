/*
 * Runs the interactive console in CMD, GHOST and SCRIPT modes through TestSupport.runConsole,
 * which feeds input lines and collects output up to a given marker. The tests cover shell output
 * and stderr, batch files, console variables, blocked Java access, the switch into JDBC mode, and
 * tasks run at start, on a timer, or started and stopped from a script.
 */
package com.dravodex.jsplus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dravodex.TestSupport;

class CmdGhostConsoleTest {

	@TempDir
	Path home;

	static int count(String text, String part) {
		// A limit of -1 keeps trailing empty pieces, so pieces minus one is the number of
		// occurrences: "xax" split on "x" gives 3 pieces, hence 2.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	void shellCommandsPrintTheirOutputAndErrors() throws Exception {
		Path batch = Files.writeString(home.resolve("batch.cmd"), "echo first/\n# note\necho second/\n");
		// The 20000 stderr lines check that heavy error output does not stall the command; both
		// the last error line and the following echo must appear.
		String out = TestSupport.runConsole(home, "echo hello world/\nls /no/such/folder/\nConsole.batch(" + batch
				+ ")/\nfor i in $(seq 20000); do echo error line $i >&2; done; echo after errors/\necho done/\n", "done\n", "-Env", "CMD");
		assertTrue(out.contains("\nhello world\n"), out);
		assertTrue(out.contains("No such file or directory"), out);
		assertTrue(out.contains("\nfirst\n") && out.contains("\nsecond\n"), out);
		// Only the first 2000 characters go into the failure message, since the full output is
		// very long.
		assertTrue(out.contains("\nafter errors\n") && out.contains("\nerror line 20000\n"), out.substring(0, 2000));
	}

	@Test
	void ghostEvaluatesLinesAndKeepsConsoleVariables() throws Exception {
		String out = TestSupport.runConsole(home, "1+2/\nConsole.set(color,blue)/\nConsole.show(color)/\n"
				+ "Java.type('java.lang.System')/\nJDBC/\nnext\n", "DriverJar? ", "-Env", "GHOST", "-AllowAllAccess", "false");
		// The result 3 must be followed by the ghost> prompt.
		assertTrue(out.contains("\n3\nghost> "), out);
		assertTrue(out.contains("Set color=blue"), out);
		assertTrue(out.contains("Get color=blue"), out);
		assertTrue(out.contains("ERROR: java.lang.ClassNotFoundException: java.lang.System"), out);
		assertTrue(out.contains("jdbc> DriverJar? "), out);
	}

	@Test
	void tasksRunAtStartAndWhenStartedLater() throws Exception {
		Path cmdTask = Files.writeString(home.resolve("cmd.task"), "echo cmd task/\n");
		// With -TaskTimer 1s and a 3 s sleep, the task must run at least twice.
		String cmd = TestSupport.runConsole(home, "Console.sleep(3s)/\necho done/\n", "done\n", "-Env", "CMD", "-Task",
				cmdTask.toString(), "-TaskTimer", "1s");
		assertTrue(count(cmd, "\ncmd task\n") >= 2, cmd);

		Path scriptTask = Files.writeString(home.resolve("script.task"), "print('script task')");
		String script = TestSupport.runConsole(home, "Console.sleep('3s')/\nprint('done')/\n", "done", "-Env", "SCRIPT",
				"-Task", scriptTask.toString(), "-TaskTimer", "1s");
		assertTrue(count(script, "script task") >= 2, script);

		String later = TestSupport.runConsole(home, String.join("\n", "Console.startTask('1s', '" + scriptTask + "')/",
				"Console.sleep('2500ms')/", "Console.stopTask()/", "print('stopped')/", "Console.sleep('2s')/", "print('done')/",
				""), "done", "-Env", "SCRIPT");
		// Counts task lines before and after the word "stopped"; none may follow stopTask.
		int beforeStop = count(later.substring(0, later.indexOf("stopped")), "script task");
		assertTrue(beforeStop >= 2, later);
		assertEquals(0, count(later.substring(later.indexOf("stopped")), "script task"), later);

		Path ghostTask = Files.writeString(home.resolve("ghost.task"), "print('ghost task')");
		// 'do'+'ne' makes the marker appear only as the evaluated result, not in the typed line.
		String ghost = TestSupport.runConsole(home, "Console.sleep(1s)/\n'do'+'ne'/\n", "ghost> done", "-Env", "GHOST", "-Task",
				ghostTask.toString());
		// Without -TaskTimer the task runs exactly once.
		assertEquals(1, count(ghost, "ghost task"), ghost);
		assertFalse(ghost.contains("ERROR"), ghost);
	}
}
