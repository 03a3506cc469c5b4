/*
 * Formats the current system time with the caller's SimpleDateFormat pattern, building a new
 * formatter on each call under a class-wide lock.
 */
package cn.telneno.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUitl {
	public synchronized static String getCurrentTimeString(String formatString){
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatString);
		String timeStr=simpleDateFormat.format(new Date(System.currentTimeMillis()));
		return timeStr;
	}
}
