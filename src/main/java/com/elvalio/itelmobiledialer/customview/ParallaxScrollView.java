/*
 * ScrollView that moves an optional image down by half the vertical scroll offset. It refuses
 * touches when its content cannot scroll in either direction.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ScrollView;

/** ScrollView whose header image moves at half the scroll speed. */
public class ParallaxScrollView extends ScrollView {
    /**
     * Null until setParallaxImage is called; while null, scrolling moves nothing extra.
     */
    private ImageView parallaxImage;

    public ParallaxScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setParallaxImage(ImageView image) {
        parallaxImage = image;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (parallaxImage != null) {
            // For example, scrolling to t = 200 px places the image 100 px down, so it trails the
            // content at half speed.
            parallaxImage.setTranslationY(t / 2f);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With nothing to scroll (ShowDetailsActivity's cropped header) a drag goes on to the activity.
        return (canScrollVertically(1) || canScrollVertically(-1)) && super.onTouchEvent(ev);
    }
}
