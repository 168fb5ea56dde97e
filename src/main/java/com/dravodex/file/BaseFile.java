/*
 * Abstract base for file objects: subclasses supply the I/O primitives and before/after hooks,
 * while this class adds path normalization, chunked writing, sidecar temp-file paths, sync
 * filtering and memory and pool usage checks. A static initializer creates a per-process temp
 * directory under java.io.tmpdir and seeds the ignore patterns. Static fields hold settings, the
 * temp directory and a stop flag shared by every instance. stopSync and isStopSync combine that
 * flag with the queue mappings held by DiskFile and RemoteFile. The chunked write depends on the
 * subclass's append write and calls complete() last, even when a write fails.
 */
package com.dravodex.file;

import com.dravodex.cache.CacheArray;
import com.dravodex.cache.CacheArrayFilter;
import com.dravodex.log.Logger;
import com.dravodex.log.LoggerFactory;
import com.dravodex.tool.CommonTools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 虚拟文件基类
 */
public abstract class BaseFile {

    /**
     * Full-match regex for any path that has a dot somewhere and ends in a tilde, e.g. "a.txt~";
     * the .modify.tmp~, .access.tmp~ and .check.tmp~ sidecar names below also match it.
     */
    protected final static String TMP_MATCHES_EDIT = "^.*\\..*~$";

    /**
     * SWP或SWX文件特征
     */
    protected final static String TMP_MATCHES_VI_SWP = "^.*\\..*\\.sw[xp]$";

    /**
     * 修改信息的临时文件扩展名
     */
    protected final static String TMP_EXT_MODIFY_FILE = ".modify.tmp~";

    /**
     * 访问时间的临时文件扩展名
     */
    protected final static String TMP_EXT_ACCESS_FILE = ".access.tmp~";

    /**
     * 远程信息检测的临时文件扩展名
     */
    protected final static String TMP_EXT_CHECK_FILE = ".check.tmp~";

    /**
     * Full-match regex for names ending in the writing suffix; the dot between "writing" and "tmp"
     * is unescaped, so there it matches any one character.
     */
    protected final static String TMP_WRITING_SWP = "^.*\\.writing.tmp~$";

    /**
     * Regex-escaped form of TMP_WRITING_FILE that matches the suffix literally anywhere in a
     * string.
     */
    protected final static String TMP_WRITING_FOR_REPLACE = "\\.writing\\.tmp~";

    /**
     * 写入中的临时文件扩展名
     */
    protected final static String TMP_WRITING_FILE = ".writing.tmp~";

    /**
     * 默认字符编码
     */
    public static String CHARSET = "UTF-8";

    /**
     * 缓存文件池清理器定时器执行间隔
     */
    public static long CACHE_ARRAY_FILTER_TIMER = 10L;

    /**
     * 逻辑超时时间
     */
    public static long LOGIC_TIMEOUT_MS = 300000L;

    /**
     * In milliseconds: 60000 is one minute, and LOGIC_TIMEOUT_MS above, at 300000, is five
     * minutes.
     */
    public static long LOGIC_ACCESS_TIMEOUT_MS = 60000L;

    public static long LOGIC_CHECK_TIMEOUT_MS = 60000L;

    /**
     * Starts true and stopSync() sets it true; isStopSync() also needs both queue mappings to be
     * empty before it reports a stop.
     */
    protected static boolean stopSync = true;

    /**
     * The wrapped file that getPath, getParent and getParents are derived from.
     */
    protected File origin;

    /**
     * Null by default; the three to...TmpFilePath methods throw IOException until a subclass sets
     * it, and its parent directory is stripped from the file path when building sidecar names.
     */
    protected File syncRoot = null;

    /**
     * 临时目录
     */
    public static Path TEMP_DIR = null;

    /**
     * Epoch milliseconds of the last debugLog output; starting at 0 lets the first call write at
     * once.
     */
    private static long debugLogTime = 0L;

    public static final List<String> SYNC_PATH_ALLOWED = new ArrayList<>();

    /**
     * Regex lists matched against full paths; the ignore list is seeded below with the
     * editor-backup and swap-file patterns.
     */
    public static final List<String> SYNC_PATH_IGNORED = new ArrayList<>();


    static {
        // Any IOException here is only logged, so class loading goes on and TEMP_DIR can stay
        // null.
        try {

            //默认忽略的正则表达式列表
            SYNC_PATH_IGNORED.add(BaseFile.TMP_MATCHES_EDIT);
            SYNC_PATH_IGNORED.add(BaseFile.TMP_MATCHES_VI_SWP);

            String tmpdir = System.getProperty("java.io.tmpdir");

            // With a tmpdir of /tmp, this gives /tmp/BaseFile; each process then gets its own
            // subdirectory named by its pid, e.g. /tmp/BaseFile/1234, so concurrent processes keep
            // separate temp files.
            Path tmpBfDir = Paths.get(String.format("%s/BaseFile", tmpdir));

            if(!Files.exists(tmpBfDir)) {
                Files.createDirectories(tmpBfDir);
            }

            Path pidDir = Paths.get(String.format("%s/%s/", tmpBfDir.toString(), ProcessHandle.current().pid()));

            if (BaseFile.TEMP_DIR == null) {
                BaseFile.TEMP_DIR = Files.createDirectories(pidDir);
            }

        } catch (IOException e) {
            Logger.systemError(BaseFile.class, e.getMessage(), e);
        }
    }

    /**
     * 是否为文件
     *
     * @return
     * @throws IOException
     */
    public abstract boolean isFile() throws IOException;

    /**
     * 是否为目录
     *
     * @return
     * @throws IOException
     */
    public abstract boolean isDirectory() throws IOException;

    /**
     * 是否为软链接
     *
     * @return
     * @throws IOException
     */
    public abstract boolean isLink() throws IOException;

    /**
     * 删除文件或目录
     *
     * @return
     * @throws IOException
     */
    public abstract boolean delete() throws IOException;

    /**
     * 判断是否存在
     *
     * @return
     * @throws IOException
     */
    public abstract boolean exists() throws IOException;

    /**
     * 创建目录
     *
     * @return
     * @throws IOException
     */
    public abstract boolean mkdirs() throws IOException;

    /**
     * 创建软连接
     *
     * @param target 目标
     * @return
     * @throws IOException
     */
    public abstract boolean createLink(String target) throws IOException;

    /**
     * 读取链接(目标地址)
     *
     * @return
     * @throws IOException
     */
    public abstract String readLink() throws IOException;

    /**
     * 写数据到文件
     *
     * @param data
     * @param append
     * @return
     * @throws IOException
     */
    public abstract boolean write(byte[] data, boolean append) throws IOException;

    /**
     * 写数据到文件
     *
     * @param data
     * @return
     * @throws IOException
     */
    public abstract boolean write(byte[] data) throws IOException;

    /**
     * 写字符串到文件
     *
     * @param data
     * @param append
     * @return
     * @throws IOException
     */
    public abstract boolean write(String data, boolean append) throws IOException;

    /**
     * 写数据到文件
     *
     * @param data
     * @return
     * @throws IOException
     */
    public abstract boolean write(String data) throws IOException;

    /**
     * 读取到byte[]
     *
     * @return
     * @throws IOException
     */
    public abstract byte[] readAllBytes() throws IOException;

    /**
     * 读出文件字符串
     *
     * @return
     */
    public abstract String readAllString() throws IOException;

    /**
     * 获取文件大小
     *
     * @return
     * @throws IOException
     */
    public abstract long size() throws IOException;

    /**
     * 写操作完成
     *
     * @return
     * @throws IOException
     */
    public abstract boolean complete() throws IOException;

    /**
     * 获取文件最后修改时间
     *
     * @return 时间戳
     * @throws IOException
     */
    public abstract Timestamp getModifyTime() throws IOException;

    /**
     * 设置文件或目录最后修改时间
     *
     * @param lastModifiedTime 时间戳
     * @throws IOException
     */
    public abstract void setModifyTime(Timestamp lastModifiedTime) throws IOException;

    /**
     * 复制到
     *
     * @param destPath 目录
     * @throws IOException
     */
    public abstract void copyTo(String destPath) throws IOException;

    /**
     * 移动到
     *
     * @param destPath 目标文件绝对路径
     * @throws IOException
     */
    public abstract void moveTo(String destPath) throws IOException;

    /**
     * Hook pairs around delete, mkdirs, createLink and write: each before hook returns a boolean
     * and each after hook returns nothing; this class calls none of them.
     */
    public abstract boolean beforeDelete(boolean isdir);

    public abstract void afterDelete(boolean isdir);

    public abstract boolean beforeMkdirs();

    public abstract void afterMkdirs();

    public abstract boolean beforeCreateLink(String target);

    public abstract void afterCreateLink(String target);

    public abstract boolean beforeWrite();

    public abstract void afterWrite();

    /**
     * 构造
     *
     * @param path
     */
    public BaseFile(String path) {
        this.origin = new File(path);
    }

    /**
     * 构造
     *
     * @param origin
     */
    public BaseFile(File origin) {
        this.origin = origin;
    }

    /**
     * 设置缓存临时目录
     *
     * @param tmpDir
     * @throws IOException
     */
    public static void setTmpDir(String tmpDir) throws IOException {
        // Replaces the per-process directory for every instance; createDirectories also creates
        // missing parents and does not fail if the directory exists.
        BaseFile.TEMP_DIR = Files.createDirectories(Paths.get(tmpDir));
    }

    public String getPath() {
        // Joins the normalized parent and the name, then collapses doubled slashes: a file with no
        // parent gives "/" + "/" + "data.txt" = "//data.txt", which becomes "/data.txt".
        return BaseFile.parsePath(String.format("%s/%s", getParent(), this.origin.getName()));
    }

    public File getOrigin() {
        return this.origin;
    }

    public String getParent() {
        // When the File has no parent, e.g. new File("x"), "/" is used, so getPath yields an
        // absolute-looking "/x".
        String parent = CommonTools.isBlank(this.origin.getParent()) ? "/" : this.origin.getParent();

        return replacePath(parent);
    }

    /**
     * Collects ancestors nearest first by repeated File.getParent until it returns null:
     * "/a/b/c.txt" gives ["/a/b", "/a", "/"].
     */
    public List<String> getParents() {
        List<String> parents = new ArrayList<>();
        String path = getPath();
        do {
            File file = new File(path);
            path = file.getParent();
            if (path == null) {
                break;
            }
            parents.add(path);
        } while (path != null);

        return parents;
    }

    /**
     * 写分片数据
     *
     * @param partSize byte[]大小
     * @param allBytes 完整的byte[]
     * @throws IOException
     */
    public void write(int partSize, byte[] allBytes) throws IOException {
        // Splits allBytes into chunks of partSize and appends each through write(part, true); with
        // partSize 4 and 10 bytes, the writes carry 4, 4 and 2 bytes, and an empty array causes no
        // write at all.
        try {
            ByteBuffer bf = ByteBuffer.allocate(partSize);
            ByteArrayInputStream bais = new ByteArrayInputStream(allBytes);

            int ret;
            int partIndex = -1;
            while ((ret = bais.read()) != -1) {
                if (bf.hasRemaining()) {
                    bf.put((byte) ret);
                }

                //分片未满且仍有数据时继续读取
                if (bf.hasRemaining() && bais.available() > 0) {
                    continue;
                }

                // A chunk is flushed when the buffer is full or the stream has no more bytes, so
                // the last chunk may be shorter than partSize.
                bf.flip();
                partIndex++;

                // Copying into an exactly sized array keeps a short last chunk from being padded
                // with stale buffer bytes; clear() then resets the buffer for the next chunk.
                List<Byte> parts = new ArrayList<>();

                while (bf.hasRemaining()) {
                    parts.add(bf.get());
                }
                bf.clear();

                int partsSize = parts.size();
                byte[] part = new byte[partsSize];

                for (int i = 0; i < partsSize; i++) {
                    part[i] = parts.get(i);
                }

                this.write(part, true);
            }
        } finally {
            // Runs even when a write throws, so subclasses always see the end of the sequence; an
            // exception from complete() itself replaces any earlier one.
            this.complete();
        }
    }

    /**
     * Sidecar path in TEMP_DIR: with syncRoot /data/sync, file /data/sync/a/b.txt and TEMP_DIR
     * /tmp/BaseFile/1234, the result is /tmp/BaseFile/1234/.sync/a/b.txt.modify.tmp~.
     */
    protected String toModifyTmpFilePath() throws IOException {
        if (this.syncRoot == null) {
            throw new IOException("The 'BaseFile.syncRoot' is null.");
        }

        File syncFile = new File(getPath());

        String replacedFilePath = null;
        if (this.syncRoot != null) {
            // The trailing slash makes the removal take the separator too, and Pattern.quote makes
            // characters such as . or + in the parent match literally; replaceFirst removes the
            // first occurrence of that text.
            String syncRootParent = replacePath(this.syncRoot.getParent()) + "/";
            replacedFilePath = BaseFile.TEMP_DIR.toAbsolutePath() + "/." + replacePath(syncFile.getAbsolutePath()).replaceFirst(Pattern.quote(syncRootParent), "") + BaseFile.TMP_EXT_MODIFY_FILE;
        }

        return replacedFilePath;
    }

    /**
     * Same path construction as toModifyTmpFilePath, ending in the access suffix instead.
     */
    protected String toAccessTmpFilePath() throws IOException {
        if (this.syncRoot == null) {
            throw new IOException("The 'BaseFile.syncRoot' is null.");
        }

        File syncFile = new File(getPath());

        String replacedFilePath = null;
        if (this.syncRoot != null) {
            String syncRootParent = replacePath(this.syncRoot.getParent()) + "/";
            replacedFilePath = BaseFile.TEMP_DIR.toAbsolutePath() + "/." + replacePath(syncFile.getAbsolutePath()).replaceFirst(Pattern.quote(syncRootParent), "") + BaseFile.TMP_EXT_ACCESS_FILE;
        }

        return replacedFilePath;
    }

    /**
     * Same path construction again, ending in the check suffix.
     */
    protected String toCheckTmpFilePath() throws IOException {
        if (this.syncRoot == null) {
            throw new IOException("The 'BaseFile.syncRoot' is null.");
        }

        File syncFile = new File(getPath());

        String replacedFilePath = null;
        if (this.syncRoot != null) {
            String syncRootParent = replacePath(this.syncRoot.getParent()) + "/";
            replacedFilePath = BaseFile.TEMP_DIR.toAbsolutePath() + "/." + replacePath(syncFile.getAbsolutePath()).replaceFirst(Pattern.quote(syncRootParent), "") + BaseFile.TMP_EXT_CHECK_FILE;
        }

        return replacedFilePath;
    }

    /**
     * Sets the stop flag, then polls once per second for at most 29 seconds until the disk and
     * remote queues are empty.
     */
    public static synchronized void stopSync() {
        LoggerFactory.getLogger(DiskFile.class).mark("Sending stop command.");

        // The flag is set before polling, so isStopSync can turn true as soon as both queues
        // drain.
        BaseFile.stopSync = true;

        //队列未清空时每秒检查一次，最多29次
        for (int i = 0; i < 29; i++) {
            try {

                if (!BaseFile.isStopSync()) {
                    Thread.sleep(1000L);
                } else {
                    break;
                }
            } catch (InterruptedException e) {
                // The interrupt is logged and the loop continues, so an interrupt cuts only one
                // sleep short; after the 29 checks the method returns even if the queues are still
                // not empty.
                LoggerFactory.getLogger(BaseFile.class).error(e.getMessage(), e);
            }
        }

        LoggerFactory.getLogger(DiskFile.class).mark("Sent stop command");
    }

    public static boolean isStopSync() {
        // Both checkQueuePathMapping calls run before the mappings are read, so whatever they do
        // to the mappings is reflected in the result.
        DiskFile.checkQueuePathMapping();
        RemoteFile.checkQueuePathMapping();

        return BaseFile.stopSync
                && DiskFile.getQueuePathMapping().isEmpty()
                && RemoteFile.getQueuePathMapping().isEmpty();
    }

    protected static boolean isDebug(RemoteFile remoteFile) {
        boolean debug = false;
        if (remoteFile != null) {
            // Case-sensitive match on names like "DEBUG", ".DEBUG.log" or "DEBUG_2"; the config
            // flag defaults to false, and an enabled debug logger turns debug on even for a null
            // file.
            boolean fileDebug = remoteFile.getOrigin().getName().matches("^(\\.{0,1}DEBUG[\\.\\d\\w]*)$");
            boolean logDebug = remoteFile.getConfigProperties().getBoolean("LogCompletedStatus", false);

            debug = fileDebug || logDebug;
        }

        return debug || LoggerFactory.getLogger(BaseFile.class).isDebugEnabled();
    }

    /**
     * Returns false for a path that does not exist; otherwise checks the path and each ancestor,
     * so "/home/u/.cache/x" is hidden wherever a dot-named directory counts as hidden. A relative
     * path stops at its first segment.
     */
    public static boolean isHidden(String path) throws Exception {
        Path origin = Paths.get(path);

        if (!Files.exists(origin)) return false;

        while (origin != null) {
            boolean hide = Files.isHidden(origin);
            if (hide) {
                return true;
            }
            origin = origin.getParent();
        }
        return false;
    }

    /**
     * Filters run in order (size limit, hidden, link, allow list, ignore list, length limits,
     * size, cutoff time), and any exception ends as false through the catch; the static lists are
     * not applied unless passed in.
     */
    public static boolean checkSyncPathAvailable(String path, boolean showHidden, boolean showLink, long maxFileSize, List<String> syncPathAllowed, List<String> syncPathIgnored) {

        if (maxFileSize <= 0) {
            return false;
        }

        try {
            boolean b;

            boolean matchedAllowed = true;
            boolean matchedIgnored = false;
            Path fullPath = Paths.get(path);

            // A nonexistent path is not hidden here, so it passes this step and is rejected later
            // by the existence check.
            if (!showHidden) {
                matchedAllowed = !BaseFile.isHidden(path);
            }

            //检测类型链接
            if (matchedAllowed && !showLink && Files.exists(fullPath)) {
                boolean isLink = Files.isSymbolicLink(fullPath);
                matchedAllowed = !isLink;
            }

            //如果允许匹配不为空，则执行允许匹配，否则此条忽略
            if (matchedAllowed && syncPathAllowed != null) {
                for (String regex : syncPathAllowed) {
                    if (!CommonTools.isBlank(regex)) {
                        // The first matching allow regex wins; if non-blank regexes exist but none
                        // match, the path is rejected, while an empty or all-blank list lets it
                        // through. For example, "^.*\\.txt$" rejects "/d/a.log".
                        matchedAllowed = path.matches(regex);
                        if (matchedAllowed) {
                            break;
                        }
                    }
                }
            }

            //如果忽略匹配不为空，则执行忽略匹配，否则此条忽略
            if (matchedAllowed && syncPathIgnored != null) {
                for (String regex : syncPathIgnored) {
                    if (!CommonTools.isBlank(regex)) {
                        matchedIgnored = path.matches(regex);
                        if (matchedIgnored) {
                            break;
                        }
                    }
                }
            }

            b = matchedAllowed && !matchedIgnored;

            // A path must exist to pass. Its parent-string and name lengths are limited
            // separately, and a bare name with no parent throws on getParent().toString(), which
            // the catch turns into false.
            if (b) {
                Path checkPath = Paths.get(path);
                if (Files.exists(checkPath)) {
                    int parentLength = checkPath.getParent().toString().length();
                    int fileNamelength = checkPath.getFileName().toString().length();
                    b = parentLength <= RemoteFile.MAX_FILE_PARENT_PATH_LENGTH && fileNamelength <= RemoteFile.MAX_FILE_NAME_LENGTH;

                    if (b) {
                        // The size limit applies only to regular files (links are followed), so
                        // directories of any size pass.
                        if (Files.isRegularFile(checkPath)) {
                            long fileSize = Files.size(checkPath);
                            b = fileSize <= maxFileSize;
                        }
                    }
                } else {
                    b = false;
                }
            }

            if (b) {
                Path checkPath = Paths.get(path);
                if (Files.exists(checkPath)) {
                    boolean isLink = Files.isSymbolicLink(checkPath);
                    boolean isFile = checkPath.toFile().isFile();

                    if (isFile && !isLink) {
                        // The cutoff applies only to plain files that are not links: a null cutoff
                        // rejects them all, and a file modified exactly at the cutoff still
                        // passes.
                        if (RemoteFile.SYNC_CUTOFF_TIME == null) {
                            b = false;
                        } else {
                            long syncCutoffTimeMs = 0L;

                            syncCutoffTimeMs = RemoteFile.SYNC_CUTOFF_TIME.getTime();

                            BasicFileAttributes attr = Files.readAttributes(checkPath, BasicFileAttributes.class);
                            FileTime fileTime = attr.lastModifiedTime();

                            b = fileTime.toMillis() >= syncCutoffTimeMs;
                        }
                    }
                } else {
                    b = false;
                }
            }

            if (!b) {
                LoggerFactory.getLogger(BaseFile.class).debug("Unavailable: {}", path);
            }

            return b;

        } catch (Exception e) {
            LoggerFactory.getLogger(BaseFile.class).error(e.getMessage(), e);

            return false;
        }
    }

    /**
     * 是否为目录
     *
     * @return
     * @throws IOException
     * @aliasName isDirectory
     */
    public boolean isDir() throws IOException {
        return this.isDirectory();
    }

    /**
     * Formats srcDate as a wall-clock time in the JVM's default zone, reads that wall clock as
     * srcTimeZone, shifts it to the same instant in destTimeZone, and parses the result back in
     * the default zone. With "+08:00" to "UTC", 12:00:00.000 becomes 04:00:00.000; precision below
     * a millisecond is dropped.
     */
    public Timestamp timeZoneConver(String destTimeZone, String srcTimeZone, Timestamp srcDate) throws IOException {
        try {
            String pattern = "yyyy-MM-dd HH:mm:ss.SSS";
            SimpleDateFormat fullFormat = new SimpleDateFormat(pattern);

            DateTimeFormatter format = DateTimeFormatter.ofPattern(pattern);
            // 源时区所在时间
            String srcDateStr = fullFormat.format(srcDate);

            LocalDateTime ldt = LocalDateTime.parse(srcDateStr, DateTimeFormatter.ofPattern(pattern));

            // 源时区
            ZoneId srcZoneId = ZoneId.of(srcTimeZone);
            ZonedDateTime srcDateTime = ldt.atZone(srcZoneId);
            // 目标时区
            ZoneId destZoneId = ZoneId.of(destTimeZone);
            ZonedDateTime destDateTime = srcDateTime.withZoneSameInstant(destZoneId);

            return new Timestamp(fullFormat.parse(format.format(destDateTime)).getTime());
        } catch (Exception e) {
            // Invalid zone IDs and parse failures both reach the caller as IOException.
            throw new IOException(e.getMessage(), e);
        }
    }

    protected static String replacePath(String source) {
        // Turns Windows separators into forward slashes, e.g. "C:\\a\\b" becomes "C:/a/b", so
        // later path string matching sees one separator.
        return source.replaceAll("\\\\", "/");
    }

    /**
     * Marks a dot-named file hidden through the DOS attribute. Where the file system has no DOS
     * view, or a link's target is missing, the leading dot alone hides it.
     */
    protected static void setHidden(String path) {
        try {
            Files.setAttribute(Paths.get(path), "dos:hidden", true);
        } catch (IOException | UnsupportedOperationException e) {
            // The failure is logged only at debug level and the caller never sees it.
            LoggerFactory.getLogger(BaseFile.class).debug(e.getMessage());
        }
    }

    /**
     * The path as a LIKE pattern that matches only itself: its % and _ are escaped with \.
     */
    protected static String escapeLike(String path) {
        // With "a_b%", each match is prefixed with a backslash, giving "a\_b\%".
        return path.replaceAll("[%_]", "\\\\$0");
    }

    protected static String parsePath(String source) {
        // A single pass over non-overlapping pairs: "a//b" gives "a/b", but "a///b" gives "a//b".
        return source.replaceAll("\\\\", "/").replaceAll("//", "/");
    }

    public static boolean checkUsage(RemoteFile rf) {
        // True only when heap use and both connection pool usages are strictly below their
        // RemoteFile limits.
        return memoryUsage() < RemoteFile.MAX_MEMORY_USAGE && rf.getDataSourceWriter().getUsage() < RemoteFile.MAX_CONNECT_USAGE && rf.getDataSourceReader().getUsage() < RemoteFile.MAX_CONNECT_USAGE;
    }

    public static long memoryUsing() {
        // Used heap in whole MiB, by integer division: with a total of 512 MiB and 112 MiB free,
        // the result is 400.
        int mb = 1024 * 1024;
        Runtime instance = Runtime.getRuntime();
        long totalMemory = instance.totalMemory() / mb;
        long freeMemory = instance.freeMemory() / mb;

        return (instance.totalMemory() - instance.freeMemory()) / mb;
    }

    /**
     * Fraction of the maximum heap: 400 MiB used of a 1024 MiB maximum gives about 0.39.
     */
    public static double memoryUsage(long using) {
        int mb = 1024 * 1024;
        Runtime instance = Runtime.getRuntime();
        long maxMemory = instance.maxMemory() / mb;

        return using * 1.0 / maxMemory * 1.0;
    }

    public static double memoryUsage() {
        return memoryUsage(memoryUsing());
    }

    /**
     * Static and synchronized, so at most one report is written per 60 seconds across all threads
     * and callers; other calls return without logging.
     */
    protected synchronized static void debugLog(Class clazz, String point, RemoteFile rf, CacheArrayFilter filter) {

        long ctm = System.currentTimeMillis();

        boolean canWrite = (ctm - BaseFile.debugLogTime) >= 60000L;

        if (canWrite) {
            DiskFile.checkQueuePathMapping();
            RemoteFile.checkQueuePathMapping();
            BaseFile.debugLogTime = ctm;

            long memoryUsing = BaseFile.memoryUsing();
            // Usages are printed as percentages with two decimals, so 0.375 becomes "37.50%".
            String readerUsage = String.format("%.2f%%", (rf.getDataSourceReader().getUsage() * 100));
            String writerUsage = String.format("%.2f%%", (rf.getDataSourceWriter().getUsage() * 100));
            String memoryUsage = String.format("%.2f%%", (BaseFile.memoryUsage(memoryUsing) * 100));

            LoggerFactory.getLogger(clazz).mark("************{}************", point);
            LoggerFactory.getLogger(clazz).mark("[{}] DiskQueuePathMapping - {}", point, DiskFile.getQueuePathMapping().keySet().size());
            LoggerFactory.getLogger(clazz).mark("[{}] RemoteQueuePathMapping - {}", point, RemoteFile.getQueuePathMapping().keySet().size());
            filter.getCacheArray();
            LoggerFactory.getLogger(clazz).mark("[{}] CacheArrayPoolUsage - {}", point, CacheArray.getUsingPoolSize());
            LoggerFactory.getLogger(clazz).mark("[{}] DataSourceReaderUsage - {}", point, readerUsage);
            LoggerFactory.getLogger(clazz).mark("[{}] DataSourceWriterUsage - {}", point, writerUsage);
            LoggerFactory.getLogger(clazz).mark("[{}] MemoryUsage - {}mb ({})", point, memoryUsing, memoryUsage);
        }
    }
}
