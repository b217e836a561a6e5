package com.brisavik.isoccerplayer.classes;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * One HTTP client for the whole app, which keeps the server's cookies. Paths are joined to the base
 * URL that the system property BASE_URL_SETTING holds.
 */
public class ISHttpClient
{
    public static final String BASE_URL_SETTING = "isoccer.base_url";

    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String path, RequestParams params, AsyncHttpResponseHandler handler)
    {
        client.get(url(path), params, handler);
    }

    public static void post(String path, RequestParams params, AsyncHttpResponseHandler handler)
    {
        client.post(url(path), params, handler);
    }

    public static void put(String path, RequestParams params, AsyncHttpResponseHandler handler)
    {
        client.put(url(path), params, handler);
    }

    public static void delete(Context context, String path, RequestParams params, AsyncHttpResponseHandler handler)
    {
        client.delete(context, url(path), null, params, handler);
    }

    private static String url(String path)
    {
        return System.getProperty(BASE_URL_SETTING) + path;
    }
}
