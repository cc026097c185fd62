/*
 * Shows the recording settings screen and lets the user edit it. On creation it binds the
 * annotated views and reads from SharedPreferencesUtil the stored definition, the bitrate, the MAC
 * and Wi-Fi flags and the floating-window flag, then renders them. Tapping the definition, bitrate
 * or window row starts a child screen with request code 0, 1 or 2, and onActivityResult uses the
 * same codes to refresh the matching label. Each switch flips an in-memory flag, swaps its icon
 * and writes the flag straight back to storage, so macEnable and wifiEnable must mirror the stored
 * values loaded in initView.
 */
package com.tortatix.myscreen.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortatix.myscreen.R;
import com.tortatix.myscreen.common.BitrateUtil;
import com.tortatix.myscreen.common.DefinitionUtil;
import com.tortatix.myscreen.storage.SharedPreferencesUtil;
import com.tortatix.myscreen.ui.common.BaseActivity;
import com.tortatix.myscreen.util.FileUtil;
import com.tortatix.myscreen.util.ViewMapping;
import com.tortatix.myscreen.util.ViewMappingUtil;

import java.io.File;

public class SettingActivity extends BaseActivity  implements View.OnClickListener {
    /**
     * Holds the activity itself, set in initView and used to build the launch intents for the
     * child screens.
     */
    private Context mContext;

    @ViewMapping(id = R.id.layout_definition)
    private RelativeLayout layout_definition;
    @ViewMapping(id = R.id.layout_bitrate)
    private RelativeLayout layout_bitrate;
    @ViewMapping(id = R.id.text_definition)
    private TextView text_definition;
    @ViewMapping(id = R.id.text_bitrate)
    private TextView text_bitrate;
    @ViewMapping(id = R.id.switch_mac)
    private ImageView switch_mac;
    @ViewMapping(id = R.id.switch_wifi)
    private ImageView switch_wifi;
    @ViewMapping(id = R.id.text_path)
    private TextView text_path;
    /**
     * Shared preference store fetched in initView; onClick and setIsWindowOpenText rely on it
     * having been set there first.
     */
    private SharedPreferencesUtil util;
    /**
     * Cached switch states that start false and are overwritten from storage in initView before
     * any tap can toggle them.
     */
    private boolean macEnable = false;
    private boolean wifiEnable = false;

    @ViewMapping(id = R.id.layout_window)
    RelativeLayout mLayoutWindow;

    @ViewMapping(id = R.id.tv_window_open)
    TextView mWindowView;

    /**
     * Explicit intent for callers, carrying no extras.
     */
    public static Intent getLaunchIntent(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, SettingActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run after super.onCreate so the root view exists, and before initView, which
        // dereferences the annotated fields.
        ViewMappingUtil.mapView(this, getRootView());
        initView(this);
    }

    @Override
    public int getMainLayoutId() {
        return R.layout.activity_setting;
    }

    private void initView(Context context) {
        mContext = context;
        setTitleStr(R.string.title_setting);
        setLeftBtnImage(R.drawable.icon_back);
        getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 获取默认的分辨率、码率、MAC开关、Wifi开关
        util = SharedPreferencesUtil.getInstance(mContext);
        macEnable = util.getMacState();
        wifiEnable = util.getWIFIState();

        // The stored codes are turned into display text by the helper classes, and the path label
        // shows the directory returned by FileUtil.getFilePath.
        text_definition.setText(DefinitionUtil.getDefinition(util.getDefinition()));
        text_bitrate.setText(BitrateUtil.getBitrate(util.getBitrate()));
        text_path.setText(FileUtil.getFilePath());

        layout_definition.setOnClickListener(this);
        layout_bitrate.setOnClickListener(this);
        mLayoutWindow.setOnClickListener(this);
        switch_mac.setOnClickListener(this);
        switch_wifi.setOnClickListener(this);
        // Tapping the path asks the system to open the recording directory with any handler that
        // accepts a file URI of wildcard type.
        text_path.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                File file =  new File(FileUtil.getFilePath());
                intent.setDataAndType(Uri.fromFile(file),"*/*");
                startActivity(intent);
            }
        });

        // Sets each icon to match the loaded state, so the first tap flips away from the correct
        // picture.
        if(macEnable) {
            switch_mac.setImageResource(R.drawable.switch_on);
        } else {
            switch_mac.setImageResource(R.drawable.switch_off);
        }

        if(wifiEnable) {
            switch_wifi.setImageResource(R.drawable.switch_on);
        } else {
            switch_wifi.setImageResource(R.drawable.switch_off);
        }
        setIsWindowOpenText();
    }

    /**
     * Shared handler for the three rows and the two switches; the checks are separate ifs, but
     * each view id matches at most one of them.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_definition) {
            // Request codes 0, 1 and 2 are the values onActivityResult branches on, so changing
            // one here needs the same change there.
            startActivityForResult(DefinitionActivity.getLaunchIntent(mContext), 0);
        }
        if (v.getId() == R.id.layout_bitrate) {
            startActivityForResult(BitrateActivity.getLaunchIntent(mContext), 1);
        }

        if (v.getId() == R.id.layout_window) {
            startActivityForResult(WindowSettingActivity.getLaunchIntent(mContext), 2);
        }
        if(v.getId() == R.id.switch_mac) {
            // Flag and icon change together, then the new value is persisted at once; for example,
            // when the switch is on, a tap gives false, switch_off and saveMacState(false).
            if(macEnable) {
                macEnable = false;
                switch_mac.setImageResource(R.drawable.switch_off);
            } else {
                macEnable = true;
                switch_mac.setImageResource(R.drawable.switch_on);
            }
            util.saveMacState(macEnable);
        }
        if(v.getId() == R.id.switch_wifi) {
            if(wifiEnable) {
                wifiEnable = false;
                switch_wifi.setImageResource(R.drawable.switch_off);
            } else {
                wifiEnable = true;
                switch_wifi.setImageResource(R.drawable.switch_on);
            }
            util.saveWIFIState(wifiEnable);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A child that finishes without setting result data lands here; only the window screen
        // (code 2) still needs a refresh, because it saves its switch state directly to storage
        // rather than returning it.
        if (data == null) {
            if (requestCode == 2) {
                setIsWindowOpenText();
            }
            return;
        }

        if (requestCode == 0) {
            // Falls back to 1 and 2000000 if the child returns an intent without the extra.
            int definition = data.getIntExtra("definition", 1);
            text_definition.setText(DefinitionUtil.getDefinition(definition));
        } else if (requestCode == 1) {
            int bitrate = data.getIntExtra("bitrate", 2000000);
            text_bitrate.setText(BitrateUtil.getBitrate(bitrate));
        }
    }

    /**
     * Reads the floating-window flag from storage rather than from a field, so the label reflects
     * whatever WindowSettingActivity saved.
     */
    private void setIsWindowOpenText() {
        if (util.IsWindowOpen()) {
            mWindowView.setText("已开启");
        } else {
            mWindowView.setText("未开启");
        }
    }
}
