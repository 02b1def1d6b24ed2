/*
 * Fetches test-task content for the session from a remote service and reports user actions against
 * it. The singleton registers two session observers when it is created. On session start, if the
 * user's test token is below the configured percentage and tasks are configured, it requests
 * content for the configured task names. Each valid item is stored in a map keyed by task name,
 * and the map is cleared on session end. "rtot_get_task_content_finished" is sent after every
 * fetch, whether it succeeds or fails. reportEvent and getTaskContentJSON read only from that map.
 */
package com.tormerio.app.rtot;

import android.os.Handler;
import android.text.TextUtils;

import com.tormerio.app.framework.AppInfoProvider;
import com.tormerio.app.framework.AppManager;
import com.tormerio.app.info.AppVersionInfo;
import com.tormerio.commons.config.ConfigManager;
import net.vallara.land.http.ApiConnection;
import net.vallara.land.http.HttpConnection;
import net.vallara.land.http.HttpRequest;
import net.vallara.uniform.gdpr.CountryCodeCache;
import com.tormerio.commons.notification.NotificationCenter;
import com.tormerio.commons.notification.NotificationObserver;
import com.tormerio.commons.utils.DataBundle;
import net.vallara.land.utils.ErrorInfo;
import net.vallara.land.utils.Logger;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RtotManager {

    /**
     * Created eagerly, and its constructor registers the session observers, so they exist once the
     * class is initialised.
     */
    private static final RtotManager instance = new RtotManager();
    /**
     * Read once at class load; the endpoint names "get" and "event" are appended to it directly.
     */
    private static final String baseUrl = ConfigManager.getInstance().getString("libRtot", "BaseURL");

    public static RtotManager getInstance() {
        return instance;
    }

    /**
     * The fetch in progress, kept so that a new fetch can cancel it first.
     */
    private HttpConnection request;
    /**
     * Maps a task name to its content for the current session; a later item with the same name
     * replaces an earlier one.
     */
    private final Map<String, RtotTask> taskContents;

    private RtotManager() {
        taskContents = new ConcurrentHashMap<>();
        registerSessionListeners();
    }

    private void registerSessionListeners() {
        NotificationCenter.addObserver("hs.app.session.SESSION_START", new NotificationObserver() {
            @Override
            public void onReceive(String eventId, DataBundle bundle) {
                try {
                    int testUserToken = AppInfoProvider.getInstance().getTestUserToken();
                    // Defaults to 0 when not configured, which disables fetching.
                    int requestPercentage = ConfigManager.getInstance().getInt(0, new String[]{"libRtot", "RequestPercentage"});
                    List taskList = ConfigManager.getInstance().getList("libRtot", "Tasks");
                    if (Logger.isDebuggable()) {
                        Logger.debugDefault("Rtot percentage " + testUserToken + " < " + requestPercentage + " ?");
                        Logger.debugDefault("Rtot config tasks " + taskList.size());
                    }

                    // The test-user token (0 to 999) is compared against RequestPercentage, so
                    // with 5 configured, users with tokens 0 to 4 fetch. Zero or an empty task
                    // list disables fetching.
                    if (testUserToken < requestPercentage && taskList.size() > 0) {
                        fetchTasks();
                    }
                } catch (Exception e) {
                }
            }
        });
        NotificationCenter.addObserver("hs.app.session.SESSION_END", new NotificationObserver() {
            @Override
            public void onReceive(String eventId, DataBundle bundle) {
                // After session end, reportEvent sends nothing and getTaskContentJSON returns
                // empty objects until the next fetch fills the map.
                clearTaskContents();
            }
        });
    }

    /**
     * Does nothing itself, but calling it through getInstance forces the singleton, and with it
     * the session observers, to be created.
     */
    public void prepare() {
    }

    /**
     * Fields shared by the fetch and event requests: app_id from config (0 if missing) and the
     * platform "android".
     */
    private JSONObject buildBaseParams() {
        JSONObject params = new JSONObject();
        try {
            params.put("app_id", ConfigManager.getInstance().getInt(0, new String[]{"libCommons", "AppID"}));
            params.put("platform", "android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    /**
     * Adds the country, the version name (possibly null) and, when any tasks are configured, a
     * "capacity" array listing their names.
     */
    private JSONObject buildGetParams() {
        JSONObject extra = buildBaseParams();
        try {
            extra.put("country", CountryCodeCache.getInstance().detectCountryCode());
            extra.put("version", AppVersionInfo.getVersionName());
            JSONArray taskArray = new JSONArray();

            List<String> configTasks = (List<String>) (List) ConfigManager.getInstance().getList("libRtot", "Tasks");
            for (String task : configTasks) {
                taskArray.put(task);
            }
            if (taskArray.length() > 0) {
                extra.put("capacity", taskArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return extra;
    }

    private void clearTaskContents() {
        if (Logger.isDebuggable()) {
            Logger.debugDefault("Clear tasks content");
        }
        taskContents.clear();
    }

    private void fetchTasks() {
        // Cancelling the earlier fetch keeps two responses from filling the map in the same
        // session.
        if (request != null) {
            request.cancel();
            request = null;
        }

        JSONObject params = buildGetParams();
        if (Logger.isDebuggable()) {
            Logger.debug("rtot", baseUrl + "get?" + params);
        }

        // The map is cleared before sending, so nothing from an earlier fetch is served while this
        // one is pending or after it fails.
        clearTaskContents();

        request = new ApiConnection(baseUrl + "get", HttpRequest.Method.GET, params);

        request.setListener(new HttpConnection.ConnectionListener() {
            @Override
            public void onFinished(HttpConnection request) {
                if (Logger.isDebuggable()) {
                    Logger.debug("rtot", "get response: " + request.getBodyJson());
                }

                if (isResponseSuccessful(request)) {
                    JSONArray data = request.getBodyJson().optJSONArray("data");
                    if (data != null) {
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject item = data.optJSONObject(i);
                            if (item != null) {
                                String taskName = item.optString("task");
                                String testId = item.optString("test_id");
                                JSONObject content = item.optJSONObject("content");

                                // An item is kept only if it has a task name, a test_id and a
                                // content object whose content_id is non-empty; optString yields
                                // "" for missing keys, so such items are skipped.
                                if (!TextUtils.isEmpty(taskName) && !TextUtils.isEmpty(testId) && content != null) {
                                    String contentId = content.optString("content_id");
                                    if (!TextUtils.isEmpty(contentId)) {
                                        RtotTask rtotTask = new RtotTask(taskName, testId, contentId, content);
                                        taskContents.put(taskName, rtotTask);
                                    }
                                }
                            }
                        }
                    }
                }

                // Sent even when nothing was stored, so listeners can treat it as "fetch finished"
                // rather than "content available".
                NotificationCenter.sendNotification("rtot_get_task_content_finished");
            }

            @Override
            public void onFailed(HttpConnection request, ErrorInfo error) {
                // On failure the map stays empty, because it was cleared before the request.
                NotificationCenter.sendNotification("rtot_get_task_content_finished");
                if (Logger.isDebuggable()) {
                    Logger.debug("rtot", "get failed: " + error);
                }
            }
        });
        request.startAsync();
    }

    /**
     * Success needs both transport success and a body whose meta.code is 200; a missing body or
     * meta counts as failure.
     */
    private boolean isResponseSuccessful(HttpConnection request) {
        if (request.isSucceeded()) {
            JSONObject response = request.getBodyJson();
            if (response != null) {
                JSONObject meta = response.optJSONObject("meta");
                return meta != null && meta.optInt("code") == 200;
            }
        }
        return false;
    }

    private RtotTask getTaskContent(String taskName) {
        if (taskContents != null) {
            return taskContents.get(taskName);
        } else {
            return null;
        }
    }

    /**
     * Sends nothing unless content for this task was received this session; the event carries that
     * content's test_id and content_id, tying the action to the variant that was served.
     */
    public static void reportEvent(String task, String action) {
        RtotTask taskContent = getInstance().getTaskContent(task);
        if (taskContent == null) {
            return;
        }

        JSONObject params = getInstance().buildBaseParams();
        try {
            params.put("task", taskContent.getTaskName());
            params.put("test_id", taskContent.getTestId());
            params.put("content_id", taskContent.getContentId());
            params.put("action", action);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (Logger.isDebuggable()) {
            Logger.debug("rtot", baseUrl + "event?" + params);
        }

        final HttpConnection request = new ApiConnection(baseUrl + "event", HttpRequest.Method.GET, params);
        // Starting is posted to the main looper, so the connection starts on the main thread
        // whichever thread calls reportEvent; no listener is set, so the response is not read.
        new Handler(AppManager.getInstance().getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                request.startAsync();
            }
        });
    }

    /**
     * Never returns null: an unknown task yields a new empty object, and a known task yields the
     * stored content object itself.
     */
    public static JSONObject getTaskContentJSON(String taskName) {
        RtotTask taskContent = getInstance().getTaskContent(taskName);
        JSONObject contentJSON = taskContent != null ? taskContent.getContentJSON() : null;
        if (contentJSON == null) {
            contentJSON = new JSONObject();
        }
        return contentJSON;
    }

}
