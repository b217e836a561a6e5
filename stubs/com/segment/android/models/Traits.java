/*
 * Stand-in for the analytics library's user traits: a JSON object.
 */
package com.segment.android.models;

import org.json.JSONObject;

public class Traits extends JSONObject
{
}
