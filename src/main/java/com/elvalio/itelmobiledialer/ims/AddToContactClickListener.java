/*
 * Holds one member's number and, on a tap, passes it to the member dialog's fragment, reached
 * through the adapter, which adds it to a contact.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

/** A member who is not in the phonebook: adds the number to a contact. */
final class AddToContactClickListener implements View.OnClickListener
{
	final ImsGroupMembersFragment.MemberAdapter adapter;
	final String number;

	AddToContactClickListener(ImsGroupMembersFragment.MemberAdapter adapter, String number)
	{
		this.adapter = adapter;
		this.number = number;
	}

	@Override
	public void onClick(View view)
	{
		adapter.fragment.addToContact(number);
	}
}
