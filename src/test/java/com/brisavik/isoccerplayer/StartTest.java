package com.brisavik.isoccerplayer;

import static org.junit.Assert.assertTrue;

import com.brisavik.isoccerplayer.activities.MainActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest
{
    @Test
    public void launcherShowsTheTeamFeed()
    {
        MainActivity activity = launch();
        waitFor(() -> texts(activity).contains("Who is coming on Saturday?"));
        List<String> texts = texts(activity);
        System.out.println(texts);
        assertTrue(texts.contains("Team Feed"));
    }
}
