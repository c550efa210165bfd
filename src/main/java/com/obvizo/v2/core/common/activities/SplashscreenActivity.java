/*
 * Shows a single ImageView holding the app icon as the whole screen; nothing in onCreate reads the
 * launching intent or the deep-link data it may carry.
 */
package com.obvizo.v2.core.common.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.obvizo.lightcalc.R;

/**
 * The launcher screen, which the music notification also opens with a deep link as its data.
 */
public class SplashscreenActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.icon);
        setContentView(icon);
    }
}
