/*
 * Registers, updates or removes this device's push-notification entry for one site by sending a
 * multipart request through the shared ImageCache request queue. sendRequest picks the endpoint
 * from the HTTP method and the stored token, adds a JSON part for POST and PUT, and hands
 * everything to EntityApiRequest with the two listeners defined here. Both listeners report to the
 * same JsonCallback with the account, passing the parsed reply, or null when the call fails or the
 * body is not JSON.
 */
package com.torrira.ucdroid.ucapp.controller;

import android.content.Context;
import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.torrira.ucdroid.feedback.ImageCache;
import com.torrira.ucdroid.model.SiteInfo;
import com.torrira.ucdroid.network.ApiUrls;
import com.torrira.ucdroid.network.EntityApiRequest;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSyncRequest {
    private Context context;
    private SiteInfo account;
    private JsonCallback callback;

    /**
     * With a null callback the reply is still received but dropped.
     */
    private final Response.Listener<String> responseListener = new Response.Listener<String>() {

        @Override
        public void onResponse(String response) {
            if (callback != null) {
                try {
                    JSONObject responseJson = new JSONObject(response);
                    callback.onResult(account, responseJson);
                } catch (JSONException e) {
                    // A reply that is not valid JSON is reported the same way as a network error,
                    // so callers see null in both cases.
                    callback.onResult(account, null);
                }
            }
        }
    };

    private final Response.ErrorListener errorListener = new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
            if (callback != null) {
                callback.onResult(account, null);
            }
        }
    };

    public DeviceSyncRequest(Context context, SiteInfo account, JsonCallback callback) {
        this.context = context;
        this.account = account;
        this.callback = callback;
    }

    public void sendRequest(int method) {
        String token = account.getPushNotificationToken();
        if (token == null) {
            // A PUT needs the stored id; without it a POST is sent
            method = method == Request.Method.PUT ? Request.Method.POST : method;
        }

        // POST goes to the device collection, while PUT and DELETE use URIs built from the token;
        // any other method, such as GET, throws IllegalArgumentException before anything is
        // queued.
        Uri uri;
        switch (method) {
            case Request.Method.POST:
                uri = ApiUrls.Devices.getDevicesUri(account);
                break;
            case Request.Method.PUT:
                uri = ApiUrls.Devices.getDeviceItemUri(account, token);
                break;
            case Request.Method.DELETE:
                uri = ApiUrls.Devices.getDeviceUri(account, token);
                break;
            default:
                throw new IllegalArgumentException();
        }

        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        // DELETE sends an empty multipart body, while POST and PUT carry the registration id, the
        // user and the language.
        if (method != Request.Method.DELETE) {
            String gcmRegId = SiteManager.getInstance().getGcmRegId(context);
            String userUcode = account.getUcodeLowerCase();
            String lang = account.getLang();
            String jsonText;
            // When the account has no ucode, the user field is written as JSON null rather than
            // the quoted text "null".
            if (userUcode != null) {
                jsonText = String.format("{\"device\":{\"type\":\"GCM\",\"device\":\"%s\",\"user\":\"%s\",\"lang\":\"%s\"}}", gcmRegId, userUcode, lang);
            } else {
                jsonText = String.format("{\"device\":{\"type\":\"GCM\",\"device\":\"%s\",\"user\":null,\"lang\":\"%s\"}}", gcmRegId, lang);
            }
            entityBuilder.addPart("json", new StringBody(jsonText, ContentType.APPLICATION_JSON));
        }
        EntityApiRequest request = new EntityApiRequest(account, method, uri.toString(), entityBuilder.build(), responseListener, errorListener);
        ImageCache.getInstance().getRequestQueue().add(request);
    }

    public interface JsonCallback {
        void onResult(SiteInfo account, JSONObject response);
    }

}
