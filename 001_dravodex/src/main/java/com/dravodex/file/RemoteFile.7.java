package com.dravodex.file;
import com.dravodex.cache.CacheArray;
import com.dravodex.cache.CacheArrayFilter;
import com.dravodex.datasource.CacheDriverExecutor;
import com.dravodex.datasource.Clock;
import com.dravodex.datasource.DriverDataSource;
import com.dravodex.datasource.IdentityCard;
import com.dravodex.log.Logger;
import com.dravodex.log.LoggerFactory;
import com.dravodex.tool.CommonTools;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stores files as rows in database tables and runs background jobs that purge deleted files and
 * soft-delete stale partial uploads under this file's path.
 */
public class RemoteFile extends BaseFile
        implements RemoteFileSQL {
    private static final Map<String, DriverDataSource> DATASOURCE_REMOTE_FILE = new ConcurrentHashMap<String, DriverDataSource>();
    // segmented files queue map, limited by 'MAX_QUEUE_SIZE','LOGIC_TIMEOUT_MS'
    private static final Map<String, Long> QUEUE_PATH_MAPPING = new ConcurrentHashMap<>();
    // max memory usage
    public static Double MAX_MEMORY_USAGE = 0.8d;
    public static Integer MAX_QUEUE_SIZE = 10;
    // static identityCard
    private static IdentityCard identityCard = null;
    // datasource reader
    private DriverDataSource dataSourceReader = null;
    // datasource writer
    private DriverDataSource dataSourceWriter = null;
    // file id
    protected String fileId = null;
    protected Integer dataMappingTable = null;
    protected DriverDataSource dataMappingDataSourceReader = null;
    // batch size
    public static Integer BATCH_SIZE = 10;

    private Logger log = null;

    /**
     * Finds rows flagged deleted at least archiveMs ago under this path and purges them. With
     * timerMs > 0 the pass repeats after each completion until stop-sync is set. With timerMs <= 0
     * it runs once.
     */
    public void startArchiveForDeleted(long timerMs, long archiveMs,
                                       Runnable completedCallback) throws IOException {
        final RemoteFile the = this;
        // A zero or negative window would make every deleted row eligible at once, so it is
        // rejected before any connection is opened.
        if (archiveMs <= 0)
            throw new IOException(
                    String.format(
                            "This parameter 'archiveMs' cannot be '%s', please use a number greater than %s.",
                            archiveMs, 0));
        stopSync = false;
        CacheDriverExecutor executor = null;
        Connection conn = null;
        try {
            Thread.currentThread().setName(
                    String.format("RemoteFile-archiveForDeleted-%s",
                            this.getPath()));
            conn = this.dataSourceReader.getConnection();
            conn.setAutoCommit(true);
            executor = new CacheDriverExecutor(conn);
            // Cutoff example: archiveMs = 86400000 keeps rows deleted in the last 24 hours and
            // selects only older ones.
            Timestamp beforeTime = new Timestamp(new Clock().getTime()
                    - archiveMs);
            Map<String, Object> dataRecord = new HashMap<String, Object>();
            dataRecord.put("file_parent_path", this.getPath());
            // The equality match covers direct children and the LIKE on path + "/%" covers every
            // deeper descendant, so the whole subtree is archived.
            dataRecord.put("like_file_parent_path",
                    parsePath(this.getPath() + "/%"));
            dataRecord.put("before_deleted_at", beforeTime);
            CacheArray rows = new CacheArray();
            final CacheDriverExecutor finalExecutor = executor;
            CacheArrayFilter filter = new CacheArrayFilter(
                    CACHE_ARRAY_FILTER_TIMER) {
                @Override
                public void completed(Integer size) {
                    if (BaseFile.isStopSync())
                        LoggerFactory.getLogger(RemoteFile.class).mark(
                                "Stoped archive for deleted.");
                    if (timerMs <= 0)
                        LoggerFactory.getLogger(RemoteFile.class).mark(
                                "Completed archive for deleted.");
                    if (completedCallback != null)
                        completedCallback.run();
                    // After a pass it sleeps, then starts a new pass only when checkUsage allows
                    // it. The return ends this loop once a new pass is scheduled; while usage is
                    // refused it keeps sleeping and retrying.
                    if (!BaseFile.isStopSync() && timerMs > 0) {
                        while (!BaseFile.isStopSync()) {
                            try {
                                Thread.sleep(timerMs);
                                if (!BaseFile.isStopSync()) {
                                    boolean allowed = BaseFile.checkUsage(the);
                                    if (allowed) {
                                        startArchiveForDeleted(timerMs,
                                                archiveMs, completedCallback);
                                        return;
                                    }
                                }
                            } catch (Exception e) {
                                log.error(e.getMessage(), e);
                            }
                        }
                    }
                }

                @Override
                public void execute(Integer index, Object o) {
                    Thread.currentThread().setName(
                            String.format(
                                    "RemoteFile-execute-archiveForDeleted-%s",
                                    index));
                    CacheDriverExecutor dmExecutor = null;
                    CacheDriverExecutor dmDelExecutor = null;
                    CacheDriverExecutor executor = null;
                    if (BaseFile.isDebug(the))
                        debugLog("CheckUsage", the, this);
                    // Items seen while memory is above MAX_MEMORY_USAGE are only logged, not
                    // processed. They stay flagged and are picked up by a later pass.
                    if (BaseFile.memoryUsage() < MAX_MEMORY_USAGE) {
                        try {
                            Clock clock = new Clock();
                            Timestamp currentTime = clock.getSqlTimestamp();
                            @SuppressWarnings({ "unchecked" })
                            Map<String, Object> item = (Map<String, Object>) o;
                            Object fileId = item.get("file_id");
                            Thread.currentThread().setName(
                                    String.format(
                                            "RemoteFile-archiveForDeleted-%s",
                                            fileId));
                            // Resolves which part-data source this item's data lives in before any
                            // part-data statement runs.
                            calculateDataMappingDataSourceReader(the, item);
                            boolean haveSubFiles = false;
                            Map<String, Object> dataRecord;

                            // A directory that still has sub files is kept, so children are always
                            // purged before their parent row.
                            if (item.get("file_type").equals("D")) {
                                int count = countAllSubFiles("" + item.get(
                                        "file_parent_path"),
                                        "" + item.get("file_name"));
                                haveSubFiles = (count > 0);
                            }
                            if (!haveSubFiles) {
                                // For files, the part data is cleared and flagged first, and the
                                // metadata row is deleted afterwards.
                                if (!item.get("file_type").equals("D")) {
                                    Connection conn = dataMappingDataSourceReader
                                            .getConnection();
                                    conn.setAutoCommit(true);
                                    dmExecutor = new CacheDriverExecutor(
                                            conn);
                                    dataRecord = new HashMap<String, Object>();
                                    dataRecord.put("file_id",
                                            item.get("file_id"));
                                    dataRecord.put("deleted_at",
                                            currentTime);
                                    dmExecutor
                                            .execute(formatSqlForFilePartData("UPDATE %s SET file_part_data = NULL,"
                                                            + "deleted = 1,"
                                                            + "deleted_at = :deleted_at "
                                                            + "WHERE file_id = :file_id"),
                                                    dataRecord);
                                }
                                Connection conn = dataSourceWriter
                                        .getConnection();
                                conn.setAutoCommit(true);
                                executor = new CacheDriverExecutor(conn);
                                dataRecord = new HashMap<String, Object>();
                                dataRecord.put("file_id", item.get("file_id"));
                                // The deleted = 1 condition leaves the row alone if it was
                                // restored after the query selected it.
                                executor.execute(formatSql("DELETE FROM %s WHERE file_id = :file_id AND deleted = 1"),
                                                dataRecord);
                            }
                            Connection conn = dataMappingDataSourceReader.getConnection();
                            conn.setAutoCommit(true);
                            dmDelExecutor = new CacheDriverExecutor(conn);
                            dataRecord = new HashMap<String, Object>();
                            // This sweep is not limited to the current item. It drops every part
                            // row flagged before currentTime - archiveMs in the resolved part-data
                            // table, including part rows flagged just above once their deleted_at
                            // is old enough.
                            dataRecord.put(
                                    "deleted_at",
                                    new Timestamp(currentTime.getTime()
                                            - archiveMs));
                            dmDelExecutor.execute(formatSqlForFilePartData("DELETE FROM %s WHERE deleted = 1 AND deleted_at <= :deleted_at"),
                                            dataRecord);
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                        } finally {
                            try {
                                if (dmExecutor != null)
                                    dmExecutor.close();
                            } catch (Exception e) {
                                log.error(e.getMessage(), e);
                            }
                            try {
                                if (dmDelExecutor != null)
                                    dmDelExecutor.close();
                            } catch (Exception e) {
                                log.error(e.getMessage(), e);
                            }
                            try {
                                if (executor != null)
                                    executor.close();
                            } catch (Exception e) {
                                log.error(e.getMessage(), e);
                            }
                        }
                    } else
                        log.warn(
                                "Over max memory usage 'MAX_MEMORY_USAGE={}'.",
                                MAX_MEMORY_USAGE);
                }
            };
            rows.filter(filter);
            // The select runs on its own thread and streams results into rows. The filter attached
            // above handles each row as it arrives.
            Executors.newFixedThreadPool(1).execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        finalExecutor
                                .find(formatSql("SELECT "
                                                + "file_part_data_ds,"
                                                + "file_part_data_table,"
                                                + "file_id,"
                                                + "file_type "
                                                + "FROM %s "
                                                + "WHERE deleted = 1 "
                                                + "AND deleted_at <= :before_deleted_at "
                                                + "AND (file_parent_path = :file_parent_path OR file_parent_path LIKE :like_file_parent_path) "
                                                + "GROUP BY "
                                                + "file_part_data_ds,"
                                                + "file_part_data_table,"
                                                + "file_id,"
                                                + "file_type "
                                                + "ORDER BY file_part_data_table ASC"),
                                        dataRecord, rows);
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }
            });
        } catch (SQLException e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            if (executor != null)
                try {
                    executor.close();
                } catch (Exception e) {
                    throw new IOException(e.getMessage(), e);
                }
        }
    }

    /**
     * Same as the two-argument form with no completion callback.
     */
    public void startArchiveForTimeout(long timerMs) throws IOException {
        this.startArchiveForTimeout(timerMs, null);
    }

    /**
     * Soft-deletes files whose upload never finished and has not been updated within
     * LOGIC_TIMEOUT_MS * BATCH_SIZE. It repeats on timerMs the same way as the deleted-file
     * archive.
     */
    public void startArchiveForTimeout(long timerMs, Runnable completedCallback)
            throws IOException {
        final RemoteFile the = this;
        stopSync = false;
        CacheDriverExecutor executor = null;
        Connection conn = null;
        try {
            Thread.currentThread()
                    .setName(String.format("RemoteFile-archiveForTimeout-%s",
                            this.getPath()));
            conn = this.dataSourceReader.getConnection();
            conn.setAutoCommit(true);
            executor = new CacheDriverExecutor(conn);
            // Cutoff example: if LOGIC_TIMEOUT_MS were 60000 with BATCH_SIZE 10, uploads idle for
            // more than 10 minutes would be selected.
            Timestamp beforeTime = new Timestamp(new Clock().getTime()
                    - (LOGIC_TIMEOUT_MS * BATCH_SIZE));
            Map<String, Object> dataRecord = new HashMap<String, Object>();
            dataRecord.put("file_parent_path", this.getPath());
            dataRecord.put("like_file_parent_path",
                    parsePath(this.getPath() + "/%"));
            dataRecord.put("before_updated_at", beforeTime);
            CacheArray rows = new CacheArray();
            final CacheDriverExecutor finalExecutor = executor;
            CacheArrayFilter filter = new CacheArrayFilter(
                    CACHE_ARRAY_FILTER_TIMER) {
                @Override
                public void completed(Integer size) {
                    if (BaseFile.isStopSync())
                        LoggerFactory.getLogger(RemoteFile.class).mark(
                                "Stoped archive for timeout deleted.");
                    if (timerMs <= 0)
                        LoggerFactory.getLogger(RemoteFile.class).mark(
                                "Completed archive for timeout deleted.");
                    if (completedCallback != null)
                        completedCallback.run();
                    // Rescheduling works as in the deleted archive: sleep, check usage, start a
                    // new pass and return.
                    if (!BaseFile.isStopSync() && timerMs > 0) {
                        while (!BaseFile.isStopSync()) {
                            try {
                                Thread.sleep(timerMs);
                                if (!BaseFile.isStopSync()) {
                                    boolean allowed = BaseFile.checkUsage(the);
                                    if (allowed) {
                                        startArchiveForTimeout(timerMs,
                                                completedCallback);
                                        return;
                                    }
                                }
                            } catch (Exception e) {
                                log.error(e.getMessage(), e);
                            }
                        }
                    }
                }

                @Override
                public void execute(Integer index, Object o) {
                    Thread.currentThread().setName(
                            String.format(
                                    "RemoteFile-execute-archiveForTimeout-%s",
                                    index));
                    if (BaseFile.isDebug(the))
                        debugLog("CheckUsage", the, this);
                    CacheDriverExecutor executor = null;
                    // When over the memory limit the item is skipped. It still matches the query
                    // and is retried on the next pass.
                    if (BaseFile.memoryUsage() < MAX_MEMORY_USAGE) {
                        try {
                            Clock clock = new Clock();
                            Timestamp currentTime = clock.getSqlTimestamp();
                            @SuppressWarnings({ "unchecked" })
                            Map<String, Object> item = (Map<String, Object>) o;
                            Object fileId = item.get("file_id");
                            Thread.currentThread().setName(
                                    String.format(
                                            "RemoteFile-archiveForTimeout-%s",
                                            fileId));
                            Connection conn = dataSourceWriter
                                    .getConnection();
                            conn.setAutoCommit(true);
                            executor = new CacheDriverExecutor(conn);
                            Map<String, Object> dataRecord = new HashMap<String, Object>();
                            dataRecord.put("file_id", fileId);
                            dataRecord.put("deleted_at", currentTime);
                            dataRecord.put("deleted_user_id",
                                    getDefaultModifyUserId());
                            // The deleted = 0 guard makes repeated runs harmless, and the first
                            // deletion's time and user are kept.
                            executor.execute(
                                    formatSql("UPDATE %s SET "
                                            + "deleted = 1,"
                                            + "deleted_at = :deleted_at,"
                                            + "deleted_user_id = :deleted_user_id "
                                            + "WHERE file_id = :file_id AND deleted = 0"),
                                    dataRecord);
                        } catch (Exception e) {
                            log.error(e.getMessage(), e);
                        } finally {
                            try {
                                if (executor != null)
                                    executor.close();
                            } catch (Exception e) {
                                log.error(e.getMessage(), e);
                            }
                        }
                    } else
                        log.warn(
                                "Over max memory usage 'MAX_MEMORY_USAGE={}'.",
                                MAX_MEMORY_USAGE);
                }
            };
            rows.filter(filter);
            Executors.newFixedThreadPool(1).execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Selects first-part rows (file_part_index = 0) whose last index is still
                        // -1, meaning the upload was never completed. Oldest first.
                        finalExecutor
                                .find(formatSql("SELECT * FROM %s "
                                                + "WHERE deleted = 0 "
                                                + "AND file_type = 'F' "
                                                + "AND file_part_last_index = -1 "
                                                + "AND file_part_index = 0 "
                                                + "AND updated_at < :before_updated_at "
                                                + "AND (file_parent_path = :file_parent_path OR (file_parent_path LIKE :like_file_parent_path)) "
                                                + "ORDER BY created_at ASC"),
                                        dataRecord, rows);
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                }
            });
        } catch (SQLException e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            if (executor != null)
                try {
                    executor.close();
                } catch (Exception e) {
                    throw new IOException(e.getMessage(), e);
                }
        }
    }

    /**
     * Wraps the live shared map rather than copying it, so changes through the result affect all
     * instances.
     */
    public static Map<String, DriverDataSource> getDriverDataSourceMap() {
        return Collections.synchronizedMap(DATASOURCE_REMOTE_FILE);
    }

    @SuppressWarnings("unused")
    private static synchronized String generateId(boolean identityCardEnable,
                                                  String identityCardName, String identityCardPrefix,
                                                  int identityCardSuffix) throws SQLException {
        if (identityCardEnable) {
            if (identityCard == null)
                identityCard = new IdentityCard(identityCardName);
                return identityCard.generateId(16, identityCardPrefix, "",
                        identityCardSuffix);
        } else
        return CommonTools.generateId(16);
    }

    /**
     * The IdentityCard is static and shared. Whichever generator runs first fixes its name, and
     * later calls reuse it. The prefix is the mapping table number padded to four digits, for
     * example table 7 gives "0007".
     */
    private static synchronized String generateDataId(
            boolean identityCardEnable, String identityCardName,
            int identityCardSuffix, RemoteFile theRf) throws SQLException {
        if (identityCardEnable) {
            if (identityCard == null)
                identityCard = new IdentityCard(identityCardName + "Data");
            return identityCard.generateId(
                    16,
                    String.format("%04d", theRf.dataMappingTable), "",
                    identityCardSuffix);
        } else
            return CommonTools.generateId(16);
    }

    @SuppressWarnings("unused")
    protected static synchronized boolean addQueuePathMapping(String path) {
        boolean allowed = true;
        Long addTimeMs = null;
        allowed = checkQueuePathMapping();
        if (!allowed)
            return false;
        addTimeMs = QUEUE_PATH_MAPPING.get(path);
        if (addTimeMs == null) {
            QUEUE_PATH_MAPPING.put(path, System.currentTimeMillis());
            return true;
        } else
            return false;
    }

    /**
     * Evicts entries older than LOGIC_TIMEOUT_MS, then reports whether there is room left under
     * MAX_QUEUE_SIZE.
     */
    public static synchronized boolean checkQueuePathMapping() {
        Long addTimeMs = null;
        Map<String, Long> copyQueueMap = getQueuePathMapping();
        // Iterates over a snapshot of the keys so that entries can be removed during the loop.
        List<String> keyList = new ArrayList<>(copyQueueMap.keySet());
        for (String key : keyList) {
            addTimeMs = copyQueueMap.get(key);
            if (addTimeMs != null) {
                boolean timeout = (System.currentTimeMillis() - addTimeMs) >= LOGIC_TIMEOUT_MS;
                if (timeout)
                    QUEUE_PATH_MAPPING.remove(key);
            }
        }
        // With MAX_QUEUE_SIZE 10, ten live entries refuse further paths until one expires or is
        // removed.
        if (QUEUE_PATH_MAPPING.keySet().size() >= MAX_QUEUE_SIZE) return false;
        return true;
    }

    @SuppressWarnings("unused")
    protected static synchronized void removeQueuePathMapping(String path) {
        QUEUE_PATH_MAPPING.remove(path);
    }

    /**
     * Returns a synchronized view of the live queue map, not a snapshot.
     */
    public static synchronized Map<String, Long> getQueuePathMapping() {
        return Collections.synchronizedMap(QUEUE_PATH_MAPPING);
    }
}
