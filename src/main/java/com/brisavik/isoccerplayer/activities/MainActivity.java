/*
 * Hosts every top-level screen in one container and switches between them from the action bar's
 * menu. The menu is built from SCREENS, and each item's id is its index in that array.
 * onOptionsItemSelected maps those same indexes to fragments, so the array's order and the switch
 * must change together. On a fresh start the team feed is shown; after recreation the fragment
 * manager brings back the screen that was showing.
 */
package com.brisavik.isoccerplayer.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.brisavik.isoccerplayer.R;
import com.brisavik.isoccerplayer.fragments.CheckinFragment;
import com.brisavik.isoccerplayer.fragments.LeaderboardFragment;
import com.brisavik.isoccerplayer.fragments.PlayerCompareFragment;
import com.brisavik.isoccerplayer.fragments.PlayerLevelsFragment;
import com.brisavik.isoccerplayer.fragments.PlayerProfileFragment;
import com.brisavik.isoccerplayer.fragments.SkillListFragment;
import com.brisavik.isoccerplayer.fragments.TeamFeedFragment;
import com.brisavik.isoccerplayer.fragments.VideoTopicsFragment;
import com.brisavik.isoccerplayer.fragments.WorkListFragment;

/**
 * The launcher: shows the team feed first, and each top-level screen from the action bar's menu.
 */
public class MainActivity extends BaseActivity {

    /**
     * The order is the contract: an entry's index becomes its menu item's id and sort order, and
     * the tests pick a screen by looking up its label's index here.
     */
    public static final String[] SCREENS = {"Team Feed", "Check In", "Skills", "Levels", "Compare",
            "Leaderboard", "Videos", "Work", "Profile"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Only on a fresh start; after recreation the restored fragment stays rather than being
        // replaced by a new feed.
        if (savedInstanceState == null) {
            showScreen(TeamFeedFragment.newInstance());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        for (int i = 0; i < SCREENS.length; i++) {
            // The id and order both equal i, so "Check In" gets id 1, which case 1 below maps to
            // CheckinFragment.
            menu.add(Menu.NONE, i, i, SCREENS[i]);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0: showScreen(TeamFeedFragment.newInstance()); return true;
            case 1: showScreen(CheckinFragment.newInstance()); return true;
            case 2: showScreen(SkillListFragment.newInstance()); return true;
            case 3: showScreen(PlayerLevelsFragment.newInstance()); return true;
            case 4: showScreen(PlayerCompareFragment.newInstance()); return true;
            case 5: showScreen(LeaderboardFragment.newInstance()); return true;
            case 6: showScreen(VideoTopicsFragment.newInstance()); return true;
            case 7: showScreen(WorkListFragment.newInstance()); return true;
            case 8: showScreen(PlayerProfileFragment.newInstance()); return true;
            // Any other id belongs to an item this activity did not add, so the platform handles
            // it.
            default: return super.onOptionsItemSelected(item);
        }
    }

    /**
     * replace removes every fragment currently added to the container, including any overlay shown
     * over the screen. The transaction is not put on the back stack.
     */
    protected void showScreen(Fragment fragment) {
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
