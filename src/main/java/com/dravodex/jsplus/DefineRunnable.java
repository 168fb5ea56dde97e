package com.dravodex.jsplus;

import com.dravodex.log.LoggerFactory;
import com.dravodex.tool.CommonTools;

import java.util.Map;

public class DefineRunnable {
    private Runnable runnable = null;

    private final DriverConsoleBase console;

    /**
     * @param console the running console that evaluates the function
     */
    public DefineRunnable(DriverConsoleBase console) {
        this.console = console;
    }

    /**
     * Builds a Runnable from a script map of the form:
     * {
     * run:function(){
     * <p>
     * }
     * }
     *
     * @param funMap map holding the script function under the key "run"
     * @return this instance
     */
    public DefineRunnable set(Map funMap) {
        runnable = new Runnable() {
            @Override
            public void run() {
                // Checked at run time, not in set, so set(null) succeeds and only logs.
                if (funMap == null) {
                    LoggerFactory.getLogger(DefineRunnable.class).error(
                            "Required param: {run: function(){ ... }}");
                } else {
                    String script = null;
                    try {
                        String varName = String.format("tmp_%s",
                                CommonTools.generateId(32));
                        // The "run" value enters by its string form, so it must print as function
                        // source; a missing key yields null. The wrapper keeps the temporary
                        // variable out of global scope.
                        script = String.format(
                                "(function(){var %s = %s;%s();})();", varName,
                                funMap.get("run"), varName);
                        console.evalScript(script);
                    } catch (Exception e) {
                        LoggerFactory.getLogger(DefineRunnable.class).error(
                                "ERROR: {}", new Object[]{script});
                        LoggerFactory.getLogger(DefineRunnable.class).error(
                                e.getMessage(), e);
                    }
                }
            }
        };
        return this;
    }

    /**
     * Null until set is called.
     */
    public Runnable get() {
        return runnable;
    }
}
