package app.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dates are stored as text in the form SQLite's strftime reads, "yyyy-MM-dd HH:mm:ss", in UTC as
 * SQLite's 'now' is.
 */
public class DateUtils
{
	/**
	 * Each call gets a new format, since SimpleDateFormat is not thread-safe. Locale.US keeps
	 * digits ASCII.
	 */
	private static SimpleDateFormat format(String pattern)
	{
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	public static String getCurrentDateString()
	{
		return formatTimestamp(System.currentTimeMillis());
	}

	public static String formatTimestamp(long millis)
	{
		return format("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	/**
	 * Reads a stored date, with its time or only its day part; text that does not parse, an empty
	 * date included, gives the current time.
	 */
	public static GregorianCalendar parseCalendar(String text, boolean withTime)
	{
		// When parsing fails, the calendar stays at now, in the device time zone.
		GregorianCalendar calendar = new GregorianCalendar();
		if (text == null)
			return calendar;

		try
		{
			// Without time, trailing text is ignored, so a full timestamp yields its day at
			// midnight UTC.
			String value = text.trim();
			calendar.setTime(withTime ? format("yyyy-MM-dd HH:mm:ss").parse(value) : format("yyyy-MM-dd").parse(value));
		}
		catch (ParseException e)
		{
		}
		return calendar;
	}

	/**
	 * Days are compared in the device zone, but stored text is UTC, so times near midnight may
	 * shift a day.
	 */
	public static boolean isToday(GregorianCalendar calendar)
	{
		return isSameDay(calendar, new GregorianCalendar());
	}

	public static boolean isYesterday(GregorianCalendar calendar)
	{
		GregorianCalendar yesterday = new GregorianCalendar();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		return isSameDay(calendar, yesterday);
	}

	private static boolean isSameDay(Calendar a, Calendar b)
	{
		// Day of year alone would match the same day of another year.
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/** For example "5 minutes ago" or "2 days ago". */
	public static String formatRelativeTime(GregorianCalendar calendar)
	{
		return android.text.format.DateUtils.getRelativeTimeSpanString(calendar.getTimeInMillis()).toString();
	}
}
