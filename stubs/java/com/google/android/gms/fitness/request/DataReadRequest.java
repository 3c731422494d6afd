// Stand-in for com.google.android.gms.fitness.request.DataReadRequest (Google Play services Fitness): an
// aggregated read of data sources over a time range, cut into time buckets.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Copies the builder's sources, output types, bucket length and time range, all in milliseconds;
 * the two aggregated lists stay in step, index for index.
 */
public final class DataReadRequest {
	private final List<DataSource> aggregatedSources;
	private final List<DataType> aggregatedOutputTypes;
	private final long bucketMillis;
	private final long startMillis;
	private final long endMillis;

	private DataReadRequest(Builder builder) {
		this.aggregatedSources = Collections.unmodifiableList(new ArrayList<DataSource>(builder.sources));
		this.aggregatedOutputTypes = Collections.unmodifiableList(new ArrayList<DataType>(builder.outputTypes));
		this.bucketMillis = builder.bucketMillis;
		this.startMillis = builder.startMillis;
		this.endMillis = builder.endMillis;
	}

	public List<DataSource> getAggregatedDataSources() {
		return aggregatedSources;
	}

	/** The output type of each aggregated source, index for index. */
	public List<DataType> getAggregatedDataTypes() {
		return aggregatedOutputTypes;
	}

	public long getBucketDuration(TimeUnit timeUnit) {
		return timeUnit.convert(bucketMillis, TimeUnit.MILLISECONDS);
	}

	public long getStartTime(TimeUnit timeUnit) {
		return timeUnit.convert(startMillis, TimeUnit.MILLISECONDS);
	}

	public long getEndTime(TimeUnit timeUnit) {
		return timeUnit.convert(endMillis, TimeUnit.MILLISECONDS);
	}

	public static class Builder {
		private final List<DataSource> sources = new ArrayList<DataSource>();
		private final List<DataType> outputTypes = new ArrayList<DataType>();
		private long bucketMillis;
		private long startMillis;
		private long endMillis;

		public Builder() {
		}

		/** @deprecated as in the real API, which now takes the source alone. */
		@Deprecated
		public Builder aggregate(DataSource dataSource, DataType outputDataType) {
			if (dataSource == null) throw new NullPointerException("Attempting to add a null data source");
			sources.add(dataSource);
			outputTypes.add(outputDataType);
			return this;
		}

		/**
		 * A second call here just replaces the bucket length, whereas the real builder throws
		 * because a bucketing strategy is already set.
		 */
		public Builder bucketByTime(int duration, TimeUnit timeUnit) {
			if (duration <= 0) throw new IllegalArgumentException("Must specify a valid minimum duration for an activity segment: " + duration);
			bucketMillis = timeUnit.toMillis(duration);
			return this;
		}

		public Builder setTimeRange(long start, long end, TimeUnit timeUnit) {
			startMillis = timeUnit.toMillis(start);
			endMillis = timeUnit.toMillis(end);
			return this;
		}

		/**
		 * Unlike the real builder, build does not require a bucketing strategy for aggregated
		 * sources, so a request made without bucketByTime keeps a bucket length of zero.
		 */
		public DataReadRequest build() {
			if (startMillis <= 0) throw new IllegalStateException("Invalid start time: " + startMillis);
			if (endMillis <= 0 || endMillis <= startMillis) throw new IllegalStateException("Invalid end time: " + endMillis);
			if (sources.isEmpty()) throw new IllegalStateException("Must add at least one data source (aggregated or detailed)");
			return new DataReadRequest(this);
		}
	}
}
