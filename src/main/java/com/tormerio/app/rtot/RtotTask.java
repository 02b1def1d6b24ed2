/*
 * Holds one received task: its name, test id, content id and whole content object. RtotManager
 * builds it from a fetch response and reads it back when it reports events or returns content.
 */
package com.tormerio.app.rtot;

import org.json.JSONObject;

class RtotTask {
    private final String taskName;
    private final String testId;
    private final String contentId;
    /**
     * The content object as received; its content_id value is also held separately in contentId.
     */
    private final JSONObject contentJSON;

    RtotTask(String taskName, String testId, String contentId, JSONObject contentJSON) {
        this.taskName = taskName;
        this.testId = testId;
        this.contentId = contentId;
        this.contentJSON = contentJSON;
    }

    String getTaskName() {
        return taskName;
    }

    String getTestId() {
        return testId;
    }

    String getContentId() {
        return contentId;
    }

    JSONObject getContentJSON() {
        return contentJSON;
    }

    @Override
    public String toString() {
        return "taskName=" + taskName + " testId=" + testId + " contentId=" + contentId + " contentJSON=" + contentJSON;
    }
}
