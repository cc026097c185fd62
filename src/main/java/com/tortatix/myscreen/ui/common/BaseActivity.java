/*
 * Base for screens that share one title-bar layout. onCreate inflates that layout, finds the title
 * views, makes the left button act as back, then appends the subclass's content to the root
 * layout. It also registers the activity with AppManager, which is undone in onDestroy. Subclasses
 * supply only getMainLayoutId.
 */
package com.tortatix.myscreen.ui.common;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tortatix.myscreen.R;
import com.tortatix.myscreen.common.AppManager;

public abstract class BaseActivity extends Activity{

	/**
	 * Negative id a subclass can return from getMainLayoutId; the positive check in initMainLayout
	 * then adds no content.
	 */
	public final int INVALID_RESOURCE_ID = -1;

	// 根布局
	public LinearLayout mRootView;

	private FrameLayout mainLayoutParent;

	protected ImageView leftBtn;
	protected ImageView rightBtn;
	protected CheckBox rightSwitch;
	protected TextView titleTv;

	/**
	 * Stays null when getMainLayoutId returns zero or a negative id.
	 */
	private View mainLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_activity_layout);
		// Must run before initMainLayout and setTitleListeners, which use mRootView and leftBtn.
		initBaseView();
		setTitleListeners();
		initMainLayout();
		AppManager.getAppManager().addActivity(this);
	}

	private void initBaseView() {
		mRootView = (LinearLayout) findViewById(R.id.root_view);
		leftBtn = (ImageView) findViewById(R.id.left_btn);
		rightBtn = (ImageView) findViewById(R.id.right_btn);
		titleTv = (TextView) findViewById(R.id.top_title);
		rightSwitch = (CheckBox) findViewById(R.id.switch_window_open);
	}

	private void initMainLayout() {
		int layoutId = getMainLayoutId();
		// Any non-positive id skips inflation, leaving the screen with only the title bar.
		if (layoutId > 0) {
			mainLayout = View.inflate(this, layoutId, null);
			mRootView.addView(mainLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		}
	}

	/**
	 * 设置标题监听
	 */
	private void setTitleListeners() {
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Routed through onBackPressed so subclasses overriding back behaviour also
				// control the title-bar button.
				BaseActivity.this.onBackPressed();
			}
		});
	}

	public abstract int getMainLayoutId();

	public void setTitleStr(String titleStr) {
		titleTv.setText(titleStr);
	}

	public void setTitleStr(int id) {
		String name = getString(id);
		setTitleStr(name);
	}

	public void setLeftBtnImage(int resId) {
		// Zero or negative ids are ignored, keeping the image from the layout.
		if (resId > 0) {
			leftBtn.setImageResource(resId);
		}
	}

	public void setRightBtnImage(int resId) {
		if (resId > 0) {
			rightBtn.setImageResource(resId);
		}
	}


	public ImageView getLeftBtn() {
		return leftBtn;
	}

	public ImageView getRightBtn() {
		return rightBtn;
	}

	public View getRootView() {
		return mRootView;
	}

	protected View getMainLayout() {
		return mainLayout;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppManager.getAppManager().removeActivity(this);
	}
}
