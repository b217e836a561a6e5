package com.brisavik.isoccerplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.brisavik.isoccerplayer.activities.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TeamFeedTest extends AppTest
{
    @Test
    public void feedPagesRefreshesAndReloadsOnTeamChange() throws Exception
    {
        MainActivity activity = launch();
        ListView list = activity.findViewById(R.id.team_feed_list_view);
        waitFor(() -> list.getCount() >= 10);
        assertEquals("Who is coming on Saturday?", ((com.brisavik.isoccerplayer.models.FeedItem) list.getItemAtPosition(0)).description);

        // scrolling near the end loads the older page
        list.setSelection(list.getCount() - 1);
        waitFor(() -> list.getCount() == 12);

        // pull to refresh brings what was posted since
        stub.data.getJSONArray("activities").put(new JSONObject("{\"id\": 500, \"player_id\": 2, \"team_id\": 1, "
                + "\"activitydesc_id\": 16, \"description\": \"Match moved to 10am\", \"created_at\": \"2026-01-01T00:00:00Z\"}"));
        ((com.brisavik.isoccerplayer.fragments.TeamFeedFragment) activity.getFragmentManager().findFragmentById(R.id.container)).getFeedTop();
        waitFor(() -> list.getCount() == 13);
        assertEquals("Match moved to 10am", ((com.brisavik.isoccerplayer.models.FeedItem) list.getItemAtPosition(0)).description);

        View notice = ((android.view.ViewGroup) activity.findViewById(R.id.team_feed_list_parent)).getChildAt(1);
        assertFalse(notice.isShown());
        // a team with no other players: its own feed and the notice
        session.makeTeamCurrent(2);
        waitFor(() -> list.getCount() == 1 && notice.isShown());
        assertTrue(texts(activity).contains("First practice with the Hawks"));
    }

    @Test
    public void likeAndUnlikeRedrawTheItem()
    {
        MainActivity activity = launch();
        ListView list = activity.findViewById(R.id.team_feed_list_view);
        waitFor(() -> list.getChildCount() > 1);
        View row = row(list, "Dribbling cones");
        tap(row.findViewById(R.id.feed_item_like_button));
        waitFor(() -> texts(row(list, "Dribbling cones")).contains("Liked"));
        assertTrue(texts(row(list, "Dribbling cones")).contains("2"));

        tap(row(list, "Dribbling cones").findViewById(R.id.feed_item_like_button));
        waitFor(() -> texts(row(list, "Dribbling cones")).contains("Like"));
        assertEquals("story unliked", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commentsListAndPost() throws Exception
    {
        MainActivity activity = launch();
        ListView list = activity.findViewById(R.id.team_feed_list_view);
        waitFor(() -> list.getChildCount() > 1);
        tap(row(list, "Who is coming on Saturday?").findViewById(R.id.feed_item_comment_button));
        waitFor(() -> texts(activity).contains("I'll be there!"));

        tap(activity.findViewById(R.id.feed_comments_submit_button));
        assertEquals("Please type a message to leave a comment", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.feed_comments_message_text)).setText("See you at 9");
        tap(activity.findViewById(R.id.feed_comments_submit_button));
        waitFor(() -> texts(activity).contains("See you at 9"));
        assertEquals(2, stub.data.getJSONArray("comments").length());
    }

    @Test
    public void composeRefusesEmptyTextAndPostsToTheTeam() throws Exception
    {
        MainActivity activity = launch();
        tap(activity.findViewById(R.id.team_feed_compose_button));
        assertEquals("Message", activity.getActionBar().getTitle());
        tap(activity.findViewById(R.id.compose_view_submit_button));
        assertEquals("Please type a message to leave a comment", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.compose_view_message_text)).setText("Bring water");
        tap(activity.findViewById(R.id.compose_view_submit_button));
        waitFor(() -> texts(activity).contains("Bring water"));
        JSONObject posted = last(stub.data.getJSONArray("activities"));
        assertEquals(1, posted.getInt("team_id"));
        assertFalse(posted.has("image"));
    }

    @Test
    public void composeWithAPhotoFromTheLibrary() throws Exception
    {
        MainActivity activity = launch();
        tap(activity.findViewById(R.id.team_feed_compose_button));
        tap(activity.findViewById(R.id.compose_view_photo_library_button));
        pickFromLibrary(activity);
        assertTrue(activity.findViewById(R.id.compose_view_selected_photo_button).isShown());

        ((EditText) activity.findViewById(R.id.compose_view_message_text)).setText("Our new kit");
        tap(activity.findViewById(R.id.compose_view_submit_button));
        waitFor(() -> texts(activity).contains("Our new kit"));
        assertEquals("images/activity-" + last(stub.data.getJSONArray("activities")).getInt("id") + ".jpg",
                last(stub.data.getJSONArray("activities")).getString("image"));
    }

    static JSONObject last(org.json.JSONArray array) throws Exception
    {
        return array.getJSONObject(array.length() - 1);
    }
}
