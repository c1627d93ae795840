/*
 * Handles a tap on a call log row for any of the three pages. Each package constructor takes that
 * page's adapter, number and holder. It keeps the row's checkbox and wraps the page's own way of
 * opening a number in a Runnable, so onClick is the same for every page.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.view.View;
import android.widget.CheckBox;

/**
 * A tap on a call log row: in selection mode it ticks or unticks the row, otherwise the row's
 * number goes to the dialer through the page's own hand-off.
 */
final class CallLogItemClickListener implements View.OnClickListener
{
	private final CheckBox selectCheckBox;
	private final Runnable handOff;

	CallLogItemClickListener(final AccessNumberCallLogFragment.CallLogAdapter adapter, final String number,
			AccessNumberCallLogFragment.ViewHolder holder)
	{
		this(holder.selectCheckBox, new Runnable()
		{
			public void run()
			{
				AccessNumberCallLogFragment.openNumber(adapter.fragment, number);
			}
		});
	}

	CallLogItemClickListener(final AllCallLogFragment.CallLogAdapter adapter, final String number,
			AllCallLogFragment.ViewHolder holder)
	{
		this(holder.selectCheckBox, new Runnable()
		{
			public void run()
			{
				adapter.getFragment().passNumberToRootActivity(number);
			}
		});
	}

	CallLogItemClickListener(final VoipCallLogFragment.CallLogAdapter adapter, final String number,
			VoipCallLogFragment.ViewHolder holder)
	{
		this(holder.selectCheckBox, new Runnable()
		{
			public void run()
			{
				adapter.fragment.openNumber(number);
			}
		});
	}

	private CallLogItemClickListener(CheckBox selectCheckBox, Runnable handOff)
	{
		this.selectCheckBox = selectCheckBox;
		this.handOff = handOff;
	}

	@Override
	public void onClick(View v)
	{
		// A visible row checkbox means selection mode is on. Toggling it fires whatever
		// checked-change listener the page has set on that box.
		if (selectCheckBox.getVisibility() == View.VISIBLE)
		{
			selectCheckBox.toggle();
		}
		else
		{
			handOff.run();
		}
	}
}
