package com.torrira.ucdroid.network;

import c.a.a.o;
import c.a.a.u;
import c.a.a.v.m;

import com.torrira.ucdroid.feedback.UrlUtils;
import com.torrira.ucdroid.model.SiteInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpEntity;

public class EntityApiRequest extends m {

	private SiteInfo session;
	private HttpEntity body;

	public EntityApiRequest(SiteInfo session, int method,
			String url, HttpEntity body,
			o.b_2<String> listener,
			o.a_2 errorListener) {
		super(method, url, listener, errorListener);
		this.session = session;
		this.body = body;
	}

	// request body
	@Override
	public byte[] q() {
		if (body == null) {
			return super.q();
		}

		// The entity is written out again on each call.
		ByteArrayOutputStream bao = new ByteArrayOutputStream();
		try {
			body.writeTo(bao);
		} catch (IOException e) {
			u.c("IOException writing to ByteArrayOutputStream");
		}
		return bao.toByteArray();
	}

	// content type of the request body
	@Override
	public String r() {
		if (body == null) {
			return super.r();
		}

		// The type comes from the entity's own header, so it matches the bytes produced by q().
		return body.getContentType().getValue();
	}

	// request headers
	@Override
	public Map<String, String> u() {

		return UrlUtils.buildAuthHeaders(session);
	}

}
