/*
 * Keeps a local copy of a remote config file current, downloading at most once per update interval
 * and telling a listener only when the file actually changes. start arms a DelayedTask through
 * scheduleUpdate; when it fires, fetchRemote sends an asynchronous HttpRequest into a temp file,
 * and each outcome ends in onFetchFinished, which schedules the next run. The last successful
 * update time and the Last-Modified/ETag validators live in a per-config HyperStore, so the
 * interval and conditional requests carry across restarts.
 */
package com.tormerio.remoteconfig;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import net.vallara.land.http.HttpRequest;
import net.vallara.land.utils.ErrorInfo;
import net.vallara.hyperdata.HyperDataStore;
import net.vallara.land.utils.Logger;
import net.vallara.hyperdata.HyperStore;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfigUpdater {

    /**
     * Connect timeout 10 s and read timeout 30 s; the default interval is 12 hours, 43,200,000 ms,
     * which fits an int.
     */
    private int connectTimeout = 10 * 1000;
    private int readTimeout = 30 * 1000;
    private int updateInterval = (int) (12 * DateUtils.HOUR_IN_MILLIS);

    private DelayedTask timer;
    private boolean started;

    private HyperStore cacheStorage;
    private final String configName;

    private final String url;
    private final String localFilePath;

    private HttpRequest fetchTask;
    private LastModifyInfo lastModifyInfo;

    public interface UpdateListener {
        void onUpdated(RemoteConfigUpdater updater);
    }

    private UpdateListener listener;

    public void setUpdateListener(UpdateListener listener) {
        this.listener = listener;
    }

    public RemoteConfigUpdater(Context context, String configName, String remoteUrl, String localFilePath) {
        this.url = remoteUrl;
        this.localFilePath = localFilePath;
        this.configName = configName;
        // One store per configName, so updaters for different configs keep separate update times
        // and validators.
        this.cacheStorage = HyperDataStore.createStore("net.vallara.common.utils.AcbRemoteConfigUpdater_" + configName);
        this.lastModifyInfo = LastModifyInfo.loadFrom(getCache(configName));
    }

    public void start() {
        started = true;
        // true makes an overdue or never-run update fire at once; with no saved time the elapsed
        // time equals the current time and exceeds any interval.
        scheduleUpdate(true);
    }

    public void clearLastModifyInfo() {
        // Blanks the validators in memory and in the store, so the next fetch is an unconditional
        // full download.
        lastModifyInfo.clearFrom(getCache(configName));
    }

    public void setUpdateInterval(int ms) {
        // Clamped to at least one minute; e.g. 5,000 ms becomes 60,000 ms.
        if (ms < DateUtils.MINUTE_IN_MILLIS) {
            ms = (int) DateUtils.MINUTE_IN_MILLIS;
        }
        if (ms != updateInterval) {
            updateInterval = ms;
            // While a fetch runs, its completion already reschedules with the new interval, so
            // rescheduling here is skipped.
            if (started && (fetchTask == null || fetchTask.getState() != HttpRequest.State.Running)) {
                scheduleUpdate(true);
            }
        }
    }

    private void fetchRemote() {
        // A fetch in flight reschedules when it finishes, so returning without a timer leaves the
        // cycle intact.
        if (fetchTask != null && fetchTask.getState() == HttpRequest.State.Running) {
            Logger.debug(getClass().getSimpleName(), "is fetching remote");
            return;
        }
        // Guards against firing early, e.g. after setUpdateInterval or a restart; the reschedule
        // waits out the remaining time.
        if ((System.currentTimeMillis() - getLastUpdateTime()) < updateInterval) {
            Logger.debug(getClass().getSimpleName(), "The interval since last update is less than updateInterval : " + updateInterval);
            scheduleUpdate(true);
            return;
        }

        // Downloading to a side file keeps the current config intact until a complete new copy is
        // ready.
        final File tempFile = new File(localFilePath+".temp");

        fetchTask = new HttpRequest(url);

        // 构建条件请求head信息：If-Modified-Since/If-None-Match
        if (TextUtils.equals(url, lastModifyInfo.remoteUrl) && TextUtils.equals(localFilePath, lastModifyInfo.localFilePath)) {
            // Validators are sent only when both URL and local path match the ones saved with
            // them, so changing either forces a full download; empty values are left out.
            Map<String, String> headers = new HashMap<>();
            if (!TextUtils.isEmpty(lastModifyInfo.lastModified)) {
                headers.put("If-Modified-Since", lastModifyInfo.lastModified);
            }
            if (!TextUtils.isEmpty(lastModifyInfo.eTag)) {
                headers.put("If-None-Match", lastModifyInfo.eTag);
            }
            if (!headers.isEmpty()) {
                fetchTask.setHeaders(headers);
            }
        }
        fetchTask.setConnectTimeout(connectTimeout).setReadTimeout(readTimeout);
        fetchTask.setOutputFile(tempFile);

        Logger.debug(getClass().getSimpleName(), "start to fetch remote");
        fetchTask.setCallback(new HttpRequest.Callback() {
            @Override
            public void onSuccess(HttpRequest request) {
                // Any response the request reports as unsuccessful counts as a failure: no update
                // time is saved and a retry follows.
                if (!request.isSuccessful()) {
                    Logger.debug(RemoteConfigUpdater.this.getClass().getSimpleName(), "fetch remoteconfig failed");
                    onFetchFinished(false, false);
                    return;
                }
                Logger.debug(RemoteConfigUpdater.this.getClass().getSimpleName(), "fetch remoteconfig success");
                // 304 means the server copy matches the validators: the update time is saved, but
                // the file and listener are untouched.
                if (request.getStatusCode() == 304) {
                    Logger.debug(RemoteConfigUpdater.this.getClass().getSimpleName(), "RemoteConfig not modify");
                    onFetchFinished(true, false);
                    return;
                }
                Logger.debug(RemoteConfigUpdater.this.getClass().getSimpleName(), "RemoteConfig modified");
                File plistFile = new File(localFilePath);
                if (plistFile.exists()) {
                    // Validators are cleared before the old file goes, so if the rename below
                    // fails the next fetch carries none and downloads in full.
                    lastModifyInfo.clearFrom(getCache(configName));
                    plistFile.delete();
                }
                if (!tempFile.renameTo(plistFile)) {
                    Logger.warn(RemoteConfigUpdater.this.getClass().getSimpleName(), "fetch(), rename temp to plist file name failed");
                    onFetchFinished(false, false);
                    return;
                }

                // Saves the validators with the URL and path they belong to, which the header
                // check in fetchRemote compares against.
                lastModifyInfo.remoteUrl = url;
                lastModifyInfo.localFilePath = localFilePath;
                lastModifyInfo.lastModified = request.getResponseHeaders().get("Last-Modified");
                lastModifyInfo.eTag = request.getResponseHeaders().get("Etag");
                lastModifyInfo.saveTo(getCache(configName));

                Logger.debug(RemoteConfigUpdater.this.getClass().getSimpleName(), "RemoteConfig modified Last-Modified: " + lastModifyInfo.lastModified + " ETag: " + lastModifyInfo.eTag);
                onFetchFinished(true, true);
            }

            @Override
            public void onFailure(HttpRequest request, ErrorInfo error) {
                Logger.debug(RemoteConfigUpdater.this.getClass().getSimpleName(), "fetch remoteconfig failed");
                onFetchFinished(false, false);
            }
        });

        fetchTask.sendAsync();
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onUpdated(this);
        }
    }

    /**
     * Delay is the rest of the interval if one has not passed since the last success, otherwise 0
     * when resetInterval is true or min(30 minutes, interval) after a fetch; e.g. with 12 hours, a
     * success 5 hours ago gives 7 hours and a failed fetch retries in 30 minutes.
     */
    private void scheduleUpdate(boolean resetInterval) {
        if (timer != null) {
            timer.cancel();
        }
        long lastUpdated = System.currentTimeMillis() - getLastUpdateTime();
        long timerInterval;
        if (lastUpdated <= updateInterval) {
            timerInterval = updateInterval - lastUpdated;
        } else {
            timerInterval = resetInterval ? 0 : Math.min(DateUtils.MINUTE_IN_MILLIS * 30, updateInterval);
        }
        timer = new DelayedTask();
        timer.schedule(new Runnable() {
            @Override
            public void run() {
                timer = null;
                fetchRemote();
            }
        }, (int) timerInterval);
        Logger.debug(getClass().getSimpleName(), "updateTimer will fired :" + timerInterval);
    }

    private void onFetchFinished(boolean success, boolean updated) {
        // Only a success, a new file or a 304, moves the update time forward, so after a failure
        // the check stays due and takes the 30-minute retry path.
        if (success) {
            saveLastUpdateTime();
            if (updated) {
                notifyListener();
            }
        }
        scheduleUpdate(false);
    }

    private HyperStore getCache(String configName) {
        // The argument is ignored; every caller gets the single store opened in the constructor.
        return cacheStorage;
    }

    private void saveLastUpdateTime() {
        getCache(configName).putLong("lastUpdateTime", System.currentTimeMillis());
        if (Logger.isDebuggable()) {
            Logger.debug(getClass().getSimpleName(), "update last refresh time：" + getLastUpdateTime());
        }
    }

    private long getLastUpdateTime() {
        // 0 when nothing has been saved, which makes the first check overdue.
        return getCache(configName).getLong("lastUpdateTime", 0);
    }

    /**
     * Conditional-request validators plus the URL and local path they were recorded for, persisted
     * as JSON under lastModifyInfo.
     */
    private static class LastModifyInfo {
        String remoteUrl;
        String localFilePath;
        String lastModified;
        String eTag;

        LastModifyInfo(String remoteUrl, String localFilePath, String lastModified, String eTag) {
            this.remoteUrl = remoteUrl;
            this.localFilePath = localFilePath;
            this.lastModified = lastModified;
            this.eTag = eTag;
        }

        void saveTo(HyperStore cache) {
            cache.putString("lastModifyInfo", toJson());
        }

        String toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("remoteUrl", remoteUrl);
                json.put("localFilePath", localFilePath);
                json.put("lastModified", lastModified);
                json.put("eTag", eTag);
                return json.toString();
            } catch (org.json.JSONException e) {
                Logger.errorDefault("RemoteFile LastModifyInfo to json failed");
                return null;
            }
        }

        void clearFrom(HyperStore cache) {
            remoteUrl = "";
            localFilePath = "";
            lastModified = "";
            eTag = "";
            cache.remove("lastModifyInfo");
        }

        static LastModifyInfo fromJson(String json) {
            LastModifyInfo info = new LastModifyInfo("", "", "", "");
            // Missing, empty or malformed stored JSON yields all-blank fields, which sends no
            // conditional headers.
            if (TextUtils.isEmpty(json)) {
                return info;
            }
            try {
                JSONObject reader = new JSONObject(json);
                info.remoteUrl = reader.optString("remoteUrl");
                info.lastModified = reader.optString("lastModified");
                info.eTag = reader.optString("eTag");
                info.localFilePath = reader.optString("localFilePath");
            } catch (JSONException e) {
                Logger.errorDefault("RemoteFile LastModifyInfo create from json failed");
                return info;
            }
            return info;
        }

        static LastModifyInfo loadFrom(HyperStore cache) {
            return fromJson(cache.getString("lastModifyInfo", ""));
        }
    }
}
