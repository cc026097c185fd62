/*
 * Confirmation screen shown after an upload succeeds. Its layout comes from getMainLayoutId
 * through BaseActivity, and it only sets the title.
 */
package com.tortatix.myscreen.ui.file;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tortatix.myscreen.R;
import com.tortatix.myscreen.ui.common.BaseActivity;

public class FileUploadSuccessActivity extends BaseActivity {
	
	public static Intent getLaunchIntent(Context context){
		Intent intent = new Intent(context, FileUploadSuccessActivity.class);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		init();
	}
	
	private void init(){
		setTitleStr(R.string.upload);
	}

	@Override
	public int getMainLayoutId() {
		return R.layout.file_upload_success_layout;
	}
}
