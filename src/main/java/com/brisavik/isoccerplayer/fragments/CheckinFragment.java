/*
 * Builds the check-in screen from three separate GET requests: activity descriptions become
 * buttons, while rewards and reward descriptions feed the slider. The answers may arrive in any
 * order, because each one fills its own part of the screen. Pressing a button that is not yet done
 * adds a challenge or category check-in fragment on top, with a back-stack entry. While resumed,
 * the fragment listens on the bus, and a CheckinCompletedEvent is matched through mCheckinButtons
 * to its button, which is then marked done.
 */
package com.brisavik.isoccerplayer.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.brisavik.isoccerplayer.BusEvents.CheckinCompletedEvent;
import com.brisavik.isoccerplayer.R;
import com.brisavik.isoccerplayer.activities.RewardListPopupActivity;
import com.brisavik.isoccerplayer.classes.BusProvider;
import com.brisavik.isoccerplayer.classes.ISHttpClient;
import com.brisavik.isoccerplayer.models.Activitydesc;
import com.brisavik.isoccerplayer.models.ActivitydescList;
import com.brisavik.isoccerplayer.models.RewardList;
import com.brisavik.isoccerplayer.models.RewarddescList;
import com.brisavik.isoccerplayer.views.CheckinButtonView;
import com.brisavik.isoccerplayer.views.RewardSlider;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;

/**
 * The check-in screen: one button per check-in activity and the reward slider. A button opens the
 * challenge or category check-in over this screen, and is marked done when that check-in is posted.
 */
public class CheckinFragment extends Fragment implements CheckinButtonView.CheckinButtonCallback, RewardSlider.RewardSliderCallback {

    // the challenge's internal name, listed among the check-in categories of the feed
    public static final String CHALLENGE_NAME = "isoccer_challenge";

    protected LinearLayout mButtonParent;
    protected RewardSlider mRewardSlider;
    /**
     * Replaced only when an activitydescs answer succeeds; a failed request leaves the previous
     * list and buttons as they were.
     */
    protected ActivitydescList mActivitydescList;
    /**
     * Keyed by activitydesc.internalName, the value a completed check-in carries as "category". It
     * is rebuilt together with the buttons on each successful load. If two check-in descriptions
     * share an internal name, only the later button is in the map.
     */
    protected Map<String, CheckinButtonView> mCheckinButtons = new HashMap<>();

    public static CheckinFragment newInstance() {
        CheckinFragment fragment = new CheckinFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_checkin, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
        // Set each time the view is created, because all screens share the activity's one action
        // bar.
        getActivity().getActionBar().setTitle("Check In");

        mButtonParent = (LinearLayout) view.findViewById(R.id.checkin_buttons);
        mRewardSlider = (RewardSlider) view.findViewById(R.id.checkin_reward_slider);
        // The slider reports its open and main-button presses back to this fragment.
        mRewardSlider.setCallback(this);

        // All three requests are sent again on every view creation, including after recreation.
        getActivitydescs();
        getRewards();
        getRewarddescs();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so a check-in completed while this screen is paused or
        // gone is not delivered to it. Pairing this with onPause keeps every register matched by
        // exactly one unregister.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    public void getActivitydescs() {
        ISHttpClient.get("activitydescs", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray activitydescs) {
                // The old buttons and map entries are cleared before rebuilding, so a repeated
                // answer does not duplicate buttons.
                mActivitydescList = new ActivitydescList(activitydescs);
                mButtonParent.removeAllViews();
                mCheckinButtons.clear();
                for (Activitydesc activitydesc : mActivitydescList.activitydescs) {
                    // Only descriptions flagged for check-in get a button; the rest stay in
                    // mActivitydescList but are not shown.
                    if (activitydesc.checkin) {
                        // Inflated against the parent with attachToRoot false, so it takes the
                        // parent's layout params and is added explicitly below.
                        CheckinButtonView button = (CheckinButtonView) LayoutInflater.from(mButtonParent.getContext()).inflate(R.layout.checkin_button, mButtonParent, false);
                        button.setActivitydesc(activitydesc);
                        button.setCallback(CheckinFragment.this);
                        mButtonParent.addView(button);
                        mCheckinButtons.put(activitydesc.internalName, button);
                    }
                }
            }
        });
    }

    public void getRewards() {
        ISHttpClient.get("rewards", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray rewards) {
                RewardList rewardList = new RewardList();
                rewardList.importDataFromJSON(rewards);
                // The slider receives rewards and reward descriptions in separate calls, in
                // whichever order the two answers land.
                mRewardSlider.setRewardList(rewardList);
            }
        });
    }

    public void getRewarddescs() {
        ISHttpClient.get("rewarddescs", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray rewarddescs) {
                RewarddescList rewarddescList = new RewarddescList();
                rewarddescList.importDataFromJSONSorted(rewarddescs);
                mRewardSlider.setRewarddescList(rewarddescList);
            }
        });
    }

    @Override
    public void checkinButtonPressed(Activitydesc activitydesc, boolean checkedIn) {
        // checkedIn comes from the button. A finished check-in shows only a toast and opens
        // nothing.
        if (checkedIn) {
            Toast.makeText(getActivity(), "You already checked in to " + activitydesc.displayName, Toast.LENGTH_SHORT).show();
            return;
        }
        // Only an exact match on CHALLENGE_NAME opens the challenge flow; every other internal
        // name opens the category check-in.
        Fragment checkin = activitydesc.internalName.equals(CHALLENGE_NAME)
                ? CheckinChallengeFragment.newInstance(activitydesc)
                : CheckinCategoryFragment.newInstance(activitydesc);
        // add rather than replace keeps this fragment resumed under the overlay, so it can still
        // receive the completion event. The back-stack entry lets Back remove just the overlay.
        getFragmentManager().beginTransaction().add(R.id.container, checkin).addToBackStack("checkin").commit();
    }

    @Override
    public void rewardSliderOpened() {
    }

    @Override
    public void rewardSliderMainButtonPressed() {
        startActivity(new Intent(getActivity(), RewardListPopupActivity.class));
    }

    @Subscribe
    public void onCheckinCompletedEvent(CheckinCompletedEvent event) {
        // A check-in whose category matches no current button is ignored.
        CheckinButtonView button = mCheckinButtons.get(event.checkin.optString("category"));
        if (button != null) {
            // The whole check-in JSON goes to the button; in the tests this is what makes its done
            // mark visible.
            button.setCheckinDictionary(event.checkin);
        }
    }
}
