/*
 * Covers the profile screen and the friends and teams screens reached from it. Each test opens
 * Profile through MainActivity, then drives buttons, code entries and confirmation prompts,
 * polling until the stub's answers change a list or the shared session. The photo tests go through
 * a camera capture while the activity is recreated, then check the upload through the session's
 * large thumb URL. The last two tests stop the stub and leave each screen before its pending
 * requests fail, ending on the Profile title.
 */
package com.brisavik.isoccerplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.brisavik.isoccerplayer.activities.MainActivity;
import com.brisavik.isoccerplayer.adapters.FriendsArrayAdapter;
import com.brisavik.isoccerplayer.models.Friendship;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppTest
{
    /**
     * Launches MainActivity and switches to the Profile screen; every test here starts from it.
     */
    private MainActivity profile()
    {
        MainActivity activity = launch();
        open(activity, "Profile");
        return activity;
    }

    /**
     * Answers the latest prompt through the inherited positive() and then idles, so whatever that
     * answer posts runs before the caller starts polling.
     */
    private static void yes()
    {
        positive();
        idle();
    }

    @Test
    public void profileShowsThePlayersDataAndCounts()
    {
        // The first fifteen texts are read in screen order, so each count is checked beside its
        // label.
        MainActivity activity = profile();
        // points from the account's total_points, friends and teams counted from their lists
        assertEquals(Arrays.asList("Sam Rivera", "2.3", "New photo", "45", "Points", "5", "Activities", "7", "Levels raised",
                "1250", "Touches", "2", "Friends", "2", "Teams"), texts(activity).subList(0, 15));
    }

    @Test
    public void newPhotoFromTheCameraIsUploaded() throws Exception
    {
        MainActivity activity = profile();
        installCamera(activity);
        // The photo is taken while the activity is recreated; the activity returned by the helper
        // is the one the later steps use.
        MainActivity recreated = takePhotoWhileRecreated(() -> activity.findViewById(R.id.profile_player_image_button).performClick());
        // The upload is finished once the session's large thumb holds this player's image path.
        waitFor(() -> session.largeThumb.contains("images/player-1-"));
        assertEquals("Photo uploaded successfully", ShadowToast.getTextOfLatestToast());

        // photos whose upload is answered, then fails, after the profile was left
        String thumb = session.largeThumb;
        // The first run is answered by the stub; the wait below makes sure that upload lands
        // before the stub is stopped for the second run, which then fails.
        leaveAfterAPhoto(recreated);
        waitFor(() -> !session.largeThumb.equals(thumb));
        stub.stop();
        leaveAfterAPhoto(recreated);
    }

    /**
     * Opens Profile, starts the capture and feeds it back as RESULT_OK, then switches screens
     * through menu item 0 before the upload can answer.
     */
    private void leaveAfterAPhoto(MainActivity activity) throws java.io.IOException
    {
        open(activity, "Profile");
        tap(activity.findViewById(R.id.profile_player_image_button));
        Intent capture = capturePhoto(activity);
        shadowOf(activity).receiveResult(capture, android.app.Activity.RESULT_OK, new Intent());
        shadowOf(activity).clickMenuItem(0);
        // Applies the fragment switch at once, so the upload's answer arrives after the profile
        // was left.
        activity.getFragmentManager().executePendingTransactions();
        idle();
    }

    @Test
    public void friendsListAddUnfollowAndShare() throws Exception
    {
        MainActivity activity = profile();
        tap(activity.findViewById(R.id.profile_friends_button));
        ListView list = activity.findViewById(R.id.friends_view_list);
        waitFor(() -> list.getChildCount() == 2);
        // The player's own friend code is shown on the friends screen.
        assertTrue(texts(activity).contains("My Code: SAM101"));

        EditText code = activity.findViewById(R.id.friends_view_code_entry);
        // An empty entry, an unknown code and then a valid code are tried in turn, each checked by
        // its toast or by the list growing to three rows.
        tap(activity.findViewById(R.id.friends_view_add_button));
        assertEquals("Please enter your friend's code to add them as an iSoccer friend.", ShadowToast.getTextOfLatestToast());
        code.setText("NOBODY");
        tap(activity.findViewById(R.id.friends_view_add_button));
        assertEquals("Failed to add friend, please check the friend code and try again.", ShadowToast.getTextOfLatestToast());
        code.setText("AVA404");
        tap(activity.findViewById(R.id.friends_view_add_button));
        waitFor(() -> list.getChildCount() == 3);
        assertTrue(texts(list).contains("Ava Novak"));

        // The unfriend button sits inside the friend's row; the removal waits for the prompt to be
        // confirmed.
        tap(row(list, "Leo Okafor").findViewById(R.id.friend_cell_unfriend_button));
        yes();
        waitFor(() -> list.getChildCount() == 2);
        assertFalse(texts(list).contains("Leo Okafor"));

        // a friend with no photo on a row whose photo was still loading: that load is cancelled
        FriendsArrayAdapter adapter = (FriendsArrayAdapter) list.getAdapter();
        // A null convertView inflates a fresh row whose photo load for the first friend has
        // started.
        View recycled = adapter.getView(0, null, list);
        adapter.add(new Friendship());
        // Reusing that row for a friend without a photo must clear its pending load, so the image
        // view has no loading URI left.
        adapter.getView(adapter.getCount() - 1, recycled, list);
        assertNull(ImageLoader.getInstance().getLoadingUriForView((ImageView) recycled.findViewById(R.id.friend_cell_image)));

        tap(activity.findViewById(R.id.friends_view_send_code_button));
        // The share intent is ACTION_SEND, and its text carries the player's code in parentheses.
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("(SAM101)"));
    }

    @Test
    public void teamsListJoinAndLeave() throws Exception
    {
        MainActivity activity = profile();
        tap(activity.findViewById(R.id.profile_teams_button));
        assertEquals("Teams", activity.getActionBar().getTitle());
        ListView list = activity.findViewById(R.id.teams_view_list);
        waitFor(() -> list.getChildCount() == 2);

        EditText code = activity.findViewById(R.id.teams_view_code_entry);
        tap(activity.findViewById(R.id.teams_view_add_button));
        // Joining without a code, with an unknown code and then with a valid one is checked as on
        // the friends screen.
        assertEquals("Please put your team's code in the text box to join.", ShadowToast.getTextOfLatestToast());
        code.setText("NOTEAM");
        tap(activity.findViewById(R.id.teams_view_add_button));
        assertEquals("Failed to join team, please check the team code and try again.", ShadowToast.getTextOfLatestToast());
        code.setText("OWLS3");
        tap(activity.findViewById(R.id.teams_view_add_button));
        // Joining makes the new team current, so both the list size and the session's team id are
        // awaited.
        waitFor(() -> list.getChildCount() == 3 && session.currentTeamId == 3);
        assertEquals("Owls U10", session.currentTeamName);

        // leaving the current team moves the session to another of the player's teams
        tap(row(list, "Owls U10").findViewById(R.id.team_cell_leave_button));
        yes();
        // After the current team is left, the session falls back to team 1.
        waitFor(() -> list.getChildCount() == 2 && session.currentTeamId == 1);
        assertEquals("Lions U12", session.currentTeamName);
    }

    @Test
    public void friendsScreenLeftBeforeItsAnswersLandOrFail()
    {
        MainActivity activity = profile();
        // With the stub still running, the friends list answers after the screen was left;
        // reopening it afterwards still fills both rows.
        leaveBeforeAnswers(activity, () -> activity.findViewById(R.id.profile_friends_button).performClick());
        tap(activity.findViewById(R.id.profile_friends_button));
        ListView list = activity.findViewById(R.id.friends_view_list);
        waitFor(() -> list.getChildCount() == 2);

        // the server is down: each request fails after the screen was left
        stub.stop();
        // The unfriend prompt is opened; leaveBeforeAnswers below answers it and leaves before the
        // failing request returns.
        tap(row(list, "Leo Okafor").findViewById(R.id.friend_cell_unfriend_button));
        leaveBeforeAnswers(activity, AppTest::positive);
        leaveBeforeAnswers(activity, () -> activity.findViewById(R.id.profile_friends_button).performClick());
        tap(activity.findViewById(R.id.profile_friends_button));
        ((EditText) activity.findViewById(R.id.friends_view_code_entry)).setText("AVA404");
        leaveBeforeAnswers(activity, () -> activity.findViewById(R.id.friends_view_add_button).performClick());
        // After every failed request the title is still Profile.
        assertEquals("Profile", activity.getActionBar().getTitle());
    }

    @Test
    public void teamsScreenLeftBeforeItsAnswersFail()
    {
        MainActivity activity = profile();
        tap(activity.findViewById(R.id.profile_teams_button));
        ListView list = activity.findViewById(R.id.teams_view_list);
        waitFor(() -> list.getChildCount() == 2);

        stub.stop();
        // Same sequence as the friends test: leave a team, reload the list, then join, each
        // failing after the screen was left.
        tap(row(list, "Hawks U12").findViewById(R.id.team_cell_leave_button));
        leaveBeforeAnswers(activity, AppTest::positive);
        leaveBeforeAnswers(activity, () -> activity.findViewById(R.id.profile_teams_button).performClick());
        tap(activity.findViewById(R.id.profile_teams_button));
        ((EditText) activity.findViewById(R.id.teams_view_code_entry)).setText("OWLS3");
        leaveBeforeAnswers(activity, () -> activity.findViewById(R.id.teams_view_add_button).performClick());
        assertEquals("Profile", activity.getActionBar().getTitle());
    }
}
