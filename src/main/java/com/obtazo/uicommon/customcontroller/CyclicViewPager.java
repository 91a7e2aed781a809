/*
 * ViewPager that works with CyclicPagerAdapter's padding so callers can use real page indices,
 * keeps an optional dot indicator in step, and can turn pages on a timer. setAdapter clears the
 * cyclic reference and selects adapter page 1 when the adapter is padded. It then refreshes the
 * dots and auto-play through the same data set observer that attachment registers. While attached,
 * the page change listener jumps from a padding page to its matching real page once scrolling
 * settles. Detaching removes the listener, the observer and any pending auto-play runnable.
 */
package com.obtazo.uicommon.customcontroller;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class CyclicViewPager extends ViewPager {
    private DotIndicator mDotIndicator;
    private boolean mEnableAutoPlay = false;
    /**
     * Delay in milliseconds, used for the first post and for each repeat.
     */
    private int mAutoPlayInterval = 3000;
    private CyclicPagerAdapter mCyclicPagerAdapter;
    private AutoPlayRunnable mAutoPlayRunnable;

    /**
     * Sets the dots to the real page count, and keeps auto-play running only when it is enabled
     * and there is more than one real page.
     */
    private DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            int dotNumber = getRealCount();
            if (mDotIndicator != null) {
                mDotIndicator.setDotNumber(dotNumber);
            }
            if (dotNumber > 1 && mEnableAutoPlay) {
                startAutoPlay();
            }
            else {
                stopAutoPlay();
            }
        }
    };

    public CyclicViewPager(Context context) { super(context); }

    public CyclicViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEnableAutoPlay(boolean enable) {
        mEnableAutoPlay = enable;
        if (mEnableAutoPlay) {
            // With one page or none, starting waits for the observer to see more pages.
            if (getRealCount() > 1) {
                startAutoPlay();
            }
        }
        else {
            stopAutoPlay();
        }
    }

    private void startAutoPlay() {
        // The null check keeps at most one runnable pending, so repeated starts don't stack extra,
        // faster ticks.
        if (mAutoPlayRunnable == null) {
            mAutoPlayRunnable = new AutoPlayRunnable();
            postDelayed(mAutoPlayRunnable, mAutoPlayInterval);
        }
    }

    private void stopAutoPlay() {
        if (mAutoPlayRunnable != null) {
            removeCallbacks(mAutoPlayRunnable);
            // Cleared so that a later start posts a fresh runnable.
            mAutoPlayRunnable = null;
        }
    }

    private class AutoPlayRunnable implements Runnable {
        @Override
        public void run() {
            // Stops reposting once auto-play has been turned off.
            if (mEnableAutoPlay) {
                // next may land on a padding page, which the page listener then turns into the
                // matching real page.
                CyclicViewPager.this.next();
                CyclicViewPager.this.postDelayed(this, mAutoPlayInterval);
            }
        }
    }

    private ViewPager.OnPageChangeListener mOnPageChangeListener = new OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Acts only when the scroll has settled exactly on a page.
            if (positionOffsetPixels == 0) {
                if (mCyclicPagerAdapter == null) {
                    if (mDotIndicator != null) {
                        mDotIndicator.setDotIndex(position);
                    }
                    return;
                }
                final int adapterCount = mCyclicPagerAdapter.getCount();
                int realCount = mCyclicPagerAdapter.getRealCount();
                if (adapterCount != realCount) {
                    // Jump from the padding pages at either end back to the matching real page
                    if (position == 0) {
                        // Posted so the jump runs after this scroll callback, and routed through
                        // super to skip the real-index shift. With 3 real pages (5 adapter pages),
                        // page 0 jumps to 3, the last real page, and page 4 jumps to 1.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                CyclicViewPager.super.setCurrentItem(adapterCount - 2, false);
                            }
                        });
                    }
                    else if (position == (adapterCount - 1)) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                CyclicViewPager.super.setCurrentItem(1, false);
                            }
                        });
                    }
                    else {
                        if (mDotIndicator != null) {
                            // The adapter page minus the leading pad gives the real dot index.
                            mDotIndicator.setDotIndex(position - 1);
                        }
                    }
                }
                else {
                    if (mDotIndicator != null) {
                        mDotIndicator.setDotIndex(position);
                    }
                }
            }
        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        addOnPageChangeListener(mOnPageChangeListener);
        // The observer follows attachment, and what changed while detached is caught up here.
        PagerAdapter pagerAdapter = getAdapter();
        if (pagerAdapter != null) {
            pagerAdapter.registerDataSetObserver(mDataSetObserver);
            mDataSetObserver.onChanged();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeOnPageChangeListener(mOnPageChangeListener);
        PagerAdapter pagerAdapter = getAdapter();
        if (pagerAdapter != null) {
            pagerAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        stopAutoPlay();
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // The old adapter only has the observer registered while the pager is attached.
        if (isAttachedToWindow() && getAdapter() != null) {
            getAdapter().unregisterDataSetObserver(mDataSetObserver);
        }
        // Cleared so that getRealCount uses a plain adapter's own count when the new adapter is
        // not cyclic.
        mCyclicPagerAdapter = null;
        super.setAdapter(adapter);

        if (adapter != null) {
            if (isAttachedToWindow()) {
                adapter.registerDataSetObserver(mDataSetObserver);
            }

            if (adapter instanceof CyclicPagerAdapter) {
                mCyclicPagerAdapter = (CyclicPagerAdapter) adapter;
                int realCount = mCyclicPagerAdapter.getRealCount();
                int adapterCount = mCyclicPagerAdapter.getCount();
                if (realCount != adapterCount) {
                    // Starts on the first real page rather than on the leading pad.
                    super.setCurrentItem(1);
                }
            }
        }
        // Dots and auto-play set up before the adapter follow it from the start.
        mDataSetObserver.onChanged();
    }

    @Override
    public void setCurrentItem(int item) {
        // item is a real index. With 3 padded real pages, item 2 becomes adapter page 3, and an
        // out-of-range item is ignored.
        int actualItem = getRealIndex(item);
        if (actualItem >= 0) {
            super.setCurrentItem(actualItem);
        }
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        int actualItem = getRealIndex(item);
        if (actualItem >= 0) {
            super.setCurrentItem(actualItem, smoothScroll);
        }
    }

    private int getRealIndex(int item) {
        int realCount = getRealCount();
        // Rejects negative values and values at or past the real count, so callers can't land on a
        // padding page. With no adapter the count is 0, so every item is rejected.
        if ((item < 0) || (item >= realCount)) {
            return -1;
        }

        if (mCyclicPagerAdapter != null) {
            int adapterCount = mCyclicPagerAdapter.getCount();
            int adapterRealCount = mCyclicPagerAdapter.getRealCount();
            if (adapterCount != adapterRealCount) {
                return (item + 1);
            }
        }
        return item;
    }

    private int getRealCount() {
        PagerAdapter pagerAdapter = getAdapter();
        if (mCyclicPagerAdapter != null) {
            return mCyclicPagerAdapter.getRealCount();
        }
        return (pagerAdapter != null ? pagerAdapter.getCount() : 0);
    }

    public void next() {
        PagerAdapter pagerAdapter = getAdapter();
        if (pagerAdapter == null) {
            return;
        }

        int nextIndex = getCurrentItem() + 1;
        // next and prev step through raw adapter indices and stop at either end; any wrap-around
        // comes from the padding pages.
        if (nextIndex < pagerAdapter.getCount()) {
            super.setCurrentItem(nextIndex);
        }
    }

    public void prev() {
        PagerAdapter pagerAdapter = getAdapter();
        if (pagerAdapter == null) {
            return;
        }

        int prevIndex = getCurrentItem() - 1;
        if (prevIndex >= 0) {
            super.setCurrentItem(prevIndex);
        }
    }

    public CyclicPagerAdapter getCyclicPagerAdapter() {
        return mCyclicPagerAdapter;
    }

    public void setAutoPlayInterval(int autoPlayInterval) {
        mAutoPlayInterval = autoPlayInterval;
    }

    public void setDotIndicator(DotIndicator dotIndicator) {
        mDotIndicator = dotIndicator;
    }
}
