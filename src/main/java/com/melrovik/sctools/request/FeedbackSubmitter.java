/*
 * Sends one feedback record as a POST with a JSON body and only logs the outcome. Callers build a
 * RequestData through its Builder and pass it with a URL to submit, which checks both, creates an
 * instance and runs the inherited execute. execute then calls createConnection, which builds the
 * body and attaches the response callback. The server's answer never reaches the caller: a meta
 * code of 200 is only logged as success.
 */
package com.melrovik.sctools.request;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackSubmitter extends ConnectionTask {

    private static final String logTag = "c";

    static String getLogTag() {
        return logTag;
    }

    private String url;
    private RequestData requestData;

    /**
     * Private, so instances come only from submit, after the URL and data have passed its checks.
     */
    private FeedbackSubmitter(String url, RequestData requestData) {
        this.url = url;
        this.requestData = requestData;
    }

    @Override
    protected net.vallara.land.http.ApiConnection createConnection() {
        // A null return makes execute skip the request; submit already rejects an empty URL before
        // getting here.
        if (TextUtils.isEmpty(url)) return null;
        // The body is built here, once, so it captures requestData as it is at execute time; a
        // later setContent does not change what is sent.
        net.vallara.land.http.ApiConnection connection = new net.vallara.land.http.ApiConnection(url,
                net.vallara.land.http.HttpRequest.Method.POST, buildRequestBody());
        connection.setListener(new net.vallara.land.http.HttpConnection.ConnectionListener() {
            @Override
            public void onFinished(net.vallara.land.http.HttpConnection response) {
                net.vallara.land.utils.Logger.debug(getLogTag(), "submit feedback finished.");
                JSONObject data = response.getBodyJson();
                // A null result from f() ends handling after one log line; nothing is raised.
                if (data == null) {
                    net.vallara.land.utils.Logger.error(getLogTag(),
                            "submit feedback failed, connection response does not contain a body");
                    return;
                }
                net.vallara.land.utils.Logger.debug(getLogTag(), "response data: " + data.toString());
                // A body without meta yields 0 and is logged as a failure with empty message and
                // type; e.g. {"meta":{"code":200}} takes the success branch, while {"data":1} logs
                // error code 0.
                int errorCode = ResponseMeta.getCode(data);
                if (errorCode != 200) {
                    net.vallara.land.utils.Logger.error(getLogTag(),
                            "submit feedback failed, "
                                    + "error code: " + errorCode
                                    + " message: " + ResponseMeta.getErrorMessage(data)
                                    + " type: " + ResponseMeta.getErrorType(data));
                } else {
                    net.vallara.land.utils.Logger.debug(getLogTag(), "submit feedback succeed.");
                }
            }

            @Override
            public void onFailed(net.vallara.land.http.HttpConnection response, net.vallara.land.utils.ErrorInfo errorInfo) {
                net.vallara.land.utils.Logger.debug(getLogTag(), "submit feedback failed: " + errorInfo);
            }
        });
        return connection;
    }

    /**
     * Copies each RequestData field under its JSON key; custom_field is parsed back from the
     * stored JSON text, so it is sent as a nested object rather than a string.
     */
    private JSONObject buildRequestBody() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("muid", requestData.muid);
            jsonObject.put("bundle_id", requestData.bundleId);
            jsonObject.put("version_code", requestData.versionCode);
            jsonObject.put("locale", requestData.locale);
            jsonObject.put("install_timestamp", requestData.installTimestamp);
            jsonObject.put("is_paid", requestData.paid);
            jsonObject.put("content", requestData.content);
            jsonObject.put("custom_field", new JSONObject(requestData.customFields));
            net.vallara.land.utils.Logger.debug(logTag, "request data: " + jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * 执行反馈提交
     *
     * @return 请求是否已发起
     */
    public static boolean submit(String url, RequestData requestData) {
        if (TextUtils.isEmpty(url)) {
            net.vallara.land.utils.Logger.debug(logTag, "connection url is empty");
            return false;
        }
        if (requestData == null || !requestData.isValid()) {
            net.vallara.land.utils.Logger.debug(logTag, "feedback request data is invalid");
            return false;
        }
        new FeedbackSubmitter(url, requestData).execute();
        return true;
    }

    /**
     * Serializable so it can travel in an Intent extra; custom fields are kept as their JSON text
     * because JSONObject itself is not Serializable.
     */
    public static class RequestData implements Serializable {
        private final String muid;
        private final String bundleId;
        private final int versionCode;
        private final String locale;
        private final long installTimestamp;
        private final boolean paid;
        private final String customFields;
        /**
         * The only mutable field: the feedback activity writes the text box into it just before
         * submitting.
         */
        private String content;

        private RequestData(Builder builder) {
            this.muid = builder.muid;
            this.bundleId = builder.bundleId;
            this.versionCode = builder.versionCode;
            this.locale = builder.locale;
            this.installTimestamp = builder.installTimestamp;
            this.paid = builder.paid;
            // Takes a text snapshot, so values put on the Builder after build are not seen.
            this.customFields = builder.customFields.toString();
            this.content = builder.content;
        }

        public void setContent(String content) {
            this.content = content;
        }


        /**
         * paid and customFields are not checked. Builder defaults matter: an unset versionCode of
         * 0 fails, while an unset installTimestamp of 0 passes.
         */
        public boolean isValid() {
            return !TextUtils.isEmpty(muid)
                    && !TextUtils.isEmpty(bundleId)
                    && versionCode > 0
                    && !TextUtils.isEmpty(locale)
                    && installTimestamp >= 0
                    && !TextUtils.isEmpty(content);
        }

        /**
         * Unset fields keep Java defaults (null, 0, false); build does no validation, which is
         * left to isValid at submit time.
         */
        public static class Builder {
            private String muid;
            private String bundleId;
            private String locale;
            private int versionCode;
            private long installTimestamp;
            private boolean paid;
            private JSONObject customFields = new JSONObject();
            private String content;

            public Builder setMuid(String muid) {
                this.muid = muid;
                return this;
            }

            public Builder setBundleId(String bundleId) {
                this.bundleId = bundleId;
                return this;
            }

            public Builder setLocale(String locale) {
                this.locale = locale;
                return this;
            }

            public Builder setVersionCode(int versionCode) {
                this.versionCode = versionCode;
                return this;
            }

            public Builder setInstallTimestamp(long installTimestamp) {
                this.installTimestamp = installTimestamp;
                return this;
            }

            public Builder setPaid(boolean paid) {
                this.paid = paid;
                return this;
            }

            /**
             * A failed put is logged and skipped so the chain never breaks; a repeated key
             * overwrites the earlier value.
             */
            public Builder putCustomInt(String key, int value) {
                try {
                    customFields.put(key, value);
                } catch (JSONException e) {
                    net.vallara.land.utils.Logger.debug(getLogTag(),
                            "add custom int value error.(" + key + " : " + value + ")");
                }
                return this;
            }

            /**
             * Same handling as putCustomInt; the value ends up in custom_field as a JSON string,
             * not a number.
             */
            public Builder putCustomString(String key, String value) {
                try {
                    customFields.put(key, value);
                } catch (JSONException e) {
                    net.vallara.land.utils.Logger.debug(getLogTag(),
                            "add custom string value error.(" + key + " : " + value + ")");
                }
                return this;
            }

            public RequestData build() {
                return new RequestData(this);
            }
        }
    }
}
