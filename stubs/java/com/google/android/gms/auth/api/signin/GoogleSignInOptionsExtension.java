// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension (Google Play services auth): a
// set of extra permissions (scopes) an account can be asked for, such as FitnessOptions.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.List;

public interface GoogleSignInOptionsExtension {
	List<Scope> getImpliedScopes();
}
