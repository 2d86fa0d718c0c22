/*
 * Keeps the three tab headers of IMSFragmentActivity in step with its ViewPager. When a page is
 * selected, the chosen tab gets its selected background and white text and the other two get plain
 * backgrounds and black text; the activity is then told whether one of the first two pages or the
 * last page was chosen. Scroll state changes refresh one of the activity's page fragments.
 */
package com.elvalio.itelmobiledialer.ims;

import android.support.v4.view.ViewPager;

import com.elvalio.mobiledialer.rahi_telecom.power_phone.R;

final class TabPageChangeListener implements ViewPager.OnPageChangeListener
{
    final IMSFragmentActivity activity;
    
    TabPageChangeListener(IMSFragmentActivity activity)
    {
        this.activity = activity;
    }
    
    /**
     * Resources.getColor(int) is deprecated on newer API levels, and the suppression covers the
     * text colour calls below.
     */
    @SuppressWarnings("deprecation")
    @Override
	public final void onPageSelected(int position)
    {
        // Positions outside 0 to 2 change nothing. Pages 0 and 1 both call onFirstTabsSelected,
        // and only page 2 calls onLastTabSelected.
        switch(position)
        {
            case 0:
            {
                this.activity.leftTab.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
                this.activity.middleTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
                this.activity.rightTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);
                this.activity.leftTab.setTextColor(this.activity.getResources().getColor(android.R.color.white));
                this.activity.middleTab.setTextColor(this.activity.getResources().getColor(android.R.color.black));
                this.activity.rightTab.setTextColor(this.activity.getResources().getColor(android.R.color.black));
                IMSFragmentActivity.onFirstTabsSelected(this.activity);
                break;
            }
            case 1:
            {
                this.activity.leftTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
                this.activity.middleTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle_selected);
                this.activity.rightTab.setBackgroundResource(R.drawable.viewpager_tab_background_right);
                this.activity.leftTab.setTextColor(this.activity.getResources().getColor(android.R.color.black));
                this.activity.middleTab.setTextColor(this.activity.getResources().getColor(android.R.color.white));
                this.activity.rightTab.setTextColor(this.activity.getResources().getColor(android.R.color.black));
                IMSFragmentActivity.onFirstTabsSelected(this.activity);
                break;
            }
            case 2:
            {
                this.activity.leftTab.setBackgroundResource(R.drawable.viewpager_tab_background_left);
                this.activity.middleTab.setBackgroundResource(R.drawable.viewpager_tab_background_middle);
                this.activity.rightTab.setBackgroundResource(R.drawable.viewpager_tab_background_right_selected);
                this.activity.leftTab.setTextColor(this.activity.getResources().getColor(android.R.color.black));
                this.activity.middleTab.setTextColor(this.activity.getResources().getColor(android.R.color.black));
                this.activity.rightTab.setTextColor(this.activity.getResources().getColor(android.R.color.white));
                IMSFragmentActivity.onLastTabSelected(this.activity);
                break;
            }
        }
    }
    
    @Override
    public final void onPageScrolled(int position, float offset, int offsetPixels)
    {
    }
    
    @Override
    public final void onPageScrollStateChanged(int state)
    {
        // Idle refreshes the first page fragment and dragging the second. Settling does nothing.
        switch (state)
        {
        case ViewPager.SCROLL_STATE_IDLE:
        {
        	this.activity.firstPageFragment.refresh();
            break;
        }
        case ViewPager.SCROLL_STATE_DRAGGING:
        {
        	this.activity.secondPageFragment.refresh();
        	break;
        }
        }
    }
}
