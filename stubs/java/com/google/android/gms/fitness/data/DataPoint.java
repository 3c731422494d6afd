// Stand-in for com.google.android.gms.fitness.data.DataPoint (Google Play services Fitness): a time interval of
// one data source with a value for each field of its data type.
package com.google.android.gms.fitness.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class DataPoint {
	private final DataSource dataSource;
	private final Map<Field, Value> values = new LinkedHashMap<Field, Value>();
	private long startNanos;
	private long endNanos;

	private DataPoint(DataSource dataSource) {
		this.dataSource = dataSource;
		for (Field field : dataSource.getDataType().getFields()) {
			values.put(field, new Value(field.getFormat()));
		}
	}

	/** @deprecated as in the real API; the stand-in fills data sets with it. */
	@Deprecated
	public static DataPoint create(DataSource dataSource) {
		return new DataPoint(dataSource);
	}

	public DataType getDataType() {
		return dataSource.getDataType();
	}

	public DataSource getDataSource() {
		return dataSource;
	}

	public Value getValue(Field field) {
		Value value = values.get(field);
		if (value == null) {
			throw new IllegalArgumentException(field.getName() + " not a field of " + dataSource.getDataType().getName());
		}
		return value;
	}

	/** @deprecated as in the real API; the stand-in fills data points with it. */
	@Deprecated
	public DataPoint setTimeInterval(long startTime, long endTime, TimeUnit timeUnit) {
		this.startNanos = timeUnit.toNanos(startTime);
		this.endNanos = timeUnit.toNanos(endTime);
		return this;
	}

	public long getStartTime(TimeUnit timeUnit) {
		return timeUnit.convert(startNanos, TimeUnit.NANOSECONDS);
	}

	public long getEndTime(TimeUnit timeUnit) {
		return timeUnit.convert(endNanos, TimeUnit.NANOSECONDS);
	}
}
