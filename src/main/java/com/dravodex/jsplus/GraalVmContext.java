/*
 * Runs scripts in a GraalVM polyglot Engine and Context behind the JsPlusContext interface. The
 * constructor picks the language id, and initScriptEngineManager must run before any other call,
 * because the engine, context and bindings stay null until then. put, get and remove all work on
 * the language bindings taken from that context. eval reads a script file, decrypting it with AES
 * when a key is set, and hands the text to evalScript, which runs one script at a time on the
 * shared context.
 */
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

  public GraalVmContext(String engineName) {
    super(engineName);
    // With limit 2, "graalvm.python" gives "python", "a.b.c" gives "b.c", and a name with no dot
    // falls back to "js".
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
    ConfigProperties appenvCp = ScriptConsole.getAppenv();
    if (appenvCp != null) {
      // Options are read from the config map under a key built from the language id, for example
      // "GraalVM.js". Without such a map the engine is built with defaults.
      String engineNameMapKey = String.format("GraalVM.%s", engineName);
      Map appenvMap = appenvCp.getMap(engineNameMapKey, null);
      if (appenvMap != null) {
        System.out.println("GraalVM options: " + appenvMap);
        builder.options(appenvMap);
      }
    }
    this.engine = builder.build();
    Set<String> languages = engine.getLanguages().keySet();
    System.out.println("GraalVM supported Languages: " + languages);

    Context.Builder contextBuilder = Context.newBuilder();
    // Without this flag the context is built with GraalVM's default restricted host access.
    if (allowAllAccess) {
      contextBuilder.allowAllAccess(true).allowHostAccess(HostAccess.ALL).allowCreateThread(true);
    }
    this.context = contextBuilder.engine(engine).build();

    // All later put, get and remove calls act on this bindings object for the chosen language.
    this.value = context.getBindings(engineName);
    
    // Exposes the class loader of the Context class to scripts under the name ScriptClassLoader.
    value.putMember("ScriptClassLoader", this.context.getClass().getClassLoader());
  }

  @Override
  public Object getBindings() {
    return this.value;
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
  public void put(String name, Object obj) {
    value.putMember(name, obj);
  }
  
  @Override
  public Object eval(String scriptPath) throws Exception{
    return eval(new File(scriptPath));
  }

  @Override
  public Object eval(File scriptPath) throws Exception{
    String script = null;
    // A blank key means the file is read as plain text. Otherwise the whole file is read as bytes,
    // AES-decrypted, and decoded with BaseFile.CHARSET.
    if (CommonTools.isBlank(scriptCipherAesKey)) {
      script = FileTools.text(scriptPath);
    }else {
      DiskFile df = new DiskFile(scriptPath);
      byte[] encryptBytes = df.readAllBytes();
      byte[] decryptBytes = CipherTools.AESDecrypt(scriptCipherAesKey, encryptBytes);
      script = new String(decryptBytes, BaseFile.CHARSET);
    }
    
    return evalScript(script);
  }

  @Override
  public Object evalScript(String script) throws Exception{
    // Locking on the shared context lets only one thread run a script at a time. leave sits in
    // finally, so it still pairs with enter when the evaluation throws.
    synchronized (context) {
      try {
        context.enter();
        return context.eval(engineName, script);
      }finally {
        context.leave();
      }
    }
  }

  @Override
  public void close() {
    // Passing true cancels any code still running instead of waiting for it to finish. The engine
    // was built apart from the context, so it is closed too.
    context.close(true);
    engine.close();
  }


}
