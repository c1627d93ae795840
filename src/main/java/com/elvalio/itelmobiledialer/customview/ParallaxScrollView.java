/*
 * Gives one chosen view a parallax effect by shifting it on every scroll change.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * A ScrollView that moves one view (the contact's photo) at half the scroll speed.
 */
public class ParallaxScrollView extends ScrollView
{
	private View parallaxView;

	public ParallaxScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setParallaxView(View view)
	{
		parallaxView = view;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);
		if (parallaxView != null)
		{
			// Scrolling 200 px moves the content up 200 but shifts the view down 100, so on screen
			// the view moves only 100.
			parallaxView.setTranslationY(t / 2f);
		}
	}
}
