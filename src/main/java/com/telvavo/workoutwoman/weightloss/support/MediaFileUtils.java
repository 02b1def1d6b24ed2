/*
 * Downloads a set of URLs into the app's external Movies folder, naming each file by the MD5 hex
 * of its URL so later runs find it just by existence. The caller adds URLs, sets a listener and
 * calls checkAndDownload. On a private worker thread that collects URLs with no cached file, sends
 * HEAD requests to sum their content lengths, and once every HEAD has succeeded, downloads them
 * through a five-thread pool. Each download writes a per-instance temp file, copied to the cache
 * name on success. Listener callbacks are always posted to mainHandler, and release cancels
 * requests, deletes temp files and stops the worker thread.
 */
package com.telvavo.workoutwoman.weightloss.support;

import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;

import com.telvavo.workoutwoman.weightloss.util.CommonUtils;

import net.vallara.land.context.AppContextHolder;
import net.vallara.land.http.HttpRequest;
import net.vallara.land.utils.ErrorInfo;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaFileUtils {

    /**
     * Shared by all instances and resolved at class load, so the app context must already be set
     * when this class is first used.
     */
    private static final File cacheDir = AppContextHolder.getInstance().getContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES);
    private static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Per-instance prefix keeps the temp names of two instances apart, so release deletes only
     * this instance's files; example: a hashCode of 12345 gives "TEMP12345" followed by the URL's
     * MD5 hex.
     */
    private final String tempPrefix = "TEMP" + hashCode();
    /**
     * A set, so adding the same URL twice requests it once.
     */
    private Set<String> requestedUrls = new HashSet<>();
    /**
     * Filled by collectMissingFiles; its size is the target that both headCount and completedCount
     * are compared against.
     */
    private Set<String> missingUrls = new HashSet<>();
    private List<HttpRequest> headRequests = new ArrayList<>();
    private List<HttpRequest> downloadRequests = new ArrayList<>();
    private int headCount = 0;
    /**
     * Sum of HEAD content lengths, reported once through onTotalSize and then passed as the total
     * in every onProgress.
     */
    private long totalBytes = 0;
    private AtomicInteger completedCount = new AtomicInteger();
    /**
     * Sum of body chunk lengths from all pool threads, hence atomic.
     */
    private AtomicInteger downloadedBytes = new AtomicInteger();
    private HandlerThread workerThread;
    private Handler workerHandler;
    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the object must
     * be created on a thread that has one, and every listener callback runs there.
     */
    private Handler mainHandler = new Handler();
    private DownloadListener listener;
    /**
     * One shared Runnable is posted per received chunk; it reads downloadedBytes when it runs, so
     * a report may already include chunks that arrived after it was posted.
     */
    private Runnable progressReporter = new Runnable() {
        @Override
        public void run() {
            if (null != listener) {
                listener.onProgress(downloadedBytes.get(), totalBytes);
            }
        }
    };

    public MediaFileUtils() {
        // Each instance owns its own worker thread; release must be called to quit it.
        workerThread = new HandlerThread(getClass().getSimpleName() + hashCode());
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    public void addUrl(String url) {
        requestedUrls.add(url);
    }

    public void checkAndDownload() {
        workerHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread, so the file existence checks stay off the caller's
                // thread; with nothing missing, onComplete is posted without any network request.
                boolean isMissing = hasMissingFiles();
                if (isMissing) {
                    sendHeadRequests();
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != listener) {
                                listener.onComplete();
                            }
                        }
                    });
                }
            }
        });
    }

    private void sendHeadRequests() {
        headCount = 0;
        totalBytes = 0;
        completedCount.set(0);
        downloadedBytes.set(0);
        for (String url : missingUrls) {
            // HEAD fetches only headers, giving each file's content length without its body.
            HttpRequest request = new HttpRequest(url, HttpRequest.Method.HEAD);
            request.setConnectTimeout(15000);
            request.setReadTimeout(15000);
            request.setCallback(new HttpRequest.Callback() {
                @Override
                public void onSuccess(HttpRequest finishedRequest) {
                    // Only successful HEADs are counted; example: three missing URLs of 100, 200
                    // and 300 bytes reach headCount 3 and totalBytes 600, then onTotalSize(600) is
                    // posted and the downloads start. A failed HEAD posts onError and is not
                    // counted, so downloads start only if every HEAD succeeds.
                    headCount++;
                    totalBytes += finishedRequest.getContentLength();
                    if (headCount >= missingUrls.size()) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (null != listener) {
                                    listener.onTotalSize(totalBytes);
                                }
                            }
                        });
                        downloadMissingFiles();
                    }
                }

                @Override
                public void onFailure(HttpRequest finishedRequest, ErrorInfo errorInfo) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != listener) {
                                listener.onError();
                            }
                        }
                    });
                }
            });
            request.sendAsync();
            headRequests.add(request);
        }
    }

    private void downloadMissingFiles() {
        // At most five files download at once; shutdown accepts no new tasks but lets the queued
        // downloads run.
        ExecutorService executorService = Executors.newFixedThreadPool(5);
        for (final String url : missingUrls) {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    downloadFile(url);
                }
            });
        }
        executorService.shutdown();
    }


    private void downloadFile(final String url) {
        // The temp file is created first; an IOException is only printed and the request still
        // runs.
        final File tempFile = tempFileFor(url);
        try {
            tempFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        HttpRequest request = new HttpRequest(url);
        request.setOutputFile(tempFile);
        request.setConnectTimeout(15000);
        request.setReadTimeout(15000);
        request.setCallback(new HttpRequest.Callback() {
            @Override
            public void onSuccess(HttpRequest finishedRequest) {
                // Copies the finished temp file to the MD5-named cache file; the temp copy stays
                // until release deletes it.
                CommonUtils.copyFile(tempFile.getAbsolutePath(), cacheFileFor(url).getAbsolutePath());
                int completed = completedCount.incrementAndGet();
                // completedCount is shared by the pool threads; onComplete is posted once it
                // reaches the number of missing URLs.
                if (completed == missingUrls.size()) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (null != listener) {
                                listener.onComplete();
                            }
                        }
                    });
                }
            }

            @Override
            public void onFailure(HttpRequest finishedRequest, ErrorInfo errorInfo) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (null != listener) {
                            listener.onError();
                        }
                    }
                });
                // A failed download removes its partial temp file; no cache file is created, so
                // the URL counts as missing on the next check.
                deleteFile(tempFile);
            }
        });
        request.setProgressListener(new HttpRequest.ProgressListener() {
            @Override
            public void onProgress(HttpRequest finishedRequest, byte[] updatedContent, long bytesUpdatedLen, long bytesTotal) {
                // Adds each chunk's array length as it arrives, independent of the totals the
                // request reports.
                downloadedBytes.getAndAdd(updatedContent.length);
                mainHandler.post(progressReporter);
            }
        });
        synchronized (downloadRequests) {
            downloadRequests.add(request);
        }
        request.send();
    }

    public boolean hasMissingFiles() {
        collectMissingFiles();
        return !missingUrls.isEmpty();
    }

    /**
     * A URL is listed when its cache file is absent; entries are never removed, so a URL found
     * missing once stays listed for this object's lifetime.
     */
    private void collectMissingFiles() {
        for (String url : requestedUrls) {
            if (!isCached(url) && !missingUrls.contains(url)) {
                missingUrls.add(url);
            }
        }
    }

    /**
     * Existence alone marks a URL as cached; size and content are not checked.
     */
    private boolean isCached(String url) {
        File file = cacheFileFor(url);
        return file.exists();
    }

    public void release() {
        // The listener is cleared first, so callbacks already posted to mainHandler find null and
        // report nothing.
        listener = null;
        synchronized (downloadRequests) {
            for (HttpRequest request : downloadRequests) {
                if (null != request) {
                    request.cancel();
                }
            }
        }
        // Temp names are rebuilt from missingUrls with this instance's prefix, so temp copies of
        // both finished and partial downloads are removed while cache files stay.
        for (String url : missingUrls) {
            deleteFile(tempFileFor(url));
        }
        for (HttpRequest request : headRequests) {
            if (null != request) {
                request.cancel();
            }
        }
        // quitSafely lets messages already queued on the worker finish, then stops its Looper, so
        // later checkAndDownload posts do not run.
        workerThread.quitSafely();
    }

    public static File cacheFileFor(String url) {
        // Public and static so other code can locate a cached file from its URL alone; the name is
        // the 32-character MD5 hex of the URL's bytes in the platform default charset.
        return new File(cacheDir, md5Hex(url.getBytes()));
    }

    private File tempFileFor(String url) {
        return new File(cacheDir, tempPrefix + md5Hex(url.getBytes()));
    }

    private void deleteFile(File file) {
        if (null != file && file.exists()) {
            file.delete();
        }
    }

    public interface DownloadListener {
        void onComplete();
        void onTotalSize(long totalBytes);
        void onProgress(long downloadedBytes, long totalBytes);
        void onError();
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    private static String md5Hex(byte[] from) {
        try {
            // Returns null when the runtime has no MD5 digest.
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(from);
            return bytesToHex(md.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String bytesToHex(byte[] bytes) {
        return toHexString(bytes, 0, bytes.length);
    }

    private static String toHexString(byte[] bytes, int offset, int length) {
        // Two hex characters per byte, so a 16-byte MD5 digest yields 32 characters.
        StringBuffer buffer = new StringBuffer(length * 2);
        int end = offset + length;

        for (int index = offset; index < end; ++index) {
            byte2hex(bytes[index], buffer);
        }

        return buffer.toString();
    }


    private static void byte2hex(byte value, StringBuffer buffer) {
        // 240 keeps the high four bits and 15 the low four, and masking before the shift keeps
        // negative bytes from giving a negative index; example: byte 0xA7 gives indexes 10 and 7,
        // appending "a7".
        char high = HEX_DIGITS[(value & 240) >> 4];
        char low = HEX_DIGITS[value & 15];
        buffer.append(high);
        buffer.append(low);
    }
}
