// Stand-in for com.google.android.gms.fitness.data.DataSource (Google Play services Fitness): where a stream of
// data points comes from (data type, raw or derived, stream name, app), built with its Builder.
package com.google.android.gms.fitness.data;

/**
 * Keeps whatever its Builder collected, and build insists on a data type and a set source type, so
 * the default of -1 fails. It defines no equals or hashCode, so two sources with the same stream
 * identifier are still different keys, unlike the real class, which compares stream identifiers.
 */
public final class DataSource {
	public static final int TYPE_RAW = 0;
	public static final int TYPE_DERIVED = 1;

	private final DataType dataType;
	private final int type;
	private final String streamName;
	private final String appPackageName;

	private DataSource(Builder builder) {
		this.dataType = builder.dataType;
		this.type = builder.type;
		this.streamName = builder.streamName;
		this.appPackageName = builder.appPackageName;
	}

	public DataType getDataType() {
		return dataType;
	}

	public String getStreamName() {
		return streamName;
	}

	public String getStreamIdentifier() {
		return (type == TYPE_RAW ? "raw" : "derived") + ":" + dataType.getName() + ":"
				+ (appPackageName != null ? appPackageName : "") + ":" + streamName;
	}

	@Override
	public String toString() {
		return "DataSource{" + getStreamIdentifier() + "}";
	}

	public static final class Builder {
		private DataType dataType;
		private int type = -1;
		private String streamName = "";
		private String appPackageName;

		public Builder() {
		}

		public Builder setDataType(DataType dataType) {
			this.dataType = dataType;
			return this;
		}

		public Builder setType(int type) {
			this.type = type;
			return this;
		}

		public Builder setStreamName(String streamName) {
			if (streamName == null) throw new IllegalArgumentException("Must specify a valid stream name");
			this.streamName = streamName;
			return this;
		}

		public Builder setAppPackageName(String packageName) {
			this.appPackageName = packageName;
			return this;
		}

		public DataSource build() {
			if (dataType == null) throw new IllegalStateException("Must set data type");
			if (type < 0) throw new IllegalStateException("Must set data source type");
			return new DataSource(this);
		}
	}
}
