package net.vallara.land.http;

import org.json.JSONObject;

/**
 * A call to an API: the given method with a JSON object of parameters (the body of a POST, the
 * query of a GET); the answer is read with getBodyString/getBodyJson.
 */
public class ApiConnection extends HttpConnection {

    public ApiConnection(String url, HttpRequest.Method method, JSONObject params) {
        super(url, method, params);
    }
}
