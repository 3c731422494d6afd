// Stand-in for com.google.android.gms.fitness.FitnessOptions (Google Play services Fitness): the data types an app
// wants to read, as the scopes GoogleSignIn grants (step types: activity scope; distance: location scope).
package com.google.android.gms.fitness;

import com.google.android.gms.auth.api.signin.GoogleSignInOptionsExtension;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class FitnessOptions implements GoogleSignInOptionsExtension {
	private static final String ACTIVITY_READ = "https://www.googleapis.com/auth/fitness.activity.read";
	private static final String LOCATION_READ = "https://www.googleapis.com/auth/fitness.location.read";

	private final Set<Scope> scopes;

	private FitnessOptions(Set<Scope> scopes) {
		this.scopes = scopes;
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public List<Scope> getImpliedScopes() {
		return new ArrayList<Scope>(scopes);
	}

	/** The scope that reading the data type needs. */
	static Scope scopeOf(DataType dataType) {
		return new Scope(dataType.getName().startsWith("com.google.distance") ? LOCATION_READ : ACTIVITY_READ);
	}

	public static final class Builder {
		private final Set<Scope> scopes = new LinkedHashSet<Scope>();

		private Builder() {
		}

		public Builder addDataType(DataType dataType) {
			scopes.add(scopeOf(dataType));
			return this;
		}

		public FitnessOptions build() {
			return new FitnessOptions(new LinkedHashSet<Scope>(scopes));
		}
	}
}
