// Stand-in for com.google.android.gms.fitness.HistoryClient (Google Play services Fitness, which needs Google Play
// services on a device): reads aggregate the data points the stand-in holds into time buckets; inserts add points.
// Both need the account to hold the data type's scope, else the task fails with SIGN_IN_REQUIRED.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Answers from the local FitnessStore, not Google Fit, on the caller's thread, returning an
 * already completed task. readData cuts [start, end) into buckets of the request's bucket
 * duration, or one bucket when that is zero or less. Each aggregated source adds the share of each
 * stored point's value whose interval lies inside the bucket.
 */
public class HistoryClient {
	private final Context context;
	private final GoogleSignInAccount account;

	HistoryClient(Context context, GoogleSignInAccount account) {
		this.context = context;
		this.account = account;
	}

	public Task<DataReadResponse> readData(DataReadRequest request) {
		for (DataSource source : request.getAggregatedDataSources()) {
			if (!allowed(source.getDataType())) return Tasks.forException(signInRequired(source.getDataType()));
		}
		FitnessStore store = FitnessStore.get(context);
		long start = request.getStartTime(TimeUnit.MILLISECONDS);
		long end = request.getEndTime(TimeUnit.MILLISECONDS);
		long step = request.getBucketDuration(TimeUnit.MILLISECONDS);
		if (step <= 0) step = end - start;
		List<Bucket> buckets = new ArrayList<Bucket>();
		for (long bucketStart = start; bucketStart < end; bucketStart += step) {
			long bucketEnd = Math.min(bucketStart + step, end);
			List<DataSet> dataSets = new ArrayList<DataSet>();
			for (int i = 0; i < request.getAggregatedDataSources().size(); i++) {
				DataType input = request.getAggregatedDataSources().get(i).getDataType();
				DataType output = request.getAggregatedDataTypes().get(i);
				dataSets.add(aggregate(store.points(input, bucketStart, bucketEnd), output, bucketStart, bucketEnd));
			}
			buckets.add(new Bucket(dataSets));
		}
		return Tasks.forResult(new DataReadResponse(buckets));
	}

	public Task<Void> insertData(DataSet dataSet) {
		if (!allowed(dataSet.getDataType())) return Tasks.forException(signInRequired(dataSet.getDataType()));
		FitnessStore store = FitnessStore.get(context);
		for (DataPoint point : dataSet.getDataPoints()) {
			store.add(point);
		}
		return Tasks.forResult(null);
	}

	/**
	 * Sums each field of the points over the bucket; a point that spans more than the bucket counts with the
	 * share of its interval inside it. A bucket without points gets an empty data set.
	 */
	private static DataSet aggregate(List<DataPoint> points, DataType output, long bucketStart, long bucketEnd) {
		DataSet dataSet = DataSet.create(FitnessStore.source(output, "aggregated"));
		if (points.isEmpty()) return dataSet;
		DataPoint sum = DataPoint.create(dataSet.getDataSource()).setTimeInterval(bucketStart, bucketEnd, TimeUnit.MILLISECONDS);
		for (Field field : output.getFields()) {
			double total = 0;
			for (DataPoint point : points) {
				if (!point.getDataType().getFields().contains(field)) continue;
				long start = point.getStartTime(TimeUnit.MILLISECONDS);
				long end = point.getEndTime(TimeUnit.MILLISECONDS);
				double share = end > start
						? (double) (Math.min(end, bucketEnd) - Math.max(start, bucketStart)) / (end - start) : 1.0;
				double value = field.getFormat() == Field.FORMAT_INT32
						? point.getValue(field).asInt() : point.getValue(field).asFloat();
				total += value * share;
			}
			if (field.getFormat() == Field.FORMAT_INT32) sum.getValue(field).setInt((int) Math.round(total));
			else sum.getValue(field).setFloat((float) total);
		}
		dataSet.add(sum);
		return dataSet;
	}

	private boolean allowed(DataType type) {
		return account != null && account.getGrantedScopes().contains(FitnessOptions.scopeOf(type));
	}

	private static ApiException signInRequired(DataType type) {
		return new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED,
				"the signed-in account has not been granted access to " + type.getName()));
	}
}
