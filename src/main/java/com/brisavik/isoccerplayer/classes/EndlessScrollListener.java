package com.brisavik.isoccerplayer.classes;

import android.widget.AbsListView;

/**
 * Asks for more items once the list is scrolled near its end, and again only after more items have
 * arrived.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener
{
    private static final int VISIBLE_THRESHOLD = 5;

    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    /**
     * Starts true, so nothing is asked for until the first items arrive.
     */
    private boolean loading = true;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // A list that shrank was reloaded from its start.
        if (totalItemCount < previousTotalItemCount)
        {
            currentPage = 0;
            previousTotalItemCount = totalItemCount;
            // An emptied list stays loading until items arrive. A shrunken list that is not empty
            // may ask again at once.
            loading = totalItemCount == 0;
        }
        if (loading && totalItemCount > previousTotalItemCount)
        {
            loading = false;
            previousTotalItemCount = totalItemCount;
            currentPage++;
        }
        // Asks once the last visible row is within five of the end. For example, rows 10 to 19 of
        // 24 give 10 + 10 + 5 = 25, which is at least 24.
        if (!loading && firstVisibleItem + visibleItemCount + VISIBLE_THRESHOLD >= totalItemCount)
        {
            loading = true;
            onLoadMore(currentPage + 1, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
    }

    public abstract void onLoadMore(int page, int totalItemsCount);
}
