/*
 * Each bubble gets its own listener, built with that row's number, text and id. The press copies
 * them into SendMessageActivity's static selected fields, which the popup's listeners read later.
 * Returning true consumes the press, so no click follows it.
 */
package com.elvalio.itelmobiledialer.ims;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;

/**
 * A long press on a message bubble: remembers the message (its text, id and chat number) for the
 * popup's copy, delete and forward, and shows the popup over the bubble.
 */
final class MessageLongClickListener implements View.OnLongClickListener
{
	final SendMessageActivity.MessageAdapter adapter;
	final String number;
	final String message;
	final long id;

	MessageLongClickListener(SendMessageActivity.MessageAdapter adapter, String number, String message, long id)
	{
		this.adapter = adapter;
		this.number = number;
		this.message = message;
		this.id = id;
	}

	@Override
	public boolean onLongClick(View bubble)
	{
		SendMessageActivity activity = adapter.activity;
		SendMessageActivity.selectedMessage = message;
		SendMessageActivity.selectedMessageId = id;
		SendMessageActivity.selectedNumber = number;
		Rect bounds = SendMessageActivity.getViewBounds(bubble);
		// The popup's x is the bubble's centre plus popupOffsetX, and its y is the bubble's top
		// plus popupOffsetY minus popupGap; for example, a bubble from x 100 to 300 with top 500,
		// offsets -40 and -60 and a gap of 10, places the popup at (160, 430).
		activity.optionsPopup.showAtLocation(bubble, Gravity.NO_GRAVITY, bounds.centerX() + activity.popupOffsetX,
				bounds.top + activity.popupOffsetY - activity.popupGap);
		return true;
	}
}
