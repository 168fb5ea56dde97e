package com.dravodex.jsplus;

import com.dravodex.file.BaseFile;
import com.dravodex.file.DiskFile;
import com.dravodex.tool.CipherTools;
import com.dravodex.tool.CommonTools;
import com.dravodex.tool.ConfigProperties;
import com.dravodex.tool.FileTools;

import java.io.File;
import java.util.Map;
import java.util.Set;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Engine;
import org.graalvm.polyglot.HostAccess;
import org.graalvm.polyglot.Value;

public class GraalVmContext extends JsPlusContext {

	private Engine engine = null;
	private Context context = null;
	private Value value = null;

	/**
	 * A name like "GraalVM.python" keeps the part after the first dot as the language id; without
	 * a dot it falls back to "js".
	 */
	public GraalVmContext(String engineName) {
		super(engineName);
		// GraalVm.js
		String[] parseJsParams = engineName.split("\\.", 2);
		String useEngineName = "js";
		if (parseJsParams.length >= 2) {
			useEngineName = parseJsParams[1];
		}
		this.engineName = useEngineName;
	}

	@Override
	public String getEngineName() {
		return engineName;
	}

	@Override
	public void initScriptEngineManager() throws Exception {
		Engine.Builder builder = Engine.newBuilder();
		// GraalVm.js.engine-js
		ConfigProperties appenvCp = ScriptConsole.getAppenv();
		if (appenvCp != null) {
			// Engine options come from the appenv map under the key "GraalVm.<language>", for
			// example "GraalVm.js".
			String engineNameMapKey = String.format("GraalVm.%s", engineName);
			Map appenvMap = appenvCp.getMap(engineNameMapKey, null);
			if (appenvMap != null) {
				System.out.println("GraalVM options: " + appenvMap);
				builder.options(appenvMap);
			}
		}
		engine = builder.build();
		Set<String> languages = engine.getLanguages().keySet();
		System.out.println("GraalVM supported Languages: " + languages);
		Context.Builder contextBuiilder = Context.newBuilder();
		// When allowAllAccess is false the context keeps the builder's defaults, with no extra
		// host access or thread creation.
		if (allowAllAccess) {
			contextBuiilder.allowAllAccess(true)
				.allowHostAccess(HostAccess.ALL)
				.allowCreateThread(true);
		}
		context = contextBuiilder.engine(engine).build();
		// Bindings are taken for the chosen language, so put, get and remove act on that
		// language's global scope.
		value = context.getBindings(engineName);
		// inject ScriptClassLoader
		value.putMember("ScriptClassLoader", context.getClass().getClassLoader());
	}

	@Override
	public Object getBindings() {
		return value;
	}

	@Override
	public Engine getEngine() {
		return engine;
	}

	@Override
	public Context getContext() {
		return context;
	}

	@Override
	public void remove(String name) {
		value.removeMember(name);
	}

	@Override
	public Object get(String name) {
		return value.getMember(name);
	}

	@Override
	public void put(String name, Object value) {
		this.value.putMember(name, value);
	}

	@Override
	public Object eval(String scriptPath) throws Exception {
		return eval(new File(scriptPath));
	}

	@Override
	public Object eval(File scriptPath) throws Exception {
		// get script
		String script = null;
		// A blank key means the script file is plain text; otherwise the whole file is
		// AES-decrypted and decoded with BaseFile.CHARSET.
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
		return evalScript(script);
	}

	@Override
	public Object evalScript(String script) throws Exception {
		Value value;
		// A context may be entered by one thread at a time; locking on it serialises evaluations
		// from several threads.
		synchronized (context) {
			try {
				context.enter();
				value = context.eval(engineName, script);
			} finally {
				context.leave();
			}
		}
		return value;
	}

	@Override
	public void close() {
		// Passing true cancels any execution still running rather than waiting for it.
		context.close(true);
	}
}
