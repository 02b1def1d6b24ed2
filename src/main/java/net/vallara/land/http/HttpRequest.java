/*
 * Setters configure a request, which send or sendAsync then runs once. execute fills in status,
 * headers, body and error, and notifyResult turns them into at most one callback. The volatile
 * state and connection are what cancel shares with the running transfer: cancel marks the state
 * and disconnects, and execute and readBody check the state between steps. Once Canceled, the
 * state never changes again.
 */
package net.vallara.land.http;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.vallara.land.utils.ErrorInfo;
import net.vallara.land.utils.Logger;

/**
 * One HTTP request on HttpURLConnection: GET, POST of a body, or HEAD. The response body goes to
 * the output file when one is set and the status is 2xx, otherwise into memory. send() runs on the
 * calling thread and calls back there; sendAsync() runs on a background thread and calls back on the
 * looper of the thread that started it (the main looper when that thread has none). Progress is
 * reported on the thread that reads the body. A cancelled request calls back nothing.
 */
public class HttpRequest {

    private static final String TAG = "HttpRequest";

    /**
     * Shared by all requests; the cached pool makes threads on demand and reuses idle ones, and
     * daemon threads do not keep the JVM alive.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });

    public enum Method {
        GET, POST, HEAD
    }

    public enum State {
        Idle, Running, Finished, Canceled
    }

    public interface Callback {
        void onSuccess(HttpRequest request);

        void onFailure(HttpRequest request, ErrorInfo errorInfo);
    }

    public interface ProgressListener {
        /**
         * updatedContent holds just the bytes read this time; bytesUpdatedLen counts all bytes read
         * so far, bytesTotal is the Content-Length (-1 when the server sends none).
         */
        void onProgress(HttpRequest request, byte[] updatedContent, long bytesUpdatedLen, long bytesTotal);
    }

    private final String url;
    private final Method method;
    private final Map<String, String> headers = new HashMap<>();
    private byte[] body;
    private String contentType;
    private File outputFile;
    private int connectTimeout = 30000;
    private int readTimeout = 30000;
    private Callback callback;
    private ProgressListener progressListener;

    private volatile State state = State.Idle;
    private volatile HttpURLConnection connection;
    private int statusCode;
    private final Map<String, String> responseHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private long contentLength = -1;
    private byte[] responseBody;
    private ErrorInfo error;

    public HttpRequest(String url) {
        this(url, Method.GET);
    }

    public HttpRequest(String url, Method method) {
        this.url = url;
        this.method = method;
    }

    public HttpRequest setConnectTimeout(int timeoutMs) {
        connectTimeout = timeoutMs;
        return this;
    }

    public HttpRequest setReadTimeout(int timeoutMs) {
        readTimeout = timeoutMs;
        return this;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers.putAll(headers);
    }

    void setBody(byte[] body, String contentType) {
        this.body = body;
        this.contentType = contentType;
    }

    public void setOutputFile(File outputFile) {
        this.outputFile = outputFile;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Blocks until the transfer ends; on Android's main thread the network call throws
     * NetworkOnMainThreadException, which execute does not catch.
     */
    public void send() {
        execute();
        notifyResult();
    }

    public void sendAsync() {
        // A thread without a looper, such as this class's pool threads, falls back to the main
        // looper.
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        final Handler handler = new Handler(looper);
        // Set before queuing so that getState already reports Running while the task waits, while
        // a cancel made earlier is kept.
        if (state != State.Canceled) {
            state = State.Running;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                execute();
                // The result is posted back, so the callback runs on the starting thread after
                // execute has filled in every field.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        notifyResult();
                    }
                });
            }
        });
    }

    /**
     * Stops a running transfer by closing its connection; no callback follows.
     */
    public void cancel() {
        // Marked first so that the checks in execute and readBody see it. Disconnecting can make a
        // blocked read throw IOException, which execute records while notifyResult stays silent.
        state = State.Canceled;
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    public State getState() {
        return state;
    }

    /**
     * 2xx, or 304 for a conditional GET whose content did not change.
     */
    public boolean isSuccessful() {
        // For example, 204 counts as success, and 404 and 500 as failure; status 0, left when no
        // answer came, is a failure too.
        return (statusCode >= 200 && statusCode < 300) || statusCode == 304;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * First value of each response header; names are matched case-insensitively.
     */
    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    public long getContentLength() {
        return contentLength;
    }

    /**
     * Null when the body went to the output file or the request failed before any answer.
     */
    public String getBodyString() {
        return responseBody == null ? null : new String(responseBody, StandardCharsets.UTF_8);
    }

    public ErrorInfo getError() {
        return error;
    }

    private void execute() {
        if (state != State.Canceled) {
            state = State.Running;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Published before the cancel check: a cancel that comes before it makes execute
            // return here, and one that comes after can disconnect this connection.
            connection = conn;
            if (state == State.Canceled) {
                return;
            }
            conn.setRequestMethod(method.name());
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", contentType);
                // Sends a Content-Length of body.length and streams the body without buffering it
                // again.
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            // Sends the request and waits for the status; a connection failure throws here or
            // while the body is written, leaving statusCode 0 for the ErrorInfo.
            statusCode = conn.getResponseCode();
            for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                // HttpURLConnection lists the status line under a null key; only the first value
                // of each header is kept.
                if (header.getKey() != null && !header.getValue().isEmpty()) {
                    responseHeaders.put(header.getKey(), header.getValue().get(0));
                }
            }
            contentLength = conn.getContentLengthLong();
            if (method != Method.HEAD) {
                readBody(conn);
            }
            // Checked after the body is read, so a failed response still offers its body; a 500
            // gives code 500 and the text "HTTP 500 " followed by the reason phrase.
            if (!isSuccessful()) {
                error = new ErrorInfo(statusCode, "HTTP " + statusCode + " " + conn.getResponseMessage());
            }
        } catch (IOException e) {
            // statusCode is whatever was reached, 0 when the failure came before any answer.
            error = new ErrorInfo(statusCode, e.toString());
            Logger.warn(TAG, method + " " + url + " failed: " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            connection = null;
            // Finished follows success and failure alike; a cancel made during the transfer wins.
            if (state != State.Canceled) {
                state = State.Finished;
            }
        }
    }

    private void readBody(HttpURLConnection conn) throws IOException {
        // getInputStream throws for status 400 and above, so the error stream is read instead; it
        // can be null when there is no body.
        InputStream in = statusCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (in == null) {
            return;
        }
        // Only a 2xx body goes to the file; a 404 page on a download stays in memory, and the file
        // is never opened.
        boolean toFile = outputFile != null && statusCode >= 200 && statusCode < 300;
        OutputStream out = toFile ? new FileOutputStream(outputFile) : new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            long read = 0;
            int n;
            while ((n = in.read(buffer)) != -1) {
                // Returns before the chunk is written; responseBody stays null, and a file
                // download keeps the bytes written so far.
                if (state == State.Canceled) {
                    return;
                }
                out.write(buffer, 0, n);
                read += n;
                if (progressListener != null) {
                    // A copy, because the next read overwrites buffer; with reads of 8192, 8192
                    // and 3616 bytes, bytesUpdatedLen goes 8192, 16384, 20000.
                    progressListener.onProgress(this, Arrays.copyOf(buffer, n), read, contentLength);
                }
            }
        } finally {
            in.close();
            out.close();
        }
        if (!toFile) {
            responseBody = ((ByteArrayOutputStream) out).toByteArray();
        }
    }

    private void notifyResult() {
        // A cancelled request, or one without a callback, ends silently.
        if (state == State.Canceled || callback == null) {
            return;
        }
        // No error means success, which includes a HEAD request and a 2xx body that went to a
        // file.
        if (error == null) {
            callback.onSuccess(this);
        } else {
            callback.onFailure(this, error);
        }
    }
}
