package com.belviria.chat.Calling.network;

import android.app.Activity;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.belviria.chat.Calling.utilities.Constant;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Sends params as a form POST to the call server as soon as it is created. The reply body goes to
 * listener.onSuccess(body, tag) on the main thread; an error goes to listener.onFailure.
 */
public class PostStringRequest {
    private static RequestQueue requestQueue;

    public PostStringRequest(Activity activity, Map<String, String> params, final StringRequestListener listener, final String tag) {
        // The map is copied, since callers fill the same map again for their next request.
        final Map<String, String> form = new HashMap<>(params);
        StringRequest request = new StringRequest(StringRequest.Method.POST, Constant.URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    listener.onSuccess(response, tag);
                } catch (JSONException e) {
                    listener.onFailure(0, e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onFailure(error.networkResponse != null ? error.networkResponse.statusCode : 0, error.getMessage() != null ? error.getMessage() : error.toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                return form;
            }
        };
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(activity.getApplicationContext());
        }
        requestQueue.add(request);
    }
}
