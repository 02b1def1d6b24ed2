/*
 * Shows a styled screen with a text box and a send button, fed entirely by the Intent extras that
 * FeedbackLauncher writes. onCreate reads the style, URL and RequestData, finishes at once if any
 * is missing, and otherwise applies the style to every view in setupViews. Sending writes the
 * trimmed text into the shared RequestData, submits it when valid, shows the toast and finishes
 * with RESULT_OK.
 */
package com.melrovik.sctools.feedback;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melrovik.sctools.R;
import com.melrovik.sctools.request.FeedbackSubmitter;

public class SCFeedbackActivity extends com.tormerio.app.framework.activity.FrameworkActivity {


    private static final String logTag = "SCFeedbackActivity";

    private TextView sendView;
    private EditText feedbackEditText;
    private TextView titleView;
    private AppCompatImageView backButton;

    private FeedbackStyle style;
    private String connectionUrl;
    private FeedbackSubmitter.RequestData requestData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sc_feedback);

        // These keys must match FeedbackLauncher; a mismatch reads as null and closes the screen.
        style = (FeedbackStyle) getIntent().getSerializableExtra("feedback_style");
        connectionUrl = getIntent().getStringExtra("connection_url");
        requestData = (FeedbackSubmitter.RequestData) getIntent().getSerializableExtra("feedback_request_data");
        if (style == null || TextUtils.isEmpty(connectionUrl) || requestData == null) {
            finish();
            // Returning here keeps setupViews, which dereferences style throughout, from running
            // with a null style.
            return;
        }

        // The style's animation IDs default to 0, which Android treats as no animation.
        overridePendingTransition(style.getEnterAnimation(), style.getExitAnimation());
        com.tormerio.app.analytics.AnalyticsFacade.logEvent("Feedback_Show", "type", style.getType());

        setupViews();
    }

    @Override
    public void finish() {
        super.finish();
        // finish is also called from onCreate when the style extra is missing, so style may be
        // null here.
        if (style != null) {
            overridePendingTransition(style.getFinishEnterAnimation(), style.getFinishExitAnimation());
        }
    }

    private void setupViews() {
        findViewById(R.id.root_layout).setBackgroundResource(style.getRootBackground());

        final View dividerLine = findViewById(R.id.divider_line);
        dividerLine.setVisibility(style.isDividerVisible() ? View.VISIBLE : View.GONE);
        dividerLine.setBackgroundResource(style.getDividerColor());

        backButton = (AppCompatImageView) findViewById(R.id.tool_bar_back);
        backButton.setImageResource(style.getBackIcon());
        // The style holds dimension resource IDs, converted to pixels here; by default all four
        // sides use toolbar_padding.
        backButton.setPadding(
                getResources().getDimensionPixelSize(style.getToolbarPaddingLeft()),
                getResources().getDimensionPixelSize(style.getToolbarPaddingTop()),
                getResources().getDimensionPixelSize(style.getToolbarPaddingRight()),
                getResources().getDimensionPixelSize(style.getToolbarPaddingBottom()));
        // Zero means unset for the tint, appearances and title background, so those calls are
        // skipped and the layout's values stay.
        if (style.getBackIconTint() != 0) {
            backButton.setColorFilter(ContextCompat.getColor(this, style.getBackIconTint()));
        }

        titleView = (TextView) findViewById(R.id.title_text);
        if (style.getTitleAppearance() != 0) {
            // Applied before setTextColor so the style's explicit color wins over any color in the
            // appearance.
            titleView.setTextAppearance(this, style.getTitleAppearance());
        }
        if (style.getTitleBackground() != 0) {
            titleView.setBackgroundResource(style.getTitleBackground());
        }
        titleView.setTextColor(ContextCompat.getColor(this, style.getTitleColor()));
        titleView.setText(style.getTitleText());

        feedbackEditText = (EditText) findViewById(R.id.feed_back_edit_text);
        if (style.getEditAppearance() != 0) {
            feedbackEditText.setTextAppearance(this, style.getEditAppearance());
        }
        feedbackEditText.setBackgroundResource(style.getEditBackground());
        feedbackEditText.setHint(style.getEditHint());

        sendView = (TextView) findViewById(R.id.feed_back_seed_text);
        if (style.getSendAppearance() != 0) {
            sendView.setTextAppearance(this, style.getSendAppearance());
        }
        sendView.setTextColor(ContextCompat.getColor(this, style.getSendColor()));
        sendView.setBackgroundResource(style.getSendBackground());
        sendView.setText(style.getSendText());

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Send is enabled only while the trimmed text is non-empty, so whitespace alone keeps it
        // disabled.
        feedbackEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String str = s.toString().trim();
                if (str.length() > 0) {
                    sendView.setEnabled(true);
                } else {
                    sendView.setEnabled(false);
                }
            }
        });
        sendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The logEvent call with the style type comes first, so it runs even when
                // submitFeedback then skips the request.
                com.tormerio.app.analytics.AnalyticsFacade.logEvent("Feedback_Send", "type", style.getType());
                submitFeedback();
            }
        });
    }

    private void submitFeedback() {
        if (requestData != null) {
            // Mutates the RequestData read from the Intent; trimming matches the TextWatcher, so
            // text that enabled Send stays non-empty.
            requestData.setContent(feedbackEditText.getText().toString().trim());
        }
        // Submission also needs isValid, e.g. an empty muid skips it, yet the toast, RESULT_OK and
        // finish below still happen.
        if (!TextUtils.isEmpty(connectionUrl) && requestData != null && requestData.isValid()) {
            FeedbackSubmitter.submit(connectionUrl, requestData);
        }
        if (requestData != null) {
            Toast.makeText(SCFeedbackActivity.this, style.getToastText(), Toast.LENGTH_SHORT).show();
        }
        // Only this path sets RESULT_OK; closing with the back button leaves the default result.
        setResult(RESULT_OK);
        finish();
    }
}
