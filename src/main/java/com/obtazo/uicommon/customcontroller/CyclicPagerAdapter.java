/*
 * Pager adapter that adds one padding page at each end of the real pages, but only when cyclic
 * mode is on and there are at least two real pages. It maps adapter positions back to real
 * positions before handing them to subclasses.
 */
package com.obtazo.uicommon.customcontroller;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public abstract class CyclicPagerAdapter extends PagerAdapter {
    private boolean mEnableCyclic = true;

    public void setEnableCyclic(boolean enableCyclic) {
        mEnableCyclic = enableCyclic;
    }

    @Override
    public final int getCount() {
        if (mEnableCyclic) {
            int realCount = getRealCount();
            // For example, 3 real pages give 5 adapter pages, while 0 or 1 real pages stay
            // unpadded.
            return (realCount > 1 ? realCount + 2 : realCount);
        }
        else {
            return getRealCount();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        int realCount = getRealCount();
        int adapterCount = getCount();
        if (adapterCount != realCount) {
            // Shifts past the leading pad. With 3 real pages, position 0 maps to real page 2,
            // position 4 to real page 0, and positions 1 to 3 to real pages 0 to 2.
            position--;
            if (position < 0) {
                position = realCount - 1;
            }
            else if (position == realCount) {
                position = 0;
            }
        }
        return instantiateRealItem(container, position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public abstract int getRealCount();

    public abstract Object instantiateRealItem(ViewGroup container, int position);
}
