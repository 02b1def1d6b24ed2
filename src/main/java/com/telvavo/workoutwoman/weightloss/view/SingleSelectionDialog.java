/*
 * Presents a list of strings as radio buttons and reports the chosen index and its string to a
 * listener when OK is pressed. Buttons are built in onCreate with each button's view id equal to
 * its list index, so the checked-change callback can store that id directly as selectedIndex.
 * setSelectedIndex works before or after creation: before, the stored index is applied when the
 * buttons are built; after, the group is checked at once. show() returns without showing unless
 * the context is an Activity that is not finishing.
 */
package com.telvavo.workoutwoman.weightloss.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.telvavo.workoutwoman.weightloss.R;
import net.vallara.land.utils.Logger;

import java.util.List;

public class SingleSelectionDialog extends Dialog implements View.OnClickListener {
    private static final String TAG = "g";

    private Context context;

    private List<String> options;
    private int selectedIndex;

    private RadioGroup m_OptionsContainerRadioGroup;
    private SingleSelectionDialog.SelectionListener listener;

    public SingleSelectionDialog(Context context, List<String> options, SingleSelectionDialog.SelectionListener listener) {
        super(context, R.style.Theme_AppCompat_Light_Dialog);
        this.context = context;
        this.options = options;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_single_selection);
        findViewById(R.id.cancel_btn).setOnClickListener(this);
        findViewById(R.id.ok_btn).setOnClickListener(this);
        setupOptions();
    }

    private void setupOptions() {
        m_OptionsContainerRadioGroup = (RadioGroup)findViewById(R.id.radio_group);
        // Clears any earlier check in the inflated group before the option buttons are added.
        m_OptionsContainerRadioGroup.clearCheck();

        int paddingLeft;
        int paddingTop;


        int index = 0;
        while (index < options.size()) {
            RadioButton view = new RadioButton(( this.getContext()));
            // The id doubles as the list index; onCheckedChanged and the OK handler rely on this
            // mapping.
            view.setId(index);
            RadioGroup.LayoutParams viewLayoutParam = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.WRAP_CONTENT,RadioGroup.LayoutParams.WRAP_CONTENT);
            view.setButtonDrawable(R.drawable.radiobutton_selector);
            // Padding comes from dimension resources already converted to pixels; only the left
            // and vertical sides are set.
            paddingLeft = (int)( this.getContext().getResources().getDimension(R.dimen.single_selection_dialog_radiobutton_text_paddingleft));
            paddingTop =(int)( this.getContext().getResources().getDimension(R.dimen.single_selection_dialog_radiobutton_text_paddingtop));
            view.setPadding( paddingLeft, paddingTop, 0, paddingTop);
            view.setText(options.get(index));
            // getDimension returns pixels, so the size is applied as COMPLEX_UNIT_PX to avoid
            // scaling it twice.
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    this.getContext().getResources().getDimension(R.dimen.single_selection_dialog_radiobutton_textsize));
            view.setLayoutParams(viewLayoutParam);
            m_OptionsContainerRadioGroup.addView(view);


            index = index + 1;
        }

        // Registered before the check below, so the initial check also passes through this
        // callback and keeps selectedIndex in step with the group.
        m_OptionsContainerRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup arg0, int arg1) {
               selectedIndex = arg1;
            }
        });

        // Applies the index given to setSelectedIndex before creation, or 0 when none was given.
        m_OptionsContainerRadioGroup.check(selectedIndex);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_btn:
                cancel();
                break;
            case R.id.ok_btn:
                if (listener != null) {
                    // Passes both the index and options.get(selectedIndex), so the listener does
                    // not need its own copy of the list.
                    listener.onSelected(selectedIndex, options.get(selectedIndex));
                }
                cancel();
                break;
        }
    }

    /**
     * The field is always stored; the group is only updated once onCreate has built it.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;

        if (m_OptionsContainerRadioGroup != null) {
            m_OptionsContainerRadioGroup.check(index);
        }
    }

    public interface SelectionListener {
        void onSelected(int optionIndex, String option);
    }

    /**
     * Skips showing for a missing context, a non-Activity context or a finishing Activity, logging
     * the reason instead.
     */
    @Override
    public void show() {
        if (context == null) {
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

}
