/*
 * Pins down the level helpers in Common: colours and badge drawables for each level band, and
 * levelForScoreInSkill counting the gender's thresholds a score has reached.
 */
package com.brisavik.isoccerplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Color;

import com.brisavik.isoccerplayer.classes.Common;
import com.brisavik.isoccerplayer.models.Skill;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonTest
{
    @Test
    public void coloursAndBadgesFollowTheLevelBands()
    {
        // Levels 0 to 1.99 share one colour and 2 starts the next band; 9.9 and 10 fall into
        // different bands.
        assertEquals(Common.colorForLevel(0), Common.colorForLevel(1.99f));
        assertEquals(Color.rgb(247, 145, 0), Common.colorForLevel(2));
        assertEquals(Color.rgb(0, 0, 0), Common.colorForLevel(12));
        assertNotEquals(Common.colorForLevel(9.9f), Common.colorForLevel(10));

        // -1 still gets the level-0 badge, 3.7 gets level 3, and 14 gets the level-10 badge.
        assertEquals(R.drawable.ic_bg_bagde_level0, Common.badgeForLevel(-1));
        assertEquals(R.drawable.ic_bg_bagde_level3, Common.badgeForLevel(3.7f));
        assertEquals(R.drawable.ic_bg_bagde_level10, Common.badgeForLevel(14));

        assertEquals(Color.WHITE, Common.colorForBadgeTextForLevel(0.5f));
        assertEquals(Color.rgb(188, 188, 188), Common.colorForBadgeTextForLevel(1.5f));
        assertEquals(Color.rgb(241, 179, 0), Common.colorForBadgeTextForLevel(10));
    }

    @Test
    public void levelForScoreCountsTheThresholdsReached()
    {
        Skill skill = new Skill();
        skill.levelsMale = new int[] {10, 20, 30};
        skill.levelsFemale = new int[] {5, 15, 25};
        // With male thresholds 10, 20 and 30, a score of 5 reaches none (0) and 15 reaches one
        // (1). Twenty equals a threshold and counts as reached (2), while 30 and 99 both give 3.
        // Gender matches in any letter case.
        assertEquals(0, Common.levelForScoreInSkill(5, skill, "Male"));
        assertEquals(1, Common.levelForScoreInSkill(15, skill, "male"));
        assertEquals(2, Common.levelForScoreInSkill(20, skill, "MALE"));
        assertEquals(3, Common.levelForScoreInSkill(30, skill, "Male"));
        assertEquals(3, Common.levelForScoreInSkill(99, skill, "Male"));
        // The female thresholds are used here: 5 reaches the first of 5, 15 and 25, giving 1.
        assertEquals(1, Common.levelForScoreInSkill(5, skill, "Female"));
    }
}
