/*
 * Shows a list of skills loaded from the server's "skills" endpoint and opens an entry screen for
 * the skill the user taps. onCreateView creates the private view holder and inflates the layout it
 * names, then onViewCreated binds the holder's views, attaches an adapter and starts the request.
 * The response handler parses the JSON array into a SkillList, hands it to setSkillList, and flips
 * the ViewFlipper from the progress bar to the list. The start, resume, pause and stop callbacks
 * each report to Analytics.
 */
package com.brisavik.isoccerplayer.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.brisavik.isoccerplayer.R;
import com.brisavik.isoccerplayer.activities.IndividualSkillEntryActivity;
import com.brisavik.isoccerplayer.adapters.SkillArrayAdapter;
import com.brisavik.isoccerplayer.classes.ISHttpClient;
import com.brisavik.isoccerplayer.models.SkillList;
import com.segment.android.Analytics;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkillListFragment extends Fragment
{
  /**
   * Created in onCreateView and null before then, which is why the response handlers check it
   * before touching any view.
   */
  protected SkillListViewHolder mViewHolder;

  protected SkillList mSkillList;
  /**
   * Null until onViewCreated, so setSkillList only refills the adapter once the view exists.
   */
  protected SkillArrayAdapter mSkillArrayAdapter;
  protected View mNoSubscriptionView;

  public static final class SkillListFragmentState
  {
    /**
     * Bundle key under which setSkillList stores the loaded list in the fragment's arguments.
     */
    public static final String KEY_FRAGMENT_SKILL_LIST_DATA = "KEY_FRAGMENT_SKILL_LIST_DATA";
  }

  public SkillListFragment()
  {

  }

  /**
   * The empty arguments bundle is required, because setSkillList writes into getArguments(), which
   * returns null for a fragment that never had setArguments called.
   */
  public static SkillListFragment newInstance()
  {
    SkillListFragment fragment = new SkillListFragment();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * Keeps the arguments, the field and the adapter in step; the adapter is cleared and refilled
   * with every skill rather than merged, so calling this twice with the same list shows no
   * duplicates.
   */
  protected void setSkillList(SkillList skillList)
  {
    getArguments().putParcelable(SkillListFragmentState.KEY_FRAGMENT_SKILL_LIST_DATA, skillList);
    mSkillList = skillList;
    if (mSkillArrayAdapter != null)
    {
      mSkillArrayAdapter.clear();
      mSkillArrayAdapter.addAll(mSkillList.skills);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Analytics.onCreate(getActivity().getApplicationContext());
  }// of onCreate

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {
    // Inflate the layout for this fragment
    mViewHolder = new SkillListViewHolder();
    // attachToRoot is false because the framework attaches the returned view to the container
    // itself.
    View view = inflater.inflate(mViewHolder.getLayoutResourceId(), container, false);
    return view;
  }// of onCreateView

  @Override
  public void onViewCreated(View view, Bundle savedInstance)
  {
    super.onViewCreated(view, savedInstance);
    getActivity().getActionBar().setTitle("Skills");

    // Must run before the list view is used below; otherwise skillListView is still null.
    mViewHolder.populate(view);

    // Skill List
    //------------
    mSkillArrayAdapter = new SkillArrayAdapter(getActivity());
    mViewHolder.skillListView.setAdapter(mSkillArrayAdapter);

    mViewHolder.skillListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id)
      {

        Intent toIndividualSkill = new Intent(getActivity(), IndividualSkillEntryActivity.class);
        // The adapter's contents equal mSkillList.skills after setSkillList, so the position maps
        // straight onto the tapped skill.
        toIndividualSkill.putExtra(IndividualSkillEntryActivity.SELECTED_SKILL, mSkillArrayAdapter.getItem(position));
        toIndividualSkill.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        getActivity().startActivity(toIndividualSkill);

      }// of onitemclick
    });// of onitemclicklistener

    try
    {
      // The request is asynchronous, so this returns before any data arrives; a JSONException is
      // only printed and the progress view stays shown.
      getSkillList();
    } catch (JSONException e)
    {
      e.printStackTrace();
    }
  }// of onViewCreated

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
  }// of onAttach

  @Override
  public void onDetach()
  {
    super.onDetach();
  }// of onDetach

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
    Analytics.screen("A-Skills Tab - Player");
  }// of onResume

  @Override
  public void onPause()
  {
    Analytics.activityPause(getActivity());
    super.onPause();
  }//of onPause

  @Override
  public void onStop()
  {
    super.onStop();
    Analytics.activityStop(getActivity());
  }//of onStop

  /**
   * Issues a GET and returns at once; the handler methods run later, possibly after the view has
   * been destroyed, hence the null checks on mViewHolder.
   */
  public void getSkillList() throws JSONException
  {
    ISHttpClient.get("skills", null, new JsonHttpResponseHandler()
    {
      @Override
      public void onSuccess(int statusCode, Header[] headers, JSONArray skills)
      {
        SkillList skillList = new SkillList();
        skillList.importDataFromJSON(skills);

        setSkillList(skillList);

        if (mViewHolder != null)
        {
          // The index is looked up rather than fixed, so the order of the flipper's children in
          // the layout can change without breaking this.
          int displayIndex = mViewHolder.viewFlipper
              .indexOfChild(mViewHolder.skillListView);
          mViewHolder.viewFlipper.setDisplayedChild(displayIndex);
        }

      }

      @Override
      public void onFailure(int statusCode, Header[] header, Throwable throwable,
          JSONObject errorResponse)
      {
        // The list is shown on failure too, so the progress bar never stays up; it keeps whatever
        // skills it already held, empty on a first load.
        if (mViewHolder != null)
        {
          int displayIndex = mViewHolder.viewFlipper
              .indexOfChild(mViewHolder.skillListView);
          mViewHolder.viewFlipper.setDisplayedChild(displayIndex);
        }
        // getActivity() is null if the fragment is detached before the response arrives.
        if (getActivity() != null) {
            Toast.makeText(getActivity().getApplicationContext(), "update failed",
                Toast.LENGTH_SHORT).show();
        }
      }

    });
  }

  /**
   * Holds the layout id and the three views found in it, filled by populate after inflation.
   */
  private static class SkillListViewHolder
  {
    private static final int LAYOUT_RESOURCE_ID = R.layout.fragment_skill_list;

    ProgressBar skillListProgress;
    ListView skillListView;
    ViewFlipper viewFlipper;

    /**
     * Each id must exist in fragment_skill_list, or findViewById returns null and later use of
     * that view fails.
     */
    public void populate(View view)
    {
      viewFlipper = (ViewFlipper) view.findViewById(R.id.fragment_skill_list_viewFlipper);
      skillListProgress = (ProgressBar) view.findViewById(R.id.fragment_skill_list_progress);
      skillListView = (ListView) view.findViewById(R.id.fragment_skill_list_listview);
    }

    public int getLayoutResourceId()
    {
      return LAYOUT_RESOURCE_ID;
    }
  }//of ViewHolder private class

}//of skillListFragment class
