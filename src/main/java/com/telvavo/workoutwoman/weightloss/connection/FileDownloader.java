/*
 * Downloads a URL into a file on a background HandlerThread and reports the result on the main
 * looper. start queues a task that runs downloadFile and then quits the worker's looper.
 * downloadFile recreates the target file and fetches it synchronously, then calls onSuccess or
 * onFailure, which post to the callback on the main thread. A failed or empty download removes the
 * file.
 */
package com.telvavo.workoutwoman.weightloss.connection;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.telvavo.workoutwoman.weightloss.util.FileUtils;

import java.io.File;
import java.io.IOException;

import net.vallara.land.http.HttpConnection;
import net.vallara.land.utils.ErrorInfo;

/**
 * 下载文件
 */

public class FileDownloader {
    public interface DownloadCallback {
        void onSuccess();

        void onFailure(String msg);
    }

    private String filePath;
    private String url;
    private DownloadCallback callback;
    private HttpConnection downloader;

    private HandlerThread workerThread;
    private Handler workHandler;
    private Handler mainHandler;
    /**
     * Reset by start and set only by onSuccess; every failure path leaves it false.
     */
    private boolean succeeded;

    public FileDownloader(Context context, String url, String filePath, DownloadCallback callback) {
        this.url = url;
        this.filePath = filePath;
        this.callback = callback;
        // The worker thread is started by start() and quits once its queued downloads are done.
        mainHandler = new Handler(context.getMainLooper());
    }

    private void startWorker() {
        workerThread = new HandlerThread(getClass().getName());
        workerThread.start();
        workHandler = new Handler(workerThread.getLooper());
    }

    private void downloadFile() {
        // filePath must contain "/": for "/data/files/a.png" the directory is "/data/files", while
        // a path without one makes lastIndexOf return -1 and substring throw.
        String fileDirectory = filePath.substring(0, filePath.lastIndexOf("/"));
        File dir = new File(fileDirectory);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        //Create an empty file
        File imageFile = new File(filePath);
        // Deleting first and then creating the file means each attempt writes into a fresh, empty
        // file rather than appending to an old copy.
        if (imageFile.exists()) {
            imageFile.delete();
        }
        try {
            imageFile.createNewFile();
            downloader = new HttpConnection(url);
            downloader.setDownloadFile(imageFile);
            downloader.setConnectTimeout(15000);
            downloader.setReadTimeout(15000);
            downloader.startSync();
            if (downloader.isSucceeded()) {
                // A transfer reported as succeeded but whose size text is "0KB" still counts as a
                // failure, and the empty file is removed.
                if (TextUtils.equals(FileUtils.getFileSizeText(filePath), "0KB")) {
                    imageFile.delete();
                    onFailure("File size is 0KB");
                } else {
                    onSuccess();
                }
            } else {
                ErrorInfo errorInfo = downloader.getError();
                // The message falls back to "" when the connection has no error info.
                onFailure(errorInfo != null ?
                        errorInfo.getMessage() :
                        "");
                if (imageFile.exists()) {
                    imageFile.delete();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            onFailure("File create failed");
            if (imageFile.exists()) {
                imageFile.delete();
            }
        }
    }

    private void onSuccess() {
        succeeded = true;
        // With no callback, the outcome is only recorded in succeeded.
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    private void onFailure(final String msg) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onFailure(msg);
            }
        });
    }

    public void start() {
        succeeded = false;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                downloadFile();
                // quitSafely still runs tasks that were already queued before this point, then
                // ends the thread.
                Looper.myLooper().quitSafely();
            }
        };
        // post returns false once the previous task has quit the worker's looper, and a new worker
        // is then started. Two quick start calls both post to the same worker, and both downloads
        // run before it quits.
        if (workHandler == null || !workHandler.post(task)) {
            startWorker();
            workHandler.post(task);
        }
    }
}
