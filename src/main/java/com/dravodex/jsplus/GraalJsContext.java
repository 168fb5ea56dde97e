/*
 * Runs scripts through a GraalVM polyglot context for the language named by engineName. The
 * language's top-level bindings act as a name/value store. initScriptEngineManager must run first:
 * it builds the context, fetches the bindings and seeds them with a class loader. The accessors,
 * get/put/remove and eval all rely on those fields and fail while they are null.
 */
package com.dravodex.jsplus;

import com.dravodex.tool.FileTools;

import java.io.File;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.HostAccess;
import org.graalvm.polyglot.Value;

public class GraalJsContext extends JsPlusContext {
    private Context context = null;
    private Value value = null;

    public GraalJsContext(String engineName) {
        super(engineName);
    }

    @Override
    public String getEngineName() {
        return this.engineName;
    }

    @Override
    public Object getBindings() {
        return this.value;
    }

    @Override
    public Object getEngine() {
        return this.context.getEngine();
    }

    @Override
    public Object getContext() {
        return this.context;
    }

    @Override
    public void initScriptEngineManager(String lib) throws Exception {
        this.lib = lib;
        // The context gets full host access and may create threads, so scripts can reach Java
        // classes directly.
        this.context = Context.newBuilder().allowAllAccess(true).allowHostAccess(HostAccess.ALL).allowCreateThread(true).build();
        this.value = this.context.getBindings(this.engineName);
        this.value.putMember("ScriptClassLoader", this.context.getClass().getClassLoader());
    }

    @Override
    public void remove(String name) {
        this.value.removeMember(name);
    }

    @Override
    public Object get(String name) {
        return this.value.getMember(name);
    }

    @Override
    public void put(String name, Object obj) {
        this.value.putMember(name, obj);
    }

    @Override
    public void initScriptEngineManager() throws Exception {
        initScriptEngineManager(null);
    }

    @Override
    public Object eval(String scriptPath) throws Exception {

        // The path is read as text and evaluated as source.
        return evalScript(FileTools.text(scriptPath));
    }

    @Override
    public Object eval(File scriptPath) throws Exception {
        return eval(scriptPath.getAbsolutePath());
    }

    @Override
    public Object evalScript(String script) throws Exception {
        // Locking on the context serializes evaluation across threads; the finally leaves the
        // context even when eval throws.
        synchronized (this.context) {
            try {
                this.context.enter();
                return this.context.eval(this.engineName, script);
            } finally {
                this.context.leave();
            }
        }
    }

    @Override
    public void close() {
        // Passing true cancels any evaluation still running.
        this.context.close(true);
    }
}
