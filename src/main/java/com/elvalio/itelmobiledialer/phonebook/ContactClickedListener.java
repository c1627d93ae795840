/*
 * PhoneBookPagerFragment implements this to clear the row left checked in the other list.
 */
package com.elvalio.itelmobiledialer.phonebook;

/**
 * Told which list a contact was clicked in: 1 all contacts, 2 favourites.
 */
interface ContactClickedListener
{
	void onTabSelected(int id);
}
