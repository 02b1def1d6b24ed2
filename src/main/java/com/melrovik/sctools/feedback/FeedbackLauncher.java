/*
 * Packs a FeedbackStyle, URL and RequestData into the extras SCFeedbackActivity reads, under the
 * same three keys, and starts it. No argument is checked here; a null style, empty URL or null
 * data makes the activity close at once.
 */
package com.melrovik.sctools.feedback;

import android.app.Activity;
import android.content.Intent;

import com.melrovik.sctools.request.FeedbackSubmitter;

public class FeedbackLauncher {


    public static void start(Activity activity, FeedbackStyle style,
                             String connectionUrl, FeedbackSubmitter.RequestData requestData) {
        Intent launchIntent = new Intent(activity, SCFeedbackActivity.class);
        launchIntent.putExtra("feedback_style", style);
        launchIntent.putExtra("connection_url", connectionUrl);
        launchIntent.putExtra("feedback_request_data", requestData);
        activity.startActivity(launchIntent);
    }

    /**
     * requestCode comes back with RESULT_OK only after Send; the back button gives the default
     * canceled result.
     */
    public static void startForResult(Activity activity, FeedbackStyle style, String connectionUrl,
                                      FeedbackSubmitter.RequestData requestData, int requestCode) {
        Intent launchIntent = new Intent(activity, SCFeedbackActivity.class);
        launchIntent.putExtra("feedback_style", style);
        launchIntent.putExtra("connection_url", connectionUrl);
        launchIntent.putExtra("feedback_request_data", requestData);
        activity.startActivityForResult(launchIntent, requestCode);
    }

}
