/*
 * Builds a Volley JSON request to a fixed congestion endpoint. The caller chooses the HTTP method,
 * the body and the listeners. Every request carries an Authorization header of the form "Bearer "
 * plus a token string. WifiConnectionManager uses it to post a location and radius and to read
 * back the node list.
 */
package com.torrira.ucdroid.ucapp.opaasio;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CongestionRequest extends JsonObjectRequest {

    public CongestionRequest(int method, JSONObject body, Response.Listener<JSONObject> listener,
            Response.ErrorListener errorListener) {
        super(method, "https://api.congestion.example/v1.0/omotenashi/congestions",
                body,
                listener,
                errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<>();
        String token = "YOUR_API_TOKEN";
        headers.put("Authorization", new StringBuilder().append("Bearer ").append(token).toString());
        return headers;
    }

}
