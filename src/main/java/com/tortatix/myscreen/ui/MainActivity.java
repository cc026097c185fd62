/*
 * Main screen of the recorder, switching between a ready panel (portrait or landscape start, link
 * to saved videos) and a stop panel that shows elapsed time. onCreate picks the starting panel
 * from the recording start time kept by RecorderHudHelper. Afterwards the EventBus handlers keep
 * the panels in step with the recording. The stop button clears that start time and sends a
 * "stopRecord" action to RecorderService. FloatingService is started on each create, and leaving
 * the app takes two back presses within two seconds.
 */
package com.tortatix.myscreen.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baoshan.dabaitu.AppConnect;
import com.umeng.analytics.MobclickAgent;
import com.tortatix.myscreen.R;
import com.tortatix.myscreen.eventbus.RecordStartEvent;
import com.tortatix.myscreen.eventbus.RecordStopEvent;
import com.tortatix.myscreen.eventbus.RecordTimeEvent;
import com.tortatix.myscreen.service.FloatingService;
import com.tortatix.myscreen.service.RecorderService;
import com.tortatix.myscreen.storage.SharedPreferencesUtil;
import com.tortatix.myscreen.ui.file.FileExploreActivity;
import com.tortatix.myscreen.ui.record.StartRecordActivity;
import com.tortatix.myscreen.ui.setting.SettingActivity;
import com.tortatix.myscreen.util.ViewMapping;
import com.tortatix.myscreen.util.ViewMappingUtil;
import com.tortatix.myscreen.window.RecorderHudHelper;

import de.greenrobot.event.EventBus;

@ViewMapping(id = R.layout.activity_main)
public class MainActivity extends Activity implements View.OnClickListener {

	/**
	 * Set in initView to this activity; used for the toast, preferences and settings intent.
	 */
	private Context mContext;

	/**
	 * Screen size in pixels, filled from the default display during initView.
	 */
	private Point size;
	private SharedPreferencesUtil util;
	boolean recording = false;
	@ViewMapping(id = R.id.layout_ready)
	private RelativeLayout layout_ready;
	@ViewMapping(id = R.id.layout_stop)
	private RelativeLayout layout_stop;
	@ViewMapping(id = R.id.text_time)
	private TextView text_time;
	@ViewMapping(id = R.id.text_stop)
	private TextView text_stop;
	@ViewMapping(id = R.id.left_btn)
	private ImageView left_btn;
	@ViewMapping(id = R.id.right_btn)
	private RelativeLayout right_btn;
	@ViewMapping(id = R.id.layout_portrait)
	private RelativeLayout layout_portrait;
	@ViewMapping(id = R.id.layout_landscape)
	private RelativeLayout layout_landscape;
	@ViewMapping(id = R.id.text_my_video)
	private TextView text_my_video;

	private final static int REQUEST_CODE = 1;
	// 返回键按下次数，用于双击退出
	private static int isClose = 0;

	/**
	 * Any delayed message resets the back counter, ending the two-second double-press window.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			isClose = 0;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Injection must run before initView, which calls setOnClickListener on the annotated
		// fields and would otherwise hit nulls.
		ViewMappingUtil.mapView(this, this);
		initView(this);
		AppConnect.getInstance("YOUR_APP_ID", "qq", this);
		// Paired with unregister in onDestroy; the onEventMainThread methods receive events only
		// while registered.
		EventBus.getDefault().register(this);
		// A positive stored start time is read as a recording in progress, so a recreated screen
		// shows the stop panel and the current elapsed time.
		if (RecorderHudHelper.getRecordStartTime(this) > 0) {
			layout_ready.setVisibility(View.GONE);
			text_my_video.setVisibility(View.GONE);
			layout_stop.setVisibility(View.VISIBLE);
			text_time.setText(RecorderHudHelper.getFormatRecordTime(this));
		} else {
			layout_ready.setVisibility(View.VISIBLE);
			text_my_video.setVisibility(View.VISIBLE);
			layout_stop.setVisibility(View.GONE);
		}
		Intent intent = new Intent(this, FloatingService.class);
		startService(intent);
	}

	private void initView(Context contetn) {
		mContext = contetn;

		Display display = getWindowManager().getDefaultDisplay();

		size = new Point();
		display.getSize(size);

		util = SharedPreferencesUtil.getInstance(mContext);
		left_btn.setOnClickListener(this);
		right_btn.setOnClickListener(this);
		layout_portrait.setOnClickListener(this);
		layout_landscape.setOnClickListener(this);
		text_stop.setOnClickListener(this);
		text_my_video.setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_CANCELED) {
			moveTaskToBack(true);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.layout_portrait) {
			if (!recording) {
				StartRecordActivity.start(this, "port");
			}
		} else if (v.getId() == R.id.layout_landscape) {
			if (!recording) {
				StartRecordActivity.start(this, "land");
			}
		} else if (v.getId() == R.id.text_stop) {
			// The start time is removed so a later onCreate check sees no recording and shows the
			// ready panel.
			recording = false;
			RecorderHudHelper.removeRecordStartTime(this);
			Intent intent = new Intent(this, RecorderService.class);
			intent.setAction("stopRecord");
			startService(intent);
			layout_ready.setVisibility(View.VISIBLE);
			layout_stop.setVisibility(View.GONE);
		} else if (v.getId() == R.id.right_btn) {
			startActivity(SettingActivity.getLaunchIntent(mContext));
		} else if (v.getId() == R.id.text_my_video) {
			startActivity(new Intent(this, FileExploreActivity.class));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	/**
	 * First press shows a toast and sets the counter to 1; a second press before the reset message
	 * arrives (2000 ms later) closes the SDK connection and finishes. Each press queues another
	 * reset message.
	 */
	@Override
	public void onBackPressed() {
		if (isClose > 0) {
			AppConnect.getInstance(this).close();
			finish();
		} else {
			Toast.makeText(mContext, "再次点击以关闭APP", Toast.LENGTH_SHORT).show();
			isClose++;
		}
		handler.sendEmptyMessageDelayed(0, 2000);
	}

	/**
	 * Once recording begins, the app steps aside so the screen being captured is not this
	 * activity.
	 */
	public void onEventMainThread(RecordStartEvent event) {
		moveTaskToBack(true);
	}

	/**
	 * Each tick carries the preformatted elapsed time and also forces the stop panel into view.
	 */
	public void onEventMainThread(RecordTimeEvent event) {
		layout_ready.setVisibility(View.GONE);
		text_my_video.setVisibility(View.GONE);
		layout_stop.setVisibility(View.VISIBLE);
		text_time.setText(event.time);
	}

	public void onEventMainThread(RecordStopEvent event) {
		layout_ready.setVisibility(View.VISIBLE);
		text_my_video.setVisibility(View.VISIBLE);
		layout_stop.setVisibility(View.GONE);
	}

	/**
	 * Paired with onPause so the analytics agent can measure time spent on this screen.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
