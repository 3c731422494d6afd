/*
 * A Volley JSON-object request that attaches auth headers for a site. One constructor takes the
 * site explicitly. The other captures SiteManager's current site at construction time, so a later
 * site switch does not change the headers of a request already built.
 */
package com.torrira.ucdroid.network;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import com.torrira.ucdroid.feedback.UrlUtils;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.ucapp.controller.SiteManager;

import java.util.Map;

import org.json.JSONObject;

public class JsonApiRequest extends JsonObjectRequest {

	private SiteInfo session;

	public JsonApiRequest(int method, String url, JSONObject jsonRequest,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(method, url, jsonRequest, listener, errorListener);
		// The site is read once here, not when the request is sent.
		this.session = SiteManager
				.getInstance().getCurrentSite();
	}

	public JsonApiRequest(SiteInfo session, int method, String url,
			JSONObject jsonRequest, Response.Listener<JSONObject> listener,
			Response.ErrorListener errorListener) {
		super(method, url, jsonRequest, listener, errorListener);
		this.session = session;
	}

	// request headers
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {

		// Headers come only from the stored session.
		return UrlUtils.buildAuthHeaders(session);
	}

}
