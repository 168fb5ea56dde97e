/*
 * Holds constants shared by the console: regular expressions that sort an input line into a
 * console function call, a console variable assignment, a query or a procedure call, plus the
 * default value of each console setting.
 */
package com.dravodex.jsplus;

import com.dravodex.tool.CommonTools;

public interface DriverConsoleImpl {
    public static final String VERSION = "25.1107.14 (Build 2025.11.07)";


    /**
     * Anchored and case-sensitive; group 2 captures the function name and the greedy group 3
     * everything up to the last closing parenthesis, so "Console.set(a, f(b))" yields "set" and
     * "a, f(b)".
     */
    public static final String CONSOLE_FUN_REGEX = "^(Console\\.)([A-Za-z0-9_]+)[ ]*\\((.*)\\)[ ]*$";
    /**
     * Matches an assignment such as "Console.MaxRows = 5"; a line with leading spaces does not
     * match.
     */
    public static final String CONSOLE_VAR_REGEX = "^(Console\\.)[A-Za-z0-9_]+[ ]*\\=.*$";

    /**
     * Keywords match only in upper case and need at least one following space, so "select 1" or a
     * bare "SHOW" does not match.
     */
    public static final String SELECT_REGEX = "^(SELECT|SHOW|DESC|EXPLAIN|VALUES)[ ]{1,}.*$";
    public static final String CALL_REGEX = "^(CALL)[ ]{1,}.*$";

    public static final Integer DEFAULT_QueryCursorStart = 0;
    public static final Integer DEFAULT_QueryMaxRows = 1000;
    public static final Integer DEFAULT_ColumnWidth = 10;
    public static final String DEFAULT_CommandEnd = ";";
    public static final String DEFAULT_CommandCancel = "!";
    public static final String DEFAULT_CommandHistory = "#";
    public static final Integer DEFAULT_ColumnCut = 100;
    public static final Boolean DEFAULT_WriteHistory = true;
    public static final Boolean DEFAULT_AutoCommit = false;
    public static final Boolean DEFAULT_ShowResultHeader = true;
    public static final Boolean DEFAULT_ShowResultBody = true;
    public static final Boolean DEFAULT_ShowResultFooter = true;
    public static final String DEFAULT_DateTimeFormat = "yyyy.MM.dd HH:mm:ss.SSS";
    public static final String DEFAULT_DateFormat = "yyyy.MM.dd";
    public static final String DEFAULT_TimeFormat = "HH:mm:ss.SSS";
    public static final String DEFAULT_Name = "jdbc";
    public static final Long DEFAULT_TaskTimer = 0L;
    public static final String DEFAULT_Task = null;
    public static final Boolean DEFAULT_ShowTaskLog = true;
    public static final Integer DEFAULT_ExportCursorStart = 0;
    public static final Integer DEFAULT_ExportMaxFileSize = 100;
    public static final Integer DEFAULT_ExportMaxRows = 50000000;
    public static final String DEFAULT_ExportUpperOrLowerCase = "Original";
    public static final Integer DEFAULT_BatchSize = 100;
    public static final Long DEFAULT_ExportTimer = 1000L;
    /**
     * As a format pattern, "%s" inserts its argument unchanged.
     */
    public static final String DEFAULT_Quote = "%s";
    public static final String DEFAULT_CallStoredProcedureFun = "callAndReturnRows";
    public static final String DEFAULT_ScriptEngine = "nashorn";
    public static final String DEFAULT_ExportOrderBy = "";
    public static final String DEFAULT_ExportSplit = ",";
    public static final String DEFAULT_ImportSplit = ",";
    /**
     * Not a compile-time constant: generateId runs once, when the interface is first initialized.
     */
    public static final String DEFAULT_AesKey = CommonTools.generateId(256);
}
