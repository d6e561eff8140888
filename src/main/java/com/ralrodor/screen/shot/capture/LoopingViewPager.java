/*
 * Extends ViewPager to hide LoopingPagerAdapter's two extra edge pages. One internal page listener
 * does the work: it records the scroll state, passes selection and scroll progress to the
 * indicator listener as list indices, and calls jumpFromEdge once the pager is idle. Whether
 * looping is on is read from the adapter each time.
 */
package com.ralrodor.screen.shot.capture;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.capture.LoopingPagerAdapter;

/**
 * The pager for LoopingPagerAdapter. In loop mode the adapter has two extra pages: page 0 shows
 * the last item and the last page shows the first, and item i sits on page i + 1. When the pager
 * settles on one of those two pages it jumps without animation to the page of the same item, so
 * swiping loops past both ends. The indicator listener gets list indices, not pages.
 */
public class LoopingViewPager extends ViewPager {

    /**
     * Optional; every callback checks it for null, so it can be set or cleared at any time.
     */
    private IndicatorPageChangeListener indicatorPageChangeListener;
    /**
     * Mirrors the pager's scroll state, so jumpFromEdge never moves the pager during a drag or
     * while it settles.
     */
    private int scrollState = SCROLL_STATE_IDLE;

    public LoopingViewPager(Context context) {
        super(context);
        init();
    }

    public LoopingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (indicatorPageChangeListener != null)
                    indicatorPageChangeListener.onIndicatorProgress(toListIndex(position), positionOffset);
            }

            @Override
            public void onPageSelected(int position) {
                if (indicatorPageChangeListener != null)
                    indicatorPageChangeListener.onIndicatorPageChange(toListIndex(position));
                // A jump made without animation (setCurrentItem(page, false)) brings no idle
                // state change, so the edge check is posted to run after it completes.
                if (scrollState == SCROLL_STATE_IDLE)
                    post(LoopingViewPager.this::jumpFromEdge);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // When a swipe comes to rest on an edge page, this moves the pager to the real
                // page showing the same item.
                scrollState = state;
                if (state == SCROLL_STATE_IDLE)
                    jumpFromEdge();
            }
        });
    }

    /**
     * The number of real items, without the two extra loop pages.
     */
    public int getIndicatorCount() {
        return realCount();
    }

    public void setIndicatorPageChangeListener(IndicatorPageChangeListener listener) {
        indicatorPageChangeListener = listener;
    }

    /**
     * Real item count: the LoopingPagerAdapter's own count, otherwise the adapter's full count, or
     * 0 with no adapter.
     */
    private int realCount() {
        PagerAdapter adapter = getAdapter();
        if (adapter instanceof LoopingPagerAdapter)
            return ((LoopingPagerAdapter<?>) adapter).getRealCount();
        return adapter == null ? 0 : adapter.getCount();
    }

    /**
     * True when the adapter has the two extra loop pages.
     */
    private boolean isLooping() {
        PagerAdapter adapter = getAdapter();
        // Example: three real items on five pages means looping; a plain adapter has a count equal
        // to realCount and never loops.
        return adapter != null && adapter.getCount() == realCount() + 2;
    }

    /**
     * Page 0 goes to the last real page and the last page to page 1, both without animation.
     */
    private void jumpFromEdge() {
        if (scrollState != SCROLL_STATE_IDLE || !isLooping())
            return;
        // With three items on five pages, page 0 jumps to page 3 (item 2) and page 4 jumps to page
        // 1 (item 0).
        int count = getAdapter().getCount();
        int page = getCurrentItem();
        if (page == 0)
            setCurrentItem(count - 2, false);
        else if (page == count - 1)
            setCurrentItem(1, false);
    }

    /**
     * Page minus one in loop mode, wrapped into 0..realCount - 1.
     */
    private int toListIndex(int page) {
        int count = realCount();
        // An empty list reports index 0 rather than a negative index.
        if (count == 0)
            return 0;
        int index = isLooping() ? page - 1 : page;
        // In loop mode, page 0 gives -1, which wraps to the last index, and the last page gives
        // realCount, which wraps to 0. With three items, pages 0..4 give 2, 0, 1, 2, 0.
        if (index < 0)
            return count - 1;
        if (index >= count)
            return 0;
        return index;
    }

    public interface IndicatorPageChangeListener {
        /** A page was selected; position is its list index. */
        void onIndicatorPageChange(int position);

        /** The pager is scrolling from the item at list index position towards the next one. */
        void onIndicatorProgress(int position, float positionOffset);
    }
}
