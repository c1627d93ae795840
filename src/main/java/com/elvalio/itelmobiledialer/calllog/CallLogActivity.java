/*
 * Hosts the call-log pages in a ViewPager: the all-calls page always, and the VoIP and
 * access-number pages only when SIPProvider reports both VOIP and CALLTHROUGH. With one page a
 * plain title is shown and the tab bar hidden; with more, the tabs show and the first one is
 * marked selected. The delete button toggles selection mode in the fragment of the current page,
 * and the back key is handed to the parent RootActivity.
 */
package com.elvalio.itelmobiledialer.calllog;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ResumeHandler;
import com.elvalio.mobiledialer.apollo.max_tone.R;

import java.util.ArrayList;

public class CallLogActivity extends FragmentActivity implements View.OnClickListener
{

	private Button				deleteCallLogButton;

	private ViewPager				viewPager;
	private FragmentPagerAdapter	pagerAdapter;
	TextView						allTab, voipCallTab, accessNumberTab;

	VoipCallLogFragment voipFragment = null;
	AccessNumberCallLogFragment accessNumberFragment = null;
	AllCallLogFragment allFragment = null;
	/**
	 * Page order follows the add order, so indexes 0, 1 and 2 are all, VoIP and access number when
	 * all three exist.
	 */
	ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.calllog_activity_layout);

		allTab = (TextView) findViewById(R.id.all_tab);
		voipCallTab = (TextView) findViewById(R.id.voip_call_tab);
		accessNumberTab = (TextView) findViewById(R.id.access_number_tab);
		
		deleteCallLogButton = (Button) findViewById(R.id.delete_call_log);
		deleteCallLogButton.setOnClickListener(this);
		
		viewPager = (ViewPager) findViewById(R.id.viewPager);

		allFragment = new AllCallLogFragment();
		fragmentList.add(allFragment);
		if(SIPProvider.getFeatures().VOIP && SIPProvider.getFeatures().CALLTHROUGH)
		{
			voipFragment = new VoipCallLogFragment();
			fragmentList.add(voipFragment);
		}
		if(SIPProvider.getFeatures().VOIP && SIPProvider.getFeatures().CALLTHROUGH)
		{
			accessNumberFragment = new AccessNumberCallLogFragment();
			fragmentList.add(accessNumberFragment);
		}

		pagerAdapter = new CallLogPagerAdapter(getSupportFragmentManager(), fragmentList);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);
		
		// A single page means only the all page exists, so the plain title replaces the tabs.
		if (fragmentList.size()==1)
		{
			findViewById(R.id.call_history).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.calllog_tabs).setVisibility(View.VISIBLE);
			allTab.setBackgroundResource(R.drawable.viewpager_tab_background_left_selected);
			allTab.setTextColor(getResources().getColor(R.color.white));
		}
		
		if(SIPProvider.getFeatures().VOIP && SIPProvider.getFeatures().CALLTHROUGH)
		{
			viewPager.addOnPageChangeListener(new TabPageChangeListener(this));
		}
		else
		{
			findViewById(R.id.calllog_tabs).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume()
	{
		// The resume handler runs before the superclass resume.
		ResumeHandler.getInstance(this).handleResume();
		super.onResume();
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.all_tab:
				viewPager.setCurrentItem(0);
				break;
			case R.id.voip_call_tab:
				viewPager.setCurrentItem(1);
				break;
			case R.id.access_number_tab:
				viewPager.setCurrentItem(2);
				break;
			case R.id.delete_call_log:
			{
				int selected = viewPager.getCurrentItem();
				// Page 0 goes to allFragment when it is set, else to voipFragment; page 1 goes to
				// voipFragment; any other page goes to accessNumberFragment.
				if(selected == 0)
				{
					if(allFragment != null)
					{
						allFragment.toggleSelectionMode();
					}
					else
					{
						voipFragment.toggleSelectionMode();
					}
				}
				else if(selected == 1)
				{
					voipFragment.toggleSelectionMode();
				}
				else
				{
					accessNumberFragment.toggleSelectionMode();
				}
				break;
			}
			default:
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				((RootActivity)getParent()).handleBackKey();
				return true;
		}
		return false;
	}

}
