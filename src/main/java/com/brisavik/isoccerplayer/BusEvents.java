package com.brisavik.isoccerplayer;

import org.json.JSONObject;

/**
 * The events posted on the app's bus.
 */
public class BusEvents
{
    /** Posted by Session once a newly made current team is saved. */
    public static class TeamChangedEvent
    {
    }

    /** Posted by Session once a refresh of the player or the team is saved. */
    public static class TeamUpdatedEvent
    {
    }

    /** Posted with the JSON of a check-in just created. */
    public static class CheckinCompletedEvent
    {
        /**
         * The check-in as the server returned it. Subscribers look up its "category" to find the
         * button it belongs to.
         */
        public final JSONObject checkin;

        public CheckinCompletedEvent(JSONObject checkin)
        {
            this.checkin = checkin;
        }
    }
}
