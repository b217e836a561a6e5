/*
 * Shows a fixed list of eight skill topics and opens a VideoCategoryFragment for the tapped one,
 * but only when the session's currentSubscription is not -1. The same value decides whether the
 * "no subscription" view is shown when the view is created and again on each TeamUpdatedEvent or
 * TeamChangedEvent from the Otto bus. The fragment is registered on the bus only from onResume to
 * onPause, so events posted while it is paused do not reach it.
 */
package com.brisavik.isoccerplayer.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brisavik.isoccerplayer.BusEvents.TeamChangedEvent;
import com.brisavik.isoccerplayer.BusEvents.TeamUpdatedEvent;
import com.brisavik.isoccerplayer.R;
import com.brisavik.isoccerplayer.classes.BusProvider;
import com.brisavik.isoccerplayer.classes.Session;
import com.segment.android.Analytics;
import com.squareup.otto.Subscribe;

public class VideoTopicsFragment extends Fragment {
    public static VideoTopicsFragment newInstance(){

        VideoTopicsFragment fragment = new VideoTopicsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Package-private, unlike the other view field, and set in onViewCreated.
     */
    ListView videoTopicListView;

    protected View mNoSubscriptionView;

    public VideoTopicsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.onCreate(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_video_topics, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance){
        super.onViewCreated(view,savedInstance);


        getActivity().getActionBar().setTitle("Videos");

        videoTopicListView = (ListView) view.findViewById(R.id.video_topics_list);
        mNoSubscriptionView = view.findViewById(R.id.video_topics_no_subscription);

        // In this class -1 marks the lack of a subscription; every check here compares against it.
        if(Session.getInstance(getActivity().getApplicationContext()).currentSubscription == -1){
            mNoSubscriptionView.setVisibility(View.VISIBLE);
            // Asks the session to refresh the current team; the bus handlers below check the value
            // again when a team event arrives.
            Session.getInstance(getActivity().getApplicationContext()).updateCurrentTeamSession();
        } else {
            mNoSubscriptionView.setVisibility(View.INVISIBLE);
        }

        // These strings are passed unchanged to VideoCategoryFragment, which uses each as its
        // title and as the skill_topic sent to the server.
        String[] values = new String[]{"Comfort","Juggling","Dribbling","Passing","Aerial Control","Ball Striking","Speed, Strength & Flexibility","Bag of Tricks"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.skill_item_view, R.id.skill_name, values);

        videoTopicListView.setAdapter(adapter);

        videoTopicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Session session = Session.getInstance(getActivity().getApplicationContext());
                // Taps do nothing until a subscription exists.
                if(session.currentSubscription != -1){
                    String itemValue = (String) videoTopicListView.getItemAtPosition(i);
                    FragmentManager fragmentManager = getFragmentManager();
                    // Replaces the content of R.id.container and adds the change to the back
                    // stack, so Back returns to the topic list.
                    fragmentManager.beginTransaction().replace(R.id.container, VideoCategoryFragment.newInstance(itemValue)).addToBackStack("test").commit();
                }
            }
        });
    }

    @Override
    public void onStart(){
        super.onStart();
        Analytics.activityStart(getActivity());
    }

    @Override
    public void onResume(){
        super.onResume();
        // Registered here and unregistered in onPause, so each register is paired with one
        // unregister.
        BusProvider.getInstance().register(this);

        Analytics.activityResume(getActivity());
        Analytics.screen("A-Videos Tab - Player");
    }

    @Override
    public void onPause(){
        Analytics.activityPause(getActivity());
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onStop(){
        super.onStop();
        Analytics.activityStop(getActivity());
    }

    /**
     * Shows or hides the no-subscription view from the session's current subscription value.
     */
    @Subscribe
    public void onTeamUpdatedEvent(TeamUpdatedEvent event) {
        Session session = Session.getInstance(getActivity().getApplicationContext());
        if(session.currentSubscription != -1){
            mNoSubscriptionView.setVisibility(View.INVISIBLE);

        } else {
            mNoSubscriptionView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does the same check as onTeamUpdatedEvent, so either event brings the view up to date.
     */
    @Subscribe
    public void onTeamChangedEvent(TeamChangedEvent event) {
        Session session = Session.getInstance(getActivity().getApplicationContext());
        if(session.currentSubscription != -1){
            mNoSubscriptionView.setVisibility(View.INVISIBLE);

        } else {
            mNoSubscriptionView.setVisibility(View.VISIBLE);
        }
    }
}
