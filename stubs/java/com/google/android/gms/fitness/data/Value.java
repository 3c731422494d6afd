// Stand-in for com.google.android.gms.fitness.data.Value (Google Play services Fitness): one field's value in a
// data point, read in the field's format.
package com.google.android.gms.fitness.data;

public final class Value {
	private final int format;
	private int intValue;
	private float floatValue;

	Value(int format) {
		this.format = format;
	}

	public int asInt() {
		if (format != Field.FORMAT_INT32) throw new IllegalStateException("Value is not in int format");
		return intValue;
	}

	public float asFloat() {
		if (format != Field.FORMAT_FLOAT) throw new IllegalStateException("Value is not in float format");
		return floatValue;
	}

	/** @deprecated as in the real API; the stand-in fills data points with it. */
	@Deprecated
	public void setInt(int value) {
		if (format != Field.FORMAT_INT32) throw new IllegalStateException("Attempting to set an int value to a field that is not in INT32 format.");
		intValue = value;
	}

	/** @deprecated as in the real API; the stand-in fills data points with it. */
	@Deprecated
	public void setFloat(float value) {
		if (format != Field.FORMAT_FLOAT) throw new IllegalStateException("Attempting to set a float value to a field that is not in FLOAT format.");
		floatValue = value;
	}
}
