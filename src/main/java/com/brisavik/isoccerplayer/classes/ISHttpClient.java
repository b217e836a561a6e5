package com.brisavik.isoccerplayer.classes;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * One HTTP client for the whole app, which keeps the server's cookies. Paths are joined to the base
 * URL that the system property BASE_URL_SETTING holds.
 */
public class ISHttpClient
{
    /**
     * Must be set before the first request. When it is unset, string concatenation makes every URL
     * start with "null".
     */
    public static final String BASE_URL_SETTING = "server.base_url";

    private static final AsyncHttpClient client = new AsyncHttpClient()
    {
        /**
         * The library hands its one HttpContext to every request, and concurrent requests then use each other's
         * connections ("Adapter is detached"). Each request gets its own context over the shared one.
         */
        @Override
        protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
                String contentType, ResponseHandlerInterface responseHandler, Context context)
        {
            // The new context reads through to the shared one, so the cookies stay shared across
            // requests.
            return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
        }
    };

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
        // The library's delete that takes params also needs a context. The null is the headers
        // argument.
        client.delete(context, url(path), null, params, handler);
    }

    private static String url(String path)
    {
        // No separator is added, so the base URL must end with "/" and paths must not start with
        // one. For example, base + "rewards".
        return System.getProperty(BASE_URL_SETTING) + path;
    }
}
