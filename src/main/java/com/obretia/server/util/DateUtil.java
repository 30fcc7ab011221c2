/*
 * Formats and parses dates for the server. It turns Date values or epoch-millisecond values into
 * strings through shared SimpleDateFormat patterns, turns strings back into epoch milliseconds,
 * and computes whole-day, minute and second gaps between two times. Most formatting methods clone
 * a shared pattern before use, because a SimpleDateFormat carries mutable state and these static
 * instances can be reached from any thread. The parsing helpers fail in different ways: some log
 * and return 0 or null, and others let the JDK exception reach the caller.
 */
package com.obretia.server.util;

import com.obretia.server.common.Constants;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 时间工具类
 */
public class DateUtil {

	private static Logger logger = Logger.getLogger(DateUtil.class);
	/**
	 * Shared patterns that the methods here mostly clone before formatting, since one
	 * SimpleDateFormat instance keeps state between calls.
	 */
	public static final SimpleDateFormat YYYY_MM_DD_HH24_MM_SS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static final SimpleDateFormat YYYY_MM_DD = new SimpleDateFormat("yyyy-MM-dd");
	public static final SimpleDateFormat YYYYMMDD = new SimpleDateFormat("yyyyMMdd");
	/**
	 * The pattern comes from Constants.COMMON_DATE_FORMAT and backs the epoch-millisecond and
	 * current-time formatters below.
	 */
	public static final SimpleDateFormat format = new SimpleDateFormat(Constants.COMMON_DATE_FORMAT);

	/**
	 * 获取当前日期
	 * 
	 * @return
	 */
	public static String getCurrentDate(SimpleDateFormat sf) {
		// A null format falls back to yyyy-MM-dd.
		if (sf == null)
			sf = YYYY_MM_DD;
		return ((SimpleDateFormat) sf.clone()).format(new Date());
	}

	/**
	 * 获取日期字符串，日期为空时取当前日期
	 * 
	 * @return
	 */
	public static String getStingDate(SimpleDateFormat sf, Date date) {
		// A null date means now, so getStingDate(null, null) gives today's date as yyyy-MM-dd.
		if (date == null) {
			date = new Date();
		}
		if (sf == null)
			sf = YYYY_MM_DD;
		return ((SimpleDateFormat) sf.clone()).format(date);
	}

	/**
	 * 将时间戳转换为成普通的时间格式
	 * 
	 * @param longTime
	 * @return
	 */
	public static String getStringByLongStr(String longTime) {
		// The string must be decimal epoch milliseconds; Long.parseLong throws
		// NumberFormatException otherwise, for example on an empty string.
		return ((SimpleDateFormat) format.clone()).format(new Date(Long.parseLong(longTime)));
	}

	/**
	 * 将时间戳转换为成普通的时间格式
	 * 
	 * @param longTime
	 * @return
	 */
	public static String getStringByLong(Long longTime) {
		// A null Long fails when it is unboxed for the Date constructor.
		return ((SimpleDateFormat) format.clone()).format(new Date(longTime));
	}

	/**
	 * 获取两个日期间隔天数
	 * 
	 * @param dateFormat
	 * @param begin
	 * @param end
	 * @return
	 */
	public static long getDaysFromBeinToEnd(SimpleDateFormat dateFormat, String begin, String end) {
		Date beginD = null;
		Date endD = null;
		long days = 0;
		try {
			// Null or empty bounds become the current time, so passing only begin measures from
			// begin up to now.
			if (begin != null && !"".equals(begin)) {
				beginD = dateFormat.parse(begin);
			} else {
				beginD = new Date();
			}
			if (end != null && !"".equals(end)) {
				endD = dateFormat.parse(end);
			} else {
				endD = new Date();
			}
			// Integer division truncates toward zero: a 36-hour span gives 1, and minus 36 hours
			// gives -1. A parse failure is logged and leaves days at 0.
			days = (endD.getTime() - beginD.getTime()) / (24 * 60 * 60 * 1000);
		} catch (ParseException e) {
			logger.error(ExceptionPrintUtils.printExceptionStack(e));
		}
		return days;
	}

	/**
	 * 获取两个日期间隔分钟数
	 * 
	 * @param begin
	 * @param end
	 * @return
	 */
	public static long getMinutesFromBeinToEnd(long begin, long end) {
		// Inputs are epoch milliseconds; 150000 ms gives 2, and the remainder is dropped.
		return (end - begin) / (60 * 1000);
	}

	/**
	 * 获取两个日期间隔秒数
	 * 
	 * @param begin
	 * @param end
	 * @return
	 */
	public static long getSecondsFromBeinToEnd(long begin, long end) {
		return (end - begin) / 1000;
	}

	/**
	 * 获取两个yyyy-MM-dd HH:mm:ss格式时间字符串间隔分钟数
	 * 
	 * @param begin
	 * @param end
	 * @return
	 */
	public static long getMinutesFromBeinToEndStr(String begin, String end) {
		// Both strings go through Timestamp.valueOf (type 1), which throws
		// IllegalArgumentException for text not in yyyy-mm-dd hh:mm:ss form.
		return (DateUtil.getLongDate(end, 1) - DateUtil.getLongDate(begin, 1)) / (60 * 1000);
	}

	/**
	 * 将yyyy-MM-dd字符串日期型转换为长整型
	 * 
	 * @param strDate
	 *            yyyy-MM-dd
	 * @return
	 */
	public static Long getLongDate(String strDate) {
		// java.sql.Date.valueOf accepts only yyyy-[m]m-[d]d and throws IllegalArgumentException
		// otherwise; the result is local midnight of that day.
		Date date = java.sql.Date.valueOf(strDate);
		return date.getTime();
	}

	/**
	 * 将字符型日期型转换为长整型
	 * 
	 * @param strDate
	 *            日期字符串
	 * @param iType
	 *            日期字符串类型 0标识yyyy-MM-dd; 1标识yyyy-MM-dd hh:mm:ss
	 * @return
	 */
	public static Long getLongDate(String strDate, int iType) {
		Long retDate = null;
		// Any iType other than 0 or 1 returns null, so a caller that unboxes the result must pass
		// a known type.
		switch (iType) {
		case 0:
			retDate = getLongDate(strDate);
			break;
		case 1:
			retDate = new Long(Timestamp.valueOf(strDate).getTime());
			break;
		default:
			break;
		}
		return retDate;
	}

	/**
	 * 获取当前时间
	 * 
	 * @return
	 */
	public static String getCurrentTime() {
		return ((SimpleDateFormat) format.clone()).format(new Date());
	}

	// 将时间字符串转化为long型时间戳
	public static Long toLongTime(String time) {
		Long longTime = null;
		try {
			// Blank input and any parse failure both return null; the failure is only logged.
			if (StringUtils.isNotBlank(time)) {
				Date date = ((SimpleDateFormat) YYYY_MM_DD_HH24_MM_SS.clone()).parse(time);
				longTime = date.getTime();
			}
		} catch (Exception e) {
			logger.error("Date" + time + "is converted to long type exception", e);
		}
		return longTime;
	}

	/**
	 * 判断字符串是符合指定的日期格式
	 * 
	 * @param str_input
	 *            需要验证的字符串
	 * @param rDateFormat
	 *            判断的日期格式，如yyyy-MM-dd
	 * @return true合法，false不合法
	 */
	public static boolean isDate(String str_input, String rDateFormat) {
		if (StringUtils.isNotBlank(str_input)) {
			SimpleDateFormat formatter = new SimpleDateFormat(rDateFormat);
			// Non-lenient parsing rejects out-of-range fields such as month 13, which lenient mode
			// would roll into the next year.
			formatter.setLenient(false);
			try {
				// Any exception, including an invalid pattern in rDateFormat, counts as not a
				// date.
				formatter.format(formatter.parse(str_input));
				return true;
			} catch (Exception e) {
				return false;
			}

		}
		return false;
	}
}
