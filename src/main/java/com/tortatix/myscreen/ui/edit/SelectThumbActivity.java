/*
 * Shows a grid of a video's key frames so one can be picked as its thumbnail. Frames and their
 * bitmaps are gathered off the main thread, then added together so the two lists stay
 * index-aligned for the adapter. Tapping a cell opens the big view for that frame, and a confirmed
 * result from there is passed straight back to this screen's caller before it closes.
 */
package com.tortatix.myscreen.ui.edit;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.tortatix.myscreen.R;
import com.tortatix.myscreen.ui.common.BaseActivity;
import com.tortatix.myscreen.util.DensityUtil;
import com.tortatix.myscreen.util.ViewMapping;
import com.tortatix.myscreen.util.ViewMappingUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists a video's key frames to choose its thumbnail from. The stored one is marked; a tap shows
 * that frame big, and the choice made there is handed back to the caller.
 */
public class SelectThumbActivity extends BaseActivity {
    public static final String PATH = "path";
    public static final String TIME = "time";
    private static final int SHOW_BIG = 1;

    @ViewMapping(id = R.id.grid_thumb)
    GridView gridThumb;

    private String mPath;
    /**
     * Compared by getView with each frame's presentationTimeUs to pick the cell that gets marked.
     */
    private long mTime;
    /**
     * Index-aligned with mThumbs: the bitmap at i belongs to the frame at i, and both are filled
     * only in onPostExecute.
     */
    private final List<VideoInfo> mFrames = new ArrayList<>();
    private final List<Bitmap> mThumbs = new ArrayList<>();

    /**
     * @param time the frame stored as this video's thumbnail, 0 when none
     */
    public static Intent newIntent(Context context, String path, long time) {
        Intent intent = new Intent(context, SelectThumbActivity.class);
        intent.putExtra(PATH, path);
        intent.putExtra(TIME, time);
        return intent;
    }

    @Override
    public int getMainLayoutId() {
        return R.layout.activity_select_thumb;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds the @ViewMapping fields such as gridThumb, so it must come before any use of them.
        ViewMappingUtil.mapView(this, getRootView());
        setTitleStr(R.string.select_thumb);
        mPath = getIntent().getStringExtra(PATH);
        mTime = getIntent().getLongExtra(TIME, 0);
        final ThumbAdapter adapter = new ThumbAdapter();
        gridThumb.setAdapter(adapter);
        gridThumb.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                startActivityForResult(SelectThumbShowBigActivity.newIntent(SelectThumbActivity.this, mPath, mFrames.get(position)), SHOW_BIG);
            }
        });

        new AsyncTask<Void, Integer, List<VideoInfo>>() {
            // Bitmaps are collected in the task's own list and handed over on the main thread, so
            // the adapter's lists never change off the UI thread.
            private final List<Bitmap> thumbs = new ArrayList<>();

            @Override
            protected List<VideoInfo> doInBackground(Void... params) {
                List<VideoInfo> frames;
                try {
                    frames = VideoEditor.getFrames(mPath);
                } catch (IOException e) {
                    e.printStackTrace();
                    frames = new ArrayList<>();
                }
                for (VideoInfo frame : frames) {
                    // One bitmap per frame in the same order, which keeps the two lists aligned.
                    thumbs.add(VideoEditor.getFrameBitmap(mPath, frame.presentationTimeUs));
                }
                return frames;
            }

            @Override
            protected void onPostExecute(List<VideoInfo> frames) {
                mFrames.addAll(frames);
                mThumbs.addAll(thumbs);
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a confirmed choice closes this screen; any other result from the big view leaves
        // the grid open.
        if (requestCode == SHOW_BIG && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    class ThumbAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mFrames.size();
        }

        @Override
        public VideoInfo getItem(int position) {
            return mFrames.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused as is; the 80 dp height, crop and padding are set only
            // when a cell is first made.
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = new ImageView(parent.getContext());
                imageView.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        DensityUtil.dip2px(parent.getContext(), 80)));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                int padding = DensityUtil.dip2px(parent.getContext(), 3);
                imageView.setPadding(padding, padding, padding, padding);
            }
            imageView.setImageBitmap(mThumbs.get(position));
            // the stored thumbnail is framed in green
            imageView.setBackgroundResource(getItem(position).presentationTimeUs == mTime ? R.color.color_green : 0);
            return imageView;
        }
    }
}
