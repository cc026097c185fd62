/*
 * Wraps a content view in a frame that stacks it with a spinner and a tappable text, and keeps
 * exactly one of the three visible. onCreateView must run before any show call, since it creates
 * the views those calls touch. The retry text forwards taps to whichever listener is set at the
 * moment of the tap.
 */
package com.tortatix.myscreen.common;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Puts a loading view and a retry view beside a screen's content, showing one of the three.
 */
public class LoadingHelper {
    private static final String DEFAULT_RETRY_TIP = "加载失败，点击重试";

    private View.OnClickListener mRetryListener;
    private View mContentView;
    private View mLoadingView;
    private TextView mRetryView;

    public LoadingHelper(View.OnClickListener retryListener) {
        mRetryListener = retryListener;
    }

    /**
     * Takes the content's place in its parent with a frame that holds the content, the loading
     * view and the retry view.
     */
    public void onCreateView(LayoutInflater inflater, View content) {
        Context context = inflater.getContext();
        mContentView = content;
        mLoadingView = new ProgressBar(context);
        mRetryView = new TextView(context);
        mRetryView.setGravity(Gravity.CENTER);
        // The listener field is read on each tap, so a later setRetryClickListener still takes
        // effect after the views exist.
        mRetryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRetryListener.onClick(v);
            }
        });

        FrameLayout frame = new FrameLayout(context);
        // The content must already sit in a parent; the frame takes its index and layout params so
        // it lands exactly where the content was.
        ViewGroup parent = (ViewGroup) content.getParent();
        int index = parent.indexOfChild(content);
        ViewGroup.LayoutParams params = content.getLayoutParams();
        parent.removeView(content);
        parent.addView(frame, index, params);
        frame.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        frame.addView(mLoadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Added last, the retry view draws on top and fills the frame, so when visible it catches
        // taps anywhere.
        frame.addView(mRetryView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setRetryClickListener(View.OnClickListener listener) {
        mRetryListener = listener;
    }

    public void showContentView() {
        show(mContentView);
    }

    public void showLoadingView() {
        show(mLoadingView);
    }

    public void showRetryView() {
        showRetryView(DEFAULT_RETRY_TIP);
    }

    public void showRetryView(String errorTips) {
        mRetryView.setText(errorTips);
        show(mRetryView);
    }

    /**
     * Resolves the string through the retry view's context, so this too needs onCreateView first.
     */
    public void showRetryView(int errorTipsId) {
        showRetryView(mRetryView.getContext().getString(errorTipsId));
    }

    /**
     * The other two get GONE rather than INVISIBLE, so a hidden view receives no taps.
     */
    private void show(View shown) {
        mContentView.setVisibility(shown == mContentView ? View.VISIBLE : View.GONE);
        mLoadingView.setVisibility(shown == mLoadingView ? View.VISIBLE : View.GONE);
        mRetryView.setVisibility(shown == mRetryView ? View.VISIBLE : View.GONE);
    }
}
