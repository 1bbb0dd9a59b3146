/*
 * Plays one video, either from a local path or a remote URL, and reports to the caller how
 * playback ended. onCreate reads the source and flags from the launching Intent, lets saved state
 * replace the URL and path, and wires the VideoView to a MediaController and to this activity's
 * listeners. Each onResume calls startPlay. startPlay starts the video and, for a URL, runs a
 * polling timer that hides the progress indicator. onCompletion and onError set a result for the
 * caller and finish after a short delay.
 */
package com.ralmerel.pdqute;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.ralmerel.pdqute.service.AnalyticsService;

import java.util.Timer;
import java.util.TimerTask;

public class VideoActivity extends AppCompatActivityExt implements View.OnClickListener, View.OnTouchListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener ,MediaPlayer.OnErrorListener {

    /**
     * Keys for the launching Intent's extras; the URL and path keys are also reused as keys in the
     * saved instance state.
     */
    public static final String ARG_VIDEO_URL = "video_url";
    public static final String ARG_VIDEO_ID = "video_id";
    public static final String ARG_VIDEO_PATH = "video_path";
    public static final String ARG_DOWNLOAD = "download";
    public static final String ARG_OFFLINE = "offline";
    public static final String ARG_CHECKFORMAT = "check";

    private VideoView mVideo;

    /**
     * mUrl holds a remote source and mPath a local one; startPlay uses mPath whenever it is
     * non-empty.
     */
    private String mUrl;
    private String mPath;
    private String mVideoId;
    private boolean mOffline;
    private boolean  mDownload;
    /**
     * Set on the UI thread when the progress indicator is shown for URL playback, and read by the
     * timer thread to decide whether the indicator still needs hiding.
     */
    private boolean  mIsProgressBarVisible;
    /**
     * Created anew by each URL playback in startPlay and cancelled in onPause.
     */
    private Timer mTimer;
    private MediaController mController;
    private LinearLayout mMC_Container;
    private boolean mCheck;
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        // The Handler is created on the main thread, so the Runnables posted to it in onCompletion
        // and onError run on the main thread.
        mHandler = new Handler();

        mIsProgressBarVisible = false;
        mCheck = false;
        mMC_Container = (LinearLayout) findViewById(R.id.mediaControllerContainer);

        Intent i = this.getIntent();
        if (i.getExtras().containsKey(ARG_VIDEO_URL)) {
            this.mUrl = i.getExtras().getString(ARG_VIDEO_URL);
            // A URL from the Intent clears the path, but a path extra read next still replaces it;
            // startPlay then plays the path, because it checks mPath first.
            mPath = null;
        }
        if (i.getExtras().containsKey(ARG_VIDEO_PATH)) {
            this.mPath = i.getExtras().getString(ARG_VIDEO_PATH);
        }

        if (i.getExtras().containsKey(ARG_DOWNLOAD)) {
            this.mDownload = i.getExtras().getBoolean(ARG_DOWNLOAD);
        }

        if (i.getExtras().containsKey(ARG_OFFLINE)) {
            this.mOffline = i.getExtras().getBoolean(ARG_OFFLINE);
        }
        if (i.getExtras().containsKey(ARG_VIDEO_ID)) {
            this.mVideoId = i.getExtras().getString(ARG_VIDEO_ID);
        }
        if (i.getExtras().containsKey(ARG_CHECKFORMAT)) {
            this.mCheck = i.getExtras().getBoolean(ARG_CHECKFORMAT);
        }

        // After recreation the saved URL and path replace the Intent values, even where the saved
        // values are null.
        if (savedInstanceState != null) {
            this.mPath = savedInstanceState.getString(ARG_VIDEO_PATH);
            mUrl = savedInstanceState.getString(ARG_VIDEO_URL);
        }
        mVideo = (VideoView) findViewById(R.id.videoPlayer);
        if (mVideo != null) {
            mController = new MediaController(this);
            mVideo.setMediaController(mController);
            // show(1000) keeps the playback controls visible for one second at start.
            mController.show(1000);
            mVideo.setOnTouchListener(this);
            mVideo.setOnCompletionListener(this);
            mVideo.setOnErrorListener(this);
        }

        AnalyticsService.sendAnalytics(this,this.getClass().getSimpleName(),"");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Playback is started on every resume rather than in onCreate, so coming back from the
        // background loads the current source again.
        startPlay();
    }

    @Override
    public void showProgress(boolean show) {
        View v = findViewById(R.id.progress);
        if (v != null)
            v.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the polling thread so it does not keep querying the player while paused; the next
        // resume creates a new one through startPlay.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        try {
            // The caller receives RESULT_OK with error=false and the id of the finished video, and
            // the activity closes 500 ms later.
            Intent intent = new Intent();
            intent.putExtra("error", false);
            intent.putExtra("video_id", mVideoId);
            setResult(Activity.RESULT_OK, intent);
        } catch (Exception e) {
            Logger.logError("Completion", e);
        }
        mHandler.postDelayed(new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        finish();
                    }
                });
            }
        }, 500);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The result is set only once the dialog reports back: RESULT_CANCELED with error=true,
        // then finish after 100 ms. Returning true tells VideoView the error is handled, so it
        // shows no error dialog of its own.
        Utils.showMessageDialog(this, R.string.bad_video, R.string.error, new OnQueryResult() {
            @Override
            public boolean onQueryResult(boolean done) {
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        Intent intent = new Intent();
                        intent.putExtra("error", true);
                        VideoActivity.this.setResult(Activity.RESULT_CANCELED, intent);
                        finish();
                    }
                }, 100);

                return false;
            }
        });

        return true;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        return false;
    }


    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The controller is anchored to the layout's container view once the media is prepared,
        // and only when both views exist.
        if (mMC_Container != null && mController != null) {
            mController.setAnchorView(mMC_Container);
        }
        mediaPlayer.start();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateLayout(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
    }

    public void updateLayout(boolean portrait) {
    }

    /**
     * Only the URL and path are kept across recreation; the flags and the video id are read again
     * from the Intent in onCreate.
     */
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString(ARG_VIDEO_URL, this.mUrl);

        savedInstanceState.putString(ARG_VIDEO_PATH, this.mPath);
    }

    public void startPlay() {
        Logger.logInfo("Video url: " + mUrl);
        // A local path takes priority over a URL; for a path the progress indicator is not shown
        // and no timer is started.
        if (!TextUtils.isEmpty(mPath)) {
            mVideo.setOnCompletionListener(this);
            mVideo.setOnPreparedListener(this);
            mVideo.setVideoPath(mPath);
            mVideo.start();
            mVideo.requestFocus();
        } else {
            if (!TextUtils.isEmpty(mUrl)) {
                setVisibility(R.id.progress, true);
                mIsProgressBarVisible = true;
                playVideo(mUrl);
                // hide the progress indicator once playback has actually advanced
                mTimer = new Timer();
                // The task runs every 200 ms from time 0 on the Timer's own thread. Once the
                // position passes 10 ms, the hiding is posted to the UI thread, because views may
                // only be changed there. The flag is cleared so this happens once. Exceptions are
                // caught so that a failed position query does not end the Timer thread.
                mTimer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            if (mVideo != null && mVideo.getCurrentPosition() > 10 && mIsProgressBarVisible == true) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mIsProgressBarVisible = false;
                                        setVisibility(R.id.progress, false);
                                    }
                                });
                            }
                        } catch (Exception ex) {
                        }
                    }
                }, 0, 200L);


            } else
                Toast.makeText(this, "Video can not be played.", Toast.LENGTH_SHORT).show();
        }
    }

    public void playVideo(String url) {
        // Does nothing for a null or empty URL or when the layout has no VideoView. The listeners
        // are set before the URI so that preparation and completion report to this activity.
        if (url != null && mVideo != null && !TextUtils.isEmpty(url)) {
            mVideo.setOnCompletionListener(this);
            mVideo.setOnPreparedListener(this);
            mVideo.setVideoURI(Uri.parse(url));
            mVideo.requestFocus();
            mVideo.start();
        }
    }
}
