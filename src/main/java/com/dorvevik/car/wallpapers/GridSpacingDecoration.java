/*
 * Converts the spacing from dp to pixels once, at construction, and then gives every item that
 * many pixels on each of its four sides, whatever its position or the RecyclerView's state.
 */
package com.dorvevik.car.wallpapers;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * Leaves the same space, given in dp, around every item of a RecyclerView.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public GridSpacingDecoration(Context context, float spacingDp) {
        // At a display density of 2.0, 4 dp gives 8 px; the cast truncates, so 1.5 px becomes 1.
        spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacingDp,
                context.getResources().getDisplayMetrics());
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
            RecyclerView.State state) {
        // Each neighbour adds its own inset, so two items end up twice the spacing apart while the
        // list edge gets it once.
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
