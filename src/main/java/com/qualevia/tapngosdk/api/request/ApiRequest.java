package com.qualevia.tapngosdk.api.request;

import java.util.Map;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Posts a request's body map as a form to its URL, a null value sent as empty.
 */
public abstract class ApiRequest implements IHttpRequest {
    private static final OkHttpClient client = new OkHttpClient();

    public void send(Callback callback) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : getBodyMap().entrySet()) {
            form.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        client.newCall(new Request.Builder().url(getUrl()).post(form.build()).build()).enqueue(callback);
    }
}
