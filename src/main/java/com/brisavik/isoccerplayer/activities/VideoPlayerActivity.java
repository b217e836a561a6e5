/*
 * Plays a single video with standard media controls, titled with the skill name passed in the
 * launching intent. When "VIDEO_IS_TIMER" is true, it plays a clip from the app's own resources
 * and appends " - Timer" to the title. Otherwise it plays the URI from "VIDEO_URL". Pressing Up
 * finishes the activity with RESULT_CANCELED.
 */
package com.brisavik.isoccerplayer.activities;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.VideoView;

import com.brisavik.isoccerplayer.R;

public class VideoPlayerActivity extends Activity {

    private VideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_video_player);

        // Extras must be present; all three keys are read without a fallback bundle.
        Bundle bundle = this.getIntent().getExtras();
        boolean isTimer = bundle.getBoolean("VIDEO_IS_TIMER");
        String videoURL = bundle.getString("VIDEO_URL");
        String skillName = bundle.getString("SKILL_TITLE");

        mVideoView = (VideoView) findViewById(R.id.basic_video_view);

        MediaController mediaController = new MediaController(this);
        // Anchoring the controller to the video view places the playback controls over it.
        mediaController.setAnchorView(mVideoView);
        mVideoView.setMediaController(mediaController);

        if (isTimer) {
            getActionBar().setTitle(skillName + " - Timer");
            // The timer clip is loaded from this app's package by a fixed resource id, not through
            // R, so it depends on that id staying the same.
            mVideoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/raw/2131034113"));
        } else {
            getActionBar().setTitle(skillName);
            mVideoView.setVideoURI(Uri.parse(videoURL));
            mVideoView.requestFocus();
        }

        // start is called right after the URI is set; the VideoView begins playback once the
        // source is prepared.
        mVideoView.start();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu, so the action bar offers only the Up button
        // handled below.
        return true;
    }


    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go back
                setResult(Activity.RESULT_CANCELED);
                this.finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
