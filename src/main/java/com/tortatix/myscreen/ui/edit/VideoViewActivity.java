/*
 * Screen that plays a recorded video, shows a horizontal strip of frame thumbnails, moves playback
 * with a two-pin range bar, and records a voice-over while the video plays, then merges that audio
 * into a new file. onCreate reads the path from the intent, loads the frame list in the background
 * and hands it to the adapter, which decodes each thumbnail on a single-thread executor.
 * recordFlag is shared state: startAudioRecord sets it and MediaMuxerTask clears it when done. It
 * decides whether stopping triggers merging and whether onDestroy stops the recorder.
 */
package com.tortatix.myscreen.ui.edit;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.androidplus.ui.ToastManager;
import com.edmodo.rangebar.RangeBar;
import com.tortatix.myscreen.R;
import com.tortatix.myscreen.recorder.MediaRecordFunc;
import com.tortatix.myscreen.ui.common.BaseActivity;
import com.tortatix.myscreen.util.DensityUtil;
import com.tortatix.myscreen.util.FileUtil;
import com.tortatix.myscreen.util.ViewMapping;
import com.tortatix.myscreen.util.ViewMappingUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VideoViewActivity extends BaseActivity {
    /**
     * Intent extra key for the video file path; newIntent writes it and onCreate reads it.
     */
    public static final String PATH = "path";

    @ViewMapping(id = R.id.recycler)
    RecyclerView recyclerView;

    @ViewMapping(id = R.id.video)
    VideoView videoView;

    @ViewMapping(id = R.id.image_add_voice)
    ImageView image_add_voice;

    @ViewMapping(id = R.id.iv_play)
    View play;

    @ViewMapping(id = R.id.range)
    RangeBar range;

    private String mPath;
    private String mAudioPath;
    /**
     * One thread, so thumbnail decodes run one at a time in submission order; shut down in
     * onDestroy.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Last known left and right pin indices, compared in the change listener to find which pin
     * moved.
     */
    private int preL = 0, preR = 100;
    private boolean recordFlag = false;

    private MediaRecordFunc mediaRecordFunc;

    public static Intent newIntent(Context context, String path) {
        Intent intent = new Intent(context, VideoViewActivity.class);
        intent.putExtra(PATH, path);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The @ViewMapping fields are used right after this, so mapping must run first.
        ViewMappingUtil.mapView(this, getRootView());
        mPath = getIntent().getStringExtra(PATH);

        setTitleBar();


        if (!TextUtils.isEmpty(mPath)) {
            // With a null or empty path, the video view is given no source.
            videoView.setVideoPath("file://" + mPath);
        }

        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        // Frame extraction runs off the main thread; onPostExecute sets the adapter on the UI
        // thread.
        new AsyncTask<Void, Integer, List<VideoInfo>>() {
            @Override
            protected List<VideoInfo> doInBackground(Void... params) {
                List<VideoInfo> frames = null;
                try {
                    frames = VideoEditor.getFrames(mPath);
                } catch (IOException e) {
                    e.printStackTrace();
                    // An empty list instead of null, because the adapter calls frames.size() in
                    // its constructor.
                    frames = new ArrayList<>();
                }
                return frames;
            }

            @Override
            protected void onPostExecute(List<VideoInfo> videoInfoList) {
                recyclerView.setAdapter(new VideoFrameAdapter(videoInfoList));
            }
        }.execute();

        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.start();
                v.setVisibility(View.GONE);
            }
        });
        image_add_voice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles recording. While recording, it stops playback and recording, which
                // starts merging; otherwise it starts recording.
                if (recordFlag) {
                    videoView.stopPlayback();
                    stopAudioRecord();
                } else {
                    startAudioRecord();
                }
            }
        });

        //视频准备好之前禁用范围选择器
        range.setEnabled(false);

        //屏蔽范围选择的高度显示
        range.setTickHeight(0);
        // 100 ticks, so a pin index acts as a percentage of the duration in the seek below.
        range.setTickCount(100);
        range.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch to the bar's own handling.
                return false;
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The video reaching its end also stops recording, and merges if a recording was
                // running.
                stopAudioRecord();
            }
        });
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Enabled only here because seeking needs getDuration, which is known only once
                // the player is prepared.
                range.setEnabled(true);
                range.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
                    @Override
                    public void onIndexChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex) {
                        boolean isPlay = videoView.isPlaying();
                        if (isPlay) videoView.start();
                        videoView.pause();
                        play.setVisibility(View.VISIBLE);
                        // cur starts as the left index. If the right pin moved it becomes the
                        // right index, and if the left moved too the left wins, since it is
                        // checked last. Example: pins (0,100) become (0,40), so preR becomes 40
                        // and cur is 40; with a duration of 60000 ms, seekTo gets 60000*40/100 =
                        // 24000.
                        int cur = leftPinIndex;
                        if (preR != rightPinIndex) {
                            preR = rightPinIndex;
                            cur = rightPinIndex;
                        }
                        if (preL != leftPinIndex) {
                            preL = leftPinIndex;
                            cur = leftPinIndex;
                        }
                        Log.e("VideoView", "videoView.getDuration()=" + videoView.getDuration());
                        videoView.seekTo(videoView.getDuration() * cur / 100);
                    }
                });
                // Starts and pauses at once, leaving the player paused with the play button shown.
                videoView.start();
                videoView.pause();
                play.setVisibility(View.VISIBLE);

            }
        });
    }

    private void startAudioRecord() {
        recordFlag = true;
        play.setVisibility(View.GONE);
        image_add_voice.setImageResource(R.drawable.stop_record_audio);
        videoView.start();
        // The audio goes next to the video with every ".mp4" in the path replaced, e.g. /x/a.mp4
        // becomes /x/a.aac.
        mAudioPath = mPath.replace(".mp4", ".aac");
        mediaRecordFunc = MediaRecordFunc.getInstance();
        mediaRecordFunc.startRecordAndFile(mAudioPath);
    }

    private void stopAudioRecord() {
        play.setVisibility(View.VISIBLE);
        image_add_voice.setImageResource(R.drawable.start_record_audio);
        if (mediaRecordFunc != null) {
            mediaRecordFunc.stopRecordAndFile();
        }
        // Merges only if a recording was started; otherwise stopping just resets the play button
        // and icon.
        if (recordFlag) new MediaMuxerTask().execute();
    }

    @Override
    public int getMainLayoutId() {
        return R.layout.activity_view_video;
    }

    public void setTitleBar() {
        setTitleStr("配音");
    }

    @Override
    protected void onResume() {
        super.onResume();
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
        // Stops the recorder if the screen closes while recordFlag is still set.
        if (recordFlag) mediaRecordFunc.stopRecordAndFile();
        // shutdownNow drops queued thumbnail decodes and interrupts the running one.
        executor.shutdownNow();
    }

    /**
     * Merges the recorded audio into the video off the UI thread, showing a progress dialog until
     * it finishes.
     */
    private class MediaMuxerTask extends AsyncTask<Integer, Integer, Boolean> {

        private ProgressDialog dialog;

        public MediaMuxerTask() {
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(VideoViewActivity.this);
            dialog.setMessage("正在生成视频...");
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            String videoPath = mPath;
            String audioPath = mAudioPath;

            // If either file is missing, nothing is merged and false leads to the error toast.
            if (FileUtil.isFileExist(audioPath)
                    && FileUtil.isFileExist(videoPath)) {
                // Output name: the video path with ".mp4" removed plus "-dubbing.mp4", e.g.
                // /x/a.mp4 becomes /x/a-dubbing.mp4.
                File file = new File(videoPath.replace(".mp4", "") + "-dubbing.mp4");
                try {
                    Log.e("VideoView", file.getAbsolutePath());
                    VideoEditor.addVoice(videoPath, audioPath, file.getAbsolutePath());
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
            // Cleared whatever the result, so the next press starts a new recording.
            recordFlag = false;
            if (result) {
                ToastManager.getInstance(VideoViewActivity.this).makeToast("生成完毕，请进入我的视频查看", false);
            } else {
                ToastManager.getInstance(VideoViewActivity.this).makeToast("视频生成出错了！", false);
            }
        }
    }


    /**
     * Shows one thumbnail per VideoInfo. start and end hold the first and last index, so end is -1
     * for an empty list.
     */
    class VideoFrameAdapter extends RecyclerView.Adapter {
        private final List<VideoInfo> mFrames;
        public int start;
        public int end;

        public VideoFrameAdapter(List<VideoInfo> frames) {
            mFrames = frames;
            start = 0;
            end = frames.size() - 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            ImageView imageView = new ImageView(viewGroup.getContext());
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    DensityUtil.dip2px(viewGroup.getContext(), 50));
            imageView.setLayoutParams(params);
            RecyclerView.ViewHolder viewHolder = new RecyclerView.ViewHolder(imageView) {
            };
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
            final ImageView imageView = (ImageView) viewHolder.itemView;
            // Views are recycled, so the task from this view's previous binding, kept in its tag,
            // is cancelled. A cancelled AsyncTask skips onPostExecute, so a stale bitmap never
            // lands here.
            AsyncTask preTask = (AsyncTask) imageView.getTag();
            if (preTask != null) {
                preTask.cancel(true);
            }
            AsyncTask<Void, Integer, Bitmap> task = new AsyncTask<Void, Integer, Bitmap>() {
                @Override
                protected void onPreExecute() {
                    // Runs during executeOnExecutor, before setTag, so the tag still holds the
                    // previous task.
                    AsyncTask preTask = (AsyncTask) imageView.getTag();
                    if (preTask != null) {
                        preTask.cancel(true);
                    }
                    // Placeholder shown until the decode finishes or when it returns null.
                    imageView.setImageResource(R.drawable.ic_launcher);
                }

                @Override
                protected Bitmap doInBackground(Void... params) {
                    // position is captured at bind time; the frame is decoded from the file by its
                    // presentation time.
                    return VideoEditor.getFrameBitmap(mPath, mFrames.get(position).presentationTimeUs);
                }

                @Override
                protected void onPostExecute(Bitmap bitmap) {
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }.executeOnExecutor(executor);
            // Stored so the next bind of this view can cancel it.
            imageView.setTag(task);
        }

        @Override
        public int getItemCount() {
            return mFrames.size();
        }
    }
}
