/*
 * When run, sets the fragment's scroll text to the captured letter; it touches a view, so it must
 * run on the main thread.
 */
package com.elvalio.itelmobiledialer.phonebook;

/**
 * Shows the side index's touched letter large over the list.
 */
final class ScrollTextUpdater implements Runnable
{
	final PhoneBookFragment fragment;
	final String letter;

	ScrollTextUpdater(PhoneBookFragment fragment, String letter)
	{
		this.fragment = fragment;
		this.letter = letter;
	}

	@Override
	public void run()
	{
		fragment.scrollText.setText(letter);
	}
}
