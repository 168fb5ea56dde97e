package com.dravodex.jsplus;

/**
 * The GHOST environment: a command front over a script console. Console words and Console.*
 * forms are handled as in the other environments; every other line is evaluated on the target
 * console's script engine, and a result that is not null is printed.
 */
public class GhostConsole extends ScriptConsole {

    private final ScriptConsole target;

    /**
     * @param target    the script console whose engine runs the lines; its console variables are
     *                  shared
     * @param ghostName the ghost's name (GhostName)
     */
    public GhostConsole(ScriptConsole target, String ghostName) {
        this.target = target;
        setConsoleVariables(target.getConsoleVariables());
        set("GhostName", ghostName);
        // As the main console, the inherited executeViaGhost hands its lines to this ghost.
        this.ghostConsole = this;
    }

    /**
     * Gives the target a script engine when it has none; a caller that comes while another starts
     * it waits for that engine.
     */
    public void detect() throws Exception {
        // Locks the target object itself, so other code synchronizing on it waits here too.
        synchronized (target) {
            if (target.getContext() == null) {
                target.initScriptEngineManager();
            }
        }
    }

    /**
     * Starts the target engine on first use and then evaluates. A null result prints nothing but
     * is still returned, and errors from the engine propagate.
     */
    public Object submit(String command) throws Exception {
        detect();
        Object result = target.evalScript(command);
        if (result != null) {
            System.out.println(result);
        }
        return result;
    }
}
