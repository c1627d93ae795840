/*
 * Handles the call screen's Bluetooth toggle by reading the activity's shared Bluetooth fields and
 * passing the choice on to setBluetoothEnabled.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.widget.CompoundButton;

/**
 * The Bluetooth toggle of the call screen. Without an adapter it unticks itself; with the adapter
 * off, the screen asks to turn it on and checks the headset when it comes back.
 */
final class BluetoothCheckedListener implements CompoundButton.OnCheckedChangeListener
{
	private final CallFrameGUIActivity activity;

	BluetoothCheckedListener(CallFrameGUIActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked)
	{
		if (activity.bluetoothAdapter == null)
		{
			if (isChecked)
			{
				// Unticking here fires this listener again with false, which ends at the return
				// below without further work.
				button.setChecked(false);
			}
			return;
		}
		if (isChecked && !activity.bluetoothAdapter.isEnabled())
		{
			// Set before setBluetoothEnabled runs, so the flag is already true when the screen
			// handles the turn-on request.
			activity.bluetoothRequested = true;
		}
		activity.setBluetoothEnabled(isChecked);
	}
}
