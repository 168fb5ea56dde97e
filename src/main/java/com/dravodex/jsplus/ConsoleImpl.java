/*
 * Declares the console's own operations on top of DriverConsoleImpl: an executor that streams rows
 * into a CacheArray, the console variables, the last select command, and the into, sleep and
 * hostname commands.
 */
package com.dravodex.jsplus;

import com.dravodex.datasource.CacheDriverExecutor;
import com.dravodex.tool.ConfigProperties;

/**
 * The console's own functions, beside the defaults of DriverConsoleImpl.
 */
public interface ConsoleImpl extends DriverConsoleImpl {

    String getIntoValue();

    String getLastSelectCommand();

    CacheDriverExecutor getCacheDriverExecutor();

    CacheDriverExecutor getCacheDriverExecutor(boolean refreshConnection);

    ConfigProperties getConsoleVariables();

    void setConsoleVariables(ConfigProperties consoleVariables);

    void setLastSelectCommand(String lastSelectCommand);

    void clearLastSelectCommand();

    void into(String name);

    /**
     * The sleep time comes in as command text, so an implementation parses it and may throw on bad
     * input.
     */
    void sleep(String sleepTime) throws Exception;

    String hostname() throws Exception;
}
