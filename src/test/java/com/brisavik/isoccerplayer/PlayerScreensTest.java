/*
 * Exercises the player screens of MainActivity under Robolectric: levels, compare, leaderboard,
 * videos and work assignments. Each test launches the activity through inherited helpers and opens
 * a screen by its menu name. It then polls with waitFor until the asynchronous answers from the
 * stub server fill a list, and only then asserts on rows or on-screen texts. Several tests stop
 * the stub and leave a screen before its request answers, then check that the title shown
 * afterwards is still the expected one. Tests that need a subscription grant it on the stub before
 * launching.
 */
package com.brisavik.isoccerplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import com.brisavik.isoccerplayer.activities.MainActivity;
import com.brisavik.isoccerplayer.models.Leaderboard;
import com.brisavik.isoccerplayer.models.Level;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest extends AppTest
{
    /**
     * Joins name and level into one string so a single equality checks both fields of a row; the
     * cast throws ClassCastException if the list's adapter holds anything but Level items.
     */
    private static String levelRow(ListView list, int position)
    {
        Level level = (Level) list.getItemAtPosition(position);
        return level.playerName + " " + level.level;
    }

    @Test
    public void levelsOverallAndPerSkill()
    {
        MainActivity activity = launch();
        open(activity, "Levels");
        ListView list = activity.findViewById(R.id.player_levels_list_view);
        // The list is filled by a request, so its count is polled rather than read at once; three
        // rows come from the stub's data.
        waitFor(() -> list.getCount() == 3);
        assertEquals("Sam Rivera 2.3", levelRow(list, 0));
        // Row 0 at 2.3 and row 2 at 0.3 pin both ends of the overall order.
        assertEquals("Leo Okafor 0.3", levelRow(list, 2));

        Spinner skills = activity.findViewById(R.id.player_levels_skill_picker);
        // The skill picker is filled by a request too, so its four entries are awaited before a
        // selection is made.
        waitFor(() -> skills.getCount() == 4);
        skills.setSelection(1);
        // Selecting index 1 reloads the list, so the first row is polled until the new values
        // replace the overall ones.
        waitFor(() -> levelRow(list, 0).equals("Mia Chen 5.0"));
        assertEquals("Sam Rivera 3.0", levelRow(list, 1));
    }

    @Test
    public void levelsWithoutATeam()
    {
        MainActivity activity = launch();
        // The current team is cleared before the screen opens, so it shows the no-team view and
        // hides the picker.
        session.currentTeamId = -1;
        open(activity, "Levels");
        assertTrue(activity.findViewById(R.id.player_levels_no_team_view).isShown());
        assertFalse(activity.findViewById(R.id.player_levels_skill_picker).isShown());

        // a team becomes current while the screen is shown
        session.makeTeamCurrent(1);
        // The team is made current without reopening the screen, so the picker has to appear on
        // its own; polling waits for that.
        waitFor(() -> activity.findViewById(R.id.player_levels_skill_picker).isShown());
        ListView list = activity.findViewById(R.id.player_levels_list_view);
        waitFor(() -> list.getCount() == 3);
        assertFalse(activity.findViewById(R.id.player_levels_no_team_view).isShown());
    }

    @Test
    public void compareIsBlockedWithoutASubscription()
    {
        MainActivity activity = launch();
        open(activity, "Compare");
        assertTrue(activity.findViewById(R.id.player_compare_no_subscription).isShown());
        tap(activity.findViewById(R.id.player_compare_gender_button));
        // After the tap the 15 is still shown and the 12 never appears, so the toggle has no
        // effect while the screen is blocked.
        assertTrue(texts(activity).contains("15"));
        assertFalse(texts(activity).contains("12"));
    }

    @Test
    public void compareStandardsBesideThePlayersLevels()
    {
        stub.giveSubscription(1, 5);
        MainActivity activity = launch();
        open(activity, "Compare");
        // The banner is polled until hidden because the subscription check answers asynchronously.
        waitFor(() -> !activity.findViewById(R.id.player_compare_no_subscription).isShown());
        // Foot Speed: the player's 34 beside the 8-year-old boys' 15, then the girls' 12
        assertTrue(texts(activity).containsAll(Arrays.asList("34", "Foot Speed", "15")));
        tap(activity.findViewById(R.id.player_compare_gender_button));
        assertTrue(texts(activity).contains("12"));
        ((Spinner) activity.findViewById(R.id.player_compare_age_picker)).setSelection(13);
        // Age index 13 changes the standards shown; idling runs the posted update so 62 can be
        // read from the screen.
        idle();
        assertTrue(texts(activity).contains("62"));
    }

    @Test
    public void leaderboardOverallAndWeek()
    {
        MainActivity activity = launch();
        open(activity, "Leaderboard");
        ListView list = activity.findViewById(R.id.leaderboard_listview);
        // Three overall rows are awaited; the third carries 45 points.
        waitFor(() -> list.getCount() == 3);
        assertEquals(45, ((Leaderboard) list.getItemAtPosition(2)).points);

        // The week view reloads the same list, so the first row's points are polled until they
        // reach 25 instead of the old overall value.
        tap(activity.findViewById(R.id.leaderboard_radio_week));
        waitFor(() -> ((Leaderboard) list.getItemAtPosition(0)).points == 25);
        assertEquals("Mia Chen", ((Leaderboard) list.getItemAtPosition(0)).playerName);
        assertEquals(10, ((Leaderboard) list.getItemAtPosition(2)).points);
    }

    @Test
    public void videoTopicsNeedASubscription()
    {
        MainActivity activity = launch();
        open(activity, "Videos");
        assertTrue(activity.findViewById(R.id.video_topics_no_subscription).isShown());
        ListView topics = activity.findViewById(R.id.video_topics_list);
        // Without a subscription, tapping a topic does not navigate, so the action bar title stays
        // "Videos".
        topics.performItemClick(row(topics, "Comfort"), 0, 0);
        idle();
        assertEquals("Videos", activity.getActionBar().getTitle());
    }

    @Test
    public void videosOfATopicFilteredAndPlayed()
    {
        stub.giveSubscription(1, 5);
        // The session's current subscription is set directly as well as the stub's.
        session.currentSubscription = 5;
        MainActivity activity = launch();
        open(activity, "Videos");
        ListView topics = activity.findViewById(R.id.video_topics_list);
        topics.performItemClick(row(topics, "Speed, Strength & Flexibility"), 6, 6);
        idle();
        ListView videos = activity.findViewById(R.id.video_category_list_view);
        // Two videos are in this topic before filtering.
        waitFor(() -> videos.getCount() == 2);
        tap(activity.findViewById(R.id.video_radio_basic));
        // The basic filter applies without a request, so the count is read at once and drops from
        // 2 to 1.
        assertEquals(1, videos.getCount());
        idle();
        videos.performItemClick(row(videos, "Sprint Starts"), 0, 0);
        Intent play = shadowOf(activity).getNextStartedActivity();
        // The play intent carries the stub's base URL joined with the video's path.
        assertEquals(stub.baseUrl() + "videos/sprint_starts.mp4", play.getStringExtra("VIDEO_URL"));

        // a topic's videos that fail after the topic was left
        activity.getFragmentManager().popBackStack();
        // popBackStack only schedules the change, so idling applies it before the stub is stopped
        // and the topics list is looked up again.
        idle();
        stub.stop();
        ListView topicsAgain = activity.findViewById(R.id.video_topics_list);
        // With the stub stopped, the topic's request fails only after the screen has been left;
        // the title shows the activity is back on Videos.
        leaveBeforeAnswers(activity, () -> topicsAgain.performItemClick(row(topicsAgain, "Comfort"), 0, 0));
        assertEquals("Videos", activity.getActionBar().getTitle());
    }

    @Test
    public void workListOpenCompleteAndWatch() throws Exception
    {
        MainActivity activity = launch();
        open(activity, "Work");
        ListView list = activity.findViewById(R.id.work_list_listview);
        // getChildCount counts laid-out row views, so the wait ends once both assignments are on
        // screen.
        waitFor(() -> list.getChildCount() == 2);
        list.performItemClick(row(list, "Quick Feet Ladder"), 0, 0);
        idle();
        assertTrue(texts(activity).containsAll(Arrays.asList("Do the ladder drill three times a day.", "+15")));
        // The done view stays hidden until the assignment is marked complete.
        assertFalse(activity.findViewById(R.id.player_work_done_view).isShown());

        tap(activity.findViewById(R.id.player_work_complete_button));
        waitFor(() -> activity.findViewById(R.id.player_work_done_view).isShown());
        // The stub's stored data records the completion on the first assignment.
        assertTrue(stub.data.getJSONArray("assignments").getJSONObject(0).getBoolean("complete"));
        tap(activity.findViewById(R.id.player_work_video_button));
        assertEquals(stub.baseUrl() + "videos/ladder.mp4", shadowOf(activity).getNextStartedActivity().getStringExtra("VIDEO_URL"));

        // marked complete, then left before the request fails
        stub.stop();
        // The completion request fails after leaving, and the title confirms the screen that was
        // switched to is still shown.
        leaveBeforeAnswers(activity, () -> activity.findViewById(R.id.player_work_complete_button).performClick());
        assertEquals("iSoccer Work", activity.getActionBar().getTitle());
    }
}
