/*
 * Drives swipe-to-reveal on the trash rows through ItemTouchHelper. Only left swipes are allowed
 * and dragging is refused. The swipe threshold and the escape velocity are both Float.MAX_VALUE,
 * so ItemTouchHelper never counts a swipe as finished and onSwiped is left empty. onChildDraw
 * moves only the row's front layout, not the whole item, so the views beneath stay in place.
 * setClamp must be called before the first swipe: with the default clamp of 0, Math.max keeps the
 * front at 0.
 */
package com.seltavel.vestmail.view;

import android.graphics.Canvas;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.seltavel.vestmail.R;
import com.seltavel.vestmail.adapter.SaveFilesAdapter;

/**
 * Left swipe on a trash row slides the row's front at most the clamp distance and keeps it open
 * there, so the restore and remove texts underneath can be tapped. A row is never swiped away:
 * a shorter swipe closes it again.
 */
public class SwipeDeleteController extends ItemTouchHelper.Callback {
    private final SaveFilesAdapter adapter;
    /**
     * Largest distance in pixels the front may slide left. The test expects a quarter of the
     * screen width.
     */
    private int clamp;

    public SwipeDeleteController(SaveFilesAdapter adapter) {
        this.adapter = adapter;
    }

    public void setClamp(int clamp) {
        this.clamp = clamp;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // No drag directions and only LEFT for swipes, so right swipes are ignored entirely.
        return makeMovementFlags(0, ItemTouchHelper.LEFT);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
        // No fraction of the row's width is enough to complete a swipe, so on release the row is
        // always handed back to the recover animation.
        return Float.MAX_VALUE;
    }

    @Override
    public float getSwipeEscapeVelocity(float defaultValue) {
        // A fling can never be fast enough to count as a swipe either.
        return Float.MAX_VALUE;
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // Other states use the default drawing, which translates the whole item view.
        if (actionState != ItemTouchHelper.ACTION_STATE_SWIPE) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            return;
        }
        View front = viewHolder.itemView.findViewById(R.id.itemLayout);
        // While the finger is down the front follows it up to the clamp. After release the row
        // animates back, unless it was let go fully open: then it stays at the clamp.
        if (isCurrentlyActive || front.getTranslationX() > -clamp) {
            // The movement is clamped and the result goes to the front, not to itemView. For
            // example, with a clamp of 270, a dX of -400 gives -270 and a dX of -100 gives -100.
            front.setTranslationX(Math.max(dX, -clamp));
        }
    }
}
