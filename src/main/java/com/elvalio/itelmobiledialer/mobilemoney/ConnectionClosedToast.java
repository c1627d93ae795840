package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.apollo.max_tone.R;

/**
 * Runs the closed-connection toast as a Runnable so the submit task can post it from its
 * background work.
 */
final class ConnectionClosedToast implements Runnable {
    final MoneyTransferFragment.SubmitTask owner;

    ConnectionClosedToast(MoneyTransferFragment.SubmitTask task) {
        this.owner = task;
    }

    public final void run() {
        Toast.makeText(owner.fragment.getActivity(),
                R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
    }

}
