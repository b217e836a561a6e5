/*
 * Drives the check-in screen end to end against the stub server. The tests cover buttons and
 * slider, category, daily and challenge check-ins that post and mark their buttons done, a post
 * that fails after the screen is left, and the reward list popup. Each test starts through
 * openCheckin, which signs in through AppTest, launches the app, opens "Check In" from the menu
 * and waits for the buttons. Assertions read the stub's stored "activities" and the texts the
 * screen shows.
 */
package com.brisavik.isoccerplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.brisavik.isoccerplayer.activities.MainActivity;
import com.brisavik.isoccerplayer.activities.RewardListPopupActivity;
import com.brisavik.isoccerplayer.activities.VideoPlayerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CheckinTest extends AppTest
{
    private MainActivity openCheckin()
    {
        MainActivity activity = launch();
        open(activity, "Check In");
        // Buttons are only added once the activitydescs answer is handled, so the test waits until
        // at least one exists.
        waitFor(() -> ((ViewGroup) activity.findViewById(R.id.checkin_buttons)).getChildCount() > 0);
        return activity;
    }

    /**
     * Matches on the texts AppTest.texts collects, which skips views that are not visible, so the
     * label must be showing. An unknown label fails the test.
     */
    private static View button(MainActivity activity, String label)
    {
        ViewGroup buttons = activity.findViewById(R.id.checkin_buttons);
        for (int i = 0; i < buttons.getChildCount(); i++)
        {
            if (texts(buttons.getChildAt(i)).contains(label))
            {
                return buttons.getChildAt(i);
            }
        }
        throw new AssertionError("no button " + label);
    }

    /**
     * The first tap, with the message empty, must be refused with the toast. Then the message is
     * typed and the second tap posts. The ids are passed in because each check-in flow has its own
     * edit and submit views.
     */
    private void checkIn(MainActivity activity, int edit, int submit, String message)
    {
        tap(activity.findViewById(submit));
        assertEquals("Please type a message to checkin", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(edit)).setText(message);
        tap(activity.findViewById(submit));
    }

    @Test
    public void screenShowsOneButtonPerCheckinAndTheRewardSlider()
    {
        MainActivity activity = openCheckin();
        // Six is the number of check-in descriptions the stub serves; the slider's texts below
        // come from its rewards and reward descriptions.
        assertEquals(6, ((ViewGroup) activity.findViewById(R.id.checkin_buttons)).getChildCount());
        assertNotNull(((ImageView) button(activity, "Play a game").findViewById(R.id.checkin_button_view_image)).getDrawable());
        assertFalse(texts(activity).contains("Message"));
        assertTrue(texts(activity).containsAll(java.util.Arrays.asList("Play a game", "+20", "5-day streak", "$10")));
    }

    /** Taps the photo button and answers its dialog: camera (positive) or library (negative). */
    private static void photoFrom(MainActivity activity, int photoButton, int answer)
    {
        // answer is a dialog button constant, so the same helper chooses camera (positive) or
        // library (negative).
        tap(activity.findViewById(photoButton));
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(answer).performClick();
        idle();
    }

    /**
     * Native graphics makes bitmap encoding and decoding real, and the picture checks in this test
     * rely on that.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void categoryCheckinMarksItsButtonDone() throws Exception
    {
        MainActivity activity = openCheckin();
        tap(button(activity, "Practice on my own").findViewById(R.id.checkin_button_view_button));
        assertTrue(texts(activity).contains("Practice any skill on your own for 20 minutes."));
        // a file that is no picture attaches nothing
        photoFrom(activity, R.id.checkin_category_photo_button, android.app.AlertDialog.BUTTON_NEGATIVE);
        java.io.File text = java.io.File.createTempFile("notes", ".txt");
        java.nio.file.Files.write(text.toPath(), "not a picture".getBytes());
        pickFromLibrary(activity, text);
        // Index 1 of getCompoundDrawables is the top drawable; null means picking the text file
        // left the photo button without a picture.
        assertEquals(null, ((android.widget.Button) activity.findViewById(R.id.checkin_category_photo_button)).getCompoundDrawables()[1]);
        photoFrom(activity, R.id.checkin_category_photo_button, android.app.AlertDialog.BUTTON_NEGATIVE);
        pickFromLibrary(activity);
        checkIn(activity, R.id.checkin_category_edit_text, R.id.checkin_category_submit_button, "Juggled 100 times");

        // Reads the last check-in the stub stored. activitydesc_id 1 ties it to "Practice on my
        // own".
        JSONObject posted = TeamFeedTest.last(stub.data.getJSONArray("activities"));
        assertEquals(1, posted.getInt("activitydesc_id"));
        assertTrue(posted.has("image"));
        assertTrue(button(activity, "Practice on my own").findViewById(R.id.checkin_button_view_complete_image).isShown());
        tap(button(activity, "Practice on my own").findViewById(R.id.checkin_button_view_button));
        // The second press now takes the already-checked-in path, which shows the toast instead of
        // opening the form.
        assertEquals("You already checked in to Practice on my own", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dailyChallengeShowsItsVideosAndChecksIn() throws Exception
    {
        MainActivity activity = openCheckin();
        tap(button(activity, "Daily Challenge").findViewById(R.id.checkin_button_view_button));
        tap(activity.findViewById(R.id.checkin_daily_input_guide_button));
        Intent guide = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), guide.getComponent().getClassName());
        // The guide URL is built from the stub's base URL, so the video address follows whichever
        // server the app talks to.
        assertEquals(stub.baseUrl() + "videos/toe_taps.mp4", guide.getStringExtra("VIDEO_URL"));
        tap(activity.findViewById(R.id.checkin_daily_input_timer_button));
        // The timer button starts a video activity flagged with VIDEO_IS_TIMER.
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("VIDEO_IS_TIMER", false));

        checkIn(activity, R.id.checkin_daily_input_edit_text, R.id.checkin_daily_input_submit_button, "50 in 45 seconds");
        assertEquals(5, TeamFeedTest.last(stub.data.getJSONArray("activities")).getInt("activitydesc_id"));
        assertTrue(button(activity, "Daily Challenge").findViewById(R.id.checkin_button_view_complete_image).isShown());
    }

    @Test
    public void challengeCheckinPicksASkillFirst() throws Exception
    {
        MainActivity activity = openCheckin();
        tap(button(activity, "Skill Challenge").findViewById(R.id.checkin_button_view_button));
        Spinner skills = activity.findViewById(R.id.checkin_challenge_skill_spinner);
        // The skill spinner is filled from a request, so the test waits for its three entries
        // before selecting.
        waitFor(() -> skills.getCount() == 3);
        skills.setSelection(1);
        tap(activity.findViewById(R.id.checkin_challenge_submit_button));
        // The skill chosen at index 1 becomes the title of the next step, here "Quick Touch".
        assertEquals("Quick Touch", activity.getActionBar().getTitle());

        // a photo from the camera, taken while the screen is recreated
        installCamera(activity);
        // installCamera makes the camera option resolve. The activity is then recreated while the
        // camera is in front, so the photo must reach the recreated activity's check-in.
        MainActivity recreated = takePhotoWhileRecreated(() -> photoFrom(activity, R.id.checkin_challenge_input_photo_button, android.app.AlertDialog.BUTTON_POSITIVE));
        // From here on only the recreated activity's views are used; the first activity no longer
        // holds the screen.
        checkIn(recreated, R.id.checkin_challenge_input_edit_text, R.id.checkin_challenge_input_submit_button, "Beat my best: 90");
        assertEquals(6, TeamFeedTest.last(stub.data.getJSONArray("activities")).getInt("activitydesc_id"));
        assertTrue(TeamFeedTest.last(stub.data.getJSONArray("activities")).has("image"));
        assertTrue(button(recreated, "Skill Challenge").findViewById(R.id.checkin_button_view_complete_image).isShown());
    }

    @Test
    public void challengeCheckinThatFailsAfterLeaving()
    {
        MainActivity activity = openCheckin();
        tap(button(activity, "Skill Challenge").findViewById(R.id.checkin_button_view_button));
        Spinner skills = activity.findViewById(R.id.checkin_challenge_skill_spinner);
        waitFor(() -> skills.getCount() == 3);
        // Submitted without choosing, so the spinner's default skill is used.
        tap(activity.findViewById(R.id.checkin_challenge_submit_button));
        // Stopping the stub makes the coming post fail.
        stub.stop();
        ((EditText) activity.findViewById(R.id.checkin_challenge_input_edit_text)).setText("Beat my best: 90");
        // The overlay is popped off the back stack before the failed answer lands. The button must
        // then stay without its done mark.
        leaveBeforeAnswers(activity, () -> activity.findViewById(R.id.checkin_challenge_input_submit_button).performClick());
        assertFalse(button(activity, "Skill Challenge").findViewById(R.id.checkin_button_view_complete_image).isShown());
    }

    @Test
    public void rewardListMarksTheActiveStep()
    {
        MainActivity activity = openCheckin();
        tap(activity.findViewById(R.id.reward_slider_main_button));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RewardListPopupActivity.class.getName(), intent.getComponent().getClassName());

        // The popup is built from the very intent the slider's button started, the same way the
        // system would launch it.
        RewardListPopupActivity popup = Robolectric.buildActivity(RewardListPopupActivity.class, intent).setup().get();
        waitFor(() -> texts(popup).contains("Check in 5 days in a row."));
        View first = popup.findViewById(R.id.reward_list_first_progress);
        View second = popup.findViewById(R.id.reward_list_second_progress);
        // The first step shows its check and the second its arrow, which marks the active step;
        // the third shows no arrow.
        assertTrue(first.findViewById(R.id.reward_progress_view_check).isShown());
        assertTrue(second.findViewById(R.id.reward_progress_view_arrow).isShown());
        assertFalse(popup.findViewById(R.id.reward_list_third_progress).findViewById(R.id.reward_progress_view_arrow).isShown());
        assertTrue(texts(popup).containsAll(java.util.Arrays.asList("$5", "$10", "$20")));
    }
}
