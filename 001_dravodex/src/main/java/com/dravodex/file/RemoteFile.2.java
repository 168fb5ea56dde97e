package com.dravodex.file;

import com.dravodex.cache.Cache;
import com.dravodex.cache.CacheArray;
import com.dravodex.cache.CacheArrayFilter;
import com.dravodex.datasource.CacheDriverExecutor;
import com.dravodex.datasource.Clock;
import com.dravodex.datasource.DriverDataSource;
import com.dravodex.log.Logger;
import com.dravodex.log.LoggerFactory;
import com.dravodex.tool.CommonTools;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A file stored as rows in a database table: each row is one part of the file, keyed by file_id
 * and file_part_index, and part 0 carries the file's metadata. A file_part_last_index of -1 marks
 * an upload that has not completed.
 */
public class RemoteFile extends BaseFile implements RemoteFileSQL {

	/**
	 * Seconds a cached first-part or completed-part lookup stays valid; lookups that find nothing
	 * are not cached.
	 */
	public static Integer CACHE_SECONDS = 5;

	private DriverDataSource dataSourceReader = null;
	private Integer filePartSize = null;

	private Timestamp modifyTime = null;

	protected String fileId = null;
	protected Integer dataMappingTable = null;

	protected DriverDataSource dataMappingDataSourceReader = null;

	/**
	 * Number of file parts collected before one batched write in copyFrom.
	 */
	public static Integer BATCH_SIZE = 10;

	private Logger log = null;

	/**
	 * Returns the newest completed, undeleted first part for this path, or null; a found row is
	 * cached for CACHE_SECONDS, so a change may stay unseen for that long.
	 */
	public Map<String, Object> getCompletedRecord() throws IOException {
		String sql = formatSql("SELECT * FROM %s WHERE deleted = 0 AND file_deleted = 0 AND file_part_last_index > -1 AND file_part_index = 0 AND file_parent_path = :file_parent_path AND file_name = :file_name ORDER BY updated_at DESC");
		Map<String, Object> dataRecord = new HashMap<String, Object>();
		dataRecord.put("file_name", origin.getName());
		dataRecord.put("file_parent_path", getParent());

		// The key holds both the SQL text and the parameters, so each table and path pair gets its
		// own cache entry.
		String cacheKey = String.format("first-%s-%s", sql, dataRecord);
		Map<String, Object> record = (Map) Cache.get(cacheKey);

		if (record == null) {
			CacheDriverExecutor executor = null;
			Connection conn = null;
			try {
				conn = dataSourceReader.getConnection();
				conn.setAutoCommit(true);

				executor = new CacheDriverExecutor(conn);
				record = executor.first(sql, dataRecord);
				if (record != null) {
					Cache.set(cacheKey, record, CACHE_SECONDS);
				}
			} catch (SQLException e) {
				throw new IOException(e.getMessage(), e);
			} finally {
				try {
					if (executor != null) {
						executor.close();
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		}

		return record;
	}

	public Map<String, Object> getRecordById(Object id) throws IOException {
		String sql = formatSql("SELECT * FROM %s WHERE id = :id");
		Map<String, Object> dataRecord = new HashMap<String, Object>();
		dataRecord.put("id", id);

		Map<String, Object> record = null;

		if (record == null) {
			CacheDriverExecutor executor = null;
			Connection conn = null;
			try {
				conn = dataSourceReader.getConnection();
				conn.setAutoCommit(true);

				executor = new CacheDriverExecutor(conn);
				record = executor.first(sql, dataRecord);
			} catch (SQLException e) {
				throw new IOException(e.getMessage(), e);
			} finally {
				try {
					if (executor != null) {
						executor.close();
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		}

		return record;
	}

	public Map<String, Object> getRecordByFileId(Object fileId) throws IOException {
		String sql = formatSql("SELECT * FROM %s WHERE file_id = :file_id AND file_part_index = 0");
		Map<String, Object> dataRecord = new HashMap<String, Object>();
		dataRecord.put("file_id", fileId);

		Map<String, Object> record = null;

		if (record == null) {
			CacheDriverExecutor executor = null;
			Connection conn = null;
			try {
				conn = dataSourceReader.getConnection();
				conn.setAutoCommit(true);

				executor = new CacheDriverExecutor(conn);
				record = executor.first(sql, dataRecord);
			} catch (SQLException e) {
				throw new IOException(e.getMessage(), e);
			} finally {
				try {
					if (executor != null) {
						executor.close();
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		}

		return record;
	}

	/**
	 * Unlike getCompletedRecord, this also returns deleted and unfinished first parts, and it
	 * always queries the database.
	 */
	public Map<String, Object> getLastUpdateRecord() throws IOException {
		String sql = formatSql("SELECT * FROM %s WHERE file_part_index = 0 AND file_parent_path = :file_parent_path AND file_name = :file_name ORDER BY updated_at DESC");
		Map<String, Object> dataRecord = new HashMap<String, Object>();
		dataRecord.put("file_name", origin.getName());
		dataRecord.put("file_parent_path", getParent());

		Map<String, Object> record = null;
		CacheDriverExecutor executor = null;
		Connection conn = null;
		try {
			conn = dataSourceReader.getConnection();
			conn.setAutoCommit(true);

			executor = new CacheDriverExecutor(conn);
			record = executor.first(sql, dataRecord);

			return record;
		} catch (SQLException e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			try {
				if (executor != null) {
					executor.close();
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Returns the creation time of the oldest completed first part in this folder or any folder
	 * below it, skipping rows whose deleted_on_hostnames list contains this host; null when there
	 * is none.
	 */
	protected Timestamp getFirstCreatedAt() throws IOException {
		String sql = formatSql(
				"SELECT * FROM %s WHERE deleted = 0 AND file_part_index = 0 AND file_part_last_index > -1 AND (file_parent_path = :file_parent_path OR (file_parent_path LIKE :like_file_parent_path)) AND deleted_on_hostnames NOT LIKE :deleted_on_hostnames ORDER BY created_at ASC");
		Map<String, Object> dataRecord = new HashMap<String, Object>();
		dataRecord.put("file_parent_path", getPath());
		dataRecord.put("like_file_parent_path", parsePath(getPath() + "/%"));
		// Host names are stored wrapped in semicolons, so this pattern matches whole names only;
		// for example "%;h1;%" will not match ";h10;".
		dataRecord.put("deleted_on_hostnames", "%;" + CommonTools.getHostname() + ";%");

		CacheDriverExecutor executor = null;
		Connection conn = null;
		try {
			conn = dataSourceReader.getConnection();
			conn.setAutoCommit(true);

			executor = new CacheDriverExecutor(conn);
			Map<String, Object> record = executor.first(sql, dataRecord);

			return record == null ? null : (Timestamp) record.get("created_at");
		} catch (SQLException e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			try {
				if (executor != null) {
					executor.close();
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Returns the highest file_part_data_table among completed first parts in this folder and all
	 * folders below it, or 0 when there are none.
	 */
	protected Integer getMaxFilePartDataTable() throws IOException {
		String sql = formatSql(
				"SELECT * FROM %s WHERE deleted = 0 AND file_part_index = 0 AND file_part_last_index > -1 AND (file_parent_path = :file_parent_path OR (file_parent_path LIKE :like_file_parent_path)) ORDER BY file_part_data_table DESC");
		Map<String, Object> dataRecord = new HashMap<String, Object>();
		dataRecord.put("file_parent_path", getPath());
		dataRecord.put("like_file_parent_path", parsePath(getPath() + "/%"));

		CacheDriverExecutor executor = null;
		Connection conn = null;
		try {
			conn = dataSourceReader.getConnection();
			conn.setAutoCommit(true);

			executor = new CacheDriverExecutor(conn);
			Map<String, Object> record = executor.first(sql, dataRecord);

			// The value is read through its string form so that any numeric column type parses.
			return record == null ? 0 : Integer.parseInt(record.get("file_part_data_table") + "");
		} catch (SQLException e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			try {
				if (executor != null) {
					executor.close();
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	private Map<String, Object> getSelectByPathForCheckExists() throws IOException {
		String sql = formatSql(
				"SELECT * FROM %s WHERE file_part_index = 0 AND file_parent_path = :file_parent_path AND file_name = :file_name ORDER BY created_at DESC");
		Map<String, Object> dataRecord = new HashMap<String, Object>();
		dataRecord.put("file_name", origin.getName());
		dataRecord.put("file_parent_path", getParent());

		Map<String, Object> record = null;
		if (record == null) {
			CacheDriverExecutor executor = null;
			Connection conn = null;
			try {
				conn = dataSourceReader.getConnection();
				conn.setAutoCommit(true);

				executor = new CacheDriverExecutor(conn);
				record = executor.first(sql, dataRecord);

				return record;
			} catch (SQLException e) {
				throw new IOException(e.getMessage(), e);
			} finally {
				try {
					if (executor != null) {
						executor.close();
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		}

		return record;
	}

	/**
	 * Counts the first-part rows for a path, including deleted and unfinished uploads; a COUNT
	 * query always returns exactly one row.
	 */
	private int countAllSubFiles(String fileParentPath, String fileName) throws IOException {
		String sql = formatSql(
				"SELECT COUNT(id) AS as_count FROM %s WHERE file_parent_path = :file_parent_path AND file_name = :file_name AND file_part_index = 0");
		Map<String, Object> dataRecord = new HashMap<String, Object>();
		dataRecord.put("file_name", fileName);
		dataRecord.put("file_parent_path", fileParentPath);

		Map<String, Object> record = null;
		if (record == null) {
			CacheDriverExecutor executor = null;
			Connection conn = null;
			try {
				conn = dataSourceReader.getConnection();
				conn.setAutoCommit(true);

				executor = new CacheDriverExecutor(conn);
				record = executor.first(sql, dataRecord);

				return Integer.parseInt(record.get("as_count") + "");
			} catch (SQLException e) {
				throw new IOException(e.getMessage(), e);
			} finally {
				try {
					if (executor != null) {
						executor.close();
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		}

		return -1;
	}

	private Map<String, Object> getFirstFilePart() throws IOException {
		String sql = formatSql(
				"SELECT * FROM %s WHERE file_parent_path = :file_parent_path AND file_name = :file_name AND file_part_index = 0 AND deleted = 0 AND file_deleted = 0");
		Map<String, Object> dataRecord = new HashMap<String, Object>();
		dataRecord.put("file_name", origin.getName());
		dataRecord.put("file_parent_path", getParent());

		String cacheKey = String.format("first-%s-%s", sql, dataRecord);
		Map<String, Object> record = (Map) Cache.get(cacheKey);

		if (record == null) {
			CacheDriverExecutor executor = null;
			Connection conn = null;
			try {
				conn = dataSourceReader.getConnection();
				conn.setAutoCommit(true);

				executor = new CacheDriverExecutor(conn);
				record = executor.first(sql, dataRecord);
				if (record != null) {
					Cache.set(cacheKey, record, CACHE_SECONDS);
				}
			} catch (SQLException e) {
				throw new IOException(e.getMessage(), e);
			} finally {
				try {
					if (executor != null) {
						executor.close();
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		}

		return record;
	}

	/**
	 * Drops the cached entry before querying, so the caller sees the database state, and then
	 * caches the fresh result for other readers.
	 */
	private Map<String, Object> getFirstFilePartRefresh() throws IOException {
		String sql = formatSql(
				"SELECT * FROM %s WHERE file_parent_path = :file_parent_path AND file_name = :file_name AND file_part_index = 0 AND deleted = 0 AND file_deleted = 0");
		Map<String, Object> dataRecord = new HashMap<String, Object>();
		dataRecord.put("file_name", origin.getName());
		dataRecord.put("file_parent_path", getParent());

		String cacheKey = String.format("first-%s-%s", sql, dataRecord);
		Cache.remove(cacheKey);

		CacheDriverExecutor executor = null;
		Connection conn = null;
		try {
			conn = dataSourceReader.getConnection();
			conn.setAutoCommit(true);

			executor = new CacheDriverExecutor(conn);
			Map<String, Object> record = executor.first(sql, dataRecord);
			if (record != null) {
				Cache.set(cacheKey, record, CACHE_SECONDS);
			}
			return record;
		} catch (SQLException e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			try {
				if (executor != null) {
					executor.close();
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Returns the highest-index part of the current fileId, or null if none has been written.
	 */
	private Map<String, Object> getLastIndexRecord() throws IOException {
		String sql = formatSql(
				"SELECT * FROM %s WHERE file_id = :file_id AND file_parent_path = :file_parent_path AND file_name = :file_name ORDER BY file_part_index DESC");
		Map<String, Object> dataRecord = new HashMap<String, Object>();
		dataRecord.put("file_name", origin.getName());
		dataRecord.put("file_parent_path", getParent());
		dataRecord.put("file_id", fileId);

		Map<String, Object> record = null;
		if (record == null) {
			CacheDriverExecutor executor = null;
			Connection conn = null;
			try {
				conn = dataSourceReader.getConnection();
				conn.setAutoCommit(true);

				executor = new CacheDriverExecutor(conn);
				record = executor.first(sql, dataRecord);
			} catch (SQLException e) {
				throw new IOException(e.getMessage(), e);
			} finally {
				try {
					if (executor != null) {
						executor.close();
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		}

		return record;
	}

	public boolean isTimeout(long timeoutMs) throws IOException {
		CacheDriverExecutor executor = null;
		Connection conn = null;
		try {
			Clock clock = new Clock();

			conn = dataSourceReader.getConnection();
			conn.setAutoCommit(true);

			executor = new CacheDriverExecutor(conn);
			Map<String, Object> dataRecord = new HashMap<String, Object>();
			dataRecord.put("file_name", origin.getName());
			dataRecord.put("file_parent_path", getParent());

			// A completed record means the file finished uploading, so it can never be timed out.
			Map<String, Object> completedRecord = getCompletedRecord();
			if (completedRecord != null) {
				return false;
			}

			Map<String, Object> record = executor.first(
					formatSql(
							"SELECT * FROM %s WHERE deleted = 0 AND file_type = 'F' AND file_part_last_index = -1 AND file_parent_path = :file_parent_path AND file_name = :file_name ORDER BY updated_at DESC"),
					dataRecord);
			if (record == null) {
				return false;
			}

			// Discontinued file detected.
			boolean completed = executor.first(formatSql(
					"SELECT * FROM %s WHERE file_deleted = 0 AND deleted = 0 AND file_part_index = 0 AND file_part_last_index > -1 AND file_id = :file_id"),
					record) != null;

			if (!completed) {
				// The file counts as timed out only when the newest unfinished record was last
				// updated more than timeoutMs before the current clock time.
				boolean timeout = clock.getTime() - ((java.sql.Timestamp) record.get("updated_at")).getTime() > timeoutMs;
				return timeout;
			}

			return false;
		} catch (SQLException e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			try {
				if (executor != null) {
					executor.close();
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Loads the stored data row for one part from its own data table and data source, or returns
	 * null when the part has no table.
	 */
	private Map<String, Object> readPart(Map<String, Object> rfRecord) throws IOException {
		CacheDriverExecutor executor = null;
		Connection conn = null;
		try {
			// calculate file data source.
			RemoteFile.calculateDataMappingDataSourceReader(this, rfRecord);
			// calculateDataMappingDataSourceReader sets dataMappingTable and
			// dataMappingDataSourceReader from the part record; any value of -1 or less means the
			// part has no stored data.
			if (dataMappingTable <= -1) {
				// no data mapping table, the part data does not exist.
				return null;
			}

			new Clock();

			conn = dataMappingDataSourceReader.getConnection();
			conn.setAutoCommit(true);

			executor = new CacheDriverExecutor(conn);
			Map<String, Object> dataRecord = new HashMap<String, Object>();
			dataRecord.put("remote_file_id", rfRecord.get("id"));

			return executor.first(
					formatSqlForFilePartData("SELECT * FROM %s WHERE deleted = 0 AND remote_file_id = :remote_file_id"),
					dataRecord);
		} catch (SQLException e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			try {
				if (executor != null) {
					executor.close();
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Streams every part of the completed file to filePart in ascending part index; nothing is
	 * called when there is no completed record.
	 */
	public void merge(final FilePart filePart) throws IOException {
		if (isLink()) {
			throw new IOException(String.format("The file '%s' is a link.", origin.getAbsolutePath()));
		}
		if (isDir()) {
			throw new IOException(String.format("The file '%s' is a folder.", origin.getAbsolutePath()));
		}

		CacheDriverExecutor executor = null;
		Connection conn = null;
		try {
			new Clock();

			conn = dataSourceReader.getConnection();
			conn.setAutoCommit(true);

			executor = new CacheDriverExecutor(conn);
			Map<String, Object> dataRecord = getCompletedRecord();
			if (dataRecord != null) {
				CacheArray rows = new CacheArray();
				CacheArrayFilter filter = new CacheArrayFilter(CACHE_ARRAY_FILTER_TIMER) {

					long fileSize = 0L;

					Map<String, Object> fp = null;
					Map<String, Object> item = null;

					@Override
					public void execute(Integer index, Object o) {
						try {
							item = (Map<String, Object>) o;

							fp = readPart(item);

							Object fpData = null;

							if (fp == null) {
								// A part with no data mapping table is treated as an empty part,
								// so the merge continues and adds zero to fileSize.
								fpData = new byte[0];
							} else {
								fpData = fp.get("file_part_data");
							}

							Thread.currentThread()
									.setName(String.format("RemoteFile-merge-%s", item.get("file_name")));

							byte[] partData = null;
							if (fpData instanceof byte[]) {
								partData = (byte[]) fpData;
							}

							// A part whose data is not a byte array leaves partData null, so this
							// throws; the catch below then sets terminated and the merge stops.
							fileSize += partData.length;
							filePart.process(index, partData);
						} catch (Exception e) {
							log.error(e.getMessage(), e);
							this.terminated = true;
						}
					}

					@Override
					public void completed(Integer size) {
						try {
							if (item != null) {
								Thread.currentThread().setName(
										String.format("RemoteFile-merge-completed-%s", item.get("file_name")));
							}
							// The size reported is the sum of the bytes actually read, not a
							// stored value.
							filePart.completed(size, new Clock().getSqlTimestamp(), fileSize);
						} catch (IOException e) {
							log.error(e.getMessage(), e);
						}
					}

					@Override
					public void terminated() {
						if (item != null) {
							Thread.currentThread().setName(
									String.format("RemoteFile-merge-trminated-%s", item.get("file_name")));
							log.error("Merge terminated: {}/{}", item.get("file_parent_path"), item.get("file_name"));
						}
					}

				};
				rows.filter(filter);

				// The completed record is reused as the parameter map, so only parts of that exact
				// upload are read, in part order.
				executor.find(formatSql(
						"SELECT * FROM %s WHERE deleted = 0 AND file_id = :file_id AND file_type = 'F' ORDER BY file_part_index ASC"),
						dataRecord, rows);
			}
		} catch (SQLException e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			try {
				if (executor != null) {
					executor.close();
				}
			} catch (Exception e) {
				// Unlike the other methods, a failure to close here is rethrown instead of only
				// being logged.
				throw new IOException(e.getMessage(), e);
			}
		}
	}

	/**
	 * Copies a link, folder or file from disk to remote storage; with copyStructureOnly only the
	 * size is recorded and no part data is written.
	 */
	protected void copyFrom(boolean copyStructureOnly, final DiskFile diskFile) throws IOException {
		final RemoteFile remoteFile = this;
		if (diskFile.isLink()) {
			remoteFile.setModifyTime(diskFile.getModifyTimeForClock());
			remoteFile.createLink(diskFile.readLink());
		}

		if (diskFile.isDir()) {
			remoteFile.setModifyTime(diskFile.getModifyTimeForClock());
			remoteFile.mkdirs();
		}

		if (diskFile.isFile()) {
			remoteFile.setModifyTime(diskFile.getModifyTimeForClock());

			if (copyStructureOnly) {
				remoteFile.createStructureFile(diskFile.size());

				diskFile.removeLogicAccess();
				DiskFile.removeQueuePathMapping(diskFile.getPath());
			} else {
				diskFile.split(filePartSize, new FilePart() {
					final List<byte[]> partDataList = new ArrayList<byte[]>();
					int currentFilePartStartIndex = 0;

					@Override
					protected void process(int partIndex, byte[] data) throws IOException {
						try {
							// The lock and existence checks run only on the first part, so a file
							// that already exists remotely is rejected before any part is written.
							if (partIndex == 0) {
								if (diskFile.syncRoot != null) {
									if (diskFile.isLogicModify()) {
										// the file object has locked by another thread, cancel current operation.
										throw new IOException(String.format(
												"The file '%s' is already logic locked by another thread.",
												diskFile.getPath()));
									}
								}

								// the first file part.
								if (remoteFile.exists(true)) {
									throw new IOException(
											String.format("The remote file '%s' already exist.", remoteFile.getPath()));
								}

								if (BaseFile.isDebug(remoteFile)) {
									LoggerFactory.getLogger(RemoteFile.class).mark("CreateRemoteFile - {}",
											remoteFile.getPath());
								}
							}

							partDataList.add(data);
							// Parts are sent to the remote store in groups of BATCH_SIZE; with
							// BATCH_SIZE 10, parts 0 to 9 go with start index 0, parts 10 to 19
							// with start index 10.
							if (partDataList.size() >= BATCH_SIZE) {
								diskFile.logicAccess();
								if (!remoteFile.writeToBatch(currentFilePartStartIndex, partDataList)) {
									throw new IOException(
											String.format("The remote file '%s' write failed.", remoteFile.getPath()));
								}
								partDataList.clear();

								// The start index moves by exactly BATCH_SIZE because a batch is
								// only flushed once it holds BATCH_SIZE parts; the partial
								// remainder is written in completed.
								currentFilePartStartIndex += BATCH_SIZE;
							}
						} catch (Exception e) {
							throw new IOException(e.getMessage(), e);
						}
					}

					@Override
					protected void completed(int lastPartIndex, Timestamp modifyTime, long fileSize)
							throws IOException {
						try {
							if (diskFile.syncRoot != null) {
								if (diskFile.isLogicModify()) {
									// the file object has locked by another thread, cancel current operation.
									throw new IOException(String.format(
											"The file '%s' is already logic locked by another thread.",
											diskFile.getPath()));
								}
							}

							// A last part index of -1 means split produced no parts; any existing
							// remote record is deleted first so createEmptyFile does not meet an
							// existing entry.
							if (lastPartIndex == -1) {
								// file does not contain content, create an empty file.
								if (remoteFile.exists(true)) {
									remoteFile.forceDeleteFile(false);
								}

								remoteFile.setModifyTime(modifyTime);
								remoteFile.createEmptyFile();
							} else {
								remoteFile.setModifyTime(modifyTime);

								// the end file part.
								if (partDataList.size() > 0) {
									if (!remoteFile.writeToBatch(currentFilePartStartIndex, partDataList)) {
										throw new IOException(String.format("The remote file '%s' write failed.",
												remoteFile.getPath()));
									}
									partDataList.clear();
								}

								// mark has completed.
								remoteFile.complete(lastPartIndex, fileSize);
							}

							if (BaseFile.isDebug(remoteFile)) {
								LoggerFactory.getLogger(RemoteFile.class).mark("CompletedRemoteFile - {}",
										remoteFile.getPath());
							}

							DiskFile.removeQueuePathMapping(diskFile.getPath());
						} catch (Exception e) {
							throw new IOException(e.getMessage(), e);
						}
					}

					@Override
					protected void ended(int lastPartIndex, long fileSize) {
					}
				});
			}
		}
	}
}
