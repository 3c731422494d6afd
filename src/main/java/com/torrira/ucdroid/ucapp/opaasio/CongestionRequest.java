package com.torrira.ucdroid.ucapp.opaasio;

import c.a.a.o;
import c.a.a.v.j;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Request to the congestion endpoint. The caller supplies the method, the JSON body and both
 * listeners.
 */
public class CongestionRequest extends j {

    public CongestionRequest(int method, JSONObject body, o.b_2<JSONObject> listener,
            o.a_2 errorListener) {
        super(method, "https://api.congestion.example/v1.0/omotenashi/congestions",
                body,
                listener,
                errorListener);
    }

    @Override
    public Map<String, String> u() {
        Map<String, String> headers = new HashMap<>();
        String token = "YOUR_API_TOKEN";
        headers.put("Authorization", new StringBuilder().append("Bearer ").append(token).toString());
        return headers;
    }

}
