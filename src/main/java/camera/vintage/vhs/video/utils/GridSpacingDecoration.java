/*
 * Gives each RecyclerView grid item a gap on its right and below it, both from the
 * margin_item_media dimension, and no gap on the left or top. Every item's layout params must be
 * GridLayoutManager params, or the cast throws.
 */
package camera.vintage.vhs.video.utils;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import camera.vintage.vhs.video.R;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private int itemMargin;
    private int itemMarginOffset;

    public GridSpacingDecoration(Context context) {
        // getDimensionPixelSize rounds and makes any nonzero size at least 1 px, while
        // getDimensionPixelOffset truncates. So the right and bottom gaps can differ by one pixel.
        itemMargin = context.getResources().getDimensionPixelSize(R.dimen.margin_item_media);
        itemMarginOffset = context.getResources().getDimensionPixelOffset(R.dimen.margin_item_media);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        // An item whose span index is -1 (not yet known) gets zero offsets on every side.
        if (params.getSpanIndex() == -1) {
            outRect.set(0, 0, 0, 0);
            return;
        }
        outRect.left = 0;
        outRect.top = 0;
        outRect.right = itemMargin;
        outRect.bottom = itemMarginOffset;
    }
}
