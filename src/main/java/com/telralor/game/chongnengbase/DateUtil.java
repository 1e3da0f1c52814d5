/*
 * Formats, parses and compares server date strings. parseDate is the shared core: it tries each
 * known pattern strictly. formatDate, parseCalendar and compareDate each choose their own fallback
 * when it returns null.
 */
package com.telralor.game.chongnengbase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期文本的格式化、解析和比较。服务器的日期文本形如 "2016-05-01 23:59:59" 或 "2016-05-01"。
 */
public class DateUtil {

	/** 解析时依次尝试的格式，长的在前 */
	private static final String[] PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };

	/**
	 * 把 date 加上 days 天后按 pattern 格式化；date 为空时从现在算起。
	 * pattern 中的数字原样输出，所以 "yyyy-MM-dd 23:59:59" 得到当天最后一秒。
	 * date 无法解析时原样返回。
	 */
	public static String formatDate(String date, String pattern, int days) {
		Calendar calendar = Calendar.getInstance();
		if (date != null && date.length() > 0) {
			Date parsed = parseDate(date);
			if (parsed == null) {
				return date;
			}
			calendar.setTime(parsed);
		}
		// days may be negative; Calendar.add carries the shift across month and year ends.
		calendar.add(Calendar.DATE, days);
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(calendar.getTime());
	}

	/** 无法解析时返回 null */
	public static Date parseDate(String text) {
		if (text == null) {
			return null;
		}
		for (String pattern : PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
			// Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
			// over.
			format.setLenient(false);
			try {
				// parse accepts a match at the start and ignores trailing text, which is why
				// longer patterns come first: the date-only pattern would otherwise accept a full
				// timestamp and drop its time.
				return format.parse(text.trim());
			} catch (ParseException e) {
				// 试下一个格式
			}
		}
		return null;
	}

	/** 无法解析时返回当前时间 */
	public static Calendar parseCalendar(String text) {
		Calendar calendar = Calendar.getInstance();
		Date date = parseDate(text);
		if (date != null) {
			calendar.setTime(date);
		}
		return calendar;
	}

	/**
	 * 比较两个日期，a 早于 b 返回负数，相同返回 0，晚于返回正数。
	 * 有一个无法解析时按文本比较(null 当作 "")。
	 */
	public static int compareDate(String a, String b) {
		Date da = parseDate(a);
		Date db = parseDate(b);
		if (da != null && db != null) {
			return da.compareTo(db);
		}
		// Text fallback: if either side fails to parse, for example b is null, the strings are
		// compared with String.compareTo, so any non-empty a sorts after null.
		return (a == null ? "" : a).compareTo(b == null ? "" : b);
	}
}
