/*
 * Keeps the three tab labels of IMSFragmentActivity in step with its ViewPager. On each page
 * selection it restyles all three tabs and calls the activity's static handler for that page. It
 * also forwards idle and dragging scroll states to two handler objects held on the activity.
 * Scroll offsets are ignored.
 */
package com.elvalio.itelmobiledialer.ims;

import android.support.v4.view.ViewPager;

import com.elvalio.mobiledialer.apollo.max_tone.R;

final class TabPageChangeListener implements ViewPager.OnPageChangeListener {
    final IMSFragmentActivity activity;

    TabPageChangeListener(IMSFragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Idle goes to idleHandler and dragging to draggingHandler. Any other state is ignored.
     */
    public final void onPageScrollStateChanged(int state) {
        // ViewPager reports IDLE, DRAGGING and SETTLING. A user swipe passes through dragging,
        // settling, then idle, so draggingHandler runs before idleHandler. A smooth page change
        // made in code settles without dragging and reaches only idleHandler.
        switch (state) {
            case ViewPager.SCROLL_STATE_IDLE:
                this.activity.idleHandler.onScrollStateChanged();
                return;
            case ViewPager.SCROLL_STATE_DRAGGING:
                this.activity.draggingHandler.onScrollStateChanged();
                return;
            default:
                return;
        }
    }

    /**
     * Offsets during a scroll are unused; tab styling changes only when a page is selected.
     */
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Exactly one tab gets its selected background and white text, and the other two get
     * plain backgrounds and black text. Pages 0 and 1 share onLeftOrMiddleTabSelected, page
     * 2 calls onRightTabSelected, and indexes outside 0 to 2 change nothing.
     */
    public final void onPageSelected(int pageIndex) {
        switch (pageIndex) {
            // Each case sets all three backgrounds and all three text colors, so no highlight from
            // the earlier page survives, whichever page came before.
            case 0:
                this.activity.leftTab.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
                this.activity.middleTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
                this.activity.rightTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);
                // Colors are resolved from the framework's white and black resources on every
                // selection.
                this.activity.leftTab.setTextColor(this.activity.getResources().getColor(android.R.color.white));
                this.activity.middleTab.setTextColor(this.activity.getResources().getColor(android.R.color.black));
                this.activity.rightTab.setTextColor(this.activity.getResources().getColor(android.R.color.black));
                IMSFragmentActivity.onLeftOrMiddleTabSelected(this.activity);
                return;
            case 1:
                this.activity.leftTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
                this.activity.middleTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle_selected);
                this.activity.rightTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);
                this.activity.leftTab.setTextColor(this.activity.getResources().getColor(android.R.color.black));
                this.activity.middleTab.setTextColor(this.activity.getResources().getColor(android.R.color.white));
                this.activity.rightTab.setTextColor(this.activity.getResources().getColor(android.R.color.black));
                // Same handler as page 0; the left and middle pages share one callback.
                IMSFragmentActivity.onLeftOrMiddleTabSelected(this.activity);
                return;
            case 2:
                this.activity.leftTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
                this.activity.middleTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
                this.activity.rightTab.setBackgroundResource(R.drawable.viewpager_tab_background_right_selected);
                this.activity.leftTab.setTextColor(this.activity.getResources().getColor(android.R.color.black));
                this.activity.middleTab.setTextColor(this.activity.getResources().getColor(android.R.color.black));
                this.activity.rightTab.setTextColor(this.activity.getResources().getColor(android.R.color.white));
                // Only page 2 reaches onRightTabSelected.
                IMSFragmentActivity.onRightTabSelected(this.activity);
                return;
            default:
                return;
        }
    }
}
