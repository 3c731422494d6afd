// Stand-in for com.google.android.gms.auth.api.signin.internal.SignInHubActivity (Google Play services auth's
// consent screen): with no Google account UI here, it checks that the local account now holds the scopes that
// GoogleSignIn.requestPermissions asked for and returns RESULT_OK if so, RESULT_CANCELED otherwise.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SignInHubActivity extends Activity {
	public static final String EXTRA_SCOPES = "com.google.android.gms.signin.SCOPES";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ArrayList<String> requested = getIntent().getStringArrayListExtra(EXTRA_SCOPES);
		Set<Scope> wanted = new HashSet<Scope>();
		if (requested != null) {
			for (String uri : requested) {
				wanted.add(new Scope(uri));
			}
		}
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
		boolean granted = account != null && account.getGrantedScopes().containsAll(wanted);
		setResult(granted ? RESULT_OK : RESULT_CANCELED);
		finish();
	}
}
