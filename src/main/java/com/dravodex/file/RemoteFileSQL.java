/*
 * Holds the SQL text used to store, query, soft-delete and purge remote files kept as database
 * rows, plus a separate table of part data. Each statement has a %s placeholder where the table
 * name goes and uses colon-named parameters. A file is described by its head row, where
 * file_part_index is 0. That head row's file_part_last_index stays -1 while an upload is open and
 * becomes larger once it is completed. Deletion happens in stages: file_deleted marks a file as
 * removed, deleted marks the record itself, and the hostname columns track which hosts have
 * applied a sync or delete, using NOT LIKE filters.
 */
package com.dravodex.file;

/**
 * @Description: 文件表结构
 */
public interface RemoteFileSQL {
  /**
   * The insert always starts a record as live: deleted is fixed to 0 and deleted_user_id and
   * deleted_at to NULL. file_deleted still comes from the caller, so a deletion record can be
   * written directly.
   */
  String SQL_INSERT_INTO_FILE = "INSERT INTO %s (id,source_hostname,synced_on_hostnames," + "deleted_on_hostnames,file_id,file_name,file_parent_path," + "file_type,file_part_index,file_part_size,file_part_data_ds," + "file_part_data_table,file_part_last_index,file_size,file_modify_time," + "file_deleted,created_user_id,updated_user_id,deleted_user_id,created_at," + "updated_at,deleted_at,deleted)" + " VALUES " + "(:id,:source_hostname,:synced_on_hostnames," + ":deleted_on_hostnames,:file_id,:file_name,:file_parent_path," + ":file_type,:file_part_index,:file_part_size,:file_part_data_ds," + ":file_part_data_table,:file_part_last_index,:file_size,:file_modify_time," + ":file_deleted,:created_user_id,:updated_user_id,NULL,:created_at," + ":updated_at,NULL,0)";
  /**
   * A part-data row points back at its file through both file_id and remote_file_id; the latter is
   * what SQL_SELECT_BY_RF_ID_FROM_FILE_DATA looks up.
   */
  String SQL_INSERT_INTO_FILE_DATA = "INSERT INTO %s (id,file_id,remote_file_id,file_part_data,created_at,updated_at,deleted_at,deleted)" + " VALUES " + "(:id,:file_id,:remote_file_id,:file_part_data,:created_at,:updated_at,NULL,0)";
  /**
   * Matches only a head row whose file and record are both live; it does not check completion, so
   * an unfinished upload also matches.
   */
  String SQL_SELECT_FOR_FIRST_FILE = "SELECT * FROM %s WHERE file_parent_path = :file_parent_path" + " AND file_name = :file_name AND file_part_index = 0 AND deleted = 0 AND file_deleted = 0";
  /**
   * Counts head rows for the path and name with no deleted or file_deleted filter, so earlier
   * deleted versions are counted too.
   */
  String SQL_SELECT_FOR_COUNT_ALL_SUB_FILES = "SELECT COUNT(id) AS as_count FROM %s WHERE file_parent_path = :file_parent_path AND file_name = :file_name AND file_part_index = 0";
  /**
   * Sorted descending, so the first row returned has the highest part index. The query does not
   * filter on deleted.
   */
  String SQL_SELECT_FOR_LAST_FILE_PART = "SELECT * FROM %s WHERE file_id = :file_id AND file_parent_path = :file_parent_path AND file_name = :file_name" + " ORDER BY file_part_index DESC";
  /**
   * Marks the named entry and, with it, every row whose parent path equals :root_folder or matches
   * :like_subfolder, so deleting a folder also covers its contents. The caller must build both
   * values, including the LIKE wildcard.
   */
  String SQL_UPDATE_FOR_DELETE_ALL = "UPDATE %s SET file_deleted = :file_deleted,deleted = :deleted,deleted_user_id = :deleted_user_id,deleted_at = :deleted_at,updated_user_id = :updated_user_id,updated_at = :updated_at" + " WHERE deleted = 0 AND ((file_parent_path = :file_parent_path AND file_name = :file_name) OR file_parent_path = :root_folder OR file_parent_path LIKE :like_subfolder)";
  /**
   * Unlike the delete-all statement, this touches only the exact path, name and file_type, so it
   * leaves rows under a folder of the same name alone.
   */
  String SQL_UPDATE_FOR_DELETE_FILE_LINK = "UPDATE %s SET file_deleted = :file_deleted,deleted = :deleted,deleted_user_id = :deleted_user_id,deleted_at = :deleted_at,updated_user_id = :updated_user_id,updated_at = :updated_at " + " WHERE file_parent_path = :file_parent_path AND file_name = :file_name AND file_type = :file_type AND deleted = 0";
  /**
   * Clears the data and stamps deleted_at rather than removing the row; the actual DELETE of the
   * data rows waits until deleted_at falls at or before a later cutoff.
   */
  String SQL_UPDATE_BY_FILE_ID_FOR_CLEAR_FILE_DATA = "UPDATE %s SET file_part_data = NULL,deleted = 1,deleted_at = :deleted_at" + " WHERE file_id = :file_id";

  /** 删除已标记删除且到期的文件数据 */
  String SQL_DELETE_BY_RF_ID_FROM_FILE_DATA = "DELETE FROM %s WHERE deleted = 1 AND deleted_at <= :deleted_at";
  /** 删除file记录 */
  String SQL_DELETE_BY_FILE_ID_FROM_FILE = "DELETE FROM %s WHERE file_id = :file_id AND deleted = 1";

  /** 检测文件是否已经存在 */
  String SQL_SELECT_BY_PATH_FOR_CHECK_EXISTS = "SELECT * FROM %s WHERE file_part_index = 0 AND file_parent_path = :file_parent_path" + " AND file_name = :file_name ORDER BY created_at DESC";
  /**
   * Setting file_part_last_index above -1 is what moves a head row into the completed queries,
   * which all test file_part_last_index > -1. Only a live head row of the given file_id is
   * updated.
   */
  String SQL_UPDATE_FOR_COMPLETED = "UPDATE %s SET file_part_last_index = :file_part_last_index,file_size = :file_size,file_modify_time = :file_modify_time," + "updated_at = :updated_at,updated_user_id = :updated_user_id WHERE deleted = 0 AND file_part_index = 0" + " AND file_id = :file_id";
  /**
   * Replaces synced_on_hostnames outright, so the caller must pass the full updated list.
   * Completed head rows are matched by path and name, not by file_id, so every version at that
   * path is updated.
   */
  String SQL_UPDATE_FOR_SYNCED_TO_DISK = "UPDATE %s SET synced_on_hostnames = :synced_on_hostnames,updated_at = :updated_at,updated_user_id = :updated_user_id" + " WHERE file_parent_path = :file_parent_path AND file_name = :file_name AND file_part_index = 0 AND file_part_last_index > -1";
  /**
   * Like the sync update, but limited to completed head rows already marked file_deleted.
   */
  String SQL_UPDATE_FOR_DELETED_TO_DISK = "UPDATE %s SET deleted_on_hostnames = :deleted_on_hostnames,updated_at = :updated_at,updated_user_id = :updated_user_id" + " WHERE file_deleted = 1 AND file_parent_path = :file_parent_path AND file_name = :file_name AND file_part_index = 0 AND file_part_last_index > -1";
  /**
   * Covers every file_deleted row in the folder and below, at any part index and completion state.
   */
  String SQL_UPDATE_FOR_DELETED_TO_DISK_SUB_FILES = "UPDATE %s SET deleted_on_hostnames = :deleted_on_hostnames,updated_at = :updated_at,updated_user_id = :updated_user_id" + " WHERE file_deleted = 1 AND (file_parent_path = :file_parent_path OR file_parent_path LIKE :like_file_parent_path)";
  /**
   * Grouping by the file key gives one row per file: total stored bytes, highest part index and
   * newest part time, for resuming or checking an upload.
   */
  String SQL_SELECT_FOR_SUM_FILE_PART_SIZE_INDEX = "SELECT SUM(file_part_size) AS file_part_size,MAX(file_part_index) AS file_part_index,MAX(created_at) AS created_at FROM %s WHERE deleted = 0" + " AND file_id = :file_id AND file_parent_path = :file_parent_path AND file_name = :file_name GROUP BY file_id,file_parent_path,file_name";
  /**
   * Ascending part index gives the order in which the parts are put back together.
   */
  String SQL_SELECT_FILE = "SELECT * FROM %s WHERE deleted = 0 AND file_id = :file_id ORDER BY file_part_index ASC";
  /**
   * Same as above but only for type 'F' rows, the ones that carry data.
   */
  String SQL_SELECT_FILE_HAVE_DATA = "SELECT * FROM %s WHERE deleted = 0 AND file_id = :file_id" + " AND file_type = 'F' ORDER BY file_part_index ASC";

  /** 根据remote_file_id查询文件数据 */
  String SQL_SELECT_BY_RF_ID_FROM_FILE_DATA = "SELECT * FROM %s WHERE deleted = 0 AND remote_file_id = :remote_file_id";
  /**
   * 查询文件最新的一个
   */
  String SQL_SELECT_FOR_COMPLETED = "SELECT * FROM %s WHERE deleted = 0 AND file_deleted = 0 AND file_part_last_index > -1 AND file_part_index = 0" + " AND file_parent_path = :file_parent_path AND file_name = :file_name ORDER BY updated_at DESC";
  /**
   * No deleted filter, so soft-deleted rows are returned too.
   */
  String SQL_SELECT_GET_RECORD_BY_ID = "SELECT * FROM %s WHERE id = :id";
  /**
   * Returns the head row of the file whatever its deleted state.
   */
  String SQL_SELECT_GET_RECORD_BY_FILE_ID = "SELECT * FROM %s WHERE file_id = :file_id AND file_part_index = 0";
  /**
   * Returns a row only when the file is live and completed; an empty result means it is either
   * unfinished or deleted.
   */
  String SQL_SELECT_CHECK_COMPLETED = "SELECT * FROM %s WHERE file_deleted = 0 AND deleted = 0 AND file_part_index = 0" + " AND file_part_last_index > -1 AND file_id = :file_id";

  /**
   * 查询未完成的文件
   */
  String SQL_SELECT_FOR_TIMEOUT = "SELECT * FROM %s WHERE deleted = 0 AND file_type = 'F' AND file_part_last_index = -1" + " AND file_parent_path = :file_parent_path AND file_name = :file_name ORDER BY updated_at DESC";
  /**
   * 查询所有超时未上传完成的
   */
  String SQL_SELECT_FOR_ALL_TIMEOUT = "SELECT * FROM %s WHERE deleted = 0 AND file_type = 'F' AND file_part_last_index = -1 AND file_part_index = 0" + " AND updated_at < :before_updated_at AND (file_parent_path = :file_parent_path OR (file_parent_path LIKE :like_file_parent_path))" + " ORDER BY created_at ASC";
  /**
   * 更新超时未上传完的文件
   */
  String SQL_UPDATE_FOR_TIMEOUT_DELETE = "UPDATE %s SET deleted = 1,deleted_at = :deleted_at,deleted_user_id = :deleted_user_id WHERE file_id = :file_id" + " AND deleted = 0";
  /**
   * 查询文件列表
   */
  String SQL_SELECT_FOR_LIST_ALL = "SELECT * FROM %s WHERE deleted = 0 AND file_part_index = 0 AND file_part_last_index > -1" + " AND file_parent_path LIKE :file_parent_path AND file_name LIKE :file_name ORDER BY created_at ASC";
  /**
   * 查询同步文件列表
   */
  String SQL_SELECT_FOR_LIST_ALL_SYNC = "SELECT * FROM %s WHERE file_part_index = 0 AND file_part_last_index > -1" + " AND file_parent_path LIKE :file_parent_path AND file_name LIKE :file_name AND deleted = 0"
      + " AND file_deleted = 0 AND file_modify_time >= :begin_time AND file_modify_time <= :end_time AND created_at <= :created_at" + " AND synced_on_hostnames NOT LIKE :synced_on_hostnames ORDER BY created_at ASC";

  /**
   * 查询删除的文件列表
   */
  String SQL_SELECT_FOR_LIST_ALL_DELETE = "SELECT * FROM %s WHERE file_part_index = 0 AND file_part_last_index > -1" + " AND file_parent_path LIKE :file_parent_path AND file_name LIKE :file_name AND file_deleted = 1" + " AND deleted = 0 AND file_modify_time >= :begin_time AND file_modify_time <= :end_time"
      + " AND created_at <= :created_at AND deleted_on_hostnames NOT LIKE :deleted_on_hostnames ORDER BY file_type,deleted_at ASC";
  /**
   * Has no deleted or completion filter, so it returns the latest activity at a path, including
   * deleted or unfinished versions.
   */
  String SQL_SELECT_FOR_LAST_UPDATE = "SELECT * FROM %s WHERE file_part_index = 0 AND file_parent_path = :file_parent_path AND file_name = :file_name" + " ORDER BY updated_at DESC";
  /**
   * 求出最首次的创建时间
   */
  String SQL_SELECT_FOR_FIRST_CREATED_AT = "SELECT * FROM %s WHERE deleted = 0 AND file_part_index = 0 AND file_part_last_index > -1" + " AND (file_parent_path = :file_parent_path OR (file_parent_path LIKE :like_file_parent_path)) AND deleted_on_hostnames NOT LIKE :deleted_on_hostnames ORDER BY created_at ASC";
  /**
   * 获取最大的table
   */
  String SQL_SELECT_FOR_MAX_DATA_TABLE = "SELECT * FROM %s WHERE deleted = 0 AND file_part_index = 0 AND file_part_last_index > -1 AND" + " (file_parent_path = :file_parent_path OR (file_parent_path LIKE :like_file_parent_path)) ORDER BY file_part_data_table DESC";
  /**
   * 单表扫描查询删除的文件列表
   */
  String SQL_SELECT_FOR_LIST_ALL_SCAN_DELETE = "SELECT * FROM %s WHERE file_deleted = 1 AND deleted = 0 AND file_part_index = 0 AND file_part_last_index > -1 AND file_part_data_table = :file_part_data_table AND file_modify_time >= :begin_time AND file_modify_time <= :end_time AND created_at <= :created_at" + " AND (file_parent_path = :file_parent_path OR (file_parent_path LIKE :like_file_parent_path)) AND deleted_on_hostnames NOT LIKE :deleted_on_hostnames ORDER BY created_at ASC";
  /**
   * 归档删除的记录
   */
  String SQL_SELECT_FOR_ARCHIVE_FILE_DELETED = "SELECT file_part_data_ds,file_part_data_table,file_id,file_type FROM %s" + " WHERE file_deleted = 1 AND deleted = 0 AND deleted_at <= :before_deleted_at AND file_type IN ('F','L')" + " AND (file_parent_path = :file_parent_path OR file_parent_path LIKE :like_file_parent_path) GROUP BY file_part_data_ds,file_part_data_table,file_id,file_type ORDER BY file_part_data_table ASC";
  /**
   * 查询过期的删除记录
   */
  String SQL_SELECT_FOR_ARCHIVE_DELETED = "SELECT file_part_data_ds,file_part_data_table,file_id,file_type FROM %s" + " WHERE deleted = 1 AND deleted_at <= :before_deleted_at" + " AND (file_parent_path = :file_parent_path OR file_parent_path LIKE :like_file_parent_path) GROUP BY file_part_data_ds,file_part_data_table,file_id,file_type ORDER BY file_part_data_table ASC";
}
