package com.belviria.chat.Calling.network;

import org.json.JSONException;

/**
 * Receives the reply of a PostStringRequest on the main thread, with the tag it was sent with.
 */
public interface StringRequestListener {
    void onSuccess(String response, String tag) throws JSONException;

    void onFailure(int responseCode, String responseMessage);
}
