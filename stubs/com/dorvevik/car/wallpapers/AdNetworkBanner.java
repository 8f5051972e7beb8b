/*
 * Stand-in for the ad network's banner view, which cannot be had here: a plain placeholder
 * labelled "Ad".
 */
package com.dorvevik.car.wallpapers;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The content banner of the ad network.
 */
public class AdNetworkBanner extends TextView {

    public AdNetworkBanner(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        setBackgroundColor(Color.rgb(255, 214, 102));
        setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
    }
}
