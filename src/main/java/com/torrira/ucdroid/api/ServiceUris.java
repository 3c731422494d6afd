package com.torrira.ucdroid.api;

import android.net.Uri;

/**
 * Uri builder class for the tag services.
 */
public final class ServiceUris {

	/**
	 * Returns the URI of tag.
	 * @param identifier identifier of tag (UC)
	 * @return Uri
	 */
	public static Uri tagUri(String identifier) {
		// Unlike ApiUris.tagUri, this adds no apikey or properties query parameters.
		final Uri.Builder builder = ApiUris.appendApiPath("tags", identifier); //$NON-NLS-1$
		return builder.build();
	}

	/**
	 * Returns the Uri of Services.
	 * @param authHash authentication hash
	 * @param interfaceList interface lists
	 * @return Uri
	 */
	public static Uri servicesUri(String authHash, String interfaceList) {
		final Uri.Builder builder = ApiUris.appendApiPath("services"); //$NON-NLS-1$
		builder.appendQueryParameter("apikey", authHash); //$NON-NLS-1$
		builder.appendQueryParameter("properties", //$NON-NLS-1$
				"http://terms.tagservice.example/2014/interface/tagServiceApiV3"); //$NON-NLS-1$
		builder.appendQueryParameter("interfaces", interfaceList); //$NON-NLS-1$
		builder.appendQueryParameter("status", "All"); //$NON-NLS-1$ //$NON-NLS-2$
		// The server returns at most 200 services per request, and this method does not page
		// beyond that.
		builder.appendQueryParameter("limit", "200"); //$NON-NLS-1$ //$NON-NLS-2$
		return builder.build();
	}
}
