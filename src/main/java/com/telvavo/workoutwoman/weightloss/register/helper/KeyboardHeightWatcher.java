/*
 * Detects the soft keyboard opening and closing by listening to every global layout pass of an
 * activity's decor view and comparing the height of the visible display frame with the last height
 * it recorded. A change of more than 200 pixels is reported to the listener as shown or hidden,
 * with the height difference. The first pass has no baseline and compares against the full screen
 * height instead. attach builds the watcher and only then sets the listener, so a layout pass
 * before setListener finds a null listener and reports nothing.
 */
package com.telvavo.workoutwoman.weightloss.register.helper;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.telvavo.workoutwoman.weightloss.util.CommonUtils;

public class KeyboardHeightWatcher {

  private static KeyboardHeightWatcher instance;

  private int lastHeight;

  private KeyboardHeightListener listener;

  private View decorView;

  public KeyboardHeightWatcher(final Activity activity) {
    decorView = activity.getWindow().getDecorView();

    decorView.getViewTreeObserver()
        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
          @Override public void onGlobalLayout() {
            Rect rect = new Rect();
            decorView.getWindowVisibleDisplayFrame(rect);

            int max = CommonUtils.getScreenHeight(activity);
            int curr = rect.height();
            // First pass: for example, a screen height of 1920 and a visible height of 1100 give
            // 820, which is over 200, so the keyboard is reported as shown.
            if (lastHeight == 0) {
              lastHeight = curr;
              int height = max - lastHeight;
              if (height > 200) {
                if (listener != null) {
                  listener.onKeyboardShown(height);
                }
              }
              return;
            }

            if (lastHeight == curr) {
              return;
            }

            // A change of 200 pixels or less leaves lastHeight as it was, so the next pass still
            // compares against the older baseline.
            if (lastHeight - curr > 200) {
              if (listener != null) {
                listener.onKeyboardShown(lastHeight - curr);
              }
              lastHeight = curr;
            } else if (curr - lastHeight > 200) {
              if (listener != null) {
                listener.onKeyboardHidden(curr - lastHeight);
              }
              lastHeight = curr;
            }
          }
        });
  }

  private void setListener(KeyboardHeightListener listener) {
    this.listener = listener;
  }

  public static void attach(Activity activity, KeyboardHeightListener listener) {
    instance = new KeyboardHeightWatcher(activity);
    instance.setListener(listener);
  }

  public static void detach() {
    instance = null;
  }

  public interface KeyboardHeightListener {
    void onKeyboardShown(int height);

    void onKeyboardHidden(int height);
  }
}
