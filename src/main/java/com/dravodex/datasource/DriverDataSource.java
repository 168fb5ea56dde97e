/*
 * Implements javax.sql.DataSource as a self-managed JDBC connection pool. getConnection opens raw
 * connections through DriverManager or through a driver loaded from a jar, registers them in a
 * ConnectionPool and returns them wrapped in a DriverConnection; closeConnection takes a
 * connection back by its hashCode and either frees it for reuse or closes it. The first
 * getConnection starts two background loops that sleep refreshPoolTimer ms between passes. One
 * aborts connections past their life cycle, timeout or idle limit, refills the pool to
 * minPoolSize, samples usage and writes the status log; the other aborts connections failing
 * isValid. Settings come from setters, from properties text or a ConfigProperties object, or from
 * a properties file whose reload callback reapplies them; most methods lock the instance, whose
 * pool marks, counters and URL failover state they share.
 */
package com.dravodex.datasource;

import com.dravodex.log.Logger;
import com.dravodex.log.LoggerFactory;
import com.dravodex.tool.CommonTools;
import com.dravodex.tool.ConfigProperties;
import com.dravodex.tool.FileTools;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ConnectionBuilder;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sql.DataSource;

/**
 * DriverDataSource <br>
 * DriverDataSource 實作java.sql.DataSource，自定義dataSource。提供DataSource的配置檔。
 */
public final class DriverDataSource implements DataSource {

	private final Logger log = LoggerFactory.getLogger(DriverDataSource.class);
	
	/**
	 * Set once by initDs, which every constructor calls first, so it is ready before
	 * setStatusLogFolder (reachable from config loading) uses it to name this instance's status
	 * log file.
	 */
	private String DATASOURCE_ID = null;

	private final long PID = ProcessHandle.current().pid();
	
	/**
	 * These counters only grow and are never reset; statusLogOutput prints them on every pass.
	 */
	private long countCreatedConnection = 0;
	
	private long countAbortedIdle = 0;
	
	private long countAbortedTimeout = 0;
	
	private long countAbortedLifeCycle = 0;
	
	private long countAbortedInvalid = 0;
	
	private long countAbortedCloseFailed = 0;
	
	private long countClosed = 0;
	
	/**
	 * Peak of getUsage as recorded by countUsage, both from getConnection and from the maintenance
	 * loop.
	 */
	private double maxUsage = 0;

	/**
	 * One Driver instance per jar path, filled by loadJdbcDriver, so the class loader and driver
	 * are built only on the first connect that uses that jar.
	 */
	private final Map<String, Driver> DRIVER_MARK = new ConcurrentHashMap<>();
	
	/**
	 * Maps an index into urlList to the time in ms of its last failed connect, or 0 after a
	 * success; tryGetConnection waits out a recent failure before retrying that URL.
	 */
	private final Map<Integer, Long> CONN_ERROR_TIME = new ConcurrentHashMap<>();
	
	/**
	 * Makes manageConnectionPool start its two maintenance threads only on the first getConnection
	 * call.
	 */
	private boolean inited = false;
	
	private Boolean enableStatusLog = false;
	
	private Boolean enableFullStatusLog = true;
	
	private Integer statusLogArchiveDays = 30;
	
	private String statusLogFolder = null;

	/**
	 * Stays null until setStatusLogFolder runs, and the maintenance loop writes status only when
	 * it is non-null and enableStatusLog is true.
	 */
	private File statusLogFile = null;
	
	/**
	 * Sliding window of usage samples: countUsage appends one per maintenance pass and drops the
	 * oldest once maxAveUsageSize entries are held; getAveUsage averages them.
	 */
	private Integer maxAveUsageSize = 10000;
	private final List<Double> aveUsageSum = new ArrayList<>();
	
	/**
	 * Candidate JDBC URLs in failover order; urlIndex marks the one now used, advances on each
	 * failed connect and goes back to 0 after a full round fails.
	 */
	private final List<String> urlList = new ArrayList<>();
	private int urlIndex = 0;
	
	/**
	 * Times below are in seconds except refreshPoolTimer, in ms; a timeout or transactionTimeout
	 * of 0 disables that check, and the life cycle, idle and validity checks run only for values
	 * above 0.
	 */
	private Integer maxPoolSize = Integer.MAX_VALUE;
	private Integer minPoolSize = 0;
	private Long lifeCycle = Long.MAX_VALUE;
	private Long idleTimeout = 60L;
	private Long timeout = 0L;
	private Long transactionTimeout = 0L;
	private Long refreshPoolTimer = 1000L;
	private Long testValidTimeout = 5L;
	private ConfigProperties configProperties = null;
	private String driverJar;
	private String connProps;
	private String driverClassName;
	private String url;
	private String username;
	private String password;
	private String name = "DriverDataSource";
	private String abortMode = "abort";
	
	private String appDataSourcePath;
	private boolean useExternalConfig = false;
	private boolean loadedConfig = false;
	
	/**
	 * Set by abortAll and closeAll; it ends both maintenance loops, makes queued refill tasks and
	 * tryGetConnection stop, and makes closeConnection really close returned connections instead
	 * of freeing them.
	 */
	private boolean closed = false;

	private File appDataSource = null;
	
	private String owner = null;
	
	/**
	 * Built lazily by getSyncDataSourceList and cached from then on.
	 */
	private List<DriverDataSource> syncDriverDataSource = null;
	
	private final ConnectionPool connectionPool = new ConnectionPool();
	
    /**
     * Single worker that opens connections for createConnectionToPool one at a time, away from the
     * maintenance thread; abortAll shuts it down.
     */
    private final ExecutorService connectionPoolExecutor = Executors.newFixedThreadPool(1);

    private long dynamicReloadConfigTime = System.currentTimeMillis();

	/**
	 * Asks CommonTools for the properties file under the APP_DATASOURCE key with a default file
	 * name, retrying with a second spelling of that name when the first gives null; reloadConfig
	 * then applies the file if one was found.
	 */
	public DriverDataSource() {
		appDataSource = CommonTools.getSystemProperties(DriverDataSource.class, "APP_DATASOURCE", "DataSource.properties");

		if (appDataSource==null) appDataSource = CommonTools.getSystemProperties(DriverDataSource.class, "APP_DATASOURCE", "Datasource.properties");

		if (appDataSource!=null) appDataSourcePath = appDataSource.getAbsolutePath();

		initDs();
		reloadConfig();
	}

	/**
	 * appDataSourcePath is filled here only when the given file is missing, so the error message
	 * can show the full path; reloadConfig is still attempted and logs any load failure instead of
	 * throwing.
	 */
	public DriverDataSource(File appDataSource) {
		this.appDataSource = appDataSource;
		
		if (this.appDataSource!=null) {
			if (!this.appDataSource.exists()) {
				appDataSourcePath = this.appDataSource.getAbsolutePath();
				Logger.systemError(DriverDataSource.class, "The '{}' does not exists.", this.appDataSourcePath);
			}
		}
		
		initDs();
		reloadConfig();
	}

	/**
	 * Config is taken from properties text, so no file is tied to this instance and nothing
	 * reloads it later.
	 */
	public DriverDataSource(String configPropertiesContent) throws IOException {
		initDs();
		setConfig(configPropertiesContent);
	}

	public DriverDataSource(ConfigProperties configProperties) throws IOException {
		initDs();
		setConfig(configProperties);
	}
	
	/**
	 * Id is the creation time to the millisecond, the process id and an upper-cased four-character
	 * generated id joined by dots, which keeps status log names distinct across instances and
	 * processes.
	 */
	private void initDs() {
		SimpleDateFormat datasourceIdFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		DATASOURCE_ID = String.format("%s.%s.%s", datasourceIdFormat.format(new Date()), PID, CommonTools.generateId(4).toUpperCase());
	}

	/**
	 * A blank path is ignored and keeps the earlier file; this only stores the path and does not
	 * load or reload the config.
	 */
	public void setAppDataSourcePath(String appDataSourcePath) {
		if (!CommonTools.isBlank(appDataSourcePath)) {
			this.appDataSource = new File(appDataSourcePath);
			this.appDataSourcePath = this.appDataSource.getAbsolutePath();
		}
	}

	public String getAppDataSourcePath() {
		return appDataSourcePath;
	}

	public boolean isLoadedConfig() {
		return loadedConfig;
	}

	/**
	 * Null restores the default instead of being stored, since these Boolean and number fields are
	 * unboxed in comparisons and arithmetic elsewhere and a null there would throw.
	 */
	public void setEnableStatusLog(Boolean enableStatusLog) {
		this.enableStatusLog = enableStatusLog==null?false:enableStatusLog;
	}
	
	public void setEnableFullStatusLog(Boolean enableFullStatusLog) {
		this.enableFullStatusLog = enableFullStatusLog==null?true:enableFullStatusLog;
	}
	
	public void setStatusLogArchiveDays(Integer statusLogArchiveDays) {
		this.statusLogArchiveDays = statusLogArchiveDays==null?30:statusLogArchiveDays;
	}
	
	/**
	 * A blank folder puts the log under a DriverDataSource_Status folder beside the jar path;
	 * either way the file name is DATASOURCE_ID plus .log.
	 */
	public void setStatusLogFolder(String _statusLogFolder) {
		statusLogFolder = CommonTools.isBlank(_statusLogFolder)?null:_statusLogFolder;
		
		if (statusLogFolder ==null) {
			statusLogFile = new File(String.format("%s/DriverDataSource_Status/%s.log", CommonTools.getJarPath(DriverDataSource.class), DATASOURCE_ID));
		}else {
			statusLogFile = new File(String.format("%s/%s.log", statusLogFolder, DATASOURCE_ID));
		}
	}
	
	/**
	 * Null means Long.MAX_VALUE, so connections are in practice never retired by age.
	 */
	public void setLifeCycle(Long lifeCycle) {
		this.lifeCycle = lifeCycle==null?Long.MAX_VALUE:lifeCycle;
	}
	public Long getLifeCycle() {
		return this.lifeCycle;
	}

	public void setRefreshPoolTimer(Long refreshPoolTimer) {
		this.refreshPoolTimer = refreshPoolTimer==null?1000L:refreshPoolTimer;
	}
	public Long getRefreshPoolTimer() {
		return this.refreshPoolTimer;
	}
	
	public void setTestValidTimeout(Long testValidTimeout) {
		this.testValidTimeout = testValidTimeout==null?5L:testValidTimeout;
	}
	public Long getTestValidTimeout() {
		return this.testValidTimeout;
	}
	
	public void setIdleTimeout(Long idleTimeout) {
		this.idleTimeout = idleTimeout==null?60:idleTimeout;
	}
	public Long getIdleTimeout() {
		return this.idleTimeout;
	}
	
	public void setTimeout(Long timeout) {
		this.timeout = timeout==null?0:timeout;
	}
	public Long getTimeout() {
		return this.timeout;
	}
	
	public void setTransactionTimeout(Long transactionTimeout) {
		this.transactionTimeout = transactionTimeout==null?0:transactionTimeout;
	}
	
	public Long getTransactionTimeout() {
		return this.transactionTimeout;
	}
	
	public void setMaxPoolSize(Integer maxPoolSize) {
		this.maxPoolSize = maxPoolSize==null?Integer.MAX_VALUE:maxPoolSize;
	}
	public Integer getMaxPoolSize() {
		return this.maxPoolSize;
	}
	
	public void setDriverJar(String driverJar) {
		this.driverJar = driverJar;
	}
	public String getDriverJar() {
		return this.driverJar;
	}
	
	public void setConnProps(String connProps) {
		this.connProps = connProps;
	}
	public String getConnProps() {
		return this.connProps;
	}
	
	public void setDriverClassName(String driverClassName) {
		this.driverClassName = driverClassName;
	}
	public String getDriverClassName() {
		return this.driverClassName;
	}
	
	/**
	 * Appends rather than replaces, so repeated calls grow the failover list and reset urlIndex to
	 * its first entry; setInternalConfig clears the list before reading URLs. Values that are
	 * neither String nor List are ignored, and an empty list makes get(0) throw
	 * IndexOutOfBoundsException.
	 */
	public void setUrl(Object urlOrList) {
		if (urlOrList instanceof String) {
			this.urlList.add((String) urlOrList);
			this.urlIndex = 0;
			this.url = this.urlList.get(this.urlIndex);
		}
		if (urlOrList instanceof List<?>) {
			this.urlList.addAll((List<String>) urlOrList);
			this.urlIndex = 0;
			this.url = this.urlList.get(this.urlIndex);
		}
	}
	public String getUrl() {
		return this.url;
	}
	
	public void setMinPoolSize(Integer minPoolSize) {
		this.minPoolSize = minPoolSize==null?0:minPoolSize;
	}
	public Integer getMinPoolSize() {
		return this.minPoolSize;
	}

	/**
	 * <ul>
	 * <li>rollback(當connection的autoCommit為false則先執行rollback,再呼叫close)
	 * <li>close(呼叫close)
	 * <li>abort
	 * </ul>
	 * @param abortMode
	 */
	public void setAbortMode(String abortMode) {
		// Null becomes "abort"; callAbortConn treats any value other than rollback or close the
		// same way.
		this.abortMode = abortMode==null?"abort":abortMode;
	}


	/**
	 * <ul>
	 * <li>rollback(當connection的autoCommit為false則先執行rollback,再呼叫close)
	 * <li>close(呼叫close)
	 * <li>abort
	 * </ul>
	 */
	public String getAbortMode() {
		return this.abortMode;
	}

	public void setName(String name) {
		// Null keeps the current name, which prefixes the maintenance and refill thread names and
		// appears in log messages.
		if (name!=null) this.name = name;
	}
	public String getName() {
		return this.name;
	}

	public void setUsername(String username) {
		this.username = username;
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	/**
	 * Synchronized so the count is read under the same lock the abort and refill methods hold
	 * while they change the pool.
	 */
	private synchronized Integer getOpenConnectionSize() {
		return connectionPool.getOpenConnectionSize();
	}
	
	public ConnectionPool getConnectionPool() {
		return connectionPool;
	}

	/**
	 * 中止timeout的Connection
	 */
	private synchronized void abortTimeoutConnection() {
		// Only connections with a using mark, meaning handed out, are timed, from when they were
		// handed out. Autocommit connections use timeout and others transactionTimeout; e.g.
		// timeout 30 and a connection in use for 45 s gives timeoutSec 45 ≥ 30, so it is aborted,
		// while a limit of 0 never aborts. Matches are collected first and aborted after the scan.
		try {
			if (this.timeout > 0 || this.transactionTimeout > 0) {
				Date currentTime = new Date();
		        List<Integer> abortList = new ArrayList<>();
		        Set<Integer> hashCodeList = connectionPool.getConnectionOpenedAtMark().keySet();
		        Map<Integer, Date> usingAtMark = connectionPool.getConnectionUsingAtMark();
		        for (Integer hashCode : hashCodeList) {
		        	Date openedAt = usingAtMark.get(hashCode);
		        	
		        	if (openedAt !=null) {
		        		java.sql.Connection conn = connectionPool.getConnectionMark().get(hashCode);
		        		// A using mark whose connection is no longer registered is stale, so it is
		        		// dropped instead of counted.
		        		if (conn==null) {
		        			connectionPool.removeConnectionUsingAtMark(hashCode);
		        			continue;
		        		}else {
		        		
				        	try {
								long timeoutSec = (currentTime.getTime() - openedAt.getTime()) / 1000L;
								Long _timeout = (conn.getAutoCommit()) ? this.timeout : this.transactionTimeout;
								if (_timeout != 0 && (timeoutSec >= _timeout && !abortList.contains(hashCode))) {
									abortList.add(hashCode);
								}
							} catch (Exception ee) {
								// If the autocommit state cannot be read the connection is treated
								// as broken and aborted as well.
								log.warn(ee.getMessage(), ee);
								if (!abortList.contains(hashCode)) {
									abortList.add(hashCode);
								}
							}
		        		}
		        	}
		        }
		        
				for (Integer hashCode : abortList) {
					
					// Counted before abort, so a failed abort still shows in
					// CountAbortedTimeouted.
					countAbortedTimeout++;

					log.mark("AbortTimeoutConnection '{}', ConnectionPoolSize '{}', OpenConnectionSize '{}'.",
							hashCode, connectionPool.size(), getOpenConnectionSize());
					abort(hashCode);
				}
			}
		} catch (Exception e) {
			log.warn(e.getMessage(), e);
		}
	}
	
	private synchronized void abortLifeCycleEndedConnection() {
		
		// Age is measured from when the connection was opened, not from last use; e.g. LifeCycle
		// 3600 retires a connection on the first pass after one hour, whether or not it is in use.
		if (lifeCycle > 0) {
			Date currentTime = new Date();
			List<Integer> abortList = new ArrayList<>();
			Map<Integer, Date> openedAtMark = connectionPool.getConnectionOpenedAtMark();
			Set<Integer> hashCodeList = openedAtMark.keySet();

			for (Integer hashCode : hashCodeList) {
				Date openedAt = openedAtMark.get(hashCode);
				
				if (openedAt!=null) {
					long lifeSec = (currentTime.getTime() - openedAt.getTime()) / 1000L;
					
					if (lifeSec >= lifeCycle && connectionPool.contains(hashCode) && !abortList.contains(hashCode)) {
						abortList.add(hashCode);
					}
				}
			}

			for (Integer hashCode : abortList) {
				// Rechecked because a connection may have left the pool between the scan and this
				// point.
				if (connectionPool.contains(hashCode)) {	
					
					countAbortedLifeCycle++;
					
					log.mark("AbortLifeCycleEndedConnection '{}', ConnectionPoolSize '{}', OpenConnectionSize '{}'.",
							hashCode, connectionPool.size(), getOpenConnectionSize());
					abort(hashCode);
				}
			}
		}
	}

	private synchronized void abortIdleTimeoutConnection() {
		
		// Only connections with an idle-begin mark are considered. Pool size is read again before
		// each abort, so the pool is trimmed down to minPoolSize but not below; e.g. with
		// minPoolSize 2 and four connections idle too long, the check passes at sizes 4 and 3 and
		// fails at 2, leaving two.
		if (idleTimeout >0) {

			Date currentTime = new Date();
			List<Integer> abortList = new ArrayList<>();
			Map<Integer, Date> idleBeginMark = connectionPool.getConnectionIdleBeginMark();
			Set<Integer> hashCodeList = idleBeginMark.keySet();
			
			for (Integer hashCode : hashCodeList) {
				Date openedAt = idleBeginMark.get(hashCode);
				
				if (openedAt!=null) {
					long idleTime = (currentTime.getTime() - openedAt.getTime()) / 1000L;
					
					if (idleTime >= idleTimeout && connectionPool.contains(hashCode)) {
						if (!abortList.contains(hashCode)) {
							abortList.add(hashCode);
						}
					}
				}
			}

			for (Integer hashCode : abortList) {
				
				if (!connectionPool.contains(hashCode)) continue;
				
				int loadPoolSize = connectionPool.size();
				boolean overMinPoolSize = loadPoolSize > minPoolSize;
				
				log.debug("Check abort idle connection, overMinPoolSize[{}] = loadPoolSize[{}] > minPoolSize[{}].", overMinPoolSize, loadPoolSize, minPoolSize);
				
				if (overMinPoolSize && connectionPool.contains(hashCode)) {
										
					countAbortedIdle++;
					
					log.mark("AbortIdleTimeoutConnection '{}', ConnectionPoolSize '{}', OpenConnectionSize '{}'.",
							hashCode, connectionPool.size(), getOpenConnectionSize());
					abort(hashCode);
				}
			}
		}
	}
	
	/**
	 * Runs on the second maintenance thread. isValid gets testValidTimeout as whole seconds, and
	 * as a synchronized method this holds the instance lock through every isValid wait; one
	 * exception ends the whole pass.
	 */
	private synchronized void abortInvalidConnection() {
		if (testValidTimeout>0) {

			try {
				List<Integer> abortList = new ArrayList<>();
				Map<Integer, Date> idleBeginMark = connectionPool.getConnectionIdleBeginMark();
				Set<Integer> hashCodeList = idleBeginMark.keySet();
				for (Integer hashCode : hashCodeList) {
					java.sql.Connection conn = connectionPool.getConnectionMark().get(hashCode);
					if (conn!=null) {
						boolean valid = conn.isValid(testValidTimeout.intValue());
	
						if((!valid) && !abortList.contains(hashCode)) {
							abortList.add(hashCode);
						}
					}
				}
	
				for (Integer hashCode : abortList) {
					if (connectionPool.contains(hashCode)) {
						
						countAbortedInvalid++;
						
						log.mark("AbortInvalidConnection '{}', ConnectionPoolSize '{}', OpenConnectionSize '{}'.",
								hashCode, connectionPool.size(), getOpenConnectionSize());
						abort(hashCode);
					}
				}
			}catch(Exception e) {
				log.warn(e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Refills only when all three hold: open connections below maxPoolSize, pooled connections
	 * below minPoolSize and usage below 1. It then queues minPoolSize minus pool size tasks; e.g.
	 * minPoolSize 5 with 2 pooled queues 3 tasks, each opening one connection through
	 * loadConnectionToPool once the executor thread gets the lock.
	 */
	private synchronized void createConnectionToPool() {
		
		final String threadName = String.format("%s-createConnectionToPool", name);
		
		final boolean lessThanMaxPoolSize = getOpenConnectionSize() < maxPoolSize;
		final boolean lessThanMinPoolSize = connectionPool.size() < minPoolSize;
		final boolean lessThanMaxUsage = getUsage()< 1;

		if (log.isDebugEnabled()) {
			log.debug("boolean lessThanMaxPoolSize[{}] = getOpenConnectionSize()[{}] < maxPoolSize[{}];", lessThanMaxPoolSize,  getOpenConnectionSize(), maxPoolSize);
			log.debug("boolean lessThanMinPoolSize[{}] = connectionPool.size()[{}] < minPoolSize[{}];", lessThanMinPoolSize,  connectionPool.size(), minPoolSize);
			log.debug("boolean lessThanMaxUsage[{}] = getUsage()[{}] < 1.0D;", lessThanMaxUsage,  getUsage());
			log.debug("Checking create conditions,LessThanMaxPoolSize={}, LessThanMinPoolSize={}, lessThanMaxUsage={}", lessThanMaxPoolSize, lessThanMinPoolSize, lessThanMaxUsage);
		}
		
		if (lessThanMaxPoolSize && lessThanMinPoolSize && lessThanMaxUsage) {
			
			int willCreateConnTotal = minPoolSize - connectionPool.size();
			if (willCreateConnTotal>0) log.debug("Will create connection total = {}", willCreateConnTotal);
			for (int i = 0;i<willCreateConnTotal;i++) {
				
				Callable<Boolean> callable = new Callable<Boolean>() {
		            @Override
					public Boolean call() {
		            	try {
		            		Thread.currentThread().setName("call-" + threadName);
		                   
		                    // A task queued before close returns at once without opening anything.
		                    if (closed || Thread.currentThread().isInterrupted()) {
		                    	return false;
		                    }
		                    
		                    // Conditions are checked again since the pool may have changed meanwhile
		        			final boolean lessThanMaxPoolSize = getOpenConnectionSize() < maxPoolSize;
		        			final boolean lessThanMinPoolSize = connectionPool.size() < minPoolSize;
		        			final boolean lessThanMaxUsage = getUsage()< 1;

		        			if (lessThanMaxPoolSize && lessThanMinPoolSize && lessThanMaxUsage) {
				                Thread.currentThread().setName(threadName);
		        				loadConnectionToPool();
		        				log.debug("Loaded connection to pool");
		        			}
		        		} catch (Exception e) {
		        			log.warn(e.getMessage(), e);
		        		} 
		            	
		                // The result is true even when nothing was loaded or an error was logged,
		                // and submit's future is never read.
		                return true;
		            }
		        };
		        
		        connectionPoolExecutor.submit(callable);
			}
			
			log.debug("Creating {} connection to pool.", willCreateConnTotal);
		}
	}
	
	/**
	 * Applies only keys present in the properties, so on reload an absent key keeps its current
	 * value instead of going back to the default. Durations are read with getSeconds except
	 * RefreshPoolTimer, read with getMilliSeconds; loadedConfig turns true only after all keys are
	 * applied.
	 */
	private synchronized void setInternalConfig(ConfigProperties _configProperties) {
		configProperties = _configProperties;

		// Each setter call below goes through the same null-to-default rule as the public setters.
		if (configProperties.containsKey("EnableStatusLog"))
			setEnableStatusLog(configProperties.getBoolean("EnableStatusLog", false));

		if (configProperties.containsKey("EnableFullStatusLog"))
			setEnableFullStatusLog(configProperties.getBoolean("EnableFullStatusLog", true));

		if (configProperties.containsKey("StatusLogArchiveDays"))
			setStatusLogArchiveDays(configProperties.getInteger("StatusLogArchiveDays", 30));

		if (configProperties.containsKey("StatusLogFolder"))
			setStatusLogFolder(configProperties.getString("StatusLogFolder", null));
		
		if (configProperties.containsKey("MaxPoolSize"))
			setMaxPoolSize(configProperties.getInteger("MaxPoolSize", Integer.MAX_VALUE));
		
		if (configProperties.containsKey("MinPoolSize"))
			setMinPoolSize(configProperties.getInteger("MinPoolSize", 0));
		
		if (configProperties.containsKey("LifeCycle"))
			setLifeCycle(configProperties.getSeconds("LifeCycle", Long.MAX_VALUE));
		
		if (configProperties.containsKey("IdleTimeout"))
			setIdleTimeout(configProperties.getSeconds("IdleTimeout", 0L));
		
		if (configProperties.containsKey("Timeout"))
			setTimeout(configProperties.getSeconds("Timeout", 0L));
		
		if (configProperties.containsKey("TransactionTimeout"))
			setTransactionTimeout(configProperties.getSeconds("TransactionTimeout", 0L));
		
		if (configProperties.containsKey("TestValidTimeout"))
			setTestValidTimeout(configProperties.getSeconds("TestValidTimeout", 5L));
		
		// RefreshPoolTimer is the one duration kept in milliseconds, since it goes straight into
		// Thread.sleep.
		if (configProperties.containsKey("RefreshPoolTimer"))
			setRefreshPoolTimer(configProperties.getMilliSeconds("RefreshPoolTimer", 1000L));
		
		if (configProperties.containsKey("DriverJar"))
			setDriverJar(configProperties.getString("DriverJar", null));
		
		if (configProperties.containsKey("ConnProps"))
			setConnProps(configProperties.getString("ConnProps", null));

		if (configProperties.containsKey("ThreadName"))
			setName(configProperties.getString("ThreadName", null));
		
		if (configProperties.containsKey("Driver"))
			setDriverClassName(configProperties.getString("Driver", null));
		
		// setUrl appends to urlList, so a reload first drops the URLs read before.
		if (configProperties.containsKey("Url") || configProperties.containsKey("Url[0]"))
			this.urlList.clear();
		
		if (configProperties.containsKey("Url"))
			setUrl(configProperties.getString("Url", null));
		
		// An indexed Url[0] key switches to the list form.
		if (configProperties.containsKey("Url[0]"))
			setUrl(configProperties.getArray("Url"));
		
		if (configProperties.containsKey("Username"))
			setUsername(configProperties.getString("Username", null));
		
		if (configProperties.containsKey("Password"))
			setPassword(configProperties.getString("Password", null));
		
		if (configProperties.containsKey("AbortMode"))
			setAbortMode(configProperties.getString("AbortMode", "abort"));
		
		if (configProperties.containsKey("MaxAveUsageSize"))
			setMaxAveUsageSize(configProperties.getInteger("MaxAveUsageSize", 10000));
		
		loadedConfig = true;
	}
	
	/**
	 * Parses the text with ConfigProperties.load from a StringReader; a malformed text surfaces as
	 * IOException to the setConfig caller.
	 */
	private synchronized void setInternalConfig(String configPropertiesContent) throws IOException {
		
		log.debug("setInternalConfig");
		
		ConfigProperties _configProperties = new ConfigProperties();
		_configProperties.load(new StringReader(configPropertiesContent));

		setInternalConfig(_configProperties);
	}
	
	public synchronized void setConfig(String configPropertiesContent) throws IOException {
		setInternalConfig(configPropertiesContent);
	}
	
	public synchronized void setConfig(ConfigProperties _configProperties) throws IOException {
		setInternalConfig(_configProperties);
	}
	
	/**
	 * Acts only when a properties file is known. The callback given to ConfigProperties.load
	 * applies the current values to this instance and logs the reload; it is also run once here so
	 * the first load takes effect at once. Errors are logged, not thrown, so construction still
	 * succeeds.
	 */
	private synchronized void reloadConfig() {

		try {
			final DriverDataSource outer = this;
			if (appDataSource!=null) {
				configProperties = new ConfigProperties();
				
				Runnable updateRun = new Runnable() {
					@Override
					public void run() {
						try {
							outer.setInternalConfig(configProperties);
							Logger.systemMark(DriverDataSource.class, "DriverDataSource '{}' Reloaded", name);
						} catch (Exception e) {
							log.error(e.getMessage(), e);
						}
					}
				};

				configProperties.load(appDataSource, updateRun);
				updateRun.run();

			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Cutoff is now minus the archive days in ms; e.g. 30 days gives 30 × 24 × 3600000 =
	 * 2,592,000,000 ms before now. Zero or negative days keep every file.
	 */
	private void archiveLog() {
		if (statusLogFile==null||statusLogArchiveDays==null) return;

		File statusLogFileParent = statusLogFile.getParentFile();
		if (statusLogArchiveDays>0 && statusLogFileParent!=null) {

			try {
				long fileOutArchiveDaysMs = new Date().getTime() - (statusLogArchiveDays*24*3600000L);
				
				deleteFilesOlderThan(statusLogFileParent, fileOutArchiveDaysMs);
				
			}catch(Exception e) {
				log.warn(e);
			}
		}
	}
	
	/**
	 * Looks only at files directly in the folder whose name ends in .log in any case and that are
	 * writable; the _full_ snapshot files end with a timestamp instead of .log, so they are left
	 * alone.
	 */
	private void deleteFilesOlderThan(File directory, long fileOutArchiveDaysMs) throws IOException {
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files!=null) {
            	for (File file : files) {
            		if (file.isFile()) {
            			boolean isLogFile = file.getName().toLowerCase().endsWith(".log");
            			if (isLogFile) {
            				boolean canWrite = file.canWrite();
            				if (canWrite) {
            					long lastModified = file.lastModified();
			                    if (lastModified < fileOutArchiveDaysMs) {
			                        Files.deleteIfExists(Paths.get(file.toURI()));
			                    }
            				}
            			}
            		}
            	}
            }
        }
    }

	/**
	 * Writes a report of settings, counters, usage figures and one row per opened connection
	 * sorted by open time. It returns without writing when the folder or file exists but is not
	 * writable, and creates the folder when missing.
	 */
	private synchronized void statusLogOutput() {

		File folder = statusLogFile.getParentFile();
		if (folder.exists()) {
			if (!folder.canWrite()) return;
		}else {
			folder.mkdirs();
		}
		if (statusLogFile.exists()) {
			if (!statusLogFile.canWrite()) return;
		}

		SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS");
		
		Map<Integer,String> CONNECTION_THREAD_MARK_SYNC = connectionPool.getConnectionThreadMark();
		Map<Integer,Date> CONNECTION_OPENED_AT_MARK_SYNC = connectionPool.getConnectionOpenedAtMark();
		Map<Integer,Date> CONNECTION_USING_AT_MARK_SYNC = connectionPool.getConnectionUsingAtMark();
		Map<Integer,Date> CONNECTION_IDLE_BEGIN_MARK_SYNC = connectionPool.getConnectionIdleBeginMark();

		int usingSize = CONNECTION_USING_AT_MARK_SYNC.keySet().size();
		int idleSize = CONNECTION_IDLE_BEGIN_MARK_SYNC.keySet().size();
		// True only when no connection is idle and the number in use has reached maxPoolSize; e.g.
		// maxPoolSize 10 with 10 using and 0 idle writes an extra _full_ copy named by the minute,
		// which later writes in the same minute replace.
		boolean isFull = (usingSize > idleSize) && (idleSize==0) && (usingSize>=maxPoolSize);

		final String driverInfo = String.format("Driver: %s%s", driverClassName, System.lineSeparator());
		final StringBuffer countInfoSb = new StringBuffer();
		countInfoSb.append(String.format("MinPoolSize: %s\tMaxPoolSize: %s%s", minPoolSize, maxPoolSize, System.lineSeparator()));
		countInfoSb.append(String.format("RefreshPoolTimer: %sms%s", refreshPoolTimer, System.lineSeparator()));
		countInfoSb.append(String.format("TestValidTimeout: %ss\tIdleTimeout: %ss%s", testValidTimeout, idleTimeout, System.lineSeparator()));
		countInfoSb.append(String.format("Timeout: %ss\tTransactionTimeout: %ss%s", timeout, transactionTimeout, System.lineSeparator()));
		countInfoSb.append(String.format("LifeCycle: %ss\tCountClosed: %s%s", lifeCycle, countClosed, System.lineSeparator()));
		countInfoSb.append(String.format("CountCreatedConnection: %s\tCountAbortedCloseFailed: %s%s", countCreatedConnection, countAbortedCloseFailed, System.lineSeparator()));
		countInfoSb.append(String.format("CountAbortedIdleTimeouted: %s\tCountAbortedTimeouted: %s%s", countAbortedIdle, countAbortedTimeout, System.lineSeparator()));
		countInfoSb.append(String.format("CountAbortedLifeCycleEnded: %s\tCountAbortedInvalid: %s%s", countAbortedLifeCycle, countAbortedInvalid, System.lineSeparator()));
		countInfoSb.append(String.format("MaxUsage: %.2f%%\tCurrentUsage: %.2f%%\tAveUsage: %.2f%%\tCounter: %s/%s%s", maxUsage*100, getUsage()*100, getAveUsage()*100, aveUsageSum.size(), maxAveUsageSize, System.lineSeparator()));

		final String urlInfo = String.format("URL: %s%s", url, System.lineSeparator());
		final String usernameInfo = String.format("User: %s%s", username, System.lineSeparator());
		
		final String header = String.format(
				"%sLine\tHashCode\tCreatedTime\tChangedTime\tStatus\tLastUsingBy%s", 
				System.lineSeparator(),System.lineSeparator());
		final String lineFormat = "%s\t%s\t%s\t%s\t%s\t%s%s";
		
		final StringBuffer sbf = new StringBuffer();
		sbf.append(String.format("ThreadName: %s%s", name, System.lineSeparator()));
		sbf.append(String.format("Host: %s\tPID: %s\tSystemTime: %s%s", CommonTools.getHostname(), PID, timeFormat.format(new Date()), System.lineSeparator()));
		sbf.append(urlInfo);
		sbf.append(usernameInfo);
		sbf.append(driverInfo);
		sbf.append(countInfoSb.toString());
		sbf.append(header);

		final int[] lineNumber = new int[] {1};

		Set<Integer> keys =  CONNECTION_OPENED_AT_MARK_SYNC.keySet();

		List<Object[]> list = new ArrayList<>();
		for (Integer hashCode : keys) {
			String status = "-";
			String thread = "-";
			Date changedTime = null;

			Date createdTime = CONNECTION_OPENED_AT_MARK_SYNC.get(hashCode);

			if (CONNECTION_THREAD_MARK_SYNC.containsKey(hashCode)) {
				thread = CONNECTION_THREAD_MARK_SYNC.get(hashCode);
			}

			// A using mark takes priority over an idle mark; a connection with neither shows "-"
			// for status and changed time.
			if (CONNECTION_USING_AT_MARK_SYNC.containsKey(hashCode)) {
				changedTime = CONNECTION_USING_AT_MARK_SYNC.get(hashCode);
				status = "Using";
			} else if (CONNECTION_IDLE_BEGIN_MARK_SYNC.containsKey(hashCode)) {
				changedTime = CONNECTION_IDLE_BEGIN_MARK_SYNC.get(hashCode);
				status = "Idle";
			}

			Object objArr[] = new Object[] {hashCode, createdTime, changedTime, status, thread};
            list.add(objArr);
		}

		// Sort rows by created time
		Comparator<Object> comp = new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
            	Object objArr0[] = (Object[]) o1;
            	Object objArr1[] = (Object[]) o2;
            	
            	Date date0 = (Date) objArr0[1];
            	Date date1 = (Date) objArr1[1];
            	
                // Never returns 0, so rows with equal open times come out in no fixed order.
                return (date0.getTime()<date1.getTime())?-1:1;
            }
        };

		Collections.sort(list, comp);

		for (Object objArr[] : list) {

			Integer hashCode = (Integer) objArr[0];

			Date createdTime = (Date) objArr[1];
			String createdTimeStr = (createdTime==null)?"-":timeFormat.format(createdTime);

			Date changedTime = (Date) objArr[2];
			String changedTimeStr = (changedTime==null)?"-":timeFormat.format(changedTime);

			String status = objArr[3].toString();
			String thread = objArr[4].toString();

			String line = String.format(lineFormat, lineNumber[0], hashCode, createdTimeStr, changedTimeStr, status, thread, System.lineSeparator());
			sbf.append(line);
			lineNumber[0]++;
		}

		try {
			String msg = sbf.toString();
			FileTools.write(statusLogFile, msg, false);
			
			// The full snapshot uses the same report text, so it shows the pool at the moment it
			// was found full.
			if (isFull && enableFullStatusLog) {

				SimpleDateFormat timeFullFormat = new SimpleDateFormat("yyyyMMddHHmm");
				File fullStatusLogFile = new File(String.format("%s_full_%s", statusLogFile.getAbsolutePath(), timeFullFormat.format(new Date())));
				FileTools.write(fullStatusLogFile, msg, false);

			}
		} catch (IOException e) {
			log.warn(e.getMessage(), e);
		}
	}

	/**
	 * Each maintenance pass runs life cycle, timeout and idle aborts, then a refill, a usage
	 * sample and optional status output, in that order, so refills see the pool after the aborts.
	 * Shutting down each executor right after execute lets its one task keep running; the loops
	 * end only through closed or an interrupt flag still set when checked.
	 */
	private synchronized void manageConnectionPool() {
		if (!inited) {
			inited = true;

			/* ==========================================================
			 * Pool maintenance
			 * ==========================================================*/
			final String threadName = name;
			
			ExecutorService executor = Executors.newFixedThreadPool(1);
			executor.execute(new Runnable() {
			    @Override
			    public void run() {
			    	Thread.currentThread().setName(String.format("%s-manageConnectionPool-1", threadName));
			    	while (!closed && !Thread.currentThread().isInterrupted()) {
			    		try {
							
			    			//==========================================
							// Abort LifeCycle Ended Connection
							//==========================================
							abortLifeCycleEndedConnection();
	
							//==========================================
							// Abort Timeout Connection
							//==========================================
							abortTimeoutConnection();
						
							//==========================================
							// Abort IdleTimeout Connection
							//==========================================
							abortIdleTimeoutConnection();

							//==========================================
							// Create Connection To Pool
							//==========================================
							if (!closed && !Thread.currentThread().isInterrupted()) createConnectionToPool();

							// True adds a sample to the average window; getConnection passes false
							// and so updates only the peak.
							countUsage(true);

							if (enableStatusLog && statusLogFile!=null) {
								statusLogOutput();
								archiveLog();
							}
			    			
			    		}catch(Exception e) {
			    			log.warn(e.getMessage(), e);
			    		}
			    		
		    			try {
							Thread.sleep(refreshPoolTimer);
						} catch (InterruptedException e) {
							// Catching InterruptedException clears the interrupt flag, so the loop
							// goes on until closed is set.
							log.warn(e.getMessage(), e);
						}
			    	}
			    }
			});
			// Each pool ends its thread once its loop ends on close.
			executor.shutdown();
			
			/* ==========================================================
			 * testValid
			 * ==========================================================*/
			executor = Executors.newFixedThreadPool(1);
			executor.execute(new Runnable() {
			    @Override
			    public void run() {
			    	Thread.currentThread().setName(String.format("%s-manageConnectionPool-2", threadName));
			    	while (!closed && !Thread.currentThread().isInterrupted()) {
			    		//==========================================
						// abortInvalid
						//==========================================
			    		try {
			    			
			    			abortInvalidConnection();
			    			
	
			    		}catch(Exception e) {
			    			log.warn(e.getMessage(), e);
			    		}
			    		
		    			try {
							Thread.sleep(refreshPoolTimer);
						} catch (InterruptedException e) {
							log.warn(e.getMessage(), e);
						}
			    	}
			    }
			});
			executor.shutdown();
		}
	}

	/**
	 * Starts maintenance on the first call, opens a connection directly when the pool is empty,
	 * then asks the pool for one. Being synchronized, calls are served one at a time. Any non-SQL
	 * exception is logged and turned into the SQLException from throwConnIsNull, so callers only
	 * see SQLException.
	 */
	@Override
	public synchronized Connection getConnection() throws SQLException {

		try {
			
			manageConnectionPool();

			Connection conn = null;

			// Empty pool: open one connection first
			if (connectionPool.size() == 0) {
				// loadConnectionToPool can throw the pool-full SQLException here when open
				// connections already reach maxPoolSize.
				loadConnectionToPool();
			}

			conn = connectionPool.getConnection();
			if (conn==null) {
				throwConnIsNull();
			}

			countUsage(false);
			
			if (conn==null) {
				throwConnIsNull();
			}
				
			log.debug("Get Connection -> {}", conn.hashCode());
		
			return new DriverConnection(this, conn);
		}catch (Exception e) {
			log.error(e.getMessage(), e);
			
			if (e instanceof SQLException) throw (SQLException) e;
			throwConnIsNull();
		}
		
		// Never reached, since every path above returns or throws.
		return null;
	}

	/**
	 * Always throws; the anonymous SQLException subclass overrides getErrorCode to return the
	 * fixed code, so callers can tell this failure apart.
	 */
	private void throwConnIsNull() throws SQLException {
		final int errorCode = 99904;
		String errorMsg = "Connection is null.";
		log.warn(String.format("ERROR CODE: (%s) %s", errorCode, errorMsg));
		throw new SQLException(errorMsg) {
			@Override
			public int getErrorCode() { 
			    return errorCode;
			}
		};
	}
	
	/**
	 * Compares the pool's open-connection count with maxPoolSize; e.g. maxPoolSize 10 with 10 open
	 * throws, so neither getConnection nor refill tasks can open an eleventh through
	 * loadConnectionToPool.
	 */
	private synchronized void checkConnectionPoolSize() throws SQLException {
		int openConnectionSize = getOpenConnectionSize();
		if (openConnectionSize >= maxPoolSize) {
			
			final int errorCode = 99903;
			String errorMsg = String.format("Full connection pool,current size is %s.", openConnectionSize);
			log.warn(String.format("ERROR CODE: (%s) %s", errorCode, errorMsg));
			throw new SQLException(errorMsg) {
				@Override
				public int getErrorCode() { 
				    return errorCode;
				}
			};
		}
	}
	
	/**
	 * username and password must be set, since Properties rejects null values with
	 * NullPointerException.
	 */
	private Properties getConnectionProperties() {
		Properties props = new Properties();
		props.setProperty("user",this.username);
		props.setProperty("password",this.password);
		
		// connProps format: key1=value1;key2=value2
		if (!CommonTools.isBlank(this.connProps)) {
			try {
				// Pairs are split on ';' and then on '='; e.g. "ssl=true; loginTimeout = 5" gives
				// ssl=true and loginTimeout=5 after trimming. A pair without '=' throws inside the
				// try, which keeps the pairs set so far and skips the rest, and a value containing
				// '=' keeps only the text before its second '='.
				String ps[] = this.connProps.split(";");
				int psSize = ps.length;
				for (int i=0;i<psSize;i++) {
					String propKeyValue[] = ps[i].split("=");
					String pkey = propKeyValue[0].trim();
					String pval = propKeyValue[1].trim();
					props.setProperty(pkey,pval);
				}
			}catch(Exception e) {
				log.warn(e.getMessage(), e);
			}
		}
		return props;
	}

	/**
	 * Without a driver jar the connection goes through DriverManager; with one, the cached driver
	 * instance connects directly and is never registered with DriverManager here.
	 */
	private synchronized Connection getConnectionFromDriver() throws SQLException {
		Properties props = getConnectionProperties();
		
		Connection conn = null;

		if (driverJar==null) {
			conn = tryGetConnection(null, props);
		}else {
			Driver driver = loadJdbcDriver(driverJar, driverClassName);
			log.debug("Success init drive -> {}", driverClassName);
			conn = tryGetConnection(driver, props);
		}
		if (conn==null) {
			throwConnIsNull();
		}
		return conn;
	}
	
	/*==========================================
	 * 加入Connection Pool
	 *============================================*/
	private synchronized void loadConnectionToPool() throws SQLException {
		//==========================================
		// 滿載判斷(MaxPoolSize)
		//==========================================
		checkConnectionPoolSize();

		log.debug("Opening(Pool)");
		
		// The size check above runs before opening so a connection is never opened just to be
		// refused; the new connection is then handed to connectionPool.add.
		Connection conn = getConnectionFromDriver();
		Integer hashCode = conn.hashCode();
		log.debug("Created Connection -> {}", hashCode);

		connectionPool.add(conn);
	}

	/**
	 * Connections are keyed by hashCode, so this finds the pooled entry only for the raw
	 * connection the pool registered.
	 */
	protected void closeConnection(Connection conn) throws SQLException {
		if (conn!=null) closeConnection(conn.hashCode());
	}

	/**
	 * Takes a connection back. Its using mark is cleared first; then, when lifeCycle is 0 or less
	 * or the source is closed, it is closed and all its marks removed, otherwise it is freed for
	 * reuse. Any SQLException counts a close failure, aborts the connection and is rethrown; an
	 * unknown hashCode does nothing.
	 */
	protected void closeConnection(Integer hashCode) throws SQLException {
		
		Connection conn = connectionPool.getConnectionMark().get(hashCode);
		
		if (conn!=null) {
			
			try {
			
				synchronized (this) { connectionPool.removeConnectionUsingAtMark(hashCode); } //設定連線閒置,可進行close
				
				if (lifeCycle<=0) {
					
					conn.close();
					connectionPool.removeAll(hashCode);

					countClosed++;
					
					log.debug("Closed Connection -> {}", hashCode);
					
				}else {
					
					if (closed) {
						conn.close();
						connectionPool.removeAll(hashCode);

						countClosed++;
						
						log.debug("Closed Connection -> {}", hashCode);

					}else {
						
						// Under JDBC, switching autocommit on during a transaction commits it, so
						// the next borrower starts with no open transaction and in the default
						// mode.
						conn.setAutoCommit(true);

						connectionPool.freed(hashCode);
						
						log.debug("Freed Connection -> {}", hashCode);
						
					}
				}
				
			}catch (SQLException e) {

				addCountAbortedCloseFailed(1);
				
				abort(hashCode);
				
				throw e;
			}
		}
	}
	
	/**
	 * Synchronized because closeConnection calls it outside the instance lock.
	 */
	private synchronized void addCountAbortedCloseFailed(int value) {
		countAbortedCloseFailed += value;
	}
	
	/*==========================================
	 * SystemExit移除所有Connection
	 *============================================*/
	public synchronized void abortAll() {
		
		// Refill tasks already queued still run after shutdown but return at once because closed
		// is set first.
		closed = true;
		connectionPoolExecutor.shutdown();
		
		log.mark("Try Abort(On SystemExit,CLOSE-{}) connections.", name);

		// Aborts every registered connection, then whatever connectionPool.list still reports;
		// abort on a hashCode already removed finds no connection and does nothing.
		Map<Integer, java.sql.Connection> connectionMark = connectionPool.getConnectionMark();
		
		Iterator<Integer> itr = connectionMark.keySet().iterator();
		while(itr.hasNext()) {
			Integer key = itr.next();
			java.sql.Connection conn = connectionMark.get(key);
			if (conn!=null) {
				log.mark("Abort(On SystemExit) connection '{}.{}'.", name, conn.hashCode());

				abort(conn.hashCode());
			}
		}

		List<Integer> connList = connectionPool.list();
		for (Integer hashCode : connList) {
			log.mark("Abort(On SystemExit) connection '{}.{}'.", name, hashCode);
			abort(hashCode);
		}

		log.mark("Aborted all connections '{}'.", name);
	}
	
	/*==========================================
	 * SystemExit關閉所有Connection
	 *============================================*/
	public synchronized void closeAll(int waitSeconds) {
		// Aborts idle connections at once, then waits one second at a time while any connection is
		// in use, recursing with one second less; e.g. closeAll(10) waits at most ten times before
		// abortAll ends whatever is still open. A negative value means 10, 0 means no wait, and
		// abortAll runs again as each recursive level returns.
		closed = true;
		
		if (waitSeconds<0) waitSeconds = 10;
		
		log.mark("Try Abort(On SystemExit,CLOSE_ALL-{}) connections.", name);

		/* 先中止閒置的Connection */
		
		Map<Integer, Date> idleBeginMark = connectionPool.getConnectionIdleBeginMark();
		Set<Integer> hashCodeList = idleBeginMark.keySet();
		for (Integer hashCode : hashCodeList) {
			log.mark("Abort(On SystemExit) connection '{}.{}'.", name, hashCode);
			abort(hashCode);
		}
		
		double currentUsage = getUsage();
		log.mark("Checking usage for close all , the '{}' usage is '{}'.", name, currentUsage);
		
		if (currentUsage>0 && waitSeconds>0) {
			
			waitSeconds-=1;
			
			try {
				// wait, unlike sleep, lets go of the lock, so the connections in use can be returned.
				wait(1000L);
			} catch (InterruptedException e) {
				log.error(e.getMessage(), e);
			}

			closeAll(waitSeconds);
		}

		abortAll();
		log.mark("Aborted all connections '{}'.", name);
		
	}
	
	/*==========================================
	 * SystemExit關閉所有Connection
	 *============================================*/
	public synchronized void closeAll() {
		closeAll(10);
	}

	/**
	 * Static and class-locked, so it affects every instance: it deregisters each driver
	 * DriverManager shows to this class's loader, logging and skipping any that fail.
	 */
	public synchronized static void deregisterDriver() {
		LoggerFactory.getLogger(DriverDataSource.class).mark("DeregisterDriver processing.");

		Enumeration<Driver> drivers = DriverManager.getDrivers();
		if (drivers!=null) {
			while (drivers.hasMoreElements()) {
				Driver driver = drivers.nextElement();
				
				try {
					LoggerFactory.getLogger(DriverDataSource.class).mark("Driver: '{}'", driver.hashCode());

					DriverManager.deregisterDriver(driver);
				} catch (Exception e) {
					LoggerFactory.getLogger(DriverDataSource.class).error(e.getMessage(), e);
				}
			}
		}
		LoggerFactory.getLogger(DriverDataSource.class).mark("DeregisterDriver processed.");
	}

	/**
	 * Tries URLs from urlIndex on. A URL that failed within TryGetConnectionCheckTime ms (default
	 * 10000) is waited on in 100 ms sleeps, not skipped; e.g. a failure 3 s ago means about 7 s of
	 * waiting, with the instance lock held, before it is tried again. Success keeps urlIndex so
	 * later connections reuse that URL; failure moves on, and after the last URL the loop ends.
	 */
	private synchronized Connection tryGetConnection(Driver driver, Properties props)  {
		Connection conn = null;

		int urlLastIndex = this.urlList.size() - 1;
		
		while ((!closed && !Thread.currentThread().isInterrupted()) && (connectionPool.size()<maxPoolSize)) {
			
			if (!CONN_ERROR_TIME.containsKey(this.urlIndex)) CONN_ERROR_TIME.put(this.urlIndex, 0L);
			
			Long connErrorTime = CONN_ERROR_TIME.get(this.urlIndex);
			
			// Skip a URL that failed recently
			if (connErrorTime>0) {

			  	ConfigProperties cp = this.getConfigProperties();
				long connCheckMs = 10000;
				if (cp!=null) connCheckMs = cp.getLong("TryGetConnectionCheckTime", 10000L);
				
				boolean isSkipConn = (connErrorTime>0) && ((System.currentTimeMillis() - connErrorTime) <= connCheckMs);
				if (isSkipConn) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						log.debug(e.getMessage(), e);
					}
					continue;
				}
			}
				
			this.url = this.urlList.get(this.urlIndex);
			try {

				if (driver==null) {
					// Loading the class lets a driver that registers itself in its static
					// initializer become known to DriverManager.
					Class.forName(driverClassName);
					conn = DriverManager.getConnection(url, props);
				}else {
					conn = driver.connect(url, props);
				}
				
				// Every new connection starts in autocommit mode, the state abortTimeoutConnection
				// reads to pick between timeout and transactionTimeout.
				conn.setAutoCommit(true);
				countCreatedConnection++;
				
				CONN_ERROR_TIME.put(this.urlIndex, 0L);
				
				break;
	
			} catch (Exception e) {
				CONN_ERROR_TIME.put(this.urlIndex, System.currentTimeMillis());
				
				this.urlIndex+=1;

				Logger.systemError(DriverDataSource.class, "Failed connect to '{}'.", this.url);
				Logger.systemError(DriverDataSource.class, e.getMessage(), e);
			}
			
			// urlLastIndex was taken at entry, so a failed last URL ends the loop instead of
			// indexing past the list.
			if (this.urlIndex > urlLastIndex) break;
		}
		
		if (conn==null) {
			// After a full round fails, the next attempt starts again from the first URL.
			this.urlIndex = 0;
			this.url = this.urlList.get(this.urlIndex);
		}
		
		return conn;
	}
	
	/**
	 * Removes all pool marks even when closing or aborting failed, since callAbortConn logs its
	 * own exceptions; an unregistered hashCode is ignored.
	 */
	protected void abort(Integer hashCode) {
		log.debug("Abort Connection {}", hashCode);
		
		Connection conn = connectionPool.getConnectionMark().get(hashCode);
		
		if (conn!=null) {
			try {
				callAbortConn(conn);

				log.debug("Aborted Connection -> {}", hashCode);
				connectionPool.removeAll(hashCode);
				log.debug("Abort(If Aborted,{}), UsedPoolSize={}.", hashCode, getOpenConnectionSize());
				
			}catch(Exception e) {
				log.warn(e.getMessage(), e);
			}
		}
	}
	
	private void callAbortConn(Connection conn) {
		try {
			// rollback mode rolls back only when autocommit is off and closes in both cases; close
			// mode just closes.
			if (abortMode.equalsIgnoreCase("rollback")) {
				if (!conn.getAutoCommit()) conn.rollback();
				conn.close();
			}else
			if (abortMode.equalsIgnoreCase("close")) {
				conn.close();
			}else{
				// Any AbortMode other than "rollback" or "close", compared without case, falls
				// back to Connection.abort with a new single-thread executor, shut down once the
				// abort is handed to it; abort failures are only logged.
				ExecutorService abortExecutor = Executors.newFixedThreadPool(1);
				conn.abort(abortExecutor);
				abortExecutor.shutdown();
			}
			
		} catch (SQLException e) {
			log.warn("EROR CODE: {}", e.getErrorCode());
			log.warn(e.getMessage(), e);
		} catch (Exception e) {
			log.warn(e.getMessage(), e);
		}
	}
	
	/**
	 * Caches by jar path alone, so a second call with the same jar returns the first driver even
	 * for another class name. The driver is built through its public no-argument constructor.
	 * Every failure, including the null-jar one thrown inside the try, leaves wrapped in a new
	 * SQLException whose getErrorCode returns the catch block's code.
	 */
	private synchronized Driver loadJdbcDriver(String driverJar, String driver) throws SQLException {
		try {
			if (driverJar==null) {
				
				final int errorCode = 99901;
				String errorMsg = "Driver jar is null.";
				log.warn(String.format("ERROR CODE: (%s) %s", errorCode, errorMsg));
				throw new SQLException(errorMsg) {
					@Override
					public int getErrorCode() { 
					    return errorCode;
					}
				};
			}

			Driver driverNewInstance = DRIVER_MARK.get(driverJar);
			if (driverNewInstance == null) {
				URLClassLoader driverClassLoader = CommonTools.loadJars(driverJar);
		        
				Class classToLoad = Class.forName(driver, true, driverClassLoader);
				Constructor driverConstructor = classToLoad.getConstructor();
				driverConstructor.setAccessible(true);

				driverNewInstance = (Driver)driverConstructor.newInstance();
				DRIVER_MARK.put(driverJar, driverNewInstance);
			}
			return driverNewInstance;
		} catch (Exception e) {
			final int errorCode = 99902;
			String errorMsg = e.getMessage();
			log.warn(String.format("ERROR CODE: (%s) %s", errorCode, errorMsg));
			throw new SQLException(e) {
				@Override
				public int getErrorCode() { 
				    return errorCode;
				}
			};
		}
	}

	@Override
	public Object unwrap(Class iface) throws SQLException {
		return null;
	}

	@Override
	public boolean isWrapperFor(Class iface) throws SQLException {
		return false;
	}

	@Override
	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		return null;
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return null;
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		return 0;
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		
	}

	@Override
	public Connection getConnection(String user, String pass) throws SQLException {
		return null;
	}

	@Override
	public ConnectionBuilder createConnectionBuilder() throws SQLException {
		return null;
	}

	/**
	 * Set only on data sources built by getSyncDataSourceList, to the owner passed there.
	 */
	public String getOwner() {
		return owner;
	}

	public ConfigProperties getConfigProperties() {
		return configProperties;
	}
	
	/**
	 * Builds the list once from the SyncDataSource array, one file-backed DriverDataSource per
	 * existing path, each with the given owner. Blank entries are skipped and a missing file
	 * throws. Because the empty list is stored before the key is read, an absent key returns null
	 * the first time and that empty list afterwards; after a throw the partly filled list stays
	 * cached.
	 */
	protected synchronized final List<DriverDataSource> getSyncDataSourceList(String owner) throws SQLException {

		if (syncDriverDataSource==null) {

			syncDriverDataSource = new ArrayList<>();
			
			List<String> syncDsPropList = configProperties.getArray("SyncDataSource");
			
			if (syncDsPropList==null) {
				return null;
			}
			
			for (String syncDsProp : syncDsPropList) {
				
				if (CommonTools.isBlank(syncDsProp)) continue;
					
				File _appDsFile = new File(syncDsProp);
	
				if (_appDsFile.exists()) {
					DriverDataSource dds = new DriverDataSource(_appDsFile);
					dds.owner = owner;
					syncDriverDataSource.add(dds);
	
				}else {
					final int errorCode = 99905;
					String errorMsg = String.format("SyncDatasource is null - %s .", syncDsProp);

					throw new SQLException(errorMsg) {
						@Override
						public int getErrorCode() { 
						    return errorCode;
						}
					}; 

				}
			}
		}

		return syncDriverDataSource;
	}

	/**
	 * 
	 * @return CommonTools.md5(url+"-"+username)
	 */
	public String getFingerprint() {
		// url is the URL currently used, so the fingerprint changes when failover moves to another
		// URL.
		return CommonTools.md5(String.format("%s-%s", url, username));
	}
	
	/**
	 * Mean of the samples in the window, 0 when empty; e.g. samples 0.2, 0.4 and 0.6 give 0.4.
	 */
	public synchronized double getAveUsage() {
		int size = aveUsageSum.size();
		double sum = 0;
		for (int i=0;i<size;i++) {
			sum += aveUsageSum.get(i).doubleValue();
		}

		if (size<=0) return 0;

		return sum/size;
	}
	
	public void setMaxAveUsageSize(Integer maxAveUsageSize) {
		this.maxAveUsageSize = maxAveUsageSize==null?10000:maxAveUsageSize;
	}
	
	/**
	 * Once the window holds maxAveUsageSize samples, each new one replaces the oldest, so the
	 * average covers only the latest passes.
	 */
	private synchronized void countUsage(boolean calAve) {
		double usage = getUsage();
		
		if (calAve) {
	        if (aveUsageSum.size()>=maxAveUsageSize) {
	            aveUsageSum.remove(0);
	        }
	        aveUsageSum.add(usage);
		}
		
		if (usage>maxUsage) maxUsage = usage;
	}

	/**
	 * Ratio of connections with a using mark to maxPoolSize; e.g. 3 in use with maxPoolSize 10
	 * gives 0.3, and createConnectionToPool stops refilling at 1.0. With the default maxPoolSize
	 * of Integer.MAX_VALUE the ratio stays close to 0.
	 */
	public synchronized double getUsage() {
		
		Map<Integer, Date> CONNECTION_USING_AT_MARK_SYNC = connectionPool.getConnectionUsingAtMark();

		int usingSize = CONNECTION_USING_AT_MARK_SYNC.keySet().size();
		if (usingSize<=0) return 0;
		
		if (maxPoolSize<=0) return 0;
		
		return usingSize/(maxPoolSize*1.0D);
	}
}
