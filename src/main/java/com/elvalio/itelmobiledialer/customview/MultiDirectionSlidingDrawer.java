/*
 * SlidingDrawer subclass with just the attribute-set constructor, so layouts can inflate it; all
 * drawer behaviour is inherited unchanged.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

/** The call screen's dialpad drawer; SlidingDrawer does the work. */
public class MultiDirectionSlidingDrawer extends SlidingDrawer {

	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
