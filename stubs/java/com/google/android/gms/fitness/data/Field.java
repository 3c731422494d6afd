// Stand-in for com.google.android.gms.fitness.data.Field (Google Play services Fitness, which needs Google Play
// services on a device): a named value of a data type, whole-number or decimal.
package com.google.android.gms.fitness.data;

public final class Field {
	public static final int FORMAT_INT32 = 1;
	public static final int FORMAT_FLOAT = 2;

	public static final Field FIELD_STEPS = new Field("steps", FORMAT_INT32);
	public static final Field FIELD_DISTANCE = new Field("distance", FORMAT_FLOAT);

	private final String name;
	private final int format;

	private Field(String name, int format) {
		this.name = name;
		this.format = format;
	}

	public String getName() {
		return name;
	}

	public int getFormat() {
		return format;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Field && name.equals(((Field) o).name) && format == ((Field) o).format;
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name + "(" + (format == FORMAT_INT32 ? "i" : "f") + ")";
	}
}
