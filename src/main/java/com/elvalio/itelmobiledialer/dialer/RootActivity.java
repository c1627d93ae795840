/*
 * Hosts the app's tabs, each an activity started from an intent, and starts the engine before
 * building them. It also passes data between tabs: onNumberSelected stores a number and switches
 * to the dialer, whose onResume takes it through takeSelectedNumber. Switching to the dialer tab
 * sends a local broadcast, and handleBackKey gives the child tabs one shared back behaviour.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TabHost;

import com.elvalio.itelmobiledialer.calllog.CallLogActivity;
import com.elvalio.itelmobiledialer.ims.IMSFragmentActivity;
import com.elvalio.itelmobiledialer.phonebook.PhoneBookContainerActivity;
import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.apollo.max_tone.R;

/**
 * The launcher: one tab per part of the app, the dialer first. It starts the engine.
 */
public class RootActivity extends TabActivity implements TabHost.OnTabChangeListener
{
	static final String DIALER_TAB = "dialer";

	/** A number handed to the dialer tab, taken when that tab shows. */
	private String selectedNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.root);
		SIPProvider.getInstance().start(this);

		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec(DIALER_TAB).setIndicator(getString(R.string.tab_dialer))
				.setContent(new Intent(this, ITelMobileDialerGUI.class)));
		tabHost.addTab(tabHost.newTabSpec("calllog").setIndicator(getString(R.string.tab_calllog))
				.setContent(new Intent(this, CallLogActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("contacts").setIndicator(getString(R.string.tab_contacts))
				.setContent(new Intent(this, PhoneBookContainerActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("chat").setIndicator(getString(R.string.tab_chat))
				.setContent(new Intent(this, IMSFragmentActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("money").setIndicator(getString(R.string.tab_money))
				.setContent(new Intent(this, MoneyTransferActivity.class)));
		// Set after all tabs are added, so adding the first tab does not send the dialpad
		// broadcast.
		tabHost.setOnTabChangedListener(this);
	}

	@Override
	public void onTabChanged(String tabId)
	{
		if (DIALER_TAB.equals(tabId))
		{
			// The intent carries no extras; whatever listens for this action learns only that the
			// dialer tab was chosen.
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.elvalio.dialer.dialpad_intent_filter"));
		}
	}

	/** Shows the dialer tab with this number filled in. */
	public void onNumberSelected(String number)
	{
		// Stored before switching, so it is waiting when the dialer tab resumes.
		selectedNumber = number;
		getTabHost().setCurrentTabByTag(DIALER_TAB);
	}

	/** The number handed on by onNumberSelected, once. */
	String takeSelectedNumber()
	{
		String number = selectedNumber;
		// Cleared on read so one selection fills the dialer only once; null means nothing is
		// waiting.
		selectedNumber = null;
		return number;
	}

	/** Back from another tab goes to the dialer; back on the dialer leaves the app. */
	public void handleBackKey()
	{
		if (DIALER_TAB.equals(getTabHost().getCurrentTabTag()))
		{
			// Sends the whole task to the back instead of finishing this activity, so the tabs
			// stay as they were.
			moveTaskToBack(true);
		}
		else
		{
			getTabHost().setCurrentTabByTag(DIALER_TAB);
		}
	}
}
