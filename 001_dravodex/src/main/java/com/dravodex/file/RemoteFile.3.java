package com.dravodex.file;

import com.dravodex.datasource.CacheDriverExecutor;
import com.dravodex.datasource.Clock;
import com.dravodex.datasource.DriverDataSource;
import com.dravodex.log.Logger;
import com.dravodex.tool.CommonTools;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

/**
 * A file whose records are kept in a database table: record writes, sync and delete
 * bookkeeping, and the existence checks.
 */
public class RemoteFile extends BaseFile implements RemoteFileSQL {	
	private DriverDataSource dataSourceWriter = null;
	private Boolean identityCardEnable = false;
	private String identityCardName = null;
	private String identityCardPrefix = null;
	private Integer identityCardSuffix = 0;
	private Timestamp modifyTime = null;
	protected String fileId = null;
	protected Integer dataMappingTable = null;
	private Logger log = null;
	
	private boolean createEmptyFile() throws IOException {
		boolean allowed = beforeWrite();
		if (!allowed)
			return false;
		
		Clock clock = new Clock();
		Timestamp currentTime = clock.getSqlTimestamp();
		
		CacheDriverExecutor executor = null;
		Connection conn = null;
		
		try {
			// Must run before getConnection, since it picks the writer data source and mapping
			// table used for this record.
			calculateDataMappingDataSourceWriter(this);
			
			conn = dataSourceWriter.getConnection();
			// Autocommit is on, so each statement stands alone; a failure after the insert leaves
			// that row committed.
			conn.setAutoCommit(true);
			
			executor = new CacheDriverExecutor(conn);
			
			Map<String, Object> dataRecord = new HashMap<String, Object>();
			dataRecord.put("id", generateId(identityCardEnable, identityCardName, identityCardPrefix, identityCardSuffix));
			dataRecord.put("file_name", origin.getName());
			dataRecord.put("file_parent_path", this.getParent());
			dataRecord.put("file_type", "F");
			dataRecord.put("file_part_index", 0);
			dataRecord.put("file_part_size", 0);
			// A new empty file has no part data, so the data source is recorded as "NONE" and all
			// sizes and indexes are 0.
			dataRecord.put("file_part_data_ds", "NONE");
			dataRecord.put("file_part_data_table", dataMappingTable);
			dataRecord.put("file_part_last_index", 0);
			dataRecord.put("file_size", 0);
			// A preset modifyTime is kept so the stored time can match the source; otherwise the
			// insert time is used.
			dataRecord.put("file_modify_time", (modifyTime == null) ? currentTime : modifyTime);
			dataRecord.put("file_deleted", 0);
			dataRecord.put("created_user_id", getDefaultModifyUserId());
			dataRecord.put("updated_user_id", getDefaultModifyUserId());
			dataRecord.put("created_at", currentTime);
			dataRecord.put("updated_at", currentTime);
			dataRecord.put("file_id", fileId);
			dataRecord.put("source_hostname", CommonTools.getHostname());
			// The creating host counts as already synced, so the list starts as ";host;".
			dataRecord.put("synced_on_hostnames", String.format(";%s;", CommonTools.getHostname()));
			// A lone ";" is the empty form of the delimited host list, ready for ";host;" matching
			// and "host;" appends.
			dataRecord.put("deleted_on_hostnames", ";");
			
			executor.execute(formatSql("INSERT INTO %s (id,source_hostname,synced_on_hostnames,deleted_on_hostnames,file_id,file_name,file_parent_path,file_type,file_part_index,file_part_size,file_part_data_ds,file_part_data_table,file_part_last_index,file_size,file_modify_time,file_deleted,created_user_id,updated_user_id,deleted_user_id,created_at,updated_at,deleted_at,deleted) VALUES (:id,:source_hostname,:synced_on_hostnames,:deleted_on_hostnames,:file_id,:file_name,:file_parent_path,:file_type,:file_part_index,:file_part_size,:file_part_data_ds,:file_part_data_table,:file_part_last_index,:file_size,:file_modify_time,:file_deleted,:created_user_id,:updated_user_id,NULL,:created_at,:updated_at,NULL,0)"), dataRecord);
			
			afterWrite();
			
			return true;
		} catch (Exception e) {
			// Any failure, including a refused connection or insert, reaches the caller as
			// IOException with the cause attached.
			throw new IOException(e.getMessage(), e);
		} finally {
			try {
				if (executor != null)
					executor.close();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Same as createEmptyFile, but the single head part already records the full size, so size and
	 * part size are both fileSize.
	 */
	private boolean createStructureFile(long fileSize) throws IOException {
		boolean allowed = beforeWrite();
		if (!allowed)
			return false;
		
		log.debug("CreateStructureFile: {}", getPath());
		
		Clock clock = new Clock();
		Timestamp currentTime = clock.getSqlTimestamp();
		
		CacheDriverExecutor executor = null;
		Connection conn = null;
		
		try {
			calculateDataMappingDataSourceWriter(this);
			
			conn = dataSourceWriter.getConnection();
			conn.setAutoCommit(true);
			
			executor = new CacheDriverExecutor(conn);
			
			Map<String, Object> dataRecord = new HashMap<String, Object>();
			dataRecord.put("id", generateId(identityCardEnable, identityCardName, identityCardPrefix, identityCardSuffix));
			dataRecord.put("file_name", origin.getName());
			dataRecord.put("file_parent_path", this.getParent());
			dataRecord.put("file_type", "F");
			dataRecord.put("file_part_index", 0);
			dataRecord.put("file_part_size", fileSize);
			dataRecord.put("file_part_data_ds", "NONE");
			dataRecord.put("file_part_data_table", dataMappingTable);
			dataRecord.put("file_part_last_index", 0);
			dataRecord.put("file_size", fileSize);
			dataRecord.put("file_modify_time", (modifyTime == null) ? currentTime : modifyTime);
			dataRecord.put("file_deleted", 0);
			dataRecord.put("created_user_id", getDefaultModifyUserId());
			dataRecord.put("updated_user_id", getDefaultModifyUserId());
			dataRecord.put("created_at", currentTime);
			dataRecord.put("updated_at", currentTime);
			dataRecord.put("file_id", fileId);
			dataRecord.put("source_hostname", CommonTools.getHostname());
			dataRecord.put("synced_on_hostnames", String.format(";%s;", CommonTools.getHostname()));
			dataRecord.put("deleted_on_hostnames", ";");
			
			executor.execute(formatSql("INSERT INTO %s (id,source_hostname,synced_on_hostnames,deleted_on_hostnames,file_id,file_name,file_parent_path,file_type,file_part_index,file_part_size,file_part_data_ds,file_part_data_table,file_part_last_index,file_size,file_modify_time,file_deleted,created_user_id,updated_user_id,deleted_user_id,created_at,updated_at,deleted_at,deleted) VALUES (:id,:source_hostname,:synced_on_hostnames,:deleted_on_hostnames,:file_id,:file_name,:file_parent_path,:file_type,:file_part_index,:file_part_size,:file_part_data_ds,:file_part_data_table,:file_part_last_index,:file_size,:file_modify_time,:file_deleted,:created_user_id,:updated_user_id,NULL,:created_at,:updated_at,NULL,0)"), dataRecord);
			
			afterWrite();
			
			return true;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			try {
				if (executor != null)
					executor.close();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}
	
	protected boolean syncedToDisk() throws IOException {
		Clock clock = new Clock();
		CacheDriverExecutor executor = null;
		Connection conn = null;
		
		try {
			conn = dataSourceWriter.getConnection();
			conn.setAutoCommit(true);
			
			executor = new CacheDriverExecutor(conn);
			
			// Uses the completed head record; with none found, nothing is written and false is
			// returned.
			Map<String, Object> record = getCompletedRecord();
			if (record == null) {
				log.debug(String.format("Remmote file not found '%s'.", origin.getAbsolutePath()));
			}
			
			if (record != null) {
				String hostname = CommonTools.getHostname();
				
				// Drop this host from the list and append it at the end
				String syncedOnHostnames = (String) record.get("synced_on_hostnames");
				// The list is delimited with ';' on both ends, so matching ";host;" removes only a
				// whole entry; a fresh row starts as ";host;" and appending "host;" keeps that
				// shape, e.g. ";a;b;" synced on a becomes ";b;a;". replaceAll treats the pattern
				// as a regex, so a hostname with regex metacharacters may not match literally.
				syncedOnHostnames = syncedOnHostnames.replaceAll(String.format(";%s;", hostname), ";");
				
				String shn = String.format("%s%s;", syncedOnHostnames, hostname);
				
				Map<String, Object> dataRecord = new HashMap<String, Object>();
				dataRecord.put("file_parent_path", record.get("file_parent_path"));
				dataRecord.put("file_name", record.get("file_name"));
				dataRecord.put("synced_on_hostnames", shn);
				dataRecord.put("updated_at", clock.getSqlTimestamp());
				dataRecord.put("updated_user_id", getDefaultModifyUserId());
				
				// The update targets the head part only (file_part_index 0), and
				// file_part_last_index > -1 keeps it to records that have been completed.
				executor.execute(formatSql("UPDATE %s SET synced_on_hostnames = :synced_on_hostnames,updated_at = :updated_at,updated_user_id = :updated_user_id WHERE file_parent_path = :file_parent_path AND file_name = :file_name AND file_part_index = 0 AND file_part_last_index > -1"), dataRecord);
				
				return true;
			}
			
			return false;
		} catch (SQLException e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			try {
				if (executor != null)
					executor.close();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}
	
	protected boolean deletedToDiskAndSub(Object id) throws IOException {
		Clock clock = new Clock();
		CacheDriverExecutor executor = null;
		Connection conn = null;
		
		try {
			conn = dataSourceWriter.getConnection();
			conn.setAutoCommit(true);
			
			executor = new CacheDriverExecutor(conn);
			
			// With no row for this id, nothing is written and false is returned.
			Map<String, Object> record = getRecordById(id);
			if (record == null) {
				log.debug(String.format("Remmote file not found '%s'.", origin.getAbsolutePath()));
			}
			
			if (record != null) {
				String hostname = CommonTools.getHostname();
				
				// Drop this host from the list and append it at the end
				String deletedOnHostnames = (String) record.get("deleted_on_hostnames");
				// Same ';'-delimited list rule as synced_on_hostnames: ";a;b;" deleted on b
				// becomes ";a;b;" again, with b moved to the end and never duplicated.
				deletedOnHostnames = deletedOnHostnames.replaceAll(String.format(";%s;", hostname), ";");
				
				String dhn = String.format("%s%s;", deletedOnHostnames, hostname);
				
				Timestamp now = clock.getSqlTimestamp();
				
				Map<String, Object> dataRecord = new HashMap<String, Object>();
				dataRecord.put("file_parent_path", record.get("file_parent_path"));
				dataRecord.put("file_name", record.get("file_name"));
				dataRecord.put("deleted_on_hostnames", dhn);
				dataRecord.put("updated_at", now);
				dataRecord.put("updated_user_id", getDefaultModifyUserId());
				
				// Only rows already marked file_deleted = 1 are touched, so recording this host on
				// a row that is not soft-deleted has no effect.
				executor.execute(formatSql("UPDATE %s SET deleted_on_hostnames = :deleted_on_hostnames,updated_at = :updated_at,updated_user_id = :updated_user_id WHERE file_deleted = 1 AND file_parent_path = :file_parent_path AND file_name = :file_name AND file_part_index = 0 AND file_part_last_index > -1"), dataRecord);
				
				// For a directory, every row whose parent is the directory itself or any path
				// below it also records this host, so children need no separate call.
				if (record.get("file_type").equals("D")) {
					String dirPath = String.format("%s/%s", record.get("file_parent_path"), record.get("file_name"));
					
					dataRecord.put("file_parent_path", dirPath);
					// The trailing "/%" keeps the LIKE match to real descendants; "dir/%" does not
					// match a sibling such as "dir2".
					dataRecord.put("like_file_parent_path", dirPath + "/%");
					
					executor.execute(formatSql("UPDATE %s SET deleted_on_hostnames = :deleted_on_hostnames,updated_at = :updated_at,updated_user_id = :updated_user_id WHERE file_deleted = 1 AND (file_parent_path = :file_parent_path OR file_parent_path LIKE :like_file_parent_path)"), dataRecord);
				}
				return true;
			}
			
			return false;
		} catch (SQLException e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			try {
				if (executor != null)
					executor.close();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}
	
	private boolean complete(int filePartLastIndex, long fileSize) throws IOException {
		Clock clock = new Clock();
		CacheDriverExecutor executor = null;
		Timestamp currentTime = clock.getSqlTimestamp();
		
		Connection conn = null;
		
		try {
			conn = dataSourceWriter.getConnection();
			conn.setAutoCommit(true);
			
			executor = new CacheDriverExecutor(conn);
			
			Map<String, Object> dataRecord = new HashMap<String, Object>();
			dataRecord.put("file_id", fileId);
			dataRecord.put("file_part_last_index", filePartLastIndex);
			dataRecord.put("file_size", fileSize);
			dataRecord.put("file_modify_time", (modifyTime == null) ? currentTime : modifyTime);
			dataRecord.put("updated_at", currentTime);
			dataRecord.put("updated_user_id", getDefaultModifyUserId());
			
			// Like complete(), but the caller supplies the last part index and total size instead
			// of having them summed from the table.
			int rows = executor.execute(formatSql("UPDATE %s SET file_part_last_index = :file_part_last_index,file_size = :file_size,file_modify_time = :file_modify_time,updated_at = :updated_at,updated_user_id = :updated_user_id WHERE deleted = 0 AND file_part_index = 0 AND file_id = :file_id"), dataRecord);
			
			afterWrite();
			
			return rows > 0;
		} catch (SQLException e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			try {
				if (executor != null)
					executor.close();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}
	
	@Override
	public boolean complete() throws IOException {
		Clock clock = new Clock();
		Timestamp currentTime = clock.getSqlTimestamp();
		
		CacheDriverExecutor executor = null;
		Connection conn = null;
		
		try {
			conn = dataSourceWriter.getConnection();
			conn.setAutoCommit(true);
			
			executor = new CacheDriverExecutor(conn);
			
			Map<String, Object> dataRecord = new HashMap<String, Object>();
			dataRecord.put("file_name", origin.getName());
			dataRecord.put("file_parent_path", this.getParent());
			dataRecord.put("file_id", fileId);
			
			// Sums the sizes and takes the highest index over all live parts of this file, e.g.
			// parts 0..2 of 4, 4 and 2 bytes give size 10 and last index 2. GROUP BY returns no
			// row when no part exists, which becomes the null case below.
			Map<String, Object> sumRecord = executor.first(formatSql("SELECT SUM(file_part_size) AS file_part_size,MAX(file_part_index) AS file_part_index,MAX(created_at) AS created_at FROM %s WHERE deleted = 0 AND file_id = :file_id AND file_parent_path = :file_parent_path AND file_name = :file_name GROUP BY file_id,file_parent_path,file_name"), dataRecord);
			if (sumRecord == null) {
				log.debug(String.format("Remmote file not found '%s'.", origin.getAbsolutePath()));
			}
			if (sumRecord != null) {
				long fileSize = Long.parseLong("" + sumRecord.get("file_part_size"));
				// The MAX index is parsed as an int, so a part index beyond int range would throw
				// NumberFormatException, and that is not caught by the SQLException handler.
				long filePartLastIndex = Integer.parseInt("" + sumRecord.get("file_part_index"));
				
				dataRecord.put("file_part_last_index", filePartLastIndex);
				dataRecord.put("file_size", fileSize);
				dataRecord.put("file_modify_time", (modifyTime == null) ? currentTime : modifyTime);
				dataRecord.put("updated_at", currentTime);
				dataRecord.put("updated_user_id", getDefaultModifyUserId());
				
				// The totals are written onto the head part only; the returned flag is false when
				// no live head part matches file_id.
				int rows = executor.execute(formatSql("UPDATE %s SET file_part_last_index = :file_part_last_index,file_size = :file_size,file_modify_time = :file_modify_time,updated_at = :updated_at,updated_user_id = :updated_user_id WHERE deleted = 0 AND file_part_index = 0 AND file_id = :file_id"), dataRecord);
				
				afterWrite();
				
				return rows > 0;
			}
			return false;
		} catch (SQLException e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			try {
				if (executor != null)
					executor.close();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Marks this path and everything under it with file_deleted = 1, deleted = 0.
	 */
	public boolean forceDelete() throws IOException {
		return forceDeleteAll(true);
	}
	
	/**
	 * Set file_deleted = realDeleted ? 1 : 0,deleted = realDeleted ? 0 : 1
	 */
	public boolean forceDeleteDir(boolean realDeleted) throws IOException {
		return forceDelete(realDeleted, "D");
	}
	
	/**
	 * Set file_deleted = realDeleted ? 1 : 0,deleted = realDeleted ? 0 : 1
	 */
	public boolean forceDeleteLink(boolean realDeleted) throws IOException {
		return forceDelete(realDeleted, "L");
	}
	
	/**
	 * Set file_deleted = realDeleted ? 1 : 0,deleted = realDeleted ? 0 : 1
	 */
	public boolean forceDeleteFile(boolean realDeleted) throws IOException {
		return forceDelete(realDeleted, "F");
	}
	
	/**
	 * Set file_deleted = realDeleted ? 1 : 0,deleted = realDeleted ? 0 : 1
	 * @param realDeleted true - set file_deleted 1 and deleted 0 false - set file_deleted 0 and deleted 1
	 * @param fileType D - Directory L - Symbol Link F - single File
	 */
	public boolean forceDelete(boolean realDeleted, String fileType) throws IOException {
		// Directories always go through the recursive path, whatever the case of the type letter.
		if (fileType.equalsIgnoreCase("D"))
			return forceDeleteAll(realDeleted);
		
		// When the hook refuses, no row is changed and false is returned.
		boolean allowed = beforeDelete(realDeleted);
		if (allowed) {
			CacheDriverExecutor executor = null;
			Connection conn = null;
			
			try {
				Clock clock = new Clock();
				Timestamp currentTime = clock.getSqlTimestamp();
				
				conn = dataSourceWriter.getConnection();
				conn.setAutoCommit(true);
				
				executor = new CacheDriverExecutor(conn);
				
				Map<String, Object> dataRecord = new HashMap<String, Object>();
				// The two flags are opposites: true marks the row file_deleted while it stays
				// visible (deleted 0), false hides the row outright (deleted 1).
				dataRecord.put("file_deleted", (realDeleted) ? 1 : 0);
				dataRecord.put("deleted", (realDeleted) ? 0 : 1);
				dataRecord.put("file_name", origin.getName());
				dataRecord.put("file_type", fileType.toUpperCase());
				dataRecord.put("file_parent_path", this.getParent());
				dataRecord.put("updated_user_id", getDefaultModifyUserId());
				dataRecord.put("deleted_user_id", getDefaultModifyUserId());
				dataRecord.put("updated_at", currentTime);
				dataRecord.put("deleted_at", currentTime);
				dataRecord.put("root_folder", this.getPath());
				// root_folder and like_subfolder are bound here but not used by the single-entry
				// statement below.
				dataRecord.put("like_subfolder", parsePath(this.getPath() + "/%"));
				
				// Unlike forceDeleteAll, this matches only the single entry of the given type, so
				// no child rows change.
				int resultRows = executor.execute(formatSql("UPDATE %s SET file_deleted = :file_deleted,deleted = :deleted,deleted_user_id = :deleted_user_id,deleted_at = :deleted_at,updated_user_id = :updated_user_id,updated_at = :updated_at  WHERE file_parent_path = :file_parent_path AND file_name = :file_name AND file_type = :file_type AND deleted = 0"), dataRecord);
				
				log.debug("ForceDelete({}): {} -> {}", realDeleted, this.getPath(), resultRows);
				
				afterDelete(realDeleted);
				
				return resultRows > 0;
			} catch (SQLException e) {
				throw new IOException(e.getMessage(), e);
			} finally {
				try {
					if (executor != null)
						executor.close();
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Set file_deleted = realDeleted ? 1 : 0,deleted = realDeleted ? 0 : 1 on this path and everything under it
	 */
	public boolean forceDeleteAll(boolean realDeleted) throws IOException {
		boolean allowed = beforeDelete(realDeleted);
		if (allowed) {
			CacheDriverExecutor executor = null;
			Connection conn = null;
			
			try {
				Clock clock = new Clock();
				Timestamp currentTime = clock.getSqlTimestamp();
				
				conn = dataSourceWriter.getConnection();
				conn.setAutoCommit(true);
				
				executor = new CacheDriverExecutor(conn);
				
				Map<String, Object> dataRecord = new HashMap<String, Object>();
				dataRecord.put("file_deleted", (realDeleted) ? 1 : 0);
				dataRecord.put("deleted", (realDeleted) ? 0 : 1);
				dataRecord.put("file_name", origin.getName());
				dataRecord.put("file_parent_path", this.getParent());
				dataRecord.put("updated_user_id", getDefaultModifyUserId());
				dataRecord.put("deleted_user_id", getDefaultModifyUserId());
				dataRecord.put("updated_at", currentTime);
				dataRecord.put("deleted_at", currentTime);
				dataRecord.put("root_folder", this.getPath());
				dataRecord.put("like_subfolder", parsePath(this.getPath() + "/%"));
				
				// One statement covers the entry itself, its direct children (parent equals this
				// path) and all deeper descendants (LIKE path/%); deleted = 0 keeps rows already
				// hidden from being stamped again.
				int resultRows = executor.execute(formatSql("UPDATE %s SET file_deleted = :file_deleted,deleted = :deleted,deleted_user_id = :deleted_user_id,deleted_at = :deleted_at,updated_user_id = :updated_user_id,updated_at = :updated_at WHERE deleted = 0 AND ((file_parent_path = :file_parent_path AND file_name = :file_name) OR file_parent_path = :root_folder OR file_parent_path LIKE :like_subfolder)"), dataRecord);
				
				log.debug("ForceDelete({}): {} -> {}", realDeleted, this.getPath(), resultRows);
				
				afterDelete(realDeleted);
				
				return resultRows > 0;
			} catch (SQLException e) {
				throw new IOException(e.getMessage(), e);
			} finally {
				try {
					if (executor != null)
						executor.close();
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		}
		
		return false;
	}

	@Override
	public boolean delete() throws IOException {
		// Plain delete always soft-deletes recursively with file_deleted = 1, leaving rows
		// visible.
		return forceDeleteAll(true);
	}
	
	public boolean delete(boolean realDeleted) throws IOException {
		return forceDeleteAll(realDeleted);
	}
	
	@Override
	public boolean beforeDelete(boolean realDeleted) {
		return true;
	}

	@Override
	public void afterDelete(boolean realDeleted) {
	}
	
	@Override
	public boolean beforeMkdirs() {
		return true;
	}
	
	@Override
	public void afterMkdirs() {
		
	}
	
	@Override
	public boolean beforeCreateLink(String target) {
		return true;
	}

	@Override
	public void afterCreateLink(String target) {
		
	}

	@Override
	public boolean beforeWrite() {
		return true;
	}

	@Override
	public void afterWrite() {
		
	}
	
	@Override
	public boolean exists() throws IOException {
		// A file exists when its first part record can be read; the refresh form asks for a fresh
		// read instead.
		return this.getFirstFilePart() != null;
	}
	
	public boolean exists(boolean refresh) throws IOException {
		if (refresh)
			return this.getFirstFilePartRefresh() != null;
		else
			return exists();
	}
	
	@Override
	public boolean mkdirs() throws IOException {
		return mkdirs(false);
	}
}
