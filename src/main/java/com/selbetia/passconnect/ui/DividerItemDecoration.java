/*
 * Reserves a strip under each row but the last in getItemOffsets and paints the divider there in
 * onDraw. Both methods skip the same rows and use the same height, so a change to one must be
 * matched in the other.
 */
package com.selbetia.passconnect.ui;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Draws a drawable as a divider below each row of a vertical RecyclerView but the last */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final int mDividerRes;
    private Drawable mDivider;

    public DividerItemDecoration(int dividerRes) {
        mDividerRes = dividerRes;
    }

    /** Loads the drawable from the list's context the first time it is needed */
    private Drawable getDivider(RecyclerView parent) {
        if (mDivider == null) {
            mDivider = ContextCompat.getDrawable(parent.getContext(), mDividerRes);
        }
        return mDivider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // NO_POSITION covers views being removed. With 5 items, positions 0 to 3 get a strip and
        // position 4 does not.
        if (position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1) {
            // A drawable with no intrinsic height reports -1, so the strip is kept at least 1
            // pixel tall.
            outRect.set(0, 0, 0, Math.max(getDivider(parent).getIntrinsicHeight(), 1));
        } else {
            outRect.setEmpty();
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        Drawable divider = getDivider(parent);
        int height = Math.max(divider.getIntrinsicHeight(), 1);
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || position >= state.getItemCount() - 1) {
                continue;
            }
            // The divider starts past the child's bottom margin, where the reserved strip begins.
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            divider.setBounds(left, top, right, top + height);
            divider.draw(c);
        }
    }
}
