/*
 * Tests the land HTTP client against the test server and against servers built in the test.
 * ApiConnection posts JSON synchronously and then asynchronously; HttpRequest sends a HEAD and
 * then streams a download to a file; HttpConnection fails on a closed port; and cancel interrupts
 * a request blocked mid-body. Asynchronous callbacks are posted to the main looper, which waitFor
 * drives from the test thread, and domain reads the server address from the same asset config the
 * app uses.
 */
package net.vallara.land.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import net.vallara.land.utils.ErrorInfo;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The client against the server replacement (stubs/server, started by .ci/run) at the Domain of
 * assets/config.json, and against in-test servers for refused and cancelled connections.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class HttpClientTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void postsJsonSyncThenAsyncAndServerRemembersTheUser() throws Exception {
        // A random muid makes the first registration new to the server on every run.
        JSONObject body = new JSONObject().put("muid", UUID.randomUUID().toString()).put("language", "en");

        ApiConnection first = new ApiConnection(domain() + "/api/user/register", HttpRequest.Method.POST, body);
        first.startSync();
        // startSync returns only after the response, so the result can be read straight away.
        assertTrue(first.isSucceeded());
        assertEquals(200, first.getBodyJson().getJSONObject("meta").getInt("code"));
        assertTrue(first.getBodyJson().getJSONObject("data").getBoolean("is_new"));

        AtomicReference<HttpConnection> finished = new AtomicReference<>();
        AtomicReference<Thread> callbackThread = new AtomicReference<>();
        // The same body, and so the same muid, lets the server recognize the user, which the test
        // expects as is_new false.
        ApiConnection second = new ApiConnection(domain() + "/api/user/register", HttpRequest.Method.POST, body);
        second.setListener(new HttpConnection.ConnectionListener() {
            @Override
            public void onFinished(HttpConnection connection) {
                callbackThread.set(Thread.currentThread());
                finished.set(connection);
            }

            @Override
            public void onFailed(HttpConnection connection, ErrorInfo errorInfo) {
            }
        });
        second.startAsync();
        // startAsync returns before the reply arrives, and its callback runs only when waitFor
        // drives the main looper.
        waitFor(() -> finished.get() != null);
        // The callback has to run on the main thread, not on the network thread.
        assertEquals(Looper.getMainLooper().getThread(), callbackThread.get());
        assertFalse(finished.get().getBodyJson().getJSONObject("data").getBoolean("is_new"));
    }

    @Test
    public void headGivesContentLengthThenDownloadReportsProgressToFile() throws Exception {
        String url = domain() + "/media/move-3s.mp4";
        HttpRequest head = new HttpRequest(url, HttpRequest.Method.HEAD);
        head.send();
        // HEAD fetches headers only; its content length is the figure the download must match.
        long length = head.getContentLength();
        assertTrue(length > 0);

        File file = folder.newFile("clip.mp4");
        AtomicLong chunks = new AtomicLong();
        AtomicLong lastReported = new AtomicLong();
        AtomicReference<HttpRequest> succeeded = new AtomicReference<>();
        HttpRequest get = new HttpRequest(url);
        get.setOutputFile(file);
        // Each call delivers the new bytes plus the running total, so three chunks of 100 bytes
        // give chunks 300 and lastReported 300.
        get.setProgressListener((request, updatedContent, bytesUpdatedLen, bytesTotal) -> {
            chunks.addAndGet(updatedContent.length);
            lastReported.set(bytesUpdatedLen);
            // Every progress call must report HEAD's length as the total, so the GET response has
            // to carry the same length.
            assertEquals(length, bytesTotal);
        });
        get.setCallback(new HttpRequest.Callback() {
            @Override
            public void onSuccess(HttpRequest request) {
                succeeded.set(request);
            }

            @Override
            public void onFailure(HttpRequest request, ErrorInfo errorInfo) {
            }
        });
        // No waiting follows, so the assertions rely on send delivering the callback before it
        // returns.
        get.send();

        assertNotNull(succeeded.get());
        // Together the three checks cover bytes passed to the listener, bytes counted in progress
        // and bytes written to the file.
        assertEquals(length, chunks.get());
        assertEquals(length, lastReported.get());
        assertEquals(length, file.length());
    }

    @Test
    public void refusedConnectionEndsInFailureCallback() throws Exception {
        int port;
        // Port 0 picks a free port, and closing the socket at once leaves nothing listening there,
        // so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        AtomicReference<ErrorInfo> failure = new AtomicReference<>();
        HttpConnection connection = new HttpConnection("http://localhost:" + port + "/nothing");
        connection.setListener(new HttpConnection.ConnectionListener() {
            @Override
            public void onFinished(HttpConnection connection) {
            }

            @Override
            public void onFailed(HttpConnection connection, ErrorInfo errorInfo) {
                failure.set(errorInfo);
            }
        });
        connection.startAsync();
        waitFor(() -> failure.get() != null);
        assertFalse(connection.isSucceeded());
    }

    @Test
    public void cancelStopsTransferWithoutCallback() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 picks a free port, and a backlog of 0 leaves the queue length to the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/slow", exchange -> {
            // Declaring 2 bytes but sending only one leaves the client's read blocked on the
            // second byte.
            exchange.sendResponseHeaders(200, 2);
            OutputStream out = exchange.getResponseBody();
            out.write('a');
            out.flush();
            try {
                // The handler keeps the connection open until the finally block releases the
                // latch.
                release.await();
            } catch (InterruptedException ignored) {
            }
            exchange.close();
        });
        server.start();
        try {
            CountDownLatch firstByte = new CountDownLatch(1);
            AtomicReference<String> callback = new AtomicReference<>();
            HttpRequest request = new HttpRequest("http://localhost:" + server.getAddress().getPort() + "/slow");
            // A 20 s read timeout is longer than waitFor's 10 s limit, so only the cancel can end
            // the read in time.
            request.setReadTimeout(20000);
            // A progress call shows the first byte arrived, so the cancel hits a read that is in
            // the body.
            request.setProgressListener((r, content, done, total) -> firstByte.countDown());
            request.setCallback(new HttpRequest.Callback() {
                @Override
                public void onSuccess(HttpRequest request) {
                    callback.set("success");
                }

                @Override
                public void onFailure(HttpRequest request, ErrorInfo errorInfo) {
                    callback.set("failure");
                }
            });
            request.sendAsync();
            assertTrue(firstByte.await(10, java.util.concurrent.TimeUnit.SECONDS));

            request.cancel();
            // The blocked read ends at once, long before the read timeout.
            waitFor(() -> request.getError() != null);
            // Draining the main looper first means a null callback shows that none was posted, not
            // merely that one has not run yet.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(HttpRequest.State.Canceled, request.getState());
            assertNull(callback.get());
        } finally {
            // Releasing the latch first lets the blocked handler return; stop(0) then closes the
            // server without waiting.
            release.countDown();
            server.stop(0);
        }
    }

    private static String domain() throws Exception {
        // The address comes from the same asset config the app reads, so the tests reach the
        // server the app is configured for.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("config.json")) {
            JSONObject config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return config.getJSONObject("Application").getJSONObject("Connection").getString("Domain");
        }
    }

    /**
     * Runs the main looper (where async callbacks land) until the condition holds, at most 10 s.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 10 000 ms from now.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each round runs the tasks posted to the main looper, then sleeps 20 ms so background
            // threads can make progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Checking again after the loop makes a timeout fail with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }
}
