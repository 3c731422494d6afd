// Stand-in for com.google.android.gms.common.api.PendingResult (Google Play services base): the result of a call
// through a GoogleApiClient. The stand-in's calls finish at once, so the result is already there.
package com.google.android.gms.common.api;

public class PendingResult<R extends Result> {
	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	public R await() {
		return result;
	}
}
