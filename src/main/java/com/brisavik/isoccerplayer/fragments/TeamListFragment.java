/*
 * Shows the player's teams and lets them join a team by code or leave one from the list. Once the
 * view exists, the adapter and join button are wired up and the team list is fetched. Every join
 * or leave request, whether it succeeds or fails, ends by calling getTeams again, so the list is
 * rebuilt from the server's answer. The adapter calls back into leaveTeamPressed, which asks for
 * confirmation before sending the delete request. Both requests carry the session's CSRF token,
 * and a successful join also makes the joined team current in the session.
 */
package com.brisavik.isoccerplayer.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brisavik.isoccerplayer.R;
import com.brisavik.isoccerplayer.adapters.TeamsArrayAdapter;
import com.brisavik.isoccerplayer.classes.ISHttpClient;
import com.brisavik.isoccerplayer.classes.Session;
import com.brisavik.isoccerplayer.models.Team;
import com.brisavik.isoccerplayer.models.TeamList;
import com.segment.android.Analytics;
import com.segment.android.models.Props;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamListFragment extends Fragment implements TeamsArrayAdapter.TeamsArrayAdapterCallback{
    /**
     * Builds the fragment with an empty argument bundle; nothing in it is read later.
     */
    public static TeamListFragment newInstance(){

        TeamListFragment fragment = new TeamListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * These view and list fields stay null until onViewCreated assigns them, so they must not be
     * touched before the view exists.
     */
    protected EditText mCodeEntryField;
    protected Button mJoinTeamButton;
    protected ListView mTeamsListView;
    protected TeamsArrayAdapter mTeamsArrayAdapter;
    /**
     * Holds the team list parsed from the most recent successful GET; each refresh replaces it
     * with a new object.
     */
    protected TeamList mTeamList;

    public TeamListFragment(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
        // Needs the activity, which is already attached when onCreate runs.
        Analytics.onCreate(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_team_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance){
        super.onViewCreated(view, savedInstance);

        getActivity().getActionBar().setTitle("Teams");

        mCodeEntryField = (EditText) view.findViewById(R.id.teams_view_code_entry);
        mJoinTeamButton = (Button) view.findViewById(R.id.teams_view_add_button);
        mTeamsListView = (ListView) view.findViewById(R.id.teams_view_list);

        // The adapter is created before getTeams is called below, so the first response has
        // somewhere to go.
        mTeamsArrayAdapter = new TeamsArrayAdapter(getActivity());
        mTeamsListView.setAdapter(mTeamsArrayAdapter);
        // Registering this fragment as the callback routes the adapter's leave action to
        // leaveTeamPressed.
        mTeamsArrayAdapter.setCallback(this);

        mJoinTeamButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                joinTeam();
            }
        });

        // The request is asynchronous, so a JSONException declared here can only come from setting
        // it up; it is printed and the list stays empty.
        try {
            getTeams();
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
    public void onStart(){
        super.onStart();
        Analytics.activityStart(getActivity());
    }

    @Override
    public void onResume(){
        super.onResume();
        Analytics.activityResume(getActivity());
        Analytics.screen("A-Teams View - Player");
    }

    @Override
    public void onPause(){
        // Analytics is paused before the fragment's own pause and stopped after super.onStop, the
        // reverse of the start and resume order.
        Analytics.activityPause(getActivity());
        super.onPause();
    }

    @Override
    public void onStop(){
        super.onStop();
        Analytics.activityStop(getActivity());
    }

    /**
     * Posts the typed code to join a team. The code must be non-empty. A blank field shows a hint
     * and sends nothing, but a code of only spaces, such as " ", is not equal to "" and is sent as
     * it is.
     */
    public void joinTeam(){

        if(mCodeEntryField.getText().toString().equalsIgnoreCase("")){
            Toast.makeText(getActivity().getApplicationContext(), "Please put your team's code in the text box to join.", Toast.LENGTH_LONG).show();
        } else {
            final Session session = Session.getInstance(getActivity().getApplicationContext());
            RequestParams rp = new RequestParams();
            // The session's CSRF token goes with the form parameters for the POST.
            rp.add("authenticity_token", session.csrfToken);
            rp.add("code", mCodeEntryField.getText().toString());
            ISHttpClient.post("memberships", rp, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject teamData) {

                    Analytics.track("A-joinedTeam", new Props("category", "teams", "label", "Player"));

                    mCodeEntryField.setText("");
                    // optInt gives 0 when groupable_id is missing, so a reply without it makes
                    // team 0 current.
                    session.makeTeamCurrent(teamData.optInt("groupable_id"));

                    try {
                        // Refreshes the list so the newly joined team shows up.
                        getTeams();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    // The reply can arrive after the fragment has left its activity, when
                    // getActivity() is null, so the toast is skipped then.
                    if (getActivity() != null) {
                        Toast.makeText(getActivity().getApplicationContext(), "Failed to join team, please check the team code and try again.", Toast.LENGTH_LONG).show();
                    }
                    Log.d("teams", "error: " + String.valueOf(errorResponse));
                    try {
                        // The list is reloaded even after a failed join, so it always matches the
                        // server.
                        getTeams();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            });

        }

    }

    /**
     * GETs the team array. On success it parses the array into a new TeamList, then empties the
     * adapter and refills it with those teams. The JSONException in the signature is never thrown
     * by the asynchronous callbacks themselves.
     */
    public void getTeams() throws JSONException {
        ISHttpClient.get("teams", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray teamList) {
                mTeamList = new TeamList();
                mTeamList.importDataFromJSON(teamList);
                if (mTeamsArrayAdapter != null) {
                    // Clearing before addAll keeps repeated refreshes from adding the same teams
                    // twice.
                    mTeamsArrayAdapter.clear();
                    mTeamsArrayAdapter.addAll(mTeamList.teams);
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                // On failure the adapter keeps whatever it last showed; only the toast depends on
                // the fragment still being attached.
                if (getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(), "update failed", Toast.LENGTH_SHORT).show();
                }

            }

        });
    }

    /**
     * Asks for confirmation, then sends the leave request only when the positive button is
     * pressed.
     */
    @Override
    public void leaveTeamPressed(final Team team) {
        new AlertDialog.Builder(getActivity())
                .setMessage("Do you want to leave the team: "+ team.name +"?")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        final Session session = Session.getInstance(getActivity().getApplicationContext());
                        RequestParams rp = new RequestParams();
                        rp.add("authenticity_token", session.csrfToken);
                        // The path id is fixed at 0; only the team's code in the parameters tells
                        // which team is meant.
                        rp.add("code", team.code);
                        ISHttpClient.delete(getActivity(), "memberships/0", rp, new JsonHttpResponseHandler() {

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject scoreData) {

                                Analytics.track("A-leftTeam", new Props("category", "teams", "label", "Player"));

                                // Refreshes the session's current-team state, since the team just
                                // left may have been the current one.
                                session.updateCurrentTeamSession();

                                try {
                                    getTeams();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                Log.d("temas", "error: " + String.valueOf(errorResponse));
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity().getApplicationContext(), "Failed to leave team, please try again.", Toast.LENGTH_SHORT).show();
                                }
                                try {
                                    // As with joining, a failed leave still reloads the list.
                                    getTeams();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        });

                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    // Does nothing; the dialog closes and no request is sent.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();



    }
}
