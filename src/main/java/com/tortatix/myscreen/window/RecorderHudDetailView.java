/*
 * Builds the expanded floating panel that opens from the recording dot. Tapping the dot image
 * collapses the panel again through RecorderHudHelper. The panel's ViewFlipper shows either a page
 * of record and file-browser actions or an elapsed-time page with a stop button. The constructor
 * inflates the layout and publishes the root's width and height in static fields, which
 * RecorderWindowManager reads to size and place the window. The first page shown depends on
 * whether a record start time is stored, and after that updateTime and stopTime switch pages as
 * the helper relays ticks. setOrientation pins the dot and the action strip to one side, and the
 * window manager picks that side.
 */
package com.tortatix.myscreen.window;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.tortatix.myscreen.R;
import com.tortatix.myscreen.service.RecorderService;
import com.tortatix.myscreen.ui.file.FileExploreActivity;
import com.tortatix.myscreen.ui.record.StartRecordActivity;

import java.text.SimpleDateFormat;

public class RecorderHudDetailView extends LinearLayout {
	/**
	 * Side of the panel where the dot image sits; RecorderWindowManager picks LEFT when the dot's
	 * x is in the left half of the screen.
	 */
	public enum DIRECTION{LEFT,RIGHT}
	
	/**
	 * Child indexes of the ViewFlipper, so they must match the order of the flipper's children in
	 * the inflated layout.
	 */
	private static final int VIEWFLIPPER_RECORD = 0;
	private static final int  VIEWFLIPPER_TIME = 1;
	
	ImageView mHudView;
	LinearLayout mOperationLayout;
	ViewFlipper mViewFlipper;
	LinearLayout mLayoutMy,mLayoutTime;
	TextView mRecorderView, mMyView;
	
	TextView mTimeView,mStopView;
	SimpleDateFormat formatter = new SimpleDateFormat("mm:ss");
	
	Context mContext;
	public RecorderHudDetailView(Context context) {
		super(context);
		mContext = context;
		// Passing this view as the root attaches the inflated hierarchy, so every findViewById
		// below resolves against it.
		LayoutInflater.from(context).inflate(R.layout.layout_hud_detail_view, this);
		View mainView = findViewById(R.id.layout_main);
		// These become the window size, so the root needs fixed dimensions in the XML;
		// match_parent or wrap_content would give the negative constants -1 or -2.
		viewWidth = mainView.getLayoutParams().width;
		viewHeight = mainView.getLayoutParams().height;
		initView();
	}

	/**
	 * Static, so each new panel overwrites them; RecorderWindowManager reads them for the window
	 * size and for shifting a right-side panel left.
	 */
	public static int viewWidth;
	public static int viewHeight;
	
	private void initView() {
		mHudView = (ImageView) findViewById(R.id.hud);
		mHudView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Collapses the panel: the helper re-creates the dot window first and then removes
				// this panel's window.
				RecorderHudHelper.getInstance(getContext()).onHudDetailClick();
			}
		});
		
		mOperationLayout = (LinearLayout) findViewById(R.id.layout_operation);
		
		mViewFlipper = (ViewFlipper) findViewById(R.id.mViewFlipper);
		
		mLayoutMy = (LinearLayout) findViewById(R.id.layout_my);
		mRecorderView = (TextView) findViewById(R.id.tv_record);
		mRecorderView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the record-start screen, passing the literal "port" through to it.
				StartRecordActivity.start(RecorderHudDetailView.this.getContext(), "port");
			}
		});
		mMyView = (TextView) findViewById(R.id.tv_my);
		mMyView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), FileExploreActivity.class);
				// Needed because this view's context need not be an Activity, and starting an
				// activity from a non-Activity context without this flag throws.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				RecorderHudDetailView.this.getContext().startActivity(intent);
			}
		});
		
		mLayoutTime = (LinearLayout) findViewById(R.id.layout_time);
		mTimeView = (TextView) findViewById(R.id.tv_time);
		mStopView = (TextView) findViewById(R.id.tv_stop);
		mStopView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The page flips back at once, before the service reacts; the "stopRecord" action
				// string must match what RecorderService checks.
				mViewFlipper.setDisplayedChild(VIEWFLIPPER_RECORD);
				Intent stopRecorder = new Intent(mContext,  RecorderService.class);
				stopRecorder.setAction("stopRecord");
				mContext.startService(stopRecorder);
			}
		});
		
		
		
		// A nonzero stored start time means a recording is running, so a fresh panel opens on the
		// time page; its text is filled by the next updateTime.
		if (RecorderHudHelper.getRecordStartTime(getContext()) > 0) {
			mViewFlipper.setDisplayedChild(VIEWFLIPPER_TIME);
		} else {
			mViewFlipper.setDisplayedChild(VIEWFLIPPER_RECORD);
		}
	}
	
	/**
	 * Reached through RecorderHudHelper.refreshTime; switching pages here means a tick that
	 * arrives while the record page is showing still brings up the timer.
	 */
	public void updateTime(String time) {
		mViewFlipper.setDisplayedChild(VIEWFLIPPER_TIME);
		mTimeView.setText(time);
	}
	
	public void stopTime() {
		mViewFlipper.setDisplayedChild(VIEWFLIPPER_RECORD);
	}
	
	
	/**
	 * Both alignment rules are cleared first because RelativeLayout keeps earlier rules, which
	 * would otherwise leave LEFT and RIGHT set together after a flip.
	 */
	public void setOrientation(DIRECTION direction) {
		RelativeLayout.LayoutParams hudLayoutParams = (RelativeLayout.LayoutParams) mHudView
				.getLayoutParams();
		hudLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
		hudLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mOperationLayout
				.getLayoutParams();
		layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		if (direction == DIRECTION.LEFT) {
			hudLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// The margin sits on the dot's side; padding_in also goes on the dot's side and
			// padding_out on the far side.
			layoutParams.leftMargin = (int) getResources().getDimension(R.dimen.hud_detail_margin);
			mOperationLayout.setLayoutParams(layoutParams);
			mOperationLayout.setPadding((int)getResources().getDimension(R.dimen.hud_detail_padding_in), 0, (int) getResources().getDimension(R.dimen.hud_detail_padding_out), 0);
		} else {
			hudLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutParams.rightMargin = (int) getResources().getDimension(R.dimen.hud_detail_margin);
			mOperationLayout.setLayoutParams(layoutParams);

			// Mirror of the LEFT branch: the margin and the padding_in move to the right, next to
			// the dot.
			mOperationLayout.setPadding((int)getResources().getDimension(R.dimen.hud_detail_padding_out), 0, (int) getResources().getDimension(R.dimen.hud_detail_padding_in), 0);
		}
	}
}
