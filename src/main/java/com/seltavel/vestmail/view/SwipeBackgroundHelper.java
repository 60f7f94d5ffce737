/*
 * Draws the layer behind a row during a left swipe: a coloured strip over the part the row has
 * uncovered, then an icon pinned to the row's right edge.
 */
package com.seltavel.vestmail.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * Paints what shows behind a row swiped to the left: a colour over the uncovered part and an icon
 * centred in its height.
 */
public class SwipeBackgroundHelper {

    /**
     * dX is negative for a left swipe, so getRight() + dX is the left edge of the uncovered strip.
     * For example, with the right edge at 1080 and dX -270, the rect spans 810 to 1080. A dX of 0
     * gives an empty rect.
     */
    public static void paintDrawCommandToStart(Canvas canvas, View viewItem, int drawableRes, int colorRes, float dX) {
        Context context = viewItem.getContext();
        Paint paint = new Paint();
        paint.setColor(ContextCompat.getColor(context, colorRes));
        canvas.drawRect(viewItem.getRight() + dX, viewItem.getTop(), viewItem.getRight(), viewItem.getBottom(), paint);

        Drawable icon = ContextCompat.getDrawable(context, drawableRes);
        // The margin is the vertical gap above the icon, and it is reused as the gap from the
        // right edge, so the icon sits equally far from the top and the right. For example, a row
        // 150 high and an icon 48 high give a margin of 51.
        int margin = (viewItem.getHeight() - icon.getIntrinsicHeight()) / 2;
        int top = viewItem.getTop() + margin;
        int right = viewItem.getRight() - margin;
        icon.setBounds(right - icon.getIntrinsicWidth(), top, right, top + icon.getIntrinsicHeight());
        icon.draw(canvas);
    }
}
