/*
 * Adds loading, retry and content states on top of BaseActivity's main layout through a
 * LoadingHelper. The helper is built only after the base onCreate, since it needs the inflated
 * main layout. It starts in the content state. Subclasses switch states with the protected show
 * methods.
 */
package com.tortatix.myscreen.ui.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.tortatix.myscreen.common.LoadingHelper;

public abstract class BaseLoadingLayoutActivity extends BaseActivity {

	private LoadingHelper mLoadingHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come first so getMainLayout returns the view inflated by the base class.
		super.onCreate(savedInstanceState);
		initLoadingHelper();
	}

	/**
	 * 初始化loading帮助类
	 */
	private void initLoadingHelper() {
		// Retry taps do nothing until a subclass calls setRetryClickListener.
		mLoadingHelper = new LoadingHelper(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		mLoadingHelper.onCreateView(LayoutInflater.from(this), getMainLayout());
		mLoadingHelper.showContentView();
	}

	protected void setRetryClickListener(View.OnClickListener listener){
		// Null before onCreate finishes, so calls made earlier are silently ignored; the show
		// methods below apply the same guard.
		if(mLoadingHelper != null) {
			mLoadingHelper.setRetryClickListener(listener);
		}
	}

	/**
	 * 正常显示界面。
	 */
	protected void showContentView() {
		if(mLoadingHelper != null) {
			mLoadingHelper.showContentView();
		}
	}

	/**
	 * 显示加载中界面。
	 */
	protected void showLoadingView() {
		if(mLoadingHelper != null) {
			mLoadingHelper.showLoadingView();
		}
	}

	/**
	 * 显示重试界面。
	 */
	protected void showRetryView() {
		if(mLoadingHelper != null) {
			mLoadingHelper.showRetryView();
		}
	}

	/**
	 * 显示重试界面，错误提示可以自己设置。
	 */
	protected void showRetryView(String errorTips) {
		if(mLoadingHelper != null) {
			mLoadingHelper.showRetryView(errorTips);
		}
	}

	protected void showRetryView(int errorTipsId) {
		if(mLoadingHelper != null) {
			mLoadingHelper.showRetryView(errorTipsId);
		}
	}
}
