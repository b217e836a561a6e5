/*
 * Shows one training assignment and lets the player mark it complete or watch its skill video.
 * newInstance stores the Assignment as a Parcelable argument, and onCreate reads it back into
 * mAssignment. onViewCreated fills the title, instructions and points, then shows either the
 * complete-button area or the done area based on the assignment's complete flag. Pressing complete
 * sends a PUT for that assignment. On success it swaps the two areas and sets the flag on the same
 * object; the video button passes the URL and name to VideoPlayerActivity.
 */
package com.brisavik.isoccerplayer.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brisavik.isoccerplayer.R;
import com.brisavik.isoccerplayer.activities.VideoPlayerActivity;
import com.brisavik.isoccerplayer.classes.ISHttpClient;
import com.brisavik.isoccerplayer.classes.Session;
import com.brisavik.isoccerplayer.models.Assignment;
import com.segment.android.Analytics;
import com.segment.android.models.Props;

import org.apache.http.Header;
import org.json.JSONObject;

public class PlayerWorkFragment extends Fragment {

    private Assignment mAssignment;
    private static final String ARG_ASSIGNMENT = "assignment";

    protected RelativeLayout mCompleteParent, mDoneParent;
    protected Button mCompleteButton, mVideoButton;
    protected TextView mTitle, mPoints, mInstructions;
    protected ProgressBar mProgressBar;

    /**
     * Passing the assignment through arguments lets the framework hand it back when it recreates
     * the fragment.
     */
    public static PlayerWorkFragment newInstance(Assignment assignment) {
        PlayerWorkFragment fragment = new PlayerWorkFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_ASSIGNMENT, assignment);
        fragment.setArguments(args);
        return fragment;
    }

    public PlayerWorkFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.onCreate(getActivity().getApplicationContext());
        if (getArguments() != null) {
            // Reads the same key that newInstance wrote. Every later method uses this object.
            mAssignment = (Assignment) getArguments().get(ARG_ASSIGNMENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_player_work, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
        getActivity().getActionBar().setTitle("Training");
        mTitle = (TextView) view.findViewById(R.id.player_work_title);
        mVideoButton = (Button) view.findViewById(R.id.player_work_video_button);
        mInstructions = (TextView) view.findViewById(R.id.player_work_instructions_description);
        mCompleteParent = (RelativeLayout) view.findViewById(R.id.player_work_complete_parent);
        mDoneParent = (RelativeLayout) view.findViewById(R.id.player_work_done_view);
        mPoints = (TextView) view.findViewById(R.id.player_work_points_label);
        mCompleteButton = (Button) view.findViewById(R.id.player_work_complete_button);
        mProgressBar = (ProgressBar) view.findViewById(R.id.player_work_progress);

        mTitle.setText(mAssignment.videoName);
        mInstructions.setText(mAssignment.instructions);
        // Points get a leading plus sign, so 10 shows as "+10".
        mPoints.setText("+" + mAssignment.points);

        // Lets long instructions scroll inside the fixed-size TextView.
        mInstructions.setMovementMethod(new ScrollingMovementMethod());

        // The progress bar stays hidden until a completion request is in flight.
        mProgressBar.setVisibility(View.INVISIBLE);
        // Exactly one of the two panels is visible: the done panel for a finished assignment,
        // otherwise the complete panel.
        if (mAssignment.complete) {
            mCompleteParent.setVisibility(View.INVISIBLE);
            mDoneParent.setVisibility(View.VISIBLE);
        } else {
            mCompleteParent.setVisibility(View.VISIBLE);
            mDoneParent.setVisibility(View.INVISIBLE);
        }

        mCompleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                completePressed();
            }
        });

        mVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSkillVideo();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        Analytics.activityStart(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.activityResume(getActivity());
        Analytics.screen("A-Work Detail View");
    }

    @Override
    public void onPause() {
        Analytics.activityPause(getActivity());
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        Analytics.activityStop(getActivity());
    }

    public void completePressed() {
        // The progress bar shows while the request runs, and both callbacks hide it again.
        mProgressBar.setVisibility(View.VISIBLE);
        Session currentSession = Session.getInstance(getActivity().getApplicationContext());

        RequestParams params = new RequestParams();
        params.add("authenticity_token", currentSession.csrfToken);
        params.add("assignment[complete]", "true");

        // PUT to "assignments/<assignmentId>" with complete set to "true" and the session's
        // authenticity token.
        ISHttpClient.put("assignments/"+mAssignment.assignmentId, params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, org.apache.http.Header[] headers, JSONObject scoreData) {
                Analytics.track("A-completeWork", new Props("category", "iSoccerWork", "label", "Player"));
                mProgressBar.setVisibility(View.INVISIBLE);
                mCompleteParent.setVisibility(View.INVISIBLE);
                mDoneParent.setVisibility(View.VISIBLE);
                // Setting the flag on the held object means a later onViewCreated on this
                // instance, such as after returning from the video, starts with the done panel.
                mAssignment.complete = true;
            }

            @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, Throwable error, JSONObject responseObject) {
                // On failure the panels stay as they were, so the player can press complete again.
                mProgressBar.setVisibility(View.INVISIBLE);
                if (getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), "Failed to submit Message, please try again.", Toast.LENGTH_SHORT).show();
                }
            }

        });
    }
    public void showSkillVideo() {
        Intent playVideo = new Intent(getActivity(), VideoPlayerActivity.class);
        // VIDEO_IS_TIMER false, together with the assignment's URL and name, are the extras the
        // player activity receives for a skill video.
        playVideo.putExtra("VIDEO_IS_TIMER", false);
        playVideo.putExtra("VIDEO_URL", mAssignment.videoUrl);
        playVideo.putExtra("SKILL_TITLE", mAssignment.videoName);
        playVideo.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        getActivity().startActivity(playVideo);
    }
}
