package com.torrira.ucdroid.api;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * According to the implementation of the server, for general-purpose Date formatter is implemented.
 * In each method is described the type of date format of the character string.
 * 
 */
@SuppressLint("SimpleDateFormat")
public class DateFormats {
	/**
	 * The minified string representation of a Date object. (single line)
	 */
	@SuppressWarnings("boxing")
	public static final DateFormat isoDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZ"); //$NON-NLS-1$

	/**
	 * The minified or short string representation of a Date object formatted according to RFC #1123.
	 */
	@SuppressWarnings("boxing")
	public static final DateFormat rfc1123DateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US); //$NON-NLS-1$

	/**
	 * The string representation of a Date object according to user locale.
	 */
	private static final DateFormat localDateFormat;

	static{
		// The locale is read once, at class load, so later changes to the default locale do not
		// affect localDateFormat.
		Locale locale = Locale.getDefault();
		// Only ja_JP or bare ja get the Japanese pattern. Other Japanese variants fall back to the
		// English form.
		if(locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)){
			localDateFormat = new SimpleDateFormat("yyyy年MM月dd日"); //$NON-NLS-1$
		} else{
			localDateFormat = new SimpleDateFormat("dd MMM. yyyy", Locale.US); //$NON-NLS-1$
		}
	}
	
	/**
	 * Local Date-representing string.
	 * @param millis Time in milliseconds.
	 * @return Forrmated date as String.
	 */
	public static final String formatLocalDate(long millis){
		// The formatter is a shared static SimpleDateFormat, which keeps internal state, so
		// concurrent calls must not overlap.
		return localDateFormat.format(new Date(millis));
	}

	/**
	 * Date formatter: Formats as ISO Date and inserts a colon into the time zone offset.
	 * @param millis Time in milliseconds.
	 * @return Formatted date.
	 */
	public static final String formatIsoDate(long millis){
		StringBuilder sb = new StringBuilder(isoDateFormat.format(new Date(millis)));
		// With a four-digit year the offset starts at index 19, so index 22 falls between hours
		// and minutes. For example, "...T10:00:00+0900" becomes "...T10:00:00+09:00".
		sb.insert(22, ':');
		return sb.toString();
	}
}
