/*
 * Shows the signed-in player's assignments in a list and opens a detail fragment for the one
 * tapped. onCreateView inflates the layout named by WorkListViewHolder, and onViewCreated binds
 * the holder's views, attaches a WorkArrayAdapter and starts an HTTP fetch of "assignments". The
 * asynchronous callback parses the JSON array into an AssignmentList, pushes it into the adapter
 * and flips the ViewFlipper from its progress child to the list. Each lifecycle callback also
 * reports to Segment Analytics, with start/stop and resume/pause sent as pairs.
 */
package com.brisavik.isoccerplayer.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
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
import com.brisavik.isoccerplayer.adapters.WorkArrayAdapter;
import com.brisavik.isoccerplayer.classes.ISHttpClient;
import com.brisavik.isoccerplayer.models.AssignmentList;
import com.segment.android.Analytics;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkListFragment extends Fragment {

    /**
     * Last list received from the server; each successful fetch replaces it wholesale instead of
     * merging.
     */
    protected AssignmentList mWorkList;
    protected WorkArrayAdapter mWorkArrayAdapter;
    /**
     * Created in onCreateView and filled by populate in onViewCreated, so its view fields are null
     * until the view exists; the HTTP callbacks check it for null before flipping.
     */
    protected WorkListViewHolder mViewHolder;

    public WorkListFragment() {
        // Required empty public constructor
    }

    /**
     * An empty Bundle is attached so getArguments() is never null for instances made here.
     */
    public static WorkListFragment newInstance() {
        WorkListFragment fragment = new WorkListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
        // Analytics is initialised with the application context rather than the activity, so it
        // does not hold on to this activity.
        Analytics.onCreate(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mViewHolder = new WorkListViewHolder();
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(mViewHolder.getLayoutResourceId(), container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().getActionBar().setTitle("iSoccer Work");
        // Must run before the lines below, which read workListView from the holder.
        mViewHolder.populate(view);
        mWorkArrayAdapter = new WorkArrayAdapter(getActivity());
        mViewHolder.workListView.setAdapter(mWorkArrayAdapter);
        mViewHolder.workListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FragmentManager fragmentManager = getFragmentManager();
                // Swaps the tapped Assignment's PlayerWorkFragment into R.id.container and records
                // the swap under "work", so Back pops it and shows this list again.
                fragmentManager.beginTransaction()
                        .replace(R.id.container,
                                PlayerWorkFragment.newInstance(
                                        mWorkArrayAdapter.getItem(position)))
                        .addToBackStack("work")
                        .commit();
            }
        });
        try {
            // Called only after the adapter and click listener are in place, so the response
            // always has somewhere to land.
            getWorkList();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.activityStart(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.activityResume(getActivity());
        // Sent on every resume, so returning from the detail fragment counts as another screen
        // view.
        Analytics.screen("A-iSoccer Work List View - Player");
    }

    @Override
    public void onPause() {
        // Pause is reported before super.onPause(), mirroring resume, which reports after super.
        Analytics.activityPause(getActivity());
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        Analytics.activityStop(getActivity());
    }

    /**
     * Replaces rather than appends: clear() and then addAll() mean a fetch of 3 items after an
     * earlier one of 5 leaves 3 rows, not 8. If the adapter doesn't exist yet, only mWorkList is
     * stored.
     */
    protected void setAssignmentList(AssignmentList list) {
        mWorkList = list;

        if (null != mWorkArrayAdapter) {
            mWorkArrayAdapter.clear();
            mWorkArrayAdapter.addAll(mWorkList.assignments);
        }
    }

    public void getWorkList() throws JSONException {
        ISHttpClient.get("assignments", null, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray assignments) {
                // An element that fails to parse stops AssignmentList's loop, so the list holds
                // only the items before it.
                AssignmentList list = new AssignmentList();
                list.importDataFromJSON(assignments);
                setAssignmentList(list);

                // switch from the progress view to the list
                if (null != mViewHolder) {
                    // The index is looked up rather than hard-coded, so this keeps working
                    // whatever order the layout gives the flipper's children.
                    final int index = mViewHolder.viewFlipper
                            .indexOfChild(mViewHolder.workListView);
                    mViewHolder.viewFlipper.setDisplayedChild(index);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                    JSONObject errorResponse) {

                // show the assignment list
                if (null != mViewHolder) {
                    // A failure also leaves the progress spinner and shows the list with whatever
                    // it already held, which is empty on the first load.
                    final int index = mViewHolder.viewFlipper
                            .indexOfChild(mViewHolder.workListView);
                    mViewHolder.viewFlipper.setDisplayedChild(index);
                }

                // getActivity() returns null once the fragment is detached.
                if (getActivity() != null) {
                    Toast.makeText(getActivity().getApplicationContext(),
                            "update failed",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private static class WorkListViewHolder {

        /**
         * Read by onCreateView before inflation, which is why the holder is built before the view
         * exists.
         */
        private static final int LAYOUT_RESOURCE_ID = R.layout.fragment_work_list;

        ProgressBar workListProgress;
        ListView workListView;
        ViewFlipper viewFlipper;

        /**
         * Looks up the three children by id in the inflated view; these fields are null until this
         * runs.
         */
        public void populate(View view) {
            viewFlipper = (ViewFlipper) view.findViewById(R.id.work_list_viewFlipper);
            workListProgress = (ProgressBar) view.findViewById(R.id.work_list_progress);
            workListView = (ListView) view.findViewById(R.id.work_list_listview);
        }

        public int getLayoutResourceId() {
            return LAYOUT_RESOURCE_ID;
        }
    }
}
