/*
 * Builds a POST request to the plan list endpoint and turns its reply into a list of TrainingPlan
 * objects for a Callback. createConnection builds the URL from the inherited domain, attaches a
 * body from buildRequestBody and registers a listener. The listener parses the JSON envelope with
 * Gson and reports through the callback once on each path. It reports false with null for a
 * missing body, a parse error or missing data. The meta code is not consulted, so success depends
 * only on a non-null data object.
 */
package com.telvavo.workoutwoman.weightloss.connection;

import android.text.TextUtils;

import com.telvavo.workoutwoman.weightloss.connection.bean.HttpConnectionBean;
import com.telvavo.workoutwoman.weightloss.connection.bean.TrainingPlanQueryBean;
import com.telvavo.workoutwoman.weightloss.repository.Callback;
import com.telvavo.workoutwoman.weightloss.repository.bean.TrainingPlan;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import net.vallara.land.context.AppContextHolder;
import net.vallara.land.http.HttpConnection;
import net.vallara.land.connection.JsonHttpConnection;
import net.vallara.land.http.HttpRequest;
import net.vallara.land.utils.ErrorInfo;
import net.vallara.land.utils.Logger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TrainingPlanQueryTask extends BaseRequest {

    private static final String logTag = "g";

    /**
     * May be null; every report below checks it first, so a null callback leaves the request only
     * logging its outcome.
     */
    private Callback<List<TrainingPlan>> callback;

    public TrainingPlanQueryTask(Callback<List<TrainingPlan>> callback) {
        this.callback = callback;
    }

    @Override
    protected JsonHttpConnection createConnection() {
        // With no domain configured, no connection is built and null is returned; no listener is
        // attached, so the callback is not called in that case.
        if (TextUtils.isEmpty(domain)) {
            return null;
        }
        final String url = domain + "/api/plan/list";
        Logger.debug(logTag, "TrainingPlanQuery url = " + url);
        JsonHttpConnection request = new JsonHttpConnection(url, HttpRequest.Method.POST, buildRequestBody());
        request.setListener(new HttpConnection.ConnectionListener() {
            @Override
            public void onFinished(HttpConnection connection) {
                Logger.debug(logTag, "TrainingPlanQuery Finished");

                // An empty or absent body is reported as failure before Gson is touched.
                if (connection == null || TextUtils.isEmpty(connection.getBodyString())) {
                    Logger.warn(logTag, "TrainingPlanQuery response does not contain a body");
                    if (callback != null) {
                        callback.onResult(false, null);
                    }
                    return;
                }

                String str = connection.getBodyString();
                Logger.debug(logTag, "TrainingPlanQuery Response data: " + str);

                Gson gson = new Gson();
                HttpConnectionBean<TrainingPlanQueryBean> httpConnectionBean = null;
                // Malformed JSON throws inside fromJson; the catch leaves the bean null so the
                // check below reports failure instead of propagating the exception.
                try {
                    httpConnectionBean = gson.fromJson(connection.getBodyString(), new TypeToken<HttpConnectionBean<TrainingPlanQueryBean>>() {
                    }.getType());
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.debug(logTag, "TrainingPlanQuery : parse error; e = " + e.toString());
                }

                if (httpConnectionBean == null || httpConnectionBean.getData() == null) {
                    if (callback != null) {
                        callback.onResult(false, null);
                    }
                } else {
                    if (callback != null) {
                        // Success passes getPlans() straight through, so a data object without a
                        // plans field yields true with a null list.
                        callback.onResult(true, httpConnectionBean.getData().getPlans());
                    }
                }
            }

            @Override
            public void onFailed(HttpConnection connection, ErrorInfo errorInfo) {
                Logger.debug(logTag, "TrainingPlanQuery failed: " + errorInfo);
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
            // All values are fixed except language, which is read from the current app context
            // each time a connection is created. A JSONException is only printed, so the possibly
            // partial object is still sent.
            postData.put("media_version", "mp4_01");
            postData.put("language", CommonUtils.getLanguageCode(AppContextHolder.getInstance().getContext()));
            postData.put("bundle_id", "com.telvavo.workoutwoman.weightloss");
            Logger.debug(logTag, "request data: " + postData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return postData;
    }
}
