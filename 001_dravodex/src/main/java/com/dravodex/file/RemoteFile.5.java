package com.dravodex.file;
import com.dravodex.cache.CacheArray;
import com.dravodex.cache.CacheArrayFilter;
import com.dravodex.datasource.CacheDriverExecutor;
import com.dravodex.datasource.Clock;
import com.dravodex.datasource.DriverDataSource;
import com.dravodex.log.Logger;
import com.dravodex.log.LoggerFactory;
import com.dravodex.tool.CommonTools;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

@SuppressWarnings({ "deprecation" })
public class RemoteFile extends BaseFile implements RemoteFileSQL {
	public static Double MAX_MEMORY_USAGE = 0.8;
	public static Integer MAX_QUEUE_SIZE = 10;
	public static Date SYNC_CUTOFF_TIME = null;
	public static Date DELETE_CUTOFF_TIME = null;

	private DriverDataSource dataSourceReader = null;
	private DriverDataSource dataSourceWriter = null;
	private String modifyUserId = null;
	private Timestamp modifyTime = null;

	public static Long BEFORE_THE_QUEUE_TIME = 60 * 1000l;
	public static String DEFAULE_MODIFY_USER_ID = null;
	private Logger log = null;

	@Override
	public long size() throws IOException {
		Map<String, Object> rec = getCompletedRecord();
		if (rec != null)
			return Long.parseLong("" + rec.get("file_size"));
		return 0l;
	}

	public List<Map<String, Object>> list() throws IOException {
		return list(this.getPath(), "%");
	}

	public List<Map<String, Object>> list(String likeFileName) throws IOException {
		return list(this.getPath(), likeFileName);
	}

	public List<Map<String, Object>> list(String likeFolderName, String likeFileName) throws IOException {
		CacheDriverExecutor executor = null;
		Connection conn = null;
		try {
			conn = dataSourceReader.getConnection();
			conn.setAutoCommit(true);
			executor = new CacheDriverExecutor(conn);
			Map<String, Object> dataRecord = new HashMap<>();
			if (CommonTools.isBlank(likeFileName)) {
				dataRecord.put("file_name", "%");
			} else {
				dataRecord.put("file_name", likeFileName);
			}

			if (CommonTools.isBlank(likeFolderName)) {
				dataRecord.put("file_parent_path", "%");
			} else {
				dataRecord.put("file_parent_path", likeFolderName);
			}

			// Only part 0 of each file is listed, so each file appears once. file_part_last_index
			// > -1 leaves out rows whose part count is still unset. Blank patterns become "%",
			// which matches all.
			return executor.find(this.formatSql("SELECT * FROM %s WHERE deleted = 0 AND file_part_index = 0 AND file_part_last_index > -1 AND file_parent_path LIKE :file_parent_path AND file_name LIKE :file_name ORDER BY created_at ASC"), dataRecord);
		} catch (SQLException e) {
			// The connection is not closed here; only the executor is, so releasing the connection
			// depends on what executor.close() does.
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

	public void listAll(String likeFileName, CacheArray rows) throws IOException {
		this.listAll(this.getPath(), likeFileName, rows);
	}

	public void listAll(CacheArray rows) throws IOException {
		this.listAll(this.getPath(), "%", rows);
	}

	public void listAll(String likeFolderName, String likeFileName, CacheArray rows) throws IOException {
		CacheDriverExecutor executor = null;
		Connection conn = null;
		try {
			conn = dataSourceReader.getConnection();
			conn.setAutoCommit(true);
			executor = new CacheDriverExecutor(conn);
			Map<String, Object> dataRecord = new HashMap<>();
			if (CommonTools.isBlank(likeFileName)) {
				dataRecord.put("file_name", "%");
			} else {
				dataRecord.put("file_name", likeFileName);
			}

			if (CommonTools.isBlank(likeFolderName)) {
				dataRecord.put("file_parent_path", "%");
			} else {
				dataRecord.put("file_parent_path", likeFolderName);
			}
			executor.find(this.formatSql("SELECT * FROM %s WHERE deleted = 0 AND file_part_index = 0 AND file_part_last_index > -1 AND file_parent_path LIKE :file_parent_path AND file_name LIKE :file_name ORDER BY created_at ASC"), dataRecord, rows);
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

	protected void listAllForDelete(String likeFolderName, String likeFileName, CacheArray rows) throws IOException {
		CacheDriverExecutor executor = null;
		Connection conn = null;
		try {
			long deleteCutoffTimeMs = 0l;
			if (DELETE_CUTOFF_TIME != null) {
				deleteCutoffTimeMs = DELETE_CUTOFF_TIME.getTime();
			}

			Timestamp currentTime = new Clock().getSqlTimestamp();

			conn = dataSourceReader.getConnection();
			conn.setAutoCommit(true);
			executor = new CacheDriverExecutor(conn);
			Map<String, Object> dataRecord = new HashMap<>();
			if (CommonTools.isBlank(likeFileName)) {
				dataRecord.put("file_name", "%");
			} else {
				dataRecord.put("file_name", likeFileName);
			}

			if (CommonTools.isBlank(likeFolderName)) {
				dataRecord.put("file_parent_path", "%");
			} else {
				dataRecord.put("file_parent_path", likeFolderName);
			}

			// Host names are stored in a ';'-separated list with surrounding semicolons. The
			// pattern "%;host;%" excludes rows this host already handled and does not match a host
			// whose name only contains this one.
			dataRecord.put("deleted_on_hostnames", "%;" + CommonTools.getHostname() + ";%");
			// With no DELETE_CUTOFF_TIME the window starts at epoch 0, so every modify time up to
			// now qualifies.
			dataRecord.put("begin_time", new Timestamp(deleteCutoffTimeMs));
			dataRecord.put("end_time", currentTime);
			// Only rows created at least BEFORE_THE_QUEUE_TIME ago (60000 ms by default) are
			// picked, which keeps rows from being queued straight after they are created.
			dataRecord.put("created_at", new Timestamp(currentTime.getTime() - BEFORE_THE_QUEUE_TIME));

			// At most MAX_QUEUE_SIZE rows, starting at offset 0, are fetched per pass. Rows
			// handled by this host drop out through the hostname filter, so the next pass reaches
			// further rows.
			executor.find(0, MAX_QUEUE_SIZE, this.formatSql("SELECT * FROM %s WHERE file_part_index = 0 AND file_part_last_index > -1 AND file_parent_path LIKE :file_parent_path AND file_name LIKE :file_name AND file_deleted = 1 AND deleted = 0 AND file_modify_time >= :begin_time AND file_modify_time <= :end_time AND created_at <= :created_at AND deleted_on_hostnames NOT LIKE :deleted_on_hostnames ORDER BY file_type,deleted_at ASC"), dataRecord, rows);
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

	protected void listAllForSync(String likeFolderName, String likeFileName, CacheArray rows) throws IOException {
		CacheDriverExecutor executor = null;
		Connection conn = null;
		try {
			long deleteCutoffTimeMs = 0l;
			if (SYNC_CUTOFF_TIME != null) {
				deleteCutoffTimeMs = SYNC_CUTOFF_TIME.getTime();
			}

			Timestamp currentTime = new Clock().getSqlTimestamp();

			conn = dataSourceReader.getConnection();
			conn.setAutoCommit(true);
			executor = new CacheDriverExecutor(conn);
			Map<String, Object> dataRecord = new HashMap<>();
			if (CommonTools.isBlank(likeFileName)) {
				dataRecord.put("file_name", "%");
			} else {
				dataRecord.put("file_name", likeFileName);
			}

			if (CommonTools.isBlank(likeFolderName)) {
				dataRecord.put("file_parent_path", "%");
			} else {
				dataRecord.put("file_parent_path", likeFolderName);
			}

			dataRecord.put("synced_on_hostnames", "%;" + CommonTools.getHostname() + ";%");
			// The variable name says delete, but the value comes from SYNC_CUTOFF_TIME; a null
			// value means no lower bound (epoch 0).
			dataRecord.put("begin_time", new Timestamp(deleteCutoffTimeMs));
			dataRecord.put("end_time", currentTime);
			dataRecord.put("created_at", new Timestamp(currentTime.getTime() - BEFORE_THE_QUEUE_TIME));
			executor.find(0, MAX_QUEUE_SIZE, this.formatSql("SELECT * FROM %s WHERE file_part_index = 0 AND file_part_last_index > -1 AND file_parent_path LIKE :file_parent_path AND file_name LIKE :file_name AND deleted = 0 AND file_deleted = 0 AND file_modify_time >= :begin_time AND file_modify_time <= :end_time AND created_at <= :created_at AND synced_on_hostnames NOT LIKE :synced_on_hostnames ORDER BY created_at ASC"), dataRecord, rows);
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

	public void setModifyUserId(String modifyUserId) {
		this.modifyUserId = modifyUserId;
	}

	private String getDefaultModifyUserId() {
		if (CommonTools.isBlank(modifyUserId)) {
			// A per-instance id takes precedence; the static default applies only when none, or a
			// blank one, was set.
			return DEFAULE_MODIFY_USER_ID;
		} else {
			return modifyUserId;
		}
	}

	@Override
	public void setModifyTime(Timestamp modifyTime) throws IOException {
		this.modifyTime = modifyTime;
	}

	@Override
	public Timestamp getModifyTime() throws IOException {
		Map<String, Object> record = getFirstFilePart();
		if (record != null) {
			return (Timestamp) record.get("file_modify_time");
		} else {
			return null;
		}
	}

	public boolean isTimeout() throws IOException {
		return this.isTimeout(LOGIC_TIMEOUT_MS);
	}

	protected String fileId = null;

	@Override
	public void copyTo(String toPath) throws IOException {
		log.debug("CopyTo: {} -> {}", this.getPath(), toPath);
		// A missing source is only logged; the method goes on, and the type checks below decide
		// what gets copied.
		if (!this.exists()) {
			log.mark(String.format("The remote file '%s' does not exist.", this.getPath()));
		}
		RemoteFile destRf = new RemoteFile(toPath);
		Timestamp originModifyTime = this.getModifyTime();
		destRf.setModifyUserId(this.modifyUserId);
		destRf.setModifyTime(originModifyTime);

		if (this.isLink()) {
			if (destRf.exists(true))
				destRf.forceDeleteLink(false);
			destRf.createLink(this.readLink());
		}

		if (this.isFile()) {
			RemoteFile _destRf = destRf;
			if (_destRf.exists(true))
				_destRf.forceDeleteFile(false);
			this.merge(new FilePart() {
				@Override
				protected void process(int partIndex, byte[] data) {
					try {
						// Part 0 is written without append, so it replaces any old content; every
						// later part appends. A failed part is only logged and copying goes on.
						_destRf.write(RemoteFile.this.decrypt(data), partIndex > 0);
					} catch (Exception e) {
						RemoteFile.this.log.error(e.getMessage(), e);
					}
				}

				@Override
				protected void completed(int lastPartIndex, Timestamp modifyTime, long fileSize) {
					try {
						// A last part index of -1 means the source had no data parts, so the
						// destination is created as an empty file instead of being completed.
						if (lastPartIndex == -1) {
							if (_destRf.exists(true))
								_destRf.forceDeleteFile(false);
							_destRf.setModifyTime(originModifyTime);
							_destRf.createEmptyFile();
						} else {
							_destRf.setModifyTime(originModifyTime);
							_destRf.complete();
						}
					} catch (IOException e) {
						RemoteFile.this.log.error(e.getMessage(), e);
					}
				}

				@Override
				protected void ended(int lastPartIndex, long fileSize) {
				}
			});
		}

		if (this.isDir()) {
			List<Map<String, Object>> copyList;
			copyList = this.list(this.getPath(), "%");
			int size = copyList.size();
			if (size > 0) {
				if (!destRf.exists(true)) {
					destRf.mkdirs();
				}
			}

			String copyRootPath = this.getPath();
			// The pattern "path/%" covers every nested level, so the loop visits all descendants.
			// Directories are created directly, and files recurse through copyTo.
			copyList = this.list(this.parsePath(this.getPath() + "/%"), "%");
			if (copyList.size() > 0) {
				if (!destRf.exists(true)) {
					destRf.mkdirs();
				}
			}
			for (Map<String, Object> item : copyList) {
				String itemParentPath = (String) item.get("file_parent_path");
				// The regex replacement removes "root/" from the parent path. For a direct child,
				// whose parent is exactly the root with no trailing slash, nothing is replaced.
				String destParentPath = itemParentPath.replaceFirst(copyRootPath + "/", toPath);
				RemoteFile sourceRf = new RemoteFile(String.format("%s/%s", item.get("file_parent_path"), item.get("file_name")));
				String destRfPath = new File(String.format("%s/%s", destParentPath, item.get("file_name"))).getAbsolutePath();

				if (sourceRf.isDir()) {
					RemoteFile tmpRf = new RemoteFile(destRfPath + "/");
					tmpRf.setModifyTime(sourceRf.getModifyTime());
					if (!tmpRf.exists(true)) {
						tmpRf.mkdirs();
					}
				} else {
					sourceRf.copyTo(destRfPath);
				}
			}
		}
	}

	@Override
	public void moveTo(String toPath) throws IOException {
		log.debug("MoveTo: {} -> {}", this.getPath(), toPath);
		RemoteFile destRf = new RemoteFile(toPath);
		this.copyTo(toPath);

		boolean exists = this.exists(true);
		// The source is deleted only once the destination exists and reports completed, so a
		// failed or partial copy leaves the source in place.
		if (exists && destRf.exists(true) && destRf.isCompleted()) {
			this.forceDeleteAll(true);
		}
	}

	private void startFullAsyncThreadForDelete(boolean subFolders, final long timerMs, final String replaceTo, final Runnable completedCallback) {
		final RemoteFile the = this;
		try {
			if (this.syncRoot == null) {
				File replaceToFile = new File(replaceTo);
				if (replaceToFile.getParent() == null) {
					throw new IOException("Cannot execute delete task.");
				}
				String replaceToParent = this.replacePath(replaceToFile.getParent());
				syncRoot = new File(String.format("%s/%s", replaceToParent, replaceToFile.getName()));
			}
			CacheArray rows = new CacheArray();
			CacheArrayFilter filter = new CacheArrayFilter(Long.valueOf(CACHE_ARRAY_FILTER_TIMER)) {
				public void execute(Integer index, Object o) {
					@SuppressWarnings("unchecked")
					Map<String, Object> item = (Map<String, Object>) o;
					String fileName = (String) item.get("file_name");
					String fullPath = String.format("%s/%s", item.get("file_parent_path"), fileName);
					Thread.currentThread().setName(String.format("RemoteFile-startFullAsyncThreadForDelete-%s", fileName));
					RemoteFile rf = new RemoteFile(fullPath);
					if (BaseFile.isDebug(rf))
						RemoteFile.debugLog("CheckUsage", rf, this);
					if (BaseFile.memoryUsage() < MAX_MEMORY_USAGE) {
						// The row's file_id is carried onto the new RemoteFile, so later work on
						// it can refer to this exact record.
						rf.fileId = (String) item.get("file_id");
						String toDf = rf.getPath();
						if (!CommonTools.isBlank(replaceTo)) {
							if (subFolders) {
								toDf = fullPath.replaceFirst(RemoteFile.this.getPath() + "/", replaceTo + "/");
							} else {
								toDf = fullPath.replaceFirst(RemoteFile.this.getPath(), replaceTo + "/");
							}
						}
						DiskFile df = new DiskFile(toDf);
						DiskFile.copyAttrs(df, false, the.syncRoot);
						RemoteFile.this.executeSyncRunnable(this, item, df, rf);
					} else {
						RemoteFile.this.log.warn("Over max memory usage 'MAX_MEMORY_USAGE={}'.", MAX_MEMORY_USAGE);
					}
				}

				@Override
				public void terminated() {
					RemoteFile.this.log.warn("Terminated: {}-{}", Thread.currentThread().getName(), Thread.currentThread().getId());
				}

				public void completed(Integer size) {
					Thread.currentThread().setName(String.format("RemoteFile-startFullAsyncThreadForDelete-completed-%s", the.origin.getName()));
					if (BaseFile.isStopSync()) {
						LoggerFactory.getLogger(RemoteFile.class).mark("Stoped start delete task thread.");
					}
					if (timerMs <= 0) {
						LoggerFactory.getLogger(RemoteFile.class).mark("Completed start delete task thread.");
					}

					// Same re-arm rule as the sync pass: sleep, then alternate subFolders unless
					// stopping was requested in the meantime.
					if (!BaseFile.isStopSync() && timerMs > 0) {
						try {
							Thread.sleep(timerMs);
							if (!BaseFile.isStopSync()) {
								RemoteFile.this.startFullAsyncThreadForDelete(!subFolders, timerMs, replaceTo, completedCallback);
							}
						} catch (Exception e) {
							RemoteFile.this.log.error(e.getMessage(), e);
						}
					}
					if (completedCallback != null) {
						completedCallback.run();
					}
				}
			};
			rows.filter(filter);
			listAllForDelete(this.getPath() + (subFolders ? "/%" : ""), "%", rows);

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			if (timerMs > 0) {
				try {
					Thread.sleep(timerMs);
					startFullAsyncThreadForDelete(subFolders, timerMs, replaceTo, completedCallback);
				} catch (InterruptedException ee) {
					log.error(ee.getMessage(), ee);
				}
			}
		}
	}

	private void startFullAsyncThread(boolean subFolders, final long timerMs, final String replaceTo, final Runnable completedCallback) {
		final RemoteFile the = this;
		try {
			// syncRoot is resolved once from replaceTo and reused on later passes. A replaceTo
			// with no parent, such as a bare name, makes the pass fail and retry.
			if (this.syncRoot == null) {
				File replaceToFile = new File(replaceTo);
				if (replaceToFile.getParent() == null) {
					throw new IOException("Cannot sync the root path.");
				}
				String replaceToParent = this.replacePath(replaceToFile.getParent());
				syncRoot = new File(String.format("%s/%s", replaceToParent, replaceToFile.getName()));
			}
			CacheArray rows = new CacheArray();
			CacheArrayFilter filter = new CacheArrayFilter(Long.valueOf(CACHE_ARRAY_FILTER_TIMER)) {
				public void execute(Integer index, Object o) {
					@SuppressWarnings("unchecked")
					Map<String, Object> item = (Map<String, Object>) o;
					String fileName = (String) item.get("file_name");
					Thread.currentThread().setName(String.format("RemoteFile-startFullAsyncThread-%s", fileName));
					String fullPath = String.format("%s/%s", item.get("file_parent_path"), fileName);
					RemoteFile rf = new RemoteFile(fullPath);
					if (BaseFile.isDebug(the))
						RemoteFile.debugLog("CheckUsage", the, this);
					// Rows are skipped, not queued, while memory usage is at or above
					// MAX_MEMORY_USAGE (0.8 means 80%); they remain unsynced for this host and
					// come back in a later pass.
					if (BaseFile.memoryUsage() < MAX_MEMORY_USAGE) {
						String toDf = rf.getPath();
						if (!CommonTools.isBlank(replaceTo)) {
							// Mapping example: with getPath() "/a", replaceTo "/b" and fullPath
							// "/a/x/y", the subfolder case yields "/b/x/y". The first argument of
							// replaceFirst is a regex, so special characters in the path change
							// the match.
							if (subFolders) {
								toDf = fullPath.replaceFirst(RemoteFile.this.getPath() + "/", replaceTo + "/");
							} else {
								toDf = fullPath.replaceFirst(RemoteFile.this.getPath(), replaceTo + "/");
							}
						}
						DiskFile df = new DiskFile(toDf);
						DiskFile.copyAttrs(df, false, the.syncRoot);
						RemoteFile.this.executeSyncRunnable(this, item, df, rf);
					} else {
						RemoteFile.this.log.warn("Over max memory usage 'MAX_MEMORY_USAGE={}'.", MAX_MEMORY_USAGE);
					}
				}

				@Override
				public void terminated() {
					RemoteFile.this.log.warn("Terminated: {}-{}", Thread.currentThread().getName(), Thread.currentThread().getId());
				}

				public void completed(Integer size) {
					Thread.currentThread().setName(String.format("RemoteFile-startFullAsyncThread-completed-%s", the.origin.getName()));
					if (BaseFile.isStopSync()) {
						LoggerFactory.getLogger(RemoteFile.class).mark("Stoped start full async thread.");
					}
					if (timerMs <= 0) {
						LoggerFactory.getLogger(RemoteFile.class).mark("Completed start full async thread.");
					}

					// Each completed batch sleeps timerMs and then starts the next pass with
					// subFolders flipped, so passes alternate between direct children and nested
					// entries (path + "/%"). With timerMs <= 0 only one pass runs.
					if (!BaseFile.isStopSync() && timerMs > 0) {
						try {
							Thread.sleep(timerMs);
							if (!BaseFile.isStopSync()) {
								RemoteFile.this.startFullAsyncThread(!subFolders, timerMs, replaceTo, completedCallback);
							}
						} catch (Exception e) {
							RemoteFile.this.log.error(e.getMessage(), e);
						}
					}
					// The callback runs after every pass, including after the sleep and re-arm, so
					// with a positive timer it fires repeatedly rather than once.
					if (completedCallback != null) {
						completedCallback.run();
					}
				}
			};
			rows.filter(filter);
			listAllForSync(this.getPath() + (subFolders ? "/%" : ""), "%", rows);

		} catch (Exception e) {
			// Any failure while listing or preparing the pass is retried after timerMs with the
			// same subFolders value; with timerMs <= 0 the error is only logged and the loop ends.
			log.error(e.getMessage(), e);
			if (timerMs > 0) {
				try {
					Thread.sleep(timerMs);
					startFullAsyncThread(subFolders, timerMs, replaceTo, completedCallback);
				} catch (InterruptedException ee) {
					log.error(ee.getMessage(), ee);
				}
			}
		}
	}

	public void startFullAsync(final long timerMs) throws IOException {
		startFullAsync(timerMs, this.getPath() + "/", null);
	}

	public void startFullAsync(final long timerMs, Runnable completedCallback) throws IOException {
		startFullAsync(timerMs, this.getPath() + "/", completedCallback);
	}

	public void startFullAsync(final long timerMs, final String replaceTo) throws IOException {
		startFullAsync(timerMs, replaceTo, null);
	}

	public void startFullAsync(final long timerMs, final String replaceTo, final Runnable completedCallback) throws IOException {
		// Clearing the flag here lets a new start resume passes that an earlier stop ended; the
		// completed callbacks check it before sleeping and again before re-arming.
		stopSync = false;
		final RemoteFile the = this;
		Clock clock = new Clock();
		// The created Timestamp is discarded; this line has no effect on the sync or delete passes
		// started below.
		new Timestamp(clock.getTime() - timerMs);

		// Sync and delete passes run on separate single-thread executors, so a slow copy queue
		// never holds back delete processing and the two re-arm independently.
		Executors.newFixedThreadPool(1).execute(new Runnable() {
			public void run() {
				RemoteFile.this.startFullAsyncThread(false, timerMs, replaceTo, completedCallback);
			}
		});
		
		Executors.newFixedThreadPool(1).execute(new Runnable() {
			public void run() {
				RemoteFile.this.startFullAsyncThreadForDelete(false, timerMs, replaceTo, completedCallback);
			}
		});
	}

	public DriverDataSource getDataSourceReader() {
		return dataSourceReader;
	}

	public DriverDataSource getDataSourceWriter() {
		return dataSourceWriter;
	}

}
