/*
 * Converts between the legacy Calendar and Date types and java.time values, and formats or parses
 * dates with cached DateTimeFormatter patterns. Formatting and parsing get their formatter from
 * getDateFormater, which builds each pattern once and keeps it in a concurrent map. Parsed text is
 * resolved by toDate into a Date, using the zone from the text if there is one and otherwise the
 * default zone captured when the class loaded. The millisecond helpers use the same captured zone
 * for zone-less values, so Date, LocalDateTime and epoch milliseconds agree with one another.
 */
package com.zaldavan.springframework.utils;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.Month;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 日期工具类
 */
public class CssDateUtils {

	/*-----------------------------------------------
	   Format ,  LocalDateTime <==> Date <==> Calendar
	 -----------------------------------------------*/
	/**
	 * 格式化日期
	 * 
	 * @param format
	 * @param date
	 * @return
	 */
	public static String format(String format, Calendar date) {

		// The Calendar becomes a LocalDateTime in the calendar's own zone, so the output shows the
		// wall-clock time the calendar holds, and no zone is attached to the formatted value.
		return getDateFormater(format).format(toLocalDateTime(date));
	}

	/**
	 * 格式化日期
	 * 
	 * @param format
	 * @param date
	 * @return
	 */
	public static String format(String format, Date date) {

		// A Date carries no zone, so it is formatted as a ZonedDateTime in the captured default
		// zone, which also gives zone and offset pattern letters a value.
		return getDateFormater(format).format(toZonedDateTime(date));
	}

	/**
	 * Calendar等价转换为LocalDateTime
	 * 
	 * @param cal
	 * @return
	 */
	public static LocalDateTime toLocalDateTime(Calendar cal) {
		// Uses the calendar's zone rather than the default one: for example, a calendar set to UTC
		// yields UTC wall-clock fields.
		return LocalDateTime.ofInstant(cal.toInstant(), cal.getTimeZone().toZoneId());
	}

	/**
	 * Date等价转换为LocalDateTime
	 * 
	 * @param date
	 * @return
	 */
	public static LocalDateTime toLocalDateTime(Date date) {
		return LocalDateTime.ofInstant(date.toInstant(), systemDefaultZoneId);
	}

	/**
	 * 将字符串类的日期转换为{@link Date}类型.
	 * 
	 * @param format
	 * @param date
	 * @return
	 */
	public static Date parseDate(String format, String date) {
		DateTimeFormatter pattern = getDateFormater(format);
		// parse returns an unresolved accessor; toDate then builds the Date from whichever date,
		// time and zone fields the pattern yielded.
		TemporalAccessor ta = pattern.parse(date);
		return toDate(ta);
	}

	/*-----------------------------------------------
	   LocalDate ，LocalDatetime ，ZonedDateTime
	 -----------------------------------------------*/
	/**
	 * @param cal
	 * @return
	 */
	public static LocalDate toLocalDate(Calendar cal) {
		// Calendar.MONTH counts from zero, so March is 2 and adding 1 gives 3 for LocalDate.of;
		// the fields are read in the calendar's own zone.
		return LocalDate.of(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * @param date
	 * @return
	 */
	public static LocalDate toLocalDate(Date date) {
		return date.toInstant().atZone(systemDefaultZoneId).toLocalDate();
	}

	public static LocalDate toLocalDate(java.sql.Date sqlDate) {
		return sqlDate.toLocalDate();
	}

	public static ZonedDateTime toZonedDateTime(java.sql.Date sqlDate) {
		return toZonedDateTime(sqlDate.getTime());
	}

	public static ZonedDateTime toZonedDateTime(Date date) {
		return toZonedDateTime(date.getTime());
	}

	public static ZonedDateTime toZonedDateTime(long millseconds) {
		Instant instant = Instant.ofEpochMilli(millseconds);
		return instant.atZone(systemDefaultZoneId);
	}

	/*-----------------------------------------------
	   到毫秒数转换
	 -----------------------------------------------*/
	/**
	 * LocalDate转换为毫秒数, 这里使用的是系统默认的时区
	 * 
	 * @param localDate
	 * @return
	 */
	public static long toMillSeconds(LocalDate localDate) {
		LocalDateTime ldt = localDate.atStartOfDay();

		// Midnight of the date is resolved in the captured default zone through the LocalDateTime
		// overload.
		return toMillSeconds(ldt);
	}

	public static long toMillSeconds(LocalDateTime localDateTime) {
		// Where the local time falls in a daylight-saving gap or overlap, atZone resolves it to a
		// single valid instant before conversion.
		return localDateTime.atZone(systemDefaultZoneId).toInstant().toEpochMilli();
	}

	public static long toMillSeconds(ZonedDateTime zonedDateTime) {
		return zonedDateTime.toInstant().toEpochMilli();
	}

	/**
	 * 获取缓存池中指定格式的{@link DateTimeFormatter}<br>
	 * 为提高性能，使用缓存池，这里不需要释放DateTimeFormatter, 查看源码{@link DateTimeFormatter}, 可以发现这是一个不可变类,
	 * 可以安全地多线程地并发使用. 
	 * 
	 * @param format
	 * @return
	 */
	private static DateTimeFormatter getDateFormater(String format) {
		DateTimeFormatter dateTimeFormatter = dateFormatersCache.get(format);
		if (dateTimeFormatter == null) {
			// ofPattern rejects an invalid pattern by throwing before anything is stored, so only
			// valid patterns enter the cache.
			dateTimeFormatter = DateTimeFormatter.ofPattern(format);
			// 多线程时可能重复创建DateTimeFormatter对象，不影响结果
			dateFormatersCache.putIfAbsent(format, dateTimeFormatter);
		}

		return dateTimeFormatter;
	}

	private static final Map<String, DateTimeFormatter> dateFormatersCache = new ConcurrentHashMap<String, DateTimeFormatter>();
	/**
	 * Read once when the class loads, so later changes to the JVM default time zone are not seen
	 * by any method here.
	 */
	private static final ZoneId systemDefaultZoneId = ZoneId.systemDefault();

	/**
	 * Date given to text that holds only a time of day, so the result is that time on the epoch
	 * day.
	 */
	private static final LocalDate localDate19700101 = LocalDate.of(1970, Month.JANUARY, 1);

	/**
	 * 将DateTimeFormatter解析出来的对象转换过Date对象
	 * 
	 * @param ta
	 * @return
	 */
	private static Date toDate(TemporalAccessor ta) {
		LocalDate ld = ta.query(TemporalQueries.localDate());
		LocalTime lt = ta.query(TemporalQueries.localTime());

		LocalDateTime ldt = null;
		// The pattern must yield a date, a time, or both, because ldt stays null otherwise and is
		// used below.
		if (ld != null && lt != null) {
			ldt = ld.atTime(lt);
		} else if (ld != null) {
			ldt = ld.atStartOfDay();
		} else if (lt != null) {
			// For example, the text "08:30" with pattern "HH:mm" becomes 1970-01-01T08:30 in the
			// chosen zone.
			ldt = localDate19700101.atTime(lt);
		}
		// A zone or offset parsed from the text wins over the system zone.
		ZoneId zone = ta.query(TemporalQueries.zone());
		Instant instant = ldt.atZone(zone != null ? zone : systemDefaultZoneId).toInstant();
		return Date.from(instant);
	}

}
