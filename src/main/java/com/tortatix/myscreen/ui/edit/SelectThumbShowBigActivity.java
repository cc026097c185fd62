/*
 * Shows one video frame at full size and lets the user choose it as the thumbnail. The caller
 * passes a video path and a VideoInfo through newIntent. onCreate decodes the frame at that
 * VideoInfo's presentation time on a background task and puts it in the zoomable PhotoView. The
 * button returns the same path and VideoInfo with RESULT_OK. It is disabled when the preference
 * stored under the path already holds this frame's time.
 */
package com.tortatix.myscreen.ui.edit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.tortatix.myscreen.R;
import com.tortatix.myscreen.ui.common.BaseActivity;
import com.tortatix.myscreen.util.SharedPreferUtils;
import com.tortatix.myscreen.util.ViewMapping;
import com.tortatix.myscreen.util.ViewMappingUtil;

import uk.co.senab.photoview.PhotoView;

public class SelectThumbShowBigActivity extends BaseActivity {
	public static final String PATH = "path";
	public static final String INFO = "info";

	private String mPath;
	VideoInfo mInfo;

	@ViewMapping(id = R.id.tv_set_thumb)
	TextView tv_set_thumb;
	@ViewMapping(id = R.id.iv_thumb)
	PhotoView iv_thumb;

	public static Intent newIntent(Context context, String path, VideoInfo info) {
		Intent intent = new Intent(context, SelectThumbShowBigActivity.class);
		intent.putExtra(PATH, path);
		intent.putExtra(INFO, info);
		return intent;

	}

	@Override
	public int getMainLayoutId() {
		return R.layout.activity_select_thumb_big;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewMappingUtil.mapView(this, getRootView());
		setTitleStr(R.string.select_thumb);
		mPath = getIntent().getStringExtra(PATH);
		mInfo = (VideoInfo) getIntent().getSerializableExtra(INFO);
		// Both extras are needed to decode the frame; without them the view stays empty, but the
		// button still returns the extras as they were received.
		if (!TextUtils.isEmpty(mPath) && null != mInfo) {
			new AsyncTask<Void, Integer, Bitmap>() {

				@Override
				protected Bitmap doInBackground(Void... params) {
					return VideoEditor.getFrameBitmapBig(mPath,
							mInfo.presentationTimeUs);
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					super.onPostExecute(result);
					iv_thumb.setImageBitmap(result);
				}

			}.execute();
		}
		// The stored time defaults to 0 when the path has no entry, so a frame at time 0 also
		// counts as already set.
		if (null != mInfo && new SharedPreferUtils(this).getValue(mPath, 0l) == mInfo.presentationTimeUs) {
			tv_set_thumb.setText(R.string.set_thumb_ed);
			tv_set_thumb.setEnabled(false);
		}
		tv_set_thumb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra(INFO, mInfo);
				intent.putExtra(PATH, mPath);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

}
