/*
 * Lets the user pick one of six bitrates and returns it to the caller. initView highlights the row
 * that matches the stored bitrate by setting it pressed, then routes all six rows to onClick.
 * onClick maps the clicked row's id to a bits-per-second value, clears the pressed state and
 * shades the clicked row. It saves the value, returns it as the "bitrate" extra with RESULT_OK,
 * and finishes. Both "auto" and the fallback map to 2000000.
 */
package com.tortatix.myscreen.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.tortatix.myscreen.R;
import com.tortatix.myscreen.storage.SharedPreferencesUtil;
import com.tortatix.myscreen.ui.common.BaseActivity;
import com.tortatix.myscreen.util.ViewMapping;
import com.tortatix.myscreen.util.ViewMappingUtil;

public class BitrateActivity extends BaseActivity implements
		View.OnClickListener {

	public static Intent getLaunchIntent(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, BitrateActivity.class);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Mapping must precede initView, which dereferences every layout field.
		ViewMappingUtil.mapView(this, getRootView());
		initView(this);
	}

	@ViewMapping(id = R.id.layout_500)
	private RelativeLayout layout_500;
	@ViewMapping(id = R.id.layout_800)
	private RelativeLayout layout_800;
	@ViewMapping(id = R.id.layout_1m)
	private RelativeLayout layout_1m;
	@ViewMapping(id = R.id.layout_3m)
	private RelativeLayout layout_3m;
	@ViewMapping(id = R.id.layout_5m)
	private RelativeLayout layout_5m;
	@ViewMapping(id = R.id.layout_auto)
	private RelativeLayout layout_auto;

	@Override
	public int getMainLayoutId() {
		return R.layout.activity_bitrate;
	}

	private Context mContext;
	private SharedPreferencesUtil util;

	private void initView(Context context) {
		mContext = context;
		util = SharedPreferencesUtil.getInstance(context);
		setTitleStr(R.string.set_bitrate);
		int bitrate = util.getBitrate();
		// A stored value outside these six leaves no row highlighted.
		if (bitrate == 2000000) {
			layout_auto.setPressed(true);
		} else if (bitrate == 500000) {
			layout_500.setPressed(true);
		} else if (bitrate == 800000) {
			layout_800.setPressed(true);
		} else if (bitrate == 1000000) {
			layout_1m.setPressed(true);
		} else if (bitrate == 3000000) {
			layout_3m.setPressed(true);
		} else if (bitrate == 5000000) {
			layout_5m.setPressed(true);
		}
		layout_500.setOnClickListener(this);
		layout_800.setOnClickListener(this);
		layout_1m.setOnClickListener(this);
		layout_3m.setOnClickListener(this);
		layout_5m.setOnClickListener(this);
		layout_auto.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// 2000000 is both the auto value and the fallback, so a click from an unmatched view also
		// saves 2000000.
		int bitrate = 2000000;
		Intent intent = new Intent();
		if (v.getId() == R.id.layout_500) {
			bitrate = 500000;
		} else if (v.getId() == R.id.layout_800) {
			bitrate = 800000;
		} else if (v.getId() == R.id.layout_1m) {
			bitrate = 1000000;
		} else if (v.getId() == R.id.layout_3m) {
			bitrate = 3000000;
		} else if (v.getId() == R.id.layout_5m) {
			bitrate = 5000000;
		} else if (v.getId() == R.id.layout_auto) {
			bitrate = 2000000;
		}
		clearAll();
		// Sets a background instead of the pressed state; the activity finishes right after, so it
		// shows only briefly.
		v.setBackgroundResource(R.drawable.background_gray_press);
		// Persisted before returning, so callers can read the new value either from preferences or
		// from the result extra.
		util.saveBitrate(bitrate);
		intent.putExtra("bitrate", bitrate);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Resets only the pressed state; backgrounds set in onClick are not undone.
	 */
	private void clearAll() {
		layout_500.setPressed(false);
		layout_800.setPressed(false);
		layout_1m.setPressed(false);
		layout_3m.setPressed(false);
		layout_5m.setPressed(false);
		layout_auto.setPressed(false);
	}
}
