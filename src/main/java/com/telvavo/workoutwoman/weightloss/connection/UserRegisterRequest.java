package com.telvavo.workoutwoman.weightloss.connection;

import android.os.Build;
import android.text.TextUtils;

import com.telvavo.workoutwoman.weightloss.util.CommonUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import net.vallara.land.context.AppContextHolder;
import net.vallara.land.http.ApiConnection;
import net.vallara.land.http.HttpConnection;
import net.vallara.land.http.HttpRequest;
import net.vallara.land.utils.ErrorInfo;
import net.vallara.land.utils.Logger;

/**
 * 新用户注册，发送设备信息
 */

public class UserRegisterRequest extends BaseRequest {
    private static final String TAG = UserRegisterRequest.class.getSimpleName();

    public interface RegisterCallback {
        void onResult(boolean result);
    }

    private RegisterCallback callback;

    /**
     * Static accessor so the anonymous listener can log with this class's tag.
     */
    static String getTag() {
        return TAG;
    }

    public UserRegisterRequest(RegisterCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    protected ApiConnection createConnection() {
        // No domain configured: no connection is built and the callback is never called.
        if (TextUtils.isEmpty(domain))
            return null;

        final String url = domain + "/api/user/register";
        Logger.e(UserRegisterRequest.TAG, "url......" + url);

        ApiConnection connection = new ApiConnection(url, HttpRequest.Method.POST, buildRequestBody());
        connection.setListener(new HttpConnection.ConnectionListener() {
            @Override
            public void onFinished(HttpConnection downloadTask) {
                Logger.d(getTag(), "new user register finished.");

                // Unlike the query requests, callback is not null-checked here, so callers must
                // pass one.
                JSONObject response = downloadTask.getBodyJson();
                if (response == null) {
                    Logger.w(getTag(), "new user register failed, connection response does " +
                            "not contain a body");
                    callback.onResult(false);
                    return;
                }

                Logger.d(getTag(), "response data: " + response.toString());

                int code = ResponseMeta.getCode(response);
                // Success needs meta.code exactly 200; a missing meta gives 0 and counts as a
                // failure.
                if (code != 200) {
                    Logger.w(getTag(), "new user register failed, error code: " + code + " message: " + ResponseMeta.getErrorMessage(response) +
                            " type: " + ResponseMeta.getErrorType(response));
                    callback.onResult(false);
                    return;
                }

                Logger.d(getTag(), "new user register succeed.");
                callback.onResult(true);
            }

            @Override
            public void onFailed(HttpConnection downloadTask, ErrorInfo errorInfo) {
                Logger.d(getTag(), "new user register failed: " + errorInfo);
                callback.onResult(false);
            }
        });

        return connection;
    }

    private JSONObject buildRequestBody() {
        JSONObject params = new JSONObject();
        try {
            // muid is the device UUID from CommonUtils, sent with every registration.
            params.put("muid", CommonUtils.getDeviceUuid());
            params.put("device_type", "android");
            // device_id takes whatever CommonUtils.getEmptyString returns for this context.
            String androidId = CommonUtils.getEmptyString(AppContextHolder.getInstance().getContext());
            params.put("device_id", androidId);
            params.put("device_os_version", android.os.Build.VERSION.RELEASE);
            params.put("app_package_name", AppContextHolder.getInstance().getContext().getPackageName());
            // app_version is a fixed integer 38, not read from the package.
            params.put("app_version", 38);
            String brand = Build.BRAND;
            if (!TextUtils.isEmpty(brand)) {
                params.put("phone_brand", brand);
            }
            // Sent as height*width, for example "1920*1080" for a 1080 by 1920 portrait screen.
            params.put("screen_resolution", CommonUtils.getScreenHeight(AppContextHolder.getInstance().getContext()) +
                    "*" + CommonUtils.getScreenWidth(AppContextHolder.getInstance().getContext()));
            // "en" stays when the locale or its language is missing or empty; otherwise the
            // lower-cased language replaces it.
            params.put("language", "en");
            Locale locale = CommonUtils.getLocale(AppContextHolder.getInstance().getContext());
            if (locale != null) {
                String language = locale.getLanguage();
                if (!TextUtils.isEmpty(language)) {
                    params.put("language", language.toLowerCase());
                }
                String country = locale.getCountry();
                // country is left out entirely when the locale has no country.
                if (!TextUtils.isEmpty(country)) {
                    params.put("country", country.toLowerCase());
                }
            }
            params.put("timezone", CommonUtils.getTimeZoneOffsetHours());
            Logger.d(TAG, "request data: " + params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }
}
