// Stand-in for com.google.android.gms.fitness.RecordingClient (Google Play services Fitness, which needs Google
// Play services on a device): a subscription to a step type starts recording the device's step counter into the
// stand-in's data points; subscriptions are kept across restarts. Needs the data type's scope on the account.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class RecordingClient {
	private final Context context;
	private final GoogleSignInAccount account;

	RecordingClient(Context context, GoogleSignInAccount account) {
		this.context = context;
		this.account = account;
	}

	public Task<Void> subscribe(DataType dataType) {
		if (account == null || !account.getGrantedScopes().contains(FitnessOptions.scopeOf(dataType))) {
			return Tasks.forException(new ApiException(new Status(CommonStatusCodes.SIGN_IN_REQUIRED,
					"the signed-in account has not been granted access to " + dataType.getName())));
		}
		FitnessStore.get(context).subscribe(dataType);
		return Tasks.forResult(null);
	}
}
