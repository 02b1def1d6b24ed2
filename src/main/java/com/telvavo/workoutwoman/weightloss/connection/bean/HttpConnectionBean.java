/*
 * Generic reply envelope that Gson fills by reflection: a meta block with a numeric code and error
 * text, plus a data payload whose type T is fixed at the call site through a TypeToken.
 */
package com.telvavo.workoutwoman.weightloss.connection.bean;

import com.google.gson.annotations.SerializedName;

public class HttpConnectionBean<T> {

    private MetaBean meta;
    private T data;

    public MetaBean getMeta() {
        return meta;
    }

    public T getData() {
        return data;
    }

    public static class MetaBean {
        private int code;

        @SerializedName("error_message")
        private String errorMessage;

        @SerializedName("error_type")
        private String errorType;

        public int getCode() {
            return code;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public String getErrorType() {
            return errorType;
        }
    }
}
