/*
 * Draws one circle per page, 4 dp in radius with 8 dp gaps, in a row centred both ways in the
 * view. onMeasure asks for exactly the width of that row plus padding, and resolveSize bends it to
 * the parent's constraints. The setters only store a value and call invalidate. Changing the count
 * moves the selection back to the first dot when the old index no longer fits.
 */
package com.obtazo.uicommon.customcontroller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.obtazo.commonandroid.R;

/**
 * A row of dots, one per page, centred in the view; the dot of the current page is drawn in the
 * theme colour, the others in grey.
 */
public class DotIndicator extends View {
    private int mDotNumber = 0;
    private int mDotIndex = 0;
    private final float mRadius;
    private final float mSpacing;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mSelectedColor;
    /**
     * Opaque light grey, used for every dot that is not selected.
     */
    private final int mNormalColor = 0xFFBDBDBD;

    public DotIndicator(Context context) {
        this(context, null);
    }

    public DotIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mRadius = 4 * density;
        mSpacing = 8 * density;
        mSelectedColor = context.getColor(R.color.themecolor);
    }

    public void setDotNumber(int dotNumber) {
        mDotNumber = dotNumber;
        // Keeps the selection in range when the count shrinks. For example, index 4 with a new
        // count of 3 becomes 0.
        if (mDotIndex >= dotNumber) {
            mDotIndex = 0;
        }
        invalidate();
    }

    /**
     * The index is not range-checked. An index outside 0 to count - 1 leaves every dot grey.
     */
    public void setDotIndex(int dotIndex) {
        mDotIndex = dotIndex;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example at density 2: radius 8 px and spacing 16 px, so 3 dots need 3 * 16 + 2 * 16 = 80
        // px plus padding. With zero dots the max keeps the gap term at 0.
        int width = (int) (mDotNumber * 2 * mRadius + Math.max(0, mDotNumber - 1) * mSpacing)
                + getPaddingLeft() + getPaddingRight();
        // The height is one dot's diameter plus the vertical padding.
        int height = (int) (2 * mRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float total = mDotNumber * 2 * mRadius + Math.max(0, mDotNumber - 1) * mSpacing;
        // x starts at the centre of the first dot, placed so the whole row sits centred in the
        // view's full width.
        float x = (getWidth() - total) / 2 + mRadius;
        float y = getHeight() / 2f;
        for (int i = 0; i < mDotNumber; i++) {
            mPaint.setColor(i == mDotIndex ? mSelectedColor : mNormalColor);
            canvas.drawCircle(x, y, mRadius, mPaint);
            // Moves one diameter plus one gap to the next dot's centre.
            x += 2 * mRadius + mSpacing;
        }
    }
}
