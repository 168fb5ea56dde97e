/*
 * Runs shell commands as child processes and reports their output through callbacks stored per
 * process. submit splits binName into words, adds the command as one final argument, starts the
 * process, stores its success and failure Runnables under its pid, and adds it to the shared list.
 * The first submit starts one background thread that loops forever: it copies the list, reads each
 * process's stdout and stderr, runs the success callback if stdout produced lines and the failure
 * callback if stderr did, then drops finished processes and their callbacks and sleeps
 * globalCallbackTimer milliseconds.
 */
package com.dravodex.jsplus;

import com.dravodex.log.LoggerFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class CmdConsole extends ScriptConsole {

	/**
	 * When true, the poller echoes child stdout to System.out and stderr to System.err; callbacks
	 * fire either way.
	 */
	private boolean enableSystemOut = true;
	private Runtime globalRuntime = null;
	private ExecutorService globalExecutor = null;
	private Runnable globalExecRunnable = null;
	/**
	 * Pause in milliseconds between two passes of the poller.
	 */
	private long globalCallbackTimer = 200;
	// submit adds while the poller copies and removes, so the list is synchronized.
	private List globalProcess = Collections.synchronizedList(new ArrayList());
	/**
	 * Stays -1 until the poller reads its first process; afterwards it holds the pid the poller
	 * touched last.
	 */
	private Long currentPid = -1l;
	private String binName = null;
	/**
	 * Keyed by pid and concurrent because submit writes on the caller's thread while the poller
	 * reads and removes.
	 */
	private Map<Long, Runnable> successfullyRunnable = new ConcurrentHashMap<Long, Runnable>();
	private Map<Long, Runnable> failedRunnable = new ConcurrentHashMap<Long, Runnable>();

	public CmdConsole() {
		enableSystemOut = true;
		init();
	}

	public CmdConsole(boolean enableSystemOut) {
		this.enableSystemOut = enableSystemOut;
		init();
	}

	/**
	 * Only an os.name containing WINDOWS selects cmd.exe; every other system gets bash. The
	 * trailing space is dropped later by trim in submit.
	 */
	private void init() {
		setUseCmdEnv();
		String os = System.getProperty("os.name").toUpperCase();
		if (os.contains("WINDOWS")) {
			binName = "cmd.exe /c ";
		} else {
			binName = "bash -c ";
		}
	}

	/**
	 * submit trims this and splits it on single spaces, so "sh -c" becomes the two arguments "sh"
	 * and "-c" in front of the command.
	 */
	public void setBinName(String binName) {
		this.binName = binName;
	}

	public String getBinName() {
		return binName;
	}

	/**
	 * The null check keeps it to one poller and one single-thread pool; the loop never returns, so
	 * that thread stays busy for the life of the pool.
	 */
	private void createExecRunnable() {
		if (globalExecRunnable == null) {
			CmdConsole the = this;
			globalExecRunnable = new Runnable() {
				@Override
				public void run() {
					while (true) {
						try {
							// Holds positions within the snapshot of processes found dead at the
							// start of this pass.
							List removeList = new ArrayList();
							List processList = new ArrayList();
							processList.addAll(globalProcess);
							int psize = processList.size();
							for (int pi = 0; pi < psize; pi++) {
								Process process = (Process) processList.get(pi);
								// A dead process is still read in this pass, so output left in its
								// pipes reaches the callbacks before it is dropped.
								if (process.isAlive() == false) {
									removeList.add(pi);
								}
								// read stream
								try {
									// Set before any callback runs, so getCurrentPid called inside
									// a callback returns the pid of the process being reported.
									currentPid = process.pid();
									// getInputStream
									String line = null;
									boolean haveOutput = false;
									// stderr is drained beside stdout, so a child that fills its
									// stderr pipe cannot block while stdout is read.
									CompletableFuture<String> errorText = CompletableFuture.supplyAsync(() -> new BufferedReader(
											new InputStreamReader(process.getErrorStream())).lines().collect(Collectors.joining("\n")));
									BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
									if (reader != null) {
										// readLine blocks until the process closes stdout, so a
										// long-running process holds up the whole loop.
										while ((line = reader.readLine()) != null) {
											if (the.enableSystemOut) {
												System.out.println(line);
											}
											haveOutput = true;
										}
										// The success callback runs only if stdout gave at least
										// one line; a command that prints nothing to stdout never
										// triggers it.
										if (haveOutput) {
											Runnable successRun = successfullyRunnable.get(currentPid);
											if (successRun != null) {
												successRun.run();
											}
										}
									}
									// Reset so that the stderr decision does not depend on stdout.
									haveOutput = false;
									// getErrorStream
									BufferedReader errorReader = new BufferedReader(new StringReader(errorText.join()));
									if (errorReader != null) {
										while ((line = errorReader.readLine()) != null) {
											if (the.enableSystemOut) {
												System.err.println(line);
											}
											haveOutput = true;
										}
										// Both callbacks can run for the same process when it
										// wrote to stdout and stderr.
										if (haveOutput) {
											Runnable failedRun = failedRunnable.get(currentPid);
											if (failedRun != null) {
												failedRun.run();
											}
										}
									}
								} catch (Exception e) {
									LoggerFactory.getLogger(CmdConsole.class).error(e.getMessage(), e);
								}
							}
							// Walks backwards so removing a higher index does not shift the lower
							// indexes still waiting to be removed.
							for (int ri = removeList.size() - 1; ri >= 0; ri--) {
								// removeList holds the indexes of finished processes
								int index = (Integer) removeList.get(ri);
								Process process = (Process) globalProcess.get(index);
								if (process != null) {
									long pid = process.pid();
									successfullyRunnable.remove(pid);
									failedRunnable.remove(pid);
								}
								globalProcess.remove(index);
							}
							// Any exception in a pass is logged by the outer catch and the loop
							// goes on.
							Thread.sleep(globalCallbackTimer);
						} catch (Exception e) {
							LoggerFactory.getLogger(CmdConsole.class).error(e.getMessage(), e);
						}
					}
				}
			};
			globalExecutor = Executors.newFixedThreadPool(1);
			globalExecutor.execute(globalExecRunnable);
		}
	}

	/**
	 * Either callback may be null. Returns the started Process, or null after logging if exec
	 * throws.
	 */
	public Process submit(String cmd, Runnable successfullyRun, Runnable failedRun) {
		try {
			LoggerFactory.getLogger(CmdConsole.class).info("Command: {}", cmd);
			if (globalRuntime == null) {
				globalRuntime = Runtime.getRuntime();
				createExecRunnable();
			}
			// The shell gets the whole command as one argument, e.g. "bash", "-c", "echo a b".
			List<String> command = new ArrayList<String>(Arrays.asList(binName.trim().split(" ")));
			command.add(cmd);
			Process process = globalRuntime.exec(command.toArray(new String[0]));
			if (process != null) {
				long pid = process.pid();
				// Clears entries for this pid first, so a pid reused by the system does not keep
				// callbacks from an earlier process.
				successfullyRunnable.remove(pid);
				if (successfullyRun != null) {
					successfullyRunnable.put(pid, successfullyRun);
				}
				failedRunnable.remove(pid);
				if (failedRun != null) {
					failedRunnable.put(pid, failedRun);
				}
				// Added only after its callbacks are stored, so the poller never sees the process
				// without them.
				globalProcess.add(process);
			}
			return process;
		} catch (Exception e) {
			LoggerFactory.getLogger("JavaHandler.js#submit").error("ErrorCommand: {}", cmd);
			LoggerFactory.getLogger("JavaHandler.js#submit").error(e.getMessage(), e);
			return null;
		}
	}

	public Long getCurrentPid() {
		return currentPid;
	}
}
