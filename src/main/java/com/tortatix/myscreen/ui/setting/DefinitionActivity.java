/*
 * Lets the user pick a recording definition level from 0 (fluent) to 3 (super). The stored level
 * is later passed by StartRecordActivity to DefinitionUtil.getDefinitionSize to scale the capture
 * size. initView highlights the row that matches the stored level, then routes the four rows to
 * onClick. onClick maps the row id to its level, clears the pressed states and shades the clicked
 * row. It saves the level, returns it as the "definition" extra with RESULT_OK, and finishes.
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

public class DefinitionActivity extends BaseActivity implements
		View.OnClickListener {

	public static Intent getLaunchIntent(Context context) {
		Intent intent = new Intent();
		intent.setClass(context, DefinitionActivity.class);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Mapping must precede initView, which dereferences every layout field.
		ViewMappingUtil.mapView(this, getRootView());
		initView(this);
	}

	@ViewMapping(id = R.id.layout_fluent)
	private RelativeLayout layout_fluent;
	@ViewMapping(id = R.id.layout_standard)
	private RelativeLayout layout_standard;
	@ViewMapping(id = R.id.layout_high)
	private RelativeLayout layout_high;
	@ViewMapping(id = R.id.layout_super)
	private RelativeLayout layout_super;

	@Override
	public int getMainLayoutId() {
		return R.layout.activity_definition;
	}

	private Context mContext;
	private SharedPreferencesUtil util;

	private void initView(Context context) {
		mContext = context;
		util = SharedPreferencesUtil.getInstance(context);
		int definition = util.getDefinition();
		// Levels outside 0 to 3 leave no row highlighted.
		if (definition == 0) {
			layout_fluent.setPressed(true);
		} else if (definition == 1) {
			layout_standard.setPressed(true);
		} else if (definition == 2) {
			layout_high.setPressed(true);
		} else if (definition == 3) {
			layout_super.setPressed(true);
		}
		setTitleStr(R.string.set_definition);
		layout_fluent.setOnClickListener(this);
		layout_standard.setOnClickListener(this);
		layout_high.setOnClickListener(this);
		layout_super.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Defaults to 1 (standard), so a click from an unmatched view saves level 1.
		int definition = 1;
		Intent intent = new Intent();
		if (v.getId() == R.id.layout_fluent) {
			definition = 0;
		} else if (v.getId() == R.id.layout_standard) {
			definition = 1;
		} else if (v.getId() == R.id.layout_high) {
			definition = 2;
		} else if (v.getId() == R.id.layout_super) {
			definition = 3;
		}
		clearAll();
		v.setBackgroundResource(R.drawable.background_gray_press);
		// Saved before finishing, so the next recording uses the new level even if the caller
		// ignores the result.
		util.saveDefinition(definition);
		intent.putExtra("definition", definition);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Resets only the pressed state; the background set in onClick stays.
	 */
	private void clearAll() {
		layout_fluent.setPressed(false);
		layout_standard.setPressed(false);
		layout_high.setPressed(false);
		layout_super.setPressed(false);
	}
}
