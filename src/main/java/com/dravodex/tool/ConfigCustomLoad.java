package com.dravodex.tool;

import java.io.File;

/**
 * A custom loader for watched config files, installed by ConfigProperties.setConfigCustom. On
 * every auto-load pass load writes into the live instance; with isUseCustom the text comparison is
 * skipped and the update callback runs only when isUpdated.
 */
public interface ConfigCustomLoad {

	/**
	 * Called on every pass once the file exists, before isUseCustom and isUpdated are read.
	 */
	void load(File file, ConfigProperties target);

	boolean isUseCustom();

	boolean isUpdated();
}
