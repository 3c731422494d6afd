// Stand-in for com.google.android.gms.auth.api.signin.GoogleSignInAccount (Google Play services auth, which needs
// Google Play services on a device): the local signed-in account and the scopes granted to it.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class GoogleSignInAccount {
	private final String id;
	private final Set<Scope> grantedScopes;

	GoogleSignInAccount(String id, Set<Scope> grantedScopes) {
		this.id = id;
		this.grantedScopes = Collections.unmodifiableSet(new HashSet<Scope>(grantedScopes));
	}

	public String getId() {
		return id;
	}

	public Set<Scope> getGrantedScopes() {
		return grantedScopes;
	}
}
