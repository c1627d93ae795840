/*
 * Adds nothing to SlidingDrawer and has only the (Context, AttributeSet) constructor, so it is
 * made by inflating a layout.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SlidingDrawer;

/**
 * The call screens' dialpad drawer: a sliding drawer with a handle and content, given in the
 * layout by android:handle and android:content.
 */
public class MultiDirectionSlidingDrawer extends SlidingDrawer
{
	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
