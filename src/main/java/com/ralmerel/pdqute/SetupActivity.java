/*
 * Shows the portal's tutorial videos in a list and opens the tapped one in VideoActivity. onCreate
 * connects the list to an initially empty adapter, then starts a background API call. On success
 * the call fills the adapter; on failure it shows the error message. Each row shows the video's
 * name and, when there is one, a thumbnail loaded from the portal by Glide. The progress indicator
 * is shown before the call and hidden in both completion paths.
 */
package com.ralmerel.pdqute;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.nanotasks.BackgroundWork;
import com.nanotasks.Completion;
import com.nanotasks.Tasks;
import com.ralmerel.pdqute.models.Video;
import com.ralmerel.pdqute.models.Videos;
import com.ralmerel.pdqute.service.AnalyticsService;

import java.util.ArrayList;

/**
 * "Setup Tutorial": lists the tutorial videos from the portal; a tap plays one in VideoActivity.
 */
public class SetupActivity extends AppCompatActivityExt implements AdapterView.OnItemClickListener {

    /**
     * Starts empty and is filled only when the API reports success, so taps can happen only on
     * loaded videos.
     */
    private VideosAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup);

        mAdapter = new VideosAdapter(this, getLayoutInflater());
        ListView list = (ListView) findViewById(R.id.setupVideosListView);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);

        loadVideos();
        AnalyticsService.sendAnalytics(this, getClass().getSimpleName(), "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        initStyle();
    }

    private void loadVideos() {
        showProgress(true);
        Tasks.executeInBackground(this, new BackgroundWork<Videos>() {
            @Override
            public Videos doInBackground() throws Exception {
                // Runs off the main thread. Both Completion callbacks run after it finishes, and
                // they refer to the activity through SetupActivity.this.
                return PDQuteAppCommon.getApplication(SetupActivity.this).getApi().get_videos();
            }
        }, new Completion<Videos>() {
            @Override
            public void onSuccess(Context context, Videos result) {
                showProgress(false);
                // A successful status replaces the whole list. A failed status shows the server's
                // message only when there is one; otherwise the list just stays as it was.
                if (result != null && result.getStatus()) {
                    mAdapter.clear();
                    mAdapter.addAll(result.getVideos());
                } else if (result != null && !TextUtils.isEmpty(result.getMessage())) {
                    Utils.showMessageDialog(SetupActivity.this, result.getMessage(), R.string.warning, null);
                }
            }

            @Override
            public void onError(Context context, Exception e) {
                showProgress(false);
                // Any exception from the API call ends here, with its message shown in a warning
                // dialog.
                Utils.showMessageDialog(SetupActivity.this, e.getMessage(), R.string.warning, null);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Video video = mAdapter.getItem(position);
        Bundle b = new Bundle();
        // The video path goes through getImageUrl, the same helper the rows use for thumbnails, to
        // become a full address. The id is passed as text.
        b.putString(VideoActivity.ARG_VIDEO_URL, getApi().getImageUrl(video.video));
        b.putString(VideoActivity.ARG_VIDEO_ID, String.valueOf(video.video_id));
        startActivity(VideoActivity.class, b);
    }

    private class VideosAdapter extends ArrayAdapter<Video> {

        private final LayoutInflater mInflater;

        VideosAdapter(Context context, LayoutInflater inflater) {
            // The row layout and name view are given to ArrayAdapter, but getView below does its
            // own binding.
            super(context, R.layout.setup_video_row, R.id.setupVideoName, new ArrayList<Video>());
            mInflater = inflater;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows scrolled off screen are reused, so every view in the row is set again below.
            View view = convertView;
            if (view == null)
                view = mInflater.inflate(R.layout.setup_video_row, parent, false);

            // Binds the name, then the thumbnail from the same Video.
            Video video = getItem(position);
            ((TextView) view.findViewById(R.id.setupVideoName)).setText(video.name);
            ImageView thumbnail = (ImageView) view.findViewById(R.id.setupVideoThumbnail);
            if (!TextUtils.isEmpty(video.thumbnail)) {
                Glide.with(SetupActivity.this).load(getApi().getImageUrl(video.thumbnail)).into(thumbnail);
            } else {
                // Clears any image left over from the row's previous video when this one has no
                // thumbnail.
                thumbnail.setImageDrawable(null);
            }
            return view;
        }
    }
}
