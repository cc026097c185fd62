/*
 * Backs a list view of files. Each row shows either a directory with a count of its contents or a
 * video with its date and a frame thumbnail, and both are loaded off the UI thread by per-row
 * AsyncTasks. A checkbox selection set is shared by the select-all methods, deleteFiles and the
 * row checkboxes, and every change reports its size to OnSelectedChangeListener. Tapping a row
 * expands one action panel at a time, with cut, add-voice, thumbnail, rename and upload actions.
 * The thumbnail screen is started for result with request code 1000, and the activity must pass
 * that result to changeThumb, which stores the chosen frame time per path for LoadThumbTask to
 * read.
 */
package com.tortatix.myscreen.ui.file;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidplus.util.StringUtil;
import com.tortatix.myscreen.R;
import com.tortatix.myscreen.ui.edit.SelectThumbActivity;
import com.tortatix.myscreen.ui.edit.VideoCutActivity;
import com.tortatix.myscreen.ui.edit.VideoEditor;
import com.tortatix.myscreen.ui.edit.VideoInfo;
import com.tortatix.myscreen.ui.edit.VideoViewActivity;
import com.tortatix.myscreen.util.FileExploreHelper;
import com.tortatix.myscreen.util.FileInfo;
import com.tortatix.myscreen.util.FileUtil;
import com.tortatix.myscreen.util.SharedPreferUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FileAdapter extends BaseAdapter {

    /**
     * Checked rows. The field is public, so callers can read the selection directly; every
     * onChange call reports its size.
     */
    public Set<FileInfo> mSelectFiles = new HashSet<>();
    /**
     * Kept by reference as passed to the constructor, so entries added or removed by the caller
     * appear after the next notifyDataSetChanged.
     */
    private List<FileInfo> mFiles;
    private LayoutInflater mInflater;
    private OnSelectedChangeListener onSelectedChangeListener;
    private boolean editable;
    /**
     * Index of the single row whose action panel is open, or -1 when none is open; getView
     * compares each position against it.
     */
    private int mSelectPos = -1;
    Activity mActivity;
    /**
     * Stores one frame time per file path, in the units of VideoInfo.presentationTimeUs; reads
     * default to 0L when no time was saved.
     */
    SharedPreferUtils sp;

    /**
     * The most recently built rename dialog; the submit and cancel handlers dismiss whatever this
     * field holds when they run.
     */
    private Dialog changeDialog;

    public FileAdapter(Activity activity, List<FileInfo> files) {
        mFiles = files;
        this.mInflater = LayoutInflater.from(activity);
        this.mActivity = activity;
        sp = new SharedPreferUtils(mActivity);
    }

    /**
     * Expects a "path" string extra and a serialized VideoInfo under "info". The time is saved
     * only if the path matches a listed file; the refresh then makes getView start a new
     * LoadThumbTask, which reads the saved time.
     */
    public void changeThumb(Intent data) {
        String path = data.getStringExtra("path");
        VideoInfo info = (VideoInfo) data.getSerializableExtra("info");
        for (FileInfo fileInfo : mFiles) {
            if (fileInfo.getPath().equals(path)) {
                sp.setValue(path, info.presentationTimeUs);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Collapses the open action panel; every panel action calls this after launching its screen.
     */
    public void reset() {
        mSelectPos = -1;
        notifyDataSetChanged();
    }


    /**
     * Updates the path as well as the name, so later actions and the stored-time lookup use the
     * renamed file.
     */
    private void setName(int pos, String path, String name) {
        mFiles.get(pos).setName(name);
        mFiles.get(pos).setPath(path);
        notifyDataSetChanged();
    }


    public void setOnSelectedChangeListener(OnSelectedChangeListener onSelectedChangeListener) {
        this.onSelectedChangeListener = onSelectedChangeListener;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        notifyDataSetChanged();
    }

    /**
     * Deletes each selected file on disk, then clears the selection and reports a count of 0.
     * Entries stay in mFiles and no refresh happens here, so the caller has to reload the list.
     */
    public void deleteFiles() {
        for (FileInfo fileInfo : mSelectFiles) {
            FileUtil.deleteFile(fileInfo.getPath());
        }
        mSelectFiles.clear();
        if (onSelectedChangeListener != null) {
            onSelectedChangeListener.onChange(mSelectFiles.size());
        }
    }

    /**
     * Toggles by comparing sizes only. For example, with 5 files and 5 selected it clears the
     * selection; with 5 files and 3 selected it selects all 5.
     */
    public void setSelectAll() {
        if (mFiles.size() == mSelectFiles.size()) {
            setSelectAll(false);
        } else {
            setSelectAll(true);
        }
    }

    /**
     * Replaces the selection instead of merging into it, then notifies the listener and redraws so
     * every checkbox matches.
     */
    public void setSelectAll(boolean selectAll) {
        mSelectFiles.clear();
        if (selectAll) {
            mSelectFiles.addAll(mFiles);
        }
        if (onSelectedChangeListener != null) {
            onSelectedChangeListener.onChange(mSelectFiles.size());
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFiles.size();
    }

    @Override
    public Object getItem(int position) {
        return mFiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent; the holder caches the view lookups so recycled rows skip
            // findViewById.
            convertView = mInflater.inflate(R.layout.layout_file_explore_item, null);
            holder = new ViewHolder();
            holder.fileName = (TextView) convertView.findViewById(R.id.file_name);
            holder.fileSize = (TextView) convertView.findViewById(R.id.file_size);
            holder.fileIcon = (ImageView) convertView.findViewById(R.id.file_icon);
            holder.fileShare = (ImageView) convertView.findViewById(R.id.tv_file_share);
            holder.fileCheck = (CheckBox) convertView.findViewById(R.id.ck_file_delete);
            holder.optView = convertView.findViewById(R.id.ly_file_opt);
            holder.fileEdit = convertView.findViewById(R.id.tv_file_edit);
            holder.fileAddVoice = convertView.findViewById(R.id.tv_file_add_voice);
            holder.fileThumb = convertView.findViewById(R.id.tv_file_thumb);
            holder.fileChangeName = convertView.findViewById(R.id.tv_change_name);
            holder.fileUpload = convertView.findViewById(R.id.tv_file_upload);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final FileInfo fileInfo = mFiles.get(position);

        // Cancelling the task left on a recycled view makes AsyncTask skip its onPostExecute.
        // Without this, an earlier row's count could land on this row.
        LoadFileCountTask fileCountTask = (LoadFileCountTask) convertView.getTag(R.id.key_loadFileCountTask);
        if (fileCountTask != null) {
            fileCountTask.cancel(true);
        }
        // A fresh task is created on every bind because an AsyncTask can execute only once;
        // loadFileCount runs the instance stored under this tag.
        fileCountTask = new LoadFileCountTask(holder, fileInfo);
        convertView.setTag(R.id.key_loadFileCountTask, fileCountTask);

        LoadThumbTask thumbTask = (LoadThumbTask) convertView.getTag(R.id.key_loadThumbTask);
        if (thumbTask != null) {
            thumbTask.cancel(true);
        }
        thumbTask = new LoadThumbTask(holder, fileInfo);
        convertView.setTag(R.id.key_loadThumbTask, thumbTask);

        if (fileInfo.isDirectory()) {
            holder.fileName.setText(fileInfo.getName());
            holder.fileIcon.setImageResource(R.drawable.file_type_direct);
            // Shows only the unit suffix until the count is known.
            holder.fileSize.setText("项");
            loadFileCount(convertView, fileInfo);
        } else {
            holder.fileName.setText(fileInfo.getName());
            holder.fileIcon.setImageResource(R.drawable.play);
            // fileInfo.date is passed to Date, so it is read as milliseconds since the epoch.
            holder.fileSize.setText(new SimpleDateFormat("yyyy-MM-dd  HH:mm").format(new Date(fileInfo.date)));
            thumbTask.execute();
        }

        // For png files the image itself replaces the play icon; the thumbnail task has still been
        // started for them in the branch above.
        if (fileInfo.getType().equals("png")) {
            holder.fileIcon.setImageURI(Uri.fromFile(new File(mFiles.get(position).getPath())));
        }
        // The old listener is removed before the checked state is restored. Otherwise setChecked
        // on a recycled view would fire the previous row's listener and change mSelectFiles.
        holder.fileCheck.setOnCheckedChangeListener(null);
        if (mSelectFiles.contains(fileInfo)) {
            holder.fileCheck.setChecked(true);
        } else {
            holder.fileCheck.setChecked(false);
        }
        holder.fileCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mSelectFiles.add(fileInfo);
                } else {
                    mSelectFiles.remove(fileInfo);
                }
                if (onSelectedChangeListener != null) {
                    onSelectedChangeListener.onChange(mSelectFiles.size());
                }
            }
        });
        // Edit mode swaps the expand button for the selection checkbox.
        if (editable) {
            holder.fileShare.setVisibility(View.GONE);
            holder.fileCheck.setVisibility(View.VISIBLE);
        } else {
            holder.fileShare.setVisibility(View.VISIBLE);
            holder.fileCheck.setVisibility(View.GONE);
        }
        // Opens the file with ACTION_VIEW as video/mp4 through a file Uri. Exceptions, such as no
        // app handling the intent, are printed and ignored.
        holder.fileIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mFiles.get(position).isDirectory()) {
                    try {
                        FileInfo file = mFiles.get(position);
                        Intent it = new Intent(Intent.ACTION_VIEW);
                        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        it.putExtra("oneshot", 0);
                        it.putExtra("configchange", 0);
                        File file2 = new File(file.getPath());
                        Uri uri = Uri.fromFile(file2);
                        it.setDataAndType(uri, "video/mp4");
                        v.getContext().startActivity(it);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // The panel is shown only for the expanded row and never in edit mode. Its listeners are
        // rebound on each bind so they capture this row's fileInfo.
        if (position == mSelectPos && !editable) {
            holder.optView.setVisibility(View.VISIBLE);
            holder.fileEdit.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.getContext().startActivity(VideoCutActivity.newIntent(v.getContext(), fileInfo.getPath()));
                    reset();
                }
            });
            holder.fileAddVoice.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.getContext().startActivity(VideoViewActivity.newIntent(v.getContext(), fileInfo.getPath()));
                    reset();
                }
            });
            holder.fileThumb.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the currently stored frame time so the picker can start there. The
                    // result for request code 1000 must be routed to changeThumb.
                    mActivity.startActivityForResult(SelectThumbActivity.newIntent(v.getContext(), fileInfo.getPath(), sp.getValue(fileInfo.path, 0L)), 1000);
                    reset();
                }
            });
            holder.fileChangeName.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is opened first, then the panel collapses; the dialog keeps pos
                    // and fileInfo for the rename.
                    changeNamedialog(position, fileInfo);
                    reset();
                }
            });
            holder.fileUpload.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.getContext().startActivity(FileUpdateConfigActivity.newIntent(v.getContext(), fileInfo.getPath()));
                    reset();
                }
            });

            holder.fileShare.setImageResource(R.drawable.ic_collape);

        } else {
            holder.optView.setVisibility(View.GONE);
            holder.fileShare.setImageResource(R.drawable.ic_explore);

        }
        // Tapping the open row closes it, and tapping another row moves the panel there. When the
        // last row is toggled, onExplorer also fires; for example, with 4 files, tapping row 3
        // calls onExplorer(3).
        holder.fileShare.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectPos == position) {
                    mSelectPos = -1;
                } else {
                    mSelectPos = position;
                }
                notifyDataSetChanged();
                if (mFiles.size() - 1 == position && onSelectedChangeListener != null) {
                    onSelectedChangeListener.onExplorer(position);
                }
            }
        });
        // The whole row toggles exactly like the expand button.
        convertView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSelectPos == position) {
                    mSelectPos = -1;
                } else {
                    mSelectPos = position;
                }
                notifyDataSetChanged();
                if (mFiles.size() - 1 == position && onSelectedChangeListener != null) {
                    onSelectedChangeListener.onExplorer(position);
                }
            }
        });
        return convertView;
    }

    /**
     * A cached count other than -1 is shown directly. Otherwise the task stored on this view by
     * getView is executed, so this must run after that setTag.
     */
    private void loadFileCount(View convertView, FileInfo fileInfo) {
        ViewHolder holder = (ViewHolder) convertView.getTag();
        if (fileInfo.getFileCount() != -1) {
            holder.fileSize.setText(fileInfo.getFileCount() + "项");
        } else {
            if (fileInfo.isDirectory()) {
                ((LoadFileCountTask) convertView.getTag(R.id.key_loadFileCountTask)).execute();
            }
        }
    }

    private class ViewHolder {
        TextView fileName, fileSize;
        ImageView fileIcon;
        ImageView fileShare;
        CheckBox fileCheck;
        View optView;
        View fileAddVoice;
        View fileEdit;
        View fileThumb;
        View fileChangeName;
        View fileUpload;

    }

    /**
     * onChange receives the current selection size; onExplorer receives the position of the last
     * row whenever that row is toggled.
     */
    interface OnSelectedChangeListener {
        void onChange(int count);

        void onExplorer(int pos);
    }

    /**
     * Counts entries of FileExploreHelper.VALID_TYPES under the directory on a background thread
     * and writes the count into the FileInfo. Later binds then show the cached value without
     * starting a task.
     */
    private class LoadFileCountTask extends AsyncTask<Integer, Integer, Boolean> {

        WeakReference<ViewHolder> viewHolderWeakReference;
        WeakReference<FileInfo> fileInfoWeakReference;

        LoadFileCountTask(ViewHolder viewHolder, FileInfo fileInfo) {
            this.viewHolderWeakReference = new WeakReference<>(viewHolder);
            this.fileInfoWeakReference = new WeakReference<>(fileInfo);
        }

        @Override
        protected Boolean doInBackground(Integer... integers) {
            FileInfo fileInfo = fileInfoWeakReference.get();
            int count = FileUtil.calcFileContent(new File(fileInfo.getPath()), FileExploreHelper.VALID_TYPES);
            fileInfo.setFileCount(count);
            return fileInfo.getFileCount() != -1;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // A count of -1 leaves the bare unit suffix in place.
            if (success) {
                FileInfo info = fileInfoWeakReference.get();
                ViewHolder holder = this.viewHolderWeakReference.get();
                holder.fileSize.setText(info.getFileCount() + "项");
            }
        }
    }

    /**
     * Extracts a frame of the video at the stored time, or at 0 when none is stored, and sets it
     * as the icon's background behind the play image.
     */
    private class LoadThumbTask extends AsyncTask<Integer, Integer, Bitmap> {

        WeakReference<ViewHolder> viewHolderWeakReference;
        WeakReference<FileInfo> fileInfoWeakReference;

        LoadThumbTask(ViewHolder viewHolder, FileInfo fileInfo) {
            this.viewHolderWeakReference = new WeakReference<>(viewHolder);
            this.fileInfoWeakReference = new WeakReference<>(fileInfo);
        }

        @Override
        protected void onPreExecute() {
            // Clears the background so a recycled row does not show the previous file's frame
            // while loading.
            viewHolderWeakReference.get().fileIcon.setBackground(null);
        }

        @Override
        protected Bitmap doInBackground(Integer... integers) {
            FileInfo fileInfo = fileInfoWeakReference.get();
            Bitmap res = null;
            try {
                // Any extraction failure yields null, and onPostExecute then leaves the icon
                // without a frame.
                res = VideoEditor.getFrameBitmapBig(fileInfo.path, sp.getValue(fileInfo.path, 0L));
            } catch (Exception e) {
                e.printStackTrace();
            }

            return res;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                viewHolderWeakReference.get().fileIcon.setBackground(new BitmapDrawable(mActivity.getResources(), bitmap));
            }
        }
    }


    /**
     * Builds and shows a rename dialog prefilled with the current name. Submit validates the name
     * through checkName, renames the file on disk, and only on success updates the list entry and
     * closes the dialog. Each call replaces changeDialog.
     */
    public void changeNamedialog(final int pos, final FileInfo fileInfo) {

        LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.popmenu_change_name, null, false);
        final EditText edit_change = (EditText) view.findViewById(R.id.edit_change);
        edit_change.setText(fileInfo.getName());
        ImageView button_clear = (ImageView) view.findViewById(R.id.button_clear);


        final TextView btn_submit = (TextView) view.findViewById(R.id.btn_submit);
        btn_submit.setText("确定");
        btn_submit.getPaint().setFakeBoldText(true);
        final TextView btn_cancel = (TextView) view.findViewById(R.id.btn_cancel);
        btn_cancel.setText("取消");
        btn_cancel.getPaint().setFakeBoldText(true);

        button_clear.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                edit_change.setText("");
            }
        });
        btn_submit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String newName = edit_change.getText().toString();
                int rel = checkName(newName);
                if (rel == 0) {
                    File file = new File(fileInfo.getPath());
                    // Only the name before the extension changes, in the same folder. For example,
                    // path /sdcard/clip.mp4 with name clip renamed to trip becomes /sdcard/trip.mp4.
                    String newPath = new File(file.getParent(), newName + file.getName().substring(fileInfo.getName().length())).getPath();
                    // renameTo returns false on failure; the dialog then stays open so the user
                    // can retry.
                    if (file.renameTo(new File(newPath))) {
                        setName(pos, newPath, newName);
                        changeDialog.dismiss();
                        Toast.makeText(mActivity, "重命名成功:)", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mActivity, "重命名失败:(", Toast.LENGTH_SHORT).show();
                    }
                } else if (rel == 1) {
                    Toast.makeText(mActivity, "命名不能为空:(", Toast.LENGTH_SHORT).show();
                } else if (rel == 2) {
                    Toast.makeText(mActivity, "命名含有非法字符(. / or \\)", Toast.LENGTH_SHORT).show();
                } else if (rel == 3) {
                    Toast.makeText(mActivity, "已经有相同名字的视频了:(", Toast.LENGTH_SHORT).show();
                }
            }
        });
        btn_cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeDialog.dismiss();
            }
        });

        changeDialog = new Dialog(mActivity, R.style.DialogStyleMiddle);
        changeDialog.setContentView(view);
        changeDialog.setCanceledOnTouchOutside(true);
        changeDialog.setCancelable(true);
        WindowManager windowManager = mActivity.getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp = changeDialog.getWindow().getAttributes();
        // Width is in pixels; for example, a 1080-pixel-wide display gives a 960-pixel dialog.
        lp.width = display.getWidth() - 120;
        lp.gravity = Gravity.CENTER;
        lp.alpha = 1;
        changeDialog.getWindow().setAttributes(lp);
        changeDialog.show();

    }


    /**
     * Returns 0 for a valid name, 1 for null or empty, 2 for a name containing '.', '/' or '\\',
     * and 3 for a name equal to any listed name. Checks run in that order, so "" gives 1 and "a.b"
     * gives 2. The file's own entry is included, so resubmitting the unchanged name gives 3.
     */
    private int checkName(String name) {

        if (StringUtil.isNullOrEmpty(name)) {
            return 1;
        }

        // Rejecting dots keeps the extension handling in the rename correct, because the suffix is
        // cut at the old name's length.
        if (name.contains(".") || name.contains("/") || name.contains("\\")) {
            return 2;
        }

        for (FileInfo fileInfo : mFiles) {
            if (fileInfo.getName().equals(name)) {
                return 3;
            }
        }
        return 0;
    }
}
