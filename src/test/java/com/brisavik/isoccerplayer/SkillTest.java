/*
 * Drives the skill entry flow. Tests open the skill list in MainActivity, capture the intent that
 * tapping a skill records, and build IndividualSkillEntryActivity from it. They then check its
 * labels and chart, score validation, the verification popup, the dialogs shown when a bar is
 * tapped, the guide, timer and training videos, and the gating of a paid-only skill. Robolectric
 * records started intents instead of starting them, so every follow-on activity is built by hand
 * from the recorded intent, and results are fed back with receiveResult. VideoPlayerActivity is
 * tested on its own with intents built in the test.
 */
package com.brisavik.isoccerplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.androidplot.xy.XYPlot;
import com.brisavik.isoccerplayer.activities.IndividualSkillEntryActivity;
import com.brisavik.isoccerplayer.activities.MainActivity;
import com.brisavik.isoccerplayer.activities.ScoreVerificationPopupActivity;
import com.brisavik.isoccerplayer.activities.VideoPlayerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SkillTest extends AppTest
{
    /** Opens the skill list and taps the skill: the intent that starts its entry screen. */
    private Intent skillIntent(String name)
    {
        MainActivity activity = launch();
        open(activity, "Skills");
        ListView list = activity.findViewById(R.id.fragment_skill_list_listview);
        waitFor(() -> list.getChildCount() == 3);
        // The click passes the row's child index as its position; three rows are laid out.
        list.performItemClick(row(list, name), list.indexOfChild(row(list, name)), 0);
        // Takes the next recorded intent; it must name the entry activity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(IndividualSkillEntryActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private IndividualSkillEntryActivity entry(String name)
    {
        // setup runs the lifecycle to resumed, and idling lets the screen's requests fill its
        // labels and chart.
        IndividualSkillEntryActivity activity = Robolectric.buildActivity(IndividualSkillEntryActivity.class, skillIntent(name)).setup().get();
        idle();
        return activity;
    }

    /**
     * Types the score into the entry field and taps submit; an empty string reaches the screen's
     * own check.
     */
    private void submit(Activity activity, String score)
    {
        ((EditText) activity.findViewById(R.id.individual_skill_score_edit_text)).setText(score);
        tap(activity.findViewById(R.id.individual_skill_submit_button));
    }

    @Test
    public void entryScreenChartsScoresAndSubmitsOne() throws Exception
    {
        // a device without wifi
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Removing wifi's network info gives the device no wifi connection.
        shadowOf(connectivity).setNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI, null);
        IndividualSkillEntryActivity activity = entry("Foot Speed");
        assertEquals("34", ((TextView) activity.findViewById(R.id.individual_skill_high_score_label)).getText().toString());
        assertEquals("3", ((TextView) activity.findViewById(R.id.individual_skill_level_label)).getText().toString());
        // With high score 34 and level 3, the next level needs 40.
        assertEquals("40", ((TextView) activity.findViewById(R.id.individual_skill_next_level_score_label)).getText().toString());
        // The chart's first series holds the three stored scores.
        assertEquals(3, ((XYPlot) activity.findViewById(R.id.mySimpleXYPlot)).getSeriesSet().iterator().next().size());

        submit(activity, "");
        assertEquals("Please input a score and submit again", ShadowToast.getTextOfLatestToast());
        submit(activity, "150");
        assertEquals("is too large: 100 is the most for Foot Speed", ShadowToast.getTextOfLatestToast());

        // 45 passes the limit of 100 and beats 40, so a verification popup is started with the
        // score in its JSON, and the chart grows to four points.
        submit(activity, "45");
        Intent verify = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScoreVerificationPopupActivity.class.getName(), verify.getComponent().getClassName());
        assertEquals(45, new JSONObject(verify.getStringExtra("SCORE_JSON")).getInt("score"));
        waitFor(() -> ((XYPlot) activity.findViewById(R.id.mySimpleXYPlot)).getSeriesSet().iterator().next().size() == 4);

        // the verification popup sends the score to the chosen coach
        ScoreVerificationPopupActivity popup = Robolectric.buildActivity(ScoreVerificationPopupActivity.class, verify).setup().get();
        // The popup lists the team's coaches, filled by a request.
        ListView coaches = popup.findViewById(R.id.score_verification_coach_list);
        waitFor(() -> coaches.getChildCount() == 2);
        assertTrue(texts(popup).containsAll(java.util.Arrays.asList("45 =", "4")));
        // Choosing the second coach sends the score; the popup finishes with RESULT_OK, and the
        // newest stored score names coach 12.
        coaches.performItemClick(row(coaches, "Send to Omar Haddad"), 1, 1);
        waitFor(popup::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());
        assertEquals(12, TeamFeedTest.last(stub.data.getJSONArray("scores")).getInt("sent_to"));
    }

    @Test
    public void tappingABarShowsItsEntry()
    {
        IndividualSkillEntryActivity activity = entry("Foot Speed");
        XYPlot plot = activity.findViewById(R.id.mySimpleXYPlot);
        // Drawing once on a bitmap lays out the plot, so the grid rectangle used for touch
        // coordinates is real.
        plot.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(plot.getWidth(), plot.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        android.graphics.RectF grid = plot.getGraphWidget().getGridRect();
        // bars at x = 0, 1, 2 on a domain of -1..3: the middle one is the verified 34
        float x = grid.left + grid.width() * 2 / 4;
        // On a domain of -1 to 3 the bar at x = 1 sits at (1 - (-1)) / 4 = 2/4 of the grid width;
        // one pixel above the bottom keeps the touch inside the bar.
        plot.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, grid.bottom - 1, 0));
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("Score: 34", ((TextView) dialog.findViewById(R.id.dialog_graph_entry_score)).getText().toString());
        assertEquals("3", ((TextView) dialog.findViewById(R.id.dialog_graph_entry_level_label)).getText().toString());

        // the newest, unverified score is practice, with no level
        plot.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, grid.left + grid.width() * 3 / 4, grid.bottom - 1, 0));
        // The tap at 3/4 of the grid width hits the bar at x = 2, the newest score of 29; its
        // dialog has no level label at all.
        dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("Score: 29", ((TextView) dialog.findViewById(R.id.dialog_graph_entry_score)).getText().toString());
        assertEquals(null, dialog.findViewById(R.id.dialog_graph_entry_level_label));
    }

    @Test
    public void practiceAndNoTeamAnswersOfTheVerificationPopup()
    {
        IndividualSkillEntryActivity activity = entry("Foot Speed");
        // 20 does not reach the next level, so the popup's answer with result code 0 produces the
        // "Score Saved!" dialog.
        submit(activity, "20");
        Intent practice = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(practice, 0, practice);
        assertEquals("Score Saved!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // With no teams there are no coaches to choose, so the popup is confirmed directly.
        session.teamIds = new int[0];
        submit(activity, "45");
        Intent verify = shadowOf(activity).getNextStartedActivity();
        // The popup is told the level reached, one above the current 3.
        assertEquals(4, verify.getIntExtra("NEXT_LEVEL", 0));
        ScoreVerificationPopupActivity popup = Robolectric.buildActivity(ScoreVerificationPopupActivity.class, verify).setup().get();
        tap(popup.findViewById(R.id.score_verification_confirm_button));
        waitFor(popup::isFinishing);
        // Robolectric does not return the popup's result by itself, so its code and intent are
        // passed back by hand.
        shadowOf(activity).receiveResult(verify, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
        assertEquals("Level Raised!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void guideTimerAndTrainingVideos()
    {
        IndividualSkillEntryActivity activity = entry("Foot Speed");
        tap(activity.findViewById(R.id.individual_skill_guide_button));
        // Guide and timer both start the video player, the timer one flagged with VIDEO_IS_TIMER.
        assertEquals(stub.baseUrl() + "videos/foot_speed.mp4", shadowOf(activity).getNextStartedActivity().getStringExtra("VIDEO_URL"));
        tap(activity.findViewById(R.id.individual_skill_timer_button));
        assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("VIDEO_IS_TIMER", false));
        tap(activity.findViewById(R.id.individual_skill_training_button));
        // Training lists only this skill's videos, so a video of another skill never appears.
        waitFor(() -> texts(activity).containsAll(java.util.Arrays.asList("Sprint Starts", "Quick Feet Ladder")));
        assertFalse(texts(activity).contains("Toe Taps"));
    }

    @Test
    public void trainingVideosLeftBeforeTheirAnswersFail()
    {
        IndividualSkillEntryActivity activity = entry("Foot Speed");
        stub.stop();
        // The training request fails after leaving; an empty back stack shows no training screen
        // was left behind.
        leaveBeforeAnswers(activity, () -> activity.findViewById(R.id.individual_skill_training_button).performClick());
        assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void paidOnlySkillIsBlockedUntilTheTeamHasASubscription()
    {
        IndividualSkillEntryActivity activity = entry("Pro Juggling - Strong Foot");
        assertTrue(activity.findViewById(R.id.individual_skill_no_subscription).isShown());
        tap(activity.findViewById(R.id.individual_skill_guide_button));
        // While blocked, the guide button starts nothing.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // Once the stub grants a subscription, a fresh entry screen hides its banner after the
        // check answers, and the session takes id 77.
        stub.giveSubscription(1, 77);
        IndividualSkillEntryActivity paid = entry("Pro Juggling - Strong Foot");
        waitFor(() -> !paid.findViewById(R.id.individual_skill_no_subscription).isShown());
        assertEquals(77, session.currentSubscription);
        tap(paid.findViewById(R.id.individual_skill_guide_button));
        assertEquals(stub.baseUrl() + "videos/juggling.mp4", shadowOf(paid).getNextStartedActivity().getStringExtra("VIDEO_URL"));
    }

    @Test
    public void videoPlayerPlaysAUrlOrTheTimerClip() throws Exception
    {
        Intent intent = new Intent().putExtra("VIDEO_IS_TIMER", false).putExtra("VIDEO_URL", "http://127.0.0.1/v.mp4").putExtra("SKILL_TITLE", "Toe Taps");
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        // A non-timer intent plays the URL it carries.
        assertEquals("http://127.0.0.1/v.mp4", shadowOf((VideoView) player.findViewById(R.id.basic_video_view)).getVideoURIString());

        intent.putExtra("VIDEO_IS_TIMER", true);
        VideoPlayerActivity timer = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        // The same intent flagged as a timer appends " - Timer" to the skill title.
        assertEquals("Toe Taps - Timer", timer.getActionBar().getTitle());
        String uri = shadowOf((VideoView) timer.findViewById(R.id.basic_video_view)).getVideoURIString();
        assertEquals("android.resource://" + timer.getPackageName() + "/raw/2131034113", uri);
        // Reading one byte checks that the raw resource in the URI exists in the package.
        assertTrue(timer.getResources().openRawResource(2131034113).read() >= 0);
    }
}
