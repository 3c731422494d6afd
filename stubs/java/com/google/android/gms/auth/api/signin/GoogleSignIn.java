// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignIn (Google Play services auth, which needs Google
// Play services on a device): one local account, kept in the app's shared preferences with the scopes that
// requestPermissions grants it. requestPermissions then starts the stand-in SignInHubActivity for a result, so
// the caller's onActivityResult hears the outcome as it would from the real consent screen.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class GoogleSignIn {
	private static final String PREFS = "com.google.android.gms.signin";
	private static final String KEY_ID = "accountId";
	private static final String KEY_SCOPES = "grantedScopes";

	private GoogleSignIn() {
	}

	public static GoogleSignInAccount getLastSignedInAccount(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY_ID, null);
		if (id == null) return null;
		Set<Scope> scopes = new HashSet<Scope>();
		for (String uri : prefs.getStringSet(KEY_SCOPES, new HashSet<String>())) {
			scopes.add(new Scope(uri));
		}
		return new GoogleSignInAccount(id, scopes);
	}

	public static boolean hasPermissions(GoogleSignInAccount account, GoogleSignInOptionsExtension extension) {
		return account != null && account.getGrantedScopes().containsAll(extension.getImpliedScopes());
	}

	public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account,
			GoogleSignInOptionsExtension extension) {
		SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		Set<String> granted = new HashSet<String>(prefs.getStringSet(KEY_SCOPES, new HashSet<String>()));
		String id = account != null ? account.getId() : prefs.getString(KEY_ID, null);
		if (id == null || !id.equals(prefs.getString(KEY_ID, null))) {
			// A new local account starts with no grants.
			granted.clear();
			if (id == null) id = UUID.randomUUID().toString();
		}
		ArrayList<String> requested = new ArrayList<String>();
		for (Scope scope : extension.getImpliedScopes()) {
			requested.add(scope.getScopeUri());
		}
		granted.addAll(requested);
		prefs.edit().putString(KEY_ID, id).putStringSet(KEY_SCOPES, granted).commit();

		Intent intent = new Intent(activity, SignInHubActivity.class);
		intent.putStringArrayListExtra(SignInHubActivity.EXTRA_SCOPES, requested);
		activity.startActivityForResult(intent, requestCode);
	}
}
