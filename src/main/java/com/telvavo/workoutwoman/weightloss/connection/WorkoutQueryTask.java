/*
 * Fetches the details of one workout by id with a POST to the workout details endpoint and
 * delivers the parsed Workout to a Callback. The id given to the constructor goes into the body
 * when createConnection calls buildRequestBody. The listener then parses the reply envelope with
 * Gson. It reports false with null for a missing body, a parse error or missing data. Success is
 * decided by the presence of data alone; the meta code is not checked.
 */
package com.telvavo.workoutwoman.weightloss.connection;

import android.text.TextUtils;

import com.telvavo.workoutwoman.weightloss.common.LocaleGate;
import com.telvavo.workoutwoman.weightloss.connection.bean.HttpConnectionBean;
import com.telvavo.workoutwoman.weightloss.connection.bean.WorkoutQueryBean;
import com.telvavo.workoutwoman.weightloss.repository.Callback;
import com.telvavo.workoutwoman.weightloss.repository.bean.Workout;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import net.vallara.land.context.AppContextHolder;
import net.vallara.land.http.HttpConnection;
import net.vallara.land.connection.JsonHttpConnection;
import net.vallara.land.http.HttpRequest;
import net.vallara.land.utils.ErrorInfo;
import net.vallara.land.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutQueryTask extends BaseRequest {

    private static final String logTag = "i";

    /**
     * Sent as workout_id; with org.json a null value removes the key, so a null id produces a body
     * without it.
     */
    private String workoutId;
    private Callback<Workout> callback;

    public WorkoutQueryTask(String workoutId, Callback<Workout> callback) {
        this.workoutId = workoutId;
        this.callback = callback;
    }

    @Override
    protected JsonHttpConnection createConnection() {
        // No domain means null is returned and the callback is never reached.
        if (TextUtils.isEmpty(domain)) {
            return null;
        }
        final String url = domain + "/api/workout/details";
        Logger.debug(logTag, "WorkoutQuery url = " + url);
        JsonHttpConnection request = new JsonHttpConnection(url, HttpRequest.Method.POST, buildRequestBody());
        request.setListener(new HttpConnection.ConnectionListener() {
            @Override
            public void onFinished(HttpConnection connection) {
                Logger.debug(logTag, "WorkoutQuery Finished");

                // Checked before parsing, so an empty reply is a failure rather than a null bean.
                if (connection == null || TextUtils.isEmpty(connection.getBodyString())) {
                    Logger.warn(logTag, "WorkoutQuery response does not contain a body");
                    if (callback != null) {
                        callback.onResult(false, null);
                    }
                    return;
                }

                String str = connection.getBodyString();
                Logger.debug(logTag, "WorkoutQuery Response data: " + str);

                Gson gson = new Gson();
                HttpConnectionBean<WorkoutQueryBean> httpConnectionBean = null;
                // Any exception from fromJson, such as a syntax error, is swallowed here and
                // surfaces as the failure branch below.
                try {
                    httpConnectionBean = gson.fromJson(connection.getBodyString(), new TypeToken<HttpConnectionBean<WorkoutQueryBean>>() {
                    }.getType());
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.debug(logTag, "WorkoutQuery : parse error; e = " + e.toString());
                }

                if (httpConnectionBean == null || httpConnectionBean.getData() == null) {
                    if (callback != null) {
                        callback.onResult(false, null);
                    }
                } else {
                    if (callback != null) {
                        // A data object lacking a workout field still reports true, with a null
                        // Workout.
                        callback.onResult(true, httpConnectionBean.getData().getWorkout());
                    }
                }
            }

            @Override
            public void onFailed(HttpConnection connection, ErrorInfo errorInfo) {
                Logger.debug(logTag, "WorkoutQuery failed: " + errorInfo);
                if (callback != null) {
                    callback.onResult(false, null);
                }
            }
        });
        return request;
    }

    private JSONObject buildRequestBody() {
        JSONObject postData = new JSONObject();
        try {
            postData.put("workout_id", workoutId);
            postData.put("media_version", "mp4_01");
            postData.put("language", CommonUtils.getLanguageCode(AppContextHolder.getInstance().getContext()));
            // audio_flag is added only when LocaleGate.isEnglishVariant() is true; otherwise the
            // key is absent.
            if (LocaleGate.isEnglishVariant()) {
                postData.put("audio_flag", "female");
            }
            postData.put("bundle_id", "com.telvavo.workoutwoman.weightloss");
            Logger.debug(logTag, "request data: " + postData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return postData;
    }
}
