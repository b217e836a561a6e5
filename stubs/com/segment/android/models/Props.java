/*
 * Stand-in for the analytics library's event properties: a map built from key-value pairs.
 */
package com.segment.android.models;

import java.util.LinkedHashMap;

public class Props extends LinkedHashMap<String, Object>
{
    public Props(Object... keysAndValues)
    {
        for (int i = 0; i + 1 < keysAndValues.length; i += 2)
        {
            put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
    }
}
