/*
 * A modal that asks whether the user eats vegetarian food. Each choice stores a preference string
 * in AppPrefs and then dismisses the dialog. Dismissal notifies the listener first and then logs
 * the stored preference. show() does nothing unless the context is an Activity that is not
 * finishing.
 */
package com.telvavo.workoutwoman.weightloss.food;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.support.AppPrefs;
import com.tormerio.app.analytics.AnalyticsFacade;

import net.vallara.land.utils.Logger;

public class VegetarianDialog extends Dialog implements View.OnClickListener {
    private static final String TAG = "a";

    private Context context;
    private PreferenceListener listener;


    public VegetarianDialog(Context context, PreferenceListener listener) {
        super(context, R.style.FoodAlertStyle);
        this.context = context;
        // The show event is logged on construction, even if show() later declines to display the
        // dialog.
        AnalyticsFacade.logEvent("Food_Vegetable_Show");
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_food_dialog);

        findViewById(R.id.layout_non_preference).setOnClickListener(this);
        findViewById(R.id.layout_vegetarian).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_non_preference:
                chooseNonVegetarian();
                break;
            case R.id.layout_vegetarian:
                chooseVegetarian();
                break;
        }
    }

    @Override
    public void show() {
        // Dialog windows need a live Activity, so a null, non-Activity or finishing context only
        // logs a debug line and returns.
        if (null == context) {
            Logger.debug(TAG, "showAlert : context == null");
            return;
        }

        if (!(context instanceof Activity)) {
            Logger.debug(TAG, "showAlert : context is not instanceof Activity");
            return;
        }

        if (((Activity) context).isFinishing()) {
            Logger.debug(TAG, "showAlert : Activity is Finishing");
            return;
        }
        super.show();
    }

    @Override
    public void dismiss() {
        // Runs on every dismissal, including a cancel such as the back key, which goes through
        // dismiss. In that case no choice may have been stored.
        if (listener != null) {
            listener.onDismiss();
        }

        // Any stored value other than non_vegetarian, including none at all, is logged as
        // Vegetarian.
        if (TextUtils.equals(AppPrefs.getFoodPreference(), "non_vegetarian")) {
            AnalyticsFacade.logEvent("Food_Vegetable_Pass", "type", "No Preference");
        } else {
            AnalyticsFacade.logEvent("Food_Vegetable_Pass", "type", "Vegetarian");
        }
        super.dismiss();
    }

    private void chooseNonVegetarian() {
        // The preference is stored before dismiss, so the listener and the log line both see the
        // new value.
        AppPrefs.setFoodPreference("non_vegetarian");
        dismiss();
    }

    private void chooseVegetarian() {
        AppPrefs.setFoodPreference("vegetarian");
        dismiss();
    }

    /**
     * Callback the caller passes in to continue after the dialog closes, for example to load
     * recipes.
     */
    public interface PreferenceListener {
        void onDismiss();
    }
}
