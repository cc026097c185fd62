/*
 * Bridges a request to record into the system screen-capture permission prompt and on to
 * RecorderService. start() launches it with an orientation string. onCreate reads that string and
 * the shared preferences, shows a toast and opens the system UI's MediaProjection permission
 * activity. When that activity returns an intent, onActivityResult builds a RecorderMessage from
 * the display size, the stored definition and bitrate, and macState. It then starts the service
 * with that same intent. On both paths it reports RESULT_CANCELED and finishes, so it never stays
 * on screen.
 */
package com.tortatix.myscreen.ui.record;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.widget.Toast;

import com.tortatix.myscreen.R;
import com.tortatix.myscreen.common.DefinitionUtil;
import com.tortatix.myscreen.eventbus.RecorderMessage;
import com.tortatix.myscreen.service.RecorderService;
import com.tortatix.myscreen.storage.SharedPreferencesUtil;

public class StartRecordActivity extends Activity {
	private Context mContext;
	String mOrientation = "port";
	private SharedPreferencesUtil util;

	public static void start(Context context, String orientation) {
		Intent intent = new Intent(context, StartRecordActivity.class);
		intent.putExtra("orientation", orientation);
		// NEW_TASK is needed because the caller may be a non-Activity context, such as a service,
		// and Android refuses such launches without it.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_start_record);
		// Replaces the "port" default, so a launch without the extra leaves mOrientation null when
		// it is passed to DefinitionUtil.
		mOrientation = getIntent().getStringExtra("orientation");
		util = SharedPreferencesUtil.getInstance(this);
		startRecording(this);
	}

	private void startRecording(Context context) {
		mContext = context;
		Toast.makeText(this, "启动录屏程序，请稍等...", Toast.LENGTH_SHORT).show();
		Intent captureIntent = new Intent();
		// The permission screen is addressed by explicit package and class name. Request code 0 is
		// not checked when the result comes back.
		captureIntent.setClassName("com.android.systemui",
				"com.android.systemui.media.MediaProjectionPermissionActivity");
		startActivityForResult(captureIntent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the presence of data decides whether recording starts; resultCode is not inspected.
		if (data != null) {
			RecorderMessage recorderMessage = new RecorderMessage();
			// The title plus the millisecond timestamp gives each recording a distinct name,
			// unless two starts fall in the same millisecond.
			String filename = mContext.getResources().getString(R.string.record_title) + System.currentTimeMillis();
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			// Scales the physical display size by the stored definition level and the orientation
			// to get the encode width and height.
			Point dSize = DefinitionUtil.getDefinitionSize(size,
					util.getDefinition(), mOrientation);
			int width = dSize.x;
			int height = dSize.y;
			int bitrate = util.getBitrate();
			boolean macState = util.getMacState();

			recorderMessage.filename = filename;
			recorderMessage.screenWidth = width;
			recorderMessage.screenHeight = height;
			recorderMessage.macState = macState;
			recorderMessage.bitrate = bitrate;

			// The returned intent carries the projection grant, so it is re-addressed to
			// RecorderService instead of building a new intent, and the grant reaches the service.
			data.setClass(this, RecorderService.class);
			data.setAction("startRecord");
			Bundle bundle = new Bundle();
			bundle.putSerializable("recorderMessage", recorderMessage);
			data.putExtras(bundle);
			startService(data);
			Toast.makeText(this, "Screen recorder is running...",
					Toast.LENGTH_SHORT).show();
		}
		// Runs whether or not recording started, so this activity always closes after the prompt.
		setResult(RESULT_CANCELED);
		finish();
	}
}
