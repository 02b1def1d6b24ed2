/*
 * Pairs an integer error code with a message and formats both, together with any extras entries,
 * into a readable string.
 */
package net.vallara.land.utils;

import java.util.Map;

public class ErrorInfo {
    private int errorCode;
    private String errorMessage;
    private Map<String, Object> extras;

    public ErrorInfo(int code, String message) {
        this.errorCode = code;
        this.errorMessage = message;
    }

    public String getMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        // For example, code 404 with message "x" gives "ErrorCode:[404] ErrorMessage:[x]".
        StringBuilder builder = new StringBuilder(String.format("ErrorCode:[%s] ErrorMessage:[%s]", errorCode, errorMessage));
        if (extras != null && !extras.isEmpty()) {
            for (Map.Entry<String, Object> obj : extras.entrySet()) {
                // Each extras entry adds its own line in the form Key:[k]--->[v].
                builder.append("\nKey:[").append(obj.getKey()).append("]--->[").append(obj.getValue()).append("]");
            }
        }
        return builder.toString();
    }

}
