/*
 * Wraps a RecyclerView in a frame inside a SwipeRefreshLayout; the frame also holds the optional
 * empty view stacked over the list. A pull or setRefreshing(true) calls onRefresh, and scrolling
 * down to the last item calls onLoadMore. loadingMore blocks further load-more calls until
 * complete() or a new refresh clears it, and load-more is also refused while the spinner shows.
 * The adapter observer keeps the empty view in step with the item count, which is why setAdapter
 * moves the observer from the old adapter to the new one.
 */
package com.evterel.component.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evterel.component.R;

/**
 * A RecyclerView with pull-to-refresh and load-more. setRefreshing(true) shows the spinner and
 * starts a refresh (onRefresh), which is how callers start their first load; complete() ends a
 * refresh or a load-more. An empty view, when set, shows while the adapter has no items.
 */
public class SwipeRecyclerView extends FrameLayout {

    public interface OnLoadListener {
        void onRefresh();

        void onLoadMore();
    }

    private SwipeRefreshLayout refreshLayout;
    /**
     * Holds the list and, when set, the empty view, both at full size.
     */
    private FrameLayout contentLayout;
    private RecyclerView recyclerView;
    private View emptyView;

    private OnLoadListener onLoadListener;
    private boolean loadMoreEnable = true;
    /**
     * True from an onLoadMore call until complete() or a refresh clears it; at most one load-more
     * runs at a time.
     */
    private boolean loadingMore;

    /**
     * Only these three notifications can change the item count, so the empty view is rechecked
     * only on them.
     */
    private final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };

    public SwipeRecyclerView(Context context) {
        this(context, null);
    }

    public SwipeRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        refreshLayout = new SwipeRefreshLayout(context);
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(context, R.color.swipe_refresh_color));
        contentLayout = new FrameLayout(context);
        recyclerView = new RecyclerView(context);
        // LayoutParams here is FrameLayout's, because the class extends FrameLayout.
        recyclerView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentLayout.addView(recyclerView);
        refreshLayout.addView(contentLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(refreshLayout, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The refresh layout's direct child is the frame, so the list decides whether a pull down
        // scrolls the list or starts a refresh.
        refreshLayout.setOnChildScrollUpCallback((parent, child) ->
                recyclerView.getVisibility() == VISIBLE && recyclerView.canScrollVertically(-1));
        refreshLayout.setOnRefreshListener(() -> {
            // Clears a pending load-more so that, after this refresh completes, reaching the
            // bottom can load again.
            loadingMore = false;
            if (onLoadListener != null) {
                onLoadListener.onRefresh();
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // dy is positive only when the content moves toward later items; the call made
                // after a layout change carries dy 0 and is skipped.
                if (dy > 0 && isAtBottom()) {
                    loadMore();
                }
            }
        });
    }

    private boolean isAtBottom() {
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (manager == null || adapter == null || adapter.getItemCount() == 0) {
            return false;
        }
        if (manager instanceof LinearLayoutManager) {
            // True once the last item is at least partly visible: with 10 items, a last visible
            // position of 9 counts as the bottom.
            return ((LinearLayoutManager) manager).findLastVisibleItemPosition() >= adapter.getItemCount() - 1;
        }
        // Other layout managers count as at the bottom when the list cannot scroll further down.
        return !recyclerView.canScrollVertically(1);
    }

    private void loadMore() {
        if (!loadMoreEnable || loadingMore || refreshLayout.isRefreshing() || onLoadListener == null) {
            return;
        }
        // Set before the callback so scroll events during the load do not start another one.
        loadingMore = true;
        onLoadListener.onLoadMore();
    }

    private void updateEmptyView() {
        if (emptyView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // Having no adapter counts as empty.
        boolean empty = adapter == null || adapter.getItemCount() == 0;
        emptyView.setVisibility(empty ? VISIBLE : GONE);
    }

    public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        recyclerView.setLayoutManager(layoutManager);
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        RecyclerView.Adapter old = recyclerView.getAdapter();
        if (old != null) {
            // Detached so the empty view is no longer driven by an adapter the list has dropped.
            old.unregisterAdapterDataObserver(dataObserver);
        }
        recyclerView.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(dataObserver);
        }
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setOnLoadListener(OnLoadListener listener) {
        this.onLoadListener = listener;
    }

    /**
     * true shows the spinner and calls onRefresh; false only hides the spinner.
     */
    public void setRefreshing(boolean refreshing) {
        // SwipeRefreshLayout.setRefreshing does not invoke its OnRefreshListener, so onRefresh is
        // called here directly.
        refreshLayout.setRefreshing(refreshing);
        if (refreshing) {
            loadingMore = false;
            if (onLoadListener != null) {
                onLoadListener.onRefresh();
            }
        }
    }

    /**
     * Ends the running refresh or load-more.
     */
    public void complete() {
        refreshLayout.setRefreshing(false);
        loadingMore = false;
        // Rechecks the empty view after the caller's data is in place.
        updateEmptyView();
    }

    public void setLoadMoreEnable(boolean enable) {
        this.loadMoreEnable = enable;
    }

    public void setRefreshEnable(boolean enable) {
        refreshLayout.setEnabled(enable);
    }

    /**
     * Shows the view in place of the list while the adapter is empty.
     */
    public void setEmptyView(View view) {
        if (emptyView != null) {
            contentLayout.removeView(emptyView);
        }
        emptyView = view;
        if (view != null) {
            // A view can have only one parent; adding it while it still has another throws
            // IllegalStateException.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            // Starts hidden and is shown only at the next data notification or complete().
            view.setVisibility(GONE);
            contentLayout.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void setOverScrollMode(int overScrollMode) {
        super.setOverScrollMode(overScrollMode);
        // This also runs from the View constructor, before recyclerView is assigned.
        if (recyclerView != null) {
            recyclerView.setOverScrollMode(overScrollMode);
        }
    }
}
