/* kalmadetail's pager, declared in the storydetail layouts. */
package com.cynezo.achibatain;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Adds nothing to ViewPager: both constructors pass straight through, and the two-argument one
 * serves layout inflation.
 */
public class ExtendedViewPager extends ViewPager {

	public ExtendedViewPager(Context context) {
		super(context);
	}

	public ExtendedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
