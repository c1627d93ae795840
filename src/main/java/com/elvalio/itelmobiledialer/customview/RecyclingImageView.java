/*
 * A plain ImageView with only a Context constructor, so it is created in code.
 */
package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.widget.ImageView;

/** The image view of the chat's picture and video bubbles. */
public class RecyclingImageView extends ImageView
{
	public RecyclingImageView(Context context)
	{
		super(context);
	}
}
