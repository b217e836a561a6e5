/*
 * Shows the chosen activity's name and points, loads the skill list from the "skills" endpoint
 * into a spinner, and on submit opens an input screen for the selected skill. onViewCreated sets
 * the spinner up with an empty adapter and then starts an asynchronous GET. The response fills
 * that adapter through setSkillList, and until it arrives the submit button does nothing. The
 * input fragment is added on top of R.id.container under the back-stack name "checkinchallenge",
 * which the input screen pops once its post succeeds. Analytics calls follow the lifecycle, and
 * the fragment is on the shared bus only while it is resumed.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.brisavik.isoccerplayer.R;
import com.brisavik.isoccerplayer.classes.BusProvider;
import com.brisavik.isoccerplayer.classes.ISHttpClient;
import com.brisavik.isoccerplayer.models.Activitydesc;
import com.brisavik.isoccerplayer.models.Skill;
import com.brisavik.isoccerplayer.models.SkillList;
import com.segment.android.Analytics;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckinChallengeFragment extends Fragment {

    protected ImageView mCheckinIcon;
    protected TextView mCheckinTitle;
    protected TextView mPointsLabel;
    protected Button mCheckinButton;
    protected Spinner mSkillSpinner;

    /**
     * Bundle key shared by newInstance and onCreate, so the activity description survives fragment
     * recreation.
     */
    private static final String ARG_ACTIVITYDESC = "activitydesc";
    protected Activitydesc mActivitydesc;
    /**
     * Stays null until the skills request succeeds; checkinPressed uses that null as its "not
     * loaded" signal.
     */
    protected SkillList mSkillList;
    /**
     * Built in the same order as mSkillList.skills, so a spinner position is also an index into
     * that list.
     */
    protected ArrayList<String> mSkillNameList;
    ArrayAdapter<String> mSkillsArrayAdapter;

    /**
     * The activity description must be non-null here, because onViewCreated reads its displayName
     * and defaultPoints without a check.
     */
    public static CheckinChallengeFragment newInstance(Activitydesc activitydesc){
        CheckinChallengeFragment fragment = new CheckinChallengeFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_ACTIVITYDESC, activitydesc);
        fragment.setArguments(args);
        return fragment;
    }

    public CheckinChallengeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Analytics
        Analytics.onCreate(getActivity().getApplicationContext());

        // data setup
        if(getArguments() != null){
            // Left null when the fragment is created without arguments; onViewCreated would then
            // fail, so create it through newInstance.
            mActivitydesc = (Activitydesc) getArguments().get(ARG_ACTIVITYDESC);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_checkin_challenge, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance){
        super.onViewCreated(view, savedInstance);

        getActivity().getActionBar().setTitle("Check in");

        // view setup
        mCheckinIcon = (ImageView)view.findViewById(R.id.checkin_challenge_icon);
        mCheckinTitle = (TextView)view.findViewById(R.id.checkin_challenge_title);
        mPointsLabel = (TextView)view.findViewById(R.id.checkin_challenge_view_points_label);
        mCheckinButton = (Button)view.findViewById(R.id.checkin_challenge_submit_button);
        mSkillSpinner  = (Spinner)view.findViewById(R.id.checkin_challenge_skill_spinner);

        mCheckinTitle.setText(mActivitydesc.displayName);
        mPointsLabel.setText("+" + mActivitydesc.defaultPoints);

        // set up the spinner
        ArrayList<String> tempList = new ArrayList<>();
        // Starts empty because the skills arrive asynchronously; setSkillList later swaps in the
        // real names.
        mSkillsArrayAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, tempList);
        mSkillsArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSkillSpinner.setAdapter(mSkillsArrayAdapter);

        // event setup
        mSkillSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {
            }
        });

        mCheckinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkinPressed();
            }
        });

        // get data
        try {
            // Only sends the request and returns, so the spinner is still empty when onViewCreated
            // finishes.
            getSkillList();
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
    public void onResume(){
        super.onResume();
        Analytics.activityResume(getActivity());
        // Paired with the unregister in onPause, so bus events reach this fragment only while it
        // is on screen.
        BusProvider.getInstance().register(this);
        Analytics.screen("A-Checkin Challenge Main View");
    }

    @Override
    public void onPause(){
        Analytics.activityPause(getActivity());
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Analytics.activityStop(getActivity());
    }



    //------- API Calls ------------
    public void checkinPressed(){
        // move to input view
        int position = mSkillSpinner.getSelectedItemPosition();

        // skills not loaded yet or nothing selected
        if (mSkillList == null || position < 0) {
            return;
        }

        // The spinner position indexes mSkillList.skills directly; picking the third name passes
        // skills.get(2). Using add instead of replace keeps this screen underneath, and the
        // back-stack name lets the input screen remove both in one inclusive pop.
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction()
                .add(R.id.container, CheckinChallengeInputFragment.newInstance(mActivitydesc, mSkillList.skills.get(position)))
                .addToBackStack("checkinchallenge")
                .commit();
    }

    /**
     * Issues a GET to "skills" with no parameters and expects a JSON array; onSuccess parses it
     * into a SkillList and hands it to setSkillList. On failure nothing changes, so the spinner
     * stays empty and the button keeps returning early.
     */
    public void getSkillList() throws JSONException {
        ISHttpClient.get("skills", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, JSONArray skills){
                SkillList skillList = new SkillList();
                skillList.importDataFromJSON(skills);
                setSkillList(skillList);
            }

            @Override
            public void onFailure(int status, Header[] headers, Throwable error, JSONObject responseObject){

            }
        });
    }


    /**
     * Stores the list and rebuilds the display names in list order. The adapter check covers a
     * call made before onViewCreated has built the adapter; the list is still kept in that case.
     */
    protected void setSkillList(SkillList skillList){
        mSkillList = skillList;

        mSkillNameList = new ArrayList<>();
        for(Skill tempSkill : mSkillList.skills){
            mSkillNameList.add(tempSkill.name);
        }

        if(mSkillsArrayAdapter != null) {
            // Clearing before adding replaces any earlier contents, so a second load does not
            // duplicate the names.
            mSkillsArrayAdapter.clear();
            mSkillsArrayAdapter.addAll(mSkillNameList);
        }

    }

}
