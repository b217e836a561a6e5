/*
 * Tests the Session singleton: the account values loaded at sign-in, a reload after the static
 * instance is cleared, parsing of one account dictionary, and refreshes from the stub that post
 * Otto events. In one test the class registers itself on BusProvider's bus and collects
 * TeamUpdatedEvent and TeamChangedEvent into a list in arrival order. The last test puts every
 * model type into a Bundle.
 */
package com.brisavik.isoccerplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.brisavik.isoccerplayer.BusEvents.TeamChangedEvent;
import com.brisavik.isoccerplayer.BusEvents.TeamUpdatedEvent;
import com.brisavik.isoccerplayer.classes.BusProvider;
import com.brisavik.isoccerplayer.classes.Session;
import com.brisavik.isoccerplayer.models.*;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AppTest
{
    /**
     * Filled only while this test object is registered on the bus, in the order events arrive.
     */
    private final List<Object> events = new ArrayList<Object>();

    /**
     * Otto delivers events by their parameter type, so each method receives only its own event
     * class.
     */
    @Subscribe
    public void onTeamUpdated(TeamUpdatedEvent event)
    {
        events.add(event);
    }

    @Subscribe
    public void onTeamChanged(TeamChangedEvent event)
    {
        events.add(event);
    }

    @Test
    public void signInLoadsTheAccountAndPreferencesKeepIt()
    {
        assertEquals(45, session.totalPoints);
        assertArrayEquals(new String[] {"foot_speed", "quick_touch", "juggling_strong"}, session.skillLevelKeys);
        assertArrayEquals(new float[] {3, 4, 0}, session.skillLevels, 0);
        // -1 is the session's value when the account has no subscription.
        assertEquals(-1, session.currentSubscription);

        // Clearing the static instance makes getInstance build a fresh Session from the
        // application, so the checks that follow read what the new object loaded rather than the
        // signed-in one.
        Session.instance = null;
        Session stored = Session.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("Lions U12", stored.currentTeamName);
        assertEquals(stub.token, stored.csrfToken);
        assertEquals(45, stored.totalPoints);
        assertArrayEquals(new int[] {1, 2}, stored.teamIds);
        assertArrayEquals(session.skillLevels, stored.skillLevels, 0);
    }

    @Test
    public void accountWithASubscriptionAndNoSkills() throws Exception
    {
        // Round-tripping through toString gives an independent copy, so the edits below leave the
        // stub's data unchanged.
        JSONObject account = new JSONObject(stub.data.toString()).getJSONArray("players").getJSONObject(0);
        account.put("picture", new JSONObject("{\"picture\": {\"mobthumb\": {\"url\": \"x\"}}}")).put("created_at", "now")
                .put("current_subscription", new JSONObject().put("id", 9)).put("total_points", 7)
                .put("skill_levels", new JSONObject("{\"official_level\": 1.5, \"activity_count\": 1, \"levels_raised\": 0, "
                        + "\"total_touches\": 0, \"total_meters\": 0, \"skills\": {\"foot_speed\": {\"level\": 2}}}"));
        // Loading overwrites the shared session; subscription id 9 and 7 points come through,
        // while this skills shape leaves skillLevels empty.
        session.loadAccountFromDict(account);
        assertEquals(9, session.currentSubscription);
        assertEquals(7, session.totalPoints);
        assertEquals(0, session.skillLevels.length);
    }

    @Test
    public void refreshesFromTheServerPostEvents()
    {
        // Registering lets the session's refreshes reach the two subscriber methods; the test
        // unregisters at its end.
        BusProvider.getInstance().register(this);
        stub.giveSubscription(2, 31);
        session.makeTeamCurrent(2);
        // Making team 2 current posts exactly one TeamChangedEvent and brings that team's
        // subscription 31 into the session.
        waitFor(() -> events.size() == 1);
        assertEquals(TeamChangedEvent.class, events.get(0).getClass());
        assertEquals("Hawks U12", session.currentTeamName);
        assertEquals(31, session.currentSubscription);

        // The subscription is reset so the team refresh has to restore 31 from the stub.
        session.currentSubscription = -1;
        session.updateCurrentTeamSession();
        waitFor(() -> events.size() == 2);
        assertEquals(TeamUpdatedEvent.class, events.get(1).getClass());
        assertEquals(31, session.currentSubscription);

        // A player refresh posts a third event; its type is not checked.
        session.updatePlayerSession();
        waitFor(() -> events.size() == 3);
        BusProvider.getInstance().unregister(this);
    }

    @Test
    public void modelsPutInABundleCarryNoFileDescriptors()
    {
        // One instance of each model and of its list type, 28 in all.
        android.os.Parcelable[] models = {
                new Activitydesc(), new ActivitydescList(), new Assignment(), new AssignmentList(), new Coach(),
                new CoachList(), new FeedItem(), new FeedItemList(), new Friendship(), new FriendshipList(),
                new Leaderboard(), new LeaderboardList(), new Level(), new LevelList(), new Player(), new PlayerList(),
                new Reward(), new RewardList(), new Rewarddesc(), new RewarddescList(), new Score(), new ScoreList(),
                new Skill(), new SkillList(), new Team(), new TeamList(), new Video(), new VideoList()};
        android.os.Bundle bundle = new android.os.Bundle();
        for (int i = 0; i < models.length; i++)
        {
            // Distinct keys model0 to model27 keep any entry from replacing another.
            bundle.putParcelable("model" + i, models[i]);
        }
        assertFalse(bundle.hasFileDescriptors());
    }
}
