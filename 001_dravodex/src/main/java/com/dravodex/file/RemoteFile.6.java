package com.dravodex.file;
import com.dravodex.cache.CacheArray;
import com.dravodex.cache.CacheArrayFilter;
import com.dravodex.datasource.CacheDriverExecutor;
import com.dravodex.datasource.Clock;
import com.dravodex.datasource.DriverDataSource;
import com.dravodex.log.Logger;
import com.dravodex.log.LoggerFactory;
import com.dravodex.tool.CipherTools;
import com.dravodex.tool.CommonTools;
import com.dravodex.tool.ConfigProperties;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RemoteFile extends BaseFile implements RemoteFileSQL {

	public static Integer MAX_POOL_SIZE = 100;
	public static Double MAX_MEMORY_USAGE = 0.8;

	// 删除扫描的起始时间，为空则从最早时间开始。
	public static Date DELETE_CUTOFF_TIME = null;

	// 文件集元数据库数据连接
	private DriverDataSource dataSourceReader = null;
	// 配置属性
	protected ConfigProperties configProperties = null;
	// 分块文件 ID
	protected String fileId = null;
	// 文件分块数据表连接
	protected DriverDataSource dataMappingDataSourceReader = null;

	public static Long BEFORE_THE_QUEUE_TIME = 60000L;

	private Logger log = null;

	private static ExecutorService mergePool = null;

	public ConfigProperties getConfigProperties() {
		return configProperties;
	}

	@SuppressWarnings("unused")
	private byte[] encrypt(byte[] data) throws Exception {
		boolean useEncrypt = configProperties.getBoolean("EncryptEnable", false);
		if (useEncrypt) {
			String aesKey = configProperties.getString("EncryptAesKey");
			return CipherTools.AESEncrypt(aesKey, data);
		}
		return data;
	}

	@SuppressWarnings("unused")
	private byte[] decrypt(byte[] encData) throws Exception {
		boolean useEncrypt = configProperties.getBoolean("EncryptEnable", false);
		if (useEncrypt) {
			String aesKey = configProperties.getString("EncryptAesKey");
			return CipherTools.AESDecrypt(aesKey, encData);
		}
		return encData;
	}

	public String getSyncedOnHostnames() throws IOException {
		Map<String, Object> record = getCompletedRecord();
		if (record != null) {
			return (String) record.get("synced_on_hostnames");
		}
		return null;
	}

	public String getDeletedOnHostnames() throws IOException {
		Map<String, Object> record = getCompletedRecord();
		if (record != null) {
			return (String) record.get("deleted_on_hostnames");
		}
		return null;
	}

	public String getSourceHostname() throws IOException {
		Map<String, Object> record = getCompletedRecord();
		if (record != null) {
			return (String) record.get("source_hostname");
		}
		return null;
	}

	protected String getLastSourceHostname() throws IOException {
		Map<String, Object> record = getLastUpdateRecord();
		if (record != null) {
			return (String) record.get("source_hostname");
		}
		return null;
	}

	protected Timestamp getLastOperateTime() throws IOException {
		Map<String, Object> record = getLastUpdateRecord();
		if (record != null) {
			Timestamp updatedAt = (Timestamp) record.get("updated_at");
			Timestamp deletedAt = (Timestamp) record.get("deleted_at");
			// A deletion time, when present, takes precedence over the update time.
			return deletedAt == null ? updatedAt : deletedAt;
		}
		return null;
	}

	protected Timestamp getLastModifyTime() throws IOException {
		Map<String, Object> record = getLastUpdateRecord();
		if (record != null) {
			return (Timestamp) record.get("file_modify_time");
		}
		return null;
	}

	protected boolean isLastOperateDelete() throws IOException {
		Map<String, Object> record = getLastUpdateRecord();
		if (record != null) {
			Timestamp deletedAt = (Timestamp) record.get("deleted_at");
			return deletedAt != null;
		}
		return false;
	}

	protected boolean isLastOperateRealDelete() throws IOException {
		Map<String, Object> record = getLastUpdateRecord();
		if (record != null) {
			Object deletedValue = record.get("file_deleted");
			if (deletedValue != null) {
				if (deletedValue instanceof Boolean) {
					return (Boolean) deletedValue;
				}
				// A non-Boolean value is read as an integer, where 1 means deleted. A null value
				// yields false.
				return Integer.parseInt("" + deletedValue) == 1;
			}
		}
		return false;
	}

	// ---------------------- 查找文件集文件列表 ------------------------

	/**
	 * 删除扫描 (路径及其子路径内尚未在本机删除的文件)
	 */
	protected void listAllForScanDelete(Integer filePartDataTable, CacheArray rows) throws IOException {
		CacheDriverExecutor executor = null;
		Connection conn = null;
		try {
			// With no DELETE_CUTOFF_TIME, the lower bound is epoch 0, so all modify times up to
			// now are included.
			long deleteCutoffTimeMs = 0;
			if (DELETE_CUTOFF_TIME != null) {
				deleteCutoffTimeMs = DELETE_CUTOFF_TIME.getTime();
			}
			Timestamp currentTime = new Clock().getSqlTimestamp();
			conn = dataSourceReader.getConnection();
			conn.setAutoCommit(true);
			executor = new CacheDriverExecutor(conn);
			Map<String, Object> dataRecord = new HashMap<String, Object>();
			dataRecord.put("file_parent_path", this.getPath());
			// file_parent_path matches the directory itself exactly, and the LIKE pattern "path/%"
			// matches every subdirectory below it.
			dataRecord.put("like_file_parent_path", parsePath(this.getPath() + "/%"));
			dataRecord.put("deleted_on_hostnames", "%;" + CommonTools.getHostname() + ";%");
			dataRecord.put("begin_time", new Timestamp(deleteCutoffTimeMs));
			dataRecord.put("end_time", currentTime);
			// With the default 60000 ms, a row created 30 seconds ago is not returned until a
			// later scan.
			dataRecord.put("created_at", new Timestamp(currentTime.getTime() - BEFORE_THE_QUEUE_TIME));
			dataRecord.put("file_part_data_table", filePartDataTable);
			// Only part-0 rows of completed files (file_part_last_index > -1) with
			// file_modify_time between the cutoff and now are read. Rows created within the last
			// BEFORE_THE_QUEUE_TIME ms are excluded, so uploads still in progress are not scanned.
			// The LIKE against deleted_on_hostnames skips rows this host has already handled.
			executor.find(formatSql("SELECT * FROM %s WHERE deleted = 0 AND file_part_index = 0 AND file_part_last_index > -1 AND file_part_data_table = :file_part_data_table AND file_modify_time >= :begin_time AND file_modify_time <= :end_time AND created_at <= :created_at AND (file_parent_path = :file_parent_path OR (file_parent_path LIKE :like_file_parent_path)) AND deleted_on_hostnames NOT LIKE :deleted_on_hostnames ORDER BY created_at ASC"), dataRecord, rows);
		} catch (SQLException e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			if (executor != null) {
				try {
					executor.close();
				} catch (Exception e) {
					throw new IOException(e.getMessage(), e);
				}
			}
		}
	}

	// ---------------------- 检测文件集文件是否已同步至本机 ------------------------

	protected boolean isSyncedOnHostname() throws IOException {
		Map<String, Object> record = getCompletedRecord();
		if (record != null) {
			String syncedOnHostnames = (String) record.get("synced_on_hostnames");
			// This assumes synced_on_hostnames is non-null and ';'-delimited. The delimiters make
			// a hostname match only whole entries, so "a" does not match ";ab;".
			return syncedOnHostnames.indexOf(";" + CommonTools.getHostname() + ";") > -1;
		}
		return false;
	}

	protected boolean isSyncedOnHostname(Object id) throws IOException {
		Map<String, Object> record = getRecordById(id);
		if (record != null) {
			String syncedOnHostnames = (String) record.get("synced_on_hostnames");
			return syncedOnHostnames.indexOf(";" + CommonTools.getHostname() + ";") > -1;
		}
		return false;
	}

	// ---------------------- 检测文件集文件是否已删除本机对应文件 ------------------------

	protected boolean isDeletedOnHostname(Object id) throws IOException {
		Map<String, Object> record = getRecordById(id);
		if (record != null) {
			String deletedOnHostnames = (String) record.get("deleted_on_hostnames");
			return deletedOnHostnames.indexOf(";" + CommonTools.getHostname() + ";") > -1;
		}
		return false;
	}

	public RemoteFile getParentFile() {
		return new RemoteFile(this.getParent());
	}

	/**
	 * The logic-modify mark on df keeps the same disk file from being queued twice while a sync
	 * task for it is pending. The pool is created lazily on first use, with MAX_POOL_SIZE threads.
	 */
	private void executeSyncRunnable(final CacheArrayFilter filter, final Map<String, Object> item, final DiskFile df, final RemoteFile rf) {
		try {
			if (!df.isLogicModify()) {
				df.logicModify();
				// This lazy creation is not synchronized.
				if (mergePool == null) {
					LoggerFactory.getLogger(RemoteFile.class).mark("MAX_POOL_SIZE={}", MAX_POOL_SIZE);
					mergePool = Executors.newFixedThreadPool(MAX_POOL_SIZE);
				}
				mergePool.execute(this.getSyncRunnable(filter, item, rf, df));
			}
		} catch (Exception e) {
			LoggerFactory.getLogger(RemoteFile.class).error(e.getMessage(), e);
		}
	}

	private Runnable getSyncRunnable(final CacheArrayFilter filter, final Map<String, Object> item, final RemoteFile rf, final DiskFile df) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					String fileName = (String) item.get("file_name");
					Thread.currentThread().setName(String.format("RemoteFile-getSyncRunnable-%s-%s", fileName, item.get("id")));
					boolean isDebug = isDebug(rf);
					boolean isDeleted = false;
					Object deletedValue = item.get("file_deleted");
					if (deletedValue instanceof Boolean) {
						isDeleted = (Boolean) deletedValue;
					} else {
						// A non-Boolean file_deleted value is parsed as an integer, where 1 means
						// deleted. A null value makes parseInt throw, and the exception handler
						// below only logs it.
						isDeleted = Integer.parseInt("" + deletedValue) == 1;
					}
					String clientHostname = CommonTools.getHostname();
					String lastSourceHostname = rf.getLastSourceHostname();
					// This value is overwritten before it is read, using the completed record's
					// source hostname.
					boolean isClientHostname = lastSourceHostname != null && !lastSourceHostname.equals(clientHostname);
					boolean rootExists = syncRoot != null && syncRoot.exists();
					if (!rootExists) {
						Logger.systemError(RemoteFile.class, "The root path '{}' does not exist.", syncRoot.getPath());
					}
					// The deletion is recorded for this host even when the disk file was already
					// gone, so the row is not returned again.
					if (isDeleted && rootExists) {
						if (df.exists()) {
							if (isDebug) {
								LoggerFactory.getLogger(RemoteFile.class).mark("DeleteDiskFile - {}", df.getPath());
							}
							df.delete();
							rf.deletedToDiskAndSub(item.get("id"));
						} else {
							rf.deletedToDiskAndSub(item.get("id"));
						}
						df.removeLogicModify();
					}
					String sourceHostname = rf.getSourceHostname();
					// Content is only pulled when the source is a different host. Files this host
					// uploaded itself are not written back.
					isClientHostname = sourceHostname != null && !sourceHostname.equals(clientHostname);
		    		boolean checkHaveParent = configProperties.getBoolean("CheckHaveParent", false);
		    		boolean haveParent = true;
		    		// With CheckHaveParent enabled, nothing is created until the parent directory
		    		// already exists locally.
		    		if (checkHaveParent) haveParent = df.getOrigin().getParentFile().exists();
					String fileType = (String) item.get("file_type");
					if (!isDeleted && isClientHostname && haveParent && rootExists) {
						Timestamp rfModifyTime = rf.getModifyTime();
						// The remote modify time is applied to df before any create or copy, so
						// the created entry carries the remote time.
						df.setModifyTimeMsFromClock(rfModifyTime.getTime());
						if (fileType.equals("L")) { 
							if (df.exists()) {
								// A non-link occupying a link's path is removed so that the link
								// can be created.
								if (!df.isLink()) {
									df.delete();
								}
							}
							if (df.exists()) {
								Timestamp dfModifyTime = df.getModifyTimeForClock();
								// The link is recreated only when the remote side is strictly
								// newer. Equal times count as already synced.
								if (rfModifyTime.getTime() > dfModifyTime.getTime()) {
									if (isDebug) {
										LoggerFactory.getLogger(RemoteFile.class).mark("ReCreateDiskLink - {}", df.getPath());
									}
									df.delete();
									if (df.createLink(rf.readLink())) {
										if (df.getOrigin().getName().startsWith(".")) {
											// The dos:hidden attribute exists only on file systems
											// that support the DOS attribute view. Elsewhere
											// setAttribute throws, and the exception handler below
											// logs it after the link has been created but before
											// syncedToDisk.
											Files.setAttribute(Paths.get(df.getPath()), "dos:hidden", true);
										}
										rf.syncedToDisk();
									}
								} else {
									rf.syncedToDisk();
								}
							} else {
								if (isDebug) {
									LoggerFactory.getLogger(RemoteFile.class).mark("CreateDiskLink - {}", df.getPath());
								}
								if (df.createLink(rf.readLink())) {
									if (df.getOrigin().getName().startsWith(".")) {
										Files.setAttribute(Paths.get(df.getPath()), "dos:hidden", true);
									}
									rf.syncedToDisk();
								}
							}
							df.removeLogicModify();
						}
						if (fileType.equals("F")) {
							boolean changed = false;
							if (df.exists()) {
								Timestamp dfModifyTime = df.getModifyTimeForClock();
								changed = rfModifyTime.getTime() > dfModifyTime.getTime();
								if (changed) {
									// Content is written to a ".writing.tmp~" sibling rather than
									// to df itself. The write only happens when
									// addQueuePathMapping accepts the path, which prevents
									// duplicate downloads of the same remote path.
									final DiskFile writingDf = new DiskFile(df.getPath() + ".writing.tmp~");
									DiskFile.copyAttrs(writingDf, df.isCopyStructureOnly(), df.syncRoot);
									writingDf.setModifyTimeMsFromClock(rfModifyTime.getTime());
									if (!writingDf.isLogicModify()) {
										writingDf.logicModify();
										if (addQueuePathMapping(rf.getPath())) {
											if (BaseFile.isDebug(rf)) {
												LoggerFactory.getLogger(RemoteFile.class).mark("DiskQueuing - {}", df.getPath());
											}
											rf.writeToDisk(writingDf);
										}
									}
								} else {
									// The disk copy is not older, so it is only marked as synced
									// for this host.
									rf.syncedToDisk();
									df.removeLogicModify();
								}
							} else if (rf.exists()) {
								final DiskFile writingDf = new DiskFile(df.getPath() + ".writing.tmp~");
								DiskFile.copyAttrs(writingDf, df.isCopyStructureOnly(), df.syncRoot);
								writingDf.setModifyTimeMsFromClock(rfModifyTime.getTime());
								if (!writingDf.isLogicModify()) {
									writingDf.logicModify();
									if (addQueuePathMapping(rf.getPath())) {
										if (BaseFile.isDebug(rf)) {
											LoggerFactory.getLogger(RemoteFile.class).mark("DiskQueuing - {}", df.getPath());
										}
										rf.writeToDisk(writingDf);
									}
								}
							}
						}
						if (fileType.equals("D")) {
							if (rf.exists()) {
								if (isDebug) {
									LoggerFactory.getLogger(RemoteFile.class).mark("CreateDiskDir - {}", df.getPath());
								}
								if (df.exists()) {
									if (df.isDir()) {
										rf.syncedToDisk();
									} else {
										// A non-directory in the directory's place is deleted
										// before mkdirs. syncedToDisk runs only if mkdirs reports
										// success.
										df.delete();
										if (df.mkdirs()) {
											if (df.getOrigin().getName().startsWith(".")) {
												Files.setAttribute(Paths.get(df.getPath()), "dos:hidden", true);
											}
											rf.syncedToDisk();
										}
									}
								} else {
									if (df.mkdirs()) {
										if (df.getOrigin().getName().startsWith(".")) {
											Files.setAttribute(Paths.get(df.getPath()), "dos:hidden", true);
										}
										rf.syncedToDisk();
									}
								}
							}
							df.removeLogicModify();
						}
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		};
		return runnable;
	}

	public void startArchiveForFileDeleted(final long timerMs, String archiveTime) throws IOException {
		final long archiveMs = ConfigProperties.parseTimeToMs(archiveTime, 0L);
		startArchiveForFileDeleted(timerMs, archiveMs, null);
	}

	public void startArchiveForFileDeleted(final long timerMs, final long archiveMs) throws IOException {
		startArchiveForFileDeleted(timerMs, archiveMs, null);
	}

	public void startArchiveForFileDeleted(final long timerMs, String archiveTime, final Runnable completedCallback) throws IOException {
		final long archiveMs = ConfigProperties.parseTimeToMs(archiveTime, 0L);
		startArchiveForFileDeleted(timerMs, archiveMs, completedCallback);
	}

	/**
	 * Requires archiveMs > 0, otherwise the cutoff would be now or in the future and every deleted
	 * record would be archived at once. The query runs on a one-thread pool, and the filter
	 * re-invokes this method after each pass while timerMs > 0.
	 */
	public void startArchiveForFileDeleted(final long timerMs, final long archiveMs, final Runnable completedCallback) throws IOException {
		final RemoteFile thisFile = this;
		if (archiveMs <= 0) {
			throw new IOException(String.format("This parameter 'archiveMs' cannot be '%s', please use a number greater than 0.", archiveMs));
		}
		stopSync = false;
		CacheDriverExecutor executor = null;
		Connection conn = null;
		try {
			Thread.currentThread().setName(String.format("RemoteFile-archiveForFileDeleted-%s", this.getPath()));
			conn = dataSourceReader.getConnection();
			conn.setAutoCommit(true);
			executor = new CacheDriverExecutor(conn);
			// The cutoff is now minus archiveMs. With archiveMs = 86400000, only records deleted
			// at least one day ago qualify.
			final Timestamp beforeTime = new Timestamp(new Clock().getTime() - archiveMs);
			final Map<String, Object> dataRecord = new HashMap<String, Object>();
			dataRecord.put("file_parent_path", this.getPath());
			dataRecord.put("like_file_parent_path", parsePath(this.getPath() + "/%"));
			dataRecord.put("before_deleted_at", beforeTime);
			CacheArray rows = new CacheArray();
			final CacheArrayFilter filter = new CacheArrayFilter(CACHE_ARRAY_FILTER_TIMER) {
				@Override
				public void completed(Integer size) {
					if (isStopSync()) {
						LoggerFactory.getLogger(RemoteFile.class).mark("Stoped archive for file deleted.");
					}
					if (timerMs <= 0) {
						LoggerFactory.getLogger(RemoteFile.class).mark("Completed archive for file deleted.");
					}
					if (completedCallback != null) {
						completedCallback.run();
					}
					// A timerMs of 0 or less makes this a single pass. The completion log line and
					// the callback still run before the return, so callers learn the pass has
					// ended either way.
					if (isStopSync() || timerMs <= 0) return;
					// Sleeps timerMs between passes and restarts only after checkUsage allows it.
					// Each restart runs a new query on a new one-thread pool, and this method
					// returns once a restart has been started. An exception inside the loop is
					// logged and the loop keeps waiting.
					while (true) {
						try {
							if (isStopSync()) {
								break;
							}
							Thread.sleep(timerMs);
							if (!isStopSync()) {
								boolean allowed = checkUsage(thisFile);
								if (allowed) {
									startArchiveForFileDeleted(timerMs, archiveMs, completedCallback);
									return;
								}
							}
						} catch (Exception e) {
							log.error(e.getMessage(), e);
						}
					}
				}
				@Override
				public void execute(Integer index, Object o) {
					Thread.currentThread().setName(String.format("RemoteFile-execute-archiveForFileDeleted-%s", index));
					if (isDebug(thisFile)) {
						debugLog("CheckUsage", thisFile, this);
					}
					// Rows read while memory usage is at or above MAX_MEMORY_USAGE are skipped
					// with only a warning, so they are picked up again on a later pass.
					if (memoryUsage() < MAX_MEMORY_USAGE) {
						CacheDriverExecutor itemExecutor = null;
						try {
							Map<String, Object> item = (Map<String, Object>) o;
							// Directories hold no part data, so only F and L rows get an update.
							// calculateDataMappingDataSourceReader must run first, because it sets
							// the shared dataMappingDataSourceReader used on the next lines.
							boolean notDir = !item.get("file_type").equals("D");
							if (notDir) {
								calculateDataMappingDataSourceReader(thisFile, item);
								Object fileId = item.get("file_id");
								Map<String, Object> dataRecord = new HashMap<String, Object>();
								dataRecord.put("file_id", fileId);
								dataRecord.put("deleted_at", new Clock().getSqlTimestamp());
								Thread.currentThread().setName(String.format("RemoteFile-archiveForFileDeleted-%s", fileId));
								Connection itemConn = dataMappingDataSourceReader.getConnection();
								itemConn.setAutoCommit(true);
								itemExecutor = new CacheDriverExecutor(itemConn);
								// The update clears file_part_data and marks every part row of the
								// file_id as deleted. The metadata rows are left in place.
								itemExecutor.execute(formatSqlForFilePartData("UPDATE %s SET file_part_data = NULL,deleted = 1,deleted_at = :deleted_at WHERE file_id = :file_id"), dataRecord);
							}
						} catch (Exception e) {
							log.error(e.getMessage(), e);
						} finally {
							try {
								if (itemExecutor != null) {
									itemExecutor.close();
								}
							} catch (Exception e) {
								log.error(e.getMessage(), e);
							}
						}
					} else {
						log.warn("Over max memory usage 'MAX_MEMORY_USAGE={}'.", MAX_MEMORY_USAGE);
					}
				}
			};
			rows.filter(filter);
			final CacheDriverExecutor finalExecutor = executor;
			// The query runs off the calling thread, so this method returns before rows arrive.
			// The outer executor is closed in the finally block below while that thread may still
			// be using it.
			Executors.newFixedThreadPool(1).execute(new Runnable() {
				@Override
				public void run() {
					try {
						finalExecutor.find(formatSql("SELECT " +
						"file_part_data_ds," +
						"file_part_data_table," +
						"file_id," +
						"file_type" +
						" FROM %s" +
						" WHERE file_deleted = 1 AND deleted = 0" +
						" AND deleted_at <= :before_deleted_at" +
						" AND file_type IN ('F','L')" +
						" AND (file_parent_path = :file_parent_path OR file_parent_path LIKE :like_file_parent_path)" +
						" GROUP BY file_part_data_ds,file_part_data_table,file_id,file_type" +
						" ORDER BY file_part_data_table ASC"), dataRecord, rows);
					} catch (Exception e) {
						log.error(e.getMessage(), e);
					}
				}
			});
		} catch (SQLException e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			if (executor != null) {
				try {
					executor.close();
				} catch (Exception e) {
					throw new IOException(e.getMessage(), e);
				}
			}
		}
	}

	public void startArchiveForDeleted(final long timerMs, String archiveTime) throws IOException {
		final long archiveMs = ConfigProperties.parseTimeToMs(archiveTime, 0L);
		startArchiveForDeleted(timerMs, archiveMs, null);
	}

	public void startArchiveForDeleted(final long timerMs, final long archiveMs) throws IOException {
		startArchiveForDeleted(timerMs, archiveMs, null);
	}

	public void startArchiveForDeleted(final long timerMs, String archiveTime, final Runnable completedCallback) throws IOException {
		final long archiveMs = ConfigProperties.parseTimeToMs(archiveTime, 0L);
		startArchiveForDeleted(timerMs, archiveMs, completedCallback);
	}

}
