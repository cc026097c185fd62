/*
 * Draws a circular progress indicator: a background drawable that fills the view, with a progress
 * drawable drawn over it. The progress drawable is clipped to a pie slice that starts at the top
 * and sweeps clockwise in proportion to progress. setProgress stores the value and requests a
 * redraw. The drawables, bounds and path are created at the first draw, when the view already has
 * its size. Progress is read on a 0 to 100 scale, 3.6 degrees per unit.
 */
package com.tortatix.myscreen.ui.file;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.tortatix.myscreen.R;

public class UploadProgressView extends View {

    private Drawable mBackground;
    private Drawable mProgress;
    private Rect mRect;
    private Path mClipPath;

    /**
     * Percent value from 0 to 100. Values above 100 give sweeps beyond a full circle.
     */
    float progress;

    public UploadProgressView(Context context) {
        this(context, null);
    }

    public UploadProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UploadProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public void setProgress(float progress){
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawStatus(canvas);
    }

    private void drawStatus(Canvas canvas){
        initParams();
        drawBackground(canvas);
        drawProgress(canvas);
    }

    private void initParams(){
        if(mBackground == null){
            mBackground = getResources().getDrawable(R.drawable.bg_progress);
            mProgress = getContext().getResources().getDrawable(R.drawable.progress);
            // The bounds are captured once, at the first draw. Later size changes do not update
            // mRect, while the background is sized from the current width and height on every
            // draw.
            mRect = new Rect(0, 0, getWidth(), getHeight());
            mClipPath = new Path();

        }
    }

    private void drawBackground(Canvas canvas){
        mBackground.setBounds(0, 0, getWidth(), getHeight());
        mBackground.draw(canvas);
    }

    // 从顶部顺时针裁剪出与进度对应的扇形区域
    private void drawProgress(Canvas canvas){
        // save/restore keeps the clip limited to the progress drawing.
        canvas.save();
        mClipPath.reset();
        mClipPath.moveTo(mRect.centerX(), mRect.centerY());
        mClipPath.lineTo(mRect.centerX(), mRect.top);
        // Example: progress 25 sweeps 90 degrees clockwise from -90 (the top) to the right side.
        // The int cast drops fractions, so 33.3 gives 119 degrees.
        mClipPath.addArc(new RectF(mRect), -90, (int)(progress * 3.6));
        mClipPath.lineTo(mRect.centerX(), mRect.centerY());
        mClipPath.close();
        canvas.clipPath(mClipPath);
        mProgress.setBounds(mRect);
        mProgress.draw(canvas);
        canvas.restore();
    }
}
