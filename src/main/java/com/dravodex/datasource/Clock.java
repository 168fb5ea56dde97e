package com.dravodex.datasource;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

/**
 * 时钟<br/>
 * One instant, taken when the clock is made, in the forms the callers store and compare.
 */
public class Clock {

	/**
	 * The instant is fixed at construction; every getter reports that same moment.
	 */
	private final Calendar calendar = Calendar.getInstance();

	public long getTime() {
		return calendar.getTimeInMillis();
	}

	public Timestamp getSqlTimestamp() {
		return new Timestamp(getTime());
	}

	public Date getDate() {
		return new Date(getTime());
	}

	public Calendar getCalendar() {
		// A clone is returned, so callers cannot move the stored instant.
		return (Calendar) calendar.clone();
	}
}
