package com.telvavo.workoutwoman.weightloss;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

/**
 * Plan-finished screen, laid over a blurred snapshot of the plan screen that the caller passes as
 * the congratulations_bg bitmap.
 */
public class CongratulationsActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_congratulations);
        Bitmap background = getIntent().getParcelableExtra("congratulations_bg");
        // Without a snapshot the layout's own background shows.
        if (background != null) {
            ((ImageView) findViewById(R.id.congratulations_bg)).setImageBitmap(background);
        }
        findViewById(R.id.congratulations_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
