/*
 * Reads code, error_type and error_message from the nested meta object of a response JSON. Without
 * meta the result is 0 or an empty string, and missing keys fall back to the optInt and optString
 * defaults.
 */
package com.melrovik.sctools.request;

import org.json.JSONObject;

// 响应数据解析工具类
class ResponseMeta {
    public static int getCode(JSONObject json) {
        JSONObject object = json.optJSONObject("meta");
        if (object == null) return 0;
        return object.optInt("code");
    }

    public static String getErrorType(JSONObject json) {
        JSONObject object = json.optJSONObject("meta");
        if (object == null) return "";
        return object.optString("error_type");
    }

    public static String getErrorMessage(JSONObject json) {
        JSONObject object = json.optJSONObject("meta");
        if (object == null) return "";
        return object.optString("error_message");
    }
}
