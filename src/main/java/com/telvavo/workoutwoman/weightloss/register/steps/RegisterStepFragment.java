/*
 * Base class for the registration steps: it takes the host activity as its KeyboardEventListener
 * callback and keeps a visible flag read through isShown. Resume, pause and hide changes raise or
 * clear it via markShown and markHidden, which subclasses extend to open and close the keyboard.
 */
package com.telvavo.workoutwoman.weightloss.register.steps;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.telvavo.workoutwoman.weightloss.register.helper.KeyboardEventListener;
import com.telvavo.workoutwoman.weightloss.register.helper.KeyboardHeightWatcher;

public class RegisterStepFragment extends Fragment {
    public KeyboardEventListener callback;
    private boolean visible = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement KeyboardEventListener fails at once with a
        // RuntimeException, so callback is set whenever the step is attached.
        if (context instanceof KeyboardEventListener) {
            callback = (KeyboardEventListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RegisterProcessCallback");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
        KeyboardHeightWatcher.detach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected void markShown() {
        visible = true;
    }

    protected void markHidden() {
        visible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isAdded() && !isHidden()) {
            markShown();
        }
    }

    @Override
    public void onPause() {
        // This is the framework's Fragment.isVisible (added, not hidden, view attached and
        // visible), not the visible flag, so a step without a visible view skips markHidden.
        if (isVisible()) {
            markHidden();
        }
        super.onPause();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            markShown();
        } else {
            markHidden();
        }
    }

    public boolean isShown() {
        return visible;
    }
}
