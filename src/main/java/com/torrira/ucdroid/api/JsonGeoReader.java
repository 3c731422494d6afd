package com.torrira.ucdroid.api;

import com.torrira.ucdroid.core.UCode;
import com.torrira.ucdroid.core.UCodeException;
import com.torrira.ucdroid.geo.Point;

import org.json.JSONObject;

/**
 * Methods to extract property information from the JSON object.
 */
public class JsonGeoReader {

	/**
	 * Extract the point (latitude and longitude) value.
	 * @param o JSON Object.
	 * @param name Name of the value to retrieve.
	 * @return Latitude and Longitude.
	 */
	public static final Point optLatLng(JSONObject o, String name){
		double[] latlng = JsonOptReader.optPoint(o, name);
		if(latlng != null) {
			// Element 0 is passed as the first Point argument and element 1 as the second,
			// exactly in the order they appear in the POINT text.
			return new Point(latlng[0], latlng[1]);
		} else {
			return null;
		}
	}

	/**
	 * Extract the UCode value.
	 * @param o JSON Object.
	 * @param name Name of the value to retrieve.
	 * @return UCode。
	 */
	public static final UCode optIdentifier(JSONObject o, String name){
		try {
			// A missing or JSON-null value is passed to UCode as null. Only a UCodeException is
			// turned into a null result.
			return new UCode(JsonOptReader.optString(o, name));
		} catch (UCodeException e) {
			return null;
		}
	}
}
