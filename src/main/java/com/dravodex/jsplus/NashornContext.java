/*
 * Runs JavaScript on Nashorn for the console: initScriptEngineManager builds the engine from the
 * factory with options read from appenv under "<engineName>.options", and creates one
 * SimpleScriptContext whose engine-scope bindings hold the script variables. put, get and remove
 * act on those bindings, and eval and evalScript run scripts against the same context, so
 * variables persist between calls. allowAllAccess decides whether a SecurityClassFilter is
 * installed. setAllowAllAccess rebuilds the engine but keeps the context and bindings, and close
 * drops everything, after which initScriptEngineManager must run again.
 */
package com.dravodex.jsplus;

import com.dravodex.file.BaseFile;
import com.dravodex.file.DiskFile;
import com.dravodex.tool.CipherTools;
import com.dravodex.tool.CommonTools;
import com.dravodex.tool.ConfigProperties;
import com.dravodex.tool.FileTools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.SimpleScriptContext;

import org.openjdk.nashorn.api.scripting.ClassFilter;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/**
 * These stay null until initScriptEngineManager runs, and close sets them back to null.
 */
public class NashornContext extends JsPlusContext {
	private NashornScriptEngineFactory nashornFactory = null;
	private Invocable invocable = null;
	private ScriptEngine scriptEngine = null;
	private ScriptContext context = null;
	private Bindings bindings = null;
	
	// 存储自定义ClassLoader（如果使用）
	private ClassLoader customClassLoader = null;
	
	/**
	 * ClassFilter -- 安全过滤器，控制脚本可访问的类
	 * 
	 * 仅当allowAllAccess=true时允许脚本访问Java类，否则全部拒绝
	 */
	private class SecurityClassFilter implements ClassFilter {
        @Override
        public boolean exposeToScripts(String className) {
            // The outer allowAllAccess field is read on every lookup; when it is false, every
            // class is refused.
            if (allowAllAccess) {
                return true;
            }
            return false;
        }
    }
    
		public NashornContext(String engineName) {
		super(engineName);
	}

	@Override
    public Object getBindings() {
        return bindings;
	}

	@Override
    public Object getEngine() {
        // This returns the factory, not the ScriptEngine.
        return nashornFactory;
    }

	@Override
    public ScriptContext getContext() {
        return context;
    }

	@Override
    public void remove(String name) {
		// Before initialisation or after close, put and remove do nothing and get returns null.
		if(bindings!=null) {
        	bindings.remove(name);
		}
    }

	@Override
    public void put(String name, Object value) {
    	if(bindings!=null) {
            bindings.put(name, value);
    	}
    }

	@Override
    public Object get(String name) {
        return bindings != null ? bindings.get(name) : null;
    }

	@Override
    public void initScriptEngineManager() throws Exception {
        ConfigProperties appenvCp = ScriptConsole.getAppenv();
        String[] options = new String[] {};
        if(appenvCp!=null) {
			// For example, engineName "nashorn" reads the key "nashorn.options". With no appenv,
			// the engine gets no options.
			String engineNameMapKey = String.format("%s.options", engineName);
			List<String> optionsArray = appenvCp.getArray(engineNameMapKey, new String[] {});
			options = optionsArray.toArray(new String[]{});
			System.out.println("Options: "+optionsArray);
        }
	    
        // 创建自定义ClassLoader（可选，用于扩展Java类路径）
        // 目前使用系统默认ClassLoader
        customClassLoader = ClassLoader.getSystemClassLoader();
	    
		nashornFactory = new NashornScriptEngineFactory();
        	    
        // 根据allowAllAccess决定是否使用ClassFilter
        if (allowAllAccess) {
            // 允许访问所有Java类（不使用过滤器）
            if (customClassLoader != null && customClassLoader != ClassLoader.getSystemClassLoader()) {
                // customClassLoader was just set to the system loader, so in this method the else
                // branch runs.
                scriptEngine = nashornFactory.getScriptEngine(options, customClassLoader);
            } else {
                scriptEngine = nashornFactory.getScriptEngine(options);
            }
        } else {
            // 使用ClassFilter进行安全控制
            ClassFilter filter = new SecurityClassFilter();
        	// The filtered engine is built with the system class loader and SecurityClassFilter.
        	scriptEngine = nashornFactory.getScriptEngine(options, customClassLoader, filter);
        }
        
        if (scriptEngine == null) {
            throw new Exception(String.format("Unable to create engine '%s'.", engineName));
        }
	    
		System.out.println(String.format("Engine Name: %s, Version: %s",
			scriptEngine.getFactory().getEngineName(),
			scriptEngine.getFactory().getEngineVersion()
		));
	    
	    // 创建带上下文的绑定
        context = new SimpleScriptContext();
        // The bindings come from this engine and live in the separate context that eval passes on
        // every call.
        context.setBindings(scriptEngine.createBindings(), ScriptContext.ENGINE_SCOPE);
        bindings = context.getBindings(ScriptContext.ENGINE_SCOPE);

        // 将类加载器作为绑定传递给脚本
        if (customClassLoader != null && allowAllAccess) {
            // Scripts with Java access can reach the class loader as ScriptClassLoader.
            bindings.put("ScriptClassLoader", customClassLoader);
        }	    
        invocable = (Invocable) scriptEngine;
    }

	@Override
    public void setAllowAllAccess(boolean allowAllAccess) {
        // The engine is rebuilt only when the value changes after initialisation; before that,
        // initScriptEngineManager reads the stored value. A failed rebuild is logged and not
        // thrown.
        boolean changed = this.allowAllAccess != allowAllAccess;
        this.allowAllAccess = allowAllAccess;
        
        // 如果访问权限改变且引擎已初始化，则重新创建引擎
        if (changed && scriptEngine != null) {
            try {
                recreateEngine();
            } catch (Exception e) {
                log.error("Error resetting access permissions: {}", e.getMessage(), e);
            }
        }
    }

	@Override
    public Object eval(String scriptPath) throws Exception {
        return eval(new File(scriptPath));
    }

	@Override
    public Object eval(File scriptPath) throws Exception {
    	String script = null;
        // A blank key means the file is read as text. Otherwise its bytes are AES-decrypted with
        // scriptCipherAesKey and decoded using BaseFile.CHARSET.
        if (CommonTools.isBlank(scriptCipherAesKey)) {
        	script = FileTools.text(scriptPath);
        }else {
        	DiskFile df = new DiskFile(scriptPath);
    		byte[] encryptBytes = df.readAllBytes();
    		byte[] decryptBytes = CipherTools.AESDecrypt(scriptCipherAesKey, encryptBytes);
    		script = new String(decryptBytes, BaseFile.CHARSET);
        }
		Object result = scriptEngine.eval(script, context); // 使用带上下文的绑定
		// Setting the context as the engine default makes later Invocable calls see the same
		// variables as the script.
		scriptEngine.setContext(context);
		invocable = (Invocable)scriptEngine;
		return result;
    }

	@Override
    public Object evalScript(String script) throws Exception {
    	Object result = scriptEngine.eval(script,context); // 使用带上下文的绑定
		scriptEngine.setContext(context);
		invocable = (Invocable)scriptEngine;
		return result;
    }

	@Override
	public void close() {
	    if (bindings != null) {
	        // Clearing the bindings drops every variable before the reference is released.
	        bindings.clear();
		    bindings = null; // 释放绑定对象
	    }
	    // 注意：Java GC会自动清理
	    context = null;
	    scriptEngine = null;
	    invocable = null;
	    nashornFactory = null;
	    customClassLoader = null;
	}
	
	@Override
    public String getEngineName() {
        return engineName;
    }

    public NashornScriptEngineFactory getNashornFactory() {
        return nashornFactory;
    }
    
    /**
     * 获取自定义ClassLoader
     */
    public ClassLoader getCustomClassLoader() {
        return customClassLoader;
    }
    
    /**
     * 重新创建引擎（当访问权限改变时）
     */
    private void recreateEngine() throws Exception {
        // The existing factory is reused, with options read again from appenv.
        if (nashornFactory != null) {
            ConfigProperties appenvCp = ScriptConsole.getAppenv();
            String engineNameMapKey = String.format("%s.options", engineName);
            // As in initScriptEngineManager, no appenv means no options.
            List<String> optionsArray = appenvCp == null ? new ArrayList<String>() : appenvCp.getArray(engineNameMapKey, new String[] {});
            String[] options = optionsArray.toArray(new String[] {});
            System.out.println("Options: "+optionsArray);
            // 保存旧的上下文和绑定
            Bindings oldBindings = bindings;
            ScriptContext oldContext = context;
            
            // 重新创建引擎
            if (allowAllAccess) {
                // 允许访问所有Java类（不使用过滤器）
                if (customClassLoader != null && customClassLoader != ClassLoader.getSystemClassLoader()) {
                    scriptEngine = nashornFactory.getScriptEngine(options,customClassLoader);
                } else {
                    scriptEngine = nashornFactory.getScriptEngine(options);
                }
            } else {
                // 使用ClassFilter进行安全控制
                ClassFilter filter = new SecurityClassFilter();
                scriptEngine = nashornFactory.getScriptEngine(options, customClassLoader, filter);
            }
            
            if (scriptEngine == null) {
                throw new Exception("Unable to recreate engine.");
            }
            
            // 恢复上下文和绑定
            if (oldContext != null) {
                context = oldContext;
                scriptEngine.setContext(context);
            }
            
            if (oldBindings != null) {
                bindings = oldBindings;
                scriptEngine.setBindings(bindings, ScriptContext.ENGINE_SCOPE);
                // The ScriptClassLoader binding is added or removed to match the new access
                // setting.
                if (allowAllAccess) {
                    bindings.put("ScriptClassLoader", customClassLoader);
                } else {
                    bindings.remove("ScriptClassLoader");
                }
            }
            
            invocable = (Invocable) scriptEngine;
        }
    }
}
