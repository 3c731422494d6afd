// Stand-in for com.google.android.gms.fitness.data.Bucket (Google Play services Fitness): one time slice of an
// aggregated read, holding a data set per aggregated output type.
package com.google.android.gms.fitness.data;

import java.util.ArrayList;
import java.util.List;

public final class Bucket {
	private final List<DataSet> dataSets;

	/** Made by the stand-in HistoryClient when it aggregates a read; the data sets cover the bucket's time slice. */
	public Bucket(List<DataSet> dataSets) {
		this.dataSets = new ArrayList<DataSet>(dataSets);
	}

	public DataSet getDataSet(DataType dataType) {
		for (DataSet dataSet : dataSets) {
			if (dataSet.getDataType().equals(dataType)) return dataSet;
		}
		return null;
	}
}
