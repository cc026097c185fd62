/*
 * Lists the files of one directory and lets the user select and delete them. onResume starts a
 * background task that reads the directory through FileExploreHelper. When the task finishes it
 * refills mFiles, which the FileAdapter uses as its data, and notifies the adapter. The right
 * title button toggles edit mode, which shows the select-all/delete bar. The adapter reports the
 * selection count back through onChange, and the delete button acts only when that count is above
 * zero. After each finished load a popup ad may be shown, depending on a remote config switch.
 */
package com.tortatix.myscreen.ui.file;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baoshan.dabaitu.AppConnect;
import com.umeng.analytics.MobclickAgent;
import com.tortatix.myscreen.R;
import com.tortatix.myscreen.ui.common.BaseActivity;
import com.tortatix.myscreen.util.FileExploreHelper;
import com.tortatix.myscreen.util.FileInfo;
import com.tortatix.myscreen.util.FileUtil;
import com.tortatix.myscreen.util.ViewMapping;
import com.tortatix.myscreen.util.ViewMappingUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class FileExploreActivity extends BaseActivity implements FileAdapter.OnSelectedChangeListener {

    @ViewMapping(id = R.id.file_explore_list)
    private ListView mFileListView;
    @ViewMapping(id = R.id.ly_opt)
    private View ly_opt;
    @ViewMapping(id = R.id.tv_select_all)
    private TextView tv_select_all;
    @ViewMapping(id = R.id.tv_delete)
    private TextView tv_delete;


    /**
     * The adapter is built over this same list, so it is changed in place with clear/addAll and
     * never reassigned; otherwise the adapter would keep showing the old contents.
     */
    private List<FileInfo> mFiles = new ArrayList<FileInfo>();
    private String mSdCardPath = FileUtil.getFilePath();
    /**
     * The directory being shown. It is updated only when a load for a path succeeds, so a
     * cancelled or null load keeps the old path.
     */
    private String mCurrentPath = mSdCardPath;// 主目录
    private CustomViewFilesTask mCustomViewFilesTask;


    private FileAdapter mFileAdapter = null;

    /**
     * Count of selected files, kept current by onChange. It decides whether the delete button
     * opens a confirmation.
     */
    private int dels = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Views must be bound before initViews touches them.
        ViewMappingUtil.mapView(this,getRootView());
        AppConnect.getInstance(this).initPopAd(this);
        initViews();
    }
    /**
     * Edit-mode flag flipped by the right title button; it starts false.
     */
    private boolean editing;
    private void getAd(){
        String siwitch = AppConnect.getInstance(this).getConfig("switchqq", "off");
        // nextInt(1) returns a value in [0, 1), so always 0; only the "switchqq" config value,
        // defaulting to "off", decides whether the popup appears.
        int r = new Random().nextInt(1);
        if(siwitch.equals("on") && (r == 0)){
            AppConnect.getInstance(this).showPopAd(this);
        }
    }

    @Override
    public int getMainLayoutId() {
        return R.layout.activity_file_explore;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, so changes made while another screen was in front are picked
        // up.
        viewFiles(mCurrentPath);
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1000 is handled; the returned data goes to the adapter to update a
        // thumbnail.
        if (resultCode == RESULT_OK)
            switch (requestCode) {
                case 1000:
                    mFileAdapter.changeThumb(data);
                    break;
            }
    }

    /**
     * 初始化列表控件
     */
    private void initViews() {
        setTitleBar();

        // Because the adapter wraps mFiles, the load task's in-place changes appear once it calls
        // notifyDataSetChanged.
        mFileAdapter = new FileAdapter(this, mFiles);
        mFileAdapter.setOnSelectedChangeListener(this);
        mFileListView.setAdapter(mFileAdapter);

        tv_select_all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mFileAdapter.setSelectAll();
            }
        });
        tv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing selected the button does nothing and no dialog opens.
                if(dels >0){
                    new AlertDialog.Builder(view.getContext()).setMessage("确认删除所选文件？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletes the selected files, then reloads the current directory so
                            // the list matches what is on disk.
                            mFileAdapter.deleteFiles();
                            viewFiles(mCurrentPath);
                            dialog.dismiss();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }
            }
        });

        setRightBtnImage(R.drawable.icon_delete);
        final ImageView rbt = getRightBtn();
        rbt.setVisibility(View.VISIBLE);
        rbt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editing = !editing;
                rbt.setImageResource(editing ? R.drawable.icon_finish : R.drawable.icon_delete);
                mFileAdapter.setEditable(editing);
                // The option bar is visible only while editing.
                ly_opt.setVisibility(!editing ? View.GONE : View.VISIBLE);

            }
        });

    }

    /**
     * 设置标题栏
     */
    public void setTitleBar() {
        setTitleStr(R.string.my_videos);
    }


    /**
     * 显示当前目录下的文件
     *
     * @param filePath 当前目录
     */
    private void viewFiles(String filePath) {
        // 取消之前的异步线程任务
        if (mCustomViewFilesTask != null && !mCustomViewFilesTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so an older, slower
            // load cannot overwrite the new one.
            mCustomViewFilesTask.cancel(true);
        }
        // A fresh task is needed for each call because an AsyncTask instance can execute only
        // once.
        mCustomViewFilesTask = new CustomViewFilesTask(filePath);
        // 启动显示文件的异步线程任务
        mCustomViewFilesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onChange(int value) {
        // Called by the adapter when the selection changes. For example, 3 gives the delete label
        // plus "(3)", and 0 gives the bare label.
        dels = value;
        tv_delete.setText(getString(R.string.delete) + (value > 0 ? "(" + value + ")" : ""));
    }

    @Override
    public void onExplorer(int lastVisibleItem) {
        // Scrolls to the position the adapter asks for.
        mFileListView.smoothScrollToPosition(lastVisibleItem);
    }

    /**
     * Reads one directory listing off the UI thread. The path comes from the constructor, and the
     * varargs passed to execute are ignored.
     */
    class CustomViewFilesTask extends AsyncTask<String, Long, ArrayList<FileInfo>> {
        private String filePath;

        public CustomViewFilesTask(String path) {
            this.filePath = path;
        }

        @Override
        protected ArrayList<FileInfo> doInBackground(String... params) {
            // Runs on a worker thread, so it must not touch views or mFiles.
            return FileExploreHelper.getFiles(filePath);
        }

        @Override
        protected void onPostExecute(ArrayList<FileInfo> result) {
            // A null result leaves the list, the adapter and mCurrentPath as they were.
            if (result != null) {
                mCurrentPath = filePath;
                mFiles.clear();
                mFiles.addAll(result);
                // The returned list is emptied after its elements were copied into mFiles; mFiles
                // keeps its own references.
                result.clear();
                mFileAdapter.notifyDataSetChanged();
                // Each new listing starts scrolled to the top.
                mFileListView.setSelection(0);
            }
            // The ad check runs after every completed load, even when the result was null.
            getAd();
        }
    }
}
