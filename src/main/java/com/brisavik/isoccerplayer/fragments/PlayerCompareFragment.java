/*
 * Shows the signed-in player's photo and name over a list whose adapter receives sixteen skill
 * names, standards fetched for a chosen gender and age group, and the player's own levels.
 * onViewCreated builds the pickers and the adapter, then requests both the player's levels and the
 * standards. The gender button and the age picker request the standards again, but only when the
 * session has a subscription. Each request switches a ViewFlipper to its progress bar, and any
 * response, success or failure, switches it back to the list. While resumed, the fragment listens
 * on the event bus for team updates and changes, which show or hide the no-subscription overlay.
 */
package com.brisavik.isoccerplayer.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.brisavik.isoccerplayer.BusEvents.TeamChangedEvent;
import com.brisavik.isoccerplayer.BusEvents.TeamUpdatedEvent;
import com.brisavik.isoccerplayer.R;
import com.brisavik.isoccerplayer.adapters.CompareArrayAdapter;
import com.brisavik.isoccerplayer.classes.BusProvider;
import com.brisavik.isoccerplayer.classes.ISHttpClient;
import com.brisavik.isoccerplayer.classes.Session;
import com.segment.android.Analytics;
import com.squareup.otto.Subscribe;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.validator.routines.UrlValidator;
import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerCompareFragment extends Fragment 
{
	protected ArrayAdapter<String> mAgeArrayAdapter;
	protected List<String> mSkillNameList;
	protected List<String> mAgeList;
	/**
	 * Birth years sent as dob, read at the age picker's position, so each entry must sit at the
	 * same index as its label in mAgeList.
	 */
	protected int[] mYearArray;
	/**
	 * Gender sent with the standards request. It is true on each view creation and flips on every
	 * press of the gender button made with a subscription.
	 */
	protected boolean mGenderMale;

	protected CompareArrayAdapter mCompareArrayAdapter;

	protected RelativeLayout mCompareListParent;
	protected ListView mCompareListView;
	protected Spinner mAgePicker;
	protected Button mGenderButton;
	protected ImageView mPlayerImage;
	protected TextView mPlayerName;
	
	protected ViewFlipper mViewFlipper;
	protected ProgressBar mProgressBar;
	/**
	 * Overlay shown while session.currentSubscription is -1.
	 */
	protected View mNoSubscriptionView;
	
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * Player photo display: the ic_pp placeholder while loading, memory caching, EXIF orientation
	 * honoured, and corners rounded with radius 10.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
	.showImageOnLoading(R.drawable.ic_pp) // resource or drawable
	.cacheInMemory(true)
	.considerExifParams(true)
	.displayer(new RoundedBitmapDisplayer(10))
	.build();
	
	public PlayerCompareFragment() {
		// Required empty public constructor
	}
	
    /**
     * Creates the fragment with an empty argument Bundle; onCreate reads nothing from it.
     */
    public static PlayerCompareFragment newInstance() {
        PlayerCompareFragment fragment = new PlayerCompareFragment();
        fragment.imageLoader = ImageLoader.getInstance();
        
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Analytics.onCreate(getActivity().getApplicationContext());
        
        imageLoader = ImageLoader.getInstance();
        
        if (getArguments() != null) {
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
				    		 Bundle savedInstanceState) 
    {
        return inflater.inflate(R.layout.fragment_player_compare, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstance) 
    {
        super.onViewCreated(view, savedInstance);

        // Reset on every view creation, so a recreated view starts on male standards whatever was
        // chosen before.
        mGenderMale = true;
    
        mAgeList = Arrays.asList(new String[] {"7 yr old", "8 yr old", "9 yr old", "10 yr old", "11 yr old", 
        		"12 yr old", "13 yr old", "14 yr old", "15 yr old", "16 yr old", "17 yr old", "18 yr old",
        		"College", "Pro"});
        
    	mSkillNameList = Arrays.asList(new String[] {"Foot Speed", "Quick Touch", "Pro Juggling - Strong Foot",
        	    "Pro Juggling - Weak Foot", "Pro Juggling - Heading", "Master Dribbling - Strong Foot",
        	    "Master Dribbling - Weak Foot", "Sharp Turns", "Attack Dribbling", "Control Passing - Strong Foot",
        	    "Control Passing - Weak Foot", "Perfect Passing - Strong Foot", "Perfect Passing - Weak Foot",
        	    "Total Control", "Pure Strike", "Power Sprint"});
        
        Calendar tempCal = Calendar.getInstance();
        int year = tempCal.get(Calendar.YEAR);
        // Paired index for index with mAgeList. Position 0 ("7 yr old") sends year-8, position 11
        // ("18 yr old") sends year-19, and the last two positions send the fixed values written
        // here. With current year Y, picking "10 yr old" (position 3) sends dob Y-11.
        mYearArray = new int[] { year-8,year-9,year-10,year-11,year-12,year-13,year-14,year-15,year-16,year-17,year-18,year-19,1994,1990 };
        
        getActivity().getActionBar().setTitle("Standards Compare");
        final Session session = Session.getInstance(getActivity().getApplicationContext());
        
        mPlayerImage = (ImageView) view.findViewById(R.id.player_compare_player_image);
        mPlayerName = (TextView) view.findViewById(R.id.player_compare_player_name);
        mAgePicker = (Spinner) view.findViewById(R.id.player_compare_age_picker);
        mCompareListView = (ListView) view.findViewById(R.id.player_compare_list_view);
        mCompareListParent = (RelativeLayout) view.findViewById(R.id.player_compare_list_parent);
        mProgressBar = (ProgressBar) view.findViewById(R.id.player_compare_progress);
        mViewFlipper = (ViewFlipper) view.findViewById(R.id.player_compare_view_flipper);
        mGenderButton = (Button) view.findViewById(R.id.player_compare_gender_button);
        // Starts on the list rather than the progress bar, before any request is made.
        showProgressIndicator(false);
        
        mGenderButton.setOnClickListener(new View.OnClickListener() 
        {
            @Override
            public void onClick(View v) 
            {
            	// Without a subscription a press does nothing: the icon and the gender flag stay
            	// as they are.
            	if(session.currentSubscription != -1)
            	{
	            	// The icon is set for the gender being switched to, before the flag flips.
	            	if(mGenderMale)
	            		mGenderButton.setBackgroundResource(R.drawable.ic_girls);
	            	else
	            		mGenderButton.setBackgroundResource(R.drawable.ic_boys);
	            	
	            	mGenderMale = !mGenderMale;
	            	
		        	try {
						getStandards();
					} catch (JSONException e) {
						e.printStackTrace();
					}
            	}
            }
        });
        
        mCompareArrayAdapter = new CompareArrayAdapter(getActivity());
        mCompareListView.setAdapter(mCompareArrayAdapter);
        mCompareArrayAdapter.setSkillsArray(mSkillNameList);
        
        mNoSubscriptionView = view.findViewById(R.id.player_compare_no_subscription);
        mNoSubscriptionView.setVisibility(View.INVISIBLE);
        
        // -1 marks no subscription: the overlay shows and the session is asked to refresh its team
        // data. The bus handlers below hide the overlay again when a team event finds a
        // subscription.
        if(session.currentSubscription == -1)
        {
        	mNoSubscriptionView.setVisibility(View.VISIBLE);
        	session.updateCurrentTeamSession();
        }
        
        mAgeArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.compare_spinner, mAgeList);
        mAgeArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mAgePicker.setAdapter(mAgeArrayAdapter);
        
        // Each selection requests the standards for the newly picked age. Without a subscription
        // no request is made.
        mAgePicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) 
            {
            	if(session.currentSubscription != -1)
            	{
	            	try {
						getStandards();
					} catch (JSONException e) {
						e.printStackTrace();
					}
            	}
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        
        });

        UrlValidator urlValidator = new UrlValidator();
        // Only a value that UrlValidator accepts goes to the image loader; a malformed or missing
        // thumbnail falls back to the placeholder drawable.
        if(urlValidator.isValid(session.largeThumb))
        	imageLoader.displayImage(session.largeThumb, mPlayerImage, options);
        else
        	mPlayerImage.setImageResource(R.drawable.ic_pp);
        mPlayerName.setText(session.firstName + " " + session.lastName);
		
        // Both requests run on every view creation, whatever the subscription state. A
        // JSONException thrown by the first skips the second.
        try {
        	getPlayerLevels();
			getStandards();
		} catch (JSONException e) {
			e.printStackTrace();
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
        
        // Registered only between onResume and onPause, so team events posted while paused do not
        // reach this fragment.
        BusProvider.getInstance().register(this);
        
        Analytics.activityResume(getActivity());
        Analytics.screen("A-Compare View - Player");
	}
    
    @Override
    public void onPause()
    {
        BusProvider.getInstance().unregister(this);
        
        Analytics.activityPause(getActivity());
    	
    	super.onPause();
	}
    
    @Override
    public void onStop()
    {
    	super.onStop();
    	
        Analytics.activityStop(getActivity());
    }
 
    /**
     * Requests standards for the current gender flag and for the birth year at the age picker's
     * position. The progress bar stays up until a success or failure response arrives.
     */
    public void getStandards() throws JSONException
    {
    	showProgressIndicator(true);
    	
    	// Set parameters for our request
    	RequestParams params = new RequestParams();
    	params.add("gender", Boolean.toString(mGenderMale));
    	// The picker position indexes mYearArray directly. With the 14-entry adapter set in
    	// onViewCreated, it runs from 0 to 13.
    	params.add("dob", Integer.toString(mYearArray[mAgePicker.getSelectedItemPosition()]));
    	
    	// Now lets query the server
    	ISHttpClient.get("standards", params, new JsonHttpResponseHandler() {
    	    @Override
    	    public void onSuccess(int statusCode, Header[] headers, JSONArray standards) 
    	    {
    	    	// The response array is handed to the adapter as it arrives.
    	    	if(mCompareArrayAdapter != null)
    	    		mCompareArrayAdapter.setCompareArray(standards);
    	    	
    	    	showProgressIndicator(false);
    	    }
    	    
    	    @Override
            public void onFailure(int statusCode, org.apache.http.Header[] header, java.lang.Throwable throwable, org.json.JSONObject errorResponse)
    	    {
                showProgressIndicator(false);
	    		
	        	Log.d("compare", "standards failed: "+errorResponse);
	        	// The callback can arrive after the fragment has left its activity, so the toast
	        	// is skipped in that case.
	        	if (getActivity() != null) {
	        		Toast.makeText(getActivity().getApplicationContext(), "failed to get standards", Toast.LENGTH_SHORT).show();
	        	}
        	}
	    });
    }
    
    /**
     * Fetches the player's levels with high scores and passes the response's levels array to the
     * compare adapter.
     */
    public void getPlayerLevels() throws JSONException
    {
    	showProgressIndicator(true);
    	
    	// Request the player's levels with high scores
    	RequestParams params = new RequestParams();
    	params.add("high_scores", "true");

    	// Now lets query the server
    	ISHttpClient.get("levels", params, new JsonHttpResponseHandler() {
    	    @Override
    	    public void onSuccess(int statusCode, Header[] headers, JSONObject levelsData) 
    	    {
    	    	// Hides the progress bar even if the standards request is still pending, because
    	    	// the two requests share one indicator.
    	    	showProgressIndicator(false);
	    		
	    		if(mCompareArrayAdapter != null)
	    		{
		        	try {
						// A response without a levels array logs the JSONException and leaves the
						// adapter's levels unchanged.
						mCompareArrayAdapter.setLevelsArray(levelsData.getJSONArray("levels"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
	    		}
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
	 * Picks the flipper child by looking up the view's index, so it does not depend on the order
	 * of the children in the layout.
	 */
	public void showProgressIndicator(boolean show)
	{
		if(show)
			mViewFlipper.setDisplayedChild(mViewFlipper.indexOfChild(mProgressBar));
		else
			mViewFlipper.setDisplayedChild(mViewFlipper.indexOfChild(mCompareListParent));
	}
    
	/**
	 * Re-checks the session on each team update, so the overlay follows the current subscription.
	 */
	@Subscribe public void onTeamUpdatedEvent(TeamUpdatedEvent event) 
	{
    	Session session = Session.getInstance(getActivity().getApplicationContext());
    	if(session.currentSubscription != -1)
    		mNoSubscriptionView.setVisibility(View.INVISIBLE);
    	else
    		mNoSubscriptionView.setVisibility(View.VISIBLE);		
	}

	/**
	 * Same check as onTeamUpdatedEvent, run when the team changes.
	 */
	@Subscribe public void onTeamChangedEvent(TeamChangedEvent event) 
	{
    	Session session = Session.getInstance(getActivity().getApplicationContext());
    	if(session.currentSubscription != -1)
    		mNoSubscriptionView.setVisibility(View.INVISIBLE);
    	else
    		mNoSubscriptionView.setVisibility(View.VISIBLE);		
	}
}
