package com.dorvevik.car.wallpapers;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * The viewers' pager of photo pages.
 */
public class PhotoViewPager extends ViewPager {

    /**
     * The view the user is working on in the current page; the viewers clear it when another
     * page is selected.
     */
    public View activeView;

    public PhotoViewPager(Context context) {
        super(context);
    }

    public PhotoViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
