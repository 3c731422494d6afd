// Stand-in for com.google.android.gms.fitness.data.DataType (Google Play services Fitness, which needs Google Play
// services on a device): the step and distance data types the app asks for, each with its fields. As in the real
// API, the aggregate step and distance types are the delta types themselves.
package com.google.android.gms.fitness.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class DataType {
	public static final DataType TYPE_STEP_COUNT_DELTA = new DataType("com.google.step_count.delta", Field.FIELD_STEPS);
	public static final DataType TYPE_STEP_COUNT_CUMULATIVE = new DataType("com.google.step_count.cumulative", Field.FIELD_STEPS);
	public static final DataType TYPE_DISTANCE_DELTA = new DataType("com.google.distance.delta", Field.FIELD_DISTANCE);
	public static final DataType AGGREGATE_STEP_COUNT_DELTA = TYPE_STEP_COUNT_DELTA;
	public static final DataType AGGREGATE_DISTANCE_DELTA = TYPE_DISTANCE_DELTA;

	private final String name;
	private final List<Field> fields;

	private DataType(String name, Field... fields) {
		this.name = name;
		this.fields = Collections.unmodifiableList(Arrays.asList(fields));
	}

	public String getName() {
		return name;
	}

	public List<Field> getFields() {
		return fields;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DataType && name.equals(((DataType) o).name) && fields.equals(((DataType) o).fields);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return "DataType{" + name + fields + "}";
	}
}
