/*
 * A Volley string request that can send an HttpEntity as its body and attaches per-site auth
 * headers. When no entity is given, the body and content type fall back to StringRequest's
 * defaults. When one is given, the entity is written into memory and its own content-type header
 * is used.
 */
package com.torrira.ucdroid.network;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;

import com.torrira.ucdroid.feedback.UrlUtils;
import com.torrira.ucdroid.model.SiteInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpEntity;

public class EntityApiRequest extends StringRequest {

	private SiteInfo session;
	private HttpEntity body;

	public EntityApiRequest(SiteInfo session, int method,
			String url, HttpEntity body,
			Response.Listener<String> listener,
			Response.ErrorListener errorListener) {
		super(method, url, listener, errorListener);
		this.session = session;
		this.body = body;
	}

	// request body
	@Override
	public byte[] getBody() throws AuthFailureError {
		if (body == null) {
			// With no entity, the default body built by StringRequest is used.
			return super.getBody();
		}

		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		// The whole entity is buffered on every call. On an IOException the error is logged and
		// whatever bytes were already written are sent.
		try {
			body.writeTo(bao);
		} catch (IOException e) {
			VolleyLog.e("IOException writing to ByteArrayOutputStream");
		}
		return bao.toByteArray();
	}

	// content type of the request body
	@Override
	public String getBodyContentType() {
		if (body == null) {
			return super.getBodyContentType();
		}

		// The type comes from the entity's own header, so it matches the bytes produced by getBody().
		return body.getContentType().getValue();
	}

	// request headers
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {

		// Returns only the auth headers built from the session, instead of merging them with
		// headers from the parent class.
		return UrlUtils.buildAuthHeaders(session);
	}

}
