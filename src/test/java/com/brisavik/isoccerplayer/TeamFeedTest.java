/*
 * Drives the team feed of MainActivity under Robolectric and checks both what is shown and what
 * the stub's in-memory data holds afterwards. It covers paging, refresh, switching team, likes,
 * comments, and composing posts with or without a photo. Each test launches its own activity.
 * Several tests leave a screen before its requests are answered, or stop the stub first. They then
 * check that the write still landed and that the app ends on the expected screen.
 */
package com.brisavik.isoccerplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.brisavik.isoccerplayer.activities.MainActivity;
import com.brisavik.isoccerplayer.fragments.TeamFeedFragment;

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
        // The first page is waited for rather than read at once, because the rows arrive only
        // after the feed request is answered.
        waitFor(() -> list.getCount() >= 10);
        assertEquals("Who is coming on Saturday?", ((com.brisavik.isoccerplayer.models.FeedItem) list.getItemAtPosition(0)).description);

        // scrolling near the end loads the older page
        list.setSelection(list.getCount() - 1);
        // Selecting the last row asks for the older page. Since 265 shows the first page holds
        // exactly 10 items, the 12 here means this team has two more seeded items.
        waitFor(() -> list.getCount() == 12);

        // pull to refresh brings what was posted since
        stub.data.getJSONArray("activities").put(new JSONObject("{\"id\": 500, \"player_id\": 2, \"team_id\": 1, "
                + "\"activitydesc_id\": 16, \"description\": \"Match moved to 10am\", \"created_at\": \"2026-01-01T00:00:00Z\"}"));
        ((com.brisavik.isoccerplayer.fragments.TeamFeedFragment) activity.getFragmentManager().findFragmentById(R.id.container)).getFeedTop();
        // The item is appended to the stub's activities for team 1, the team that 201 shows new
        // posts go to. A refresh then adds it as the 13th item and puts it at position 0.
        waitFor(() -> list.getCount() == 13);
        assertEquals("Match moved to 10am", ((com.brisavik.isoccerplayer.models.FeedItem) list.getItemAtPosition(0)).description);

        // The notice is found by position as the list parent's second child, so reordering that
        // layout changes which view this reads.
        View notice = ((android.view.ViewGroup) activity.findViewById(R.id.team_feed_list_parent)).getChildAt(1);
        assertFalse(notice.isShown());
        // a team with no other players: its own feed and the notice
        session.makeTeamCurrent(2);
        // Team 2 has a single item and no other players. The reload must both replace the 13 rows
        // with one and show the notice.
        waitFor(() -> list.getCount() == 1 && notice.isShown());
        assertTrue(texts(activity).contains("First practice with the Hawks"));
    }

    @Test
    public void likeAndUnlikeRedrawTheItem()
    {
        MainActivity activity = launch();
        ListView list = activity.findViewById(R.id.team_feed_list_view);
        waitFor(() -> list.getChildCount() > 1);
        // The row is looked up again after each tap rather than kept, because the list redraws and
        // a view may then show a different item.
        View row = row(list, "Dribbling cones");
        tap(row.findViewById(R.id.feed_item_like_button));
        waitFor(() -> texts(row(list, "Dribbling cones")).contains("Liked"));
        // The like count on this item reads 2 once it is liked.
        assertTrue(texts(row(list, "Dribbling cones")).contains("2"));

        tap(row(list, "Dribbling cones").findViewById(R.id.feed_item_like_button));
        // A second tap on the same button unlikes. The label goes back to "Like" and a toast
        // confirms it.
        waitFor(() -> texts(row(list, "Dribbling cones")).contains("Like"));
        assertEquals("story unliked", ShadowToast.getTextOfLatestToast());
    }

    /** Launches the app and opens the comments of the feed item. */
    private MainActivity comments(String item)
    {
        MainActivity activity = launch();
        ListView list = activity.findViewById(R.id.team_feed_list_view);
        // Waiting for more than one child means rows are laid out, so row() can find the item by
        // its text.
        waitFor(() -> list.getChildCount() > 1);
        tap(row(list, item).findViewById(R.id.feed_item_comment_button));
        return activity;
    }

    @Test
    public void commentsListAndPost() throws Exception
    {
        MainActivity activity = comments("Who is coming on Saturday?");
        waitFor(() -> texts(activity).contains("I'll be there!"));

        tap(activity.findViewById(R.id.feed_comments_submit_button));
        // An empty message is refused locally with a toast.
        assertEquals("Please type a message to leave a comment", ShadowToast.getTextOfLatestToast());

        ((EditText) activity.findViewById(R.id.feed_comments_message_text)).setText("See you at 9");
        tap(activity.findViewById(R.id.feed_comments_submit_button));
        waitFor(() -> texts(activity).contains("See you at 9"));
        // Two comments: the one seeded comment plus this post. This also shows the empty submit
        // above sent nothing.
        assertEquals(2, stub.data.getJSONArray("comments").length());
    }

    @Test
    public void commentRowsRecycledShowOnlyTheirOwnData() throws Exception
    {
        MainActivity activity = comments("Dribbling cones");
        ListView comments = activity.findViewById(R.id.feed_comments_list_view);
        // "+10" comes from the item's own header row, so its appearance means the comments screen
        // has drawn.
        waitFor(() -> texts(comments).contains("+10"));

        // the item's row, with its check-in icon and points, recycled for a comment by a player with no photo
        View itemRow = comments.getChildAt(0);
        // The same UTC pattern as the server's dates. A time two days back therefore renders as "2
        // days".
        java.text.SimpleDateFormat utc = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utc.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        android.widget.BaseAdapter adapter = (android.widget.BaseAdapter) comments.getAdapter();
        ((com.brisavik.isoccerplayer.adapters.CommentsArrayAdapter) adapter).setCommentsArray(new org.json.JSONArray().put(new JSONObject()
                .put("creatable_name", "Ava Novak").put("content", "Nice one").put("created_at", utc.format(new java.util.Date(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L)))));
        // Position 1 is the only comment after the array is replaced. Passing the header row as
        // the view to reuse checks that the adapter rebinds every field.
        View commentRow = adapter.getView(1, itemRow, comments);
        assertEquals(java.util.Arrays.asList("Ava Novak", "2 days", "Nice one"), texts(commentRow));
        // The comment has no creatable_photo, so the icon must be cleared rather than keep the
        // header's drawable.
        assertEquals(null, ((android.widget.ImageView) commentRow.findViewById(R.id.feed_item_category_icon)).getDrawable());
    }

    @Test
    public void commentsLeftBeforeTheirAnswersLandOrFail() throws Exception
    {
        MainActivity activity = comments("Who is coming on Saturday?");
        ((EditText) activity.findViewById(R.id.feed_comments_message_text)).setText("On my way");
        leaveBeforeAnswers(activity, () -> activity.findViewById(R.id.feed_comments_submit_button).performClick());
        // The comment still reaches the stub's data even though the screen was left before the
        // answer.
        assertEquals("On my way", last(stub.data.getJSONArray("comments")).getString("content"));

        ListView feed = activity.findViewById(R.id.team_feed_list_view);
        waitFor(() -> feed.getChildCount() > 1);
        stub.stop();
        // With the stub stopped, opening comments and then submitting, each left early, must not
        // crash.
        leaveBeforeAnswers(activity, () -> row(feed, "Who is coming on Saturday?").findViewById(R.id.feed_item_comment_button).performClick());
        tap(row(feed, "Who is coming on Saturday?").findViewById(R.id.feed_item_comment_button));
        ((EditText) activity.findViewById(R.id.feed_comments_message_text)).setText("On my way");
        leaveBeforeAnswers(activity, () -> activity.findViewById(R.id.feed_comments_submit_button).performClick());
        // The app must end back on the feed.
        assertEquals("Team Feed", activity.getActionBar().getTitle());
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
        // The new post appears in the feed once the answer lands.
        waitFor(() -> texts(activity).contains("Bring water"));
        JSONObject posted = last(stub.data.getJSONArray("activities"));
        assertEquals(1, posted.getInt("team_id"));
        // No photo was attached, so the stored activity has no image key.
        assertFalse(posted.has("image"));

        // posted, then the screen left before the answer; then again with the server down
        tap(activity.findViewById(R.id.team_feed_compose_button));
        ((EditText) activity.findViewById(R.id.compose_view_message_text)).setText("Kick-off at 10");
        // The submit is sent, then the screen is left before the answer arrives. The post is still
        // stored, and the feed title returns.
        leaveBeforeAnswers(activity, () -> activity.findViewById(R.id.compose_view_submit_button).performClick());
        assertEquals("Kick-off at 10", last(stub.data.getJSONArray("activities")).getString("description"));
        assertEquals("Team Feed", activity.getActionBar().getTitle());
        stub.stop();
        tap(activity.findViewById(R.id.team_feed_compose_button));
        ((EditText) activity.findViewById(R.id.compose_view_message_text)).setText("Kick-off at 11");
        // The same flow with the stub stopped: the failed answer must not keep the compose screen
        // open.
        leaveBeforeAnswers(activity, () -> activity.findViewById(R.id.compose_view_submit_button).performClick());
        assertEquals("Team Feed", activity.getActionBar().getTitle());
    }

    /**
     * Native graphics mode lets Robolectric decode and scale real image bytes, which the photo
     * checks below rely on.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void composeWithAPhotoFromTheLibrary() throws Exception
    {
        MainActivity activity = launch();
        tap(activity.findViewById(R.id.team_feed_compose_button));
        // a file that is no picture attaches nothing
        tap(activity.findViewById(R.id.compose_view_photo_library_button));
        java.io.File text = java.io.File.createTempFile("notes", ".txt");
        java.nio.file.Files.write(text.toPath(), "not a picture".getBytes());
        // A text file is not an image, so nothing is attached and the selected-photo button stays
        // hidden.
        pickFromLibrary(activity, text);
        assertFalse(activity.findViewById(R.id.compose_view_selected_photo_button).isShown());

        // a square photo stays square
        tap(activity.findViewById(R.id.compose_view_photo_library_button));
        java.io.File photo = java.io.File.createTempFile("photo", ".jpg");
        // A 40 by 40 photo. Any change of aspect during scaling would show in the uploaded image.
        writePhoto(photo, 40, 40);
        pickFromLibrary(activity, photo);
        assertTrue(activity.findViewById(R.id.compose_view_selected_photo_button).isShown());

        ((EditText) activity.findViewById(R.id.compose_view_message_text)).setText("Our new kit");
        tap(activity.findViewById(R.id.compose_view_submit_button));
        waitFor(() -> texts(activity).contains("Our new kit"));
        String image = last(stub.data.getJSONArray("activities")).getString("image");
        // The stored image name embeds the activity's id, such as images/activity-1001.jpg for id
        // 1001.
        assertEquals("images/activity-" + last(stub.data.getJSONArray("activities")).getInt("id") + ".jpg", image);
        // The upload is fetched back over HTTP from the stub's base URL and decoded with ImageIO,
        // so the bytes really form an image.
        java.awt.image.BufferedImage uploaded = javax.imageio.ImageIO.read(new java.net.URL(stub.baseUrl() + image));
        assertEquals(uploaded.getWidth(), uploaded.getHeight());
    }

    @Test
    public void composeWithAPhotoFromTheCameraWhileTheScreenIsRecreated() throws Exception
    {
        MainActivity activity = launch();
        installCamera(activity);
        tap(activity.findViewById(R.id.team_feed_compose_button));
        // The activity is recreated while the camera photo is taken. The attached photo must
        // survive into the new instance, which the rest of the test uses.
        MainActivity recreated = takePhotoWhileRecreated(() -> activity.findViewById(R.id.compose_view_take_photo_button).performClick());
        assertTrue(recreated.findViewById(R.id.compose_view_selected_photo_button).isShown());
        ((EditText) recreated.findViewById(R.id.compose_view_message_text)).setText("Team photo");
        tap(recreated.findViewById(R.id.compose_view_submit_button));
        waitFor(() -> texts(recreated).contains("Team photo"));
        // Only the presence of an image is checked here, not its size.
        assertTrue(last(stub.data.getJSONArray("activities")).has("image"));
    }

    @Test
    public void feedRequestsFailingAfterLeavingAndRefreshAfterAFailedLoad() throws Exception
    {
        MainActivity activity = launch();
        ListView list = activity.findViewById(R.id.team_feed_list_view);
        // The first page is exactly 10 items, which 93 relies on.
        waitFor(() -> list.getCount() == 10);
        TeamFeedFragment feed = (TeamFeedFragment) activity.getFragmentManager().findFragmentById(R.id.container);

        // a refresh and an older page that fail after the feed was left
        stub.stop();
        // With the stub stopped, both a refresh and a request for items older than the 10 shown
        // are started. The feed is then left before either fails.
        feed.getFeedTop();
        feed.getFeedFromEnd(list.getCount());
        // Menu item 1 is Check In, the second entry of the titles in StartTest.
        org.robolectric.Shadows.shadowOf(activity).clickMenuItem(1);
        activity.getFragmentManager().executePendingTransactions();
        idle();
        assertEquals("Check In", activity.getActionBar().getTitle());

        // pulled to refresh after the first page failed to load
        open(activity, "Team Feed");
        ((TeamFeedFragment) activity.getFragmentManager().findFragmentById(R.id.container)).getFeedTop();
        idle();
        assertEquals("update failed", ShadowToast.getTextOfLatestToast());
    }

    static JSONObject last(org.json.JSONArray array) throws Exception
    {
        // Reads the final element. An empty array makes the index -1, and getJSONObject then
        // throws.
        return array.getJSONObject(array.length() - 1);
    }
}
