// Stand-in for com.google.android.gms.fitness.result.DataReadResponse (Google Play services Fitness): the buckets
// an aggregated read produced, in time order.
package com.google.android.gms.fitness.result;

import com.google.android.gms.fitness.data.Bucket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataReadResponse {
	private final List<Bucket> buckets;

	/** Made by the stand-in HistoryClient when it aggregates a read. */
	public DataReadResponse(List<Bucket> buckets) {
		this.buckets = Collections.unmodifiableList(new ArrayList<Bucket>(buckets));
	}

	public List<Bucket> getBuckets() {
		return buckets;
	}
}
