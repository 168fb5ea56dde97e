/*
 * Builds log records as maps of named fields and sends them either to LogRecord or straight to
 * standard output. Instance methods other than mark test the shared static LEVEL threshold, put
 * the message and an optional exception into a new map, and pass it to the protected log(Integer,
 * Map). That method adds call site, thread, time, exception and id fields, applies the class-name
 * regex filters and calls LogRecord.add. The static system* methods print a formatted line to
 * System.out through the private static log when LogRecord.isSystemOut() is true or
 * LoggerFactory.isLoadedConfig() is false, and also forward to LoggerFactory.getLogger once
 * configuration is loaded, so both paths can run for one call. The level and both regex filters
 * are static, so setLevel and the regex setters affect every Logger at once.
 */
package com.dravodex.log;

import com.dravodex.tool.CodeEscape;
import com.dravodex.tool.CommonTools;
import com.dravodex.tool.ConfigProperties;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each instance holds only the class name used to find its call site and a hostname read at
 * construction; everything else in a record is gathered on each call.
 */
public final class Logger {

	/**
	 * 默认的消息格式
	 */
	private static final String DEFAULT_MESSAGE_FORMAT = ":level :log_time_format [:log_thread_name-:log_thread_id] :log_class_name.:log_method_name(:log_file_name::log_line_number) **:message** \r\n:stack_trace";

	/**
	 * 日志支持的级别，从低到高<br/>
	 * 注意：<br/>
	 * 这里的 {@link Logger#LEVEL_LIST} 定义的序号和 {@link Logger#LEVEL_DEBUG} 等定义的值保持了一致
	 */
	public static final List<String> LEVEL_LIST = Arrays.asList(new String[] { "DEBUG", "INFO", "WARN", "ERROR" });
	/**
	 * The level values rise with severity and are compared against LEVEL with <=: a call at level
	 * N is kept when LEVEL is N or lower, so with LEVEL at 2 (WARN) the warn and error methods
	 * pass while debug and info are dropped.
	 */
	public static final Integer LEVEL_DEBUG = 0;
	public static final Integer LEVEL_INFO = 1;
	public static final Integer LEVEL_WARN = 2;
	public static final Integer LEVEL_ERROR = 3;
	/**
	 * MARK has no entry in LEVEL_LIST, so setLevel(String) can never select it, and no mark or
	 * systemMark method compares against LEVEL, so marked records are never dropped by the
	 * threshold.
	 */
	public static final Integer LEVEL_MARK = 4;

	/**
	 * 默认的日志等级，和 {@link Logger#LEVEL_LIST} 里面定义的值保持了一致
	 */
	private static Integer LEVEL = LEVEL_DEBUG;

	/**
	 * 日志类名称
	 */
	private String clazzName;

	/**
	 * 日志记录器所在机器的主机名
	 */
	private String hostname;

	/**
	 * 正则，记录日志允许的方法名
	 */
	private static String classNameEnableRegex = null;

	/**
	 * 正则，记录日志禁止的方法名
	 */
	private static String classNameDisableRegex = null;

	/**
	 * The class name decides which stack frame log(Integer, Map) treats as the call site; a null
	 * class throws NullPointerException from getName. The hostname is read once here and reused
	 * for every record this instance writes.
	 */
	public Logger(Class clazz) {
		this.clazzName = clazz.getName();
		this.hostname = CommonTools.getHostname();
	}

	/**
	 * The name is compared exactly against stack frame class names, so a name that matches no
	 * frame leaves file, method and line as Unknown, Unknown and 0, with log_class_name set to
	 * this name.
	 */
	public Logger(String clazzName) {
		this.clazzName = clazzName;
		this.hostname = CommonTools.getHostname();
	}

	/**
	 * Stored in a static field, so the pattern applies to all Logger instances at once; a blank
	 * pattern turns the allow filter off.
	 */
	protected static void setClassNameEnableRegex(String _classNameEnableRegex) {
		classNameEnableRegex = _classNameEnableRegex;
	}

	/**
	 * Also static and shared by every instance; a blank pattern blocks nothing.
	 */
	protected static void setClassNameDisableRegex(String _classNameDisableRegex) {
		classNameDisableRegex = _classNameDisableRegex;
	}

	/**
	 * 检查是否是支持的日志级别
	 */
	protected static boolean checkLevel(String _level) {
		// Rejecting null here means toUpperCase below is never called on null, and
		// setLevel(String) relies on this before its own toUpperCase.
		if (_level == null) {
			return false;
		}
		// Matching is case-insensitive: "warn" and "Warn" both become "WARN" and are found, while
		// "MARK" and any other name are not.
		return LEVEL_LIST.contains(_level.toUpperCase());
	}

	/**
	 * 设置日志等级<br/>
	 * <ul>
	 * <li>DEBUG</li>
	 * <li>INFO</li>
	 * <li>WARN</li>
	 * <li>ERROR</li>
	 * <ul/>
	 */
	public static void setLevel(String _level) {
		// An unknown or null name leaves the current level unchanged rather than resetting it.
		if (checkLevel(_level)) {
			// The position in LEVEL_LIST is the numeric level: "info" becomes "INFO" at index 1,
			// which equals LEVEL_INFO.
			setLevel(LEVEL_LIST.indexOf(_level.toUpperCase()));
		}
	}

	/**
	 * 设置日志等级
	 */
	public static void setLevel(Integer level) {
		// null resets to DEBUG. No range check is made: a value of 4 or more silences every
		// threshold-checked method while mark output still appears, and a negative value lets
		// everything through like DEBUG.
		LEVEL = (level == null ? LEVEL_DEBUG : level);
	}

	/**
	 * 当前日志等级是否为debug
	 */
	public boolean isDebugEnabled() {
		// The same threshold as the log methods: at INFO, isDebugEnabled is false and
		// isWarnEnabled is true.
		return LEVEL <= LEVEL_DEBUG;
	}

	/**
	 * 当前日志等级是否为info
	 */
	public boolean isInfoEnabled() {
		// LEVEL starts at DEBUG, setLevel(Integer) maps null away and setLevel(String) ignores
		// null, so the unboxing in these comparisons cannot throw.
		return LEVEL <= LEVEL_INFO;
	}

	/**
	 * 当前日志等级是否为warn
	 */
	public boolean isWarnEnabled() {
		return LEVEL <= LEVEL_WARN;
	}
	
	/**
	 * 当前日志等级是否为error
	 */
	public boolean isErrorEnabled() {
		// False only when the level has been set above 3 through setLevel(Integer).
		return LEVEL <= LEVEL_ERROR;
	}

	/**
	 * String concatenation turns a null obj into the text "null" and uses toString for anything
	 * else, so the stored message is never null here.
	 */
	public void debug(Object obj) {
		try {
			// The threshold is tested before any map is built, so a suppressed call costs only
			// this comparison.
			if (LEVEL <= LEVEL_DEBUG) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("message", "" + obj);
				log(LEVEL_DEBUG, map);
			}
		} catch (Exception e) {
			// Any failure while building or storing the record is printed to standard error and
			// swallowed, so no instance logging method throws to its caller; all the instance
			// overloads below follow this pattern.
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * The message is stored as given, so a null String reaches log(Integer, Map) as a null
	 * message.
	 */
	public void debug(String message) {
		try {
			if (LEVEL <= LEVEL_DEBUG) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("message", message);
				log(LEVEL_DEBUG, map);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * A call such as debug("x {}", ex) resolves to this overload rather than the template ones,
	 * because Exception is more specific than Object, so the exception is expanded into stack
	 * trace fields and the "{}" stays literal.
	 */
	public void debug(String message, Exception exception) {
		try {
			if (LEVEL <= LEVEL_DEBUG) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("message", message);
				// Stored under "exception"; log(Integer, Map) turns it into stack_trace,
				// exception_* and issued_* fields and removes the object before the record is
				// stored.
				map.put("exception", exception);
				log(LEVEL_DEBUG, map);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	public void debug(Exception exception) {
		try {
			if (LEVEL <= LEVEL_DEBUG) {
				Map<String, Object> map = new HashMap<String, Object>();
				// The exception's own message becomes the log message; a null exception makes
				// getMessage throw NullPointerException, which the catch below prints instead of
				// logging anything.
				map.put("message", exception.getMessage());
				map.put("exception", exception);
				log(LEVEL_DEBUG, map);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Template form: the message is filled with the arguments only after the threshold passes, so
	 * suppressed calls never pay for String.format.
	 */
	public void debug(String message, Object... params) {
		try {
			if (LEVEL <= LEVEL_DEBUG) {
				// "{}" 占位符转换为 String.format 的 "%s"
				message = ("" + message).replace("%", "%%").replaceAll("\\{\\}", "%s");
				// String.format ignores surplus arguments; too few make it throw
				// MissingFormatArgumentException, which the catch below reports on stderr, and no
				// record is written.
				String _message = String.format(message, converParams(params));

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("message", _message);
				log(LEVEL_DEBUG, map);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Chosen for a template with one argument that is neither an array nor an Exception, e.g.
	 * debug("id={}", 42) gives "id=42"; the argument is stringified first, so null prints as
	 * "null".
	 */
	public void debug(String message, Object obj) {
		try {
			if (LEVEL <= LEVEL_DEBUG) {
				message = ("" + message).replace("%", "%%").replaceAll("\\{\\}", "%s");
				// Wrapping the single value in a one-element array reuses the same converParams
				// and format path as the varargs overload.
				Object[] params = new Object[] { "" + obj };
				String _message = String.format(message, converParams(params));

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("message", _message);
				log(LEVEL_DEBUG, map);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * The info, warn and error overloads repeat the debug ones with only the threshold constant
	 * and the level passed to log changed, so an edit to one family usually needs copying to the
	 * other three.
	 */
	public void info(String message) {
		try {
			if (LEVEL <= LEVEL_INFO) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("message", message);
				log(LEVEL_INFO, map);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Kept when LEVEL is 0 or 1; null becomes the text "null" through concatenation.
	 */
	public void info(Object obj) {
		try {
			if (LEVEL <= LEVEL_INFO) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("message", "" + obj);
				log(LEVEL_INFO, map);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	public void info(String message, Exception exception) {
		try {
			if (LEVEL <= LEVEL_INFO) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("message", message);
				map.put("exception", exception);
				log(LEVEL_INFO, map);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * As with debug(Exception), a null exception is reported on stderr rather than logged.
	 */
	public void info(Exception exception) {
		try {
			if (LEVEL <= LEVEL_INFO) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("message", exception.getMessage());
				map.put("exception", exception);
				log(LEVEL_INFO, map);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Same "{}" to "%s" conversion as debug(String, Object...); a template with more placeholders
	 * than arguments produces no record.
	 */
	public void info(String message, Object... params) {
		try {
			if (LEVEL <= LEVEL_INFO) {
				message = ("" + message).replace("%", "%%").replaceAll("\\{\\}", "%s");
				String _message = String.format(message, converParams(params));

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("message", _message);
				log(LEVEL_INFO, map);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	public void info(String message, Object obj) {
		try {
			if (LEVEL <= LEVEL_INFO) {
				message = ("" + message).replace("%", "%%").replaceAll("\\{\\}", "%s");
				Object[] params = new Object[] { "" + obj };
				String _message = String.format(message, converParams(params));

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("message", _message);
				log(LEVEL_INFO, map);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Logged when LEVEL is DEBUG, INFO or WARN, that is 2 or lower.
	 */
	public void warn(String message) {
		try {
			if (LEVEL <= LEVEL_WARN) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("message", message);
				log(LEVEL_WARN, map);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	public void warn(Object obj) {
		try {
			if (LEVEL <= LEVEL_WARN) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("message", "" + obj);
				log(LEVEL_WARN, map);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	public void warn(String message, Exception exception) {
		try {
			if (LEVEL <= LEVEL_WARN) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("message", message);
				map.put("exception", exception);
				log(LEVEL_WARN, map);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * A null exception throws from getMessage and is caught below, so nothing is logged for it.
	 */
	public void warn(Exception exception) {
		try {
			if (LEVEL <= LEVEL_WARN) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("message", exception.getMessage());
				map.put("exception", exception);
				log(LEVEL_WARN, map);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Template variant at WARN; percent signs in the template are kept literally by the doubling
	 * step.
	 */
	public void warn(String message, Object... params) {
		try {
			if (LEVEL <= LEVEL_WARN) {
				message = ("" + message).replace("%", "%%").replaceAll("\\{\\}", "%s");
				String _message = String.format(message, converParams(params));

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("message", _message);
				log(LEVEL_WARN, map);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	public void warn(String message, Object obj) {
		try {
			if (LEVEL <= LEVEL_WARN) {
				message = ("" + message).replace("%", "%%").replaceAll("\\{\\}", "%s");
				Object[] params = new Object[] { "" + obj };
				String _message = String.format(message, converParams(params));

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("message", _message);
				log(LEVEL_WARN, map);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Passes every threshold from 0 to 3; only a level above 3 set through setLevel(Integer)
	 * silences it.
	 */
	public void error(String message) {
		try {
			if (LEVEL <= LEVEL_ERROR) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("message", message);
				log(LEVEL_ERROR, map);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	public void error(Object obj) {
		try {
			if (LEVEL <= LEVEL_ERROR) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("message", "" + obj);
				log(LEVEL_ERROR, map);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	public void error(String message, Exception exception) {
		try {
			if (LEVEL <= LEVEL_ERROR) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("message", message);
				map.put("exception", exception);
				log(LEVEL_ERROR, map);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * The exception's message becomes the record's message and the exception itself fills the
	 * stack trace fields.
	 */
	public void error(Exception exception) {
		try {
			if (LEVEL <= LEVEL_ERROR) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("message", exception.getMessage());
				map.put("exception", exception);
				log(LEVEL_ERROR, map);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Template variant at ERROR with the same placeholder rules and the same silent drop when
	 * arguments run short.
	 */
	public void error(String message, Object... params) {
		try {
			if (LEVEL <= LEVEL_ERROR) {
				message = ("" + message).replace("%", "%%").replaceAll("\\{\\}", "%s");
				String _message = String.format(message, converParams(params));

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("message", _message);
				log(LEVEL_ERROR, map);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	public void error(String message, Object obj) {
		try {
			if (LEVEL <= LEVEL_ERROR) {
				message = ("" + message).replace("%", "%%").replaceAll("\\{\\}", "%s");
				Object[] params = new Object[] { "" + obj };
				String _message = String.format(message, converParams(params));

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("message", _message);
				log(LEVEL_ERROR, map);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * No threshold check: mark records reach log(Integer, Map) whatever LEVEL is, though the
	 * class-name regex filters there still apply.
	 */
	public void mark(String message) {
		try {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("message", message);
			log(LEVEL_MARK, map);
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	public void mark(Object obj) {
		try {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("message", "" + obj);
			log(LEVEL_MARK, map);
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Same template handling as the debug overload, but run unconditionally because mark has no
	 * level gate.
	 */
	public void mark(String message, Object... params) {
		try {
			message = ("" + message).replace("%", "%%").replaceAll("\\{\\}", "%s");
			String _message = String.format(message, converParams(params));

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("message", _message);
			log(LEVEL_MARK, map);
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * There is no mark(Exception) overload, so a call mark(ex) resolves to mark(Object) and logs
	 * only the exception's toString text with no stack trace; pass a message to get the trace.
	 */
	public void mark(String message, Exception exception) {
		try {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("message", message);
			map.put("exception", exception);
			log(LEVEL_MARK, map);
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * One-argument template form for mark; the value is turned into text before formatting, so
	 * null prints as "null".
	 */
	public void mark(String message, Object obj) {
		try {
			message = ("" + message).replace("%", "%%").replaceAll("\\{\\}", "%s");
			Object[] params = new Object[] { "" + obj };
			String _message = String.format(message, converParams(params));

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("message", _message);
			log(LEVEL_MARK, map);
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Static form usable without an instance: clazz names the class whose stack frame becomes the
	 * call site on the stdout path and the logger fetched from LoggerFactory on the other.
	 */
	public static void systemError(String clazz, String message) {
		try {
			if (LEVEL <= LEVEL_ERROR) {
				// Prints directly when isSystemOut() is true or isLoadedConfig() is false; before
				// configuration is loaded this branch is the only output.
				if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("message", message);
					log("ERROR", clazz, map);
				}
				// Not an else: with isSystemOut() true and configuration loaded, the message is
				// both printed above and passed to the factory logger, whose error call repeats
				// the level test and then applies the regex filters.
				if (LoggerFactory.isLoadedConfig()) {
					LoggerFactory.getLogger(clazz).error(message);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * The object is converted once with "" + obj so both paths receive the same text.
	 */
	public static void systemError(String clazz, Object obj) {
		try {
			if (LEVEL <= LEVEL_ERROR) {
				String message = "" + obj;
				if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("message", message);
					log("ERROR", clazz, map);
				}
				if (LoggerFactory.isLoadedConfig()) {
					LoggerFactory.getLogger(clazz).error(message);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Unlike the String-named overload this one has no try/catch, so an exception thrown from
	 * LogRecord, LoggerFactory or the static log reaches the caller.
	 */
	public static void systemError(Class clazz, String message) {
		if (LEVEL <= LEVEL_ERROR) {
			if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("message", message);
				log("ERROR", clazz, map);
			}
			if (LoggerFactory.isLoadedConfig()) {
				LoggerFactory.getLogger(clazz).error(message);
			}
		}
	}

	/**
	 * Also without a try/catch; obj becomes text once and that text is reused on both paths.
	 */
	public static void systemError(Class clazz, Object obj) {
		if (LEVEL <= LEVEL_ERROR) {
			String message = "" + obj;
			if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("message", message);
				log("ERROR", clazz, map);
			}
			if (LoggerFactory.isLoadedConfig()) {
				LoggerFactory.getLogger(clazz).error(message);
			}
		}
	}

	/**
	 * Mark variant of the dual routing: neither path tests LEVEL, and the factory logger's
	 * mark(String, Exception) receives the exception object itself.
	 */
	public static void systemMark(String clazz, String message, Exception exception) {
		try {
			if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("message", message);
				map.put("exception", exception);
				log("MARK", clazz, map);
			}
			if (LoggerFactory.isLoadedConfig()) {
				LoggerFactory.getLogger(clazz).mark(message, exception);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	public static void systemMark(Class clazz, String message, Exception exception) {
		try {
			if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("message", message);
				map.put("exception", exception);
				log("MARK", clazz, map);
			}
			if (LoggerFactory.isLoadedConfig()) {
				LoggerFactory.getLogger(clazz).mark(message, exception);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Only the stdout path formats here; the factory path gets the raw template and params, and
	 * the instance mark repeats the same conversion, so passing msg there would double the percent
	 * signs twice.
	 */
	public static void systemMark(String clazz, String message, Object... params) {
		try {
			if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
				String msg = ("" + message).replace("%", "%%").replaceAll("\\{\\}", "%s");
				String _message = String.format(msg, converParams(params));

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("message", _message);
				log("MARK", clazz, map);
			}
			if (LoggerFactory.isLoadedConfig()) {
				LoggerFactory.getLogger(clazz).mark(message, params);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * obj is wrapped as a one-element string array before either branch, so both paths fill the
	 * template from the same text.
	 */
	public static void systemMark(String clazz, String message, Object obj) {
		try {
			Object[] params = new Object[] { "" + obj };
			if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
				String msg = ("" + message).replace("%", "%%").replaceAll("\\{\\}", "%s");
				String _message = String.format(msg, converParams(params));

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("message", _message);
				log("MARK", clazz, map);
			}
			if (LoggerFactory.isLoadedConfig()) {
				LoggerFactory.getLogger(clazz).mark(message, params);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Unlike the template overloads, the text is logged as it is; any "{}" in obj's string stays
	 * literal.
	 */
	public static void systemMark(String clazz, Object obj) {
		try {
			String message = "" + obj;
			if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("message", message);
				log("MARK", clazz, map);
			}
			if (LoggerFactory.isLoadedConfig()) {
				LoggerFactory.getLogger(clazz).mark(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Class-keyed twin of the String-keyed template overload; the class name is resolved inside
	 * the static log for the stdout path.
	 */
	public static void systemMark(Class clazz, String message, Object... params) {
		try {
			if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
				String msg = ("" + message).replace("%", "%%").replaceAll("\\{\\}", "%s");
				String _message = String.format(msg, converParams(params));

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("message", _message);
				log("MARK", clazz, map);
			}
			if (LoggerFactory.isLoadedConfig()) {
				LoggerFactory.getLogger(clazz).mark(message, params);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	public static void systemMark(Class clazz, String message, Object obj) {
		try {
			Object[] params = new Object[] { "" + obj };
			if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
				String msg = ("" + message).replace("%", "%%").replaceAll("\\{\\}", "%s");
				String _message = String.format(msg, converParams(params));

				Map<String, Object> map = new HashMap<String, Object>();
				map.put("message", _message);
				log("MARK", clazz, map);
			}
			if (LoggerFactory.isLoadedConfig()) {
				LoggerFactory.getLogger(clazz).mark(message, params);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * No level test here either; obj's text is logged unformatted on both paths.
	 */
	public static void systemMark(Class clazz, Object obj) {
		try {
			String message = "" + obj;
			if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("message", message);
				log("MARK", clazz, map);
			}
			if (LoggerFactory.isLoadedConfig()) {
				LoggerFactory.getLogger(clazz).mark(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * The exception object travels to both paths; on the stdout path its printed trace fills the
	 * stack_trace field used by the default format.
	 */
	public static void systemError(String clazz, String message, Exception exception) {
		try {
			if (LEVEL <= LEVEL_ERROR) {
				if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("message", message);
					map.put("exception", exception);
					log("ERROR", clazz, map);
				}
				if (LoggerFactory.isLoadedConfig()) {
					LoggerFactory.getLogger(clazz).error(message, exception);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	public static void systemError(Class clazz, String message, Exception exception) {
		try {
			if (LEVEL <= LEVEL_ERROR) {
				if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("message", message);
					map.put("exception", exception);
					log("ERROR", clazz, map);
				}
				if (LoggerFactory.isLoadedConfig()) {
					LoggerFactory.getLogger(clazz).error(message, exception);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * On the stdout path a null exception throws from getMessage and is reported by the catch
	 * here; the factory logger's error(Exception) catches its own failure the same way.
	 */
	public static void systemError(String clazz, Exception exception) {
		try {
			if (LEVEL <= LEVEL_ERROR) {
				if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("message", exception.getMessage());
					map.put("exception", exception);
					log("ERROR", clazz, map);
				}
				if (LoggerFactory.isLoadedConfig()) {
					LoggerFactory.getLogger(clazz).error(exception);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	public static void systemError(Class clazz, Exception exception) {
		try {
			if (LEVEL <= LEVEL_ERROR) {
				if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("message", exception.getMessage());
					map.put("exception", exception);
					log("ERROR", clazz, map);
				}
				if (LoggerFactory.isLoadedConfig()) {
					LoggerFactory.getLogger(clazz).error(exception);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * The factory logger gets the original template, not msg, because its error(String, Object...)
	 * doubles percent signs itself.
	 */
	public static void systemError(String clazz, String message, Object... params) {
		try {
			if (LEVEL <= LEVEL_ERROR) {
				if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
					String msg = ("" + message).replace("%", "%%").replaceAll("\\{\\}", "%s");
					String _message = String.format(msg, converParams(params));

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("message", _message);
					log("ERROR", clazz, map);
				}
				if (LoggerFactory.isLoadedConfig()) {
					LoggerFactory.getLogger(clazz).error(message, params);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * The value is stringified before the branches so null becomes "null" on both paths alike.
	 */
	public static void systemError(String clazz, String message, Object obj) {
		try {
			if (LEVEL <= LEVEL_ERROR) {
				Object[] params = new Object[] { "" + obj };
				if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
					String msg = ("" + message).replace("%", "%%").replaceAll("\\{\\}", "%s");
					String _message = String.format(msg, converParams(params));

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("message", _message);
					log("ERROR", clazz, map);
				}
				if (LoggerFactory.isLoadedConfig()) {
					LoggerFactory.getLogger(clazz).error(message, params);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Class-keyed twin of the template overload above, with the same split between formatting here
	 * and raw template to the factory logger.
	 */
	public static void systemError(Class clazz, String message, Object... params) {
		try {
			if (LEVEL <= LEVEL_ERROR) {
				if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
					String msg = ("" + message).replace("%", "%%").replaceAll("\\{\\}", "%s");
					String _message = String.format(msg, converParams(params));

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("message", _message);
					log("ERROR", clazz, map);
				}
				if (LoggerFactory.isLoadedConfig()) {
					LoggerFactory.getLogger(clazz).error(message, params);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	public static void systemError(Class clazz, String message, Object obj) {
		try {
			if (LEVEL <= LEVEL_ERROR) {
				Object[] params = new Object[] { "" + obj };
				if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
					String msg = ("" + message).replace("%", "%%").replaceAll("\\{\\}", "%s");
					String _message = String.format(msg, converParams(params));

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("message", _message);
					log("ERROR", clazz, map);
				}
				if (LoggerFactory.isLoadedConfig()) {
					LoggerFactory.getLogger(clazz).error(message, params);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Here the level test guards only the stdout branch; the factory branch runs whatever LEVEL
	 * is, but the instance warn it calls applies the same threshold itself.
	 */
	public static void systemWarn(String clazz, String message) {
		try {
			if (LEVEL <= LEVEL_WARN
					&& (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig())) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("message", message);
				log("WARN", clazz, map);
			}
			if (LoggerFactory.isLoadedConfig()) {
				LoggerFactory.getLogger(clazz).warn(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Same split guard as the String-keyed overload: only the stdout branch is gated here.
	 */
	public static void systemWarn(Class clazz, String message) {
		try {
			if (LEVEL <= LEVEL_WARN
					&& (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig())) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("message", message);
				log("WARN", clazz, map);
			}
			if (LoggerFactory.isLoadedConfig()) {
				LoggerFactory.getLogger(clazz).warn(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * From this overload on, systemWarn wraps both branches in the level test, as systemError
	 * does.
	 */
	public static void systemWarn(String clazz, String message, Exception exception) {
		try {
			if (LEVEL <= LEVEL_WARN) {
				if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("message", message);
					map.put("exception", exception);
					log("WARN", clazz, map);
				}
				if (LoggerFactory.isLoadedConfig()) {
					LoggerFactory.getLogger(clazz).warn(message, exception);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	public static void systemWarn(Class clazz, String message, Exception exception) {
		try {
			if (LEVEL <= LEVEL_WARN) {
				if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("message", message);
					map.put("exception", exception);
					log("WARN", clazz, map);
				}
				if (LoggerFactory.isLoadedConfig()) {
					LoggerFactory.getLogger(clazz).warn(message, exception);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * A null exception fails at getMessage on the stdout path and is reported on stderr by the
	 * catch below.
	 */
	public static void systemWarn(String clazz, Exception exception) {
		try {
			if (LEVEL <= LEVEL_WARN) {
				if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("message", exception.getMessage());
					map.put("exception", exception);
					log("WARN", clazz, map);
				}
				if (LoggerFactory.isLoadedConfig()) {
					LoggerFactory.getLogger(clazz).warn(exception);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	public static void systemWarn(Class clazz, Exception exception) {
		try {
			if (LEVEL <= LEVEL_WARN) {
				if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("message", exception.getMessage());
					map.put("exception", exception);
					log("WARN", clazz, map);
				}
				if (LoggerFactory.isLoadedConfig()) {
					LoggerFactory.getLogger(clazz).warn(exception);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * The factory logger receives the unformatted template and arguments and performs its own "{}"
	 * conversion.
	 */
	public static void systemWarn(String clazz, String message, Object... params) {
		try {
			if (LEVEL <= LEVEL_WARN) {
				if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
					String msg = ("" + message).replace("%", "%%").replaceAll("\\{\\}", "%s");
					String _message = String.format(msg, converParams(params));

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("message", _message);
					log("WARN", clazz, map);
				}
				if (LoggerFactory.isLoadedConfig()) {
					LoggerFactory.getLogger(clazz).warn(message, params);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * obj is turned into a one-element string array first, so the stdout and factory paths format
	 * the same text.
	 */
	public static void systemWarn(String clazz, String message, Object obj) {
		try {
			if (LEVEL <= LEVEL_WARN) {
				Object[] params = new Object[] { "" + obj };
				if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
					String msg = ("" + message).replace("%", "%%").replaceAll("\\{\\}", "%s");
					String _message = String.format(msg, converParams(params));

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("message", _message);
					log("WARN", clazz, map);
				}
				if (LoggerFactory.isLoadedConfig()) {
					LoggerFactory.getLogger(clazz).warn(message, params);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	public static void systemWarn(Class clazz, String message, Object... params) {
		try {
			if (LEVEL <= LEVEL_WARN) {
				if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
					String msg = ("" + message).replace("%", "%%").replaceAll("\\{\\}", "%s");
					String _message = String.format(msg, converParams(params));

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("message", _message);
					log("WARN", clazz, map);
				}
				if (LoggerFactory.isLoadedConfig()) {
					LoggerFactory.getLogger(clazz).warn(message, params);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	public static void systemWarn(Class clazz, String message, Object obj) {
		try {
			if (LEVEL <= LEVEL_WARN) {
				Object[] params = new Object[] { "" + obj };
				if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
					String msg = ("" + message).replace("%", "%%").replaceAll("\\{\\}", "%s");
					String _message = String.format(msg, converParams(params));

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("message", _message);
					log("WARN", clazz, map);
				}
				if (LoggerFactory.isLoadedConfig()) {
					LoggerFactory.getLogger(clazz).warn(message, params);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * The systemInfo and systemDebug families repeat systemError's structure with the INFO and
	 * DEBUG thresholds.
	 */
	public static void systemInfo(String clazz, String message) {
		try {
			if (LEVEL <= LEVEL_INFO) {
				if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("message", message);
					log("INFO", clazz, map);
				}
				if (LoggerFactory.isLoadedConfig()) {
					LoggerFactory.getLogger(clazz).info(message);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	public static void systemInfo(Class clazz, String message) {
		try {
			if (LEVEL <= LEVEL_INFO) {
				if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("message", message);
					log("INFO", clazz, map);
				}
				if (LoggerFactory.isLoadedConfig()) {
					LoggerFactory.getLogger(clazz).info(message);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * The exception reaches the stdout formatter and the factory logger's info(String, Exception)
	 * unchanged.
	 */
	public static void systemInfo(String clazz, String message, Exception exception) {
		try {
			if (LEVEL <= LEVEL_INFO) {
				if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("message", message);
					map.put("exception", exception);
					log("INFO", clazz, map);
				}
				if (LoggerFactory.isLoadedConfig()) {
					LoggerFactory.getLogger(clazz).info(message, exception);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	public static void systemInfo(Class clazz, String message, Exception exception) {
		try {
			if (LEVEL <= LEVEL_INFO) {
				if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("message", message);
					map.put("exception", exception);
					log("INFO", clazz, map);
				}
				if (LoggerFactory.isLoadedConfig()) {
					LoggerFactory.getLogger(clazz).info(message, exception);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * The exception's own message is used as the text; a null exception is reported on stderr by
	 * the catch.
	 */
	public static void systemInfo(String clazz, Exception exception) {
		try {
			if (LEVEL <= LEVEL_INFO) {
				if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("message", exception.getMessage());
					map.put("exception", exception);
					log("INFO", clazz, map);
				}
				if (LoggerFactory.isLoadedConfig()) {
					LoggerFactory.getLogger(clazz).info(exception);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	public static void systemInfo(Class clazz, Exception exception) {
		try {
			if (LEVEL <= LEVEL_INFO) {
				if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("message", exception.getMessage());
					map.put("exception", exception);
					log("INFO", clazz, map);
				}
				if (LoggerFactory.isLoadedConfig()) {
					LoggerFactory.getLogger(clazz).info(exception);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Template handling as in systemError: formatted here for stdout, left raw for the factory
	 * logger.
	 */
	public static void systemInfo(String clazz, String message, Object... params) {
		try {
			if (LEVEL <= LEVEL_INFO) {
				if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
					String msg = ("" + message).replace("%", "%%").replaceAll("\\{\\}", "%s");
					String _message = String.format(msg, converParams(params));

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("message", _message);
					log("INFO", clazz, map);
				}
				if (LoggerFactory.isLoadedConfig()) {
					LoggerFactory.getLogger(clazz).info(message, params);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	public static void systemInfo(String clazz, String message, Object obj) {
		try {
			if (LEVEL <= LEVEL_INFO) {
				Object[] params = new Object[] { "" + obj };
				if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
					String msg = ("" + message).replace("%", "%%").replaceAll("\\{\\}", "%s");
					String _message = String.format(msg, converParams(params));

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("message", _message);
					log("INFO", clazz, map);
				}
				if (LoggerFactory.isLoadedConfig()) {
					LoggerFactory.getLogger(clazz).info(message, params);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	public static void systemInfo(Class clazz, String message, Object... params) {
		try {
			if (LEVEL <= LEVEL_INFO) {
				if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
					String msg = ("" + message).replace("%", "%%").replaceAll("\\{\\}", "%s");
					String _message = String.format(msg, converParams(params));

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("message", _message);
					log("INFO", clazz, map);
				}
				if (LoggerFactory.isLoadedConfig()) {
					LoggerFactory.getLogger(clazz).info(message, params);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	public static void systemInfo(Class clazz, String message, Object obj) {
		try {
			if (LEVEL <= LEVEL_INFO) {
				Object[] params = new Object[] { "" + obj };
				if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
					String msg = ("" + message).replace("%", "%%").replaceAll("\\{\\}", "%s");
					String _message = String.format(msg, converParams(params));

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("message", _message);
					log("INFO", clazz, map);
				}
				if (LoggerFactory.isLoadedConfig()) {
					LoggerFactory.getLogger(clazz).info(message, params);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Runs only while LEVEL is 0 or below, i.e. at the DEBUG threshold.
	 */
	public static void systemDebug(String clazz, String message) {
		try {
			if (LEVEL <= LEVEL_DEBUG) {
				if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("message", message);
					log("DEBUG", clazz, map);
				}
				if (LoggerFactory.isLoadedConfig()) {
					LoggerFactory.getLogger(clazz).debug(message);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	public static void systemDebug(Class clazz, String message) {
		try {
			if (LEVEL <= LEVEL_DEBUG) {
				if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("message", message);
					log("DEBUG", clazz, map);
				}
				if (LoggerFactory.isLoadedConfig()) {
					LoggerFactory.getLogger(clazz).debug(message);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Both branches see the same exception object; only the stdout branch renders its trace here.
	 */
	public static void systemDebug(String clazz, String message, Exception exception) {
		try {
			if (LEVEL <= LEVEL_DEBUG) {
				if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("message", message);
					map.put("exception", exception);
					log("DEBUG", clazz, map);
				}
				if (LoggerFactory.isLoadedConfig()) {
					LoggerFactory.getLogger(clazz).debug(message, exception);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	public static void systemDebug(Class clazz, String message, Exception exception) {
		try {
			if (LEVEL <= LEVEL_DEBUG) {
				if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("message", message);
					map.put("exception", exception);
					log("DEBUG", clazz, map);
				}
				if (LoggerFactory.isLoadedConfig()) {
					LoggerFactory.getLogger(clazz).debug(message, exception);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * The exception's message is used as the log text on the stdout path.
	 */
	public static void systemDebug(String clazz, Exception exception) {
		try {
			if (LEVEL <= LEVEL_DEBUG) {
				if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("message", exception.getMessage());
					map.put("exception", exception);
					log("DEBUG", clazz, map);
				}
				if (LoggerFactory.isLoadedConfig()) {
					LoggerFactory.getLogger(clazz).debug(exception);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	public static void systemDebug(Class clazz, Exception exception) {
		try {
			if (LEVEL <= LEVEL_DEBUG) {
				if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("message", exception.getMessage());
					map.put("exception", exception);
					log("DEBUG", clazz, map);
				}
				if (LoggerFactory.isLoadedConfig()) {
					LoggerFactory.getLogger(clazz).debug(exception);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Debug template form; a template with too few arguments is reported on stderr and nothing is
	 * printed.
	 */
	public static void systemDebug(String clazz, String message, Object... params) {
		try {
			if (LEVEL <= LEVEL_DEBUG) {
				if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
					String msg = ("" + message).replace("%", "%%").replaceAll("\\{\\}", "%s");
					String _message = String.format(msg, converParams(params));

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("message", _message);
					log("DEBUG", clazz, map);
				}
				if (LoggerFactory.isLoadedConfig()) {
					LoggerFactory.getLogger(clazz).debug(message, params);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	public static void systemDebug(String clazz, String message, Object obj) {
		try {
			if (LEVEL <= LEVEL_DEBUG) {
				Object[] params = new Object[] { "" + obj };
				if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
					String msg = ("" + message).replace("%", "%%").replaceAll("\\{\\}", "%s");
					String _message = String.format(msg, converParams(params));

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("message", _message);
					log("DEBUG", clazz, map);
				}
				if (LoggerFactory.isLoadedConfig()) {
					LoggerFactory.getLogger(clazz).debug(message, params);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	public static void systemDebug(Class clazz, String message, Object... params) {
		try {
			if (LEVEL <= LEVEL_DEBUG) {
				if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
					String msg = ("" + message).replace("%", "%%").replaceAll("\\{\\}", "%s");
					String _message = String.format(msg, converParams(params));

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("message", _message);
					log("DEBUG", clazz, map);
				}
				if (LoggerFactory.isLoadedConfig()) {
					LoggerFactory.getLogger(clazz).debug(message, params);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * Last template twin: obj is stringified once and reused by both branches.
	 */
	public static void systemDebug(Class clazz, String message, Object obj) {
		try {
			if (LEVEL <= LEVEL_DEBUG) {
				Object[] params = new Object[] { "" + obj };
				if (LogRecord.isSystemOut() || !LoggerFactory.isLoadedConfig()) {
					String msg = ("" + message).replace("%", "%%").replaceAll("\\{\\}", "%s");
					String _message = String.format(msg, converParams(params));

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("message", _message);
					log("DEBUG", clazz, map);
				}
				if (LoggerFactory.isLoadedConfig()) {
					LoggerFactory.getLogger(clazz).debug(message, params);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(e.getMessage());
		}
	}

	/**
	 * 直接格式化后输出到标准输出
	 */
	private static void log(String level, String clazzName, Map<String, Object> map) {
		// Level arrives here already as text, unlike the instance log, which maps a numeric code.
		map.put("level", level);
		// Walks the current stack from the top and takes the first frame whose class name equals
		// clazzName exactly; frames of nested or anonymous classes carry different names and are
		// not matched.
		StackTraceElement[] threadStacks = Thread.currentThread().getStackTrace();
		for (StackTraceElement stack : threadStacks) {
			String className = stack.getClassName();
			if (className.equals(clazzName)) {
				String fileName = stack.getFileName();
				String methodName = stack.getMethodName();
				int lineNumber = stack.getLineNumber();

				map.put("log_file_name", fileName);
				map.put("log_class_name", className);
				map.put("log_method_name", methodName);
				map.put("log_line_number", lineNumber);
				// Breaking at the first match keeps the innermost frame of that class, the most
				// recent call into it.
				break;
			}
		}

		Thread currentThread = Thread.currentThread();
		long threadId = currentThread.getId();
		String threadName = currentThread.getName();

		// The Date is kept raw under log_time and also formatted with LogRecord's time format for
		// the log_time_format field.
		Date logTime = new Date();
		map.put("log_time", logTime);
		map.put("log_time_format", LogRecord.getLogTimeFormat().format(logTime));
		map.put("log_thread_id", threadId);
		map.put("log_thread_name", threadName);
		// The static path has no instance, so the hostname is fetched from CommonTools on each
		// call.
		map.put("hostname", CommonTools.getHostname());

		// The cast holds because every method in this class stores only Exception values under
		// this key.
		Exception exception = (Exception) map.get("exception");
		if (exception != null) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			// Printing the trace into a StringWriter captures the full multi-line trace, including
			// causes, as one string.
			exception.printStackTrace(pw);
			String stackTrace = sw.toString();

			String exceptionClassName = exception.getClass().getName();
			String exceptionMessage = exception.getMessage();

			StackTraceElement[] stacks = exception.getStackTrace();
			String fileName = null;
			String className = null;
			String methodName = null;
			int lineNumber = 0;
			// The loop reads only the first frame and breaks, so issued_* describe where the
			// exception was thrown; an empty stack trace leaves them null and 0.
			for (StackTraceElement stack : stacks) {
				fileName = stack.getFileName();
				className = stack.getClassName();
				methodName = stack.getMethodName();
				lineNumber = stack.getLineNumber();
				break;
			}

			// Unlike the instance log, no single-line copies are made here, so stack_trace_single
			// set below is always empty on this path.
			map.put("stack_trace", stackTrace);
			map.put("exception_class_name", exceptionClassName);
			map.put("exception_message", exceptionMessage);

			map.put("issued_file_name", fileName);
			map.put("issued_class_name", className);
			map.put("issued_method_name", methodName);
			map.put("issued_line_number", lineNumber);
		}

		// These defaults keep every field named in the format present when no exception was given
		// or no frame matched.
		if (!map.containsKey("stack_trace")) {
			map.put("stack_trace", "");
		}

		if (!map.containsKey("stack_trace_single")) {
			map.put("stack_trace_single", "");
		}
		// 记录当前日志所记录的路径
		if (!map.containsKey("log_file_name")) {
			map.put("log_file_name", "Unknown");
		}
		if (!map.containsKey("log_class_name")) {
			map.put("log_class_name", clazzName);
		}
		if (!map.containsKey("log_method_name")) {
			map.put("log_method_name", "Unknown");
		}
		if (!map.containsKey("log_line_number")) {
			map.put("log_line_number", 0);
		}

		// The exception object is dropped before formatting; its text already sits in the
		// stack_trace and exception_* fields.
		map.remove("exception");
		// A MessageFormat property from the factory's configuration overrides the default pattern;
		// without loaded properties the default is used.
		String messageFormat = DEFAULT_MESSAGE_FORMAT;
		if (LoggerFactory.getConfigProperties() != null) {
			messageFormat = LoggerFactory.getConfigProperties().getString("MessageFormat", DEFAULT_MESSAGE_FORMAT);
		}
		String msg = LogRecord.format(messageFormat, map);
		// Written straight to standard output, with no regex filtering and no LogRecord storage.
		System.out.println(msg);
	}

	/**
	 * Resolves the Class to its name so both static overload families share one implementation; a
	 * null class throws NullPointerException.
	 */
	private static void log(String level, Class clazz, Map<String, Object> map) {
		String clazzName = clazz.getName();
		log(level, clazzName, map);
	}

	/**
	 * 组装日志记录，通过类名正则过滤后加入 {@link LogRecord}
	 */
	protected void log(Integer _level, Map<String, Object> map) {
		// levelStr stays null for any code outside 0 to 4; the public methods only ever pass the
		// five constants.
		String levelStr = null;
		// Switching on an Integer unboxes it, so a null level would throw NullPointerException.
		switch (_level) {
		case 0:
			levelStr = "DEBUG";
			break;
		case 1:
			levelStr = "INFO";
			break;
		case 2:
			levelStr = "WARN";
			break;
		case 3:
			levelStr = "ERROR";
			break;
		case 4:
			levelStr = "MARK";
			break;
		}

		map.put("level", levelStr);
		// Same call-site search as the static log, against this instance's clazzName: a Logger for
		// com.app.Foo called from Foo.run records Foo's file name, run and that line.
		StackTraceElement[] threadStacks = Thread.currentThread().getStackTrace();
		for (StackTraceElement stack : threadStacks) {
			String className = stack.getClassName();
			if (className.equals(clazzName)) {
				String fileName = stack.getFileName();
				String methodName = stack.getMethodName();
				int lineNumber = stack.getLineNumber();

				map.put("log_file_name", fileName);
				map.put("log_class_name", className);
				map.put("log_method_name", methodName);
				map.put("log_line_number", lineNumber);
				break;
			}
		}

		Thread currentThread = Thread.currentThread();
		long threadId = currentThread.getId();
		String threadName = currentThread.getName();

		Date logTime = new Date();
		map.put("log_time", logTime);
		map.put("log_time_format", LogRecord.getLogTimeFormat().format(logTime));
		map.put("log_thread_id", threadId);
		map.put("log_thread_name", threadName);

		// Every caller in this class stores only Exception values under this key, so the cast
		// holds.
		Exception exception = (Exception) map.get("exception");
		if (exception != null) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			exception.printStackTrace(pw);
			String stackTrace = sw.toString();

			String exceptionClassName = exception.getClass().getName();
			String exceptionMessage = exception.getMessage();

			StackTraceElement[] stacks = exception.getStackTrace();
			String fileName = null;
			String className = null;
			String methodName = null;
			int lineNumber = 0;
			for (StackTraceElement stack : stacks) {
				fileName = stack.getFileName();
				className = stack.getClassName();
				methodName = stack.getMethodName();
				lineNumber = stack.getLineNumber();
				break;
			}

			map.put("stack_trace", stackTrace);
			// The *_single variants are escaped to one line through CodeEscape, so a record
			// carries both the multi-line and the single-line form of the trace and exception
			// message.
			map.put("stack_trace_single", toSingle(stackTrace));
			map.put("exception_class_name", exceptionClassName);
			map.put("exception_message", exceptionMessage);
			map.put("exception_message_single", toSingle(exceptionMessage));

			map.put("issued_file_name", fileName);
			map.put("issued_class_name", className);
			map.put("issued_method_name", methodName);
			map.put("issued_line_number", lineNumber);
		}

		// Every caller in this class puts a String under "message", so the cast holds and this
		// runs for each record.
		if (map.containsKey("message")) {
			map.put("message_single", toSingle((String) map.get("message")));
		}

		if (!map.containsKey("stack_trace")) {
			map.put("stack_trace", "");
		}

		if (!map.containsKey("stack_trace_single")) {
			map.put("stack_trace_single", "");
		}
		// 记录当前日志所记录的路径
		if (!map.containsKey("log_file_name")) {
			map.put("log_file_name", "Unknown");
		}
		if (!map.containsKey("log_class_name")) {
			map.put("log_class_name", clazzName);
		}
		if (!map.containsKey("log_method_name")) {
			map.put("log_method_name", "Unknown");
		}
		if (!map.containsKey("log_line_number")) {
			map.put("log_line_number", 0);
		}

		map.put("id", CommonTools.generateId(16));
		map.put("created_at", CommonTools.generateId(16));
		// The hostname here is the one cached at construction, unlike the static path, which looks
		// it up per call.
		map.put("hostname", hostname);

		// Removed after its fields were extracted, so LogRecord never receives the Exception
		// object itself.
		map.remove("exception");

		// The filter key is class and method joined by a dot, e.g. "com.app.Foo.run", or
		// "com.app.Foo.Unknown" when no frame matched.
		String logClassName = String.format("%s.%s", map.get("log_class_name"), map.get("log_method_name"));
		// String.matches needs the whole key to match, so an allow pattern "com\\.app\\..*" keeps
		// com.app.Foo.run while "com\\.app" alone would reject it.
		boolean passEnableRegex = checkClassNameEnableRegex(logClassName);
		boolean passDisableRegex = !checkClassNameDisableRegex(logClassName);
		// A record is kept only if it passes the allow pattern and does not match the block
		// pattern; with both blank every record is added.
		if (passEnableRegex && passDisableRegex) {
			LogRecord.add(map);
		}
	}

	/**
	 * A blank allow pattern, as judged by ConfigProperties.isBlank, means no restriction; an
	 * invalid regex makes matches throw PatternSyntaxException, which the calling public method's
	 * catch reports on stderr.
	 */
	private boolean checkClassNameEnableRegex(String logClassName) {
		if (!ConfigProperties.isBlank(classNameEnableRegex)) {
			return logClassName.matches(classNameEnableRegex);
		}
		return true;
	}

	/**
	 * Returns true when the key matches the block pattern; a blank pattern blocks nothing.
	 */
	private boolean checkClassNameDisableRegex(String logClassName) {
		if (!ConfigProperties.isBlank(classNameDisableRegex)) {
			return logClassName.matches(classNameDisableRegex);
		}
		return false;
	}

	public String getClazzName() {
		return clazzName;
	}

	/**
	 * Delegates to CodeEscape to put text on one line for the *_single fields.
	 */
	private String toSingle(String text) {
		return CodeEscape.escapeToSingleLineForCsv(text);
	}

	/**
	 * Turns each argument into its string form so every "%s" gets text; a null array, as from a
	 * cast (Object[]) null, becomes the single value "null".
	 */
	private static String[] converParams(Object... params) {
		if (params == null) {
			return new String[] { "null" };
		}

		String[] stringParams = new String[params.length];
		for (int i = 0; i < params.length; i++) {
			// Concatenation maps null elements to "null" instead of throwing.
			stringParams[i] = "" + params[i];
		}
		return stringParams;
	}
}
