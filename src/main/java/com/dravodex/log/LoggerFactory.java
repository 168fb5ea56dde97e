/*
 * Class loading publishes the host name as the HOSTNAME and hostname system properties, then
 * starts LogRecord either with an empty ConfigProperties or with the file that
 * CommonTools.getSystemProperties finds from APP_LOGGER_KEY and the name Logger.properties. Every
 * config path stores the properties in the shared defaultConfig and calls LogRecord.setConfig
 * before LogRecord.start. The file path also registers a reload callback that repeats this when
 * the file changes.
 */
package com.dravodex.log;

import com.dravodex.tool.CommonTools;
import com.dravodex.tool.ConfigProperties;

import java.io.File;
import java.io.IOException;

/**
 * logger init,config etc.
 *
 */
public final class LoggerFactory {

	public static final String APP_LOGGER_KEY = "APP_LOGGER";
	private static boolean LOADED_CONFIG = false;
	private static ConfigProperties defaultConfig = null;

	static {
		String hostname = CommonTools.getHostname();
		// Set before any file is loaded so that placeholders such as ${HOSTNAME} can resolve
		// through the system-property fallback in ConfigProperties.getSysEnv.
		System.setProperty("HOSTNAME", hostname);
		System.setProperty("hostname", hostname);

		Logger.systemDebug(LoggerFactory.class, "===LoggerFactory Loading Config===");
		try {
			File logCnfFile = CommonTools.getSystemProperties(LoggerFactory.class, APP_LOGGER_KEY,
					"Logger.properties");
			if (logCnfFile == null) {
				Logger.systemDebug(LoggerFactory.class, "Using default config.");
				defaultConfig();
			} else {
				String absPath = logCnfFile.getAbsolutePath();
				Logger.systemDebug(LoggerFactory.class, "Loading config(For System Init Debug) -> {}", absPath);
				config(new File(absPath));
			}
			Logger.systemDebug(LoggerFactory.class, "===LoggerFactory Loaded Config===");
		} catch (Exception e) {
			Logger.systemDebug(LoggerFactory.class, "LoggerFactory static block falied!");
			Logger.systemError(LoggerFactory.class, e);
		}
	}

	/**
	 * Leaves LOADED_CONFIG false, so a later config(File) still loads a file over these empty
	 * defaults.
	 */
	public static synchronized void defaultConfig() {
		defaultConfig = new ConfigProperties();
		try {
			LogRecord.setConfig(defaultConfig);
			LogRecord.start();
		} catch (Exception e) {
			Logger.systemError(LoggerFactory.class, e);
		}
	}

	public static synchronized void config(ConfigProperties config) {
		defaultConfig = config;
		try {
			LogRecord.setConfig(defaultConfig);
			LogRecord.start();
		} catch (Exception e) {
			Logger.systemError(LoggerFactory.class, e);
		}

		LOADED_CONFIG = true;
	}

	public static synchronized void config(File loggerPropFile) throws IOException {
		// Acts only until a config(ConfigProperties) call has set LOADED_CONFIG, even one whose
		// start failed; after that, file calls do nothing.
		if (LOADED_CONFIG == false) {
			defaultConfig = new ConfigProperties();

			Runnable updatedRun = new Runnable() {

				@Override
				public void run() {
					try {
						// Reads the static field when the poller fires, so it reapplies whichever
						// config is current at that moment.
						config(defaultConfig);
						Logger.systemMark(LoggerFactory.class, "Logger Reloaded");
					} catch (Exception e) {
						Logger.systemError(LoggerFactory.class, e);
					}
				}

			};

			defaultConfig.load(loggerPropFile, updatedRun);

			config(defaultConfig);
		}
	}

	public static boolean isStarted() {
		return LogRecord.isStarted();
	}

	public static boolean isLoadedConfig() {
		return LOADED_CONFIG;
	}

	public static Logger getLogger(Class clazz) {
		return getLogger(clazz.getName());
	}

	public static Logger getLogger(String clazzName) {
		return new Logger(clazzName);
	}

	public static ConfigProperties getConfigProperties() {
		return defaultConfig;
	}

}
