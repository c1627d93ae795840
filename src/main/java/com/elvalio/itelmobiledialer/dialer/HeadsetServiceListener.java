/*
 * Receives the headset profile proxy and stores it on the activity. If any device is connected it
 * tells the engine to start Bluetooth audio; if none is, it unticks the toggle. Each outcome is
 * reported with a long toast.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.widget.Toast;

import com.elvalio.mobiledialer.apollo.max_tone.R;

/**
 * Checks for a connected headset once the headset profile answers: with one, the call's audio goes
 * to Bluetooth; without, the toggle unticks.
 */
final class HeadsetServiceListener implements BluetoothProfile.ServiceListener
{
	private final CallFrameGUIActivity activity;

	HeadsetServiceListener(CallFrameGUIActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(int profile, BluetoothProfile proxy)
	{
		// Kept on the activity for later use, and cleared to null when the service disconnects.
		activity.bluetoothHeadset = (BluetoothHeadset) proxy;
		// Only emptiness is checked, so any connected headset, not a particular one, turns
		// Bluetooth audio on.
		if (!proxy.getConnectedDevices().isEmpty())
		{
			Toast.makeText(activity, activity.getString(R.string.bluetooth_on), Toast.LENGTH_LONG).show();
			activity.sendCallAction("from_call", "start_bluetooth");
		}
		else
		{
			Toast.makeText(activity, activity.getString(R.string.no_headset), Toast.LENGTH_LONG).show();
			activity.bluetoothButton.setChecked(false);
		}
	}

	@Override
	public void onServiceDisconnected(int profile)
	{
		activity.bluetoothHeadset = null;
	}
}
