/*
 * Starts the system picker over phone-number rows from the form fragment, so the picked row comes
 * back to that fragment.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

/** Picks a contact's number for the notification number; the form's onActivityResult takes it. */
final class NotificationContactPickerClickListener implements View.OnClickListener {

	final MoneyTransferFragment fragment;

	NotificationContactPickerClickListener(final MoneyTransferFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(final View view) {
		// The result reaches the fragment's onActivityResult with this request code, and that
		// method must match the same value.
		fragment.startActivityForResult(new Intent(Intent.ACTION_PICK,
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI), 12323);
	}
}
