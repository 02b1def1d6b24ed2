package net.vallara.land.http;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import net.vallara.land.utils.ErrorInfo;

/**
 * A connection with a listener over one HttpRequest: GET of a URL into memory or a download file,
 * or (through ApiConnection) a call with JSON parameters. startSync calls the listener on the calling
 * thread, startAsync on the looper of the thread that started it; cancel silences the listener.
 */
public class HttpConnection {

    public interface ConnectionListener {
        void onFinished(HttpConnection connection);

        void onFailed(HttpConnection connection, ErrorInfo errorInfo);
    }

    private final HttpRequest request;
    private ConnectionListener listener;

    public HttpConnection(String url) {
        this(url, HttpRequest.Method.GET, null);
    }

    /**
     * The parameters of a GET go into the query string; any other method posts them as JSON.
     */
    protected HttpConnection(String url, HttpRequest.Method method, JSONObject params) {
        if (params != null && method == HttpRequest.Method.GET) {
            url = appendQuery(url, params);
        }
        request = new HttpRequest(url, method);
        if (params != null && method != HttpRequest.Method.GET) {
            request.setBody(params.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }
        request.setCallback(new HttpRequest.Callback() {
            @Override
            public void onSuccess(HttpRequest request) {
                if (listener != null) {
                    listener.onFinished(HttpConnection.this);
                }
            }

            @Override
            public void onFailure(HttpRequest request, ErrorInfo errorInfo) {
                if (listener != null) {
                    listener.onFailed(HttpConnection.this, errorInfo);
                }
            }
        });
    }

    private static String appendQuery(String url, JSONObject params) {
        StringBuilder query = new StringBuilder(url).append(url.contains("?") ? '&' : '?');
        try {
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                query.append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(params.opt(key)), "UTF-8"));
                if (keys.hasNext()) {
                    query.append('&');
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return query.toString();
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    public void setDownloadFile(File file) {
        request.setOutputFile(file);
    }

    public void setConnectTimeout(int timeoutMs) {
        request.setConnectTimeout(timeoutMs);
    }

    public void setReadTimeout(int timeoutMs) {
        request.setReadTimeout(timeoutMs);
    }

    public void startSync() {
        request.send();
    }

    public void startAsync() {
        request.sendAsync();
    }

    public void cancel() {
        request.cancel();
    }

    public boolean isSucceeded() {
        return request.getState() == HttpRequest.State.Finished && request.getError() == null;
    }

    public ErrorInfo getError() {
        return request.getError();
    }

    public String getBodyString() {
        return request.getBodyString();
    }

    /**
     * Null when there is no body or it is not a JSON object.
     */
    public JSONObject getBodyJson() {
        String body = getBodyString();
        if (body == null) {
            return null;
        }
        try {
            return new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }
}
