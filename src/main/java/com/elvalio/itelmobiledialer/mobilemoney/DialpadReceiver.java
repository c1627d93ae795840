/*
 * Ignores what the broadcast carries: it copies the current static ITelMobileDialerGUI.infoText
 * and SIPProvider.registered into the activity. Any broadcast this receiver is registered for
 * refreshes both from whatever those fields hold at that moment.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/** Brings the header's info line and registration icon up to date. */
final class DialpadReceiver extends BroadcastReceiver {

	final MoneyTransferActivity activity;

	DialpadReceiver(final MoneyTransferActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		activity.setInfoText(ITelMobileDialerGUI.infoText);
		activity.setRegistrationStatus(SIPProvider.registered);
	}
}
