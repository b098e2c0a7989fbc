package com.melvovio.app.modules.leaderboard;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Scrolling down onto the last row of a full page loads the page after it. A shorter page is the
 * end of the board.
 */
class LeaderboardScrollListener extends RecyclerView.OnScrollListener {

    private final LeaderboardFragment fragment;
    private final LinearLayoutManager layoutManager;

    LeaderboardScrollListener(LeaderboardFragment fragment, LinearLayoutManager layoutManager) {
        this.fragment = fragment;
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        fragment.firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        fragment.lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
        // This is recomputed on every scroll event. A list shorter than one page, e.g. 24 rows,
        // counts as the end of the board.
        fragment.hasMore = layoutManager.getItemCount() >= LeaderboardLoader.PAGE_SIZE;
        // Only downward scrolling (dy > 0) loads more. Reaching the last row without scrolling
        // down does not.
        if (dy > 0 && fragment.hasMore && fragment.lastVisiblePosition == layoutManager.getItemCount() - 1) {
            fragment.loadData(true);
        }
    }
}
