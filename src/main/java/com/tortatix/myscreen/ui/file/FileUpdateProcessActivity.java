/*
 * Uploads the file whose path is in the launching intent and shows the progress. onCreate binds
 * views and starts the request through UploadHelper right away. The callback updates a percentage
 * label and the circular UploadProgressView while bytes are sent, opens FileUploadSuccessActivity
 * on success, and shows the failure message as a toast. The cancel button and onDestroy both
 * cancel the request through the stored handle. newIntent also stores name, game, tag and info,
 * but only the path is read back in this class.
 */
package com.tortatix.myscreen.ui.file;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.androidplus.ui.ToastManager;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.tortatix.myscreen.R;
import com.tortatix.myscreen.ui.common.BaseActivity;
import com.tortatix.myscreen.util.ViewMapping;
import com.tortatix.myscreen.util.ViewMappingUtil;

public class FileUpdateProcessActivity extends BaseActivity {

    /**
     * Extra keys that newIntent writes; readers must use the same strings.
     */
    private static final String PATH = "path";
    private static final String NAME = "name";
    private static final String GAME = "game";
    private static final String TAG = "tag";
    private static final String INFO = "info";

    @ViewMapping(id = R.id.pg_upload_process)
    UploadProgressView pg_upload_process;
    @ViewMapping(id = R.id.tv_upload_process)
    TextView tvUploadProcess;
    @ViewMapping(id = R.id.tv_upload_cancel)
    View tvUploadCancel;

    /**
     * Handle of the running request, cancelled by the cancel button and at destroy; it is null
     * until uploadByApi runs.
     */
    private HttpHandler http;
    private AsyncTask<Void, Integer, String> uploadTask;

    public static Intent newIntent(Context context, String path, String name, String game, String tag, String info) {
        Intent intent = new Intent(context, FileUpdateProcessActivity.class);
        intent.putExtra(PATH, path);
        intent.putExtra(NAME, name);
        intent.putExtra(GAME, game);
        intent.putExtra(TAG, tag);
        intent.putExtra(INFO, info);
        return intent;
    }

    @Override
    public int getMainLayoutId() {
        return R.layout.activity_file_upload_process;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be mapped before the listener is attached and before any upload callback
        // touches them.
        initView();

        tvUploadCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (http != null) {
                    http.cancel(true);
                }
            }
        });
        // Each onCreate starts a new request.
        uploadByApi();
    }

    private void uploadByApi() {
        http = UploadHelper.upload(getIntent().getStringExtra(PATH), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // The success screen opens on top of this one, which stays in the back stack.
                startActivity(FileUploadSuccessActivity.getLaunchIntent(FileUpdateProcessActivity.this));
            }

            @Override
            public void onFailure(HttpException e, String message) {
                ToastManager.getInstance(getApplicationContext()).makeToast(message, false, false);
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                // Skips updates when the total is unknown or zero, which would otherwise divide by
                // zero.
                if (total <= 0) return;
                // Multiplying before dividing keeps integer precision. Example: 2,500,000 of
                // 10,000,000 bytes gives 25, so the label shows "25%" and the view draws a
                // 90-degree slice.
                long count = current * 100 / total;
                tvUploadProcess.setText(count + "%");
                pg_upload_process.setProgress((int) (current * 100 / total));
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (http != null) {
            // Cancels the request so no callbacks arrive after the screen is destroyed.
            http.cancel(true);
        }
    }

    @Deprecated
    private void upload() {
        uploadTask = new AsyncTask<Void, Integer, String>() {

            @Override
            protected String doInBackground(Void... params) {
                return "";
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                pg_upload_process.setProgress(values[0]);
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                if (!TextUtils.isEmpty(result)) {
                    startActivity(new Intent(FileUpdateProcessActivity.this, FileUploadSuccessActivity.class));
                }
            }
        };
        uploadTask.execute();
    }

    private void initView() {
        ViewMappingUtil.mapView(this, getRootView());
        setTitleStr(R.string.upload);
    }
}
