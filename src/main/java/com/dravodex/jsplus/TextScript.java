/*
 * Turns a line-oriented text template into a JavaScript function and runs it on a script engine. A
 * constructor loads the template into a Scanner, and parse reads it line by line. Directive lines
 * (the prefix plus if, else, end, case, code and so on) go to matching parse methods that emit
 * JavaScript control flow, while plain and #{...} lines become appends to an output variable.
 * Lines between #block and #end are copied verbatim ahead of that variable, and the assembled
 * function is evaluated in a JsPlusContext. Contexts live in a static map keyed by engine name,
 * are created once under a lock by initEngine, and are shared by every instance that selects that
 * name.
 */
package com.dravodex.jsplus;

import com.dravodex.file.BaseFile;
import com.dravodex.file.DiskFile;
import com.dravodex.log.Logger;
import com.dravodex.tool.CommonTools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parsing text into JavaScript that can be executed by JavaScript engine and generate the new content.
 */
public class TextScript {
	
	/**
	 * Engine name used whenever an instance needs a context and none was chosen with useEngine;
	 * being static and non-final, changing it affects every instance whose context is still unset.
	 */
	public static String DEFAULT_ENGINE_NAME = "nashorn";
	
	/**
	 * Applied only when this instance causes a new engine context to be created; if the map
	 * already holds a context for that engine name, this flag has no effect on it.
	 */
	protected boolean allowAllAccess = true;

	//- Save all context information, each engine name corresponds to one context
	protected static final Map<String, JsPlusContext> CONTEXT_MAPPING
	= new ConcurrentHashMap<>();

	/**
	 * Directive marker, spliced into every pattern below as regex text, so characters special to
	 * regular expressions keep their regex meaning.
	 */
	protected String prefix = "#";

	/**
	 * Name of the JavaScript variable the generated function appends output to and returns; it is
	 * pasted into the generated source, so it must be a valid JavaScript identifier.
	 */
	protected String varName = "theContent";
	
	/**
	 * Filled lazily from the shared map; each entry point that needs it calls useEngine with
	 * DEFAULT_ENGINE_NAME first while it is null.
	 */
	protected JsPlusContext context = null;
	
	/**
	 * Source of template lines; parse closes it when done, so each instance can be parsed only
	 * once.
	 */
	protected Scanner scanner = null;
	
	/**
	 * Leaves the scanner null, so parse can't run; such an instance is only usable for evalScript,
	 * eval, addParams and the engine methods.
	 */
	public TextScript() throws Exception {}
	
	/**
	 * Reads the whole file up front and scans it with BaseFile.CHARSET.
	 */
	public TextScript(File scriptPath) throws Exception {
		
		if (scriptPath == null) throw new NullPointerException("The 'scriptPath' is null.");

		byte[] scriptBytes = new DiskFile(scriptPath).readAllBytes();

		scanner = new Scanner(
				new ByteArrayInputStream(scriptBytes),
				BaseFile.CHARSET);
	}

	/**
	 * Encodes the string with the same charset the scanner then decodes with, matching the file
	 * constructor.
	 */
	public TextScript(String script) throws Exception {

		if (script == null) throw new NullPointerException("The 'script' is null.");

		byte[] scriptBytes = script.getBytes(BaseFile.CHARSET);

		scanner = new Scanner(
				new ByteArrayInputStream(scriptBytes),
				BaseFile.CHARSET);

	}

	protected boolean isEnd(String line) {
		return isMatched(getEndRegex(), line);
	}
	
	/**
	 * Replaces #end and its leading whitespace by a closing brace, keeping any text before it: '
	 * #end' becomes ' } '.
	 */
	protected String parseEnd(String line) {
		
		Pattern pattern = Pattern.compile(getEndRegex());
		Matcher matcher = pattern.matcher(line);
		
		Map<String, String> fullMapping = new HashMap<>();
		Map<String, String> scriptMapping = new HashMap<>();
		
		StringBuffer sb = new StringBuffer();
		
		while(matcher.find()) {
			
			String full = matcher.group(1);
			String script = matcher.group(2);
			
			String replaceToken = "#" + CommonTools.generateId(16) + "#";
			matcher.appendReplacement(sb, replaceToken);
			
			fullMapping.put(replaceToken, full);
			scriptMapping.put(replaceToken, script);
		}
		
		matcher.appendTail(sb);
		
		String quoteLine= sb.toString();
		
		Set<String> tokens = fullMapping.keySet();
		for (String token :tokens) {
			quoteLine = quoteLine.replaceAll(token, " } ");
		}

		return quoteLine;
	}

	protected boolean isBlock(String line) {
		return isMatched(getBlockRegex(), line);
	}

	protected boolean isDefault(String line) {
		return isMatched(getDefaultRegex(), line);
	}

	/**
	 * Emits a switch default label: '#default' and '#default:' both become 'default: ', since
	 * colons are stripped from the match and one is added back.
	 */
	protected String parseDefault(String line) {

		Pattern pattern = Pattern.compile(getDefaultRegex());
		Matcher matcher = pattern.matcher(line);

		Map<String, String> fullMapping = new HashMap<>();
		Map<String, String> scriptMapping = new HashMap<>();

		StringBuffer sb = new StringBuffer();

		while(matcher.find()) {

			String full = matcher.group(1);
			String script = matcher.group(2);

			String replaceToken = "#" + CommonTools.generateId(16) + "#";
			matcher.appendReplacement(sb, replaceToken);

			fullMapping.put(replaceToken, full);
			scriptMapping.put(replaceToken, script);
		}

		matcher.appendTail(sb);

		String quoteLine= sb.toString();

		Set<String> tokens = fullMapping.keySet();
		for (String token :tokens) {
			quoteLine = quoteLine.replaceAll(token, scriptMapping.get(token).replaceAll(":", "").trim() + ": ");
		}

		return quoteLine;
	}

	protected boolean isCase(String line) {
		return isMatched(getCaseRegex(), line);
	}

	/**
	 * Emits the case label as written, so the template must carry its own colon: '  #case 2:'
	 * becomes 'case 2:'.
	 */
	protected String parseCase(String line) {

		Pattern pattern = Pattern.compile(getCaseRegex());
		Matcher matcher = pattern.matcher(line);

		Map<String, String> fullMapping = new HashMap<>();
		Map<String, String> scriptMapping = new HashMap<>();

		StringBuffer sb = new StringBuffer();

		while(matcher.find()) {

			String full = matcher.group(1);
			String script = matcher.group(2);

			String replaceToken = "#" + CommonTools.generateId(16) + "#";
			matcher.appendReplacement(sb, replaceToken);

			fullMapping.put(replaceToken, full);
			scriptMapping.put(replaceToken, script);
		}

		matcher.appendTail(sb);

		String quoteLine= sb.toString();

		Set<String> tokens = fullMapping.keySet();
		for (String token :tokens) {
			//- Script text is inserted literally ('$' and '\' are not replacement syntax)
			quoteLine = quoteLine.replaceAll(token, Matcher.quoteReplacement(scriptMapping.get(token)));
		}

		return quoteLine;
	}

	protected boolean isCode(String line) {
		return isMatched(getCodeRegex(), line);
	}

	/**
	 * Passes the rest of a '#code ...' line through as raw JavaScript: '#code total += n;' emits
	 * 'total += n;', with quoteReplacement keeping '$' and '\' literal.
	 */
	protected String parseCode(String line) {

		Pattern pattern = Pattern.compile(getCodeRegex());
		Matcher matcher = pattern.matcher(line);

		Map<String, String> fullMapping = new HashMap<>();
		Map<String, String> scriptMapping = new HashMap<>();

		StringBuffer sb = new StringBuffer();

		while(matcher.find()) {

			String full = matcher.group(1);
			String script = matcher.group(2);

			String replaceToken = "#" + CommonTools.generateId(16) + "#";
			matcher.appendReplacement(sb, replaceToken);

			fullMapping.put(replaceToken, full);
			scriptMapping.put(replaceToken, script);
		}

		matcher.appendTail(sb);

		String quoteLine= sb.toString();

		Set<String> tokens = fullMapping.keySet();
		for (String token :tokens) {
			quoteLine = quoteLine.replaceAll(token, Matcher.quoteReplacement(scriptMapping.get(token)));
		}

		return quoteLine;
	}

	protected boolean isJump(String line) {
		return isMatched(getJumpRegex(), line);
	}

	/**
	 * '#break' and '#continue' become 'break;' and 'continue;'.
	 */
	protected String parseJump(String line) {

		Pattern pattern = Pattern.compile(getJumpRegex());
		Matcher matcher = pattern.matcher(line);

		Map<String, String> fullMapping = new HashMap<>();
		Map<String, String> scriptMapping = new HashMap<>();

		StringBuffer sb = new StringBuffer();

		while(matcher.find()) {

			String full = matcher.group(1);
			String script = matcher.group(2);

			String replaceToken = "#" + CommonTools.generateId(16) + "#";
			matcher.appendReplacement(sb, replaceToken);

			fullMapping.put(replaceToken, full);
			scriptMapping.put(replaceToken, script);
		}

		matcher.appendTail(sb);

		String quoteLine= sb.toString();

		Set<String> tokens = fullMapping.keySet();
		for (String token :tokens) {
			quoteLine = quoteLine.replaceAll(token, scriptMapping.get(token) + ";");
		}

		return quoteLine;
	}

	protected boolean isElseIf(String line) {
		return isMatched(getElseIfRegex(), line);
	}
	
	/**
	 * Closes the previous branch and opens the next: '#else if (x > 1)' becomes ' } else if (x >
	 * 1) { '. The template supplies the closing parenthesis, since the pattern captures everything
	 * after the opening one.
	 */
	protected String parseElseIf(String line) {
		
		Pattern pattern = Pattern.compile(getElseIfRegex());
		Matcher matcher = pattern.matcher(line);
		
		Map<String, String> fullMapping = new HashMap<>();
		Map<String, String> scriptMapping = new HashMap<>();
		
		StringBuffer sb = new StringBuffer();
		
		while(matcher.find()) {
			
			String full = matcher.group(1);
			String script = matcher.group(2);
			
			String replaceToken = "#" + CommonTools.generateId(16) + "#";
			matcher.appendReplacement(sb, replaceToken);
			
			fullMapping.put(replaceToken, full);
			scriptMapping.put(replaceToken, script);
		}
		
		matcher.appendTail(sb);
		
		String quoteLine= sb.toString();
		
		Set<String> tokens = fullMapping.keySet();
		for (String token :tokens) {
			quoteLine = quoteLine.replaceAll(token, Matcher.quoteReplacement(" } " + scriptMapping.get(token) + " { "));
		}

		return quoteLine;
	}

	protected boolean isElse(String line) {
		return isMatched(getElseRegex(), line);
	}
	
	/**
	 * '#else' becomes ' } else { ', closing the open if branch.
	 */
	protected String parseElse(String line) {
		
		Pattern pattern = Pattern.compile(getElseRegex());
		Matcher matcher = pattern.matcher(line);
		
		Map<String, String> fullMapping = new HashMap<>();
		Map<String, String> scriptMapping = new HashMap<>();
		
		StringBuffer sb = new StringBuffer();
		
		while(matcher.find()) {
			
			String full = matcher.group(1);
			String script = matcher.group(2);
			
			String replaceToken = "#" + CommonTools.generateId(16) + "#";
			matcher.appendReplacement(sb, replaceToken);
			
			fullMapping.put(replaceToken, full);
			scriptMapping.put(replaceToken, script);
		}
		
		matcher.appendTail(sb);
		
		String quoteLine= sb.toString();
		
		Set<String> tokens = fullMapping.keySet();
		for (String token :tokens) {
			quoteLine = quoteLine.replaceAll(token, " } " + scriptMapping.get(token) + " { ");
		}

		return quoteLine;
	}

	protected boolean isComment(String line) {
		return isMatched(getCommentRegex(), line);
	}

	protected boolean isLogic(String line) {
		return isMatched(getLogicRegex(), line);
	}

	/**
	 * Opens a brace after an if, switch, for, do or while header: '#if (a)' becomes 'if (a) { ',
	 * so each such line needs a later #end, else or else-if to close it.
	 */
	protected String parseLogic(String line) {
		
		Pattern pattern = Pattern.compile(getLogicRegex());
		Matcher matcher = pattern.matcher(line);
		
		Map<String, String> fullMapping = new HashMap<>();
		Map<String, String> scriptMapping = new HashMap<>();
		
		StringBuffer sb = new StringBuffer();
		
		while(matcher.find()) {
			
			String full = matcher.group(1);
			String script = matcher.group(2);
			
			String replaceToken = "#" + CommonTools.generateId(16) + "#";
			matcher.appendReplacement(sb, replaceToken);
			
			fullMapping.put(replaceToken, full);
			scriptMapping.put(replaceToken, script);
		}
		
		matcher.appendTail(sb);
		
		String quoteLine= sb.toString();
		
		Set<String> tokens = fullMapping.keySet();
		for (String token :tokens) {
			quoteLine = quoteLine.replaceAll(token, Matcher.quoteReplacement(scriptMapping.get(token) + " { "));
		}

		return quoteLine;
	}

	protected boolean isExpression(String line) {
		return isMatched(getExpressionRegex(), line);
	}
	
	/**
	 * Compiles the pattern on each call and uses find, so a match anywhere in the line counts;
	 * only the patterns ending in $ require the directive to end the line.
	 */
	protected boolean isMatched(String regex, String line) {
		
		Pattern pattern = Pattern.compile(regex);
		
		Matcher matcher = pattern.matcher(line);
		
		return matcher.find();
	}
	
	/**
	 * Turns "a #{x} b" into 'a ' + (x) + ' b'. Matches are first swapped for placeholders so the
	 * quote escaping in parseRawText touches only the literal text, then each placeholder closes
	 * the string, adds the bracketed expression and reopens it.
	 */
	protected String parseExpression(String line) {
		
		Pattern pattern = Pattern.compile(getExpressionRegex());
		Matcher matcher = pattern.matcher(line);
		
		Map<String, String> fullMapping = new HashMap<>();
		Map<String, String> scriptMapping = new HashMap<>();
		
		StringBuffer sb = new StringBuffer();
		
		while(matcher.find()) {
			
			String full = matcher.group(1);
			String script = matcher.group(2);
			
			String replaceToken = "#" + CommonTools.generateId(16) + "#";
			matcher.appendReplacement(sb, replaceToken);
			
			fullMapping.put(replaceToken, full);
			scriptMapping.put(replaceToken, script);
		}
		
		matcher.appendTail(sb);
		
		// Quoting runs while expressions are still hidden behind tokens, so quotes inside an
		// expression stay unescaped JavaScript.
		String quoteLine= parseRawText(sb.toString());
		
		Set<String> tokens = fullMapping.keySet();
		for (String token :tokens) {
			// For 'Hi #{user.name}!' the quoted text is 'Hi #…#!' and the token becomes ' +
			// (user.name) + ', giving 'Hi ' + (user.name) + '!'.
			quoteLine = quoteLine.replaceAll(token, Matcher.quoteReplacement("' + (" + scriptMapping.get(token) + ") + '"));
		}

		return quoteLine;
	}
	
	/**
	 * Wraps a line as a single-quoted JavaScript literal, escaping backslashes and single quotes:
	 * it's becomes 'it\'s'.
	 */
	protected String parseRawText(String line) {
		
		// Backslashes are doubled before quotes are escaped; the reverse order would also double
		// the backslash added in front of each quote.
		String quoteLine = line.replace("\\", "\\\\").replaceAll("'", "\\\\'");
		
		return "'" + quoteLine + "'";
	}

	public String parse() throws Exception {
		return parse(false);
	}

	/**
	 * Translates the whole template, then either returns the generated source when showScript is
	 * true or evaluates it and returns the result as a string.
	 */
	public String parse(boolean showScript) throws Exception {
		
		// The host OS picks both the line separator in the generated source and the one appended
		// to the output.
		boolean isWin = System.getProperty("os.name")
				.toUpperCase().contains("WINDOWS");
		
		// blockScript holds block lines untouched; all holds the translated template body.
		StringBuffer blockScript = new StringBuffer();
		StringBuffer all = new StringBuffer();

		boolean haveBlock = false;

		try {

			while (scanner.hasNextLine()) {
				
				boolean needlineBreak = false;
				
				String line = scanner.nextLine();

				// Entering a block; the #block line itself is dropped further down.
				if (!haveBlock && isBlock(line)) {
					haveBlock = true;
				}

				// Inside a block every line except #block and #end is kept verbatim, so directives
				// there aren't translated.
				if (haveBlock && !isBlock(line) && !isEnd(line)) {

					blockScript.append(line);
					if (isWin) blockScript.append("\r\n");
					if (!isWin) blockScript.append("\n");

					continue;
				}

				// Only #block or #end lines reach here while in a block; a nested #block leaves
				// the block open and is skipped at the next check.
				if (haveBlock) {
					//- The end line of a block closes it and is not emitted
					haveBlock = !isEnd(line);
					if (!haveBlock) continue;
				}

				if (isBlock(line)) continue;

				// A comment line needs whitespace after 'comment'; a bare '#comment' falls through
				// to plain text.
				if (isComment(line)) continue;
				
				// Order matters: any line holding #{...} is treated as text with expressions even
				// if it also carries a directive, and an #end outside a block reaches parseEnd and
				// closes a control brace.
				if (isExpression(line)) {
					
					String parseLine = parseExpression(line);
					all.append(varName + " += " + parseLine + ";");
					
					needlineBreak = true;
					
				} else if (isLogic(line)) {
					
					all.append(parseLogic(line));
					
				} else if (isElse(line)) {
					
					all.append(parseElse(line));
					
				} else if (isElseIf(line)) {
					
					all.append(parseElseIf(line));
					
				} else if (isJump(line)) {
					
					all.append(parseJump(line));

				} else if (isCode(line)) {

					all.append(parseCode(line));

				} else if (isCase(line)) {

					all.append(parseCase(line));

				} else if (isDefault(line)) {

					all.append(parseDefault(line));

				} else if (isEnd(line)) {
					
					all.append(parseEnd(line));
					
				} else {
					
					// Plain text becomes a quoted append, e.g. it's gives theContent += 'it\'s';
					all.append(varName + " += " + parseRawText(line) + ";");
					
					needlineBreak = true;
				}
				
				// Directive lines add only a source line break, so they produce no output of their
				// own.
				if (!needlineBreak) {

					if (isWin) all.append("\r\n");
					if (!isWin) all.append("\n");
				}
				
				// Text lines append an output line break only when another line follows, so the
				// last line adds no trailing separator.
				if (needlineBreak && scanner.hasNextLine()) {
					
					if (isWin) all.append(varName + " += '\\r\\n';\r\n");
					if (!isWin) all.append(varName + " += '\\n';\n");
				}
			}

		} finally {

			//- Close
			scanner.close();
		}

		String allStr = all.toString();

		// Block code comes before the output variable is declared, so what it defines is in scope
		// for the whole body. E.g. 'Hi #{n}' yields (function(){ var theContent = '';theContent +=
		// 'Hi ' + (n) + ''; return theContent;})().
		String functionScript = String.format("(function(){%s var %s = '';%s return %s;})()",
				blockScript.toString(), varName, allStr, varName);
		
		if (showScript) return functionScript;
		
		if (context == null) useEngine(DEFAULT_ENGINE_NAME);
		
		return context.evalScript(functionScript).toString();
	}

	public Object evalScript(String script) throws Exception {

		if (context == null) useEngine(DEFAULT_ENGINE_NAME);

		return context.evalScript(script);
	}

	public Object eval(File scriptPath) throws Exception {

		if (context == null) useEngine(DEFAULT_ENGINE_NAME);

		return context.eval(scriptPath);
	}

	/**
	 * Each entry is put on the context shared by every instance that uses the same engine name,
	 * not on one private to this instance.
	 */
	public TextScript addParams(Map<String, Object> params) throws Exception {

		if (context == null) useEngine(DEFAULT_ENGINE_NAME);

		Set<String> keys = params.keySet();
		for (String key :keys) {
			context.put(key, params.get(key));
		}

		return this;
	}

	/**
	 * Reuses a context from the shared map or has one created with this instance's allowAllAccess;
	 * it throws when the map still lacks the name after creation was attempted.
	 */
	public TextScript useEngine(String engineName) throws Exception {
		
		context = CONTEXT_MAPPING.get(engineName);

		if (context == null) {
			initEngine(allowAllAccess, engineName);
			context = CONTEXT_MAPPING.get(engineName);
			if (context == null) {
				//- Try again.
				initEngine(allowAllAccess, engineName);
				throw new Exception("The context is null, please init engine (e.g. TextScript.initEngine(engineName)).");
			}
		}

		return this;
	}
	
	/**
	 * Return true if the engine is new.
	 * 
	 * @param engineName The engine name.
	 * @return If the engine is new, return true.
	 */
	public static boolean initEngine(String engineName) throws Exception {
		return initEngine(true, engineName);
	}
	
	/**
	 * 
	 * @param allowAllAccess Is the access to JVM allowed?
	 * @param engineName The GraalVM or Nashorn engine name.
	 * @return If the engine is new, return true.
	 * @throws Exception 
	 */
	public static synchronized boolean initEngine(boolean allowAllAccess, String engineName) throws Exception {
		
		// Check and insert run under the class lock, so concurrent callers create at most one
		// context per engine name.
		JsPlusContext _context = CONTEXT_MAPPING.get(engineName);

		if (_context == null) {
			
			// Graal is checked first, then Nashorn; any other name gets a JsContext.
			boolean isGraalJs = JsPlusContext.isGraalJs(engineName);
			boolean isNashornJs = JsPlusContext.isNashornJs(engineName);

			if (isGraalJs) {
				_context = new GraalVmContext(engineName);
			} else if (isNashornJs) {
				_context = new NashornContext(engineName);
			} else {
				_context = new JsContext(engineName);
			}

			// The access flag is set before initScriptEngineManager, and the context is stored
			// only after that call returns, so a failing init leaves no entry and a later call
			// tries again.
			_context.setAllowAllAccess(allowAllAccess);
			
			_context.initScriptEngineManager();
			
			CONTEXT_MAPPING.put(engineName, _context);
			
			return true;
			
		} else {
			Logger.systemDebug(TextScript.class, "This engine '{}' already exists.", engineName);
		}

		return false;
	}

	public JsPlusContext getContext() throws Exception {
		if (context == null) useEngine(DEFAULT_ENGINE_NAME);
		return context;
	}

	/**
	 * Takes effect on the next parse, since every pattern is rebuilt from the prefix on each
	 * check.
	 */
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setVarName(String varName) {
		this.varName = varName;
	}

	public String getVarName() {
		return varName;
	}

	/**
	 * [^\S] is one whitespace character. Group 2 is the text up to the first '}', so an expression
	 * can't contain '}'; '#{ a + b }' gives 'a + b '.
	 */
	protected String getExpressionRegex() {
		return "(" + this.getPrefix() + "\\{[^\\S]*([^\\}]*)[^\\S]*\\})";
	}
	
	/**
	 * Group 2 is the keyword, the '(' and the rest of the line, e.g. 'if (a)' from '  #if (a)';
	 * the keyword must be followed by '(' after optional whitespace.
	 */
	protected String getLogicRegex() {
		return "([^\\S]*" + this.getPrefix() + "((if|switch|for|do|while){1}[^\\S]*\\([^\\S]*(.*))[^\\S]*)";
	}
	
	/**
	 * Only whitespace may follow '#else' before the line ends.
	 */
	protected String getElseRegex() {
		return "([^\\S]*" + this.getPrefix() + "(else){1}[^\\S]*)$";
	}
	
	/**
	 * Needs at least one whitespace character between else and if, then '(' and the rest of the
	 * line into group 2.
	 */
	protected String getElseIfRegex() {
		return "([^\\S]*" + this.getPrefix() + "((else[^\\S]+if){1}[^\\S]*\\([^\\S]*(.*))[^\\S]*)";
	}

	/**
	 * Only whitespace may follow '#end'; group 1 includes the indentation, which parseEnd
	 * replaces.
	 */
	protected String getEndRegex() {
		return "([^\\S]*" + this.getPrefix() + "(end){1}[^\\S]*)$";
	}

	protected String getJumpRegex() {
		return "([^\\S]*" + this.getPrefix() + "(break|continue){1}[^\\S]*)$";
	}

	/**
	 * 'case' needs whitespace after it; group 2 runs to the end of the line.
	 */
	protected String getCaseRegex() {
		return "([^\\S]*" + this.getPrefix() + "(case[^\\S]+.*))";
	}

	/**
	 * The colon is optional, and group 2 keeps it for parseDefault to strip.
	 */
	protected String getDefaultRegex() {
		return "([^\\S]*" + this.getPrefix() + "(default[^\\S]*[:]?)[^\\S|$]?)";
	}

	/**
	 * Group 2 is everything after 'code' and at least one whitespace character.
	 */
	protected String getCodeRegex() {
		return "([^\\S]*" + this.getPrefix() + "code[^\\S]+(.*))";
	}

	protected String getCommentRegex() {
		return "([^\\S]*" + this.getPrefix() + "comment[^\\S]+(.*))";
	}

	/**
	 * '#block' must end the line apart from whitespace.
	 */
	protected String getBlockRegex() {
		return "([^\\S]*" + this.getPrefix() + "(block){1}[^\\S]*)$";
	}

	public void setAllowAllAccess(boolean allowAllAccess) {
		this.allowAllAccess = allowAllAccess;
	}

	public boolean isAllowAllAccess() {
		return allowAllAccess;
	}
	
}
