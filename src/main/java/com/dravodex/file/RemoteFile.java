package com.dravodex.file;
import com.dravodex.cache.Cache;
import com.dravodex.cache.CacheArray;
import com.dravodex.cache.CacheArrayFilter;
import com.dravodex.datasource.CacheDriverExecutor;
import com.dravodex.datasource.Clock;
import com.dravodex.datasource.DriverDataSource;
import com.dravodex.datasource.IdentityCard;
import com.dravodex.log.Logger;
import com.dravodex.log.LoggerFactory;
import com.dravodex.tool.CipherTools;
import com.dravodex.tool.CommonTools;
import com.dravodex.tool.ConfigProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A file stored as rows in a database table: each row is one part of the file, keyed by file_id
 * and file_part_index, and part 0 carries the file's metadata. A file_part_last_index of -1 marks
 * an upload that has not completed.
 * <p>
 * A file whose records are kept in a database table: record writes, sync and delete
 * bookkeeping, and the existence checks.
 * <p>
 * Stores files as rows in database tables and runs background jobs that purge deleted files and
 * soft-delete stale partial uploads under this file's path.
 * <p>
 * Rows of one remote file are spread over data mappings from the "DataMapping" config; the static
 * maps are shared by all instances and keyed by dsKey, so each data source config keeps its own
 * rotation.
 */
@SuppressWarnings({ "deprecation" })
public class RemoteFile extends BaseFile implements RemoteFileSQL {
	
	// Shared data source pool keyed "<dsKey>.reader" and "<dsKey>.writer" for the main table, plus
	// "<digest of a mapping's data source path>.reader" and ".writer" entries added by
	// loadDataMapping. Instances copy references out of it in init, and reload puts a new entry
	// only when a configured path has changed.
	private static final Map<String, DriverDataSource> DATASOURCE_REMOTE_FILE = new ConcurrentHashMap<>();
	// Config per dsKey. The first instance for a config file loads and stores it here, and later
	// instances read it from this map instead of loading the file again.
	private static final Map<String, ConfigProperties> CONFIG_PROPS_REMOTE_FILE = new ConcurrentHashMap<>();
	// Remote paths currently queued for a disk write, mapped to the wall-clock ms at which they
	// were queued. addQueuePathMapping admits a path once, checkQueuePathMapping expires entries
	// older than LOGIC_TIMEOUT_MS and caps the count at MAX_QUEUE_SIZE, and the completed step of
	// writeToDisk removes the path again.
	private static final Map<String, Long> QUEUE_PATH_MAPPING = new ConcurrentHashMap<>();
	
	/**
	 * 数据表映射 data_mapping
	 * */
	private static final Map<String, ConfigProperties> DATA_MAPPING = new ConcurrentHashMap<>();
	/**
	 * 数据表映射列表 data_mapping
	 * */
	private static final Map<String, List<String>> DATA_MAPPING_LIST = new ConcurrentHashMap<>();
	/**
	 * 数据表映射列表索引 data_mapping
	 * */
	private static final Map<String, Integer> DATA_MAPPING_INDEX = new ConcurrentHashMap<>();
	
	/**
	 * 初次加载完成
	 * */
	protected static boolean FIRST_LOADED = false;
	
	/**
	 * 最大任务池尺寸 - 合并线程池
	 * */
	public static Integer MAX_POOL_SIZE = 100;
	
	/**
	 * 最大连接使用率
	 * */
	public static Double MAX_CONNECT_USAGE = 0.5;
	
	/**
	 * 最大内存使用率
	 * */
	public static Double MAX_MEMORY_USAGE = 0.8;
	
	/**
	 * 最大队列数量
	 * */
	public static Integer MAX_QUEUE_SIZE = 10;
	
	/**
	 * 最大文件尺寸
	 * */
	public static Long MAX_FILE_SZIE = -1L;
	/**
	 * 显示链接
	 * */
	public static boolean SHOW_LINK = false;
	/**
	 * 显示隐藏文件
	 * */
	public static boolean SHOW_HIDDEN = false;
	
	/**
	 * 只复制文件定义不复制内容
	 * */
	public static boolean COPY_STRUCTURE_ONLY = false;
	
	/**
	 * 最大文件路径长度
	 * */
	public static Integer MAX_FILE_PARENT_PATH_LENGTH = 200;
	
	/**
	 * 最大文件名称长度
	 * */
	public static Integer MAX_FILE_NAME_LENGTH = 200;
	
	/**
	 * 缓存数据超时时间
	 * */
	public static Integer CACHE_SECONDS = 5;
	
	/**
	 * 同步截止时间设置
	 * */
	public static Date SYNC_CUTOFF_TIME = null;
	
	/**
	 * 删除截止时间设置
	 * */
	public static Date DELETE_CUTOFF_TIME = null;
	
	// One IdentityCard shared by generateId and generateDataId, built lazily on the first call
	// made with identity cards enabled and reused by both methods afterwards.
	private static IdentityCard identityCard = null;
	
	/**
	 * RemoteFile配置
	 * */
	private static File appRemoteFile = null;
	
	/**
	 * 数据源 - 读
	 * */
	private DriverDataSource dataSourceReader = null;
	
	/**
	 * 数据源 - 写
	 * */
	private DriverDataSource dataSourceWriter = null;
	
	/**
	 * 数据源路径 - 读
	 * */
	private String dataSourceReaderPath = null;
	
	/**
	 * 数据源路径 - 写
	 * */
	private String dataSourceWriterPath = null;
	
	/**
	 * 操作用户
	 * */
	private String modifyUserId = null;
	
	/**
	 * 文件分段尺寸
	 * */
	private Integer filePartSize = null;
	
	/**
	 * 使用身份证
	 * */
	private Boolean identityCardEnable = false;
	
	/**
	 * 身份证名称
	 * */
	private String identityCardName = null;
	
	/**
	 * 身份证前缀
	 * */
	private String identityCardPrefix = null;
	
	/**
	 * 身份证后缀
	 * */
	private Integer identityCardSuffix = 0;
	
	/**
	 * 最后修改时间
	 * */
	private Timestamp modifyTime = null;
	
	/**
	 * RemoteFile配置
	 * */
	protected ConfigProperties configProperties = null;
	
	/**
	 * 文件Id
	 * */
	protected String fileId = null;
	
	/**
	 * 表名
	 * */
	protected String tableName = null;
	
	/**
	 * 数据表映射
	 * */
	protected Integer dataMappingTable = null;
	
	/**
	 * 数据库表映射数据源
	 * */
	protected String dataMappingDs = null;
	
	// Reader for the part data table of the row handled last. It is set from a row's
	// file_part_data_ds by calculateDataMappingDataSourceReader or from the current mapping by the
	// writer rotation, and readPart and the archive jobs read part bytes through it.
	protected DriverDataSource dataMappingDataSourceReader = null;
	
	// Writer for the part data table chosen by calculateDataMappingDataSourceWriter. writeTo,
	// writeToBatch and createLink insert the part bytes through it, while the file rows themselves
	// go through dataSourceWriter.
	protected DriverDataSource dataMappingDataSourceWriter = null;
	
	// Digest of the config file's absolute path, set in init. Every static map key starts with it,
	// so instances built from different config files keep separate data sources, settings objects
	// and mapping rotations.
	protected String dsKey = null;
	
	/**
	 * 队列提前时间
	 * */
	public static Long BEFORE_THE_QUEUE_TIME = 1000L * 60;
	
	/**
	 * 批量大小
	 * */
	public static Integer BATCH_SIZE = 10;
	
	/**
	 * 默认操作用户
	 * */
	public static String DEFAULE_MODIFY_USER_ID = null;
	
	// Per-instance logger, named after the runtime class so subclasses log under their own name.
	private Logger log = null;
	
	/**
	 * 合并线程池
	 * */
	private static ExecutorService mergePool = null;
	
	// Each new instance draws a fresh 16-character file id before initGlobal runs. writeTo,
	// getLastIndexRecord and both complete methods match on this id, so appends and completion see
	// only the parts written through the same instance, while reads, exists and the type checks
	// find the file by parent path and name.
	public RemoteFile(String path) {
		super(path);
		log = LoggerFactory.getLogger(this.getClass());
		fileId = CommonTools.generateId(16);
		initGlobal();
	}
	
	// Same setup as the path constructor, starting from an existing java.io.File.
	public RemoteFile(File origin) {
		super(origin);
		log = LoggerFactory.getLogger(this.getClass());
		fileId = CommonTools.generateId(16);
		initGlobal();
	}
	
	// Creates the shared merge pool at most once; a later call with another size leaves both the
	// existing pool and MAX_POOL_SIZE unchanged. If this never runs, executeSyncRunnable creates
	// the pool on first use with the current MAX_POOL_SIZE.
	public static synchronized void initPool(int poolSize) {
		
		if(mergePool == null) {
			MAX_POOL_SIZE = poolSize;
			LoggerFactory.getLogger(RemoteFile.class).mark("MAX_POOL_SIZE={}", MAX_POOL_SIZE);
			mergePool = Executors.newFixedThreadPool(MAX_POOL_SIZE);
		}
		
	}
	
	// Binds this instance to the shared state for its config file. The first instance for a dsKey
	// finds no cached data sources, loads the properties file, stores it and runs reload; every
	// instance then sets its own data source paths and runs reload again, because per-instance
	// settings such as tableName, filePartSize and the identity card fields are assigned only
	// there.
	private synchronized void init() {
		dsKey = CommonTools.md5(appRemoteFile.getAbsolutePath());
		dataSourceReader = DATASOURCE_REMOTE_FILE.get(String.format("%s.reader", dsKey));
		dataSourceWriter = DATASOURCE_REMOTE_FILE.get(String.format("%s.writer", dsKey));
		configProperties = CONFIG_PROPS_REMOTE_FILE.get(dsKey);
		// Both data sources missing means no instance has finished a reload for this config file
		// yet.
		if(dataSourceReader == null && dataSourceWriter == null) {
			try {
				// A missing config file raises an IOException that the catch below only logs, so
				// the constructor still returns.
				if(!appRemoteFile.exists()) {
					throw new IOException(String.format("Not exist '%s'.", appRemoteFile.getAbsolutePath()));
				}
				configProperties = new ConfigProperties();
				// Callback handed to ConfigProperties.load; whenever it runs it repeats reload on
				// this instance and logs the outcome, and any error inside it is logged rather
				// than thrown.
				Runnable updatedRun = new Runnable() {
					@Override
					public void run() {
						try {
							reload();
							LoggerFactory.getLogger(RemoteFile.class).mark("RemoteFile Reloaded");
						} catch (Exception e) {
							log.error(e.getMessage(), e);
						}
					}
				};
				configProperties.load(appRemoteFile, updatedRun);
				// Stored before the first reload so instances built later reuse this object
				// instead of loading the file a second time.
				CONFIG_PROPS_REMOTE_FILE.put(dsKey, configProperties);
				
				String dataSourcePath = configProperties.getString("DataSource");
				// Reader and writer paths fall back to the single DataSource entry when no
				// separate path is configured for them.
				dataSourceReaderPath = configProperties.getString("DataSourceReader", dataSourcePath);
				dataSourceWriterPath = configProperties.getString("DataSourceWriter", dataSourcePath);
				reload();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		
		// Runs both for a config reused from the shared map and for one just loaded. On first load
		// reload therefore runs twice; the second run finds the data sources unchanged and the
		// mappings already registered, and leaves them as they are.
		if(configProperties != null) {
			String dataSourcePath = configProperties.getString("DataSource");
			dataSourceReaderPath = configProperties.getString("DataSourceReader", dataSourcePath);
			dataSourceWriterPath = configProperties.getString("DataSourceWriter", dataSourcePath);
			reload();
		}
		
		// Picks the data mapping for this instance's writes. Each call advances the shared
		// rotation for the dsKey, so merely constructing an instance counts as one use of the
		// current mapping.
		calculateDataMappingDataSourceWriter(this);
	}
	
	// Resolves the config file once per JVM through CommonTools.getSystemProperties, with the
	// APP_REMOTE_FILE key and the RemoteFile.properties fallback name, then binds this instance to
	// it.
	private synchronized void initGlobal() {
		if(appRemoteFile == null) {
			appRemoteFile = CommonTools.getSystemProperties(RemoteFile.class, "APP_REMOTE_FILE", "RemoteFile.properties");
			
		}
		init();
	}
	
	// Copies every setting from the config into fields, clamps out-of-range values, rebuilds data
	// sources whose path changed and registers new data mappings. The static settings are shared
	// by all instances, so the latest reload sets them for all of them. Any exception is logged
	// and swallowed, leaving the fields assigned before the failure in place and FIRST_LOADED
	// unchanged.
	private synchronized void reload() {
		try {
			
			// Logic timeouts in ms with defaults of five minutes, one minute and one minute. A
			// LogicTimeout of zero or less is later replaced by fifteen minutes, not by this
			// five-minute default.
			LOGIC_TIMEOUT_MS = configProperties.getMilliSeconds("LogicTimeout", 1000L * 60 * 5);
			LOGIC_ACCESS_TIMEOUT_MS = configProperties.getMilliSeconds("LogicAccessTimeout", 1000L * 60);
			LOGIC_CHECK_TIMEOUT_MS = configProperties.getMilliSeconds("LogicCheckTimeout", 1000L * 60);
			
			// Maximum file size with a default of 1048576 bytes (1 MiB); zero or negative values
			// are reset to that default below.
			MAX_FILE_SZIE = configProperties.getFileSize("MaxFileSize", 1048576L);
			SHOW_HIDDEN = configProperties.getBoolean("ShowHidden", false);
			SHOW_LINK = configProperties.getBoolean("ShowLink", false);
			COPY_STRUCTURE_ONLY = configProperties.getBoolean("CopyStructureOnly", false);
			MAX_QUEUE_SIZE = configProperties.getInteger("MaxQueueSize", 10);
			BATCH_SIZE = configProperties.getInteger("BatchSize", 10);
			MAX_CONNECT_USAGE = configProperties.getDouble("MaxConnectUsage", 0.5D);
			MAX_MEMORY_USAGE = configProperties.getDouble("MaxMemoryUsage", 0.8D);
			// Defaults to 15 s here, so after the first reload the 60 s field initializer no
			// longer applies. The sync, delete and scan-delete queries skip rows created within
			// this window before now.
			BEFORE_THE_QUEUE_TIME = configProperties.getMilliSeconds("BeforeTheQueueTime", 1000L * 15);
			
			MAX_FILE_PARENT_PATH_LENGTH = configProperties.getInteger("MaxFileParentPathLength", 200);
			MAX_FILE_NAME_LENGTH = configProperties.getInteger("MaxFileNameLength", 200);
			
			CACHE_SECONDS = configProperties.getInteger("CacheSeconds", 5);
			
			// Lower bounds on file_modify_time for the sync and delete scans. When the config has
			// no entry the fallback text is parsed instead, and a null result makes those scans
			// use 0 ms as the bound.
			SYNC_CUTOFF_TIME = configProperties.getDateTime("SyncCutoffTime", "0000-01-01 00:00:00.0000");
			DELETE_CUTOFF_TIME = configProperties.getDateTime("DeleteCutoffTime", "0000-01-01 00:00:00.0000");
			
			// Clamping step: a negative queue lead time, connection usage, memory usage, access
			// timeout, check timeout or cache time is reset, while batch size, queue size, file
			// size, logic timeout and both length limits must be strictly positive. Zero stays
			// allowed for the queue lead time, both usage ratios, the access and check timeouts
			// and the cache seconds.
			if(BEFORE_THE_QUEUE_TIME < 0) {
				BEFORE_THE_QUEUE_TIME = 1000L * 15;
			}
			
			if(MAX_CONNECT_USAGE < 0) {
				MAX_CONNECT_USAGE = 0D;
			}
			
			if(MAX_MEMORY_USAGE < 0) {
				MAX_MEMORY_USAGE = 0D;
			}
			
			// BATCH_SIZE must stay positive: copyFrom advances the start index of each written
			// group by BATCH_SIZE, so zero would give every group the same part indexes.
			if(BATCH_SIZE <= 0) {
				BATCH_SIZE = 10;
			}
			
			// checkQueuePathMapping refuses new paths once the map holds MAX_QUEUE_SIZE entries,
			// so zero would block every queued disk write.
			if(MAX_QUEUE_SIZE <= 0) {
				MAX_QUEUE_SIZE = 10;
			}
			
			if(MAX_FILE_SZIE <= 0) {
				MAX_FILE_SZIE = 1048576L;
			}
			
			// LOGIC_TIMEOUT_MS also expires queue entries in checkQueuePathMapping and, multiplied
			// by BATCH_SIZE, sets the age at which startArchiveForTimeout soft-deletes unfinished
			// uploads.
			if(LOGIC_TIMEOUT_MS <= 0) {
				LOGIC_TIMEOUT_MS = 1000L * 60 * 15;
			}
			
			if(LOGIC_ACCESS_TIMEOUT_MS < 0) {
				LOGIC_ACCESS_TIMEOUT_MS = 1000L * 60;
			}
			
			if(LOGIC_CHECK_TIMEOUT_MS < 0) {
				LOGIC_CHECK_TIMEOUT_MS = 1000L * 60;
			}
			
			if(MAX_FILE_PARENT_PATH_LENGTH <= 0) {
				MAX_FILE_PARENT_PATH_LENGTH = 200;
			}
			
			if(MAX_FILE_NAME_LENGTH <= 0) {
				MAX_FILE_NAME_LENGTH = 200;
			}
			
			// CACHE_SECONDS is the time-to-live passed to Cache.set for the part-0 lookups; zero
			// is kept as configured.
			if(CACHE_SECONDS < 0) {
				CACHE_SECONDS = 0;
			}
			
			log.debug("LOGIC_TIMEOUT_MS={}", LOGIC_TIMEOUT_MS);
			log.debug("LOGIC_ACCESS_TIMEOUT_MS={}", LOGIC_ACCESS_TIMEOUT_MS);
			log.debug("LOGIC_CHECK_TIMEOUT_MS={}", LOGIC_CHECK_TIMEOUT_MS);
			log.debug("MAX_FILE_SZIE={}", MAX_FILE_SZIE);
			log.debug("SHOW_HIDDEN={}", SHOW_HIDDEN);
			log.debug("SHOW_LINK={}", SHOW_LINK);
			log.debug("COPY_STRUCTURE_ONLY={}", COPY_STRUCTURE_ONLY);
			log.debug("MAX_QUEUE_SIZE={}", MAX_QUEUE_SIZE);
			log.debug("BATCH_SIZE={}", BATCH_SIZE);
			log.debug("MAX_CONNECT_USAGE={}", MAX_CONNECT_USAGE);
			log.debug("MAX_MEMORY_USAGE={}", MAX_MEMORY_USAGE);
			log.debug("MAX_FILE_PARENT_PATH_LENGTH={}", MAX_FILE_PARENT_PATH_LENGTH);
			log.debug("MAX_FILE_NAME_LENGTH={}", MAX_FILE_NAME_LENGTH);
			log.debug("CACHE_SECONDS={}", CACHE_SECONDS);
			
			// Fresh paths, read to compare with the ones this instance currently uses.
			String dataSourcePath = configProperties.getString("DataSource");
			String reloadDataSourceReaderPath = configProperties.getString("DataSourceReader", dataSourcePath);
			String reloadDataSourceWriterPath = configProperties.getString("DataSourceWriter", dataSourcePath);
			
			// Chunk size that copyFrom hands to DiskFile.split, default 1048576 bytes; the
			// configured size is narrowed to int and reset to the default when it is not positive.
			filePartSize = configProperties.getFileSize("FilePartSize", 1048576L).intValue();
			if(filePartSize <= 0) {
				filePartSize = 1048576;
			}
			
			// Main table name substituted by formatSql; part data tables are named from it as
			// "<table>_data_<n>" in getDataMappingTableName.
			tableName = configProperties.getString("TableName", "remote_file");
			// Identity card settings read by generateId and generateDataId whenever ids for new
			// rows are made.
			identityCardEnable = configProperties.getBoolean("IdentityCardEnable", false);
			identityCardName = configProperties.getString("IdentityCardName", "RemoteFile");
			identityCardPrefix = configProperties.getString("IdentityCardPrefix", "RMF");
			identityCardSuffix = configProperties.getInteger("IdentityCardSuffix", 0);
			
			// A data source below is rebuilt only when it is missing or its path changed, so a
			// reload with the same paths keeps the existing pools. A rebuilt one replaces the
			// shared entry under these keys; other instances keep the reference they copied in
			// init until they run their own reload.
			String readerDsKey = String.format("%s.reader", dsKey);
			String writerDsKey = String.format("%s.writer", dsKey);
			
			// 读写数据源初始化
			if(dataSourceReader == null || !dataSourceReaderPath.equals(reloadDataSourceReaderPath)) {
				dataSourceReaderPath = reloadDataSourceReaderPath;
				dataSourceReader = new DriverDataSource(new File(dataSourceReaderPath));
				DATASOURCE_REMOTE_FILE.put(readerDsKey, dataSourceReader);
			}
			
			if(dataSourceWriter == null || !dataSourceWriterPath.equals(reloadDataSourceWriterPath)) {
				dataSourceWriterPath = reloadDataSourceWriterPath;
				dataSourceWriter = new DriverDataSource(new File(dataSourceWriterPath));
				DATASOURCE_REMOTE_FILE.put(writerDsKey, dataSourceWriter);
			}
			
			// Registers mappings whose name is not yet known for this dsKey; a mapping already
			// registered keeps its earlier settings even if its config entry has changed.
			loadDataMapping(this);
			
			// Set only when the whole reload went through without an exception.
			FIRST_LOADED = true;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		
	}
	
	// Replaces the single %s in the SQL with tableName. The SQL text must hold that one specifier
	// and no other % sign, which is why the LIKE wildcards used in this class are passed as bound
	// parameters.
	public String formatSql(String sql) {
		return String.format(sql, tableName);
	}
	
	// Same substitution with the part data table name, which depends on dataMappingTable; a
	// calculateDataMapping call or readPart must have set it for the row being handled before this
	// runs.
	public String formatSqlForFilePartData(String sql) {
		return String.format(sql, getDataMappingTableName());
	}
	
	// Copies this remote entry to diskFile and returns it. A link becomes a disk link whose target
	// is the stored part data, a file is streamed part by part through merge, and anything else is
	// treated as a folder whose descendants are listed and written one by one, recursing for files
	// and links.
	public DiskFile writeToDisk(DiskFile diskFile) throws IOException {
		
		// A missing remote file is only logged; isLink and isFile then report false and the folder
		// branch runs, writing whatever rows exist under this path.
		if(!this.exists()) {
			log.mark(String.format("The remote file '%s' does not exist.", this.getPath()));
		}
		
		final RemoteFile self = this;
		
		// The remote modify time is handed to the disk file before any write, so it is in place
		// when the file is created.
		Timestamp rfModifyTime = self.getModifyTime();
		if(rfModifyTime != null) {
			diskFile.setModifyTimeMsFromClock(rfModifyTime.getTime());
		}
		
		if(this.isLink()) {
			if(isDebug(self)) {
				LoggerFactory.getLogger(RemoteFile.class).mark("CreateDiskLink - {}", diskFile.getPath());
			}
			// The target is decoded with CHARSET, the charset createLink used to encode it.
			diskFile.createLink(new String(this.readAllBytes(), BaseFile.CHARSET));
		}else if(isFile()) {
			
			// merge calls process once per stored part in part order and completed after the last
			// one. This FilePart decrypts each part, buffers it and writes the buffer to disk
			// every BATCH_SIZE parts, so the fields below hold state across those calls.
			this.merge(new FilePart() {
				
				final List<byte[]> partDataList = new ArrayList<>();
				
				// True when the target name ends in ".writing.tmp~", the temporary download name
				// used by getSyncRunnable; completed then moves the temp file to the real name.
				boolean isWritingDf = false;
				
				// Set once this merge has opened the disk file; only such a file is deleted on failure.
				boolean opened = false;
				
				// The file the temp file is renamed to in completed; it stays null for direct
				// writes.
				DiskFile realDf = null;
				
				@Override
				protected void process(int partIndex, byte[] data) throws IOException {
					
					// The thread is renamed per merged file so logs and thread dumps show which
					// target is being written.
					Thread.currentThread().setName(String.format("RemoteFile-writeToDisk-merge-%s", diskFile.getOrigin().getName()));
					
					try {
						
						// Under a sync root the target must already carry the modify lock that
						// getSyncRunnable takes before queueing; without it the write is refused.
						if(RemoteFile.this.syncRoot != null && !diskFile.isLogicModify()) {
							throw new IOException(String.format("The file '%s' missing modify logic lock.", self.getPath()));
						}
						
						// The lock matters only when mirroring under a sync root.
						if(diskFile != null && RemoteFile.this.syncRoot != null) {
							diskFile.logicModify();
						}
						
						String fileName = diskFile.getOrigin().getName();
						
						// Recomputed on every part, but it depends on the target name alone, so it
						// has the same value for all parts of one merge.
						isWritingDf = fileName.matches("^.*\\.writing.tmp~$");
						
						if(isWritingDf) {
							// First part of a temp write: a stale temp file is removed, realDf is
							// derived by stripping the suffix, and the temp file is opened.
							// Example: "/d/a.txt.writing.tmp~" gives realDf "/d/a.txt".
							if(partIndex == 0) {
								if(diskFile.exists()) {
									diskFile.delete();
								}
								if(BaseFile.isDebug(self)) {
									LoggerFactory.getLogger(RemoteFile.class).mark("CreateDiskFile - {}", diskFile.getPath());
								}
								String realFileName = fileName.replaceFirst("\\.writing\\.tmp~", "");
								String realDfPath = String.format("%s/%s", diskFile.getParent(), realFileName);
								realDf = new DiskFile(realDfPath);
								// realDf gets the temp file's copy-structure-only flag and the
								// sync root.
								DiskFile.copyAttrs(realDf, diskFile.isCopyStructureOnly(), diskFile.syncRoot);
								if(!diskFile.manualOpen(true)) {
									throw new IOException(String.format("The disk file '%s' cannot open.", diskFile.getPath()));
								}
								opened = true;
							}
							
							// Each part is decrypted as it arrives, using the current encryption
							// setting.
							partDataList.add(RemoteFile.this.decrypt(data));
							
							// Parts are buffered and written in groups: with BATCH_SIZE 10, parts
							// 0 to 9 go to disk together when part 9 arrives, so at most
							// BATCH_SIZE decrypted parts are held in memory at once.
							if(partDataList.size() >= RemoteFile.BATCH_SIZE) {
								
								// The lock on the final name is refreshed before each flush;
								// completed releases it in its finally block.
								if(realDf != null) {
									realDf.logicModify();
								}
								
								ByteArrayOutputStream ops = new ByteArrayOutputStream();
								
								int size = partDataList.size();
								
								for(int i = 0; i < size; i++) {
									byte[] partData = partDataList.get(i);
									ops.write(partData);
								}
								
								diskFile.manualWrite(ops.toByteArray());
								
								partDataList.clear();
							}
						}else {
							// A direct, non-temp target is never replaced: part 0 fails if the
							// disk file already exists.
							if(partIndex == 0) {
								if(diskFile.exists()) {
									throw new IOException(String.format("The remote file '%s' already exist.", diskFile.getPath()));
								}
								if(BaseFile.isDebug(self)) {
									LoggerFactory.getLogger(RemoteFile.class).mark("CreateDiskFile - {}", diskFile.getPath());
								}
								if(!diskFile.manualOpen(true)) {
									throw new IOException(String.format("The disk file '%s' cannot open.", diskFile.getPath()));
								}
								opened = true;
							}
							
							partDataList.add(RemoteFile.this.decrypt(data));
							
							if(partDataList.size() >= RemoteFile.BATCH_SIZE) {
								
								ByteArrayOutputStream ops = new ByteArrayOutputStream();
								
								int size = partDataList.size();
								
								for(int i = 0; i < size; i++) {
									byte[] partData = partDataList.get(i);
									ops.write(partData);
								}
								
								diskFile.manualWrite(ops.toByteArray());
								
								partDataList.clear();
							}
						}
					} catch (Exception e) {
						RemoteFile.this.log.warn(e.getMessage(), e);
						// On any failure the partial file is closed and deleted, so no truncated
						// file is left behind under the target name; a file that was there before
						// stays untouched.
						if(diskFile != null && opened) {
							diskFile.manualClose();
							diskFile.delete();
						}
						// Rethrown so merge's filter logs it and sets its terminated flag.
						throw new IOException(e.getMessage(), e);
					}
				}
				
				// Called by merge after the last part: flushes what is left, closes the file,
				// checks the lock, moves a temp file to its real name and records this host as
				// synced, then hides dot-files. The finally block releases the queue entry and the
				// locks whatever happened before it.
				@Override
				protected void completed(int lastPartIndex, Timestamp modifyTime, long fileSize) throws IOException {
					
					// Remainder smaller than a group: with 23 parts and BATCH_SIZE 10, process
					// wrote parts 0-9 and 10-19, and parts 20-22 are written here.
					if(partDataList.size() > 0) {
						
						ByteArrayOutputStream ops = new ByteArrayOutputStream();
						
						int size = partDataList.size();
						
						for(int i = 0; i < size; i++) {
							byte[] partData = partDataList.get(i);
							ops.write(partData);
						}
						
						diskFile.manualWrite(ops.toByteArray());
						
						partDataList.clear();
					}
					
					// Closed before the lock check and the move, so the rename works on a finished
					// file.
					diskFile.manualClose();
					
					try {
						
						// If the lock vanished while writing, the written file is deleted and the
						// exception below is only logged, so nothing is renamed or marked synced.
						if(RemoteFile.this.syncRoot != null && !diskFile.isLogicModify()) {
							diskFile.delete();
							throw new IOException(String.format("The file '%s' missing modify logic lock.", diskFile.getPath()));
						}
						
						// The temp file is moved to realDf's path; syncedToDisk then adds this
						// host to synced_on_hostnames only when realDf exists at that point.
						if(isWritingDf) {
							if(diskFile.exists()) {
								diskFile.moveTo(realDf.getPath());
								if(BaseFile.isDebug(self)) {
									LoggerFactory.getLogger(RemoteFile.class).mark("CompletedDiskFile - {}", realDf.getPath());
								}
							}
							
							if(realDf.exists()) {
								self.syncedToDisk();
							}
						}
						
						// A leading dot marks the file hidden through the DOS attribute.
						if(realDf == null) {
							if(diskFile != null && diskFile.getOrigin().getName().startsWith(".")) {
								setHidden(diskFile.getPath());
							}
						}else {
							if(realDf.getOrigin().getName().startsWith(".")) {
								setHidden(realDf.getPath());
							}
						}
					} catch (Exception e) {
						RemoteFile.this.log.error(e.getMessage(), e);
					} finally {
						// The queue entry and the locks are released on failure too, so a later
						// pass can write the file again.
						RemoteFile.removeQueuePathMapping(self.getPath());
						
						if(diskFile != null && RemoteFile.this.syncRoot != null) {
							diskFile.removeLogicModify();
						}
						
						if(realDf != null) {
							realDf.removeLogicModify();
						}
					}
				}
				
				// Closes the disk file when the caller signals the end of the parts; a failure to
				// close is only logged.
				@Override
				protected void ended(int lastPartIndex, long fileSize) {
					try {
						if(diskFile != null) {
							diskFile.manualClose();
						}
					} catch (Exception e) {
						RemoteFile.this.log.error(e.getMessage(), e);
					}
				}
			});
		}else {
			// Folder branch: the first query returns direct children (parent equal to this path,
			// matched with LIKE but without a wildcard) and the second, with the parent pattern
			// "path/%", every deeper level, so the loop covers the whole subtree.
			List<Map<String, Object>> writeList = this.list(getPath(), "%");
			writeList.addAll(this.list(parsePath(getPath() + "/%"), "%"));
			
			int size = writeList.size();
			
			// The disk folder is made only when at least one child row exists; an empty remote
			// folder creates nothing here.
			if(size > 0 && !diskFile.exists()) {
				if(isDebug(self)) {
					log.mark("CreateDiskDir - {} ", diskFile.getPath());
				}
				diskFile.mkdirs();
			}
			
			for(Map<String, Object> item : writeList) {
				
				RemoteFile rf = new RemoteFile(String.format("%s/%s", item.get("file_parent_path"), item.get("file_name")));
				
				// Skips a row that maps back to this path, which would otherwise recurse into this
				// same call.
				if(rf.getPath().equals(this.getPath())) {
					continue;
				}
				
				// 路径按字面替换，不按正则解释
				String dfPath = rf.getPath().replaceFirst(Pattern.quote(this.getPath()), Matcher.quoteReplacement(diskFile.getPath()));
				
				// Example of the mapping above: this path "/r/a", disk target "/d/a" and child
				// "/r/a/x/y" give "/d/a/x/y".
				DiskFile df = new DiskFile(dfPath);
				
				// Children get this instance's sync root, not the one carried by diskFile.
				DiskFile.copyAttrs(df, false, syncRoot);
				
				Timestamp mt = rf.getModifyTime();
				
				if(mt != null) {
					df.setModifyTimeMsFromClock(mt.getTime());
				}
				
				// Folders are created directly because the deeper rows are already in the list;
				// files and links recurse through writeToDisk on the child.
				if(rf.isDir()) {
					if(!df.exists()) {
						if(isDebug(self)) {
							log.mark("CreateDiskDir - {}", diskFile.getPath());
						}
						df.mkdirs();
					}
				}else {
					rf.writeToDisk(df);
				}
			}
		}
		
		return diskFile;
	}
	
	// Writes to the same absolute path on the local disk, using this file's sync root.
	public DiskFile writeToDisk() throws IOException {
		DiskFile df = new DiskFile(origin.getAbsolutePath());
		DiskFile.copyAttrs(df, false, syncRoot);
		return this.writeToDisk(df);
	}
	
	// Writes to the given disk path with this file's sync root.
	public DiskFile writeToDisk(String path) throws IOException {
		DiskFile df = new DiskFile(path);
		DiskFile.copyAttrs(df, false, syncRoot);
		return this.writeToDisk(df);
	}
	
	// Completed means a live part-0 row (deleted 0, file_deleted 0) whose file_part_last_index is
	// above -1; the answer can be up to CACHE_SECONDS old.
	public boolean isCompleted() throws IOException {
		return getCompletedRecord() != null;
	}

	// Finds the newest completed, live part-0 row for this parent path and name. Results are
	// cached for CACHE_SECONDS under a key built from the SQL and the parameters; only found rows
	// are cached, so a missing or unfinished file is queried again on every call.
	public Map<String, Object> getCompletedRecord() throws IOException {
		String sql = formatSql("SELECT * FROM %s WHERE deleted = 0 AND file_deleted = 0 AND file_part_last_index > -1 AND file_part_index = 0 AND file_parent_path = :file_parent_path AND file_name = :file_name ORDER BY updated_at DESC");
		Map<String, Object> dataRecord = new HashMap<String, Object>();
		dataRecord.put("file_name", origin.getName());
		dataRecord.put("file_parent_path", getParent());

		// The key embeds both the SQL text and the parameter map, so lookups for the same path
		// share one cache entry.
		String cacheKey = String.format("first-%s-%s", sql, dataRecord);
		Map<String, Object> record = (Map) Cache.get(cacheKey);

		if (record == null) {
			CacheDriverExecutor executor = null;
			Connection conn = null;
			try {
				// A connection is taken per call and handed to the executor; only the executor is
				// closed in finally.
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

	// Fetches any row by primary id, whatever its part index or deleted flags, without caching;
	// deletedToDiskAndSub and the id-based host checks rely on it.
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

	// Part-0 row of a file id in any deleted state, read without caching.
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

	// Newest part-0 row for this path by updated_at, including deleted and unfinished ones. The
	// last-source, last-operate and last-modify helpers read from it, so they also see deletions.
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

	// Creation time of the oldest completed, not soft-deleted row whose parent is this path or
	// lies below it, skipping rows already deleted on this host. For host "h1" the pattern is
	// "%;h1;%", which matches ";h0;h1;" but not ";h10;". Returns null when nothing matches.
	protected Timestamp getFirstCreatedAt() throws IOException {
		String sql = formatSql(
				"SELECT * FROM %s WHERE deleted = 0 AND file_part_index = 0 AND file_part_last_index > -1 AND (file_parent_path = :file_parent_path OR (file_parent_path LIKE :like_file_parent_path)) AND deleted_on_hostnames NOT LIKE :deleted_on_hostnames ORDER BY created_at ASC");
		Map<String, Object> dataRecord = new HashMap<String, Object>();
		dataRecord.put("file_parent_path", getPath());
		dataRecord.put("like_file_parent_path", parsePath(getPath() + "/%"));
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

	// Highest file_part_data_table among completed, not soft-deleted rows in this subtree, or 0
	// when there are none.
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

			// Parsed through its string form since the driver may return the column as any numeric
			// type.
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

	// Newest part-0 row by created_at for this path, in any deleted or completion state, read
	// without caching.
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

	// Counts part-0 rows of any state whose parent is exactly the given folder, so only direct
	// children are counted.
	private int countAllSubFiles(String fileParentPath, String fileName) throws IOException {
		// The rows whose parent is the folder fileParentPath/fileName.
		String sql = formatSql(
				"SELECT COUNT(id) AS as_count FROM %s WHERE file_parent_path = :file_parent_path AND file_part_index = 0");
		Map<String, Object> dataRecord = new HashMap<String, Object>();
		dataRecord.put("file_parent_path", parsePath(fileParentPath + "/" + fileName));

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

	// Cached lookup of the live part-0 row for this path, finished or not. exists, isFile,
	// isDirectory, isLink and getModifyTime all answer from it, so an upload still in progress
	// already counts as existing. Only found rows are cached, for CACHE_SECONDS.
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

	// Same query as getFirstFilePart, but the cached entry is dropped first so the answer reflects
	// the table now; the fresh row, if any, is cached again.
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

	// Highest-index row for this instance's file id at this path, in any deleted state; writeTo
	// uses it to refuse folders, links and deleted files and to number appended parts.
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

	// True only when there is no completed record, an unfinished, not soft-deleted F row exists at
	// this path, no completed part 0 exists for that row's file id, and that row's updated_at lies
	// more than timeoutMs before now. Example: timeoutMs 300000 with the last part written six
	// minutes ago gives true.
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

			Map<String, Object> completedRecord = getCompletedRecord();
			if (completedRecord != null) {
				return false;
			}

			// Newest unfinished file row at this path, of any part index.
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
				// updated_at is read as a java.sql.Timestamp, so the difference with the clock
				// time is in ms.
				return clock.getTime() - ((java.sql.Timestamp) record.get("updated_at")).getTime() > timeoutMs;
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

	// Points this instance's mapping fields at the row's data source and table, then reads the
	// part bytes from "<table>_data_<n>" by the row's id. Returns null when the row records no
	// table (-1 or lower). The fields it sets stay in place afterwards, so
	// formatSqlForFilePartData keeps using them until the next mapping call.
	private Map<String, Object> readPart(Map<String, Object> rfRecord) throws IOException {
		CacheDriverExecutor executor = null;
		Connection conn = null;
		try {
			// calculate file data source.
			RemoteFile.calculateDataMappingDataSourceReader(this, rfRecord);
			if (dataMappingTable <= -1) {
				// no data mapping table, the part data does not exist.
				return null;
			}

			new Clock();

			conn = dataMappingDataSourceReader.getConnection();
			conn.setAutoCommit(true);

			executor = new CacheDriverExecutor(conn);
			Map<String, Object> dataRecord = new HashMap<String, Object>();
			// The part data row is found by remote_file_id, the id of the file row it belongs to,
			// among data rows not flagged deleted.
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

	// Streams the stored parts of this file to filePart. Only a completed file is read: its file
	// id selects every not soft-deleted F row in part order, each row's bytes are fetched from
	// that row's own data table and passed, still encrypted if encryption is on, to process, and
	// completed follows the last row. A file without a completed record gets no callbacks at all.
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

					// Filter fields that carry the running byte total and the last row between
					// execute calls.
					long fileSize = 0L;

					Map<String, Object> fp = null;
					Map<String, Object> item = null;

					@Override
					public void execute(Integer index, Object o) {
						try {
							// Each row streamed in is one F row of the file, arriving in part
							// order.
							item = (Map<String, Object>) o;

							fp = readPart(item);

							Object fpData = null;

							// A row without part data counts as an empty part rather than an
							// error.
							if (fp == null) {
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

							// The total counts stored bytes, before any decryption.
							fileSize += partData.length;
							// The filter's row index is passed as the part index, which the
							// FileParts in this class test against 0 to detect the first part.
							filePart.process(index, partData);
						} catch (Exception e) {
							log.error(e.getMessage(), e);
							// A failing part stops the merge; terminated() then logs which file
							// was cut short.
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
							// The filter's row count goes in as the first argument, the current
							// time as the modify time and the summed stored bytes as the size.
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

				// The completed record serves as the parameter map; only its file_id is bound, so
				// rows of other file ids at the same path are ignored.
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
				// Unlike most methods here, a failure to close is rethrown rather than logged.
				throw new IOException(e.getMessage(), e);
			}
		}
	}

	// Copies a disk entry into this remote path. Links and folders become single rows; a file
	// becomes either one structure-only row carrying its size, or filePartSize chunks written
	// BATCH_SIZE at a time through writeToBatch and then marked complete with the last part index
	// and the total size.
	protected void copyFrom(boolean copyStructureOnly, final DiskFile diskFile) throws IOException {
		final RemoteFile remoteFile = this;
		if (diskFile.isLink()) {
			// The disk time is set first so every row inserted below carries it as
			// file_modify_time.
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
				// Structure-only copy: one finished row without data, after which the access mark
				// and the disk queue entry are released here, since no split callbacks run on this
				// path.
				remoteFile.createStructureFile(diskFile.size());

				diskFile.removeLogicAccess();
				DiskFile.removeQueuePathMapping(diskFile.getPath());
			} else {
				// split calls process once per chunk and completed once at the end.
				diskFile.split(filePartSize, new FilePart() {
					final List<byte[]> partDataList = new ArrayList<byte[]>();
					int currentFilePartStartIndex = 0;

					@Override
					protected void process(int partIndex, byte[] data) throws IOException {
						try {
							// On the first chunk the copy is refused if another thread holds the
							// disk file's modify lock or if a live remote row already exists,
							// checked without the cache.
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
							// Chunks are written in groups: with BATCH_SIZE 10, chunks 0-9 are
							// inserted with start index 0, the next group with start index 10.
							if (partDataList.size() >= BATCH_SIZE) {
								// As on the first part, the access mark needs a sync root.
								if (diskFile.syncRoot != null) {
									diskFile.logicAccess();
								}
								if (!remoteFile.writeToBatch(currentFilePartStartIndex, partDataList)) {
									throw new IOException(
											String.format("The remote file '%s' write failed.", remoteFile.getPath()));
								}
								partDataList.clear();

								// A flush happens exactly when BATCH_SIZE chunks are buffered, so
								// advancing by BATCH_SIZE keeps the part indexes contiguous.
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

							// No content: any live remote file is soft-deleted (deleted 1) and
							// replaced by an empty finished row.
							if (lastPartIndex == -1) {
								// file does not contain content, create an empty file.
								if (remoteFile.exists(true)) {
									// The soft delete leaves the old rows for
									// startArchiveForDeleted to remove later.
									remoteFile.forceDeleteFile(false);
								}

								remoteFile.setModifyTime(modifyTime);
								remoteFile.createEmptyFile();
							} else {
								// Non-empty file: the modify time from split is applied, the
								// remaining chunks are written and part 0 is completed, which
								// makes the rows visible to getCompletedRecord, list and the sync
								// scans.
								remoteFile.setModifyTime(modifyTime);

								// the end file part.
								if (partDataList.size() > 0) {
									// The last group, shorter than BATCH_SIZE, is written before
									// completion.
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

							// The disk queue entry is released only after a successful copy; a
							// failure propagates before reaching this point.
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

	// Inserts one finished, empty F row: part 0 with last index 0, no data row and data source
	// "NONE", so readers find no part data and see size 0. The new row is marked synced on this
	// host and deleted on none.
	private boolean createEmptyFile() throws IOException {
		boolean allowed = beforeWrite();
		if (!allowed)
			return false;
		
		Clock clock = new Clock();
		Timestamp currentTime = clock.getSqlTimestamp();
		
		CacheDriverExecutor executor = null;
		Connection conn = null;
		
		try {
			// The rotation still runs so the row records the current table number, although no
			// data row is written.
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
			dataRecord.put("file_part_size", 0);
			dataRecord.put("file_part_data_ds", "NONE");
			dataRecord.put("file_part_data_table", dataMappingTable);
			dataRecord.put("file_part_last_index", 0);
			dataRecord.put("file_size", 0);
			dataRecord.put("file_modify_time", (modifyTime == null) ? currentTime : modifyTime);
			dataRecord.put("file_deleted", 0);
			dataRecord.put("created_user_id", getDefaultModifyUserId());
			dataRecord.put("updated_user_id", getDefaultModifyUserId());
			dataRecord.put("created_at", currentTime);
			dataRecord.put("updated_at", currentTime);
			dataRecord.put("file_id", fileId);
			dataRecord.put("source_hostname", CommonTools.getHostname());
			// Host lists hold names wrapped in semicolons, such as ";h1;h2;", so LIKE "%;h1;%" and
			// indexOf(";h1;") match whole names only.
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
	
	// Like createEmptyFile, but the row carries the disk size as both part size and file size
	// while no part data is stored.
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
	
	// Records that this host holds a current copy by moving its name to the end of
	// synced_on_hostnames on every completed part-0 row at the path. Example: ";a;b;c;" for host b
	// becomes ";a;c;" and then ";a;c;b;". Returns false when no completed record exists.
	protected boolean syncedToDisk() throws IOException {
		Clock clock = new Clock();
		CacheDriverExecutor executor = null;
		Connection conn = null;
		
		try {
			conn = dataSourceWriter.getConnection();
			conn.setAutoCommit(true);
			
			executor = new CacheDriverExecutor(conn);
			
			Map<String, Object> record = getCompletedRecord();
			if (record == null) {
				log.debug(String.format("Remmote file not found '%s'.", origin.getAbsolutePath()));
			}
			
			if (record != null) {
				String hostname = CommonTools.getHostname();
				
				// Drop this host from the list and append it at the end
				String syncedOnHostnames = (String) record.get("synced_on_hostnames");
				syncedOnHostnames = syncedOnHostnames.replaceAll(String.format(";%s;", hostname), ";");
				
				String shn = String.format("%s%s;", syncedOnHostnames, hostname);
				
				Map<String, Object> dataRecord = new HashMap<String, Object>();
				dataRecord.put("file_parent_path", record.get("file_parent_path"));
				dataRecord.put("file_name", record.get("file_name"));
				dataRecord.put("synced_on_hostnames", shn);
				dataRecord.put("updated_at", clock.getSqlTimestamp());
				dataRecord.put("updated_user_id", getDefaultModifyUserId());
				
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
	
	// Records this host in deleted_on_hostnames of the really-deleted row with the given id and,
	// for a folder, of every really-deleted row inside it. Example: ";a;" for host b becomes
	// ";a;b;". Returns false when the id is unknown.
	protected boolean deletedToDiskAndSub(Object id) throws IOException {
		Clock clock = new Clock();
		CacheDriverExecutor executor = null;
		Connection conn = null;
		
		try {
			conn = dataSourceWriter.getConnection();
			conn.setAutoCommit(true);
			
			executor = new CacheDriverExecutor(conn);
			
			Map<String, Object> record = getRecordById(id);
			if (record == null) {
				log.debug(String.format("Remmote file not found '%s'.", origin.getAbsolutePath()));
			}
			
			if (record != null) {
				String hostname = CommonTools.getHostname();
				
				// Drop this host from the list and append it at the end
				String deletedOnHostnames = (String) record.get("deleted_on_hostnames");
				deletedOnHostnames = deletedOnHostnames.replaceAll(String.format(";%s;", hostname), ";");
				
				String dhn = String.format("%s%s;", deletedOnHostnames, hostname);
				
				Timestamp now = clock.getSqlTimestamp();
				
				Map<String, Object> dataRecord = new HashMap<String, Object>();
				dataRecord.put("file_parent_path", record.get("file_parent_path"));
				dataRecord.put("file_name", record.get("file_name"));
				dataRecord.put("deleted_on_hostnames", dhn);
				dataRecord.put("updated_at", now);
				dataRecord.put("updated_user_id", getDefaultModifyUserId());
				
				// Only finished part-0 rows at the path with file_deleted 1 are touched.
				executor.execute(formatSql("UPDATE %s SET deleted_on_hostnames = :deleted_on_hostnames,updated_at = :updated_at,updated_user_id = :updated_user_id WHERE file_deleted = 1 AND file_parent_path = :file_parent_path AND file_name = :file_name AND file_part_index = 0 AND file_part_last_index > -1"), dataRecord);
				
				if (record.get("file_type").equals("D")) {
					String dirPath = String.format("%s/%s", record.get("file_parent_path"), record.get("file_name"));
					
					dataRecord.put("file_parent_path", dirPath);
					// The folder path goes through escapeLike to pair with the backslash ESCAPE
					// clause, and the appended "/%" then covers every deeper level.
					dataRecord.put("like_file_parent_path", escapeLike(dirPath) + "/%");
					
					executor.execute(formatSql("UPDATE %s SET deleted_on_hostnames = :deleted_on_hostnames,updated_at = :updated_at,updated_user_id = :updated_user_id WHERE file_deleted = 1 AND (file_parent_path = :file_parent_path OR file_parent_path LIKE :like_file_parent_path ESCAPE '\\')"), dataRecord);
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
	
	// Marks the file complete with values the caller already knows, setting last index, size and
	// modify time on part 0 of this instance's file id. Returns true when a row was updated.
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
	
	// Marks the file complete from the stored rows: size is the sum of the part sizes and last
	// index the highest part index for this file id and path. Example: parts of 1048576, 1048576
	// and 200 bytes give size 2097352 and last index 2. Returns false when no rows exist.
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
			
			Map<String, Object> sumRecord = executor.first(formatSql("SELECT SUM(file_part_size) AS file_part_size,MAX(file_part_index) AS file_part_index,MAX(created_at) AS created_at FROM %s WHERE deleted = 0 AND file_id = :file_id AND file_parent_path = :file_parent_path AND file_name = :file_name GROUP BY file_id,file_parent_path,file_name"), dataRecord);
			if (sumRecord == null) {
				log.debug(String.format("Remmote file not found '%s'.", origin.getAbsolutePath()));
			}
			if (sumRecord != null) {
				long fileSize = Long.parseLong("" + sumRecord.get("file_part_size"));
				// The highest index is parsed as an int and widened to long.
				long filePartLastIndex = Integer.parseInt("" + sumRecord.get("file_part_index"));
				
				dataRecord.put("file_part_last_index", filePartLastIndex);
				dataRecord.put("file_size", fileSize);
				dataRecord.put("file_modify_time", (modifyTime == null) ? currentTime : modifyTime);
				dataRecord.put("updated_at", currentTime);
				dataRecord.put("updated_user_id", getDefaultModifyUserId());
				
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
		// A folder type is turned into a subtree delete through forceDeleteAll.
		if (fileType.equalsIgnoreCase("D"))
			return forceDeleteAll(realDeleted);
		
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
				// realDeleted true keeps the row visible (deleted 0) with file_deleted 1, which
				// the delete scan and startArchiveForFileDeleted pick up; false sets deleted 1,
				// which hides the row from most lookups and hands it to startArchiveForDeleted.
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
				dataRecord.put("like_subfolder", parsePath(this.getPath() + "/%"));
				
				// Updates every not yet soft-deleted row of that path and type, covering all parts
				// and all file ids.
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
		// Flags this entry, its direct children and every deeper row in one update.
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
				// Example: path "/r/a" gives the escaped pattern "/r/a/%", so the update matches
				// the row with parent "/r" and name "a", rows whose parent is "/r/a", and rows
				// under "/r/a/x".
				dataRecord.put("like_subfolder", escapeLike(parsePath(this.getPath() + "/")) + "%");
				
				int resultRows = executor.execute(formatSql("UPDATE %s SET file_deleted = :file_deleted,deleted = :deleted,deleted_user_id = :deleted_user_id,deleted_at = :deleted_at,updated_user_id = :updated_user_id,updated_at = :updated_at WHERE deleted = 0 AND ((file_parent_path = :file_parent_path AND file_name = :file_name) OR file_parent_path = :root_folder OR file_parent_path LIKE :like_subfolder ESCAPE '\\')"), dataRecord);
				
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

	// Real delete of the whole subtree, so other hosts remove their copies in their delete scans.
	@Override
	public boolean delete() throws IOException {
		return forceDeleteAll(true);
	}
	
	public boolean delete(boolean realDeleted) throws IOException {
		return forceDeleteAll(realDeleted);
	}
	
	// Hook: returning false makes the delete methods skip the update and return false; here every
	// delete is allowed.
	@Override
	public boolean beforeDelete(boolean realDeleted) {
		return true;
	}

	// Runs after a delete update; does nothing here.
	@Override
	public void afterDelete(boolean realDeleted) {
	}
	
	// Hook checked by mkdirs before any lookup; allows every folder here.
	@Override
	public boolean beforeMkdirs() {
		return true;
	}
	
	@Override
	public void afterMkdirs() {
		
	}
	
	// Hook checked by createLink before any lookup; allows every link here.
	@Override
	public boolean beforeCreateLink(String target) {
		return true;
	}

	@Override
	public void afterCreateLink(String target) {
		
	}

	// Hook checked by writeTo, writeToBatch, createEmptyFile and createStructureFile; returning
	// false makes them return false without touching the database.
	@Override
	public boolean beforeWrite() {
		return true;
	}

	// Runs after the empty, structure-only and completing writes; does nothing here.
	@Override
	public void afterWrite() {
		
	}
	
	// Cached, so a deletion elsewhere can take up to CACHE_SECONDS to show, while a new file shows
	// at once because misses are not cached. Unfinished uploads already count as existing.
	@Override
	public boolean exists() throws IOException {
		return this.getFirstFilePart() != null;
	}
	
	// With refresh the cached entry is bypassed; copyFrom and copyTo use this before replacing an
	// entry.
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

	// Creates a folder row unless a live row exists at the path. With checkSourceHostname, a path
	// whose newest row, deleted or not, came from another host is left alone. The new row is
	// finished at once (last index 0) and marked synced on this host.
	public boolean mkdirs(boolean checkSourceHostname) throws IOException {
		boolean allowed = beforeMkdirs();
		if (!allowed)
			return false;
		Clock clock = new Clock();
		CacheDriverExecutor executor = null;
		Connection conn = null;

		try {
			Map<String, Object> firstFilePart = getFirstFilePart();
			if (firstFilePart != null)
				return false;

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
			dataRecord.put("synced_on_hostnames", String.format(";%s;", CommonTools.getHostname()));
			dataRecord.put("deleted_on_hostnames", ";");

			int i = executor.execute(formatSql("INSERT INTO %s (id,source_hostname,synced_on_hostnames,deleted_on_hostnames,file_id,file_name,file_parent_path,file_type,file_part_index,file_part_size,file_part_data_ds,file_part_data_table,file_part_last_index,file_size,file_modify_time,file_deleted,created_user_id,updated_user_id,deleted_user_id,created_at,updated_at,deleted_at,deleted) VALUES (:id,:source_hostname,:synced_on_hostnames,:deleted_on_hostnames,:file_id,:file_name,:file_parent_path,:file_type,:file_part_index,:file_part_size,:file_part_data_ds,:file_part_data_table,:file_part_last_index,:file_size,:file_modify_time,:file_deleted,:created_user_id,:updated_user_id,NULL,:created_at,:updated_at,NULL,0)"),
					dataRecord);
			afterMkdirs();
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
		}
	}

	// Not synchronized; writeBlock is the synchronized variant for callers sharing one instance
	// across threads.
	@Override
	public boolean write(byte[] data, boolean append) throws IOException {
		return writeTo(data, append);
	}

	public synchronized boolean writeBlock(byte[] data, boolean append) throws IOException {
		return writeTo(data, append);
	}

	// Inserts one group of chunks as consecutive parts: one file row per chunk into the main table
	// in one batch, then one data row per chunk into the chosen data table in a second batch.
	// Every file row gets last index -1, so the file stays unfinished until complete runs.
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
			// One mapping per group, so all chunks of a group share a data table; later groups may
			// land elsewhere, which readers handle because each row records its own data source
			// and table.
			calculateDataMappingDataSourceWriter(this);

			for (int filePartIndex = 0; filePartIndex < size; filePartIndex++) {
				byte[] data = partDataList.get(filePartIndex);
				String remoteFileId = generateId(identityCardEnable, identityCardName, identityCardPrefix,
						identityCardSuffix);
				Map<String, Object> rfRecord = new HashMap<String, Object>();
				// The part row id is also stored as remote_file_id in its data row, which is how
				// readPart finds the bytes.
				rfRecord.put("id", remoteFileId);
				rfRecord.put("file_name", origin.getName());
				rfRecord.put("file_parent_path", getParent());
				rfRecord.put("file_type", "F");
				// The index is the group's start plus the chunk's position: start 10 and position
				// 3 give part 13.
				rfRecord.put("file_part_index", filePartIndex + currentFilePartStartIndex);
				rfRecord.put("file_part_size", data.length);
				rfRecord.put("file_part_data_ds", dataMappingDs);
				rfRecord.put("file_part_data_table", dataMappingTable);
				// Every part starts unfinished; only part 0 is later updated by complete.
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
				// Bytes are encrypted per chunk when EncryptEnable is set, while the file row
				// keeps the plain length.
				dataRecord.put("file_part_data", encrypt(data));
				dataRecord.put("remote_file_id", remoteFileId);
				dataRecord.put("file_id", fileId);
				dataRecord.put("created_at", currentTime);
				dataRecord.put("updated_at", currentTime);

				dmList.add(dataRecord);
			}

			// The two batches run on separate auto-commit connections, so the file rows are
			// committed before the data rows are inserted.
			Connection conn = dataSourceWriter.getConnection();
			conn.setAutoCommit(true);
			executor = new CacheDriverExecutor(conn);
			executor.executeBatch(formatSql("INSERT INTO %s (id,source_hostname,synced_on_hostnames,deleted_on_hostnames,file_id,file_name,file_parent_path,file_type,file_part_index,file_part_size,file_part_data_ds,file_part_data_table,file_part_last_index,file_size,file_modify_time,file_deleted,created_user_id,updated_user_id,deleted_user_id,created_at,updated_at,deleted_at,deleted) VALUES (:id,:source_hostname,:synced_on_hostnames,:deleted_on_hostnames,:file_id,:file_name,:file_parent_path,:file_type,:file_part_index,:file_part_size,:file_part_data_ds,:file_part_data_table,:file_part_last_index,:file_size,:file_modify_time,:file_deleted,:created_user_id,:updated_user_id,NULL,:created_at,:updated_at,NULL,0)"),
					rfList);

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

	// Adds one part. Without append a live file at the path is rejected and the part gets index 0;
	// with append it gets the next index after this instance's highest part. Folders, links and
	// soft-deleted rows under this file id are refused. The part stays unfinished (last index -1)
	// until complete is called.
	private boolean writeTo(byte[] data, boolean append) throws IOException {
		boolean allowed = beforeWrite();
		if (!allowed)
			return false;

		CacheDriverExecutor executor = null;
		CacheDriverExecutor dmExecutor = null;
		try {
			// Checked against the cached part-0 lookup.
			if (!append && exists())
				throw new IOException(String.format("The remote file '%s' already exists.", origin.getAbsolutePath()));

			Clock clock = new Clock();
			Timestamp currentTime = clock.getSqlTimestamp();
			Map<String, Object> lastRecord = getLastIndexRecord();
			int filePartIndex = 0;

			if (lastRecord != null) {
				if (lastRecord.get("file_type").equals("D"))
					throw new IOException(String.format("This is a folder '%s'.", origin.getAbsolutePath()));
				if (lastRecord.get("file_type").equals("L"))
					throw new IOException(String.format("This is a link '%s'.", origin.getAbsolutePath()));
				// Example: with parts 0 to 4 already written by this instance, an append gets
				// index 5.
				if (append)
					filePartIndex = Integer.parseInt("" + lastRecord.get("file_part_index")) + 1;
				boolean isDeleted = false;
				// The deleted column may come back as a Boolean or a number depending on the
				// driver.
				Object deletedValue = lastRecord.get("deleted");
				if (deletedValue instanceof Boolean)
					isDeleted = (Boolean) deletedValue;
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
			// Unfinished until complete runs; list, size and the sync scan ignore the file until
			// then.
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

	// Creates a link as a one-part row of type L whose data is the target text, then finishes it
	// through complete(), which sets last index 0 and the target's byte length as size. Returns
	// false if a live row exists or the hook refuses.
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
			if (firstFilePart != null)
				return false;

			log.debug("CreateLink: {}", getPath());

			Timestamp currentTime = clock.getSqlTimestamp();
			calculateDataMappingDataSourceWriter(this);
			String remoteFileId = generateId(identityCardEnable, identityCardName, identityCardPrefix,
					identityCardSuffix);

			// The link target is stored as the data of a single file part
			byte[] data = target.getBytes(CHARSET);

			// Link row: type L, one part, unfinished until complete() below.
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

			conn = dataMappingDataSourceWriter.getConnection();
			conn.setAutoCommit(true);
			dmExecutor = new CacheDriverExecutor(conn);

			dmExecutor.execute(formatSqlForFilePartData("INSERT INTO %s (id,file_id,remote_file_id,file_part_data,created_at,updated_at,deleted_at,deleted) VALUES (:id,:file_id,:remote_file_id,:file_part_data,:created_at,:updated_at,NULL,0)"),
					dataRecord);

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

	// Returns the whole content: refuses folders and missing files, then takes the completed
	// record's file id, fetches every not soft-deleted row of that id in part order, decrypts each
	// part and concatenates them.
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

			// exists() also accepts an unfinished upload, but the parts are looked up through the
			// completed record.
			Map<String, Object> dataRecord = getCompletedRecord();
			List<Map<String, Object>> filePartList = executor
					.find(formatSql("SELECT * FROM %s WHERE deleted = 0 AND file_id = :file_id ORDER BY file_part_index ASC"), dataRecord);
			baos = new ByteArrayOutputStream();

			for (Map<String, Object> fpItem : filePartList) {
				Map<String, Object> fp = readPart(fpItem);
				Object fpData = null;
				if (fp == null)
					fpData = new byte[0];
				else
					fpData = fp.get("file_part_data");
				// Values that are not byte arrays are skipped and contribute nothing.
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

	// Type checks use the cached live part-0 row and report false when there is none.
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
			// Decoded with CHARSET, which the write methods use.
			return baos.toString(BaseFile.CHARSET);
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

	// Size from the completed record's file_size; 0 for a missing or unfinished file.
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

	// Both arguments are LIKE patterns. Only finished part-0 rows that are not soft-deleted are
	// returned, oldest first, and really-deleted rows (file_deleted 1) are included. Example:
	// ("/r", "%") gives the direct children of "/r", and ("/r/%", "%") every deeper level.
	public List<Map<String, Object>> list(String likeFolderName, String likeFileName) throws IOException {
		CacheDriverExecutor executor = null;
		Connection conn = null;
		try {
			conn = dataSourceReader.getConnection();
			conn.setAutoCommit(true);
			executor = new CacheDriverExecutor(conn);
			Map<String, Object> dataRecord = new HashMap<>();
			// A blank pattern matches any value.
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

			return executor.find(this.formatSql("SELECT * FROM %s WHERE deleted = 0 AND file_part_index = 0 AND file_part_last_index > -1 AND file_parent_path LIKE :file_parent_path AND file_name LIKE :file_name ORDER BY created_at ASC"), dataRecord);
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

	public void listAll(String likeFileName, CacheArray rows) throws IOException {
		this.listAll(this.getPath(), likeFileName, rows);
	}

	public void listAll(CacheArray rows) throws IOException {
		this.listAll(this.getPath(), "%", rows);
	}

	// Same query as list, but rows are streamed into rows and its attached filter instead of being
	// returned.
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

	// Fills rows with up to MAX_QUEUE_SIZE really-deleted, finished part-0 rows that this host has
	// not yet recorded as deleted, limited to modify times from DELETE_CUTOFF_TIME up to now.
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

			// Excludes rows whose deleted_on_hostnames already holds this host; for host "h1" the
			// pattern is "%;h1;%".
			dataRecord.put("deleted_on_hostnames", "%;" + CommonTools.getHostname() + ";%");
			dataRecord.put("begin_time", new Timestamp(deleteCutoffTimeMs));
			dataRecord.put("end_time", currentTime);
			// Creation delay: with BEFORE_THE_QUEUE_TIME 15000 ms and now at T, only rows created
			// at T minus 15 s or earlier qualify, so a row created 10 s ago waits for a later
			// pass.
			dataRecord.put("created_at", new Timestamp(currentTime.getTime() - BEFORE_THE_QUEUE_TIME));

			// Sorting by file_type puts D before F and L, so folders come first, then rows by
			// deletion time.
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

	// Fills rows with up to MAX_QUEUE_SIZE live, finished part-0 rows not yet synced on this host,
	// oldest first, within the SYNC_CUTOFF_TIME window and with the same creation delay as the
	// delete scan.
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

	// User id written into the created, updated and deleted user columns; a blank value falls back
	// to DEFAULE_MODIFY_USER_ID.
	public void setModifyUserId(String modifyUserId) {
		this.modifyUserId = modifyUserId;
	}

	private String getDefaultModifyUserId() {
		if (CommonTools.isBlank(modifyUserId)) {
			return DEFAULE_MODIFY_USER_ID;
		} else {
			return modifyUserId;
		}
	}

	// Only stored for the rows inserted or completed next; getModifyTime reads the stored row
	// instead, so it does not return this value.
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

	// Timeout check with the configured logic timeout.
	public boolean isTimeout() throws IOException {
		return this.isTimeout(LOGIC_TIMEOUT_MS);
	}

	@Override
	public void copyTo(String toPath) throws IOException {
		copyTo(toPath, null);
	}

	/**
	 * @param copied run when the copy is done: for a file once its merge thread has completed the
	 *               destination, otherwise before this returns; may be null
	 */
	protected void copyTo(String toPath, Runnable copied) throws IOException {
		// Copies this entry to toPath: links and files are rebuilt on a fresh destination
		// instance, and folders copy their whole subtree, recursing for files and links.
		log.debug("CopyTo: {} -> {}", this.getPath(), toPath);
		if (!this.exists()) {
			log.mark(String.format("The remote file '%s' does not exist.", this.getPath()));
		}
		// A new instance, so every row written to the destination gets a new file id.
		RemoteFile destRf = new RemoteFile(toPath);
		Timestamp originModifyTime = this.getModifyTime();
		destRf.setModifyUserId(this.modifyUserId);
		destRf.setModifyTime(originModifyTime);

		// A live link at the destination is soft-deleted before the new link is made.
		if (this.isLink()) {
			if (destRf.exists(true))
				destRf.forceDeleteLink(false);
			destRf.createLink(this.readLink());
		}

		boolean isFile = this.isFile();
		if (isFile) {
			RemoteFile _destRf = destRf;
			// A live file at the destination is soft-deleted, then each source part is decrypted
			// and written to it.
			if (_destRf.exists(true))
				_destRf.forceDeleteFile(false);
			this.merge(new FilePart() {
				@Override
				protected void process(int partIndex, byte[] data) throws IOException {
					try {
						// Part 0 is written without append, so it replaces any old content; every
						// later part appends. A failed part stops the merge, so the destination is
						// not completed.
						_destRf.write(RemoteFile.this.decrypt(data), partIndex > 0);
					} catch (Exception e) {
						RemoteFile.this.log.error(e.getMessage(), e);
						throw new IOException(e.getMessage(), e);
					}
				}

				// After the last part the destination is completed from its own rows, or made an
				// empty file when lastPartIndex is -1, and only then does the callback run.
				@Override
				protected void completed(int lastPartIndex, Timestamp modifyTime, long fileSize) {
					try {
						if (lastPartIndex == -1) {
							if (_destRf.exists(true))
								_destRf.forceDeleteFile(false);
							_destRf.setModifyTime(originModifyTime);
							_destRf.createEmptyFile();
						} else {
							_destRf.setModifyTime(originModifyTime);
							_destRf.complete();
						}
						if (copied != null) {
							copied.run();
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
			// The direct children and, by the pattern "path/%", every nested level. Directories
			// are created directly, and files recurse through copyTo.
			copyList.addAll(this.list(parsePath(this.getPath() + "/%"), "%"));
			if (copyList.size() > 0) {
				if (!destRf.exists(true)) {
					destRf.mkdirs();
				}
			}
			for (Map<String, Object> item : copyList) {
				String itemParentPath = (String) item.get("file_parent_path");
				// The parent is the root or lies under "root/"; the root part becomes toPath.
				String destParentPath = toPath + itemParentPath.substring(copyRootPath.length());
				RemoteFile sourceRf = new RemoteFile(String.format("%s/%s", item.get("file_parent_path"), item.get("file_name")));
				String destRfPath = new File(String.format("%s/%s", destParentPath, item.get("file_name"))).getAbsolutePath();

				if (sourceRf.isDir()) {
					// Folders get the source folder's modify time and are created only if no live
					// row is there yet.
					RemoteFile tmpRf = new RemoteFile(destRfPath + "/");
					tmpRf.setModifyTime(sourceRf.getModifyTime());
					if (!tmpRf.exists(true)) {
						tmpRf.mkdirs();
					}
				} else {
					// Files and links copy themselves recursively, each with its own merge.
					sourceRf.copyTo(destRfPath);
				}
			}
		}
		if (copied != null && !isFile) {
			copied.run();
		}
	}

	@Override
	public void moveTo(String toPath) throws IOException {
		log.debug("MoveTo: {} -> {}", this.getPath(), toPath);
		RemoteFile destRf = new RemoteFile(toPath);
		// The source is deleted only once the copy is done and the destination exists and reports
		// completed, so a failed or partial copy leaves the source in place.
		this.copyTo(toPath, () -> {
			try {
				boolean exists = this.exists(true);
				if (exists && destRf.exists(true) && destRf.isCompleted()) {
					this.forceDeleteAll(true);
				}
			} catch (IOException e) {
				log.error(e.getMessage(), e);
			}
		});
	}

	// One pass of the delete scan: picks up really-deleted rows not yet removed on this host and
	// hands each to the sync pool, which deletes the disk copy when the sync root exists. When the
	// pass completes and timerMs is positive, it sleeps and starts again with subFolders flipped,
	// so passes alternate between this folder's direct entries and everything deeper. After an
	// error it retries with the same setting.
	private void startFullAsyncThreadForDelete(boolean subFolders, final long timerMs, final String replaceTo, final Runnable completedCallback) {
		final RemoteFile the = this;
		try {
			if (this.syncRoot == null) {
				// Without a sync root one is derived from replaceTo; a replaceTo with no parent,
				// such as a filesystem root, aborts the pass.
				File replaceToFile = new File(replaceTo);
				if (replaceToFile.getParent() == null) {
					throw new IOException("Cannot execute delete task.");
				}
				String replaceToParent = replacePath(replaceToFile.getParent());
				syncRoot = new File(String.format("%s/%s", replaceToParent, replaceToFile.getName()));
			}
			CacheArray rows = new CacheArray();
			CacheArrayFilter filter = new CacheArrayFilter(CACHE_ARRAY_FILTER_TIMER) {
				public void execute(Integer index, Object o) {
					@SuppressWarnings("unchecked")
					Map<String, Object> item = (Map<String, Object>) o;
					String fileName = (String) item.get("file_name");
					String fullPath = String.format("%s/%s", item.get("file_parent_path"), fileName);
					Thread.currentThread().setName(String.format("RemoteFile-startFullAsyncThreadForDelete-%s", fileName));
					RemoteFile rf = new RemoteFile(fullPath);
					if (BaseFile.isDebug(rf))
						RemoteFile.debugLog("CheckUsage", rf, this);
					// At or above MAX_MEMORY_USAGE the row is skipped, not deferred; since this
					// host is not recorded for it, a later pass lists it again.
					if (BaseFile.memoryUsage() < MAX_MEMORY_USAGE) {
						// The scanned row's file id is carried over so file-id operations on this
						// instance target that row.
						rf.fileId = (String) item.get("file_id");
						String toDf = rf.getPath();
						// replaceTo maps the remote path onto the disk tree; a blank value keeps
						// the remote path as the disk path.
						if (!CommonTools.isBlank(replaceTo)) {
							if (subFolders) {
								toDf = fullPath.replaceFirst(Pattern.quote(RemoteFile.this.getPath() + "/"), Matcher.quoteReplacement(replaceTo + "/"));
							} else {
								toDf = fullPath.replaceFirst(Pattern.quote(RemoteFile.this.getPath()), Matcher.quoteReplacement(replaceTo + "/"));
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

	// One pass of the sync scan: finished, live rows not yet synced on this host are each mapped
	// to a disk path and handed to the sync pool. Passes repeat every timerMs with subFolders
	// flipped, alternating between direct entries and deeper levels, and an error retries the same
	// kind of pass after timerMs.
	private void startFullAsyncThread(boolean subFolders, final long timerMs, final String replaceTo, final Runnable completedCallback) {
		final RemoteFile the = this;
		try {
			if (this.syncRoot == null) {
				File replaceToFile = new File(replaceTo);
				if (replaceToFile.getParent() == null) {
					throw new IOException("Cannot sync the root path.");
				}
				String replaceToParent = replacePath(replaceToFile.getParent());
				syncRoot = new File(String.format("%s/%s", replaceToParent, replaceToFile.getName()));
			}
			CacheArray rows = new CacheArray();
			CacheArrayFilter filter = new CacheArrayFilter(CACHE_ARRAY_FILTER_TIMER) {
				public void execute(Integer index, Object o) {
					@SuppressWarnings("unchecked")
					Map<String, Object> item = (Map<String, Object>) o;
					String fileName = (String) item.get("file_name");
					Thread.currentThread().setName(String.format("RemoteFile-startFullAsyncThread-%s", fileName));
					String fullPath = String.format("%s/%s", item.get("file_parent_path"), fileName);
					RemoteFile rf = new RemoteFile(fullPath);
					// CheckUsage debug output only when debugging is on for this folder.
					if (BaseFile.isDebug(the))
						RemoteFile.debugLog("CheckUsage", the, this);
					if (BaseFile.memoryUsage() < MAX_MEMORY_USAGE) {
						String toDf = rf.getPath();
						if (!CommonTools.isBlank(replaceTo)) {
							// Mapping example: with getPath() "/a", replaceTo "/b" and fullPath
							// "/a/x/y", the subfolder case yields "/b/x/y".
							if (subFolders) {
								toDf = fullPath.replaceFirst(Pattern.quote(RemoteFile.this.getPath() + "/"), Matcher.quoteReplacement(replaceTo + "/"));
							} else {
								toDf = fullPath.replaceFirst(Pattern.quote(RemoteFile.this.getPath()), Matcher.quoteReplacement(replaceTo + "/"));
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
					if (completedCallback != null) {
						completedCallback.run();
					}
				}
			};
			rows.filter(filter);
			listAllForSync(this.getPath() + (subFolders ? "/%" : ""), "%", rows);

		} catch (Exception e) {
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

	// Starts the sync scan and the delete scan, each on its own single-thread executor, both
	// beginning with the pass over direct entries. stopSync is cleared first so both loops run
	// until it is set again, and completedCallback runs after passes of either scan.
	public void startFullAsync(final long timerMs, final String replaceTo, final Runnable completedCallback) throws IOException {
		stopSync = false;
		Clock clock = new Clock();
		new Timestamp(clock.getTime() - timerMs);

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

	public ConfigProperties getConfigProperties() {
		return configProperties;
	}

	// EncryptEnable and EncryptAesKey are read from the config on every call, so a config change
	// applies to the next write.
	@SuppressWarnings("unused")
	private byte[] encrypt(byte[] data) throws Exception {
		boolean useEncrypt = configProperties.getBoolean("EncryptEnable", false);
		if (useEncrypt) {
			String aesKey = configProperties.getString("EncryptAesKey");
			return CipherTools.AESEncrypt(aesKey, data);
		}
		return data;
	}

	// Mirror of encrypt, applied to every part read back; it uses the current setting, not the one
	// in force when the part was written.
	@SuppressWarnings("unused")
	private byte[] decrypt(byte[] encData) throws Exception {
		boolean useEncrypt = configProperties.getBoolean("EncryptEnable", false);
		if (useEncrypt) {
			String aesKey = configProperties.getString("EncryptAesKey");
			return CipherTools.AESDecrypt(aesKey, encData);
		}
		return encData;
	}

	// Read from the completed record, so it is null when the file is missing or unfinished.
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

	// From the newest part-0 row in any state, so a deletion by another host counts.
	protected String getLastSourceHostname() throws IOException {
		Map<String, Object> record = getLastUpdateRecord();
		if (record != null) {
			return (String) record.get("source_hostname");
		}
		return null;
	}

	// Deletion time when set, otherwise the last update time of that row.
	protected Timestamp getLastOperateTime() throws IOException {
		Map<String, Object> record = getLastUpdateRecord();
		if (record != null) {
			Timestamp updatedAt = (Timestamp) record.get("updated_at");
			Timestamp deletedAt = (Timestamp) record.get("deleted_at");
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

	// True when the newest part-0 row carries a deletion time, of either kind.
	protected boolean isLastOperateDelete() throws IOException {
		Map<String, Object> record = getLastUpdateRecord();
		if (record != null) {
			Timestamp deletedAt = (Timestamp) record.get("deleted_at");
			return deletedAt != null;
		}
		return false;
	}

	// True when the newest part-0 row has file_deleted set; the column may come back as a Boolean
	// or a number.
	protected boolean isLastOperateRealDelete() throws IOException {
		Map<String, Object> record = getLastUpdateRecord();
		if (record != null) {
			Object deletedValue = record.get("file_deleted");
			if (deletedValue != null) {
				if (deletedValue instanceof Boolean) {
					return (Boolean) deletedValue;
				}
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
		// Streams completed, not soft-deleted rows of one data table in this subtree that this
		// host has not yet deleted, within the delete cutoff window and the queue creation delay,
		// oldest first. Unlike listAllForDelete it has no row limit and does not filter on
		// file_deleted.
		CacheDriverExecutor executor = null;
		Connection conn = null;
		try {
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
			dataRecord.put("like_file_parent_path", parsePath(this.getPath() + "/%"));
			dataRecord.put("deleted_on_hostnames", "%;" + CommonTools.getHostname() + ";%");
			dataRecord.put("begin_time", new Timestamp(deleteCutoffTimeMs));
			dataRecord.put("end_time", currentTime);
			dataRecord.put("created_at", new Timestamp(currentTime.getTime() - BEFORE_THE_QUEUE_TIME));
			dataRecord.put("file_part_data_table", filePartDataTable);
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
		// True when this host's name, wrapped in semicolons, appears in the completed record's
		// synced list.
		Map<String, Object> record = getCompletedRecord();
		if (record != null) {
			String syncedOnHostnames = (String) record.get("synced_on_hostnames");
			return syncedOnHostnames.indexOf(";" + CommonTools.getHostname() + ";") > -1;
		}
		return false;
	}

	// Same check on the row with the given id, in any state.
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
		// True when the row with the given id lists this host in deleted_on_hostnames.
		Map<String, Object> record = getRecordById(id);
		if (record != null) {
			String deletedOnHostnames = (String) record.get("deleted_on_hostnames");
			return deletedOnHostnames.indexOf(";" + CommonTools.getHostname() + ";") > -1;
		}
		return false;
	}

	// Builds a new instance for the parent path; like every constructor, this advances the shared
	// mapping rotation.
	public RemoteFile getParentFile() {
		return new RemoteFile(this.getParent());
	}

	// Queues one scanned row for the merge pool unless the disk target already holds the modify
	// lock, which keeps a row already being handled from being queued twice. The lock is taken
	// before the task is queued, and several branches of the task release it.
	private void executeSyncRunnable(final CacheArrayFilter filter, final Map<String, Object> item, final DiskFile df, final RemoteFile rf) {
		try {
			if (!df.isLogicModify()) {
				df.logicModify();
				// Lazy creation for the case where initPool was never called.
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

	// Builds the task that applies one scanned row to disk. A really-deleted row removes the disk
	// copy and records this host as deleted; otherwise a row whose completed record came from
	// another host is mirrored by type: links recreated when the remote is newer, files downloaded
	// through a temp file, folders created. Nothing is changed when the sync root does not exist.
	private Runnable getSyncRunnable(final CacheArrayFilter filter, final Map<String, Object> item, final RemoteFile rf, final DiskFile df) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				try {
					String fileName = (String) item.get("file_name");
					Thread.currentThread().setName(String.format("RemoteFile-getSyncRunnable-%s-%s", fileName, item.get("id")));
					boolean isDebug = isDebug(rf);
					boolean isDeleted = false;
					// file_deleted may come back as a Boolean or a number depending on the driver.
					Object deletedValue = item.get("file_deleted");
					if (deletedValue instanceof Boolean) {
						isDeleted = (Boolean) deletedValue;
					} else {
						isDeleted = Integer.parseInt("" + deletedValue) == 1;
					}
					String clientHostname = CommonTools.getHostname();
					String lastSourceHostname = rf.getLastSourceHostname();
					// Computed here from the newest row and replaced below by the completed
					// record's source host before it is used.
					boolean isClientHostname = lastSourceHostname != null && !lastSourceHostname.equals(clientHostname);
					// The disk tree's root must exist; otherwise the error is logged and both the
					// delete and the mirror branches below are skipped.
					boolean rootExists = syncRoot != null && syncRoot.exists();
					if (!rootExists) {
						Logger.systemError(RemoteFile.class, "The root path '{}' does not exist.", syncRoot.getPath());
					}
					// The disk copy is removed if present, and this host is recorded in
					// deleted_on_hostnames either way, so the delete scan does not offer the row
					// again.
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
					// True when the completed record came from another host; rows this host wrote
					// itself, and files without a completed record, are not mirrored.
					isClientHostname = sourceHostname != null && !sourceHostname.equals(clientHostname);
		    		// With CheckHaveParent set, an entry is mirrored only when its disk parent
		    		// folder already exists.
		    		boolean checkHaveParent = configProperties.getBoolean("CheckHaveParent", false);
		    		boolean haveParent = true;
		    		if (checkHaveParent) haveParent = df.getOrigin().getParentFile().exists();
					String fileType = (String) item.get("file_type");
					if (!isDeleted && isClientHostname && haveParent && rootExists) {
						Timestamp rfModifyTime = rf.getModifyTime();
						// The remote modify time is put on the disk file before anything is
						// created, for the newer-than comparisons and for the created entry.
						df.setModifyTimeMsFromClock(rfModifyTime.getTime());
						// A non-link disk entry in the way is deleted; an existing link is
						// recreated only when the remote time is later, and is otherwise just
						// recorded as synced.
						if (fileType.equals("L")) { 
							if (df.exists()) {
								if (!df.isLink()) {
									df.delete();
								}
							}
							if (df.exists()) {
								Timestamp dfModifyTime = df.getModifyTimeForClock();
								if (rfModifyTime.getTime() > dfModifyTime.getTime()) {
									if (isDebug) {
										LoggerFactory.getLogger(RemoteFile.class).mark("ReCreateDiskLink - {}", df.getPath());
									}
									df.delete();
									// The link is recreated from the stored target; the host is
									// recorded as synced only when creation succeeds.
									if (df.createLink(rf.readLink())) {
										if (df.getOrigin().getName().startsWith(".")) {
											setHidden(df.getPath());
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
										setHidden(df.getPath());
									}
									rf.syncedToDisk();
								}
							}
							df.removeLogicModify();
						}
						// A changed or missing disk file is downloaded into "<name>.writing.tmp~"
						// and renamed by the completed step of writeToDisk; an unchanged file is
						// recorded as synced and unlocked.
						if (fileType.equals("F")) {
							boolean changed = false;
							if (df.exists()) {
								Timestamp dfModifyTime = df.getModifyTimeForClock();
								// Changed means a strictly later remote time; equal times count as
								// in sync.
								changed = rfModifyTime.getTime() > dfModifyTime.getTime();
								if (changed) {
									final DiskFile writingDf = new DiskFile(df.getPath() + ".writing.tmp~");
									DiskFile.copyAttrs(writingDf, df.isCopyStructureOnly(), df.syncRoot);
									writingDf.setModifyTimeMsFromClock(rfModifyTime.getTime());
									if (!writingDf.isLogicModify()) {
										writingDf.logicModify();
										// A full queue or a path already queued skips the download
										// for this pass; the row is not marked synced, so a later
										// pass retries it.
										if (addQueuePathMapping(rf.getPath())) {
											if (BaseFile.isDebug(rf)) {
												LoggerFactory.getLogger(RemoteFile.class).mark("DiskQueuing - {}", df.getPath());
											}
											rf.writeToDisk(writingDf);
										}
									}
								} else {
									rf.syncedToDisk();
									df.removeLogicModify();
								}
							} else if (rf.exists()) {
								// No disk copy yet: the download goes through the temp name as
								// well, provided the live remote row still exists.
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
						// A folder is created, replacing a disk file of the same name, and then
						// recorded as synced; the lock is released at the end of the branch.
						if (fileType.equals("D")) {
							if (rf.exists()) {
								if (isDebug) {
									LoggerFactory.getLogger(RemoteFile.class).mark("CreateDiskDir - {}", df.getPath());
								}
								if (df.exists()) {
									if (df.isDir()) {
										rf.syncedToDisk();
									} else {
										df.delete();
										if (df.mkdirs()) {
											if (df.getOrigin().getName().startsWith(".")) {
												setHidden(df.getPath());
											}
											rf.syncedToDisk();
										}
									}
								} else {
									if (df.mkdirs()) {
										if (df.getOrigin().getName().startsWith(".")) {
											setHidden(df.getPath());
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
		// The text is turned into ms with 0 as fallback, so text that does not parse ends in the
		// exception of the main overload.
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

	// Purges the part data of really-deleted files and links whose deletion is older than
	// archiveMs: each data row is emptied and flagged deleted, while the file rows stay. The query
	// runs on a new thread and this method returns at once. After each pass, with a positive
	// timerMs, the filter sleeps and starts a new pass as soon as checkUsage allows, until
	// stopSync is set.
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
			// Example: archiveMs 86400000 keeps the data of files deleted within the last 24
			// hours.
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
					// The wait loop runs inside completed, so the thread that finished the pass
					// keeps polling every timerMs until usage allows a new pass or sync is
					// stopped.
					if (isStopSync() || timerMs <= 0) return;
					while (true) {
						try {
							if (isStopSync()) {
								break;
							}
							Thread.sleep(timerMs);
							if (!isStopSync()) {
								// checkUsage decides whether resources allow a new pass; if not,
								// the loop sleeps again.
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
					if (memoryUsage() < MAX_MEMORY_USAGE) {
						CacheDriverExecutor itemExecutor = null;
						try {
							Map<String, Object> item = (Map<String, Object>) o;
							// Folders have no part data to purge.
							boolean notDir = !item.get("file_type").equals("D");
							if (notDir) {
								// Points thisFile at the row's data source and table before the
								// update.
								calculateDataMappingDataSourceReader(thisFile, item);
								Object fileId = item.get("file_id");
								Map<String, Object> dataRecord = new HashMap<String, Object>();
								dataRecord.put("file_id", fileId);
								dataRecord.put("deleted_at", new Clock().getSqlTimestamp());
								Thread.currentThread().setName(String.format("RemoteFile-archiveForFileDeleted-%s", fileId));
								Connection itemConn = dataMappingDataSourceReader.getConnection();
								itemConn.setAutoCommit(true);
								itemExecutor = new CacheDriverExecutor(itemConn);
								// Every data row of the file id in that table is cleared, not just
								// one part.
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
			// The query runs off the calling thread, so this method returns before rows arrive;
			// that thread closes the executor when the query is done.
			executor = null;
			// A plain thread, not the merge pool, runs the query and feeds rows to the filter.
			new Thread(new Runnable() {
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
					} finally {
						// The pooled connection goes back even when the query fails.
						try {
							finalExecutor.close();
						} catch (SQLException e) {
							log.error(e.getMessage(), e);
						}
					}
				}
			}).start();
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

    // Removes soft-deleted entries (deleted 1) older than archiveMs: part data is emptied and the
    // file rows deleted, folders only once no child row remains, and data rows flagged deleted for
    // longer than archiveMs are removed from the item's data table. Like the other archive jobs it
    // queries on its own thread and repeats every timerMs while usage allows and sync is not
    // stopped.
    public void startArchiveForDeleted(long timerMs, long archiveMs,
                                       Runnable completedCallback) throws IOException {
        final RemoteFile the = this;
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
            Timestamp beforeTime = new Timestamp(new Clock().getTime()
                    - archiveMs);
            Map<String, Object> dataRecord = new HashMap<String, Object>();
            dataRecord.put("file_parent_path", this.getPath());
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
                            calculateDataMappingDataSourceReader(the, item);
                            boolean haveSubFiles = false;
                            Map<String, Object> dataRecord;

                            // A folder with any direct child row, in any state, is kept so its row
                            // goes only after its children.
                            if (item.get("file_type").equals("D")) {
                                int count = countAllSubFiles("" + item.get(
                                        "file_parent_path"),
                                        "" + item.get("file_name"));
                                // countAllSubFiles counts direct children only.
                                haveSubFiles = (count > 0);
                            }
                            if (!haveSubFiles) {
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
                                // Only the soft-deleted rows of that file id are removed.
                                executor.execute(formatSql("DELETE FROM %s WHERE file_id = :file_id AND deleted = 1"),
                                                dataRecord);
                            }
                            // Runs for every item, folders with children included, and clears the
                            // whole data table of rows deleted longer ago than archiveMs.
                            Connection conn = dataMappingDataSourceReader.getConnection();
                            conn.setAutoCommit(true);
                            dmDelExecutor = new CacheDriverExecutor(conn);
                            dataRecord = new HashMap<String, Object>();
                            dataRecord.put(
                                    "deleted_at",
                                    new Timestamp(currentTime.getTime()
                                            - archiveMs));
                            // The cutoff is again now minus archiveMs, applied to the data rows'
                            // own deleted_at.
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
            // above handles each row as it arrives. That thread closes the executor.
            executor = null;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        finalExecutor
                                .find(formatSql("SELECT "
                                                + "file_part_data_ds,"
                                                + "file_part_data_table,"
                                                + "file_id,"
                                                + "file_type,"
                                                + "file_parent_path,"
                                                + "file_name "
                                                + "FROM %s "
                                                + "WHERE deleted = 1 "
                                                + "AND deleted_at <= :before_deleted_at "
                                                + "AND (file_parent_path = :file_parent_path OR file_parent_path LIKE :like_file_parent_path) "
                                                + "GROUP BY "
                                                + "file_part_data_ds,"
                                                + "file_part_data_table,"
                                                + "file_id,"
                                                + "file_type,"
                                                + "file_parent_path,"
                                                + "file_name "
                                                + "ORDER BY file_part_data_table ASC"),
                                        dataRecord, rows);
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    } finally {
                        // The pooled connection goes back even when the query fails.
                        try {
                        	finalExecutor.close();
                        } catch (SQLException e) {
                        	log.error(e.getMessage(), e);
                        }
                    }
                }
            }).start();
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

    public void startArchiveForTimeout(long timerMs) throws IOException {
        this.startArchiveForTimeout(timerMs, null);
    }

    // Soft-deletes uploads that never finished: F rows with part 0 still at last index -1 and
    // updated_at older than LOGIC_TIMEOUT_MS times BATCH_SIZE; with the defaults of five minutes
    // and 10 that is 50 minutes. All rows of such a file id are flagged deleted, so
    // startArchiveForDeleted can remove them later.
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
                            // Flags every not yet soft-deleted row of the file id in the main
                            // table; the data table is not touched here.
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
            // The query thread now owns the executor and closes it, so the finally below leaves it
            // alone.
            executor = null;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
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
                    } finally {
                        // The pooled connection goes back even when the query fails.
                        try {
                        	finalExecutor.close();
                        } catch (SQLException e) {
                        	log.error(e.getMessage(), e);
                        }
                    }
                }
            }).start();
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

    // A synchronized view over the live map; changes made through it reach the shared pool.
    public static Map<String, DriverDataSource> getDriverDataSourceMap() {
        return Collections.synchronizedMap(DATASOURCE_REMOTE_FILE);
    }

    // Row id from the shared IdentityCard with identityCardPrefix when enabled, otherwise a random
    // 16-character id; synchronized so the shared card is used by one thread at a time.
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

    // Data row ids use the table number, zero-padded to four digits, as prefix: table 7 gives
    // "0007".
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

    // Admits a path for a disk write after expiring stale entries, returning false when the queue
    // is full or the path is already queued. Example: with MAX_QUEUE_SIZE 10 and 10 live entries,
    // every new path gets false until one expires or finishes.
    @SuppressWarnings("unused")
    protected static synchronized boolean addQueuePathMapping(String path) {
        boolean allowed = true;
        Long addTimeMs = null;
        allowed = checkQueuePathMapping();
        if (!allowed)
            return false;
        addTimeMs = QUEUE_PATH_MAPPING.get(path);
        if (addTimeMs == null) {
            // Stored with the current wall-clock time, which checkQueuePathMapping compares
            // against LOGIC_TIMEOUT_MS.
            QUEUE_PATH_MAPPING.put(path, System.currentTimeMillis());
            return true;
        } else
            return false;
    }

    // Drops entries queued LOGIC_TIMEOUT_MS or more ago and reports whether there is room. The
    // keys are copied into a list first, so removals during the loop do not disturb the iteration.
    public static synchronized boolean checkQueuePathMapping() {
        Long addTimeMs = null;
        Map<String, Long> copyQueueMap = getQueuePathMapping();
        List<String> keyList = new ArrayList<>(copyQueueMap.keySet());
        for (String key : keyList) {
            addTimeMs = copyQueueMap.get(key);
            if (addTimeMs != null) {
                boolean timeout = (System.currentTimeMillis() - addTimeMs) >= LOGIC_TIMEOUT_MS;
                if (timeout)
                    QUEUE_PATH_MAPPING.remove(key);
            }
        }
        // Room is measured after expiry, on the live map.
        if (QUEUE_PATH_MAPPING.keySet().size() >= MAX_QUEUE_SIZE) return false;
        return true;
    }

    @SuppressWarnings("unused")
    protected static synchronized void removeQueuePathMapping(String path) {
        QUEUE_PATH_MAPPING.remove(path);
    }

    public static synchronized Map<String, Long> getQueuePathMapping() {
        return Collections.synchronizedMap(QUEUE_PATH_MAPPING);
    }

	// Registers the data mappings named in the DataMapping list for this dsKey. Each mapping's
	// settings come from its DataMapping[i] map: a Priority, reader and writer data source files,
	// and a TableRange. Data sources are shared by the digest of their file path, so mappings
	// naming the same file use one pool, and a name already registered is skipped.
	protected synchronized static void loadDataMapping(RemoteFile rf) throws Exception {
		List<String> dmArray = rf.configProperties.getArray("DataMapping", new String[] {});
		int size = dmArray.size();
		List<String> dmList = DATA_MAPPING_LIST.get(rf.dsKey);
		if (dmList == null) {
			dmList = new ArrayList<String>();
		}
		if (!DATA_MAPPING_INDEX.containsKey(rf.dsKey)) {
			// The rotation index for the dsKey starts at 0 and is kept across reloads.
			DATA_MAPPING_INDEX.put(rf.dsKey, 0);
		}

		for (int i = 0; i < size; i++) {
			String dm = dmArray.get(i);
			String originKey = String.format("DataMapping[%s]", i);
			Map<String, Object> dmMap = rf.configProperties.getMap(originKey);

			// Mappings are keyed "<dsKey>.<name>", the same key the rotation and the reader lookup
			// build.
			String shortKey = String.format("%s.%s", rf.dsKey, dm);

			if (dmMap != null) {
				String.format("%s.%s", rf.dsKey, originKey);
				if (!DATA_MAPPING.containsKey(shortKey)) {
					ConfigProperties dmCp = new ConfigProperties();
					dmCp.putAllAndReturnSlef(dmMap);

					// Keys inside the mapping map keep the full "DataMapping[i]." prefix.
					int priority = dmCp.getInteger(String.format("%s.Priority", originKey), 0);
					// The first mapping must be selectable: the writer rotation skips any mapping
					// whose Priority is 0 or less.
					if (i == 0 && priority < 1) {
						throw new Exception("First DataMapping priority cannot be less than 1.");
					}

					String dataSourceFileOriginValue = dmCp.getString(String.format("%s.DataSource", originKey));
					String dataSourceReaderFileOriginValue = dmCp
							.getString(String.format("%s.DataSourceReader", originKey), dataSourceFileOriginValue);
					String dataSourceWriterFileOriginValue = dmCp
							.getString(String.format("%s.DataSourceWriter", originKey), dataSourceFileOriginValue);

					// Keys built from a digest of the mapping's data source file path with the
					// same ".reader" and ".writer" suffixes as the main data sources.
					String dmDsReaderKey = String.format("%s.reader", CommonTools.md5(dataSourceReaderFileOriginValue));
					String dmDsWriterKey = String.format("%s.writer", CommonTools.md5(dataSourceWriterFileOriginValue));

					DriverDataSource dmDataSourceReader = DATASOURCE_REMOTE_FILE.get(dmDsReaderKey);
					DriverDataSource dmDataSourceWriter = DATASOURCE_REMOTE_FILE.get(dmDsWriterKey);
					if (dmDataSourceReader == null) {
						DATASOURCE_REMOTE_FILE.put(dmDsReaderKey,
								new DriverDataSource(new File(dataSourceReaderFileOriginValue)));
					}
					if (dmDataSourceWriter == null) {
						DATASOURCE_REMOTE_FILE.put(dmDsWriterKey,
								new DriverDataSource(new File(dataSourceWriterFileOriginValue)));
					}

					String tableRangeOriginValue = dmCp.getString(String.format("%s.TableRange", originKey), "0");

					ConfigProperties shortCp = new ConfigProperties();

					List<Integer> tableRange = new ArrayList<Integer>();
					// TableRange forms: "0-3" gives tables 0, 1, 2 and 3, "1,5,9" gives those
					// three, and "4" a single table.
					if (tableRangeOriginValue.contains("-")) {
						String[] ranges = tableRangeOriginValue.split("-");
						Integer begin = Integer.parseInt(ranges[0].trim());
						Integer end = Integer.parseInt(ranges[1].trim());

						for (int j = begin; j <= end; j++) {
							tableRange.add(j);
						}
					} else if (tableRangeOriginValue.contains(",")) {
						String[] ranges = tableRangeOriginValue.split(",");
						int rangesLen = ranges.length;
						for (int j = 0; j < rangesLen; j++) {
							tableRange.add(Integer.parseInt(ranges[j].trim()));
						}
					} else {
						tableRange.add(Integer.parseInt(tableRangeOriginValue.trim()));
					}

					shortCp.put("TableRange", tableRange);

					shortCp.putAndReturnSlef("DataSourceReader", dmDsReaderKey);
					shortCp.putAndReturnSlef("DataSourceWriter", dmDsWriterKey);
					shortCp.putAndReturnSlef("Priority", priority);
					// UsingCount counts how many writes in a row used this mapping; the rotation
					// resets it on reaching Priority.
					shortCp.putAndReturnSlef("UsingCount", 0);
					shortCp.putAndReturnSlef("Name", dm);

					// The starting table is drawn at random from the range.
					int randomIndex = ThreadLocalRandom.current().nextInt(0, tableRange.size());

					shortCp.putAndReturnSlef("Table", tableRange.get(randomIndex));

					DATA_MAPPING.put(shortKey, shortCp);

					dmList.add(dm);
					// Names are kept in config order, and the rotation walks this list by index.
					DATA_MAPPING_LIST.put(rf.dsKey, dmList);
				}
			}
		}
	}

	// Sets the mapping name, table and reader from a stored row so the part bytes are read where
	// they were written. An unknown mapping name leaves the reader as it was.
	protected synchronized static void calculateDataMappingDataSourceReader(RemoteFile rf,
			Map<String, Object> rfRecord) {
		rf.dataMappingDs = (String) rfRecord.get("file_part_data_ds");
		rf.dataMappingTable = (Integer) rfRecord.get("file_part_data_table");
		String shortKey = String.format("%s.%s", rf.dsKey, rf.dataMappingDs);
		ConfigProperties cp = DATA_MAPPING.get(shortKey);
		if (cp != null) {
			String dmDsReaderKey = cp.getString("DataSourceReader");
			rf.dataMappingDataSourceReader = DATASOURCE_REMOTE_FILE.get(dmDsReaderKey);
		}
	}

	// Picks the writer by rotating through the data mappings, each one used "Priority" times in a row.
	protected synchronized static void calculateDataMappingDataSourceWriter(RemoteFile rf) {
		// The index wraps to 0 after the last mapping.
		if (DATA_MAPPING_INDEX.get(rf.dsKey) >= DATA_MAPPING_LIST.get(rf.dsKey).size()) {
			DATA_MAPPING_INDEX.put(rf.dsKey, 0);
		}

		// Settings of the mapping at the current index, shared by every instance of the dsKey and
		// updated in place.
		ConfigProperties cp = getDataMapping(rf, DATA_MAPPING_INDEX.get(rf.dsKey));

		List<Integer> tableRange = (List<Integer>) cp.get("TableRange");

		Integer priority = cp.getInteger("Priority", 0);
		Integer usingCount = cp.getInteger("UsingCount", 0);

		String key = String.format("%s.%s", rf.dsKey, cp.getString("Name"));

		// Example with mappings A (Priority 2) and B (Priority 1): successive calls pick A, A, B,
		// A, A, B. UsingCount counts uses of the current mapping and resets on reaching Priority,
		// which moves the index on.
		if (usingCount < priority) {

			rf.dataMappingDataSourceReader = DATASOURCE_REMOTE_FILE.get(cp.getString("DataSourceReader"));
			rf.dataMappingDataSourceWriter = DATASOURCE_REMOTE_FILE.get(cp.getString("DataSourceWriter"));
			rf.dataMappingDs = cp.getString("Name");
			rf.dataMappingTable = cp.getInteger("Table");

			// After every use a new table is drawn from the range, so consecutive writes through
			// one mapping can land in different tables.
			if (++usingCount >= priority) {
				DATA_MAPPING_INDEX.put(rf.dsKey, DATA_MAPPING_INDEX.get(rf.dsKey) + 1);
				cp.putAndReturnSlef("UsingCount", 0);

				int randomIndex = ThreadLocalRandom.current().nextInt(0, tableRange.size());
				cp.putAndReturnSlef("Table", tableRange.get(randomIndex));

				// Written back under the same key; the object itself was already updated in place.
				DATA_MAPPING.put(key, cp);
			} else {
				cp.putAndReturnSlef("UsingCount", usingCount);

				int randomIndex = ThreadLocalRandom.current().nextInt(0, tableRange.size());
				cp.putAndReturnSlef("Table", tableRange.get(randomIndex));

				DATA_MAPPING.put(key, cp);
			}
		} else {
			// A mapping whose UsingCount is not below its Priority, such as one with Priority 0,
			// is skipped and the next one is tried; at least one mapping needs a positive Priority
			// for this recursion to end.
			DATA_MAPPING_INDEX.put(rf.dsKey, DATA_MAPPING_INDEX.get(rf.dsKey) + 1);
			calculateDataMappingDataSourceWriter(rf);
		}
	}

	// Returns the settings of the index-th mapping name registered for this dsKey.
	protected synchronized static ConfigProperties getDataMapping(RemoteFile rf, int index) {
		List<String> dmList = DATA_MAPPING_LIST.get(rf.dsKey);
		String dm = dmList.get(index);
		String key = String.format("%s.%s", rf.dsKey, dm);
		return DATA_MAPPING.get(key);
	}

	// Example: table "remote_file" and table number 3 give "remote_file_data_3".
	protected String getDataMappingTableName() {
		return String.format("%s_data_%s", tableName, dataMappingTable);
	}

	// Forwards to the shared debug logger with this class as the source.
	private static void debugLog(String point, RemoteFile rf, CacheArrayFilter filter) {
		debugLog(RemoteFile.class, point, rf, filter);
	}
}
