/*
 * Trims a local video to a whole-second range picked on a RangeBar. The path arrives through
 * newIntent and the VideoView loads it; once the player is prepared, the bar gets one tick per
 * second and becomes enabled. Moving a thumb pauses playback, seeks to that second and marks the
 * edit as changed unless the full range is kept. The finish button, or the save choice offered on
 * back, runs cutVideo, which writes a new file beside the source through VideoEditor and closes
 * the screen on success. An ad popup may show on creation, depending on a remote switch.
 */
package com.tortatix.myscreen.ui.edit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.androidplus.ui.ToastManager;
import com.baoshan.dabaitu.AppConnect;
import com.edmodo.rangebar.RangeBar;
import com.tortatix.myscreen.R;
import com.tortatix.myscreen.ui.common.BaseActivity;
import com.tortatix.myscreen.util.FileUtil;
import com.tortatix.myscreen.util.ViewMapping;
import com.tortatix.myscreen.util.ViewMappingUtil;

import java.io.File;
import java.io.IOException;
import java.util.Random;

public class VideoCutActivity extends BaseActivity {
	public static final String PATH = "path";
	private String mPath;
	@ViewMapping(id = R.id.video)
	VideoView videoView;
	@ViewMapping(id = R.id.range)
	RangeBar range;
	@ViewMapping(id = R.id.iv_play)
	View play;
	@ViewMapping(id = R.id.tv_left_time)
	TextView tv_left_time;
	@ViewMapping(id = R.id.tv_right_time)
	TextView tv_right_time;

	/**
	 * Set by the range listener whenever the range is narrower than the whole bar; onBackPressed
	 * asks before leaving only while it is true.
	 */
	private boolean isChange;
	/**
	 * Last thumb indices seen by the range listener, used to tell which thumb moved. preR starts
	 * at 100, so unless the bar has 101 ticks, the first event reads as a move of the right thumb.
	 */
	private int preL = 0;
	private int preR = 100;

	public static Intent newIntent(Context context, String path) {
		Intent intent = new Intent(context, VideoCutActivity.class);
		intent.putExtra(PATH, path);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewMappingUtil.mapView(this, getRootView());
		AppConnect.getInstance(this).initPopAd(this);
		mPath = getIntent().getStringExtra(PATH);
		setTitleBar();
		if (!TextUtils.isEmpty(mPath)) {
			videoView.setVideoPath("file://" + mPath);
		}
		play.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				videoView.start();
				v.setVisibility(View.GONE);
			}
		});

		// Stays disabled until onPrepared knows the duration; the finish button checks isEnabled
		// before cutting.
		range.setEnabled(false);
		range.setTickHeight(0);
		range.setThumbImageNormal(R.drawable.ic_edit_left);
		range.setThumbImagePressed(R.drawable.ic_edit_left);
		range.setBarColor(getResources().getColor(R.color.color_gray_d8));
		range.setBarWeight(13);
		range.setConnectingLineColor(getResources().getColor(R.color.color_green));
		range.setConnectingLineWeight(13);
		range.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the touch to the RangeBar's own handling.
				return false;
			}
		});
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				range.setEnabled(true);
				final int videoLength = videoView.getDuration();
				// One tick per whole second of playback: 4500 ms gives 4 ticks, indices 0 to 3.
				// Below 2 ticks the bar is hidden.
				final int tick = videoLength / 1000;
				if (tick < 2) {
					range.setVisibility(View.GONE);
				} else
					range.setTickCount(tick);
				
				range.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {

							@Override
							public void onIndexChangeListener(RangeBar rangeBar,
									int leftThumbIndex, int rightThumbIndex) {
								boolean isPlay = videoView.isPlaying();
								if (isPlay) {
									videoView.start();
								}
								videoView.pause();
								play.setVisibility(View.VISIBLE);
								// If both thumbs changed, the left one wins because its check runs
								// last. Each index is one second, so index 3 seeks to 3000 ms.
								int i = leftThumbIndex;
								if (preR != rightThumbIndex) {
									i = rightThumbIndex;
									preR = rightThumbIndex;
									tv_right_time.setPadding(range.getWidth(), 0, 0, 0);
								}
								if (preL != leftThumbIndex) {
									i = leftThumbIndex;
									preL = leftThumbIndex;
								}
								videoView.seekTo(i * 1000);
								// The edit counts as unchanged only while the range spans the
								// whole bar, 0 to tick - 1. In that case back leaves without asking.
								if (leftThumbIndex <= 0 && rightThumbIndex >= tick - 1)
									isChange = false;
								else
									isChange = true;
							}
						});

				// Starting and then pausing at once leaves playback stopped at the start, with the
				// play button shown.
				videoView.start();
				videoView.pause();
				play.setVisibility(View.VISIBLE);
			}
		});
		getAd();
	}

	/**
	 * 获取广告信息
	 */
	private void getAd() {
		String value = AppConnect.getInstance(this).getConfig("switchqq", "off");
		// nextInt(1) always returns 0, so the popup shows whenever the switch reads on.
		int i = new Random().nextInt(1);
		if (value.equals("on") && i == 0) {
			// 开关为开并且随机数为0就弹窗
			AppConnect.getInstance(this).showPopAd(this);
		}
	}

	@Override
	public int getMainLayoutId() {
		return R.layout.activity_cut_video;
	}

	public void setTitleBar() {
		setTitleStr("编辑");
		setRightBtnImage(R.drawable.icon_finish);
		ImageView rightBtn = getRightBtn();

		rightBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if (range.isEnabled()) {
					cutVideo();
				}

			}
		});

		rightBtn.setVisibility(View.VISIBLE);
	}

	private void cutVideo() {
		// The thumb indices are seconds, so they are multiplied by 1,000,000 to pass microseconds;
		// left 2 and right 7 cut from 2,000,000 to 7,000,000.
		new AsyncTask<Long, Integer, Boolean>() {
			AlertDialog dialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				dialog = new AlertDialog.Builder(VideoCutActivity.this)
						.setMessage("编辑中...").show();
			}

			@Override
			protected Boolean doInBackground(Long... params) {
				/**
				 * 这里是输出路径
				 */
				File file = new File(new File(mPath).getParent() + "/"
						+ FileUtil.getFileName(new File(mPath)) + "_改.mp4");
				// Output goes next to the source as name_改.mp4. If that name is taken,
				// name_改(1).mp4, name_改(2).mp4 and so on are tried until a free name is found.
				int i = 1;
				while (file.exists()) {
					file = new File(new File(mPath).getParent() + "/"
							+ FileUtil.getFileName(new File(mPath)) + "_改("
							+ (i++) + ").mp4");
				}

				try {
					VideoEditor.cutVideo(mPath, file.getAbsolutePath(),
							params[0], params[1]);
					return true;
				} catch (IOException e) {
					e.printStackTrace();
				}
				// An IOException from VideoEditor is only logged and reported as false.
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				dialog.dismiss();
				// The activity finishes once the cut is written; after an I/O error it stays open.
				if (result) {
					finish();
				} else {
					ToastManager.getInstance(VideoCutActivity.this).makeToast("视频剪辑出错了！", false);
				}
			}

		}.execute(range.getLeftIndex() * 1000000l,
				range.getRightIndex() * 1000000l);
	}

	@Override
	public void onBackPressed() {
		if (isChange) {
			new AlertDialog.Builder(this)
					.setMessage("确定不保存已更改的内容？")
					.setPositiveButton("保存",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									cutVideo();
									dialog.dismiss();
								}
							})
					.setNegativeButton("不保存",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									VideoCutActivity.this.finish();
								}
							}).show();
			// Cleared as soon as the dialog shows, so the next back press leaves without asking.
			isChange = false;
		} else
			super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the pause in onPause; stopPlayback in onDestroy releases the player.
		videoView.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		videoView.pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		videoView.stopPlayback();
	}
}
