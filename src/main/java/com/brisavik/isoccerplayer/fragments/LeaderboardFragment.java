/*
 * Shows a leaderboard fetched from the server, narrowed by a time range picked with three radio
 * buttons and by the session's current team. Each range click and each team-change bus event calls
 * getLeaderboards. That method builds query parameters from the checked button and
 * Session.currentTeamId, switches the ViewFlipper to the progress bar, and on a response switches
 * back and replaces the adapter rows. The fragment registers on the event bus in onResume and
 * unregisters in onPause, so team changes are handled only while it is resumed.
 */
package com.brisavik.isoccerplayer.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brisavik.isoccerplayer.BusEvents.TeamChangedEvent;
import com.brisavik.isoccerplayer.BusEvents.TeamUpdatedEvent;
import com.brisavik.isoccerplayer.R;
import com.brisavik.isoccerplayer.adapters.LeaderboardArrayAdapter;
import com.brisavik.isoccerplayer.classes.BusProvider;
import com.brisavik.isoccerplayer.classes.ISHttpClient;
import com.brisavik.isoccerplayer.classes.Session;
import com.brisavik.isoccerplayer.models.LeaderboardList;
import com.segment.android.Analytics;
import com.squareup.otto.Subscribe;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link com.brisavik.isoccerplayer.fragments.LeaderboardFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class LeaderboardFragment extends Fragment {

    /**
     * Holds the last list received; setLeaderboardList replaces it whole on each successful fetch.
     */
    protected LeaderboardList mLeaderboardList;

    protected ListView mLeaderboardListView;
    protected LeaderboardArrayAdapter mLeaderboardArrayAdapter;

    protected RelativeLayout mLeaderboardParent;
    protected ProgressBar mProgressBar;
    /**
     * The flipper holds both mLeaderboardParent and mProgressBar; showProgressIndicator picks
     * which one is visible.
     */
    protected ViewFlipper mViewFlipper;

    /**
     * The checked state of these buttons is read at request time to choose the range parameter.
     */
    protected RadioButton mRadioOverall;
    protected RadioButton mRadioMonth;
    protected RadioButton mRadioWeek;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     * @return A new instance of fragment LeaderboardFragment.
     */
    public static LeaderboardFragment newInstance() {
        LeaderboardFragment fragment = new LeaderboardFragment();
        return fragment;
    }

    public LeaderboardFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.onCreate(getActivity().getApplicationContext());
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_leaderboard, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);

        //set up the view
        getActivity().getActionBar().setTitle("Leaderboard");

        //handle ui stuff
        mLeaderboardListView = (ListView) view.findViewById(R.id.leaderboard_listview);
        mLeaderboardParent = (RelativeLayout) view.findViewById(R.id.leaderboard_list_parent);
        mProgressBar = (ProgressBar) view.findViewById(R.id.leaderboard_progress);
        mViewFlipper = (ViewFlipper) view.findViewById(R.id.leaderboard_view_flipper);
        // This must come after the flipper and its two children are bound, since
        // showProgressIndicator uses them.
        showProgressIndicator(false);

        mRadioOverall = (RadioButton) view.findViewById(R.id.leaderboard_radio_overall);
        mRadioMonth = (RadioButton) view.findViewById(R.id.leaderboard_radio_month);
        mRadioWeek = (RadioButton) view.findViewById(R.id.leaderboard_radio_week);

        // All three buttons share one handler, because getLeaderboards reads which button is
        // checked rather than which was clicked.
        mRadioOverall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRadioButtonClicked(v);
            }
        });
        mRadioMonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRadioButtonClicked(v);
            }
        });
        mRadioWeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRadioButtonClicked(v);
            }
        });


        mLeaderboardArrayAdapter = new LeaderboardArrayAdapter(getActivity());
        mLeaderboardListView.setAdapter(mLeaderboardArrayAdapter);


        try {
            // The initial load uses whatever radio button the layout checks by default.
            getLeaderboards();
        } catch (JSONException e) {
            e.printStackTrace();
        }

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
        Analytics.screen("A-Leaderboard View - Player");
        // Registration is paired with the unregister in onPause, so events are not delivered to a
        // paused fragment.
        BusProvider.getInstance().register(this);
    }


    @Override
    public void onPause() {
        Analytics.activityPause(getActivity());
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Analytics.activityStop(getActivity());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void getLeaderboards() throws JSONException {

        // The progress bar is shown first; both the success and failure callbacks switch back to
        // the list.
        showProgressIndicator(true);

        Session session = Session.getInstance(getActivity().getApplicationContext());
        RequestParams requestParams = new RequestParams();

        // Month sends range=month and week sends range=week; with overall checked no range
        // parameter is sent.
        if (mRadioMonth.isChecked()) {
            requestParams.add("range", "month");
        } else if (mRadioWeek.isChecked()) {
            requestParams.add("range", "week");
        }

        // When currentTeamId is -1 the team_id parameter is left out; otherwise the id is sent as
        // text, so 12 becomes team_id=12.
        if (session.currentTeamId != -1) {
            requestParams.add("team_id", Integer.toString(session.currentTeamId));
        }

        ISHttpClient.get("leaderboards", requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray jsonArray) {

                LeaderboardList leaderboardList = new LeaderboardList();
                leaderboardList.importDataFromJSON(jsonArray);
                // The list is swapped in before the flipper returns to it, so the new rows are in
                // place when shown.
                setLeaderboardList(leaderboardList);
                showProgressIndicator(false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                showProgressIndicator(false);
                if (getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), "update failed", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Stores the list and, when the adapter exists, clears it before addAll, so rows are replaced
     * rather than appended.
     */
    protected void setLeaderboardList(LeaderboardList leaderboardList) {
        mLeaderboardList = leaderboardList;
        if (mLeaderboardArrayAdapter != null) {
            mLeaderboardArrayAdapter.clear();
            mLeaderboardArrayAdapter.addAll(mLeaderboardList.leaderboards);
        }

        if (mLeaderboardList.leaderboards.size() == 0) {
        }
    }

    @Subscribe
    public void onTeamUpdatedEvent(TeamUpdatedEvent event) {
        System.out.println("team updated reported to profile");
    }

    @Subscribe
    public void onTeamChangedEvent(TeamChangedEvent event) {
        // A team change reloads the leaderboard, because getLeaderboards reads the new
        // currentTeamId from Session.
        System.out.println("caught team change in profile fragment");
        //reload the leaderboard for the new team
        try {
            getLeaderboards();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The clicked view is not used; the reload reads the current checked state instead.
     */
    public void onRadioButtonClicked(View view) {
        try {
            getLeaderboards();
        } catch (JSONException e) {
            System.out.println("something went wrong with get leaderboards called from radio click");
        }
    }

    /**
     * Children are chosen by indexOfChild, so the order of the two views inside the flipper does
     * not matter.
     */
    public void showProgressIndicator(boolean show) {
        if (show) {
            mViewFlipper.setDisplayedChild(mViewFlipper.indexOfChild(mProgressBar));
        } else {
            mViewFlipper.setDisplayedChild(mViewFlipper.indexOfChild(mLeaderboardParent));
        }
    }

}
