/*
 * Collects details for uploading one video, whose file path arrives in the launching intent under
 * "path", and passes them to FileUpdateProcessActivity. Tapping the game field opens
 * FileUpdateGameActivity for a result and writes the returned "game" extra into the field. The
 * description field shows a live character count against 300. Upload proceeds only when both the
 * name and the path are non-empty; game, tag and description go through as typed, so they may be
 * empty.
 */
package com.tortatix.myscreen.ui.file;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.androidplus.ui.ToastManager;
import com.tortatix.myscreen.R;
import com.tortatix.myscreen.ui.common.BaseActivity;
import com.tortatix.myscreen.util.ViewMapping;
import com.tortatix.myscreen.util.ViewMappingUtil;

public class FileUpdateConfigActivity extends BaseActivity{

    /**
     * Extra key shared by newIntent and the upload click handler.
     */
    private static final String PATH = "path";

    /**
     * Request codes for the two child screens. Only GAME is handled in onActivityResult; the
     * UPLOAD result is not read.
     */
    private static final int GAME = 10001;
    private static final int UPLOAD = 10002;

    @ViewMapping(id = R.id.et_video_game)
    TextView etVideoGame;
    @ViewMapping(id = R.id.et_video_info)
    EditText etVideoInfo;
    @ViewMapping(id = R.id.et_video_name)
    EditText etVideoName;
    @ViewMapping(id = R.id.et_video_tag)
    EditText etVideoTag;
    @ViewMapping(id = R.id.tv_upload)
    View tvUpload;
    @ViewMapping(id = R.id.tv_video_info_count)
    TextView tvVideoInfoCount;

    /**
     * Builds the intent that opens this screen. Without a path, every upload tap only shows the
     * toast.
     */
    public static Intent newIntent(Context context, String path) {
        Intent intent = new Intent(context, FileUpdateConfigActivity.class);
        intent.putExtra(PATH, path);
        return intent;
    }

    @Override
    public int getMainLayoutId() {
        return R.layout.activity_file_upload_config;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewMappingUtil.mapView(this, getRootView());
        setTitleStr(R.string.upload);

        etVideoGame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(FileUpdateConfigActivity.this, FileUpdateGameActivity.class), GAME);
            }
        });
        etVideoInfo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: 305 characters shows "305/300" in red, while 300 stays black. The limit
                // is only displayed; longer text is still passed on.
                int count = s.toString().length();
                tvVideoInfoCount.setText(count + "/300");
                if (count > 300) {
                    tvVideoInfoCount.setTextColor(getResources().getColor(android.R.color.holo_red_light));
                } else {
                    tvVideoInfoCount.setTextColor(getResources().getColor(android.R.color.black));
                }

            }
        });

        tvUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Name, game and tag are trimmed. Info is passed untrimmed, keeping its spaces and
                // line breaks.
                String name = etVideoName.getText().toString().trim();
                String game = etVideoGame.getText().toString().trim();
                String tag = etVideoTag.getText().toString().trim();
                String info = etVideoInfo.getText().toString();
                String path = getIntent().getStringExtra(PATH);
                // An empty name and a missing path both give the same toast.
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(path)) {
                    ToastManager.getInstance(getApplicationContext()).makeToast("name不全", false, false);
                } else {
                    startActivityForResult(FileUpdateProcessActivity.newIntent(FileUpdateConfigActivity.this, path, name, game, tag, info), UPLOAD);
                }
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A picker closed without RESULT_OK, for example by its back button, leaves the game text
        // unchanged.
        if (requestCode == GAME) {
            if (resultCode == RESULT_OK) {
                String stringExtra = data.getStringExtra("game");
                etVideoGame.setText(stringExtra);
            }
        }
    }
}
