/*
 * Runnable that sets the background of the activity's registration_status image to the drawable id
 * given at construction. The view is looked up on each run, and because it touches a view it must
 * run on the UI thread.
 */
package com.elvalio.itelmobiledialer.ims;

import android.widget.ImageView;

import com.elvalio.mobiledialer.apollo.max_tone.R;

final class RegistrationStatusUpdater implements Runnable {
    final SendMessageActivity activity;
    final int backgroundResId;

    RegistrationStatusUpdater(SendMessageActivity activity, int backgroundResId) {
        this.activity = activity;
        this.backgroundResId = backgroundResId;
    }

    public final void run() {
        ((ImageView) this.activity.findViewById(R.id.registration_status)).setBackgroundResource(this.backgroundResId);
    }
}
