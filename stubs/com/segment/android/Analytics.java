/*
 * Stand-in for the analytics library, which no registry serves. It sends nothing: each call is only
 * kept in memory, in the order it was made.
 */
package com.segment.android;

import android.app.Activity;
import android.content.Context;

import com.segment.android.models.Props;
import com.segment.android.models.Traits;

import java.util.ArrayList;
import java.util.List;

public class Analytics
{
    public static final List<String> calls = new ArrayList<String>();

    public static void onCreate(Context context)
    {
        calls.add("onCreate");
    }

    public static void activityStart(Activity activity)
    {
        calls.add("activityStart " + activity.getClass().getSimpleName());
    }

    public static void activityResume(Activity activity)
    {
        calls.add("activityResume " + activity.getClass().getSimpleName());
    }

    public static void activityPause(Activity activity)
    {
        calls.add("activityPause " + activity.getClass().getSimpleName());
    }

    public static void activityStop(Activity activity)
    {
        calls.add("activityStop " + activity.getClass().getSimpleName());
    }

    public static void screen(String name)
    {
        calls.add("screen " + name);
    }

    public static void track(String event, Props props)
    {
        calls.add("track " + event + " " + props);
    }

    public static void identify(String userId, Traits traits)
    {
        calls.add("identify " + userId + " " + traits);
    }
}
