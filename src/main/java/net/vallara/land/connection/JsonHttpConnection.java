package net.vallara.land.connection;

import net.vallara.land.http.ApiConnection;
import net.vallara.land.http.HttpRequest;

import org.json.JSONObject;

/**
 * The name the app's query tasks give their API connection; it is an ApiConnection.
 */
public class JsonHttpConnection extends ApiConnection {

    public JsonHttpConnection(String url, HttpRequest.Method method, JSONObject params) {
        super(url, method, params);
    }
}
