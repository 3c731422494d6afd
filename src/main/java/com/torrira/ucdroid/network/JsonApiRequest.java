package com.torrira.ucdroid.network;

import c.a.a.o;
import c.a.a.v.j;

import com.torrira.ucdroid.feedback.UrlUtils;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.ucapp.controller.SiteManager;

import java.util.Map;

import org.json.JSONObject;

public class JsonApiRequest extends j {

	private SiteInfo session;

	public JsonApiRequest(int method, String url, JSONObject jsonRequest,
			o.b_2<JSONObject> listener, o.a_2 errorListener) {
		super(method, url, jsonRequest, listener, errorListener);
		// The current site is read once here, so the headers belong to the site active when the
		// request was built, not when it is sent.
		this.session = SiteManager
				.getInstance().getCurrentSite();
	}

	/**
	 * Pins the request to the given session whatever the current site is.
	 */
	public JsonApiRequest(SiteInfo session, int method, String url,
			JSONObject jsonRequest, o.b_2<JSONObject> listener,
			o.a_2 errorListener) {
		super(method, url, jsonRequest, listener, errorListener);
		this.session = session;
	}

	// request headers
	@Override
	public Map<String, String> u() {

		return UrlUtils.buildAuthHeaders(session);
	}

}
