/*
 * Sends the device's profile (device id, OS release, notification token, locale, time zone, gender
 * and food preference) to the user update endpoint and reports plain success or failure.
 * createConnection takes the body once through buildRequestBody, so it reflects settings at that
 * moment. The listener then reads the reply as a JSON object and treats only a meta code of 200 as
 * success. The callback is optional; with the no-argument constructor, outcomes are only logged.
 */
package com.telvavo.workoutwoman.weightloss.connection;

import android.os.Build;
import android.text.TextUtils;

import com.telvavo.workoutwoman.weightloss.support.AppPrefs;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.google.firebase.iid.FirebaseInstanceId;
import net.vallara.land.context.AppContextHolder;
import net.vallara.land.http.HttpConnection;
import net.vallara.land.connection.JsonHttpConnection;
import net.vallara.land.http.HttpRequest;
import net.vallara.land.utils.ErrorInfo;
import net.vallara.land.utils.Logger;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class UserUpdateTask extends BaseRequest {

    private static final String logTag = "h";

    /**
     * Null when built with the no-argument constructor; each outcome checks for null before
     * calling it.
     */
    private UserUpdateCallback callback;

    public UserUpdateTask(UserUpdateCallback callback) {
        this.callback = callback;
    }

    public UserUpdateTask() {
    }

    @Override
    protected JsonHttpConnection createConnection() {
        // Returns null without a domain, so no request is made and no callback fires.
        if (TextUtils.isEmpty(domain)) {
            return null;
        }
        final String url = domain + "/api/user/update";
        JsonHttpConnection request = new JsonHttpConnection(url, HttpRequest.Method.POST, buildRequestBody());

        request.setListener(new HttpConnection.ConnectionListener() {
            @Override
            public void onFinished(HttpConnection connection) {
                Logger.debug(logTag, "user update finished.");

                // Unlike the query tasks, the body is read as parsed JSON, so an empty or non-JSON
                // body comes back null and is reported as failure.
                JSONObject jsonObject = connection.getBodyJson();
                if (null == jsonObject) {
                    Logger.warn(logTag, "user update failed, connection response does not contain a body");
                    if (null != callback) {
                        callback.onResult(false);
                    }
                } else {
                    Logger.debug(logTag, "response data: " + jsonObject.toString());
                    // Any code other than 200 is a failure, including whatever ResponseMeta
                    // returns when meta is missing; message and type are only logged.
                    int code = ResponseMeta.getCode(jsonObject);
                    if (200 != code) {
                        String errorMessage = ResponseMeta.getErrorMessage(jsonObject);
                        String errorType = ResponseMeta.getErrorType(jsonObject);
                        Logger.warn(logTag, "user update failed, error code: " + code +
                                " message: " + errorMessage + " type: " + errorType);
                        if (null != callback) {
                            callback.onResult(false);
                        }
                    } else {
                        Logger.debug(logTag, "user update succeed.");
                        if (null != callback) {
                            callback.onResult(true);
                        }
                    }
                }
            }

            @Override
            public void onFailed(HttpConnection connection, ErrorInfo errorInfo) {
                Logger.debug(logTag, "user update failed: " + errorInfo);
                if (null != callback) {
                    callback.onResult(false);
                }
            }
        });

        return request;
    }

    private JSONObject buildRequestBody() {
        JSONObject postData = new JSONObject();
        try {
            postData.put("muid", CommonUtils.getDeviceUuid());
            postData.put("device_os_version", Build.VERSION.RELEASE);
            postData.put("app_version", 38);
            postData.put("notify_setting", 1);
            String notifyToken = FirebaseInstanceId.getInstance().getToken();
            // The key is left out when no token is available, rather than sent empty.
            if (!TextUtils.isEmpty(notifyToken)) {
                postData.put("notify_token", notifyToken);
            }
            // "en" is the fallback; JSONObject.put replaces it when the locale has a language. For
            // a pt_BR locale the body gets language "pt" and country "br". A locale without a
            // country sends no country key.
            postData.put("language", "en");
            // 然后尝试再读取一下 locale 信息
            final Locale locale = CommonUtils.getLocale(AppContextHolder.getInstance().getContext());
            if (locale != null) {
                final String language = locale.getLanguage();
                if (!TextUtils.isEmpty(language)) {
                    postData.put("language", language.toLowerCase());
                }

                final String country = locale.getCountry();
                if (!TextUtils.isEmpty(country)) {
                    postData.put("country", country.toLowerCase());
                }
            }
            postData.put("timezone", CommonUtils.getTimeZoneOffsetHours());

            // Maps the stored flag to 2 for female and 1 otherwise.
            int gender = AppPrefs.isFemale() ? 2 : 1;
            postData.put("gender", gender);
            postData.put("food_preference", AppPrefs.getFoodPreference());

            Logger.debug(logTag, "request data: " + postData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return postData;
    }

    /**
     * Receives true only for a reply whose meta code is 200, and false for every other outcome.
     */
    public interface UserUpdateCallback {
        void onResult(boolean result);
    }
}
