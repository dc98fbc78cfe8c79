/*
 * Adds fixed pixel padding around every RecyclerView item, using the same top, bottom, left and
 * right values for each one.
 */
package fr.raldario.thuitcoursier.util;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int mTopSpace;
    private final int mBottomSpace;
    private final int mLeftSpace;
    private final int mRightSpace;

    public SpaceItemDecoration(int topSpace, int bottomSpace, int leftSpace, int rightSpace) {
        mTopSpace = topSpace;
        mBottomSpace = bottomSpace;
        mLeftSpace = leftSpace;
        mRightSpace = rightSpace;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // First and last items get the same offsets as the rest, so two stacked items are
        // separated by bottom plus top, for example 8 + 8 = 16 px.
        outRect.top = mTopSpace;
        outRect.bottom = mBottomSpace;
        outRect.left = mLeftSpace;
        outRect.right = mRightSpace;
    }
}
