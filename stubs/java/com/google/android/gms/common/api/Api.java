// Stand-in for com.google.android.gms.common.api.Api (Google Play services base, which needs Google Play services
// on a device): names an API a GoogleApiClient connects to. In the stand-in each API is backed by an Android
// system service, which must be present for the connection to succeed.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {
	private final String name;
	final String systemService;

	public Api(String name, String systemService) {
		this.name = name;
		this.systemService = systemService;
	}

	@Override
	public String toString() {
		return name;
	}

	public interface ApiOptions {
		interface NotRequiredOptions extends ApiOptions {
		}

		final class NoOptions implements NotRequiredOptions {
			private NoOptions() {
			}
		}
	}
}
