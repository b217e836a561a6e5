package com.brisavik.isoccerplayer.classes;

import com.squareup.otto.Bus;

/**
 * Holds the app's one event bus.
 */
public class BusProvider
{
    /**
     * Created once with the class. Every poster and subscriber must use this same bus, or events
     * are not delivered.
     */
    private static final Bus BUS = new Bus();

    public static Bus getInstance()
    {
        return BUS;
    }
}
