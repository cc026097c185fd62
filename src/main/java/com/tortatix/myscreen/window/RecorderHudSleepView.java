package com.tortatix.myscreen.window;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.tortatix.myscreen.R;
import com.tortatix.myscreen.window.RecorderHudDetailView.DIRECTION;

/**
 * The dozing dot: dimmed, half of it past the screen edge it rests at. A tap wakes it.
 */
public class RecorderHudSleepView extends ImageView {
    public static int viewWidth;
    public static int viewHeight;

    private WindowManager.LayoutParams mParams;

    public RecorderHudSleepView(Context context) {
        super(context);
        setImageResource(R.drawable.hud_dot);
        setAlpha(0.5f);
        viewWidth = viewHeight = getResources().getDimensionPixelSize(R.dimen.hud_size);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                RecorderHudHelper.getInstance(getContext()).unSleep();
            }
        });
    }

    public void setParams(WindowManager.LayoutParams params) {
        mParams = params;
    }

    public WindowManager.LayoutParams getParams() {
        return mParams;
    }

    /**
     * Leans the dot out past the edge it rests at.
     */
    public void setOrientation(DIRECTION direction) {
        setTranslationX(direction == DIRECTION.LEFT ? -viewWidth / 2f : viewWidth / 2f);
    }
}
