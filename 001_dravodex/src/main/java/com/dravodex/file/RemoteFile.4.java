package com.dravodex.file;

import com.dravodex.datasource.CacheDriverExecutor;
import com.dravodex.datasource.Clock;
import com.dravodex.datasource.DriverDataSource;
import com.dravodex.log.Logger;
import com.dravodex.tool.CommonTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteFile extends BaseFile implements RemoteFileSQL {
	private DriverDataSource dataSourceReader = null;
	private DriverDataSource dataSourceWriter = null;
	private Boolean identityCardEnable = false;
	private String identityCardName = null;
	private String identityCardPrefix = null;
	private Integer identityCardSuffix = 0;
	private Timestamp modifyTime = null;

	protected String fileId = null;
	protected Integer dataMappingTable = null;
	protected String dataMappingDs = null;

	protected DriverDataSource dataMappingDataSourceWriter = null;

	private Logger log = null;

	public boolean mkdirs(boolean checkSourceHostname) throws IOException {
		boolean allowed = beforeMkdirs();
		if (!allowed)
			return false;
		Clock clock = new Clock();
		CacheDriverExecutor executor = null;
		Connection conn = null;

		try {
			Map<String, Object> firstFilePart = getFirstFilePart();
			// A directory is created only when no record exists yet for this path. Otherwise false
			// is returned and nothing is inserted.
			if (firstFilePart != null)
				return false;

			// When checkSourceHostname is set, creation is refused if the last record for this
			// path came from another host. If there is no previous hostname, creation goes ahead.
			if (checkSourceHostname) {
				String lastSourceHostname = getLastSourceHostname();
				if (lastSourceHostname != null) {
					String clientHostname = CommonTools.getHostname();
					boolean sameHostname = clientHostname.equals(lastSourceHostname);
					if (!sameHostname)
						return false;
				}
			}

			log.debug("Mkidrs: {}", getPath());
			calculateDataMappingDataSourceWriter(this);

			Timestamp currentTime = clock.getSqlTimestamp();

			conn = dataSourceWriter.getConnection();
			conn.setAutoCommit(true);
			executor = new CacheDriverExecutor(conn);

			Map<String, Object> dataRecord = new HashMap<String, Object>();
			dataRecord.put("id",
					generateId(identityCardEnable, identityCardName, identityCardPrefix,
							identityCardSuffix));
			dataRecord.put("file_name", origin.getName());
			dataRecord.put("file_parent_path", getParent());
			dataRecord.put("file_type", "D");
			dataRecord.put("file_part_index", 0);
			dataRecord.put("file_part_size", 0);
			// A directory has no part data, so its data-store name is "NONE" and no data row is
			// written.
			dataRecord.put("file_part_data_ds", "NONE");
			dataRecord.put("file_part_data_table", dataMappingTable);
			dataRecord.put("file_part_last_index", 0);
			dataRecord.put("file_size", 0);
			dataRecord.put("file_modify_time", modifyTime == null ? currentTime : modifyTime);
			dataRecord.put("file_deleted", 0);
			dataRecord.put("created_user_id", getDefaultModifyUserId());
			dataRecord.put("updated_user_id", getDefaultModifyUserId());
			dataRecord.put("created_at", currentTime);
			dataRecord.put("updated_at", currentTime);
			dataRecord.put("file_id", fileId);
			dataRecord.put("source_hostname", CommonTools.getHostname());
			// Hostname lists are wrapped in ';' on both sides, for example ";host1;", so every
			// entry is enclosed by separators. An empty list is stored as ";".
			dataRecord.put("synced_on_hostnames", String.format(";%s;", CommonTools.getHostname()));
			dataRecord.put("deleted_on_hostnames", ";");

			int i = executor.execute(formatSql("INSERT INTO %s (id,source_hostname,synced_on_hostnames,deleted_on_hostnames,file_id,file_name,file_parent_path,file_type,file_part_index,file_part_size,file_part_data_ds,file_part_data_table,file_part_last_index,file_size,file_modify_time,file_deleted,created_user_id,updated_user_id,deleted_user_id,created_at,updated_at,deleted_at,deleted) VALUES (:id,:source_hostname,:synced_on_hostnames,:deleted_on_hostnames,:file_id,:file_name,:file_parent_path,:file_type,:file_part_index,:file_part_size,:file_part_data_ds,:file_part_data_table,:file_part_last_index,:file_size,:file_modify_time,:file_deleted,:created_user_id,:updated_user_id,NULL,:created_at,:updated_at,NULL,0)"),
					dataRecord);
			afterMkdirs();
			return i > 0;
		} catch (Exception e) {
			// Every failure, including SQL errors, reaches the caller as an IOException that keeps
			// the original cause.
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
	public boolean write(byte[] data, boolean append) throws IOException {
		return writeTo(data, append);
	}

	/**
	 * Same as write, but synchronized on this instance, so block writes through this method never
	 * run at the same time.
	 */
	public synchronized boolean writeBlock(byte[] data, boolean append) throws IOException {
		return writeTo(data, append);
	}

	/**
	 * Writes several parts in one batch. Each part gets its own metadata row and its own data row,
	 * and the two are tied together by remote_file_id.
	 */
	private boolean writeToBatch(int currentFilePartStartIndex, List<byte[]> partDataList) throws IOException {
		boolean allowed = beforeWrite();
		if (!allowed)
			return false;

		CacheDriverExecutor executor = null;
		CacheDriverExecutor dmExecutor = null;
		List<Map<String, Object>> rfList = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> dmList = new ArrayList<Map<String, Object>>();
		try {
			Clock clock = new Clock();

			log.debug("Write: {}", getPath());
			int size = partDataList.size();
			Timestamp currentTime = clock.getSqlTimestamp();
			String hostname = CommonTools.getHostname();
			calculateDataMappingDataSourceWriter(this);

			for (int filePartIndex = 0; filePartIndex < size; filePartIndex++) {
				byte[] data = partDataList.get(filePartIndex);
				String remoteFileId = generateId(identityCardEnable, identityCardName, identityCardPrefix,
						identityCardSuffix);
				Map<String, Object> rfRecord = new HashMap<String, Object>();
				rfRecord.put("id", remoteFileId);
				rfRecord.put("file_name", origin.getName());
				rfRecord.put("file_parent_path", getParent());
				rfRecord.put("file_type", "F");
				// Part indexes in the batch are offset by the caller's start index. For example, a
				// start of 3 with three parts gives indexes 3, 4 and 5.
				rfRecord.put("file_part_index", filePartIndex + currentFilePartStartIndex);
				rfRecord.put("file_part_size", data.length);
				rfRecord.put("file_part_data_ds", dataMappingDs);
				rfRecord.put("file_part_data_table", dataMappingTable);
				// file_part_last_index is -1 and file_size is 0 on every new part. The totals are
				// left for a later completion step.
				rfRecord.put("file_part_last_index", -1);
				rfRecord.put("file_size", 0);
				rfRecord.put("file_modify_time", modifyTime == null ? currentTime : modifyTime);
				rfRecord.put("file_deleted", 0);
				rfRecord.put("created_user_id", getDefaultModifyUserId());
				rfRecord.put("updated_user_id", getDefaultModifyUserId());
				rfRecord.put("created_at", currentTime);
				rfRecord.put("updated_at", currentTime);
				rfRecord.put("file_id", fileId);
				rfRecord.put("source_hostname", hostname);
				rfRecord.put("synced_on_hostnames", String.format(";%s;", hostname));
				rfRecord.put("deleted_on_hostnames", ";");

				rfList.add(rfRecord);

				Map<String, Object> dataRecord = new HashMap<String, Object>();
				dataRecord.put("id", generateDataId(identityCardEnable, identityCardName,
						identityCardSuffix, this));
				// Part data is stored encrypted. readAllBytesFrom decrypts each part before
				// joining the parts back together.
				dataRecord.put("file_part_data", encrypt(data));
				dataRecord.put("remote_file_id", remoteFileId);
				dataRecord.put("file_id", fileId);
				dataRecord.put("created_at", currentTime);
				dataRecord.put("updated_at", currentTime);

				dmList.add(dataRecord);
			}

			Connection conn = dataSourceWriter.getConnection();
			conn.setAutoCommit(true);
			executor = new CacheDriverExecutor(conn);
			executor.executeBatch(formatSql("INSERT INTO %s (id,source_hostname,synced_on_hostnames,deleted_on_hostnames,file_id,file_name,file_parent_path,file_type,file_part_index,file_part_size,file_part_data_ds,file_part_data_table,file_part_last_index,file_size,file_modify_time,file_deleted,created_user_id,updated_user_id,deleted_user_id,created_at,updated_at,deleted_at,deleted) VALUES (:id,:source_hostname,:synced_on_hostnames,:deleted_on_hostnames,:file_id,:file_name,:file_parent_path,:file_type,:file_part_index,:file_part_size,:file_part_data_ds,:file_part_data_table,:file_part_last_index,:file_size,:file_modify_time,:file_deleted,:created_user_id,:updated_user_id,NULL,:created_at,:updated_at,NULL,0)"),
					rfList);

			// Part bytes go to the data-mapping store on a second connection after the metadata
			// rows are committed. Both connections use auto-commit, so a failure here leaves
			// metadata rows with no matching part data.
			conn = dataMappingDataSourceWriter.getConnection();
			conn.setAutoCommit(true);
			dmExecutor = new CacheDriverExecutor(conn);

			dmExecutor.executeBatch(formatSqlForFilePartData("INSERT INTO %s (id,file_id,remote_file_id,file_part_data,created_at,updated_at,deleted_at,deleted) VALUES (:id,:file_id,:remote_file_id,:file_part_data,:created_at,:updated_at,NULL,0)"),
					dmList);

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
			try {
				if (dmExecutor != null)
					dmExecutor.close();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	private boolean writeTo(byte[] data, boolean append) throws IOException {
		boolean allowed = beforeWrite();
		if (!allowed)
			return false;

		CacheDriverExecutor executor = null;
		CacheDriverExecutor dmExecutor = null;
		try {
			// When not appending, an existing file is refused rather than overwritten.
			if (!append && exists())
				throw new IOException(String.format("The remote file '%s' already exists.", origin.getAbsolutePath()));

			Clock clock = new Clock();
			Timestamp currentTime = clock.getSqlTimestamp();
			Map<String, Object> lastRecord = getLastIndexRecord();
			int filePartIndex = 0;

			// Only file parts may be appended to or overwritten. Folders and links are rejected by
			// their file_type.
			if (lastRecord != null) {
				if (lastRecord.get("file_type").equals("D"))
					throw new IOException(String.format("This is a folder '%s'.", origin.getAbsolutePath()));
				if (lastRecord.get("file_type").equals("L"))
					throw new IOException(String.format("This is a link '%s'.", origin.getAbsolutePath()));
				if (append)
					filePartIndex = Integer.parseInt("" + lastRecord.get("file_part_index")) + 1;
				boolean isDeleted = false;
				// The deleted column may come back as a Boolean or a number depending on the
				// database driver. Any value other than true or 1 is treated as not deleted.
				Object deletedValue = lastRecord.get("deleted");
				if (deletedValue instanceof Boolean)
					isDeleted = ((Boolean) deletedValue).booleanValue();
				else
					isDeleted = (Integer.parseInt("" + deletedValue) == 1);
				if (isDeleted) {
					throw new IOException(String.format("The file '%s' is deleted.", origin.getAbsolutePath()));
				}
			}

			calculateDataMappingDataSourceWriter(this);
			log.debug("Write: {}", getPath());

			String remoteFileId = generateId(identityCardEnable, identityCardName, identityCardPrefix,
					identityCardSuffix);
			Map<String, Object> rfRecord = new HashMap<String, Object>();
			rfRecord.put("id", remoteFileId);
			rfRecord.put("file_name", origin.getName());
			rfRecord.put("file_parent_path", getParent());
			rfRecord.put("file_type", "F");
			rfRecord.put("file_part_index", filePartIndex);
			rfRecord.put("file_part_size", data.length);
			rfRecord.put("file_part_data_ds", dataMappingDs);
			rfRecord.put("file_part_data_table", dataMappingTable);
			rfRecord.put("file_part_last_index", -1);
			rfRecord.put("file_size", 0);
			rfRecord.put("file_modify_time", modifyTime == null ? currentTime : modifyTime);
			rfRecord.put("file_deleted", 0);
			rfRecord.put("created_user_id", getDefaultModifyUserId());
			rfRecord.put("updated_user_id", getDefaultModifyUserId());
			rfRecord.put("created_at", currentTime);
			rfRecord.put("updated_at", currentTime);
			rfRecord.put("file_id", fileId);
			rfRecord.put("source_hostname", CommonTools.getHostname());
			rfRecord.put("synced_on_hostnames", String.format(";%s;", CommonTools.getHostname()));
			rfRecord.put("deleted_on_hostnames", ";");

			Connection conn = dataSourceWriter.getConnection();
			conn.setAutoCommit(true);
			executor = new CacheDriverExecutor(conn);

			executor.execute(formatSql("INSERT INTO %s (id,source_hostname,synced_on_hostnames,deleted_on_hostnames,file_id,file_name,file_parent_path,file_type,file_part_index,file_part_size,file_part_data_ds,file_part_data_table,file_part_last_index,file_size,file_modify_time,file_deleted,created_user_id,updated_user_id,deleted_user_id,created_at,updated_at,deleted_at,deleted) VALUES (:id,:source_hostname,:synced_on_hostnames,:deleted_on_hostnames,:file_id,:file_name,:file_parent_path,:file_type,:file_part_index,:file_part_size,:file_part_data_ds,:file_part_data_table,:file_part_last_index,:file_size,:file_modify_time,:file_deleted,:created_user_id,:updated_user_id,NULL,:created_at,:updated_at,NULL,0)"),
					rfRecord);

			Map<String, Object> dataRecord = new HashMap<String, Object>();
			dataRecord.put("id", generateDataId(identityCardEnable, identityCardName,
					identityCardSuffix, this));
			dataRecord.put("file_part_data", encrypt(data));
			dataRecord.put("remote_file_id", remoteFileId);
			dataRecord.put("file_id", fileId);
			dataRecord.put("created_at", currentTime);
			dataRecord.put("updated_at", currentTime);

			// The data row is written through a separate connection after the metadata insert has
			// already auto-committed, so the two inserts are not atomic.
			conn = dataMappingDataSourceWriter.getConnection();
			conn.setAutoCommit(true);
			dmExecutor = new CacheDriverExecutor(conn);

			dmExecutor.execute(formatSqlForFilePartData("INSERT INTO %s (id,file_id,remote_file_id,file_part_data,created_at,updated_at,deleted_at,deleted) VALUES (:id,:file_id,:remote_file_id,:file_part_data,:created_at,:updated_at,NULL,0)"),
					dataRecord);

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
			try {
				if (dmExecutor != null)
					dmExecutor.close();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	@Override
	public boolean write(byte[] data) throws IOException {
		return write(data, false);
	}

	@Override
	public boolean write(String data, boolean append) throws IOException {
		return write(data.getBytes(CHARSET), append);
	}

	@Override
	public boolean write(String data) throws IOException {
		return write(data.getBytes(CHARSET));
	}

	@Override
	public boolean createLink(String target) throws IOException {
		boolean allowed = beforeCreateLink(target);
		if (!allowed)
			return false;
		Clock clock = new Clock();
		CacheDriverExecutor executor = null;
		CacheDriverExecutor dmExecutor = null;
		try {
			Map<String, Object> firstFilePart = getFirstFilePart();
			// A link is created only when the path has no record yet. Otherwise false is returned.
			if (firstFilePart != null)
				return false;

			log.debug("CreateLink: {}", getPath());

			Timestamp currentTime = clock.getSqlTimestamp();
			calculateDataMappingDataSourceWriter(this);
			String remoteFileId = generateId(identityCardEnable, identityCardName, identityCardPrefix,
					identityCardSuffix);

			// The link target is stored as the data of a single file part
			byte[] data = target.getBytes(CHARSET);

			Map<String, Object> rfRecord = new HashMap<String, Object>();
			rfRecord.put("id", remoteFileId);
			rfRecord.put("file_name", origin.getName());
			rfRecord.put("file_parent_path", getParent());
			rfRecord.put("file_type", "L");
			rfRecord.put("file_part_index", 0);
			rfRecord.put("file_part_size", data.length);
			rfRecord.put("file_part_data_ds", dataMappingDs);
			rfRecord.put("file_part_data_table", dataMappingTable);
			rfRecord.put("file_part_last_index", -1);
			rfRecord.put("file_size", 0);
			rfRecord.put("file_modify_time", modifyTime == null ? currentTime : modifyTime);
			rfRecord.put("file_deleted", 0);
			rfRecord.put("created_user_id", getDefaultModifyUserId());
			rfRecord.put("updated_user_id", getDefaultModifyUserId());
			rfRecord.put("created_at", currentTime);
			rfRecord.put("updated_at", currentTime);
			rfRecord.put("file_id", fileId);
			rfRecord.put("source_hostname", CommonTools.getHostname());
			rfRecord.put("synced_on_hostnames", String.format(";%s;", CommonTools.getHostname()));
			rfRecord.put("deleted_on_hostnames", ";");

			Connection conn = dataSourceWriter.getConnection();
			conn.setAutoCommit(true);
			executor = new CacheDriverExecutor(conn);

			int i = executor.execute(formatSql("INSERT INTO %s (id,source_hostname,synced_on_hostnames,deleted_on_hostnames,file_id,file_name,file_parent_path,file_type,file_part_index,file_part_size,file_part_data_ds,file_part_data_table,file_part_last_index,file_size,file_modify_time,file_deleted,created_user_id,updated_user_id,deleted_user_id,created_at,updated_at,deleted_at,deleted) VALUES (:id,:source_hostname,:synced_on_hostnames,:deleted_on_hostnames,:file_id,:file_name,:file_parent_path,:file_type,:file_part_index,:file_part_size,:file_part_data_ds,:file_part_data_table,:file_part_last_index,:file_size,:file_modify_time,:file_deleted,:created_user_id,:updated_user_id,NULL,:created_at,:updated_at,NULL,0)"),
					rfRecord);

			Map<String, Object> dataRecord = new HashMap<String, Object>();
			dataRecord.put("id", generateDataId(identityCardEnable, identityCardName,
					identityCardSuffix, this));
			dataRecord.put("file_part_data", encrypt(data));
			dataRecord.put("remote_file_id", remoteFileId);
			dataRecord.put("file_id", fileId);
			dataRecord.put("created_at", currentTime);
			dataRecord.put("updated_at", currentTime);

			// As in writeTo, the link's data row is committed separately from its metadata row.
			conn = dataMappingDataSourceWriter.getConnection();
			conn.setAutoCommit(true);
			dmExecutor = new CacheDriverExecutor(conn);

			dmExecutor.execute(formatSqlForFilePartData("INSERT INTO %s (id,file_id,remote_file_id,file_part_data,created_at,updated_at,deleted_at,deleted) VALUES (:id,:file_id,:remote_file_id,:file_part_data,:created_at,:updated_at,NULL,0)"),
					dataRecord);

			// The link is finalised straight away, since a link is a single part with nothing more
			// to append.
			complete();
			afterCreateLink(target);

			return i > 0;
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		} finally {

			try {
				if (executor != null)
					executor.close();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
			try {
				if (dmExecutor != null)
					dmExecutor.close();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
	}

	@Override
	public String readLink() throws IOException {
		return new String(readAllBytes(), BaseFile.CHARSET);
	}

	@Override
	public byte[] readAllBytes() throws IOException {
		return readAllBytesFrom();
	}

	private byte[] readAllBytesFrom() throws IOException {
		if (isDir())
			throw new IOException(String.format("The file '%s' is a folder.", origin.getAbsolutePath()));

		if (!exists())
			throw new IOException(String.format("The file '%s' does not exist.", origin.getAbsolutePath()));

		CacheDriverExecutor executor = null;
		Connection conn = null;
		ByteArrayOutputStream baos = null;
		try {
			conn = dataSourceReader.getConnection();
			conn.setAutoCommit(true);
			executor = new CacheDriverExecutor(conn);

			// Parts are read by file_id in ascending file_part_index order, so the bytes are
			// joined back together in the order they were written.
			Map<String, Object> dataRecord = getCompletedRecord();
			List<Map<String, Object>> filePartList = executor
					.find(formatSql("SELECT * FROM %s WHERE deleted = 0 AND file_id = :file_id ORDER BY file_part_index ASC"), dataRecord);
			baos = new ByteArrayOutputStream();

			for (Map<String, Object> fpItem : filePartList) {
				Map<String, Object> fp = readPart(fpItem);
				Object fpData = null;
				// If a part has no data record, an empty array is used and that part adds no
				// bytes.
				if (fp == null)
					fpData = new byte[0];
				else
					fpData = fp.get("file_part_data");
				// A part whose data is not a byte array is skipped instead of failing the read.
				if (fpData instanceof byte[]) {
					byte[] partData = (byte[]) fpData;

					baos.write(decrypt(partData));
					baos.flush();
				}
			}
			return baos == null ? null : baos.toByteArray();
		} catch (Exception e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			try {
				if (baos != null)
					baos.close();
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
	}

	/**
	 * The type check uses the file's first part. If there is no record, the result is false for
	 * every type.
	 */
	@Override
	public boolean isFile() throws IOException {
		Map<String, Object> lastRecord = getFirstFilePart();
		if (lastRecord == null)
			return false;
		return lastRecord.get("file_type").equals("F");
	}

	@Override
	public boolean isDirectory() throws IOException {
		Map<String, Object> lastRecord = getFirstFilePart();
		if (lastRecord == null)
			return false;
		return lastRecord.get("file_type").equals("D");
	}

	@Override
	public boolean isLink() throws IOException {
		Map<String, Object> lastRecord = getFirstFilePart();
		if (lastRecord == null)
			return false;
		return lastRecord.get("file_type").equals("L");
	}

	@Override
	public String readAllString() throws IOException {
		ByteArrayOutputStream baos = null;
		try {
			byte[] bytes = readAllBytes();
			if (bytes == null)
				return null;
			baos = new ByteArrayOutputStream();
			baos.write(bytes);
			baos.flush();
			// This conversion uses the platform default charset, not CHARSET, which the write
			// methods use.
			return baos.toString();
		} finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {

					log.error(e.getMessage(), e);
				}
			}
		}
	}
}
