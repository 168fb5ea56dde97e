package com.dravodex.file;
import com.dravodex.datasource.DriverDataSource;
import com.dravodex.datasource.IdentityCard;
import com.dravodex.log.Logger;
import com.dravodex.log.LoggerFactory;
import com.dravodex.tool.CommonTools;
import com.dravodex.tool.ConfigProperties;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RemoteFile extends BaseFile implements RemoteFileSQL {
	
	private static final Map<String, DriverDataSource> DATASOURCE_REMOTE_FILE = new ConcurrentHashMap<>();
	private static final Map<String, ConfigProperties> CONFIG_PROPS_REMOTE_FILE = new ConcurrentHashMap<>();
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
	
	protected DriverDataSource dataMappingDataSourceReader = null;
	
	protected DriverDataSource dataMappingDataSourceWriter = null;
	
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
	
	private Logger log = null;
	
	/**
	 * 合并线程池
	 * */
	private static ExecutorService mergePool = null;
	
	public RemoteFile(String path) {
		super(path);
		log = LoggerFactory.getLogger(this.getClass());
		fileId = CommonTools.generateId(16);
		initGlobal();
	}
	
	public RemoteFile(File origin) {
		super(origin);
		log = LoggerFactory.getLogger(this.getClass());
		fileId = CommonTools.generateId(16);
		initGlobal();
	}
	
	/**
	 * Only the first call sets the pool size; later calls do nothing, even with another size.
	 */
	public static synchronized void initPool(int poolSize) {
		
		if(mergePool == null) {
			MAX_POOL_SIZE = poolSize;
			LoggerFactory.getLogger(RemoteFile.class).mark("MAX_POOL_SIZE={}", MAX_POOL_SIZE);
			mergePool = Executors.newFixedThreadPool(MAX_POOL_SIZE);
		}
		
	}
	
	/**
	 * Reads shared reader/writer data sources and config keyed by the md5 of the config file path,
	 * so every instance using one config file shares the same data sources. Only the first
	 * instance loads the file and registers a reload callback for changes.
	 */
	private synchronized void init() {
		dsKey = CommonTools.md5(appRemoteFile.getAbsolutePath());
		dataSourceReader = DATASOURCE_REMOTE_FILE.get(String.format("%s.reader", dsKey));
		dataSourceWriter = DATASOURCE_REMOTE_FILE.get(String.format("%s.writer", dsKey));
		configProperties = CONFIG_PROPS_REMOTE_FILE.get(dsKey);
		// Both sources missing means this config file has not yet been loaded in this process.
		if(dataSourceReader == null && dataSourceWriter == null) {
			try {
				if(!appRemoteFile.exists()) {
					throw new IOException(String.format("Not exist '%s'.", appRemoteFile.getAbsolutePath()));
				}
				configProperties = new ConfigProperties();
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
				CONFIG_PROPS_REMOTE_FILE.put(dsKey, configProperties);
				
				String dataSourcePath = configProperties.getString("DataSource");
				dataSourceReaderPath = configProperties.getString("DataSourceReader", dataSourcePath);
				dataSourceWriterPath = configProperties.getString("DataSourceWriter", dataSourcePath);
				reload();
			} catch (Exception e) {
				log.error(e.getMessage(), e);
			}
		}
		
		// Runs for every instance, including the one that just loaded, so instance fields such as
		// tableName and filePartSize are filled from the shared config.
		if(configProperties != null) {
			String dataSourcePath = configProperties.getString("DataSource");
			dataSourceReaderPath = configProperties.getString("DataSourceReader", dataSourcePath);
			dataSourceWriterPath = configProperties.getString("DataSourceWriter", dataSourcePath);
			reload();
		}
		
		calculateDataMappingDataSourceWriter(this);
	}
	
	private synchronized void initGlobal() {
		if(appRemoteFile == null) {
			appRemoteFile = CommonTools.getSystemProperties(RemoteFile.class, "APP_REMOTE_FILE", "RemoteFile.properties");
			
		}
		init();
	}
	
	/**
	 * Copies config into static limits and into this instance's fields. Out-of-range values fall
	 * back to fixed defaults, e.g. BatchSize 0 becomes 10 and negative MaxConnectUsage becomes 0.
	 * Errors are logged, not thrown.
	 */
	private synchronized void reload() {
		try {
			
			LOGIC_TIMEOUT_MS = configProperties.getMilliSeconds("LogicTimeout", 1000L * 60 * 5);
			LOGIC_ACCESS_TIMEOUT_MS = configProperties.getMilliSeconds("LogicAccessTimeout", 1000L * 60);
			LOGIC_CHECK_TIMEOUT_MS = configProperties.getMilliSeconds("LogicCheckTimeout", 1000L * 60);
			
			MAX_FILE_SZIE = configProperties.getFileSize("MaxFileSize", 1048576L);
			SHOW_HIDDEN = configProperties.getBoolean("ShowHidden", false);
			SHOW_LINK = configProperties.getBoolean("ShowLink", false);
			COPY_STRUCTURE_ONLY = configProperties.getBoolean("CopyStructureOnly", false);
			MAX_QUEUE_SIZE = configProperties.getInteger("MaxQueueSize", 10);
			BATCH_SIZE = configProperties.getInteger("BatchSize", 10);
			MAX_CONNECT_USAGE = configProperties.getDouble("MaxConnectUsage", 0.5D);
			MAX_MEMORY_USAGE = configProperties.getDouble("MaxMemoryUsage", 0.8D);
			BEFORE_THE_QUEUE_TIME = configProperties.getMilliSeconds("BeforeTheQueueTime", 1000L * 15);
			
			MAX_FILE_PARENT_PATH_LENGTH = configProperties.getInteger("MaxFileParentPathLength", 200);
			MAX_FILE_NAME_LENGTH = configProperties.getInteger("MaxFileNameLength", 200);
			
			CACHE_SECONDS = configProperties.getInteger("CacheSeconds", 5);
			
			SYNC_CUTOFF_TIME = configProperties.getDateTime("SyncCutoffTime", "0000-01-01 00:00:00.0000");
			DELETE_CUTOFF_TIME = configProperties.getDateTime("DeleteCutoffTime", "0000-01-01 00:00:00.0000");
			
			if(BEFORE_THE_QUEUE_TIME < 0) {
				BEFORE_THE_QUEUE_TIME = 1000L * 15;
			}
			
			if(MAX_CONNECT_USAGE < 0) {
				MAX_CONNECT_USAGE = 0D;
			}
			
			if(MAX_MEMORY_USAGE < 0) {
				MAX_MEMORY_USAGE = 0D;
			}
			
			if(BATCH_SIZE <= 0) {
				BATCH_SIZE = 10;
			}
			
			if(MAX_QUEUE_SIZE <= 0) {
				MAX_QUEUE_SIZE = 10;
			}
			
			if(MAX_FILE_SZIE <= 0) {
				MAX_FILE_SZIE = 1048576L;
			}
			
			// The fallback here is 15 minutes, which is not the 5-minute default used when the key
			// is absent.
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
			
			String dataSourcePath = configProperties.getString("DataSource");
			String reloadDataSourceReaderPath = configProperties.getString("DataSourceReader", dataSourcePath);
			String reloadDataSourceWriterPath = configProperties.getString("DataSourceWriter", dataSourcePath);
			
			// A size of 2 GiB or more overflows in intValue(); a non-positive result falls back to
			// 1 MiB.
			filePartSize = configProperties.getFileSize("FilePartSize", 1048576L).intValue();
			if(filePartSize <= 0) {
				filePartSize = 1048576;
			}
			
			tableName = configProperties.getString("TableName", "remote_file");
			identityCardEnable = configProperties.getBoolean("IdentityCardEnable", false);
			identityCardName = configProperties.getString("IdentityCardName", "RemoteFile");
			identityCardPrefix = configProperties.getString("IdentityCardPrefix", "RMF");
			identityCardSuffix = configProperties.getInteger("IdentityCardSuffix", 0);
			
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
			
			loadDataMapping(this);
			
			// Set only after the data mapping loads without throwing.
			FIRST_LOADED = true;
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
		
	}
	
	/**
	 * The SQL template is expected to hold one %s, which takes the table name.
	 */
	public String formatSql(String sql) {
		return String.format(sql, tableName);
	}
	
	public String formatSqlForFilePartData(String sql) {
		return String.format(sql, getDataMappingTableName());
	}
	
	public DiskFile writeToDisk(DiskFile diskFile) throws IOException {
		
		if(!this.exists()) {
			log.mark(String.format("The remote file '%s' does not exist.", this.getPath()));
		}
		
		final RemoteFile self = this;
		
		Timestamp rfModifyTime = self.getModifyTime();
		if(rfModifyTime != null) {
			diskFile.setModifyTimeMsFromClock(rfModifyTime.getTime());
		}
		
		if(this.isLink()) {
			if(isDebug(self)) {
				LoggerFactory.getLogger(RemoteFile.class).mark("CreateDiskLink - {}", diskFile.getPath());
			}
			diskFile.createLink(new String(this.readAllBytes(), BaseFile.CHARSET));
		}else if(isFile()) {
			
			this.merge(new FilePart() {
				
				final List<byte[]> partDataList = new ArrayList<>();
				
				boolean isWritingDf = false;
				
				DiskFile realDf = null;
				
				@Override
				protected void process(int partIndex, byte[] data) throws IOException {
					
					Thread.currentThread().setName(String.format("RemoteFile-writeToDisk-merge-%s", diskFile.getOrigin().getName()));
					
					try {
						
						// With a sync root set, the disk file must already hold its logic-modify
						// lock; writing without it would race another writer on the same path.
						if(RemoteFile.this.syncRoot != null && !diskFile.isLogicModify()) {
							throw new IOException(String.format("The file '%s' missing modify logic lock.", self.getPath()));
						}
						
						if(diskFile != null) {
							diskFile.logicModify();
						}
						
						String fileName = diskFile.getOrigin().getName();
						
						// A name ending in ".writing.tmp~" marks a staging file: parts go to it,
						// and on completion it is moved to the name without that suffix.
						isWritingDf = fileName.matches("^.*\\.writing.tmp~$");
						
						if(isWritingDf) {
							if(partIndex == 0) {
								// A staging file left over from an earlier run is discarded, so
								// part 0 always starts from an empty file.
								if(diskFile.exists()) {
									diskFile.delete();
								}
								if(BaseFile.isDebug(self)) {
									LoggerFactory.getLogger(RemoteFile.class).mark("CreateDiskFile - {}", diskFile.getPath());
								}
								// The staging suffix is removed once, and the real file sits in
								// the same parent, e.g. "a.txt.writing.tmp~" becomes
								// "<parent>/a.txt".
								String realFileName = fileName.replaceFirst("\\.writing\\.tmp~", "");
								String realDfPath = String.format("%s/%s", diskFile.getParent(), realFileName);
								realDf = new DiskFile(realDfPath);
								// The real file takes the staging file's attributes, so its modify
								// time and sync root match what is written.
								DiskFile.copyAttrs(realDf, diskFile.isCopyStructureOnly(), diskFile.syncRoot);
								if(!diskFile.manualOpen(true)) {
									throw new IOException(String.format("The disk file '%s' cannot open.", diskFile.getPath()));
								}
							}
							
							partDataList.add(RemoteFile.this.decrypt(data));
							
							// Decrypted parts are buffered and flushed once BATCH_SIZE parts are
							// held; with BATCH_SIZE 10 and 25 parts, writes happen after parts 10
							// and 20, and completed() writes the last 5.
							if(partDataList.size() >= RemoteFile.BATCH_SIZE) {
								
								// The real file's lock is refreshed on each flush, so its lock
								// stays held for the whole write while only the staging file
								// receives bytes.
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
							if(partIndex == 0) {
								// Without a staging name an existing target is never overwritten;
								// the merge fails instead.
								if(diskFile.exists()) {
									throw new IOException(String.format("The remote file '%s' already exist.", diskFile.getPath()));
								}
								if(BaseFile.isDebug(self)) {
									LoggerFactory.getLogger(RemoteFile.class).mark("CreateDiskFile - {}", diskFile.getPath());
								}
								if(!diskFile.manualOpen(true)) {
									throw new IOException(String.format("The disk file '%s' cannot open.", diskFile.getPath()));
								}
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
						// file is left behind under the target name.
						if(diskFile != null) {
							diskFile.manualClose();
							diskFile.delete();
						}
						throw new IOException(e.getMessage(), e);
					}
				}
				
				@Override
				protected void completed(int lastPartIndex, Timestamp modifyTime, long fileSize) throws IOException {
					
					// Flushes the remainder that did not fill a whole batch; without it a file
					// with fewer than BATCH_SIZE parts would be left empty.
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
					
					// The file is closed before the lock check and rename, because a move needs
					// its content fully written.
					diskFile.manualClose();
					
					try {
						
						// A lock lost during the write makes the result unreliable, so the file is
						// deleted instead of being kept.
						if(RemoteFile.this.syncRoot != null && !diskFile.isLogicModify()) {
							diskFile.delete();
							throw new IOException(String.format("The file '%s' missing modify logic lock.", diskFile.getPath()));
						}
						
						if(isWritingDf) {
							if(diskFile.exists()) {
								diskFile.moveTo(realDf.getPath());
								if(BaseFile.isDebug(self)) {
									LoggerFactory.getLogger(RemoteFile.class).mark("CompletedDiskFile - {}", realDf.getPath());
								}
							}
							
							// Sync is recorded only when the real file is present after the move.
							if(realDf.exists()) {
								self.syncedToDisk();
							}
						}
						
						// A leading dot marks the file hidden through the DOS attribute; on file
						// systems without the "dos" view Files.setAttribute throws, and the catch
						// below logs it.
						if(realDf == null) {
							if(diskFile != null && diskFile.getOrigin().getName().startsWith(".")) {
								Files.setAttribute(Paths.get(diskFile.getPath()), "dos:hidden", true);
							}
						}else {
							if(realDf.getOrigin().getName().startsWith(".")) {
								Files.setAttribute(Paths.get(realDf.getPath()), "dos:hidden", true);
							}
						}
						
						// The queue entry for this path is cleared only after a successful
						// completion.
						RemoteFile.removeQueuePathMapping(self.getPath());
						
						if(diskFile != null) {
							diskFile.removeLogicModify();
						}
						
						if(realDf != null) {
							realDf.removeLogicModify();
						}
					} catch (Exception e) {
						RemoteFile.this.log.error(e.getMessage(), e);
					}
				}
				
				@Override
				protected void ended(int lastPartIndex, long fileSize) {
					// Runs when the merge ends without completion; it only closes the file and
					// leaves it on disk.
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
			// Collects the entry for this path and every entry under it; "%" acts as a wildcard in
			// the listing.
			List<Map<String, Object>> writeList = this.list(getPath(), "%");
			writeList.addAll(this.list(parsePath(getPath() + "/%"), "%"));
			
			int size = writeList.size();
			
			// A directory is created only when the listing is not empty.
			if(size > 0 && !diskFile.exists()) {
				if(isDebug(self)) {
					log.mark("CreateDiskDir - {} ", diskFile.getPath());
				}
				diskFile.mkdirs();
			}
			
			for(Map<String, Object> item : writeList) {
				
				RemoteFile rf = new RemoteFile(String.format("%s/%s", item.get("file_parent_path"), item.get("file_name")));
				
				// The directory's own entry comes back in the listing and is skipped so it is not
				// written into itself.
				if(rf.getPath().equals(this.getPath())) {
					continue;
				}
				
				// 路径按字面替换，不按正则解释
				String dfPath = rf.getPath().replaceFirst(Pattern.quote(this.getPath()), Matcher.quoteReplacement(diskFile.getPath()));
				
				DiskFile df = new DiskFile(dfPath);
				
				// Each child takes this file's sync root so lock checks apply to the whole tree.
				DiskFile.copyAttrs(df, false, syncRoot);
				
				Timestamp mt = rf.getModifyTime();
				
				if(mt != null) {
					df.setModifyTimeMsFromClock(mt.getTime());
				}
				
				if(rf.isDir()) {
					if(!df.exists()) {
						if(isDebug(self)) {
							log.mark("CreateDiskDir - {}", diskFile.getPath());
						}
						df.mkdirs();
					}
				}else {
					// Files recurse through writeToDisk, so nested directories are rebuilt through
					// the same path as single files.
					rf.writeToDisk(df);
				}
			}
		}
		
		return diskFile;
	}
	
	/**
	 * Writes back to this file's own path, with this file's sync root.
	 */
	public DiskFile writeToDisk() throws IOException {
		DiskFile df = new DiskFile(origin.getAbsolutePath());
		DiskFile.copyAttrs(df, false, syncRoot);
		return this.writeToDisk(df);
	}
	
	public DiskFile writeToDisk(String path) throws IOException {
		DiskFile df = new DiskFile(path);
		DiskFile.copyAttrs(df, false, syncRoot);
		return this.writeToDisk(df);
	}
	
	public boolean isCompleted() throws IOException {
		return getCompletedRecord() != null;
	}
	
}
