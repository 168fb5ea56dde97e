/*
 * A ScriptConsole that switches to the JDBC environment as soon as it is constructed.
 */
package com.dravodex.jsplus;

public class JdbcConsole extends ScriptConsole {

	public JdbcConsole() {
		setUseJdbcEnv();
	}
	
}
