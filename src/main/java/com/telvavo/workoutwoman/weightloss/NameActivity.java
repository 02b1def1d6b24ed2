/*
 * Lets the user edit the stored user name and shows how many of 70 characters remain. The field is
 * prefilled from storage, and the counter is recomputed after every edit. The done button stores a
 * non-empty name and hands it back to the caller in the extra user_name with RESULT_OK.
 */
package com.telvavo.workoutwoman.weightloss;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.telvavo.workoutwoman.weightloss.support.AppPrefs;

public class NameActivity extends BaseActivity {
    private EditText nameEdit;
    private TextView remainCountText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_name);
        nameEdit = (EditText) findViewById(R.id.name_name_et);
        remainCountText = (TextView) findViewById(R.id.name_remain_count);
        findViewById(R.id.tool_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.name_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveName();
            }
        });

        String userName = AppPrefs.getUserName();
        if (!TextUtils.isEmpty(userName)) {
            nameEdit.setText(userName);
            nameEdit.setSelection(userName.length());
            // Set here only when a name is already stored. For an empty name, the counter shows
            // whatever the layout holds until the first edit. Example: a 12-character name gives
            // 70 - 12 = 58.
            int textRemainCount = 70 - userName.length();
            remainCountText.setText(String.format(getString(R.string.name_remain_text_count), textRemainCount));
        }

        nameEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Only clears focus and hides the keyboard. Saving still needs the done
                    // button.
                    setInputFocused(false);
                }
                // Returning false lets the default handling of the action run too.
                return false;
            }
        });

        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override public void afterTextChanged(Editable editable) {
                // This code does not cap the text, so 72 characters would show 70 - 72 = -2.
                int textRemainCount = 70 - editable.length();
                remainCountText.setText(String.format(getString(R.string.name_remain_text_count), textRemainCount));
            }
        });
    }

    private void saveName() {
        String userName = nameEdit.getText().toString();
        // An empty field does nothing: the activity stays open and no result is set.
        // TextUtils.isEmpty checks only length, so a name of spaces is accepted.
        if (!TextUtils.isEmpty(userName)) {
            AppPrefs.setUserName(userName);
            Intent intent = new Intent();
            intent.putExtra("user_name", userName);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void setInputFocused(boolean hasFocus) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (hasFocus) {
            nameEdit.setFocusable(true);
            nameEdit.setFocusableInTouchMode(true);
            // Focusable flags are set first, so the focus request and forced keyboard can take
            // effect.
            nameEdit.requestFocus();
            imm.showSoftInput(nameEdit, InputMethodManager.SHOW_FORCED);
        } else {
            nameEdit.clearFocus();
            // The keyboard is hidden through the field's window token.
            imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
        }
    }
}
