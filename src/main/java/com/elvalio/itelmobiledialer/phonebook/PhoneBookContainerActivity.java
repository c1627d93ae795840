/*
 * Hosts the phone book inside a parent RootActivity and routes contact selections to a details
 * view. onCreate adds a PhoneBookPagerFragment to fragment_container on first launch. showDetails
 * either refreshes a details fragment already in the layout or swaps one into the container on the
 * back stack. The back key, and hideOptionsOrDetails, first close the number options panel, then
 * pop the details view. onBackPressed alone hands the key to the parent RootActivity when no
 * details view is open.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.mobiledialer.apollo.max_tone.R;

public class PhoneBookContainerActivity extends FragmentActivity implements
		ContactSelectedListener {

	/**
	 * Assigned only when the pager fragment is first created here, so it stays null after a
	 * restore.
	 */
	private PhoneBookPagerFragment phoneBookFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_book_container);

		// Only a layout that contains fragment_container gets the pager fragment added at runtime;
		// otherwise the title view is hidden instead.
		if (findViewById(R.id.fragment_container) != null) {

			// On recreation the fragment manager restores the fragment added earlier, so adding
			// again would stack a second copy.
			if (savedInstanceState != null) {
				return;
			}

			phoneBookFragment = new PhoneBookPagerFragment();

			// The launching intent's extras become the fragment's arguments.
			phoneBookFragment.setArguments(getIntent().getExtras());

			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, phoneBookFragment).commit();
		} else {
			findViewById(R.id.title).setVisibility(View.GONE);
		}

	}

	@Override
	public final void showDetails(final Bundle details) {
		// This is non-null only when the current layout embeds the details fragment itself; it is
		// then updated in place and nothing is pushed on the back stack.
		final ShowDetailsFragment detailsFragment = (ShowDetailsFragment) getSupportFragmentManager()
				.findFragmentById(R.id.showdetails_fragment);

		if (detailsFragment != null) {
			detailsFragment.updateDetails(details);
		} else {
			ShowDetailsFragment newFragment = new ShowDetailsFragment();

			newFragment.setArguments(details);

			// onBackPressed and hideOptionsOrDetails look for the tag passed to replace below, so
			// it must stay in step with them.
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

			// Show the details fragment in fragment_container and add the
			// transaction to the back stack so the user can navigate back
			transaction.replace(R.id.fragment_container, newFragment,
					"showDetailsFragment");
			transaction.addToBackStack(null);

			transaction.commit();
		}
	}

	@Override
	public void onBackPressed() {
		// A details view counts as open if it is embedded or was swapped in by tag. If it is, back
		// closes a visible options panel, otherwise pops the stack. If no details view is open, or
		// the options layout is absent, the key goes to the parent RootActivity.
		if (getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null
				|| getSupportFragmentManager().findFragmentByTag("showDetailsFragment") != null) {
			View optionsLayout = findViewById(R.id.show_options_layout);
			ListView numberList = (ListView) findViewById(R.id.phoneno);

			if (optionsLayout != null) {
				if (optionsLayout.getVisibility() == View.VISIBLE) {
					optionsLayout.setVisibility(View.GONE);
					numberList.setClickable(true);
				} else {

					super.onBackPressed();
				}
				return;
			}
		}
		((RootActivity) getParent()).handleBackKey();

	}

	/**
	 * Runs the same close-options-or-pop logic as onBackPressed but does nothing when no details
	 * view is open, without involving the parent.
	 */
	public final void hideOptionsOrDetails() {
		if (getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null
				|| getSupportFragmentManager().findFragmentByTag("showDetailsFragment") != null) {
			View optionsLayout = findViewById(R.id.show_options_layout);
			ListView numberList = (ListView) findViewById(R.id.phoneno);

			if (optionsLayout == null) {
				return;
			}
			if (optionsLayout.getVisibility() == View.VISIBLE) {
				optionsLayout.setVisibility(View.GONE);
				numberList.setClickable(true);
			} else {
				super.onBackPressed();
			}
		}
	}

}
