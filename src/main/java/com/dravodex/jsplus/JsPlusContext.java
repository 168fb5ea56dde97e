package com.dravodex.jsplus;

import com.dravodex.log.Logger;
import com.dravodex.log.LoggerFactory;

import java.io.File;

public abstract class JsPlusContext {

	protected String scriptCipherAesKey = null;
	protected Logger log = null;
	protected String engineName = null;
	/**
	 * Host access defaults to allowed; JsContext still strips Java globals at init unless this is
	 * set true before then, since init calls disableAllowAllAccess.
	 */
	protected boolean allowAllAccess = true;
	/**
	 * Folder of engine jars, or null for the engines on the class path.
	 */
	protected String lib = null;

	public JsPlusContext(String engineName) {
		// engineName must not be null; surrounding spaces are trimmed.
		this.engineName = engineName.trim();
		log = LoggerFactory.getLogger(getClass());
	}

	public static boolean isGraalJs(String engineName) {
		try {
			// Case-insensitive prefix match: "graalvm.js" qualifies, a bare "GraalVM" does not
			// because the dot is required.
			return engineName.matches("^((?i)GraalVM\\.).*$");
		} catch (Exception e) {
		}
		return false;
	}

	public static boolean isNashornJs(String engineName) {
		try {
			// Matches "Nashorn" in any case followed only by whitespace; anything else after it
			// fails.
			return engineName.matches("^((?i)Nashorn[^\\S]*)$");
		} catch (Exception e) {
		}
		return false;
	}
	/**
	 * 设定是否允许JS脚本调用Java对象
	 *
	 * @param allowAllAccess 是否允许JS脚本调用Java对象
	 */
	public void setAllowAllAccess(boolean allowAllAccess) {
		this.allowAllAccess = allowAllAccess;
	}

	public boolean isAllowAllAccess() {
		return allowAllAccess;
	}

	/**
	 * 设定脚本加密密钥
	 *
	 * @param scriptCipherAesKey 脚本加密密钥
	 */
	public void setScriptCipherAesKey(String scriptCipherAesKey) {
		this.scriptCipherAesKey = scriptCipherAesKey;
	}

	public void remove() {
		// The no-argument forms key the variable by the current thread id, so each thread reads
		// and writes its own slot in shared bindings.
		String tid = "" + Thread.currentThread().getId();
		remove(tid);
	}

	public void put(Object value) {
		String tid = "" + Thread.currentThread().getId();
		put(tid, value);
	}

	public Object get() {
		String tid = "" + Thread.currentThread().getId();
		return get(tid);
	}

	public abstract String getEngineName();

	public abstract Object getBindings();

	public abstract Object getEngine();

	public abstract Object getContext();

	/**
	 * 关闭脚本引擎上下文
	 *
	 */
	public abstract void close();

	/**
	 * 移除上下文的变量
	 *
	 */
	public abstract void remove(String name);

	/**
	 * 添加上下文变量
	 *
	 */
	public abstract void put(String name, Object value);

	/**
	 * 获取上下文变量
	 *
	 */
	public abstract Object get(String name);

	/**
	 * 初始化脚本引擎管理器
	 *
	 */
	public abstract void initScriptEngineManager() throws Exception;

	/**
	 * 初始化脚本引擎管理器, 引擎从 lib 目录的 jar 中查找
	 *
	 * @param lib 脚本引擎 jar 的目录, null 为类路径
	 */
	public void initScriptEngineManager(String lib) throws Exception {
		this.lib = lib;
		initScriptEngineManager();
	}

	/**
	 * 执行脚本
	 *
	 * @param scriptPath 脚本文件的路径
	 */
	public abstract Object eval(String scriptPath) throws Exception;

	/**
	 * 执行脚本文件
	 *
	 * @param scriptPath 脚本文件
	 */
	public abstract Object eval(File scriptPath) throws Exception;

	/**
	 * 执行脚本
	 *
	 * @param script 需要待执行的脚本
	 */
	public abstract Object evalScript(String script) throws Exception;

}
