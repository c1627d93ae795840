/*
 * Shows one contact in a fragment: name, photo, favourite star and a list of its phone numbers,
 * with each row's SMS, chat and video buttons shown according to SIP registration, app-user status
 * and server features. The contact comes from the fragment arguments, or else from the bundle
 * saved under "dataKey". updateDetails can later swap in another contact using the same views
 * built in onCreateView. Clicking a row stores its digits-only number in phoneNumber and toggles a
 * shared options panel whose call, SMS and chat buttons send that number. Each call, SMS, chat or
 * video action goes out as a local broadcast with a single extra, and a broadcast on the dialpad
 * filter hides the panel.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.data.ContactManager;
import com.elvalio.itelmobiledialer.model.ContactNumber;
import com.elvalio.itelmobiledialer.customview.ParallaxScrollView;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.ForegroundTracker;
import com.elvalio.itelmobiledialer.video.VideoCapability;
import com.elvalio.mobiledialer.apollo.max_tone.R;

import java.util.ArrayList;

public class ShowDetailsFragment extends Fragment implements View.OnClickListener {
	/**
	 * Static, so it is shared by every instance; onCreateView sets it true when neither arguments
	 * nor saved state carry a contact.
	 */
	public static boolean noDetails;
	/**
	 * Set by updateDetails and not reset anywhere in this class.
	 */
	public static boolean dataUpdated;
	private ListView numbersList;
	private ImageView contactImage;
	private View rootView;
	private TextView displayName;

	private ImageButton favButton = null;
	private ImageButton editButton = null;
	private String name = null;
	private Bundle detailsBundle;

	/**
	 * Stays null until a details bundle is read, and becomes -1 when the bundle has no _ID entry.
	 */
	Long contactId = null;
	private Handler handler;
	/**
	 * Holds the number of the last clicked row for the options panel; it is empty until a row is
	 * clicked.
	 */
	String phoneNumber = "";
	private LinearLayout optionsLayout = null;
	private ImageButton callButton = null;

	private ImageButton smsButton = null;
	private ImageButton imsButton = null;
	ParallaxScrollView scrollView;
	private Bitmap contactBitmap = null;

	@Override
	public void onClick(View v) {
		// Keeps only digits, so "+1 (555) 010-2030" becomes "15550102030" before it is sent.
		phoneNumber = phoneNumber.replaceAll("\\D", "");
		switch (v.getId()) {
			case R.id.call_button: {
				sendDialerIntent("startcall", phoneNumber);
				Log.d("Call", phoneNumber);
				break;
			}
			case R.id.sms_button: {
				sendDialerIntent("startsms", phoneNumber);
				Log.d("Call", phoneNumber);
				break;
			}
			case R.id.ims_button: {
				sendDialerIntent("startims", phoneNumber);
				Log.d("Call", phoneNumber);
				break;
			}
		}
		// The panel closes after any click routed here, including ids that match no case.
		optionsLayout.setVisibility(View.GONE);
	}

	/**
	 * key names the operation ("startcall", "startsms", "startims" or "startvideo") and number
	 * is the digits-only number sent under that key.
	 */
	private void sendDialerIntent(String key, String number) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra(key, number);
		// LocalBroadcastManager delivers only to receivers registered in this app process.
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
	}

	public void onCall(View v) {
	}

	public void onSMS(View v) {
	}

	public void onChat(View v) {
	}

	/**
	 * Any broadcast on the dialpad filter closes the options panel. It is registered in
	 * onCreateView and unregistered in onDestroy().
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		// hide the options panel on the UI thread
		public void onReceive(Context context, Intent intent) {
			// The receiver may run off the UI thread, so the view change is posted to the
			// main-looper handler created in onCreateView.
			handler.post(new Runnable() {
				public void run() {
					if (optionsLayout.getVisibility() == View.VISIBLE) {
						optionsLayout.setVisibility(View.GONE);
					}
				}

			});
		}
	};

	@Override
	public final void onStart() {
		super.onStart();
	}

	@Override
	@SuppressLint("NewApi")
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.phonebook_show_details,
				container, false); // inflate this layout
		Bundle bundle = null;
		// Arguments win over saved state, so a fragment recreated with arguments ignores its saved
		// "dataKey" bundle.
		if (getArguments() != null)  // arguments take precedence
			bundle = getArguments();
		else if (savedInstanceState != null)  //recreated from instance state
			bundle = savedInstanceState.getBundle("dataKey");

		// With no bundle, the views are still built and wired but left empty until updateDetails
		// supplies a contact.
		noDetails = bundle == null; //details bundle is null so no details to show
		if (!noDetails) {
			detailsBundle = bundle;
			name = detailsBundle.getString("name");
			// A missing _ID yields -1 rather than an exception.
			contactId = detailsBundle.getLong(
					ContactsContract.Contacts._ID, -1);
		}

		// The receiver uses this handler, so it must exist before the receiver is registered
		// below.
		handler = new Handler(getActivity()
				.getMainLooper());
		optionsLayout = (LinearLayout) rootView
				.findViewById(R.id.show_options_layout);
		callButton = (ImageButton) optionsLayout
				.findViewById(R.id.call_button);
		callButton.setOnClickListener(this);
		smsButton = (ImageButton) optionsLayout
				.findViewById(R.id.sms_button);
		smsButton.setOnClickListener(this);
		imsButton = (ImageButton) optionsLayout
				.findViewById(R.id.ims_button);
		imsButton.setOnClickListener(this);
		// The panel starts hidden and opens only when a number row is clicked.
		optionsLayout.setVisibility(View.GONE);

		// Registration comes after handler and optionsLayout are assigned because the receiver
		// uses both; onDestroy undoes it.
		LocalBroadcastManager.getInstance(getActivity())
				.registerReceiver(receiver,
						new IntentFilter(
								"com.elvalio.dialer.dialpad_intent_filter"));
		displayName = (TextView) rootView
				.findViewById(R.id.display_name);
		numbersList = (ListView) rootView
				.findViewById(R.id.phoneno);

		favButton = (ImageButton) rootView.findViewById(R.id.fav);
		editButton = (ImageButton) rootView.findViewById(R.id.edit);

		favButton.setOnClickListener(new View.OnClickListener() { // toggle the contact's favourite state
			public void onClick(View v) {
				try {
					// On failure the error is only logged, and the star below is refreshed from
					// the stored state either way.
					ContactUtils.toggleFavourite(getActivity(), "" + contactId,
							0);
				} catch (Exception ex) {
					Log.e("ShowDetails",
							String.format(
									"Could not set contact as favourite. cause (%s)",
									ex.getMessage()));
				}
				// Rereading the state makes the star match what was actually stored, not what the
				// click intended.
				loadFavouriteState();
			}
		});

		editButton.setOnClickListener(new View.OnClickListener() { // open the contact in the system contacts app
			public void onClick(View v) {
				// An empty details pane (two panes, no contact chosen yet) has no contact to edit.
				if (contactId == null) {
					return;
				}
				// The edit screen gets the contact's URI plus the name again as a display-name
				// data row.
				Intent intent = new Intent(Intent.ACTION_EDIT);
				Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
				intent.setData(contactUri);
				intent.putExtra(ContactsContract.Intents.Insert.NAME, name);

				ArrayList<ContentValues> contactData = new ArrayList<>();
				ContentValues nameRow = new ContentValues();
				nameRow.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
				nameRow.put(ContactsContract.CommonDataKinds.StructuredName.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
				contactData.add(nameRow);
				intent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, contactData);

				getActivity().startActivity(intent);
			}
		});

		contactImage = (ImageView) rootView
				.findViewById(R.id.contact_image);
		// Photo and number list are loaded only when a contact was supplied.
		if (!noDetails) {
			scrollView = (ParallaxScrollView) rootView.findViewById(R.id.scrollView);
			loadContactImage(); // load contact image from android db
		}

		if (!noDetails) {
			loadFavouriteState();
			ArrayList<ContactNumber> numbers = ContactUtils.getContactNumbers(getActivity(), "" + contactId);
			displayName.setText(name);
			numbersList.setAdapter(new NumberAdapter(getActivity(), numbers));
		}
		return rootView;
	}
	/**
	 * Any lookup error leaves isFavourite false, so the star shows as off.
	 */
	final void loadFavouriteState() { // show whether the contact is a favourite
		boolean isFavourite = false;
		try {
			isFavourite = ContactUtils.isFavourite(getActivity(), "" + contactId);
		} catch (Exception ex) {
			Log.e("ShowDetailsActivity", String.format("Could not load favourite data. cause (%s)", ex.getMessage()));
		}

		if (isFavourite) {
			favButton.setBackgroundResource(android.R.drawable.btn_star_big_on);
		} else {
			favButton.setBackgroundResource(android.R.drawable.btn_star_big_off);
		}
	}

	@Override
	public final void onDestroy() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public final void onResume() {
		super.onResume();
		ForegroundTracker.activityResumed();
	}

	/**
	 * Caches a row's child views in the row's tag so recycled rows skip findViewById.
	 */
	static final class ViewHolder {
		TextView numberText;
		TextView typeText;
		ImageView callFreeIcon;
		String number;
		int numberType;
		ImageButton smsButton;
		ImageButton imsButton;
		ImageButton videoCallButton;
		View dividerOne;
		View dividerTwo;
		View dividerThree;
	}

	final class NumberAdapter extends ArrayAdapter<ContactNumber> {
		public NumberAdapter(Context context, ArrayList<ContactNumber> numbers) {
			super(context, R.layout.phonebook_number_row, numbers);
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// A new row is inflated only when ListView offers no recycled view to reuse.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				convertView = inflater.inflate(R.layout.phonebook_number_row, parent, false);
				holder = new ViewHolder();

				holder.numberText = (TextView) convertView.findViewById(R.id.number);
				holder.typeText = (TextView) convertView.findViewById(R.id.type);
				holder.callFreeIcon = (ImageView) convertView.findViewById(R.id.callfree);
				holder.smsButton = (ImageButton) convertView.findViewById(R.id.sms_button);
				holder.imsButton = (ImageButton) convertView.findViewById(R.id.ims_button);
				holder.videoCallButton = (ImageButton) convertView.findViewById(R.id.video_call_button);
				holder.dividerOne = convertView.findViewById(R.id.divider_one);
				holder.dividerTwo = convertView.findViewById(R.id.divider_two);
				holder.dividerThree = convertView.findViewById(R.id.divider_three);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The raw number is displayed as stored, while lookups and actions below use its
			// digits-only form.
			holder.number = getItem(position).number;
			holder.numberText.setText(getItem(position).number);
			holder.typeText.setText(getItem(position).typeLabel);
			holder.numberType = getItem(position).type;

			// Chat (and possibly video) is offered only while SIP is registered and the
			// digits-only number belongs to an app user.
			if (SIPProvider.registered
					&& ContactManager.getInstance(getActivity())
					.isAppUser(holder.number.replaceAll("\\D", ""))) { // registered and the number is an app user
				holder.callFreeIcon.setImageResource(R.drawable.ic_phonebook_inaani);
				holder.imsButton.setVisibility(View.VISIBLE);
				holder.dividerTwo.setVisibility(View.VISIBLE);

				// Video needs both device support and the server's VIDEO feature flag.
				if (VideoCapability.isSupported() && SIPProvider.getFeatures().VIDEO) {
					holder.videoCallButton.setVisibility(View.VISIBLE);
					holder.dividerThree.setVisibility(View.VISIBLE);
				} else {
					holder.videoCallButton.setVisibility(View.GONE);
					holder.dividerThree.setVisibility(View.GONE);
				}
			} else {
				holder.callFreeIcon.setImageResource(R.drawable.ic_phonebook_transparent);
				// A recycled row may still show an app user's chat and video buttons.
				holder.imsButton.setVisibility(View.GONE);
				holder.dividerTwo.setVisibility(View.GONE);
				holder.videoCallButton.setVisibility(View.GONE);
				holder.dividerThree.setVisibility(View.GONE);
			}

			// The SMS button depends only on registration and the server's SMS feature, not on the
			// number being an app user.
			if (SIPProvider.registered && SIPProvider.getFeatures().SMS) {
				holder.smsButton.setVisibility(View.VISIBLE);
				holder.dividerOne.setVisibility(View.VISIBLE);
			}

			// Each row's buttons act on that row's number; a row click hands it to the options panel.
			final String rowNumber = holder.number.replaceAll("\\D", "");

			// Listeners are reassigned on every bind so a recycled row acts on its new number.
			holder.imsButton.setOnClickListener(new View.OnClickListener() { //Initiate a ims
				public void onClick(View v) {
					sendDialerIntent("startims", rowNumber);
					Log.d("Call", rowNumber);
				}
			});
			holder.videoCallButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendDialerIntent("startvideo", rowNumber);
					Log.d("Call", rowNumber);
				}
			});
			holder.smsButton.setOnClickListener(new View.OnClickListener() { //Initiate a sms
				public void onClick(View v) {
					sendDialerIntent("startsms", rowNumber);
					Log.d("Call", rowNumber);
				}
			});

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// toggle the call/sms/ims options panel for this row's number
					phoneNumber = rowNumber;
					optionsLayout.setVisibility(
							optionsLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				}
			});
			return convertView;
		}
	}

	/**
	 * Shows the contact's photo, or a placeholder when none is found, and attaches the image to
	 * the parallax scroll view.
	 */
	private void loadContactImage() {
		// loading contact image from android db
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			contactBitmap = ContactUtils
					.loadContactPhoto(getActivity(),
							contactId); // for api level 15 and above

		else
			contactBitmap = ContactUtils
					.loadContactPhoto(getActivity(),
							contactId); // for api level 14 and below
		if (contactBitmap != null) {
			contactImage.setImageBitmap(contactBitmap);
		} else {
			// The pane may be showing an earlier contact's photo.
			contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
		}
		// When the pane was first created empty, onCreateView skipped this lookup, so it is done
		// here on the first updateDetails.
		if (scrollView == null) {
			scrollView = (ParallaxScrollView) rootView.findViewById(R.id.scrollView);
		}
		scrollView.setParallaxView(contactImage);
	}

	/**
	 * Repeats onCreateView's loading steps for a new bundle; it needs onCreateView to have run so
	 * the views exist. Replacing detailsBundle makes a later onSaveInstanceState save this
	 * contact.
	 */
	public final void updateDetails(Bundle data) { // reload the fragment with the given contact details
		dataUpdated = true;
		detailsBundle = data;
		name = data.getString("name");
		// As in onCreateView, a bundle without _ID gives -1.
		contactId = data.getLong(ContactsContract.Contacts._ID, -1);
		loadFavouriteState();
		ArrayList<ContactNumber> numbers = ContactUtils.getContactNumbers(getActivity(), "" + contactId);
		displayName.setText(name);
		numbersList.setAdapter(new NumberAdapter(getActivity(), numbers));
		loadContactImage();
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// An empty pane saves nothing, so after recreation it stays empty until updateDetails
		// runs.
		if (detailsBundle != null) {
			outState.putBundle("dataKey", detailsBundle);
		}
	}
}
