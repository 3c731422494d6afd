// Stand-in for com.google.android.gms.fitness.data.DataSet (Google Play services Fitness): the data points of one
// data source, in the order they were added.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class DataSet {
	private final DataSource dataSource;
	private final List<DataPoint> dataPoints = new ArrayList<DataPoint>();

	private DataSet(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/** @deprecated as in the real API; the stand-in makes data sets with it. */
	@Deprecated
	public static DataSet create(DataSource dataSource) {
		if (dataSource == null) throw new NullPointerException("DataSource should be specified");
		return new DataSet(dataSource);
	}

	/** @deprecated as in the real API; the stand-in fills data sets with it. */
	@Deprecated
	public void add(DataPoint dataPoint) {
		if (!dataPoint.getDataType().equals(dataSource.getDataType())) {
			throw new IllegalArgumentException("Conflicting data types found " + dataPoint.getDataType() + " vs " + dataSource.getDataType());
		}
		dataPoints.add(dataPoint);
	}

	public List<DataPoint> getDataPoints() {
		return Collections.unmodifiableList(dataPoints);
	}

	public DataType getDataType() {
		return dataSource.getDataType();
	}

	public DataSource getDataSource() {
		return dataSource;
	}
}
