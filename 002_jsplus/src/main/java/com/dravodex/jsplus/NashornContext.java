package com.dravodex.jsplus;

import com.dravodex.file.BaseFile;
import com.dravodex.file.DiskFile;
import com.dravodex.tool.CipherTools;
import com.dravodex.tool.CommonTools;
import com.dravodex.tool.FileTools;

import java.io.File;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.SimpleScriptContext;

import org.openjdk.nashorn.api.scripting.ClassFilter;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

/**
 * Nashorn脚本引擎的JsPlus上下文
 */
public class NashornContext extends JsPlusContext {
    private NashornScriptEngineFactory nashornFactory = null;
    private Invocable invocable = null;
    private ScriptEngine scriptEngine = null;
    private ScriptContext context = null;
    private Bindings bindings = null;
    private ClassLoader customClassLoader = null;

    /**
     * 安全类过滤器实现类
     */
    private class SecurityClassFilter implements ClassFilter {
        public boolean exposeToScripts(String className) {
            // 如果允许完全访问，返回true
            if (allowAllAccess) {
                return true;
            }

            // 禁止其他类访问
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
        // The engine factory is returned here, not the ScriptEngine.
        return nashornFactory;
    }

    @Override
    public ScriptContext getContext() {
        return context;
    }

    @Override
    public void remove(String name) {
        if (bindings != null) {
            bindings.remove(name);
        }
    }

    @Override
    public void put(String name, Object value) {
        if (bindings != null) {
            bindings.put(name, value);
        }
    }

    @Override
    public Object get(String name) {
        return bindings != null ? bindings.get(name) : null;
    }

    @Override
    public void initScriptEngineManager() throws Exception {
        // The loader is always the system loader, so the branches below always use the factory
        // methods without a class loader argument.
        customClassLoader = ClassLoader.getSystemClassLoader();

        // 创建Nashorn脚本引擎工厂
        nashornFactory = new NashornScriptEngineFactory();

        // 根据访问权限创建脚本引擎
        if (allowAllAccess) {
            // 允许完全访问 - 不设置类过滤器
            if (customClassLoader != null && customClassLoader != ClassLoader.getSystemClassLoader()) {
                scriptEngine = nashornFactory.getScriptEngine(customClassLoader);
            } else {
                scriptEngine = nashornFactory.getScriptEngine();
            }
        } else {
            // 限制访问 - 使用类过滤器限制可暴露给脚本的Java类
            ClassFilter filter = new SecurityClassFilter();

            if (customClassLoader != null && customClassLoader != ClassLoader.getSystemClassLoader()) {
                scriptEngine = nashornFactory.getScriptEngine(new String[0], customClassLoader, filter);
            } else {
                scriptEngine = nashornFactory.getScriptEngine(filter);
            }
        }

        if (scriptEngine == null) {
            throw new Exception(String.format("Unable to create engine '%s'.", engineName));
        }

        // 打印引擎信息
        System.out.println(String.format("Engine Name: %s, Version: %s",
            scriptEngine.getFactory().getEngineName(),
            scriptEngine.getFactory().getEngineVersion()));

        // 创建脚本上下文
        context = new SimpleScriptContext();
        // Bindings come from the engine so that they are engine-native objects; put, get and
        // remove act on these ENGINE_SCOPE bindings.
        context.setBindings(scriptEngine.createBindings(), ScriptContext.ENGINE_SCOPE);
        bindings = context.getBindings(ScriptContext.ENGINE_SCOPE);

        // 如果有自定义类加载器，添加到绑定中
        if (customClassLoader != null) {
            // This always runs, because customClassLoader was just set and is not null.
            bindings.put("ScriptClassLoader", customClassLoader);
        }

        // 设置可调用接口
        invocable = (Invocable) scriptEngine;
    }

    @Override
    public void setAllowAllAccess(boolean allowAllAccess) {
        // 只有当访问权限发生变化时才重新创建引擎
        boolean changed = this.allowAllAccess != allowAllAccess;
        this.allowAllAccess = allowAllAccess;

        if (changed && scriptEngine != null) {
            try {
                // 重新创建引擎以应用新的访问权限
                recreateEngine();
            } catch (Exception e) {
                // If the rebuild fails, the new flag is still stored even though the old engine
                // may remain in use.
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
        // A blank AES key means the file is read as plain text; otherwise its whole content is
        // decrypted and decoded with BaseFile.CHARSET.
        if (CommonTools.isBlank(scriptCipherAesKey)) {
            // 读取脚本文件内容
            script = FileTools.text(scriptPath);
        } else {
            // 读取并解密AES加密的脚本
            DiskFile df = new DiskFile(scriptPath);
            byte[] encryptBytes = df.readAllBytes();
            byte[] decryptBytes = CipherTools.AESDecrypt(scriptCipherAesKey, encryptBytes);
            script = new String(decryptBytes, BaseFile.CHARSET);
        }
        // 执行脚本
        Object result = scriptEngine.eval(script, context);
        scriptEngine.setContext(context);
        // 更新可调用接口
        invocable = (Invocable) scriptEngine;
        return result;
    }

    @Override
    public Object evalScript(String script) throws Exception {
        Object result = scriptEngine.eval(script, context);
        scriptEngine.setContext(context);
        invocable = (Invocable) scriptEngine;
        return result;
    }

    /**
     * After close, eval and evalScript throw NullPointerException until initScriptEngineManager is
     * called again.
     */
    @Override
    public void close() {
        // 清理所有资源
        if (bindings != null) {
            bindings.clear();
            bindings = null;
        }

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

    /**
     * 获取Nashorn脚本引擎工厂
     * @return Nashorn脚本引擎工厂
     */
    public NashornScriptEngineFactory getNashornFactory() {
        return nashornFactory;
    }

    /**
     * 获取自定义类加载器
     * @return 自定义类加载器，可能为null
     */
    public ClassLoader getCustomClassLoader() {
        return customClassLoader;
    }

    /**
     * 重新创建脚本引擎实例
     */
    private void recreateEngine() throws Exception {
        // The old context and bindings are carried over so that script variables survive a change
        // of access permissions. Globals held inside the old engine itself are not copied.
        if (nashornFactory != null) {
            // 保存当前的绑定和上下文
            ScriptEngine oldEngine = scriptEngine;
            Bindings oldBindings = bindings;
            ScriptContext oldContext = context;

            // 根据访问权限创建新引擎
            if (allowAllAccess) {
                // 允许完全访问 - 不设置类过滤器
                if (customClassLoader != null && customClassLoader != ClassLoader.getSystemClassLoader()) {
                    scriptEngine = nashornFactory.getScriptEngine(customClassLoader);
                } else {
                    scriptEngine = nashornFactory.getScriptEngine();
                }
            } else {
                // 限制访问 - 使用类过滤器限制可暴露给脚本的Java类
                ClassFilter filter = new SecurityClassFilter();

                if (customClassLoader != null && customClassLoader != ClassLoader.getSystemClassLoader()) {
                    // The empty argument array means the engine is created with no extra Nashorn
                    // options.
                    scriptEngine = nashornFactory.getScriptEngine(new String[0], customClassLoader, filter);
                } else {
                    scriptEngine = nashornFactory.getScriptEngine(filter);
                }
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
            }

            // 更新可调用接口
            invocable = (Invocable) scriptEngine;
        }
    }
}
