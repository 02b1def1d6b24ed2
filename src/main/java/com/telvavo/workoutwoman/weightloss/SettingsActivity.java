/*
 * Settings screen that wires each row to an action in onClick. The actions are the unit picker,
 * calendar, reminders, rating, feedback form, email contact, and two web pages that share one web
 * activity. Most rows log an analytics event before acting. Every onResume re-reads the reminder
 * list and the imperial preference, so changes made on other screens or in the unit dialog show up
 * when the user returns.
 */
package com.telvavo.workoutwoman.weightloss;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.TextView;

import com.telvavo.workoutwoman.weightloss.support.AppPrefs;
import com.telvavo.workoutwoman.weightloss.common.UnitConverter;
import com.telvavo.workoutwoman.weightloss.calendar.CalendarActivity;
import com.telvavo.workoutwoman.weightloss.reminder.ReminderActivity;
import com.telvavo.workoutwoman.weightloss.reminder.ReminderScheduler;
import com.telvavo.workoutwoman.weightloss.util.ActivityLauncher;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.telvavo.workoutwoman.weightloss.view.RatingDialog;
import com.telvavo.workoutwoman.weightloss.view.StringPickerDialog;
import com.tormerio.app.analytics.AnalyticsFacade;
import com.melrovik.sctools.feedback.FeedbackLauncher;
import com.melrovik.sctools.feedback.FeedbackStyle;
import com.melrovik.sctools.request.FeedbackSubmitter;

import net.vallara.uniform.appinfo.AppVersionUtils;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Shows the weight and height unit names, or the picked unit name right after the dialog
     * closes.
     */
    private TextView unitText;
    /**
     * Red dot on the reminder row, visible only while no reminder exists.
     */
    private AppCompatImageView reminderRedPoint;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes here rather than in onCreate so that reminders added in ReminderActivity
        // update the dot when the user comes back.
        refreshSettings();
    }

    private void initViews() {
        unitText = (TextView) findViewById(R.id.settings_unit_text);
        reminderRedPoint = (AppCompatImageView) findViewById(R.id.remind_red_point);
        ((TextView) findViewById(R.id.tv_current_version))
                .setText(getString(R.string.settings_current_version_v, AppVersionUtils.getVersionName(this)));

        findViewById(R.id.tool_bar_back).setOnClickListener(this);
        findViewById(R.id.layout_calender).setOnClickListener(this);
        findViewById(R.id.layout_reminder).setOnClickListener(this);
        findViewById(R.id.layout_imperial).setOnClickListener(this);
        findViewById(R.id.layout_rating).setOnClickListener(this);
        findViewById(R.id.layout_feedback).setOnClickListener(this);
        findViewById(R.id.layout_private_policy).setOnClickListener(this);
        findViewById(R.id.layout_terms).setOnClickListener(this);
        findViewById(R.id.layout_contact).setOnClickListener(this);
    }

    private void refreshSettings() {
        // The red dot is shown only while no reminder has been set
        if (ReminderScheduler.getAllReminders().size() > 0) {
            reminderRedPoint.setVisibility(View.INVISIBLE);
        } else {
            reminderRedPoint.setVisibility(View.VISIBLE);
        }

        // Both unit names come from the same imperial flag. For example, when isImperial is true,
        // both weight and height use their imperial names in the settings_all_unit format.
        String measurement = getString(R.string.settings_all_unit,
                UnitConverter.Weight.unitName(AppPrefs.isImperial()),
                UnitConverter.Height.unitName(AppPrefs.isImperial()));
        unitText.setText(measurement);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the row's view id, and ids not listed do nothing. The reminder row is the
        // only action that logs no analytics event.
        switch (v.getId()) {
            case R.id.tool_bar_back:
                finish();
                break;
            case R.id.layout_imperial:
                AnalyticsFacade.logEvent("Settings_Unit");
                this.showUnitDialog();
                break;
            case R.id.layout_calender:
                AnalyticsFacade.logEvent("Settings_Calender");
                this.openCalendar();
                break;
            case R.id.layout_reminder:
                this.openReminder();
                break;
            case R.id.layout_contact:
                AnalyticsFacade.logEvent("Settings_Contact");
                sendEmail();
                break;
            case R.id.layout_rating:
                AnalyticsFacade.logEvent("Settings_Rate");
                this.rateApp();
                break;
            case R.id.layout_feedback:
                AnalyticsFacade.logEvent("Settings_Feedback");
                this.sendFeedback();
                break;
            case R.id.layout_private_policy:
                AnalyticsFacade.logEvent("Settings_Policy");
                // CustomWebActivity picks the page from the web_type extra. Type 1 is used for the
                // privacy policy and type 2 for the terms.
                this.openWebPage(1);
                break;
            case R.id.layout_terms:
                AnalyticsFacade.logEvent("Settings_Terms");
                this.openWebPage(2);
                break;
        }
    }

    private void openCalendar() {
        ActivityLauncher.startActivitySafely(SettingsActivity.this, new Intent(SettingsActivity.this, CalendarActivity.class));
    }

    private void openReminder() {
        ActivityLauncher.startActivitySafely(SettingsActivity.this, new Intent(SettingsActivity.this, ReminderActivity.class));
    }

    private void showUnitDialog() {
        // Index order matters: the listener treats index 0 as imperial and anything else as
        // metric.
        final String[] unitNames = new String[]{
                getString(R.string.settings_imperial),
                getString(R.string.settings_metric)
        };
        StringPickerDialog unitDialog = new StringPickerDialog(this, new StringPickerDialog.NumberPickedListener() {
            @Override
            public void onNumberPicked(int index) {
                // Shows just the picked name until the next onResume rebuilds the full
                // weight/height text.
                unitText.setText(unitNames[index]);
                AppPrefs.setImperial(index == 0);
            }
        }, unitNames);
        unitDialog.show();
        // Preselects the row that matches the saved preference: imperial maps to 0 and metric to
        // 1.
        if (AppPrefs.isImperial()) {
            unitDialog.setPickerValue(0);
        } else {
            unitDialog.setPickerValue(1);
        }
        unitDialog.setTitle(getString(R.string.settings_metric_imperial));
    }

    private void rateApp() {
        RatingDialog.showRating(this, false, "settings");
    }

    private void sendFeedback() {
        // Request metadata for the feedback endpoint. It carries the device UUID, the fixed
        // package id, version code 38, the country part of the current locale, and a custom
        // "position" tag marking the Settings screen as the source.
        final FeedbackSubmitter.RequestData requestData = new FeedbackSubmitter.RequestData.Builder()
                .setMuid(CommonUtils.getDeviceUuid())
                .setBundleId("com.telvavo.workoutwoman.weightloss")
                .setVersionCode(38)
                .setLocale(CommonUtils.getLocale(this).getCountry())
                .setPaid(com.telvavo.workoutwoman.weightloss.purchase.AdPolicy.hasPurchasedProduct())
                .setPaid(false)
                .putCustomString("position", "Settings")
                .build();

        // Recipient name handed to FeedbackStyle. The strings set next customize the toast, title,
        // hint and send button.
        final String toName = "Me";
        FeedbackStyle feedbackStyle = new FeedbackStyle(toName);
        feedbackStyle.setToastText(getString(R.string.rating_thanks_for_your_feedback));
        feedbackStyle.setTitleText(getString(R.string.feedback));
        feedbackStyle.setEditHint(getString(R.string.feedback_hint));
        feedbackStyle.setSendText(getString(R.string.feedback_send));
        // The endpoint is the domain from getNetworkDomainInfo with "/api/feedback" appended.
        FeedbackLauncher.start(this, feedbackStyle, CommonUtils.getNetworkDomainInfo() + "/api/feedback",
                requestData);
    }

    private void openWebPage(int webType) {
        Intent intent = new Intent(this, CustomWebActivity.class);
        // The "web_type" key must match the one CustomWebActivity reads.
        intent.putExtra("web_type", webType);
        ActivityLauncher.startActivitySafely(SettingsActivity.this, intent);
    }

    private void sendEmail() {
        String email = getString(R.string.settings_email_address);
        // A mailto URI with ACTION_SENDTO targets email apps, with the address taken from a string
        // resource.
        Uri uri = Uri.parse("mailto:" + email);
        ActivityLauncher.startActivitySafely(this, new Intent(Intent.ACTION_SENDTO, uri));
    }
}
