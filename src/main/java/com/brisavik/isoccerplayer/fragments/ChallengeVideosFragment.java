/*
 * Shows the videos for one skill's challenge, loaded from the server, and starts a player when one
 * is tapped. newInstance stores the skill and a starting high level in the arguments, and onCreate
 * reads them back. onCreateView inflates the layout, and onViewCreated binds the views, wires the
 * adapter and click handler, then sends two asynchronous requests. getVideoList imports the
 * fetched videos with the current high level, hands them to setVideoList and flips to the list.
 * getHighLevel fetches the newest graph entry and fetches the videos again only when its high
 * level differs from the stored one.
 */
package com.brisavik.isoccerplayer.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brisavik.isoccerplayer.R;
import com.brisavik.isoccerplayer.activities.VideoPlayerActivity;
import com.brisavik.isoccerplayer.adapters.VideoArrayAdapter;
import com.brisavik.isoccerplayer.classes.ISHttpClient;
import com.brisavik.isoccerplayer.models.Skill;
import com.brisavik.isoccerplayer.models.Video;
import com.brisavik.isoccerplayer.models.VideoList;
import com.segment.android.Analytics;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChallengeVideosFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_SKILL = "skill";
    /**
     * These keys must match between newInstance, which writes them, and onCreate, which reads
     * them.
     */
    private static final String ARG_HIGH_LEVEL = "highLevel";
	
    /**
     * Caches the layout's views so the request callbacks can reach them, but only after populate
     * has run on the inflated view.
     */
    private static class VideoListViewHolder {
		
		private static final int LAYOUT_RESOURCE_ID = R.layout.fragment_challenge_videos;

		ViewFlipper viewFlipper; 
		ProgressBar videoListProgress;
		ListView videoListView;
		
		public VideoListViewHolder() {}
		
		public void populate(View view) {
			viewFlipper       = (ViewFlipper)  view.findViewById(R.id.challenge_videos_viewFlipper);
			videoListProgress = (ProgressBar)  view.findViewById(R.id.challenge_videos_list_progress); 
			videoListView     = (ListView)     view.findViewById(R.id.challenge_videos_listview);
		}
		
		public int getLayoutResourceId() {
			return LAYOUT_RESOURCE_ID;
		}
    }
	
	/**
	 * Adapter, holder and list are shared between the lifecycle methods and the asynchronous
	 * callbacks.
	 */
	protected LayoutInflater mInflater;
	protected VideoArrayAdapter mVideoArrayAdapter;
	protected VideoListViewHolder mViewHolder;
	protected VideoList mVideoList;
	
	private Skill mSkill;
	/**
	 * Begins as the argument value and is replaced when the server reports a different one; it is
	 * passed into every video import.
	 */
	private int mHighLevel;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ChallengeVideosFragment.
     */
    public static ChallengeVideosFragment newInstance(Skill skill, int highLevel) {
        ChallengeVideosFragment fragment = new ChallengeVideosFragment();
        
        Bundle args = new Bundle();
        args.putParcelable(ARG_SKILL, skill);
        args.putInt(ARG_HIGH_LEVEL, highLevel);

        fragment.setArguments(args);
        return fragment;
    }
	
    public ChallengeVideosFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both requests read mSkill.skillId, so the fragment has to be built through newInstance.
        if (getArguments() != null) {
            mSkill = getArguments().getParcelable(ARG_SKILL);
            mHighLevel = getArguments().getInt(ARG_HIGH_LEVEL);
        }   
        Analytics.onCreate(this.getActivity().getApplicationContext());		
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mViewHolder = new VideoListViewHolder();
		mInflater = inflater;
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(mViewHolder.getLayoutResourceId(), container, false);

        return view;
	}

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view,savedInstanceState);

        //Update Action Bar
        getActivity().getActionBar().setTitle("Challenge Videos");
        // This must run before the adapter is set, because videoListView stays null until populate
        // runs.
        mViewHolder.populate(view);
        
        mVideoArrayAdapter = new VideoArrayAdapter(this.getActivity());
        mViewHolder.videoListView.setAdapter(mVideoArrayAdapter);
		mViewHolder.videoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Position indexes the adapter's current contents, which setVideoList replaces on each
			// load.
			final Video video = mVideoArrayAdapter.getItem(position);
			System.out.println("video url: " + video.videoUrl);
    		final Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
    		
    		// With the timer flag false, the player only gets the URL and a title, which is the
    		// video's name.
    		intent.putExtra("VIDEO_IS_TIMER", false); //Play without timer
    		intent.putExtra("VIDEO_URL", video.videoUrl);
    		intent.putExtra("SKILL_TITLE", video.name);
    		intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
    		getActivity().startActivity(intent);
		}
	});
	
	// Both calls return before their responses arrive, in either order. getVideoList uses the high
	// level from the arguments. For example, if the argument is 3 and the server reports 5, a
	// second video fetch runs with 5; if the server reports 3, nothing more is fetched.
	try {
		getVideoList();
		getHighLevel();
	} catch (JSONException e) {
		e.printStackTrace();
	}

    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }
    
    @Override
	public void onStart() {
		super.onStart();		
		Analytics.activityStart(this.getActivity());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Analytics.activityResume(this.getActivity());
		Analytics.screen("A-Challenge Videos - Player");

	}	
	
	@Override
	public void onPause() {

		// Analytics is told about the pause before the framework pause runs, the reverse of the
		// order in onStart and onResume.
		Analytics.activityPause(this.getActivity());
		super.onPause();		
	}
	
	@Override
	public void onStop() {
		super.onStop();		
		Analytics.activityStop(this.getActivity());
	}
    
    /**
     * The list is always stored. The adapter is refilled only if it exists, and clearing it first
     * stops one load's videos from being added on top of another's.
     */
    protected void setVideoList(VideoList videoList) {
        this.mVideoList = videoList;

        if (mVideoArrayAdapter != null) {
            mVideoArrayAdapter.clear();
            mVideoArrayAdapter.addAll(this.mVideoList.videos);
        }
    }
    
    /**
     * Because of limit 1 the server returns at most one graph entry, which is read as a single
     * JSON object.
     */
    public void getHighLevel() throws JSONException {
	
	RequestParams params = new RequestParams();
	params.add("skill_id", Integer.toString(mSkill.skillId));
	params.add("limit", Integer.toString(1));
	
	ISHttpClient.get("graphs", params, new JsonHttpResponseHandler() {
	    @Override
	    public void onSuccess(int statusCode, Header[] headers,
				  JSONObject graphData) {
		//Reload the videos only when the high level changed
		if(mHighLevel != graphData.optInt("high_level", 0)) {
		    // A response with no high_level key counts as level 0, so a stored nonzero level would
		    // trigger a reload.
		    mHighLevel = graphData.optInt("high_level", 0);				
		    try {
			getVideoList();
		    } catch (JSONException e) {
			e.printStackTrace();
		    }
		}
	    }
	    @Override
	    public void onFailure(int statusCode, Header[] headers,
				  Throwable throwable, JSONObject errorResponse) {
		
		// The response can arrive after the fragment has left its activity, when getActivity
		// returns null.
		if (getActivity() != null) {
			Toast.makeText(getActivity().getApplicationContext(), "update failed", Toast.LENGTH_SHORT).show();
		}
	    } 
	});
    }
	
	public void getVideoList() throws JSONException {
		
		RequestParams params = new RequestParams();
		params.add("challenge_skill_id", Integer.toString(mSkill.skillId));

		// The path and parameters are sent through ISHttpClient; its handler picks the onSuccess
		// overload from the JSON shape of the response.
		ISHttpClient.get("videos", params, new JsonHttpResponseHandler() {
		    @Override
			public void onSuccess(int statusCode, Header[] headers,
					      JSONArray videoArray) {

			VideoList videoList = new VideoList();

			videoList.importDataWithHighLevelFromJSON(videoArray, mHighLevel);

			setVideoList(videoList);
			
			// Switches from the progress child to the list once the videos are loaded.
			if (mViewHolder != null) {
			    int displayIndex = mViewHolder.viewFlipper.indexOfChild(mViewHolder.videoListView);
			    mViewHolder.viewFlipper.setDisplayedChild(displayIndex);
			}
		    }   
		    @Override
			public void onFailure(int statusCode, Header[] headers,
					      Throwable throwable, JSONObject errorResponse) {

			// On failure the list is still shown, holding whatever the adapter had, which is
			// nothing on the first load, so the progress view does not stay up.
			if (mViewHolder != null) {
			    int displayIndex = mViewHolder.viewFlipper.indexOfChild(mViewHolder.videoListView);
			    mViewHolder.viewFlipper.setDisplayedChild(displayIndex);
			}

			if (getActivity() != null) {
				Toast.makeText(getActivity().getApplicationContext(), "update failed", Toast.LENGTH_SHORT).show();
			}
		    }   
		});
    }
}
