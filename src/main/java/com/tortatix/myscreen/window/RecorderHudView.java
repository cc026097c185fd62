/*
 * Draws the floating recorder dot as an ImageView that moves its own overlay window. Touch events
 * shift the window's layout params through the WindowManager. A drag that ends snaps the dot to
 * the left or right screen edge, and a touch that never passes the touch slop goes to
 * RecorderHudHelper as a click. A delayed task asks RecorderHudHelper to put the dot to sleep: it
 * is armed on attach and after each drag, and cancelled on each press and on detach. setParams
 * must be given the window's layout params before the first touch, since onTouchEvent reads and
 * writes them.
 */
package com.tortatix.myscreen.window;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;

import com.tortatix.myscreen.R;

/**
 * The floating dot. A drag moves its window and it rests at the nearer side edge; a tap opens the
 * panel; left alone for a while it dozes.
 */
public class RecorderHudView extends ImageView {
    /**
     * Idle time in milliseconds before the dot asks to sleep, counted from attach or from the end
     * of a drag.
     */
    private static final long SLEEP_DELAY_MS = 3000;

    /**
     * Known once the first dot is built; RecorderWindowManager sizes the window by them.
     */
    public static int viewWidth;
    /**
     * Both sizes are set from one dimension in every constructor call, so the window is square and
     * each new dot writes them again.
     */
    public static int viewHeight;

    /**
     * Layout params of the window that holds this view; null until setParams. Changes to x and y
     * here move the window only when passed to updateViewLayout.
     */
    private WindowManager.LayoutParams mParams;
    private final WindowManager mWindowManager;
    /**
     * Distance in pixels a finger must travel from the press, on either axis, before the gesture
     * counts as a drag.
     */
    private final int mTouchSlop;
    /**
     * Raw screen point of the press and the window position at that moment; moves are applied as
     * offsets from these, not from the previous event.
     */
    private float mDownRawX, mDownRawY;
    private int mDownX, mDownY;
    /**
     * Turns true once a move passes the slop and stays true until the next press, so moving back
     * near the start still drags rather than taps.
     */
    private boolean mDragging;

    private final Runnable mSleepTask = new Runnable() {
        @Override
        public void run() {
            RecorderHudHelper.getInstance(getContext()).sleep();
        }
    };

    public RecorderHudView(Context context) {
        super(context);
        setImageResource(R.drawable.hud_dot);
        // Width and height come from the same dimension resource, so the dot is square.
        viewWidth = viewHeight = getResources().getDimensionPixelSize(R.dimen.hud_size);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setParams(WindowManager.LayoutParams params) {
        mParams = params;
    }

    public WindowManager.LayoutParams getParams() {
        return mParams;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the idle countdown as soon as the dot is shown.
        postDelayed(mSleepTask, SLEEP_DELAY_MS);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the pending sleep so it cannot run for a view that is no longer shown.
        removeCallbacks(mSleepTask);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press cancels any pending sleep so the dot stays awake while it is held.
                removeCallbacks(mSleepTask);
                mDownRawX = event.getRawX();
                mDownRawY = event.getRawY();
                mDownX = mParams.x;
                mDownY = mParams.y;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - mDownRawX;
                float dy = event.getRawY() - mDownRawY;
                if (Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop) {
                    mDragging = true;
                }
                if (mDragging) {
                    // Example: pressed at raw (10, 200) with the window at (0, 100), a move to raw
                    // (500, 260) puts the window at (490, 160).
                    mParams.x = mDownX + (int) dx;
                    mParams.y = mDownY + (int) dy;
                    mWindowManager.updateViewLayout(this, mParams);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
                    // Snaps by the dot's centre; y keeps its dragged value. On a 1080-pixel screen
                    // with a 96-pixel dot, x=400 gives a centre of 448, which is at most 540, so x
                    // becomes 0. x=500 gives 548, so x becomes 984.
                    mParams.x = mParams.x + viewWidth / 2 <= screenWidth / 2 ? 0 : screenWidth - viewWidth;
                    mWindowManager.updateViewLayout(this, mParams);
                    // Only a drag re-arms the sleep here; a tap leaves it cancelled.
                    postDelayed(mSleepTask, SLEEP_DELAY_MS);
                } else {
                    RecorderHudHelper.getInstance(getContext()).onHudClick();
                }
                break;
            default:
                break;
        }
        // Consuming every event keeps the rest of the gesture, MOVE and UP, coming to this view.
        return true;
    }
}
