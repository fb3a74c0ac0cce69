/*
 * Stand-in for com.yqritc:recyclerview-flexibledivider, which no registry here serves: a small
 * replacement written from this app's calls. It draws a line of one colour and height under each
 * row, inset by a left and a right margin.
 */
package com.yqritc.recyclerviewflexibledivider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class HorizontalDividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private final int size, leftMargin, rightMargin;

    private HorizontalDividerItemDecoration(Builder builder) {
        paint.setColor(builder.color);
        size = builder.context.getResources().getDimensionPixelSize(builder.sizeResId);
        leftMargin = builder.context.getResources().getDimensionPixelSize(builder.leftMarginResId);
        rightMargin = builder.context.getResources().getDimensionPixelSize(builder.rightMarginResId);
    }

    /**
     * Gives every row, the last one included, room for a divider; the library's class by default
     * leaves none after the last row unless its builder's showLastDivider() is called.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, size);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int top = child.getBottom() + (int) child.getTranslationY();
            canvas.drawRect(parent.getPaddingLeft() + leftMargin, top,
                    parent.getWidth() - parent.getPaddingRight() - rightMargin, top + size, paint);
        }
    }

    public static class Builder {
        private final Context context;
        private int color, sizeResId, leftMarginResId, rightMarginResId;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder color(int color) {
            this.color = color;
            return this;
        }

        public Builder sizeResId(int sizeResId) {
            this.sizeResId = sizeResId;
            return this;
        }

        public Builder marginResId(int leftMarginResId, int rightMarginResId) {
            this.leftMarginResId = leftMarginResId;
            this.rightMarginResId = rightMarginResId;
            return this;
        }

        public HorizontalDividerItemDecoration build() {
            return new HorizontalDividerItemDecoration(this);
        }
    }
}
