/*
 * Shows a paged team feed with pull-to-refresh at the top, endless scrolling at the bottom, like
 * and comment actions per item, and a popup when the team has no players. getFeedFresh loads the
 * first 10 items and replaces the list, getFeedTop asks for items bounded by the first item's id
 * and prepends them, and getFeedFromEnd asks from the last item's id and appends. mFeedItemList is
 * the shared model, and every change to it is copied into the adapter by clearing and refilling
 * it. While resumed the fragment is registered on the Otto bus, and a TeamChangedEvent reloads
 * both the player check and the feed.
 */
package com.brisavik.isoccerplayer.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.brisavik.isoccerplayer.BusEvents.TeamChangedEvent;
import com.brisavik.isoccerplayer.R;
import com.brisavik.isoccerplayer.adapters.FeedItemArrayAdapter;
import com.brisavik.isoccerplayer.classes.BusProvider;
import com.brisavik.isoccerplayer.classes.EndlessScrollListener;
import com.brisavik.isoccerplayer.classes.ISHttpClient;
import com.brisavik.isoccerplayer.models.FeedItem;
import com.brisavik.isoccerplayer.models.FeedItemList;
import com.segment.android.Analytics;
import com.squareup.otto.Subscribe;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamFeedFragment extends Fragment implements FeedItemArrayAdapter.FeedItemArrayAdapterCallback
{
  /**
   * Null until the first getFeedFresh succeeds; getFeedTop tests for that before reading it.
   */
  protected FeedItemList mFeedItemList;
  protected FeedItemArrayAdapter mFeedArrayAdapter;
  protected SwipeRefreshLayout mSwipeLayout;
  /**
   * Popup layered over the list by onViewCreated; getPlayers toggles its visibility.
   */
  protected View mNoPlayerView;
  /**
   * The flipper child shown when not loading; it holds the list and the popup.
   */
  protected RelativeLayout mTeamFeedListParent;

  protected ListView mFeedListView;
  protected Button mComposeButton;
  protected ViewFlipper mViewFlipper;
  protected ProgressBar mProgressBar;

  public static TeamFeedFragment newInstance()
  {
    TeamFeedFragment fragment = new TeamFeedFragment();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Analytics.onCreate(getActivity().getApplicationContext());

    if (getArguments() != null)
    {

    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.fragment_team_feed, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstance)
  {
    super.onViewCreated(view, savedInstance);
    getActivity().getActionBar().setTitle("Team Feed");

    //----------------------------
    // UI Event Handling
    //----------------------------

    mComposeButton = (Button) view.findViewById(R.id.team_feed_compose_button);
    mFeedListView = (ListView) view.findViewById(R.id.team_feed_list_view);
    mViewFlipper = (ViewFlipper) view.findViewById(R.id.team_feed_view_flipper);
    mProgressBar = (ProgressBar) view.findViewById(R.id.team_feed_progress);
    mSwipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.team_feed_swipe_container);
    mTeamFeedListParent = (RelativeLayout)view.findViewById(R.id.team_feed_list_parent);

    mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
          try
          {
            // Before the first getFeedFresh succeeds there is no list, and getFeedTop loads the
            // first page instead.
            getFeedTop();
          } catch (JSONException e)
          {
            e.printStackTrace();
          }
        }
    });

    // The refresh spinner cycles through these four colours.
    mSwipeLayout.setColorSchemeResources(R.color.lightGrayTextColor, R.color.mainBlueColor, R.color.lightGrayTextColor, R.color.mainBlueColor);

    // ---
    // Progress Indicator
    //--------------------
    showProgressIndicator(false);

    // ---
    // Compose Button
    //----------------
    mComposeButton.setOnClickListener(new Button.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The compose screen replaces this fragment in R.id.container, and the back-stack entry
        // lets Back return to the feed.
        FragmentManager fragmentManager = getFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.container, ComposeMessageFragment.newInstance())
            .addToBackStack("test").commit();
      }
    });

    // -----------------
    // Feed List
    //-----------------

    mFeedListView.setOnScrollListener(new EndlessScrollListener() {
      @Override
      public void onLoadMore(int page, int totalItemsCount) {
        // totalItemsCount becomes the index base in getFeedFromEnd: with 20 items loaded, item 19
        // supplies start_id.
        getFeedFromEnd(totalItemsCount);
      }
    });

    mFeedArrayAdapter = new FeedItemArrayAdapter(getActivity());
    mFeedListView.setAdapter(mFeedArrayAdapter);
    // Routes likePressed and commentPressed from the rows back to this fragment.
    mFeedArrayAdapter.setCallback(this);

    //----------------------------
    // No Players Popup
    //----------------------------

    mNoPlayerView = getActivity().getLayoutInflater().inflate(R.layout.no_friends_popup, null);

    RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // Added with full width and wrapped height; bringToFront makes it draw above the list, and it
    // stays invisible until getPlayers reports an empty team.
    mTeamFeedListParent.addView(mNoPlayerView, relativeParams);
    mNoPlayerView.bringToFront();
    mNoPlayerView.setVisibility(View.INVISIBLE);

    // The players and feed requests run at the same time and their responses can arrive in either
    // order; each only touches its own views.
    getPlayers();


    try
    {
      getFeedFresh();
    } catch (JSONException e)
    {
      e.printStackTrace();
    }
  }

  @Override
  public void onStart()
  {
    super.onStart();
    Analytics.activityStart(getActivity());
  }// of onStart

  @Override
  public void onResume()
  {
    super.onResume();
    Analytics.activityResume(getActivity());
    Analytics.screen("A-Team Feed View - Player");
    // Registering here and unregistering in onPause limits bus events to the resumed state; each
    // register must stay matched with one unregister.
    BusProvider.getInstance().register(this);
  }// of onResume

  @Override
  public void onPause()
  {
    Analytics.activityPause(getActivity());
    super.onPause();
    BusProvider.getInstance().unregister(this);

  }//of onPause

  @Override
  public void onStop()
  {
    super.onStop();
    Analytics.activityStop(getActivity());
  }//of onStop

  public void getFeedTop() throws JSONException
  {
    if (mFeedItemList == null)
    {
      // nothing loaded yet (still loading or failed): the first page is loaded
      mSwipeLayout.setRefreshing(false);
      getFeedFresh();
      return;
    }
    // Asks for at most 10 items; with an empty loaded list no end_id is sent, so the request
    // matches a first-page load.
    RequestParams params = new RequestParams();
    params.add("limit", Integer.toString(10));
    if(mFeedItemList.feedItems.size() > 0) {
      // The id of the item currently at the top of the list bounds the request.
      params.add("end_id", Long.toString(mFeedItemList.feedItems.get(0).feedItemId));
    }

    ISHttpClient.get("feed", params, new JsonHttpResponseHandler()
    {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray feedData)
      {
        FeedItemList feedList = new FeedItemList();
        feedList.importDataFromJSON(feedData);

        // New items go in front of the old ones: loaded [A, B] plus response [X, Y] gives [X, Y,
        // A, B].
        addToBeginningOfFeedList(feedList);

        // The spinner is stopped in both handlers, so a failed refresh does not leave it turning.
        mSwipeLayout.setRefreshing(false);

      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable,
          JSONObject errorResponse)
      {
        mSwipeLayout.setRefreshing(false);
        if (getActivity() != null) {
            Toast.makeText(getActivity().getApplicationContext(), "update failed",
                Toast.LENGTH_SHORT).show();
        }
      }

    });
  }

  public void getFeedFresh() throws JSONException
  {
    // The progress bar covers the list until either handler switches back.
    showProgressIndicator(true);
    RequestParams params = new RequestParams();
    params.add("limit", Integer.toString(10));

    ISHttpClient.get("feed", params, new JsonHttpResponseHandler()
    {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray feedData)
      {
        showProgressIndicator(false);
        FeedItemList feedList = new FeedItemList();
        feedList.importDataFromJSON(feedData);

        // Replaces the whole list, dropping any pages loaded earlier by scrolling.
        setFeedList(feedList);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable,
          JSONObject errorResponse)
      {
        showProgressIndicator(false);
        if (getActivity() != null) {
            Toast.makeText(getActivity().getApplicationContext(), "update failed",
                Toast.LENGTH_SHORT).show();
        }
      }

    });
  }

  public void getFeedFromEnd(int totalItemCount)
  {
    // Reads the last loaded item, so mFeedItemList must already hold at least totalItemCount
    // items.
    FeedItem tempFeedItem = mFeedItemList.feedItems.get(totalItemCount - 1);

    RequestParams params = new RequestParams();
    params.add("limit", Integer.toString(10));
    // The last item's id marks where the next page starts.
    params.add("start_id", Long.toString(tempFeedItem.feedItemId));

    ISHttpClient.get("feed", params, new JsonHttpResponseHandler()
    {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray feedData)
      {
        FeedItemList feedList = new FeedItemList();
        feedList.importDataFromJSON(feedData);

        addToFeedList(feedList);
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable,
          JSONObject errorResponse)
      {
        if (getActivity() != null) {
            Toast.makeText(getActivity().getApplicationContext(), "update failed",
                Toast.LENGTH_SHORT).show();
        }
      }

    });
  }

  @Override
  public void likePressed(long feedItemId)
  {
    // Refetches the single item by id so its row shows the server's current state.
    ISHttpClient.get("feed/" + feedItemId, null, new JsonHttpResponseHandler()
    {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONObject feedItemData)
      {
        FeedItem tempFeedItem = new FeedItem(feedItemData);
        // Linear search by id; only the first match is replaced, and if none matches the list is
        // left as it was but the adapter is still refreshed.
        for(int i = 0; i < mFeedItemList.feedItems.size(); i++)
        {
          if (tempFeedItem.feedItemId == mFeedItemList.feedItems.get(i).feedItemId)
          {
            mFeedItemList.feedItems.set(i, tempFeedItem);
            break;
          }
        }
        // Passing the same list object just forces the adapter to be cleared and refilled.
        setFeedList(mFeedItemList);
      }
    });
  }

  @Override
  public void commentPressed(FeedItem feedItem)
  {
    FragmentManager fragmentManager = getFragmentManager();
    fragmentManager.beginTransaction().replace(R.id.container, FeedCommentsFragment.newInstance(feedItem))
    .addToBackStack("test").commit();
  }

  public void getPlayers()
  {
    ISHttpClient.get("players", null, new JsonHttpResponseHandler()
    {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray players)
      {
        // An empty array shows the popup; any players at all hide it.
        if(players.length() == 0)
        {
          mNoPlayerView.setVisibility(View.VISIBLE);
        }
        else
        {
          mNoPlayerView.setVisibility(View.INVISIBLE);
        }
      }

      @Override
      public void onFailure(int statusCode, Header[] headers, Throwable throwable,
          JSONObject errorResponse)
      {
        // On failure the popup is hidden rather than guessed.
        mNoPlayerView.setVisibility(View.INVISIBLE);
      }

    });
  }

  public void addToBeginningOfFeedList(FeedItemList feedList)
  {
    // Needs mFeedItemList non-null; getFeedTop returns early when it is null, so this is only
    // reached after a load.
    feedList.feedItems.addAll(mFeedItemList.feedItems);
    mFeedItemList = feedList;
    if (mFeedArrayAdapter != null)
    {
      mFeedArrayAdapter.clear();
      mFeedArrayAdapter.addAll(mFeedItemList.feedItems);
    }
  }

  public void addToFeedList(FeedItemList feedList)
  {
    // Appends in place, so the list object shared with likePressed keeps its identity.
    mFeedItemList.feedItems.addAll(feedList.feedItems);
    if (mFeedArrayAdapter != null)
    {
      mFeedArrayAdapter.clear();
      mFeedArrayAdapter.addAll(mFeedItemList.feedItems);
    }
  }

  public void setFeedList(FeedItemList feedList)
  {
    mFeedItemList = feedList;
    if (mFeedArrayAdapter != null)
    {
      mFeedArrayAdapter.clear();
      mFeedArrayAdapter.addAll(mFeedItemList.feedItems);
    }
  }

  public void showProgressIndicator(boolean show)
  {
    if (show)
    {
      // Children are found by reference, so their order in the layout does not matter.
      mViewFlipper.setDisplayedChild(mViewFlipper.indexOfChild(mProgressBar));
    } else
    {
      mViewFlipper.setDisplayedChild(mViewFlipper.indexOfChild(mTeamFeedListParent));
    }
  }

  @Subscribe
  public void onTeamChangedEvent(TeamChangedEvent event) {
    getPlayers();
    try {
      getFeedFresh();
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}// of teamFeed fragment
