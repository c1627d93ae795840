/*
 * Builds a three-page pager from a fixed array of fragment instances, with a tab strip that
 * TabPageChangeListener keeps in step with the page. The history fragment is also held in its own
 * field, so the delete button, the tab callbacks and the dragging handler can drive its selection
 * mode.
 */
package com.elvalio.itelmobiledialer.ims;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.phonebook.ImsFriendsFragment;
import com.elvalio.mobiledialer.apollo.max_tone.R;

/**
 * The chat tab: three pages, the chat history, the friends (app users with their presence) and
 * the user's own status, with a tab strip and the history's delete button.
 */
public class IMSFragmentActivity extends FragmentActivity implements View.OnClickListener
{
	/** What the pager does when its scrolling comes to rest or starts. */
	interface ScrollStateHandler
	{
		void onScrollStateChanged();
	}

	TextView leftTab, middleTab, rightTab;
	ViewPager viewPager;
	/**
	 * The same instance is page 0 of pages, which getItem returns.
	 */
	final ImsHistoryFragment historyFragment = new ImsHistoryFragment();
	final Fragment[] pages = { historyFragment, new ImsFriendsFragment(), new ImsStatusFragment() };

	final ScrollStateHandler idleHandler = new ScrollStateHandler()
	{
		// Does nothing, so coming to rest leaves the history as it is.
		public void onScrollStateChanged()
		{
		}
	};

	/** A swipe leaves the history's selection mode. */
	final ScrollStateHandler draggingHandler = new ScrollStateHandler()
	{
		public void onScrollStateChanged()
		{
			historyFragment.exitSelectionMode();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ims_fragment_activity);
		leftTab = (TextView) findViewById(R.id.ims_history_tab);
		middleTab = (TextView) findViewById(R.id.ims_friends_tab);
		rightTab = (TextView) findViewById(R.id.ims_status_tab);
		findViewById(R.id.delete_ims_log).setOnClickListener(this);
		viewPager = (ViewPager) findViewById(R.id.ims_view_pager);
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager())
		{
			@Override
			public Fragment getItem(int position)
			{
				return pages[position];
			}

			@Override
			public int getCount()
			{
				return pages.length;
			}
		});
		TabPageChangeListener tabs = new TabPageChangeListener(this);
		viewPager.addOnPageChangeListener(tabs);
		// Called by hand so the first page's tab is marked at start, before any page change is
		// reported.
		tabs.onPageSelected(0);
	}

	@Override
	public void onClick(View view)
	{
		if (view.getId() == R.id.delete_ims_log)
		{
			historyFragment.toggleSelectionMode();
		}
		else
		{
			// Any other tapped view is taken as a tab: left is page 0, middle is 1, and anything
			// else is 2.
			viewPager.setCurrentItem(view == leftTab ? 0 : view == middleTab ? 1 : 2);
		}
	}

	/** Back goes to the host, as on the other tabs. */
	@Override
	public void onBackPressed()
	{
		((RootActivity) getParent()).handleBackKey();
	}

	/**
	 * The history and friends pages both show the delete button.
	 */
	static void onLeftOrMiddleTabSelected(IMSFragmentActivity activity)
	{
		activity.findViewById(R.id.delete_ims_log).setVisibility(View.VISIBLE);
	}

	static void onRightTabSelected(IMSFragmentActivity activity)
	{
		activity.findViewById(R.id.delete_ims_log).setVisibility(View.GONE);
		// Leaving for the status page also ends the history's selection, since the delete button
		// is hidden there.
		activity.historyFragment.exitSelectionMode();
	}

	/** The history's rows were deleted: it loads again. */
	void onMessagesDeleted()
	{
		// Restarting loader 0 with the fragment as callbacks runs a fresh query instead of keeping
		// the old cursor.
		historyFragment.getLoaderManager().restartLoader(0, null, historyFragment);
	}
}
