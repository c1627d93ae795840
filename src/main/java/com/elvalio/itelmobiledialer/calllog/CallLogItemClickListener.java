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

	CallLogItemClickListener(final CallLogFragment.CallLogAdapter adapter, final String number,
			CallLogFragment.ViewHolder holder)
	{
		this(holder.selectCheckBox, new Runnable()
		{
			public void run()
			{
				CallLogFragment.openNumber(adapter.fragment, number);
			}
		});
	}

	CallLogItemClickListener(final CallLogFragment2.CallLogAdapter adapter, final String number,
			CallLogFragment2.ViewHolder holder)
	{
		this(holder.selectCheckBox, new Runnable()
		{
			public void run()
			{
				adapter.getFragment().passNumberToRootActivity(number);
			}
		});
	}

	CallLogItemClickListener(final CallLogFragment3.CallLogAdapter adapter, final String number,
			CallLogFragment3.ViewHolder holder)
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
