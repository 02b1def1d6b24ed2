/*
 * Base screen that, right after the framework activity's onCreate, lets content draw behind a
 * transparent status bar. On Marshmallow and later, it asks for dark status bar icons when
 * currentStyle is 0. On Lollipop only, it tints the bar 20% black for style 0 (alpha 51 of 255)
 * and leaves it transparent otherwise.
 */
package com.telvavo.workoutwoman.weightloss;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.telvavo.workoutwoman.weightloss.util.CommonUtils;

public class BaseActivity extends com.tormerio.app.framework.activity.FrameworkActivity {
    /**
     * Status bar style selector. Only 0 is set in this class, and it selects the dark-icon or
     * tinted-bar branches below.
     */
    private int currentStyle = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applyStatusBarStyle();
    }

    // Lays the content out behind the status bar; dark status bar icons where supported
    private void applyStatusBarStyle() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Layout flags that place the content under the status bar while keeping insets stable.
        // Both the Marshmallow and Lollipop branches build on them.
        int decorStyle = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        if (CommonUtils.isMarshmallowOrLater) {
            getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
            if (currentStyle == 0) {
                decorStyle |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
        } else if (CommonUtils.isLollipopOrLater) {
            if (currentStyle == 0) {
                // 51/255 is about 20% opacity black behind the icons, because light-status-bar
                // icons are not available before Marshmallow.
                getWindow().setStatusBarColor(Color.argb(51, 0, 0, 0));
            } else {
                getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
            }
        }
        getWindow().getDecorView().setSystemUiVisibility(decorStyle);

    }
}
