package com.telvavo.workoutwoman.weightloss.connection;

import android.text.TextUtils;

import com.telvavo.workoutwoman.weightloss.connection.bean.HttpConnectionBean;
import com.telvavo.workoutwoman.weightloss.food.bean.RecipeData;
import com.telvavo.workoutwoman.weightloss.food.cache.ResultCallback;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import net.vallara.land.context.AppContextHolder;
import net.vallara.land.http.ApiConnection;
import net.vallara.land.http.HttpConnection;
import net.vallara.land.http.HttpRequest;
import net.vallara.land.utils.ErrorInfo;
import net.vallara.land.utils.Logger;

/**
 * 网络请求食物配方
 */

public class RecipeQueryRequest extends BaseRequest {
    private static final String TAG = RecipeQueryRequest.class.getSimpleName();

    private ResultCallback<RecipeData> callback;

    static String getTag() {
        return TAG;
    }

    public RecipeQueryRequest(ResultCallback<RecipeData> callback) {
        super();
        this.callback = callback;
    }

    @Override
    protected ApiConnection createConnection() {
        // No domain configured: no connection is built and the callback is never called.
        if (TextUtils.isEmpty(domain))
            return null;

        final String url = domain + "/api/recipe/get";
        Logger.d(RecipeQueryRequest.TAG, "RecipeQuery url = " + url);

        ApiConnection connection = new ApiConnection(url, HttpRequest.Method.POST, buildRequestBody());
        connection.setListener(new HttpConnection.ConnectionListener() {
            @Override
            public void onFinished(HttpConnection downloadTask) {
                Logger.d(getTag(), "RecipeQuery Finished");
                // A missing task or empty body is reported as failure with null data.
                if (downloadTask == null || TextUtils.isEmpty(downloadTask.getBodyString())) {
                    Logger.w(getTag(), "RecipeQuery response does not contain a body");
                    if (callback != null) {
                        callback.onResult(false, null);
                    }
                    return;
                }

                String responseString = downloadTask.getBodyString();
                Logger.d(getTag(), "RecipeQuery Response data: " + responseString);

                HttpConnectionBean<RecipeData> result = null;
                Gson gson = new Gson();
                try {
                    // A Gson parse error is caught and treated the same as an envelope with no
                    // data.
                    result = gson.fromJson(downloadTask.getBodyString(), new TypeToken<HttpConnectionBean<RecipeData>>() {
                    }.getType());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The callback gets true only when the envelope parsed and its data is non-null.
                if (result == null || result.getData() == null) {
                    if (callback != null) {
                        callback.onResult(false, null);
                    }
                } else {
                    if (callback != null) {
                        // The parsed RecipeData object is passed straight through.
                        callback.onResult(true, result.getData());
                    }
                }
            }

            @Override
            public void onFailed(HttpConnection downloadTask, ErrorInfo errorInfo) {
                Logger.d(getTag(), "RecipeQuery failed: " + errorInfo);
                if (callback != null) {
                    callback.onResult(false, null);
                }
            }
        });

        return connection;
    }

    private JSONObject buildRequestBody() {
        // Date uses the device's current time as yyyy-MM-dd, for example "2020-03-05".
        JSONObject params = new JSONObject();
        try {
            params.put("muid", CommonUtils.getDeviceUuid());
            // lang comes from CommonUtils.getLanguageCode for the app context.
            params.put("lang", CommonUtils.getLanguageCode(AppContextHolder.getInstance().getContext()));
            params.put("date", CommonUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd"));
            Logger.d(TAG, "request data: " + params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }
}
