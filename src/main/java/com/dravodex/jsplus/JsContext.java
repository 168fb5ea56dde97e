/*
 * Runs scripts through a JSR-223 ScriptEngine chosen by name. initScriptEngineManager must run
 * first: it builds the manager over the system class loader or over jars from lib, prints the
 * engines found, looks up engineName, and gives a SimpleScriptContext fresh engine-scope bindings.
 * Unless allowAllAccess is true, it then binds the Java entry points to null. put, get and remove
 * work on those bindings. Every eval runs in the same context, so variables persist between calls.
 * close clears the bindings, after which these methods can no longer use them.
 */
package com.dravodex.jsplus;

import com.dravodex.file.BaseFile;
import com.dravodex.file.DiskFile;
import com.dravodex.tool.CipherTools;
import com.dravodex.tool.CommonTools;
import com.dravodex.tool.FileTools;

import java.io.File;
import java.util.List;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;
import javax.script.ScriptEngineManager;
import javax.script.SimpleScriptContext;

/**
 * 脚本引擎的上下文
 *
 */
public class JsContext extends JsPlusContext{

	private ScriptEngineManager scriptEngineManager = null;
	private Invocable invocable = null;

	private ScriptEngine scriptEngine = null;
	private ScriptContext context = null;
	/**
	 * Engine-scope map shared by put, get, remove and every eval; null before initialisation and
	 * after close.
	 */
	private Bindings bindings = null;

	public JsContext(String engineName) {
		super(engineName);
	}

	@Override
	public Object getBindings() {
		return bindings;
	}

	@Override
	public ScriptEngineManager getEngine() {
		return scriptEngineManager;
	}

	@Override
	public ScriptContext getContext() {
		return context;
	}

	/**
	 * 移除上下文的变量
	 *
	 */
	@Override
	public void remove(String name) {
		// Throws NullPointerException if initialisation found no engines or close has run.
		bindings.remove(name);
	}

	/**
	 * 添加上下文变量
	 *
	 */
	@Override
	public void put(String name, Object value) {
		bindings.put(name, value);
	}

	/**
	 * 获取上下文变量
	 *
	 */
	@Override
	public Object get(String name) {
		return bindings.get(name);
	}

	/**
	 * 初始化脚本引擎管理器
	 *
	 */
	@Override
	public void initScriptEngineManager() throws Exception {
		// 初始化默认的类加载器
		// 获取系统的类加载器, 或 lib 目录中 jar 的类加载器
		ClassLoader classLoader = CommonTools.isBlank(lib) ? ClassLoader.getSystemClassLoader() : CommonTools.loadJars(lib);

		// 创建脚本引擎管理器
		scriptEngineManager = new ScriptEngineManager(classLoader);
		List<ScriptEngineFactory> factories = scriptEngineManager.getEngineFactories();
		for (ScriptEngineFactory factory : factories) {
			System.out.println(String.format("%s %s %s", factory.getEngineName(), factory.getEngineVersion(),
					factory.getNames()));
		}
		// With no factories nothing else is set up and no exception is thrown, so engine, context
		// and bindings stay null.
		if (factories.isEmpty()) {
			System.out.println("No script engines found");
		} else {
			scriptEngine = scriptEngineManager.getEngineByName(engineName);
			if (scriptEngine == null) {
				// 引擎不存在
				throw new Exception(String.format("Missing engine '%s'.", engineName));
			}
			// 创建脚本上下文
			context = new SimpleScriptContext();
			// Only the engine scope is filled; the new context's global scope stays unset, so
			// bindings held by the manager are not visible to scripts.
			context.setBindings(scriptEngine.createBindings(), ScriptContext.ENGINE_SCOPE);
			// 获取绑定对象
			bindings = context.getBindings(ScriptContext.ENGINE_SCOPE);
			// 将脚本类加载器放入绑定对象中 // ScriptClassLoader
			bindings.put("ScriptClassLoader", classLoader);
			// 禁止JS脚本调用Java对象
			disableAllowAllAccess();
			// 创建脚本的调用的可执行抽象类
			invocable = (Invocable) scriptEngine;
		}
	}

	/**
	 * 设定是否允许JS脚本调用Java对象
	 * @param allowAllAccess 是否允许JS脚本调用Java对象
	 */
	@Override
	public void setAllowAllAccess(boolean allowAllAccess) {
		this.allowAllAccess = allowAllAccess;
		// Turning access off nulls the entry points at once; turning it back on does not restore
		// their old values.
		disableAllowAllAccess();
	}

	/**
	 * 执行脚本
	 *
	 * @param scriptPath 脚本文件的路径
	 */
	@Override
	public Object eval(String scriptPath) throws Exception {
		return eval(new File(scriptPath));
	}

	/**
	 * 执行脚本文件
	 *
	 * @param scriptPath 脚本文件
	 */
	@Override
	public Object eval(File scriptPath) throws Exception {
		// get script
		String script = null;
		// With a blank key the file is read as plain text; otherwise the whole file is read,
		// AES-decrypted with the key and decoded with BaseFile.CHARSET.
		if (CommonTools.isBlank(scriptCipherAesKey)) {
			script = FileTools.text(scriptPath);
		} else {
			// 读取脚本文件
			DiskFile df = new DiskFile(scriptPath);
			// 全部加密字节码
			byte[] encryptBytes = df.readAllBytes();
			// 解密字节码
			byte[] decryptBytes = CipherTools.AESDecrypt(scriptCipherAesKey, encryptBytes);
			// 将字节码编码成字符串
			script = new String(decryptBytes, BaseFile.CHARSET);
		}
		// 执行脚本
		Object result = scriptEngine.eval(script, context);
		// Makes the shared context the engine's default, so Invocable calls see the functions and
		// variables the script defined.
		scriptEngine.setContext(context);
		invocable = (Invocable) scriptEngine;
		return result;
	}

	/**
	 * 执行脚本
	 *
	 * @param script 需要待执行的脚本
	 */
	@Override
	public Object evalScript(String script) throws Exception {
		// 执行脚本
		Object result = scriptEngine.eval(script, context);
		scriptEngine.setContext(context);
		invocable = (Invocable) scriptEngine;
		return result;
	}


	/**
	 * 关闭脚本引擎上下文
	 *
	 */
	@Override
	public void close() {
		// Clearing before dropping the reference also empties the map for anyone still holding it
		// through getBindings.
		bindings.clear();
		bindings = null;
		context = null;
	}

	@Override
	public String getEngineName() {
		return engineName;
	}

	/**
	 * 禁止JS与Java通信
	 *
	 */
	protected void disableAllowAllAccess() {
		// Nulls the top-level package roots, Java helpers and the class loader so scripts cannot
		// reach host classes through them.
		if (allowAllAccess == false && bindings != null) {
			bindings.put("Java", null);
			bindings.put("JavaImporter", null);
			bindings.put("java", null);
			bindings.put("javax", null);
			bindings.put("app", null);
			bindings.put("com", null);
			bindings.put("org", null);
			bindings.put("net", null);
			bindings.put("sun", null);
			bindings.put("android", null);
			bindings.put("oracle", null);
			bindings.put("ibm", null);
			bindings.put("io", null);
			bindings.put("jdk", null);
			bindings.put("jakarta", null);
			bindings.put("ScriptClassLoader", null);
		}
	}


}
