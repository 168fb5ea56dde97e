-- Tables of the database-backed file store (RemoteFile, DiskFile) and of IdentityCard.
-- PostgreSQL; the same file runs on H2 in PostgreSQL mode.
-- remote_file is RemoteFile.properties' TableName (default remote_file); each number n of a
-- DataMapping[i].TableRange needs a data table <TableName>_data_<n> in that mapping's database:
-- copy remote_file_data_0 for the others.

CREATE TABLE remote_file (
    id VARCHAR(32) NOT NULL PRIMARY KEY,
    source_hostname VARCHAR(255) NOT NULL,
    synced_on_hostnames TEXT NOT NULL,
    deleted_on_hostnames TEXT NOT NULL,
    file_id VARCHAR(32) NOT NULL,
    file_name VARCHAR(255) NOT NULL,
    file_parent_path VARCHAR(1024) NOT NULL,
    file_type CHAR(1) NOT NULL,
    file_part_index INTEGER NOT NULL,
    file_part_size BIGINT NOT NULL,
    file_part_data_ds VARCHAR(64) NOT NULL,
    file_part_data_table INTEGER,
    file_part_last_index INTEGER NOT NULL,
    file_size BIGINT NOT NULL,
    file_modify_time TIMESTAMP(3) NOT NULL,
    file_deleted INTEGER NOT NULL DEFAULT 0,
    created_user_id VARCHAR(64),
    updated_user_id VARCHAR(64),
    deleted_user_id VARCHAR(64),
    created_at TIMESTAMP(3) NOT NULL,
    updated_at TIMESTAMP(3) NOT NULL,
    deleted_at TIMESTAMP(3),
    deleted INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX remote_file_path_idx ON remote_file (file_parent_path, file_name, file_part_index);
CREATE INDEX remote_file_file_id_idx ON remote_file (file_id, file_part_index);
CREATE INDEX remote_file_deleted_idx ON remote_file (deleted, deleted_at);

CREATE TABLE remote_file_data_0 (
    id VARCHAR(32) NOT NULL PRIMARY KEY,
    file_id VARCHAR(32) NOT NULL,
    remote_file_id VARCHAR(32) NOT NULL,
    file_part_data BYTEA,
    created_at TIMESTAMP(3) NOT NULL,
    updated_at TIMESTAMP(3) NOT NULL,
    deleted_at TIMESTAMP(3),
    deleted INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX remote_file_data_0_remote_file_id_idx ON remote_file_data_0 (remote_file_id);
CREATE INDEX remote_file_data_0_file_id_idx ON remote_file_data_0 (file_id);
CREATE INDEX remote_file_data_0_deleted_idx ON remote_file_data_0 (deleted, deleted_at);

CREATE TABLE identity_card (
    id VARCHAR(32) NOT NULL PRIMARY KEY,
    identity_name VARCHAR(255) NOT NULL,
    identity_value BIGINT NOT NULL,
    generate_task_id VARCHAR(32) NOT NULL DEFAULT '0',
    created_user_id VARCHAR(64),
    updated_user_id VARCHAR(64),
    deleted_user_id VARCHAR(64),
    created_at TIMESTAMP(3) NOT NULL,
    updated_at TIMESTAMP(3) NOT NULL,
    deleted_at TIMESTAMP(3),
    deleted INTEGER NOT NULL DEFAULT 0
);
CREATE INDEX identity_card_name_idx ON identity_card (identity_name, deleted);
