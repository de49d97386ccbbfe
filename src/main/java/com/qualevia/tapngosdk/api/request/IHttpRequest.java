/*
 * The contract an API request fills in: the URL it posts to and the form fields it sends there.
 */
package com.qualevia.tapngosdk.api.request;

import java.util.HashMap;

public interface IHttpRequest {
    String getUrl();

    HashMap<String, String> getBodyMap();
}
