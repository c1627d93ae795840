/*
 * ContactRowClickListener.showDetails builds this bundle and calls the method once per click.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;

/**
 * The activity that shows a contact's details: the bundle holds its "name" and its "_id" (long).
 */
interface ContactSelectedListener
{
	void showDetails(Bundle details);
}
