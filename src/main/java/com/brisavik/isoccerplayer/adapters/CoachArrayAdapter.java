/*
 * Shows each Coach as a list row reading "Send to <first> <last>", reusing the skill_item_view
 * layout and its skill_name text. ArrayAdapter holds the coaches, and getView inflates a row only
 * when the list has none to recycle.
 */
package com.brisavik.isoccerplayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brisavik.isoccerplayer.R;
import com.brisavik.isoccerplayer.models.Coach;

public class CoachArrayAdapter extends ArrayAdapter<Coach>  {
    int LAYOUT_RESOURCE_ID = R.layout.skill_item_view;

    public CoachArrayAdapter(Context context) {
        super(context, R.layout.skill_item_view);
    }

    public CoachArrayAdapter(Context context, Coach[] coachList) {
        super(context, R.layout.skill_item_view, coachList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing the parent with attachToRoot false lets the layout's params apply while the
            // list does the attaching.
            row = inflater.inflate(LAYOUT_RESOURCE_ID, parent, false);
        }

        final Coach coach = getItem(position);

        // A recycled row keeps its views as they were; only this one text is replaced.
        TextView skillNameTextView = (TextView)row.findViewById(R.id.skill_name);

        skillNameTextView.setText("Send to " + coach.firstName + " " + coach.lastName);

        return row;
    }

}
