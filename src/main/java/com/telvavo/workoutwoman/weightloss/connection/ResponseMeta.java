/*
 * Reads the "meta" object of a server reply for its code, error type and error message. A missing
 * meta gives 0 or "", and missing fields inside it give the same through optInt and optString, so
 * callers can't tell an absent meta from one with code 0.
 */
package com.telvavo.workoutwoman.weightloss.connection;

import org.json.JSONObject;

/**
 * 解析请求结果的meta字段
 */

public class ResponseMeta {
    /**
     * response itself must be non-null; only the meta object may be missing.
     */
    public static int getCode(JSONObject response) {
        JSONObject meta = response.optJSONObject("meta");
        if (meta == null) {
            return 0;
        }
        return meta.optInt("code");
    }

    public static String getErrorType(JSONObject response) {
        JSONObject meta = response.optJSONObject("meta");
        if (meta == null) {
            return "";
        }
        return meta.optString("error_type");
    }

    public static String getErrorMessage(JSONObject response) {
        JSONObject meta = response.optJSONObject("meta");
        if (meta == null) {
            return "";
        }
        return meta.optString("error_message");
    }
}
