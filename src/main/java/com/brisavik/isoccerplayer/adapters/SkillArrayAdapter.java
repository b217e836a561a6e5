package com.brisavik.isoccerplayer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.brisavik.isoccerplayer.R;
import com.brisavik.isoccerplayer.models.Skill;

/**
 * List adapter that shows only each skill's name in a skill_item_view row.
 */
public class SkillArrayAdapter extends ArrayAdapter<Skill> {
  int LAYOUT_RESOURCE_ID = R.layout.skill_item_view;

  public SkillArrayAdapter(Context context) {
    super(context, R.layout.skill_item_view);
  }

  public SkillArrayAdapter(Context context, Skill[] skills) {
    super(context, R.layout.skill_item_view, skills);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // assign the view we are converting to a local variable
    View v = convertView;

    // first check to see if the view is null. if so, we have to inflate it.
    // to inflate it basically means to render, or show, the view.
    if (v == null) {
      LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      v = inflater.inflate(LAYOUT_RESOURCE_ID, parent, false);
    }

    // get Skill for the position
    Skill skill = getItem(position);

    // The lookup runs on every call because no holder is cached on recycled rows.
    TextView skillNameTextView = (TextView) v.findViewById(R.id.skill_name);
    skillNameTextView.setText(skill.name);

    return v;
  }
}
