package com.telvavo.workoutwoman.weightloss.connection;

import android.text.TextUtils;

import com.telvavo.workoutwoman.weightloss.connection.bean.HttpConnectionBean;
import com.telvavo.workoutwoman.weightloss.connection.bean.RoutineQueryBean;
import com.telvavo.workoutwoman.weightloss.repository.Callback;
import com.telvavo.workoutwoman.weightloss.repository.bean.Routine;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import net.vallara.land.context.AppContextHolder;
import net.vallara.land.http.ApiConnection;
import net.vallara.land.http.HttpConnection;
import net.vallara.land.http.HttpRequest;
import net.vallara.land.utils.ErrorInfo;
import net.vallara.land.utils.Logger;

/**
 * 网络请求训练计划
 */

public class RoutineQueryRequest extends BaseRequest {
    private static final String TAG = RoutineQueryRequest.class.getSimpleName();

    private Callback<List<Routine>> callback;

    static String getTag() {
        return TAG;
    }

    public RoutineQueryRequest(Callback<List<Routine>> callback) {
        super();
        this.callback = callback;
    }

    @Override
    protected ApiConnection createConnection() {
        // No domain configured: no connection is built and the callback is never called.
        if (TextUtils.isEmpty(domain))
            return null;

        final String url = domain + "/api/routine/get";
        Logger.d(RoutineQueryRequest.TAG, "RoutineQuery url = " + url);

        ApiConnection connection = new ApiConnection(url, HttpRequest.Method.POST, buildRequestBody());
        connection.setListener(new HttpConnection.ConnectionListener() {
            @Override
            public void onFinished(HttpConnection downloadTask) {
                Logger.d(getTag(), "RoutineQuery Finished");
                // A missing task or empty body is reported as failure with null data.
                if (downloadTask == null || TextUtils.isEmpty(downloadTask.getBodyString())) {
                    Logger.w(getTag(), "RoutineQuery response does not contain a body");
                    if (callback != null) {
                        callback.onResult(false, null);
                    }
                    return;
                }

                String responseString = downloadTask.getBodyString();
                Logger.d(getTag(), "RoutineQuery Response data: " + responseString);

                HttpConnectionBean<RoutineQueryBean> result = null;
                Gson gson = new Gson();
                try {
                    // A Gson parse error is caught, logged and treated as failure.
                    result = gson.fromJson(downloadTask.getBodyString(), new TypeToken<HttpConnectionBean<RoutineQueryBean>>() {
                    }.getType());
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.d(getTag(), "RoutineQuery : parse error; e = " + e.toString());
                }
                // Failure is reported when the envelope or its data is missing; success only needs
                // a non-null data object.
                if (result == null || result.getData() == null) {
                    if (callback != null) {
                        callback.onResult(false, null);
                    }
                } else {
                    if (callback != null) {
                        // getRoutineList may itself be null and is still reported with true.
                        callback.onResult(true, (result.getData()).getRoutineList());
                    }
                }
            }

            @Override
            public void onFailed(HttpConnection downloadTask, ErrorInfo errorInfo) {
                Logger.d(getTag(), "RoutineQuery failed: " + errorInfo);
                if (callback != null) {
                    callback.onResult(false, null);
                }
            }
        });

        return connection;
    }

    private JSONObject buildRequestBody() {
        JSONObject params = new JSONObject();
        try {
            // Fixed values that the server receives; media_version picks the media format of the
            // routines.
            params.put("media_version", "mp4_01");
            params.put("language", CommonUtils.getLanguageCode(AppContextHolder.getInstance().getContext()));
            // bundle_id is a fixed literal, not read from the context package name.
            params.put("bundle_id", "com.telvavo.workoutwoman.weightloss");
            Logger.d(TAG, "request data: " + params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }
}
