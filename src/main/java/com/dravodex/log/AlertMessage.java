package com.dravodex.log;

import java.util.Map;

/**
 * An alert hook: the class named by "AlertMessage.class" in Logger.properties gets every log
 * record whose level is listed in "AlertMessage.level". It needs a public no-arg constructor.
 */
public interface AlertMessage {

	/**
	 * Gets the pooled record map itself, already stamped with system_name.
	 */
	void push(Map<String, Object> record);
}
