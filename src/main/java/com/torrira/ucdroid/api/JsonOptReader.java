package com.torrira.ucdroid.api;

import android.graphics.Color;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods to extract the object information from a JSON object.
 * 
 */
public class JsonOptReader {
	/**
	 * Extract the Boolean value.
	 * If the key does not exist or null, it returns the default value false.
	 * @param o JSON Object.
	 * @param key Key.
	 * @return Boolean.
	 */
	public static boolean optBoolean(JSONObject o, String key){
		boolean ret = false;
		try {
			// A missing key and a JSON null both leave false. A value of the wrong type throws
			// JSONException, which is swallowed, so it also gives false.
			if(o.has(key) && !o.isNull(key)){
				ret = o.getBoolean(key);
			}
		} catch (JSONException e) { }
		
		return ret;
	}

	/**
	 * Extracting color value.
	 * @param o JSON Object.
	 * @param name 名前
	 * @return color value.
	 */
	public static final int optColor(JSONObject o, String name){
		String colorName = optString(o, name);
		// A missing or null value gives 0. A string Color.parseColor does not understand throws
		// IllegalArgumentException to the caller.
		return (colorName!=null) ? Color.parseColor(colorName) : 0;
	}
	/**
	 * Extract the date value.
	 * @param o JSON Object.
	 * @param name Name of the value to retrieve.
	 * @param format Date format.
	 * @return Date.
	 */
	public static final Date optDate(JSONObject o, String name, DateFormat format){
		String dateString = optString(o, name);
		if(dateString==null){
			// Both a missing value and an unparseable one give null, so callers cannot tell them
			// apart.
			return null;
		}
		Date date;
		try {
			date = format.parse(dateString);
		} catch (ParseException e) {
			date = null;
		}
		return date;
	}

	/**
	 * Extract time (msec).
	 * @param o JSON Object.
	 * @param name Name of the value to retrieve.
	 * @param format Date format.
	 * @return Milliseconds since January 1, 1970 at GMT.
	 */
	public static final long optDateMillis(JSONObject o, String name, DateFormat format){
		Date date = optDate(o, name, format);
		// 0 stands for missing or unparseable, which is indistinguishable from the epoch instant
		// itself.
		return (date!=null) ? date.getTime() : 0;
	}

	/**
	 * Extract time (msec) in ISO format.
	 * @param o JSON Object.
	 * @param name Name of the value to retrieve.
	 * @return Milliseconds since January 1, 1970 at GMT.
	 */
	public static final long optIsoDateMillis(JSONObject o, String name){
		return optDateMillis(o, name, DateFormats.isoDateFormat);
	}

	/**
	 * Returns the element specified in the JSONArray as a double.
	 * If the index does not exist or null, it returns the default value 0.0.
	 * @param a JSONArray.
	 * @param index Index.
	 * @return double value.
	 */
	public static final double optDouble(JSONArray a, int index){
		double ret;
		try {
			// An out-of-range index or a non-numeric element both give 0.
			ret = a.getDouble(index);
		} catch (JSONException e) {
			ret = 0;
		}
		return ret;
	}

	/**
	 * Returns the object in the JSON Object specified by the key as a double.
	 * If the key does not exist or null, it returns the default value 0.0.
	 * @param o JSON Object.
	 * @param key Key.
	 * @return double value.
	 */
	public static final double optDouble(JSONObject o, String key){
		double ret = 0;
		try {
			if(o.has(key) && !o.isNull(key)){
				ret = o.getDouble(key);
			}
		} catch (JSONException e) { }
		
		return ret;
	}

	/**
	 * Returns the element specified in the JSONArray as a int.
	 * If the index does not exist or null, it returns the default value 0.
	 * @param a JSONArray.
	 * @param index Index.
	 * @return int value.
	 */
	public static final int optInt(JSONArray a, int index){
		// An out-of-range index or a non-integer element both give 0.
		int ret;
		try {
			ret = a.getInt(index);
		} catch (JSONException e) {
			ret = 0;
		}
		return ret;
	}

	/**
	 * Returns the object in the JSON Object specified by the key as an int.
	 * If the key does not exist or null, it returns the default value 0.
	 * @param o JSON Object.
	 * @param key Key.
	 * @return int value.
	 */
	public static final int optInt(JSONObject o, String key){
		int ret = 0;
		try {
			if(o.has(key) && !o.isNull(key)){
				ret = o.getInt(key);
			}
		} catch (JSONException e) { }
		
		return ret;
	}

	/**
	 * Extract JSONArray.
	 * @param o JSON Object.
	 * @param key Key.
	 * @return JSONArray.
	 */
	public static final JSONArray optJSONArray(JSONObject o, String key){
		JSONArray ret = null;
		try {
			if(o.has(key) && !o.isNull(key)){
				ret = o.getJSONArray(key);
			}
		} catch (JSONException e) { }	
		return ret;
	}

	/**
	 * Extract the JSONObject.
	 * @param a JSONArray.
	 * @param index Index.
	 * @return JSON Object.
	 */
	public static final JSONObject optJSONObject(JSONArray a, int index){
		JSONObject ret;
		try {
			// An out-of-range index or an element that is not an object both give null.
			ret = a.getJSONObject(index);
		} catch (JSONException e) {
			ret=null;
		}
		return ret;
	}
	
	/**
	 * Extract the JSONObject.
	 * @param o JSON Object.
	 * @param key Key.
	 * @return JSON Object.
	 */
	public static final JSONObject optJSONObject(JSONObject o, String key){
		JSONObject ret = null;
		try {
			if(o.has(key) && !o.isNull(key)){
				ret = o.getJSONObject(key);
			}
		} catch (JSONException e) { }
		
		return ret;
	}

	/**
	 * Extract the point (latitude and longitude) value.
	 * @param o JSON Object.
	 * @param name Name of the value to retrieve.
	 * @return Point。
	 */
	public static final double[] optPoint(JSONObject o, String name){
		double[] point = null;

		String pointName = optString(o, name);
		if(pointName!=null){
			// The pattern is compiled on every call. find() is used rather than matches(), so text
			// before "POINT" is allowed.
			Pattern pattern = Pattern.compile("POINT\\s*\\((.+)\\s+(.+)\\)"); //$NON-NLS-1$
			Matcher matcher = pattern.matcher(pointName);
			// The first group is greedy and takes everything up to the last whitespace run. In
			// "POINT(139.7 35.6)", group 1 is "139.7" and group 2 is "35.6".
			if(matcher.find()){
				// The first number goes to index 0 and the second to index 1. A non-numeric group
				// throws NumberFormatException, which is not caught.
				double lat = Double.parseDouble(matcher.group(1));
				double lng = Double.parseDouble(matcher.group(2));
				point = new double[]{lat, lng};
			}
		}
		
		return point;
	}

	/**
	 * Returns the element specified in the JSONArray as a string.
	 * If the index does not exist or null, it returns the default value null.
	 * @param a JSONArray.
	 * @param index Index.
	 * @return the string value.
	 */
	public static final String optString(JSONArray a, int index){
		String ret;
		try {
			// An out-of-range index gives null.
			ret = a.getString(index);
		} catch (JSONException e) {
			ret = null;
		}
		return ret;
	}
	
	/**
	 * Returns the object in the JSON Object specified by the key as a string.
	 * If the key does not exist or null, it returns the default value null.
	 * @param o JSON Object.
	 * @param key Key.
	 * @return the string value.
	 */
	public static final String optString(JSONObject o, String key){
		String ret = null;
		try {
			// The isNull check makes a JSON null give Java null, not a string.
			if(o.has(key) && !o.isNull(key)){
				ret = o.getString(key);
			}
		} catch (JSONException e) { }
		
		return ret;
	}

}
