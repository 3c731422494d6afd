/*
 * A single shared instance formats filter and outlier figures into message strings, each keyed by
 * the tail of the tag's uppercase hex form.
 */
package com.torrira.ucdroid.ble;

public class FilterLogger {
	private static FilterLogger instance = new FilterLogger();
	
	public static FilterLogger getInstance() {
		return instance;
	}
	
	private FilterLogger() {}
	
	/**
	 * Each byte becomes two uppercase hex digits, high nibble first, so the bytes 0x1F 0xA0 give
	 * "1FA0".
	 */
	private String toHexKey(byte[] tagData) {
		StringBuilder builder = new StringBuilder(32);
		for (byte b : tagData) {
			builder.append("0123456789ABCDEF".charAt((b & 0xF0) >> 4));
			builder.append("0123456789ABCDEF".charAt((b & 0x0F)));
		}
		return builder.toString();
	}
	
	/**
	 * A 16-byte tag yields 32 hex digits and substring(27) keeps the last five; tags shorter than
	 * 14 bytes make substring throw.
	 */
	public void logFilter(byte[] tagData, double smoothlyFiltered, double mlResult, double kappa) {
		String.format("filter %s %.2f = %.2f * %.2f",
				toHexKey(tagData).substring(27), smoothlyFiltered, mlResult, kappa);
	}

	public void logFilterBlend(byte[] tagData, double smoothlyFiltered, double mlResult, double lastFiltered, double kappa) {
		String.format("filter %s %.2f = %.2f * %.2f + %.2f * (1.00 - %.2f)",
				toHexKey(tagData).substring(27), smoothlyFiltered, mlResult, kappa, lastFiltered, kappa);
	}

	public void logOutlierDistance(byte[] tagData, boolean outlier, double deviation, double magDev) {
		String.format("outlier distance %s %s %.2f %.2f",
				toHexKey(tagData).substring(27), (outlier ? "OUT" : "IN"), deviation, magDev);
	}

	public void logOutlierPloss(byte[] tagData, boolean outlier, double deviation, double lossDev) {
		String.format("outlier ploss %s %s %.2f %.2f",
				toHexKey(tagData).substring(27), (outlier ? "OUT" : "IN"), deviation, lossDev);
	}
}
