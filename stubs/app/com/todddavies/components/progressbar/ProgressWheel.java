// Stand-in for the ProgressWheel widget (not on Maven Central): an arc that grows one degree per
// increment, with a short text in its middle.
package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressWheel extends View {

    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private int mProgress;
    private String mText = "";

    public ProgressWheel(Context context, AttributeSet attrs) {
        // Colours, stroke and text size are fixed, and custom XML attributes go unread, though the
        // library widget styles itself from them.
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mArcPaint.setColor(Color.rgb(0x6a, 0x1b, 0x9a));
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(4 * density);
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(18 * density);
    }

    /** Progress in degrees of the circle. */
    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    public void incrementProgress() {
        setProgress(mProgress + 1);
    }

    public void setText(String text) {
        mText = text;
        invalidate();
    }

    public String getText() {
        return mText;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = mArcPaint.getStrokeWidth();
        mBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(mBounds, -90, mProgress % 361, false, mArcPaint);
        canvas.drawText(mText, getWidth() / 2f,
                getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
    }
}
