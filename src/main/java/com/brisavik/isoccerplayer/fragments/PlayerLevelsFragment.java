/*
 * Lists players' levels for the session's current team, filtered by a skill picker whose first
 * entry, Overall, means no skill filter. With no team, onViewCreated only shows the no-team
 * message and builds no adapters and makes no requests. A TeamChangedEvent received while resumed
 * then calls onViewCreated again to build them. With a team, the fragment fetches the skill list,
 * which refills the picker, and the levels, which refill the list; picking a skill fetches the
 * levels again. Each levels request shows the flipper's progress bar until its response arrives.
 */
package com.brisavik.isoccerplayer.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brisavik.isoccerplayer.BusEvents.TeamChangedEvent;
import com.brisavik.isoccerplayer.R;
import com.brisavik.isoccerplayer.adapters.LevelsViewArrayAdapter;
import com.brisavik.isoccerplayer.classes.BusProvider;
import com.brisavik.isoccerplayer.classes.ISHttpClient;
import com.brisavik.isoccerplayer.classes.Session;
import com.brisavik.isoccerplayer.models.LevelList;
import com.brisavik.isoccerplayer.models.Skill;
import com.brisavik.isoccerplayer.models.SkillList;
import com.segment.android.Analytics;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerLevelsFragment extends Fragment 
{	
	/**
	 * Last levels response, replaced whole on each success.
	 */
	protected LevelList mLevelList;
	/**
	 * Skills in picker order after Overall, so picker position p maps to skills index p-1.
	 */
	protected SkillList mSkillList;
	protected ArrayList<String> mSkillNameList;
	
	protected LevelsViewArrayAdapter mLevelsArrayAdapter;
	
	protected RelativeLayout mPlayerListParent;
	protected ListView mPlayerListView;
	protected Spinner mSkillPicker;
	protected TextView mNoTeamView;
	
	/**
	 * No-results panel, created only when a team is set. It lies over the list and shows when a
	 * levels response is empty.
	 */
	protected View mNoPlayerView;
	
	protected ViewFlipper mViewFlipper;
	protected ProgressBar mProgressBar;
	
    /**
     * Empty argument Bundle; onCreate reads nothing from it.
     */
    public static PlayerLevelsFragment newInstance() {
        PlayerLevelsFragment fragment = new PlayerLevelsFragment();
        
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public PlayerLevelsFragment() {
        // Required empty public constructor
    }
    
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
				    		 Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_player_levels, container, false);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        Analytics.onCreate(getActivity().getApplicationContext());

        if (getArguments() != null) {
            
        }
    }

	public void onViewCreated(View view, Bundle savedInstance) 
	{
	        super.onViewCreated(view, savedInstance);
	        
	        getActivity().getActionBar().setTitle("Player Levels");
	        
	        // Save pointers to the views so we can access them later
	        mSkillPicker = (Spinner) view.findViewById(R.id.player_levels_skill_picker);
	        mPlayerListView = (ListView) view.findViewById(R.id.player_levels_list_view);
	        mPlayerListParent = (RelativeLayout) view.findViewById(R.id.player_levels_list_parent);
	        mProgressBar = (ProgressBar) view.findViewById(R.id.player_levels_progress);
	        mViewFlipper = (ViewFlipper) view.findViewById(R.id.player_levels_view_flipper);
	        mNoTeamView = (TextView) view.findViewById(R.id.player_levels_no_team_view);

	        // Starts on the list rather than the progress bar.
	        showProgressIndicator(false);
	        
	        final Session session = Session.getInstance(getActivity().getApplicationContext());
	        // Without a team, the adapter, skill picker adapter and mNoPlayerView are not created,
	        // and no request is made, until a TeamChangedEvent sets them up.
	        if(session.currentTeamId == -1)
	        {
	        	mSkillPicker.setVisibility(View.INVISIBLE);
	        	mPlayerListParent.setVisibility(View.INVISIBLE);
	        	mNoTeamView.setVisibility(View.VISIBLE);
	        }
	        else
	        {
	        	mSkillPicker.setVisibility(View.VISIBLE);
	        	mPlayerListParent.setVisibility(View.VISIBLE);
	        	mNoTeamView.setVisibility(View.INVISIBLE);
		        
		        // Setup the players adapter
		        mLevelsArrayAdapter = new LevelsViewArrayAdapter(getActivity());
		        mPlayerListView.setAdapter(mLevelsArrayAdapter);
		        
		        // Setup the no player results view
		        mNoPlayerView = getActivity().getLayoutInflater().inflate(R.layout.no_friends_popup, null);
		        // Full width and wrapped height inside the list's parent. bringToFront keeps the
		        // panel drawn above the ListView.
		        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		        mPlayerListParent.addView(mNoPlayerView, relativeParams);
		        mNoPlayerView.bringToFront();
		        mNoPlayerView.setVisibility(View.INVISIBLE);
		        
		        // Configure the skill picker to contain the overall rating as well
		        ArrayList<String> tempList = new ArrayList<String>();
		        // Overall is the only entry until the skills response arrives, so the first levels
		        // request has no skill filter.
		        tempList.add("Overall");
		        mSkillsArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, tempList);
		        mSkillsArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		        mSkillPicker.setAdapter(mSkillsArrayAdapter);
		        
		        // Each selection, including a return to Overall, fetches the levels again.
		        mSkillPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		            @Override
		            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) 
		            {
		            	try {
							getPlayerLevels();
						} catch (JSONException e) {
							e.printStackTrace();
						}
		            }
		
		            @Override
		            public void onNothingSelected(AdapterView<?> parentView) {
		            }
		        
		        });
        
		        // Both requests are asynchronous. The picker gains skills, and mSkillList is first
		        // set, only when the skills response arrives.
		        try {
					getSkillList();
		        	getPlayerLevels();
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
	        }
	}
	
	@Override
    public void onStart()
    {
        super.onStart();
        
        Analytics.activityStart(getActivity());
    }
    
    @Override
    public void onResume()
    {
        super.onResume();

        Analytics.activityResume(getActivity());
        Analytics.screen("A-Player Levels View - Player");
        
        // Registered only while resumed, so a team change made while paused does not reach this
        // fragment.
        BusProvider.getInstance().register(this);
	}
    
    @Override
    public void onPause()
    {
        Analytics.activityPause(getActivity());
        
    	super.onPause();
    	
        BusProvider.getInstance().unregister(this);
	}
    
    @Override
    public void onStop()
    {
    	super.onStop();
    	
        Analytics.activityStop(getActivity());
    }
        
    /**
     * Builds the query from the session's team and the picked skill, then replaces the list with
     * the sorted response.
     */
    public void getPlayerLevels() throws JSONException
    {
    	showProgressIndicator(true);
    	
    	RequestParams params = new RequestParams();
    	params.add("players", "true");
    	
    	// Add the team id if its not all players
    	Session session = Session.getInstance(getActivity());
    	if(session.currentTeamId != -1)
    		params.add("team_id", Integer.toString(session.currentTeamId));

    	// Add the skill id if its a specific skill
    	if(!((String)mSkillPicker.getSelectedItem()).equalsIgnoreCase("Overall"))
    	{
    		// Offset by one for the Overall entry. With skills A, B and C loaded, picking B
    		// (position 2) sends skills.get(1).skillId, which is B's id. Any position other than 0
    		// exists only after setSkillList has filled mSkillList.
    		int position = mSkillPicker.getSelectedItemPosition();
    		params.add("skill_id", Integer.toString(mSkillList.skills.get(position - 1).skillId));
    	}
    	
    	// Now lets query the server
    	ISHttpClient.get("levels", params, new JsonHttpResponseHandler() {
    	    @Override
    	    public void onSuccess(int statusCode, Header[] headers, JSONObject levelsData) 
    	    {
    	    	showProgressIndicator(false);
    	    	
    	    	// Built fresh from the response, sorted by importDataFromJSONSorted, and passed on
    	    	// whole.
    	    	LevelList levelList = new LevelList();
    	    	levelList.importDataFromJSONSorted(levelsData);
	    		setLevelList(levelList);

    	    }
    	    
    	    @Override
            public void onFailure(int statusCode, org.apache.http.Header[] headers, java.lang.Throwable throwable, org.json.JSONObject errorResponse)
    	    {
    	    	showProgressIndicator(false);
	            		
	        	if (getActivity() != null) {
	        		Toast.makeText(getActivity().getApplicationContext(), "Player levels update failed", Toast.LENGTH_SHORT).show();
	        	}
        	}
	    });
    }
    
	/**
	 * Swaps in the new list, refills the adapter in its order, and shows the no-results panel when
	 * the list is empty.
	 */
	protected void setLevelList(LevelList levelList)
	{
		mLevelList = levelList;				
		if(mLevelsArrayAdapter != null)
		{
			mLevelsArrayAdapter.clear();
			mLevelsArrayAdapter.addAll(mLevelList.levels);
		}
		// Uses mNoPlayerView, which is created in the team branch of onViewCreated. Levels
		// requests only start once that branch has run.
		if(mLevelList.levels.size() == 0)
		{
			mNoPlayerView.setVisibility(View.VISIBLE);
		}
		else
		{
			mNoPlayerView.setVisibility(View.INVISIBLE);
		}
	}
	
    /**
     * Fetches all skills with no parameters. On failure the picker keeps its current entries and
     * the user sees no message.
     */
    public void getSkillList() throws JSONException
    {
		// Now lets query the server
		ISHttpClient.get("skills", null, new JsonHttpResponseHandler() {
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, JSONArray skills)
		    {
		    	SkillList skillList = new SkillList();
		    	skillList.importDataFromJSON(skills);
		    	setSkillList(skillList);
		    }
		    
		    @Override
		    public void onFailure(int statusCode, org.apache.http.Header[] header, java.lang.Throwable throwable, org.json.JSONObject errorResponse)
		    {
		    }
		});
    }

	/**
	 * Picker adapter created in the team branch of onViewCreated; setSkillList refills it only
	 * when it exists.
	 */
	ArrayAdapter<String> mSkillsArrayAdapter;
	protected void setSkillList(SkillList skillList)
	{
		// Rebuild the skill names with "Overall" first and refresh the picker
		mSkillList = skillList;
		mSkillNameList = new ArrayList<String>();
		mSkillNameList.add("Overall");
		for(Skill tempSkill : mSkillList.skills)
		{
			mSkillNameList.add(tempSkill.name);
		}
		
		if(mSkillsArrayAdapter != null)
		{
			mSkillsArrayAdapter.clear();
			mSkillsArrayAdapter.addAll(mSkillNameList);
		}
	}
	
	/**
	 * Looks up each child's index rather than assuming an order in the layout.
	 */
	public void showProgressIndicator(boolean show)
	{
		if(show)
		{
			mViewFlipper.setDisplayedChild(mViewFlipper.indexOfChild(mProgressBar));
		}
		else
		{
			mViewFlipper.setDisplayedChild(mViewFlipper.indexOfChild(mPlayerListParent));
		}
	}

	/**
	 * Handles a team change: before the views are set up it builds them, and afterwards it reloads
	 * the levels for the new team.
	 */
	@Subscribe public void onTeamChangedEvent(TeamChangedEvent event) 
	{
		if (mLevelsArrayAdapter == null) {
			// opened without a team: the team's views are set up now
			onViewCreated(getView(), null);
			return;
		}
		// The adapter exists at this point, so getPlayerLevels reads the new currentTeamId from
		// the session and keeps the current skill filter.
		try {
			getPlayerLevels();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
