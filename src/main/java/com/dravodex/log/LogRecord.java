/*
 * Buffers log records in a bounded in-memory pool and drains it on one background thread, which
 * formats the records, writes them to the console and to rotating files, optionally inserts them
 * into a database, and prunes old files. Callers add maps through add. Each cycle the worker calls
 * list, which copies and empties the pool, then getLogBatch and writeLogBatch, and, when
 * DatabaseOut is on, writeLogBatchToDatabase on another thread. All state is static: setConfig
 * must run before start and before any add, since process and the worker read config directly. The
 * database path also re-reads the level and class filters from a per-host row and pushes them into
 * Logger.
 */
package com.dravodex.log;

import com.dravodex.datasource.CacheDriverExecutor;
import com.dravodex.datasource.DriverDataSource;
import com.dravodex.file.BaseFile;
import com.dravodex.tool.CommonTools;
import com.dravodex.tool.ConfigProperties;
import com.dravodex.tool.FileTools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

/**
 *
 * 日志记录表
 */
public final class LogRecord {
    /**
     * 日志消息的默认格式
     */
    protected final static String DEFAULT_MESSAGE_FORMAT = ":level :log_time_format [:log_thread_name-:log_thread_id] :log_class_name.:log_method_name(:log_file_name::log_line_number) **:message** \r\n:stack_trace";
    /**
     * 静态列表，用于存放日志记录的集合
     */
    private final static List<Map<String, Object>> LOG_RECORD_POOL = new ArrayList<>();
    /**
     * 标记日志系统是否已启动
     */
    private static boolean started = false;
    /**
     * 第一次刷新配置
     */
    private static boolean firstRefreshConfig = false;
    /**
     * 默认日志记录级别为DEBUG
     */
    private static String level = "DEBUG";
    /**
     * Host name taken from CommonTools in setConfig; it is the "hostname" parameter of both the
     * remote config query and the archive statement.
     */
    private static String hostname = null;
    /**
     * 日志配置对象，用于存储日志系统的配置信息
     */
    private static ConfigProperties config = null;
    /**
     * 上一次刷新日志配置的时间，初始值为null
     */
    private static Date LAST_REFRESH_CONFIG_TIME = null;
    /**
     * 数据源的路径
     */
    private static String appDataSourcePath = "";
    /**
     * 文件输出目录，用于指定日志文件存放的位置
     */
    private static File fileOutFolder = null;
    /**
     * 数据库操作接口，用于与数据库进行交互
     */
    private static DriverDataSource dataSource = null;
    /**
     * 用于报警的接口
     */
    private static AlertMessage alertMessage = null;
    /**
     * Upper-case level names whose records add also hands to alertMessage; only start assigns it,
     * so add needs start to have run first.
     */
    private static List<String> alertMessageLevelList = null;
    /**
     * 系统默认的输出流，用于标准输出
     */
    private static PrintStream originalOut = System.out;
    /**
     * 系统默认的错误输出流，用于标准错误输出
     */
    private static PrintStream originalErr = System.err;
    /**
     * 自定义的日志输出流，用于记录自定义格式的日志信息
     */
    private static ByteArrayOutputStream customOutput = null;
    /**
     * 自定义的打印输出流，用于打印自定义格式的日志信息
     */
    private static PrintStream customPrint = null;

    /**
     * 获取日志时间的格式化对象
     * @return 用于格式化日志时间的日期格式化对象
     */
    protected static SimpleDateFormat getLogTimeFormat() {
        // Falls back to the built-in pattern until setConfig has run, and builds a new instance on
        // each call, so the caller threads and the worker never share one SimpleDateFormat.
        String defValue = "yyyyMMdd HH:mm:ss.SSS";
        if (config == null) return new SimpleDateFormat(defValue);
        String logTimeFormat = config.getString("LogTimeFormat", defValue);
        return new SimpleDateFormat(logTimeFormat);
    }

    /**
     * 获取日志日期格式化对象
     * @return 用于格式化日志日期的SimpleDateFormat对象
     */
    protected static SimpleDateFormat getLogDateFormat() {
        // This pattern decides how records are grouped: getLogBatch uses the formatted date as the
        // group key, so a coarser pattern such as yyyyMM would put a whole month into one group.
        String defValue = "yyyyMMdd";
        if (config == null) return new SimpleDateFormat(defValue);
        String logDateFormat = config.getString("LogDateFormat", defValue);
        return new SimpleDateFormat(logDateFormat);
    }

    /**
     * 判断日志系统是否已启动
     *
     * @return true表示日志系统已启动，false表示未启动
     */
    protected static boolean isStarted() {
        return started;
    }

    /**
     * 设置日志配置
     *
     * @param _config 配置文件对象
     */
    protected static synchronized void setConfig(ConfigProperties _config) {
        // Must be called before start or add, because process, the worker loop and the file and
        // database writers all read config directly.
        config = _config;
        String fileOutFolderConfig = config.getString("FileOutFolder", null);
        if (fileOutFolderConfig == null) {
            // With no FileOutFolder set, logs go to a "logs" folder beside the jar (or in the
            // classes folder) that holds this class.
            try {
                // 获取当前 Jar 文件所在目录
                String jarPath = CommonTools.getJarPath(LogRecord.class);
                // 使用相对路径
                fileOutFolder = new File(String.format("%s/logs/", jarPath));
            } catch (Exception e) {
                // If the jar path cannot be found, fileOutFolder keeps its previous value (null on
                // the first call), and archiveLog then skips pruning.
                Logger.systemWarn(LogRecord.class, e);
            }
        } else {
            fileOutFolder = new File(fileOutFolderConfig);
        }
        // The level and both class regexes set here are the file defaults; the database refresh in
        // writeLogBatchToDatabase may override them later and falls back to these same keys.
        level = config.getString("Level", "DEBUG");
        Logger.setLevel(level); // 设置在当前设定之上的日志记录都允许输出，比如设定DEBUG，则INFO WARN ERROR等都会输出
        Logger.setClassNameEnableRegex(config.getString("ClassNameEnableRegex", null)); // 启用匹配的类
        Logger.setClassNameDisableRegex(config.getString("ClassNameDisableRegex", null)); // 禁用匹配的类
        hostname = CommonTools.getHostname();
    }

    /**
     * 获取日志记录列表
     *
     * @return 日志记录列表
     */
    protected static synchronized List<Map<String, Object>> list() {
        // Drains the pool: the returned list is a copy and the pool is emptied, so each record is
        // returned by one call only.
        return (List<Map<String, Object>>) process("LIST", null);
    }

    /**
     * 获取日志池大小
     *
     * @return 日志池中日志记录的数量
     */
    protected static synchronized int size() {
        // process returns a boxed Integer for SIZE, which the cast unboxes.
        return (int) process("SIZE", null);
    }

    /**
     * 添加日志记录到日志池
     *
     * @param o 要添加的日志记录
     */
    protected static synchronized void add(Map<String, Object> o) {
        // The record is pooled first, which also stamps system_name into the caller's map, and
        // only then checked against the alert levels. The comparison is exact, so a record level
        // of "warn" does not match the upper-cased list entry WARN.
        process("ADD", o);
        if (o != null) {
            String level = (String) o.get("level");
            if (level != null && alertMessageLevelList.contains(level)) {
                pushAlertMessage(o);
            }
        }
    }

    /**
     * 移除指定的日志记录
     * 
     * @param o 日志记录的原始键值对
     */
    protected static synchronized void remove(Map<String, Object> o) {
        process("REMOVE", o);
    }

    /**
     * 触发警报消息
     * 
     * @param o 警报的原始消息Map
     */
    protected static void pushAlertMessage(Map<String, Object> o) {
        // Alerts are dropped without notice when no AlertMessage.class was configured or it could
        // not be created.
        if (alertMessage != null) {
            alertMessage.push(o);
        }
    }

    /**
     * 处理日志记录的添加与获取
     * 
     * @param action 操作类型（"ADD"、"LIST"、"SIZE"）
     * @param o 日志记录内容，仅在"ADD"操作时有效
     * @return 返回操作结果，如果是"LIST"操作，则返回日志列表；如果是"SIZE"操作，则返回日志数量；"ADD"操作无返回值
     */
    private static synchronized Object process(String action, Map<String, Object> o) {
        // 日志记录池的最大容量
        Integer outLogBatchLimit = config.getInteger("OutLogBatchLimit", 1000);
        // 添加
        if (action.equals("ADD")) {
            // 如果日志超过一定容量就丢弃前面的日志信息
            int size = LOG_RECORD_POOL.size();
            // Oldest-first eviction keeps the pool at the limit. With the default 1000 and 1000
            // queued records, index 0 is removed before the new one is appended, so the size stays
            // 1000 and the earliest unwritten record is lost.
            if (size >= outLogBatchLimit) {
                LOG_RECORD_POOL.remove(0);
            }
            // The caller's map itself gains the system_name entry, so the same map object is what
            // the worker later formats and writes.
            o.put("system_name", config.getString("SystemName"));
            LOG_RECORD_POOL.add(o);
        }
        // 获取大小
        if (action.equals("SIZE")) {
            // SIZE reads the count without changing the pool.
            return LOG_RECORD_POOL.size();
        }
        // 获取列表
        if (action.equals("LIST")) {
            // 创建一个新的数组，并将线程安全数组的内容复制到新的数组中，然后直接返回新的数组
            List<Map<String, Object>> list = new ArrayList<>(Collections.synchronizedList(LOG_RECORD_POOL));
            // Clearing right after the copy, under this method's lock, means records added
            // afterwards wait for the next drain and none is returned twice.
            LOG_RECORD_POOL.clear();
            return list;
        }
        return null;
    }

    /**
     * 获取日志文件的索引
     *
     * @param prefix 文件名前缀
     * @param suffix 文件名后缀
     * @return 第一个不存在的备份日志文件的索引，如果备份数量已达到配置的最大备份索引则返回0
     */
    private static int getLogFileIndex(String prefix, String suffix) {
        //检查备份日志文件的数量是否已达到最大备份数量,达到备份数量时返回0
        Integer fileOutMaxBackupIndex = config.getInteger("FileOutMaxBackupIndex", 10);
        // Indexes are tried from 1 upward and the first absent one wins, so a gap is reused: with
        // .1, .2 and .4 present and the default limit 10, index 3 is returned.
        for (int i = 1; i <= fileOutMaxBackupIndex; i++) {
            String logFileName = String.format("%s/%s.%s.%s", fileOutFolder.getAbsolutePath(), prefix, i, suffix);
            File logFile = new File(logFileName);
            // 若当前日志文件并不存在则返回该索引
            if (!logFile.exists()) return i;
        }
        // 0 tells writeLogBatch that all FileOutMaxBackupIndex slots exist, so it overwrites the
        // current file instead of rotating.
        return 0;
    }

    /**
     * 将日志记录按日期分组，生成日志批量
     *
     * @param list 日志记录列表
     * @return 已分组的日志记录，键为日期，值为该日期的日志列表
     */
    private static Map<String, List<String>> getLogBatch(List<Map<String, Object>> list) {
        // 按日期分组日志
        Map<String, List<String>> logBatch = new HashMap<>();
        // Each row must carry a Date under log_time; the date pattern turns it into the group key,
        // and rows keep their pool order within a group.
        for (Map<String, Object> row : list) {
            Date logTime = (Date) row.get("log_time");
            String logDateStr = getLogDateFormat().format(logTime);
            // 按配置的消息格式格式化
            String msg = format(config.getString("MessageFormat", DEFAULT_MESSAGE_FORMAT), row);
            List<String> batchLines = logBatch.get(logDateStr);
            // The first row of a date creates its list; the put at the end of the loop stores it,
            // and for later rows it re-puts the same list under the same key.
            if (batchLines == null) {
                batchLines = new ArrayList<>();
            }
            batchLines.add(msg);
            // 如果捕获到系统输出，就输出出去
            if (customOutput != null) {
                try {
                    customOutput.flush();
                    customPrint.flush();
                    String outMsg = customOutput.toString(BaseFile.CHARSET);
                    if (!CommonTools.isBlank(outMsg)) {
                        // A fresh buffer and stream are installed before logging, so the text just
                        // taken is not captured again and any output from the logging call lands
                        // in the new buffer.
                        customOutput = new ByteArrayOutputStream();
                        customPrint = new PrintStream(customOutput);
                        System.setOut(customPrint);
                        System.setErr(customPrint);
                        // The captured text goes to the mark method of this class's logger, not
                        // into the batch now being built.
                        LoggerFactory.getLogger(LogRecord.class).mark("SystemOut: {}", outMsg);
                    }
                } catch (Exception e) {
                    Logger.systemError(LogRecord.class, e.getMessage(), e);
                }
            }
            logBatch.put(logDateStr, batchLines);
        }
        return logBatch;
    }

    /**
     * 格式化信息
     * 格式中的 :key 占位符会被替换为 row 中对应键的值
     *
     * @param messageFormat 要格式化的单条消息格式
     * @param row           填充数据
     * @return 返回格式化后的消息
     */
    public static String format(String messageFormat, Map<String, Object> row) {
        // Placeholders are a colon followed by lower-case letters, digits or underscores; each
        // match becomes %s, and the value of its key in row becomes the matching argument, in
        // order. In ":log_file_name::log_line_number" the first match stops at the second colon,
        // which stays literal, so log_file_name A.java and log_line_number 12 give "A.java:12".
        List<Object> params = new ArrayList<>();
        // 正则表达式模式
        Pattern pattern = Pattern.compile(":[a-z0-9_]+");
        // 创建Matcher对象
        Matcher matcher = pattern.matcher(messageFormat);
        // 循环查找匹配项
        while (matcher.find()) {
            // 提取匹配到的占位符键名
            String key = matcher.group();
            key = key.replaceFirst(":", "");
            // A key absent from row gives null, which String.format prints as the text null.
            params.add(row.get(key));
        }
        // Reusing the same pattern keeps the number of %s slots equal to the number of collected
        // values; trim then removes leading and trailing whitespace, such as the line break before
        // :stack_trace when that value is an empty string.
        String mf = messageFormat.replaceAll(":[a-z0-9_]+", "%s");
        // 格式化
        return String.format(mf, params.toArray()).trim();
    }

    /**
     * 获取日志文件
     *
     * @return 返回日志文件
     */
    private static File getLogFile() {
        // Only the text between the first and last backtick is a date pattern and the rest is
        // literal, so "app-`yyyyMMdd`.log" becomes app- plus the current eight-digit date plus
        // .log, while "mylog.log" is used unchanged.
        String logFileNameFormat = config.getString("FileNameFormat", "`yyyyMMdd`.log");
        // 使用SimpleDateFormat进行日期格式化 `yyyyMMdd`.log 或者 yyyyMMdd.log 或者 mylog.log 此时的yyyy
        // MM不会进行格式化
        int startIndex = logFileNameFormat.indexOf("`");
        int endIndex = logFileNameFormat.lastIndexOf("`");
        // A single backtick makes the start and end index equal; the name is then used as written.
        if (startIndex > -1 && endIndex > startIndex) {
            String FileNameFormatStr = logFileNameFormat.substring(startIndex + 1, endIndex);
            SimpleDateFormat ldf = new SimpleDateFormat(FileNameFormatStr);
            // Formats with the current time, not the date of any record; the greedy regex below
            // spans the same first-to-last backtick range as the substring above.
            String ff = ldf.format(new Date());
            // 用格式化后的日期替换反引号包围的部分
            String ffv = logFileNameFormat.replaceFirst("`.*`", ff);
            return new File(ffv);
        }
        return new File(logFileNameFormat);
    }

    /**
     * 获取日志文件名
     *
     * @return 日志文件名
     */
    public static String getLogFileName() {
        // Only the last path element is returned, so any directory in FileNameFormat is dropped.
        return getLogFile().getName();
    }

    /**
     * 判断系统输出流是否为定制版本
     *
     * @return true表示使用系统自带的输出流，即customPrint为空；false表示使用定制的输出流，即customPrint不为空
     */
    protected static boolean isSystemOut() {
        // writeLogBatch sets customPrint when SystemOut is false and clears it again when
        // SystemOut is true.
        return customPrint == null;
    }

    /**
     * 将日志批量写入到文件并输出到控制台
     *
     * @param logBatch 日志批量的映射，key为日志日期，value为日志行的列表
     */
    private static synchronized void writeLogBatch(Map<String, List<String>> logBatch) {
        //先放到临时内存集合中
        List<String> logDateRecord = new ArrayList<>(logBatch.keySet());
        // Each date group is handled separately, but the file name comes from the current date
        // through getLogFile, not from the group key.
        for (String logDate : logDateRecord) {
            File logFileNameFile = getLogFile();
            String logFileFormatName = logFileNameFile.getName();
            String logFileNamePrefix = logDate;
            String logFileNameSuffix = "log";
            // The name is split at its last dot into stem and extension, which rotation reuses for
            // backups: "app.log" gives app and log, and backups app.1.log, app.2.log. The group
            // date stays as the stem only when the name has no dot, and the extension then
            // defaults to log.
            int suffixIndex = logFileFormatName.lastIndexOf(".");
            if (suffixIndex > -1) {
                logFileNamePrefix = logFileFormatName.substring(0, suffixIndex);
                logFileNameSuffix = logFileFormatName.substring(suffixIndex + 1);
            }
            // 定位输出到控制台到文件
            try {
                // SystemOut true (the default) restores the console: buffered output is printed
                // once to the restored System.out, and the capture streams are closed and cleared.
                // SystemOut false starts capturing both streams into one buffer, which getLogBatch
                // turns into records on the next cycle.
                if (config.getBoolean("SystemOut", true)) {
                    if (customOutput != null) {
                        customOutput.flush();
                        customPrint.flush();
                        String outMsg = customOutput.toString(BaseFile.CHARSET);
                        // The originals are restored before the buffer is closed, so later prints
                        // go to the real console rather than to a stream about to be closed.
                        System.setOut(originalOut);
                        System.setErr(originalErr);
                        customOutput.close();
                        customPrint.close();
                        customOutput = null;
                        customPrint = null;
                        if (!CommonTools.isBlank(outMsg)) {
                            System.out.println(outMsg);
                        }
                    }
                } else {
                    if (customOutput == null) {
                        customOutput = new ByteArrayOutputStream();
                        customPrint = new PrintStream(customOutput);
                        System.setOut(customPrint);
                        System.setErr(customPrint);
                    }
                }
            } catch (Exception e) {
                Logger.systemError(LogRecord.class, e);
            }

            try {
                //添加换行换到缓存中
                String linesStr = String.join(System.lineSeparator(), logBatch.get(logDate)) + System.lineSeparator();
                //是否要输出到文件
                if (config.getBoolean("FileOut", false)) {
                    //文件输出限制多长
                    long fileOutMaxFileSize = config.getFileSize("FileOutMaxFileSize", 1024L * 1024 * 10);
                    // The live file always sits in fileOutFolder as stem.extension; any directory
                    // in FileNameFormat is not used.
                    String logFileName = String.format("%s/%s.%s", fileOutFolder.getAbsolutePath(), logFileNamePrefix, logFileNameSuffix);
                    File logFile = new File(logFileName);
                    // An existing folder or file that is not writable returns from the whole
                    // method, so the later date groups of this batch are not written either.
                    if (fileOutFolder.exists()) {
                        if (!fileOutFolder.canWrite()) return;
                    } else {
                        fileOutFolder.mkdirs();
                    }
                    if (logFile.exists() && !logFile.canWrite()) return;
                    // 当文件大小大于最大限制的时候进行备份，最大备份数量由FileOutMaxBackupIndex配置. 备份的时候重命名为default.log.1,default.log.2
                    long logSize = FileTools.size(logFile);
                    // Rotation is checked before writing, so a file may exceed FileOutMaxFileSize
                    // (default 10 MiB, 10485760 bytes) by up to one batch.
                    if (logSize >= fileOutMaxFileSize) {
                        int logIndex = getLogFileIndex(logFileNamePrefix, logFileNameSuffix);
                        // With every backup slot taken, the live file is truncated and restarted
                        // with this batch, and the existing backups are kept as they are.
                        if (logIndex == 0) {
                            //备份数量已满，直接覆盖当前日志
                            String header = config.getString("MessageHeader");
                            if (CommonTools.isBlank(header)) {
                                FileTools.write(logFile, linesStr, false);
                            } else {
                                FileTools.write(logFile, String.format("%s%s", header, System.lineSeparator()), false);
                                FileTools.write(logFile, linesStr, true);
                            }
                        } else {
                            // 备份日志文件
                            String backupLogFileName = String.format("%s/%s.%s.%s", fileOutFolder.getAbsolutePath(), logFileNamePrefix, logIndex, logFileNameSuffix);
                            // The live file is moved to the slot that was absent when checked,
                            // then a new live file starts with the optional MessageHeader line
                            // followed by the batch.
                            Path source = Paths.get(logFile.getAbsolutePath());
                            Path target = Paths.get(backupLogFileName);
                            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
                            String header = config.getString("MessageHeader");
                            if (CommonTools.isBlank(header)) {
                                FileTools.write(logFile, linesStr, false);
                            } else {
                                FileTools.write(logFile, String.format("%s%s", header, System.lineSeparator()), false);
                                FileTools.write(logFile, linesStr, true);
                            }
                        }
                    } else {
                        //未达到尺寸上限，直接追加写入
                        FileTools.write(logFile, linesStr, true);
                    }
                }
            } catch (Exception e) {
                Logger.systemError(LogRecord.class, e);
            }
        }
    }

    /**
     * 将日志记录批量写入到数据库中
     *
     * @param list 日志记录列表
     */
    private static void writeLogBatchToDatabase(List<Map<String, Object>> list) {
        try {
            if (config.getBoolean("DatabaseOut", false)) {
                // The first database cycle starts the refresh clock and sets firstRefreshConfig,
                // so the remote settings are read at once rather than after a full interval.
                if (LAST_REFRESH_CONFIG_TIME == null) {
                    LAST_REFRESH_CONFIG_TIME = new Date();
                    firstRefreshConfig = true;
                } // 距上次刷新配置经过的毫秒数
                // Time elapsed since the last remote refresh, compared below with
                // DatabaseOutRerefreshConfigTimer (default 60000 ms).
                long ms = new Date().getTime() - LAST_REFRESH_CONFIG_TIME.getTime();
                // 获取轮询时间和应用程序数据源名称
                Long databaseOutRerefreshConfigTimer = config.getMilliSeconds("DatabaseOutRerefreshConfigTimer", 60000l);
                String databaseOutDataSource = config.getString("DatabaseOutDataSource", "");
                String databaseOutArchiveExecute = config.getString("DatabaseOutArchiveExecute", null);
                String databaseOutInsertExecute = config.getString("DatabaseOutInsertExecute", null);
                String databaseOutConfigFrom = config.getString("DatabaseOutConfigFrom", null);
                config.getInteger("DatabaseOutBatchLimit", 100);
                Integer databaseOutArchiveDays = config.getInteger("DatabaseOutArchiveDays", 31);
                //尝试连接数据源
                initDataSource(databaseOutDataSource);
                //每隔一段时间刷新配置
                if (dataSource != null && databaseOutConfigFrom != null && (ms >= databaseOutRerefreshConfigTimer || firstRefreshConfig)) {
                    // Clearing the flag here means only the first cycle bypasses the timer. The
                    // row is looked up by this host's name, and when there is no row every setting
                    // falls back to the file values.
                    firstRefreshConfig = false;
                    Map<String, Object> paramMap = new HashMap<>();
                    paramMap.put("hostname", hostname);
                    Map<String, Object> remoteConfig = LogRecord.first(databaseOutConfigFrom, paramMap);
                    // No row for this host: the settings of the file apply.
                    if (remoteConfig == null) {
                        remoteConfig = new HashMap<>();
                    }
                    if (remoteConfig.containsKey("level")) {
                        String removeLevel = (String) remoteConfig.get("level"); // 获取数据库中设置的级别
                        // A level that Logger.checkLevel rejects leaves the current level
                        // unchanged, without falling back to the file value.
                        if (Logger.checkLevel(removeLevel)) {
                            level = removeLevel; // 更新当前级别
                            Logger.setLevel(level); // 更新数据库中设置的级别
                        }
                    } else {
                        // 如果数据库中没设置级别就使用配置文件中的级别
                        level = config.getString("Level", "DEBUG");
                        Logger.setLevel(level);
                    }
                    // A present key with a null value passes null to Logger, while an absent key
                    // restores the regex from the file.
                    if (remoteConfig.containsKey("class_name_enable_regex")) {
                        //从数据库中获取更新系统配置
                        String classNameEnableRegex = (String) remoteConfig.get("class_name_enable_regex");
                        Logger.setClassNameEnableRegex(classNameEnableRegex);
                    } else {
                        //如果数据库中没有就使用配置文件中的配置
                        String defaultClassNameEnableRegex = config.getString("ClassNameEnableRegex", null);
                        Logger.setClassNameEnableRegex(defaultClassNameEnableRegex);
                    }
                    if (remoteConfig.containsKey("class_name_disable_regex")) {
                        String classNameDisableRegex = (String) remoteConfig.get("class_name_disable_regex");
                        Logger.setClassNameDisableRegex(classNameDisableRegex);
                    } else {
                        String classNameDisableRegex = config.getString("ClassNameDisableRegex", null);
                        Logger.setClassNameDisableRegex(classNameDisableRegex);
                    }
                    // The clock restarts only after a refresh completes. If the lookup throws, the
                    // catch skips this line and the insert and archive steps of that cycle, and
                    // once the interval has passed the lookup is retried on each cycle until one
                    // succeeds.
                    LAST_REFRESH_CONFIG_TIME = new Date();
                } // 判断是否存在插入sql，且日志记录列表不为空
                // Inserts the whole drained list in chunks; the worker wrote these rows to the
                // console and files before this thread started.
                if (dataSource != null && databaseOutInsertExecute != null && list.size() > 0) {
                    // 批量执行sql
                    batch(databaseOutInsertExecute, list);
                } // 判断是否存在归档sql，并执行归档操作
                if (dataSource != null && databaseOutArchiveExecute != null) {
                    // 计算归档时间
                    long archiveTime = System.currentTimeMillis() - databaseOutArchiveDays * 24 * 3600 * 1000l;
                    // archive_time is now minus DatabaseOutArchiveDays; with the default 31 that
                    // is 31 × 86,400,000 = 2,678,400,000 ms earlier. The archive statement
                    // receives it with hostname and runs on every database cycle.
                    Map<String, Object> paramMap = new HashMap<>();
                    paramMap.put("hostname", hostname);
                    paramMap.put("archive_time", new Timestamp(archiveTime));
                    // 执行归档sql
                    LogRecord.execute(databaseOutArchiveExecute, paramMap);
                }
            }
        } catch (Exception e) {
            // 记录异常信息
            Logger.systemError(LogRecord.class, e.getMessage(), e);
        }
    }

    /**
     * 初始化数据源
     *
     * @param loadDatabaseOutDataSource 数据源文件路径
     */
    private static synchronized void initDataSource(String loadDatabaseOutDataSource) {
        try {
            // 判断数据源是否变更
            if (!appDataSourcePath.equals(loadDatabaseOutDataSource)) {
                // A changed DatabaseOutDataSource closes the old source before the path is
                // switched, so only one DriverDataSource is held at a time.
                if (dataSource != null) {
                    // 关闭原数据源资源
                    dataSource.closeAll();
                    dataSource = null;
                }
                appDataSourcePath = loadDatabaseOutDataSource;
            } // 如果数据源未初始化
            // Also reached when an earlier construction failed and left dataSource null, so
            // construction is retried on each call. The default empty path equals the initial
            // appDataSourcePath, so nothing is closed and the source is built from new File("").
            if (dataSource == null) {
                // 加载应用数据源文件
                File appDataSource = new File(appDataSourcePath);
                // 初始化数据源
                dataSource = new DriverDataSource(appDataSource);
            }
        } catch (Exception e) {
            // 记录异常信息
            Logger.systemError(LogRecord.class, e.getMessage(), e);
        }
    }

    /**
     * 归档日志文件
     * 根据配置文件中指定的保存天数，删除超出保存期限的日志文件
     */
    private static void archiveLog() {
        Integer fileOutArchiveDays = config.getInteger("FileOutArchiveDays", 30);
        Boolean fileOut = config.getBoolean("FileOut", false); // 如果为true进行归档
        // Pruning needs FileOut on, a positive FileOutArchiveDays (0 or less turns it off) and a
        // resolved folder. With the default 30 the cutoff is 30 × 86,400,000 = 2,592,000,000 ms
        // before now.
        if (fileOutArchiveDays > 0 && fileOut && fileOutFolder != null) {
            try{
                // 计算出需要删除日志文件的毫秒数
                long fileOutArchiveDaysMs = new Date().getTime() - fileOutArchiveDays * 24 * 3600000l;
                // 从文件输出文件夹中删除过期日志
                deleteFilesOlderThan(fileOutFolder, fileOutArchiveDaysMs);
            } catch (Exception e) {
                Logger.systemError(LogRecord.class, e);
            }            
        }
    }

    /**
     * 删除指定目录下早于指定毫秒数的文件
     *
     * @param directory            指定目录
     * @param fileOutArchiveDaysMs 指定毫秒数
     * @throws IOException 如果文件操作失败，抛出此异常
     */
    private static void deleteFilesOlderThan(File directory, long fileOutArchiveDaysMs) throws IOException {
        // Non-directories and a null listing are ignored, and only direct children are checked,
        // not subfolders.
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) { // 如果为文件且可写
                    // Every writable regular file older than the cutoff is removed whatever its
                    // name, so backups and files of any other kind are pruned alike.
                    if (file.isFile()) {
                        // 判断是否可写
                        boolean canWrite = file.canWrite();
                        if (canWrite) {
                            long lastModified = file.lastModified();
                            //如果文件超过限制的天数就删除文件
                            if (lastModified < fileOutArchiveDaysMs) {
                                // deleteIfExists tolerates a file that vanished between the
                                // listing and the delete.
                                Files.deleteIfExists(Paths.get(file.toURI()));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 从数据库中加载一条符合条件的记录
     *
     * @param sql      查询语句
     * @param params   查询参数
     * @return 返回一条记录，如果存在则返回；否则返回null
     */
    public static Map<String, Object> first(String sql, Map<String, Object> params) throws Exception {
        // Runs one query on a fresh connection from dataSource with auto-commit on. The executor
        // is closed in finally even when the query throws, and the exception reaches the caller.
        // Callers check dataSource for null first.
        Logger.systemDebug(LogRecord.class, "Sql={}", sql);
        Logger.systemDebug(LogRecord.class, "Params={}", params);
        CacheDriverExecutor driverExecutor = null;
        try {
            Connection conn = dataSource.getConnection();
            conn.setAutoCommit(true); // 正常日志输出时会开启自动提交，以快速输出日志
            driverExecutor = new CacheDriverExecutor(conn);
            return driverExecutor.first(sql, params);
        } finally {
            if (driverExecutor != null) {
                driverExecutor.close();
            }
        }
    }

    /**
     * 执行更新操作
     *
     * @param sql    SQL语句
     * @param params 参数列表
     * @return 更新操作的结果
     * @throws Exception 可能抛出的异常
     */
    private static int execute(String sql, Map<String, Object> params) throws Exception {
        // Same connection handling as first, returning the update count from the executor.
        Logger.systemDebug(LogRecord.class, "Sql={}", sql);
        Logger.systemDebug(LogRecord.class, "Params={}", params);
        CacheDriverExecutor driverExecutor = null;
        try {
            Connection conn = dataSource.getConnection();
            conn.setAutoCommit(true); // 正常日志输出时会开启自动提交，以快速输出日志
            driverExecutor = new CacheDriverExecutor(conn);
            return driverExecutor.execute(sql, params);
        } finally {
            if (driverExecutor != null) {
                driverExecutor.close();
            }
        }
    }

    /**
     * 批量执行SQL语句的一部分
     *
     * @param sql          SQL语句
     * @param recordsPart 需要执行的记录部分
     * @return 返回执行的结果
     */
    private static synchronized int batchPart(String sql, List<Map<String, Object>> recordsPart) throws Exception {
        // Each chunk gets its own connection and executor with auto-commit on, so a failing chunk
        // throws out of batch, the remaining chunks are skipped, and chunks already sent stay
        // committed.
        CacheDriverExecutor driverExecutor = null;
        try {
            Connection conn = dataSource.getConnection();
            conn.setAutoCommit(true); // 正常日志输出时会开启自动提交，以快速输出日志
            driverExecutor = new CacheDriverExecutor(conn);
            return driverExecutor.executeBatch(sql, recordsPart);
        } finally {
            if (driverExecutor != null) {
                driverExecutor.close();
            }
        }
    }

    /**
     * 执行批量操作
     *
     * @param sql     SQL语句
     * @param records 数据记录列表
     * @return 返回受影响的行数
     */
    private static synchronized int batch(String sql, List<Map<String, Object>> records) throws Exception {
        Logger.systemDebug(LogRecord.class, "Sql={}", sql);
        Logger.systemDebug(LogRecord.class, "Batch Size={}", records.size());
        int rows = 0;
        // DatabaseOutBatchLimit (default 100) is the chunk size passed to
        // CommonTools.averageAssign, and the result is the sum of the counts from every chunk.
        Integer databaseOutBatchLimit = config.getInteger("DatabaseOutBatchLimit", 100);
        // 将数据记录切分成多个部分，逐个分批执行
        List<List<Map<String, Object>>> recordsParts = CommonTools.averageAssign(records, databaseOutBatchLimit);
        for (List<Map<String, Object>> recordsPart : recordsParts) {
            int row = batchPart(sql, recordsPart);
            rows += row;
        }
        return rows;
    }

    /**
     * The source used for database output: null until the first database cycle creates it, and
     * replaced whenever DatabaseOutDataSource changes.
     */
    public static DataSource getDataSource() {
        return dataSource;
    }

    /**
     * Only the first call does anything; later calls return at once. It reads the alert settings,
     * then starts one worker thread that drains and writes the pool every OutLogTimer
     * milliseconds.
     */
    protected static synchronized void start() {
        if (!started) {
            started = true;
            try {
                String alertMessageClazz = config.getString("AlertMessage.class");
                // Splits on commas with any surrounding whitespace after trimming and
                // upper-casing, so " warn , error" gives WARN and ERROR. The alert class is then
                // created through its no-argument constructor; a failure is logged and the worker
                // still starts.
                String[] alertMessageLevels = config.getString("AlertMessage.level", "DEBUG,INFO,WARN,ERROR,MARK").trim().toUpperCase().split("[^\\S]*,[^\\S]*");                
                alertMessageLevelList = Arrays.asList(alertMessageLevels);
                if (!CommonTools.isBlank(alertMessageClazz)) {
                    Class amc = Class.forName(alertMessageClazz);
                    alertMessage = (AlertMessage) amc.newInstance();
                }
            } catch (Exception e) {
                Logger.systemError(LogRecord.class, e);
            }
            // 创建一个固定大小为1的线程池
            ExecutorService executor = Executors.newFixedThreadPool(1);
            // 提交一个任务给线程池执行
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The worker thread takes Logger's simple name, and its loop ends only on
                    // interrupt.
                    Thread.currentThread().setName(Logger.class.getSimpleName());
                    // One cycle: drain the pool, group and format by date, write console and
                    // files, hand the same list to a database thread, prune old files, then sleep.
                    // An exception in a cycle is logged and the loop carries on.
                    while (!Thread.currentThread().isInterrupted()) {
                        try {
                            // 获取日志记录列表
                            List<Map<String, Object>> list = list();
                            // 将日志记录列表按照日期分组
                            Map<String, List<String>> logBatch = getLogBatch(list);
                            // 输出日志记录列表
                            writeLogBatch(logBatch);
                            // Database output runs on a new single-thread executor each cycle, so
                            // file writing never waits on the database; shutdown lets that thread
                            // finish its one task and end. Cycles can overlap when the database is
                            // slower than OutLogTimer.
                            if (config.getBoolean("DatabaseOut", false)) {
                                // 新开线程写到数据库而不影响主业务流程
                                // 创建一个固定大小为1的线程池
                                ExecutorService executor = Executors.newFixedThreadPool(1);
                                // 提交一个任务给线程池执行
                                executor.execute(new Runnable() {
                                                     @Override
                                                     public void run() {
                                                         // Receives the same drained copy the file writer
                                                         // used; the pool itself is not read again for these
                                                         // rows.
                                                         writeLogBatchToDatabase(list);
                                                     }
                                                 }
                                );
                                // 任务完成后释放线程
                                executor.shutdown();
                            }
                            // 归档日志文件
                            archiveLog();
                        } catch (Exception e) {
                            Logger.systemError(LogRecord.class, e);
                        }
                        // 在没有中断异常抛出前保持循环
                        try {
                            // OutLogTimer (default 1000 ms) is read again on each cycle, so a
                            // changed setting applies at the next sleep. An interrupt ends the
                            // loop without a final drain, so records still pooled are not written.
                            if (!Thread.currentThread().isInterrupted()) Thread.sleep(config.getMilliSeconds("OutLogTimer", 1000l));
                            else break;
                        } catch (InterruptedException e) {
                            Logger.systemError(LogRecord.class, e);
                            break;
                        }
                    }
                }
            });
        }
    }

}
