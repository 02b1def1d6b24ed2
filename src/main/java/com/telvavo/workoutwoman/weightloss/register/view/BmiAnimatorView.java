/*
 * Draws an animated BMI gauge. The BMI is computed once from the latest logged weight and the
 * stored height, and 31 tick views are placed on a circular arc. startAnimation runs one
 * ValueAnimator whose value goes from 0 to the derived duration. Each frame it colors ticks, turns
 * two masks and tints the arc. When it ends, the arc mask turns a further 90 degrees, then the
 * reached tick and the number text pulse, and only after that does the listener receive
 * onAnimationEnd2. The constructor prepares all of this in a fixed order.
 */
package com.telvavo.workoutwoman.weightloss.register.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.telvavo.workoutwoman.weightloss.R;
import com.telvavo.workoutwoman.weightloss.database.TrainingDbManager;
import com.telvavo.workoutwoman.weightloss.support.AppPrefs;
import com.telvavo.workoutwoman.weightloss.util.CommonUtils;
import com.telvavo.workoutwoman.weightloss.view.IncreaseAnimTextView;

import java.util.ArrayList;
import java.util.List;

public class BmiAnimatorView extends FrameLayout {

  /**
   * onAnimationStart fires before any animator starts, and onAnimationEnd2 fires only after the
   * closing pulse has finished.
   */
  public interface AnimationStateListener {
    void onAnimationStart();

    void onAnimationEnd2();
  }

  private float bmi;
  /**
   * Ordered from the leftmost tick through the centre to the rightmost, 31 in all, so list
   * position i is the tick placed at 240 + 8*i degrees.
   */
  private int[] scaleIds = {
      R.id.scale_15_left, R.id.scale_14_left, R.id.scale_13_left, R.id.scale_12_left,
      R.id.scale_11_left, R.id.scale_10_left, R.id.scale_9_left, R.id.scale_8_left,
      R.id.scale_7_left, R.id.scale_6_left, R.id.scale_5_left, R.id.scale_4_left,
      R.id.scale_3_left, R.id.scale_2_left, R.id.scale_1_left, R.id.scale_0, R.id.scale_1_right,
      R.id.scale_2_right, R.id.scale_3_right, R.id.scale_4_right, R.id.scale_5_right,
      R.id.scale_6_right, R.id.scale_7_right, R.id.scale_8_right, R.id.scale_9_right,
      R.id.scale_10_right, R.id.scale_11_right, R.id.scale_12_right, R.id.scale_13_right,
      R.id.scale_14_right, R.id.scale_15_right
  };

  private Context context;
  private View maskLayout;
  private AppCompatImageView arcMask;
  private IncreaseAnimTextView bmiText;
  private List<View> scaleViews;
  private ValueAnimator animator;
  /**
   * Set in setupAnimator: intBmi is how many ticks are lit, angleOffset is the sweep tied to that
   * count, and duration is the main animation length in milliseconds.
   */
  private int intBmi;
  private int angleOffset;
  private int duration;
  private AnimationStateListener stateListener;

  public BmiAnimatorView(Context context) {
    this(context, null);
  }

  public BmiAnimatorView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public BmiAnimatorView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    this.context = context;
    LayoutInflater.from(context).inflate(R.layout.layout_bmi_animator_view, this, true);
    // Must run before findViews, because setupText and setupAnimator both read bmi.
    calculateBmi();
    findViews();
  }

  public void setStateListener(AnimationStateListener listener) {
    this.stateListener = listener;
  }

  private void calculateBmi() {
    // Read once at construction, so a weight logged later is not shown until a new view is built.
    float weight = TrainingDbManager.getInstance().getLatestDailyWeight();
    float height = AppPrefs.getHeight();
    bmi = CommonUtils.calculateBmi(weight, height);
  }

  private void findViews() {
    maskLayout = findViewById(R.id.fl_mask);
    arcMask = (AppCompatImageView) findViewById(R.id.iv_arc_mask);
    bmiText = (IncreaseAnimTextView) findViewById(R.id.tv_bmi);

    setupText();
    createScaleViews();
    setupAnimator();
    setupPivots();
  }

  private void setupText() {
    bmiText.setTargetValue(bmi);
    bmiText.setAnimationDuration(duration + 300);
  }

  public void startAnimation() {
    if (stateListener != null) {
      stateListener.onAnimationStart();
    }

    animator.start();
    bmiText.startAnimation();
  }

  private void createScaleViews() {
    scaleViews = new ArrayList<>();
    ConstraintLayout container = (ConstraintLayout) findViewById(R.id.cl_scale);

    // Each view is added and given its id before the ConstraintSet clones the container, so the
    // set has an entry for it. Cloning every pass keeps the constraints of the ticks placed
    // earlier.
    for (int i = 0; i < scaleIds.length; i++) {
      View view = new View(context);
      view.setBackgroundColor(ContextCompat.getColor(context, R.color.bmi_scale_color_default));
      container.addView(view);
      view.setId(scaleIds[i]);

      ConstraintSet set = new ConstraintSet();
      set.clone(container);

      set.constrainWidth(view.getId(), (int) getResources().getDimension(R.dimen.bmi_scale_width));
      set.constrainHeight(view.getId(), (int) getResources().getDimension(R.dimen.bmi_scale_height));

      set.connect(view.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);

      int radius = (int) getResources().getDimension(R.dimen.bmi_scale_radius);
      // i = 0 gives 240 degrees, the centre tick (i = 15) gives 360, which is straight above the
      // centre in ConstraintLayout's circular positioning, and i = 30 gives 480, the same as 120,
      // so the ticks span 240 degrees.
      float angle = 240 + i * 8;
      set.constrainCircle(view.getId(), R.id.center, radius, angle);

      set.connect(view.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);

      set.applyTo(container);

      // Rotating each tick by its own placement angle keeps it pointing along the radius.
      view.setRotation(angle);
      // Tag 0 means not yet colored. updateScaleColors sets it to 1 so each tick is painted only
      // once.
      view.setTag(0);
      scaleViews.add(view);
    }
  }

  private void setupAnimator() {
    // Values strictly between 19 and 20 stay as they are, so intBmi can come out as 11.
    if (bmi <= 19f) {
      bmi = 20f;
    } else if (bmi >= 39f) {
      bmi = 38f;
    }

    // Example: bmi 24.3 gives round(16.3) = 16 ticks, angleOffset (16 - 1) * 8 = 120 and duration
    // 50 * 16 - 50 = 750 ms.
    intBmi = Math.round(bmi - 9 + 1);
    angleOffset = (intBmi - 1) * 8;
    duration = 50 * intBmi - 50;

    // The animated value runs from 0 to duration, so value / 50 counts ticks. At the end, 750 / 50
    // = 15 is the index of the last tick, intBmi - 1.
    animator = ValueAnimator.ofFloat(0f, duration);
    animator.setDuration(duration);
    animator.setInterpolator(new AccelerateDecelerateInterpolator());
    // This chain leads to playArcAnimation, then playPulse, then onAnimationEnd2.
    animator.addListener(new AnimatorListenerAdapter() {
      @Override public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        playArcAnimation();
      }
    });
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override public void onAnimationUpdate(ValueAnimator animation) {
        float value = (float) animation.getAnimatedValue();
        // The cast truncates, so a tick is only lit once a full 50 units have been reached.
        updateScaleColors((int) value);
        updateArc(value);
      }
    });
  }

  private void setupPivots() {
    float pivotX = CommonUtils.dpToPx(121.144f);
    float pivotY = CommonUtils.dpToPx(0.954f);
    maskLayout.setPivotX(pivotX);
    maskLayout.setPivotY(pivotY);
    arcMask.setPivotX(pivotX);
    arcMask.setPivotY(pivotY);
  }

  private void updateScaleColors(int value) {
    // Example: a value of 420 gives index 8 and lights ticks 0 to 8. Every tick first painted in
    // that frame takes the color for index 8, so a frame that skips ahead paints several ticks
    // alike.
    int index = value / 50;

    for (int i = 0; i <= index; i++) {
      if ((int) scaleViews.get(i).getTag() != 1) {
        scaleViews.get(i).setBackgroundColor(scaleColor(index));
        scaleViews.get(i).setTag(1);
      }
    }
  }

  // Turns the arc mask up to its full position first, then rotates the outer mask the rest of the way.
  private void updateArc(float animatedValue) {
    // factor is degrees per animated unit, and factor * duration equals angleOffset + 3. With 750
    // ms and an offset of 120, factor is 0.164, and the arc mask climbs from -90 to 0 by a value
    // of about 549. The outer mask then turns the remaining 33 degrees, from 58 to 91.
    float factor = (float)(angleOffset + 3) / duration ;
    float threshold = 90f / factor;

    if (animatedValue <= threshold) {
      arcMask.setRotation(factor * animatedValue - 90);
      maskLayout.setRotation(58f);
    } else {
      arcMask.setRotation(0f);
      float v = animatedValue - threshold;
      maskLayout.setRotation(58 + (factor * v));
    }

    // This is the tick index as a float. Its largest value, duration / 50 = intBmi - 1, stays
    // inside the last color band.
    float position = animatedValue / 50f;
    arcMask.setColorFilter(maskColor(position));
  }

  private void playArcAnimation() {
    // Starts at 0, which is where updateArc leaves the arc mask once the threshold has been
    // passed.
    ObjectAnimator animator1 = ObjectAnimator.ofFloat(arcMask, "rotation", 0f, 90f).setDuration(300);
    animator1.addListener(new AnimatorListenerAdapter() {
      @Override public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // Index intBmi - 1 is the last tick lit by the final animated value, so the pulse lands on
        // the reached tick.
        if (scaleViews != null && scaleViews.size() >= intBmi) {
          View view = scaleViews.get(intBmi - 1);
          playPulse(view);
        }
      }
    });
    animator1.start();
  }

  private void playPulse(View view) {
    // The tick grows to 1.8 times and the text to 1.3 times, and both shrink back within the same
    // 300 ms.
    AnimatorSet set = new AnimatorSet();
    set.playTogether(
        ObjectAnimator.ofFloat(view, "scaleX", 1f, 1.8f, 1f).setDuration(300),
        ObjectAnimator.ofFloat(view, "scaleY", 1f, 1.8f, 1f).setDuration(300),
        ObjectAnimator.ofFloat(bmiText, "scaleX", 1f, 1.3f, 1f).setDuration(300),
        ObjectAnimator.ofFloat(bmiText, "scaleY", 1f, 1.3f, 1f).setDuration(300)
    );
    set.setInterpolator(new DecelerateInterpolator());
    set.addListener(new AnimatorListenerAdapter() {
      @Override public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        if (stateListener != null) {
          stateListener.onAnimationEnd2();
        }
      }
    });
    set.start();
  }

  private int scaleColor(int position) {
    // The bands fall on tick indices: above 22, above 16, above 10, and the rest.
    if (position > 22) {
      return ContextCompat.getColor(context, R.color.bmi_scale_color_3);
    } else if (position > 16) {
      return ContextCompat.getColor(context, R.color.bmi_scale_color_2);
    } else if (position > 10) {
      return ContextCompat.getColor(context, R.color.bmi_scale_color_1);
    }

    return ContextCompat.getColor(context, R.color.bmi_scale_color_0);
  }

  private int maskColor(float position) {
    float min;
    float max;
    int colorMin;
    int colorMax;

    // Each band blends linearly between two colors. For example, position 13 falls in the 10 to 16
    // band at fraction 0.5, halfway between mask colors 1 and 2.
    if (position < 10) {
      colorMin = ContextCompat.getColor(context, R.color.bmi_mask_color_0);
      colorMax = ContextCompat.getColor(context, R.color.bmi_mask_color_1);
      min = 0;
      max = 10;
    } else if (position < 16) {
      colorMin = ContextCompat.getColor(context, R.color.bmi_mask_color_1);
      colorMax = ContextCompat.getColor(context, R.color.bmi_mask_color_2);
      min = 10;
      max = 16;
    } else if (position < 22) {
      colorMin = ContextCompat.getColor(context, R.color.bmi_mask_color_2);
      colorMax = ContextCompat.getColor(context, R.color.bmi_mask_color_3);
      min = 16;
      max = 22;
    } else {
      colorMin = ContextCompat.getColor(context, R.color.bmi_mask_color_3);
      colorMax = ContextCompat.getColor(context, R.color.bmi_mask_color_4);
      min = 22;
      max = 39 - 8;
    }

    float redMin = Color.red(colorMin);
    float redMax = Color.red(colorMax);

    float greenMin = Color.green(colorMin);
    float greenMax = Color.green(colorMax);

    float blueMin = Color.blue(colorMin);
    float blueMax = Color.blue(colorMax);

    float red = redMin + ((redMax - redMin) * (position - min)) / (max - min);
    float green = greenMin + ((greenMax - greenMin) * (position - min)) / (max - min);
    float blue = blueMin + ((blueMax - blueMin) * (position - min)) / (max - min);

    // Alpha is dropped, so the tint is always opaque.
    return Color.rgb((int) red, (int) green, (int) blue);
  }
}
