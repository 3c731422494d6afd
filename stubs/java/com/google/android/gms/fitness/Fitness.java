// Stand-in for com.google.android.gms.fitness.Fitness (Google Play services Fitness, which needs Google Play
// services on a device): hands out the history and recording clients of the stand-in.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public class Fitness {
	private Fitness() {
	}

	public static HistoryClient getHistoryClient(Context context, GoogleSignInAccount account) {
		return new HistoryClient(context, account);
	}

	public static RecordingClient getRecordingClient(Context context, GoogleSignInAccount account) {
		return new RecordingClient(context, account);
	}
}
