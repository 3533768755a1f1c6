package app.crawler;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Formats dates by a pattern, in the given time zone or the default one.
 */
public final class DateFormatter {

	private DateFormatter() {
	}

	public static String format(Date date, String pattern) {
		return format(date, pattern, null);
	}

	public static String format(Date date, String pattern, String timeZoneId) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		if (timeZoneId != null && !timeZoneId.isEmpty()) {
			format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
		}
		return format.format(date);
	}
}
