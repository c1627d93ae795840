/*
 * Keeps a page's selectedIds in step with the row checkboxes on all three call log pages. A
 * constructor picks that page's id list, its select-all box and a RowId that recognises the page's
 * own ViewHolder type. onCheckedChanged finds the row id by walking up from the checkbox to the
 * first ancestor tagged with such a holder, then adds that id to the selection or removes it.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.view.View;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;

/**
 * A row's tick box in selection mode: adds the row's call id to the page's selection or takes it
 * out, and unticks select-all when a row is unticked.
 */
final class SelectionCheckedChangeListener implements CompoundButton.OnCheckedChangeListener
{
	/** Reads the call id from a row's ViewHolder tag, or null when the tag is not one. */
	private interface RowId
	{
		Long of(Object tag);
	}

	private final ArrayList<Long> selectedIds;
	private final CheckBox selectAllCheckBox;
	private final RowId rowId;

	SelectionCheckedChangeListener(AccessNumberCallLogFragment.CallLogAdapter adapter)
	{
		this(adapter.fragment.selectedIds, adapter.fragment.selectAllCheckBox, new RowId()
		{
			public Long of(Object tag)
			{
				return tag instanceof AccessNumberCallLogFragment.ViewHolder ? ((AccessNumberCallLogFragment.ViewHolder) tag).callLogId : null;
			}
		});
	}

	SelectionCheckedChangeListener(AllCallLogFragment.CallLogAdapter adapter)
	{
		this(adapter.getFragment().selectedIds, adapter.getFragment().selectAllCheckBox, new RowId()
		{
			public Long of(Object tag)
			{
				return tag instanceof AllCallLogFragment.ViewHolder ? ((AllCallLogFragment.ViewHolder) tag).callId : null;
			}
		});
	}

	SelectionCheckedChangeListener(VoipCallLogFragment.CallLogAdapter adapter)
	{
		this(adapter.fragment.selectedIds, adapter.fragment.selectAllCheckBox, new RowId()
		{
			public Long of(Object tag)
			{
				return tag instanceof VoipCallLogFragment.ViewHolder ? ((VoipCallLogFragment.ViewHolder) tag).id : null;
			}
		});
	}

	private SelectionCheckedChangeListener(ArrayList<Long> selectedIds, CheckBox selectAllCheckBox, RowId rowId)
	{
		this.selectedIds = selectedIds;
		this.selectAllCheckBox = selectAllCheckBox;
		this.rowId = rowId;
	}

	@Override
	public void onCheckedChanged(CompoundButton box, boolean isChecked)
	{
		// Hidden boxes are ignored, so the unchecking done while binding rows outside selection
		// mode does not touch the selection or the select-all box.
		if (box.getVisibility() != View.VISIBLE)
		{
			return;
		}
		Long id = null;
		// The walk stops at the first ancestor whose tag gives an id, or when the next parent is
		// no longer a View.
		for (ViewParent p = box.getParent(); id == null && p instanceof View; p = p.getParent())
		{
			id = rowId.of(((View) p).getTag());
		}
		if (id == null)
		{
			return;
		}
		if (isChecked)
		{
			// Ticking an already selected row does not add a duplicate id.
			if (!selectedIds.contains(id))
			{
				selectedIds.add(id);
			}
		}
		else
		{
			selectedIds.remove(id);
			// Once any row is unticked, not every row is selected, so select-all is unticked as
			// well.
			selectAllCheckBox.setChecked(false);
		}
	}
}
