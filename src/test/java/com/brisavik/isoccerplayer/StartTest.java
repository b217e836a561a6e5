/*
 * Checks navigation under Robolectric. The launcher opens on the team feed, and each entry of
 * MainActivity.SCREENS sets its own action bar title. The profile's friends button pushes a screen
 * that popping the back stack undoes. The second test switches through every screen with nothing
 * idled in between, once with the stub running and once after stopping it.
 */
package com.brisavik.isoccerplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.brisavik.isoccerplayer.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest
{
    @Test
    public void launcherShowsTheFeedAndReachesEachScreen()
    {
        MainActivity activity = launch();
        waitFor(() -> texts(activity).contains("Who is coming on Saturday?"));
        assertEquals("Team Feed", activity.getActionBar().getTitle());

        // Titles are matched to MainActivity.SCREENS by index, so the two must keep the same
        // order, and SCREENS needs at least as many entries as this array.
        String[] titles = {"Team Feed", "Check In", "Skills", "Player Levels", "Standards Compare", "Leaderboard", "Videos",
                "iSoccer Work", "Profile"};
        for (int i = 0; i < titles.length; i++)
        {
            open(activity, MainActivity.SCREENS[i]);
            assertEquals(titles[i], activity.getActionBar().getTitle());
        }

        tap(activity.findViewById(R.id.profile_friends_button));
        assertEquals("Friends", activity.getActionBar().getTitle());
        // Back pops the fragment back stack (Robolectric's onBackPressed only finishes the activity)
        activity.getFragmentManager().popBackStack();
        idle();
        assertEquals("Profile", activity.getActionBar().getTitle());
        assertTrue(texts(activity).contains("Sam Rivera"));
    }

    @Test
    public void screensLeftBeforeTheirAnswersLandOrFail()
    {
        MainActivity activity = launch();
        leaveEachScreenBeforeItsAnswers(activity);
        stub.stop();
        leaveEachScreenBeforeItsAnswers(activity);
    }

    private static void leaveEachScreenBeforeItsAnswers(MainActivity activity)
    {
        // The loop runs one step past the end, so the last click wraps to item 0. With nine
        // screens it clicks 0 through 8 and then 0 again, so the last screen is left as well.
        for (int i = 0; i <= MainActivity.SCREENS.length; i++)
        {
            shadowOf(activity).clickMenuItem(i % MainActivity.SCREENS.length);
            activity.getFragmentManager().executePendingTransactions();
        }
        idle();
    }
}
