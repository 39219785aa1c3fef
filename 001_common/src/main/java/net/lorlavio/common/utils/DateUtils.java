/*
 * Moves a Date to the first or last millisecond of its calendar day in the JVM's default time
 * zone. Null input gives null.
 */
package net.lorlavio.common.utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	public static Date getEndTimeOfDay(Date date) {
		if (date == null) {
			return null;
		}
		
		// 23:59:59.999 is the last millisecond of the day, so it works as an inclusive upper bound
		// for a day range.
		int hh = 23;
		int mm = 59;
		int ss = 59;
		int ms = 999;
		
		// The day's limits depend on the JVM default zone, because Calendar.getInstance uses it.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, hh);
		calendar.set(Calendar.MINUTE, mm);
		calendar.set(Calendar.SECOND, ss);
		calendar.set(Calendar.MILLISECOND, ms);
		return calendar.getTime();
	}

	public static Date getBeginTimeOfDay(Date date) {
		if (date == null) {
			return null;
		}
		
		int hh = 0;
		int mm = 0;
		int ss = 0;
		int ms = 0;
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, hh);
		calendar.set(Calendar.MINUTE, mm);
		calendar.set(Calendar.SECOND, ss);
		calendar.set(Calendar.MILLISECOND, ms);
		return calendar.getTime();
	}

	
}
