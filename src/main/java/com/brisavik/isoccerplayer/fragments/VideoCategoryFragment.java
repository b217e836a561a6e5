/*
 * Lists the videos for one skill topic fetched from the server and filters them by difficulty with
 * four radio buttons. The topic comes through the argument bundle set by newInstance. It becomes
 * the action-bar title and is sent as the skill_topic parameter of the GET request. The full
 * response is kept in mVideoList, while the adapter shows a filtered copy built by updateFilter,
 * so changing the radio choice never fetches again. A ViewFlipper shows a progress bar while the
 * request runs and the list once it ends. Tapping a video opens VideoPlayerActivity with that
 * video's URL and name.
 */
package com.brisavik.isoccerplayer.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brisavik.isoccerplayer.R;
import com.brisavik.isoccerplayer.activities.VideoPlayerActivity;
import com.brisavik.isoccerplayer.adapters.VideoArrayAdapter;
import com.brisavik.isoccerplayer.classes.ISHttpClient;
import com.brisavik.isoccerplayer.models.Video;
import com.brisavik.isoccerplayer.models.VideoList;
import com.segment.android.Analytics;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoCategoryFragment extends Fragment {
    /**
     * Key under which newInstance stores the topic and onCreate reads it back.
     */
    private static final String SELECTED_TOPIC = "SELECTED_TOPIC";

    private String mSelectedTopic;

    protected VideoArrayAdapter mVideoArrayAdapter;
    /**
     * The complete, unfiltered response. It stays null until the first successful fetch, and
     * updateFilter does nothing while it is null.
     */
    protected VideoList mVideoList;
    protected ListView mVideoListView;
    protected ViewFlipper mViewFlipper;
    protected ProgressBar mProgressBar;
    protected RadioButton mRadioAll;
    protected RadioButton mRadioBasic;
    protected RadioButton mRadioModerate;
    protected RadioButton mRadioDifficult;

    public static VideoCategoryFragment newInstance(String selectedTopic) {
        VideoCategoryFragment fragment = new VideoCategoryFragment();
        Bundle args = new Bundle();
        args.putString(SELECTED_TOPIC, selectedTopic);
        fragment.setArguments(args);
        return fragment;
    }

    public VideoCategoryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.onCreate(getActivity().getApplicationContext());

        if (getArguments() != null) {
            mSelectedTopic = getArguments().getString(SELECTED_TOPIC);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_video_category, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance){
        super.onViewCreated(view,savedInstance);

        getActivity().getActionBar().setTitle(mSelectedTopic);

        mVideoListView = (ListView) view.findViewById(R.id.video_category_list_view);
        mViewFlipper = (ViewFlipper) view.findViewById(R.id.video_category_view_flipper);
        mProgressBar = (ProgressBar) view.findViewById(R.id.video_category_progress);
        mRadioAll = (RadioButton) view.findViewById(R.id.video_radio_all);
        mRadioBasic = (RadioButton) view.findViewById(R.id.video_radio_basic);
        mRadioModerate = (RadioButton) view.findViewById(R.id.video_radio_moderate);
        mRadioDifficult = (RadioButton) view.findViewById(R.id.video_radio_difficult);

        // All four buttons share one handler. The clicked view itself is ignored, because
        // updateFilter reads which button is checked.
        mRadioAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRadioButtonClicked(v);
            }
        });
        mRadioBasic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRadioButtonClicked(v);
            }
        });
        mRadioModerate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRadioButtonClicked(v);
            }
        });
        mRadioDifficult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRadioButtonClicked(v);
            }
        });

        mVideoArrayAdapter = new VideoArrayAdapter(getActivity());
        mVideoListView.setAdapter(mVideoArrayAdapter);

        mVideoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition reads from the adapter, which holds the filtered list, so the
                // position matches the row the user sees.
                Video video = (Video) mVideoListView.getItemAtPosition(position);
                System.out.println("video url: "+ video.videoUrl);
                Intent i = new Intent(getActivity(), VideoPlayerActivity.class);
                // These extras tell VideoPlayerActivity to play this video as a plain video rather
                // than a timed one.
                i.putExtra("VIDEO_IS_TIMER", false);
                i.putExtra("VIDEO_URL", video.videoUrl);
                i.putExtra("SKILL_TITLE", video.name);
                i.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
                getActivity().startActivity(i);
            }
        });

        // Starts on the (empty) list; getVideoList switches straight to the progress bar while its
        // request runs.
        showProgressIndicator(false);

        try{
            getVideoList();
        } catch(JSONException e){
            e.printStackTrace();
        }
    }

    @Override
    public void onStart(){
        super.onStart();
        Analytics.activityStart(getActivity());
    }

    @Override
    public void onResume(){
        super.onResume();

        Analytics.activityResume(getActivity());
        Analytics.screen("A-Video Category Screen");
    }

    @Override
    public void onPause(){
        Analytics.activityPause(getActivity());

        super.onPause();
    }

    @Override
    public void onStop(){
        super.onStop();
        Analytics.activityStop(getActivity());
    }

    /**
     * Shows the progress bar, then GETs the videos for the selected topic. Both callbacks switch
     * back to the list before doing anything else, so the spinner never stays up after a reply.
     */
    public void getVideoList() throws JSONException{
        showProgressIndicator(true);

        RequestParams requestParams = new RequestParams();
        requestParams.add("skill_topic", mSelectedTopic);

        ISHttpClient.get("videos", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray videosData) {

                showProgressIndicator(false);

                VideoList videoList = new VideoList();
                videoList.importDataFromJSON(videosData);
                // setVideoList stores the full list and applies the current filter.
                setVideoList(videoList);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                showProgressIndicator(false);

                // The toast is skipped when the fragment is no longer attached; the list keeps
                // what it showed before.
                if (getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), "Video List Update Failed", Toast.LENGTH_SHORT).show();
                }
            }

        });
    }

    public void onRadioButtonClicked(View view){
        updateFilter();
    }

    /**
     * Builds a new list from mVideoList, keeping videos whose diffLevel matches the first checked
     * button in the order All, Basic, Moderate, Difficult. Matching ignores case, so with
     * diffLevels "Basic", "moderate" and "BASIC" and Basic checked, two videos are shown. If no
     * button is checked, the list stays empty and the adapter is cleared.
     */
    protected void updateFilter(){
        // Nothing to filter until the video list has loaded
        if(mVideoList == null){
            return;
        }

        VideoList tempList = new VideoList();

        if(mRadioAll.isChecked()){
            for(Video tempVideo : mVideoList.videos){
                tempList.videos.add(tempVideo);
            }
        } else if(mRadioBasic.isChecked()){
            for(Video tempVideo : mVideoList.videos){
                if(tempVideo.diffLevel.equalsIgnoreCase("basic")){
                    tempList.videos.add(tempVideo);
                }
            }
        } else if(mRadioModerate.isChecked()){
            for(Video tempVideo : mVideoList.videos){
                if(tempVideo.diffLevel.equalsIgnoreCase("moderate")){
                    tempList.videos.add(tempVideo);
                }
            }
        } else if(mRadioDifficult.isChecked()){
            for(Video tempVideo : mVideoList.videos){
                if(tempVideo.diffLevel.equalsIgnoreCase("difficult")){
                    tempList.videos.add(tempVideo);
                }
            }
        }

        // Clearing first means the adapter holds only the filtered videos, never a mix with an
        // earlier filter.
        if(mVideoArrayAdapter != null){
            mVideoArrayAdapter.clear();
            mVideoArrayAdapter.addAll(tempList.videos);
        }

    }

    /**
     * Keeps the full, unfiltered list as the source for filtering. The adapter then shows the
     * videos of the difficulty checked, which may have been checked before the list arrived.
     */
    protected void setVideoList(VideoList videoList) {
        mVideoList = videoList;
        // This full fill is at once replaced by updateFilter below, so the list ends up filtered.
        if(mVideoArrayAdapter != null) {
            mVideoArrayAdapter.clear();
            mVideoArrayAdapter.addAll(mVideoList.videos);
        }
        updateFilter();
    }

    /**
     * Finds each child by its index rather than a fixed position, so the order of the children in
     * the layout does not matter.
     */
    public void showProgressIndicator(boolean showIt){
        if(showIt){
            mViewFlipper.setDisplayedChild(mViewFlipper.indexOfChild(mProgressBar));
        } else {
            mViewFlipper.setDisplayedChild(mViewFlipper.indexOfChild(mVideoListView));
        }
    }
}
