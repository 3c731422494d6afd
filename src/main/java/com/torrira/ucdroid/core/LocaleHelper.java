/*
 * Maps the JVM default locale to a language code, a country code and a tag, caches the result, and
 * refreshes it when the default locale changes.
 */
package com.torrira.ucdroid.core;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LocaleHelper {
	public static final String[] languages = new String[] {
		"chi", "eng", "jpn", "kor", "twn",
	};
	
	// Values for the current locale.
	private static String currentLocale = null;
	private static String isoLanguage = null;
	private static String countryCode = null;
	private static String localeTag = null;
	
	// Create locale map.
	private static final Map<String, String> localeMap = new HashMap<String, String>();
	static {
		// Keys are Locale.toString() forms such as "ja_JP", and each value holds the three codes
		// in order, so CHINA yields "chi", "cn" and "zh_cn".
		localeMap.put(Locale.JAPAN.toString(), "jpn,ja,ja");
		localeMap.put(Locale.US.toString(), "eng,en,en");
		localeMap.put(Locale.CHINA.toString(), "chi,cn,zh_cn");
		localeMap.put(Locale.KOREA.toString(), "kor,kr,ko");
		localeMap.put(Locale.TAIWAN.toString(), "twn,tw,zh_tw");
		
		updateLocale(Locale.getDefault().toString());
	}
	
	public static String getLocaleTag() {
		final String locale = Locale.getDefault().toString();
		if (!locale.equals(LocaleHelper.currentLocale)) {
			updateLocale(locale);
		}
		return localeTag;
	}
	
	private static void updateLocale(String locale) {
		final String entry = localeMap.get(locale);
		// Unmapped locales fall back to English and record en_US as current, so a default such as
		// fr_FR never matches and is looked up again on every getLocaleTag call.
		if (entry == null) {
			currentLocale = Locale.US.toString();
			isoLanguage = "eng";
			countryCode = localeTag = "en";
		} else {
			final String[] split = entry.split(",");
			currentLocale = locale;
			isoLanguage = split[0];
			countryCode = split[1];
			localeTag = split[2];
		}
	}
}
