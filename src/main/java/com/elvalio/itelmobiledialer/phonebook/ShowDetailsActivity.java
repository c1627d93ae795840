/*
 * Shows one contact: its name, a photo header, its phone numbers and a favourite star, using the
 * name, _id and lookup extras. The photo is scaled to the screen width, and a band about 160dp
 * high is cut from its middle. Dragging downward widens that band in 5dp steps, and lifting the
 * finger restores the original crop. The call, SMS and IMS buttons send phoneNumber, stripped to
 * digits, as a local broadcast and close the activity. favouriteReceiver is registered in onCreate
 * and unregistered in onDestroy.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.model.ContactNumber;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.ForegroundTracker;
import com.elvalio.mobiledialer.apollo.max_tone.R;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class ShowDetailsActivity extends Activity implements GestureDetector.OnGestureListener,
		View.OnClickListener {

	private Handler mainHandler;

	private ImageButton favouriteButton = null;
	private String contactName = null;
	private String lookupKey = null;
	/**
	 * Gets -1 when the intent has no _id extra; it is passed on as a string, so 42 becomes "42".
	 */
	Long contactId = null;
	ListView numberList;
	/**
	 * Starts empty and is read by onClick. Whatever it holds when a button is pressed is what gets
	 * sent.
	 */
	String phoneNumber = "";

	LinearLayout optionsLayout = null;
	private LinearLayout detailsLayout = null;

	private ImageButton callButton = null;
	private ImageButton smsButton = null;
	private ImageButton imsButton = null;
	private ImageView contactImage;
	/**
	 * Rows of the scaled photo hidden above and below the visible band. onScroll shrinks it and
	 * onTouchEvent resets it.
	 */
	private int imageOffset;
	private Bitmap photoBitmap = null;
	/**
	 * The resting crop, kept so a released drag can restore it without recomputing.
	 */
	private Bitmap croppedBitmap = null;

	private GestureDetector gestureDetector;
	private float screenWidth;
	private float screenHeight;
	private float scaledHeight;
	/**
	 * Set by onScroll so that ACTION_UP resets the image only after an actual drag.
	 */
	private boolean scrolling = false;

	/** Called when the activity is first created. */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phonebook_show_details);

		mainHandler = new Handler(this.getMainLooper());

		Intent intent = getIntent();
		contactName = intent.getStringExtra("name");
		contactId = intent.getLongExtra("_id", -1);
		lookupKey = intent.getStringExtra("lookup");

		optionsLayout = (LinearLayout) findViewById(R.id.show_options_layout);

		callButton = (ImageButton) optionsLayout.findViewById(R.id.call_button);
		callButton.setOnClickListener(this);

		smsButton = (ImageButton) optionsLayout.findViewById(R.id.sms_button);
		smsButton.setOnClickListener(this);

		imsButton = (ImageButton) optionsLayout.findViewById(R.id.ims_button);
		imsButton.setOnClickListener(this);

		optionsLayout.setVisibility(View.GONE);
		detailsLayout = (LinearLayout) findViewById(R.id.show_details);

		// Paired with the unregister in onDestroy; the receiver lives only as long as this
		// activity.
		final LocalBroadcastManager lbm = LocalBroadcastManager
				.getInstance(ShowDetailsActivity.this);
		lbm.registerReceiver(favouriteReceiver, new IntentFilter(
				"com.elvalio.dialer.dialpad_intent_filter"));

		favouriteButton = (ImageButton) findViewById(R.id.fav);

		favouriteButton.setOnClickListener(new FavouriteButtonListener(this));

		updateFavouriteIcon();

		ArrayList<ContactNumber> numberArray = ContactUtils.getContactNumbers(ShowDetailsActivity.this, contactId + "");

		// Older platforms lack Display.getSize, so the deprecated getters are used there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			Point size = new Point();
			getWindowManager().getDefaultDisplay().getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
		} else {
			Display display = getWindowManager().getDefaultDisplay();
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		}

		gestureDetector = new GestureDetector(this, this);

		contactImage = (ImageView) findViewById(R.id.contact_image);
		contactImage.setMinimumHeight((int) ShowDetailsActivity.dpToPx(160, this));
		
		Uri photoUri = ContactUtils.getPhotoUri(this, contactId);
		// Falls back to the bundled placeholder when there is no photo URI, and again below when
		// decoding yields null.
		if (photoUri == null) {
			photoBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.pic_phonebook_no_image);
		} else {
			BufferedInputStream inputStream = null;
			try {
				inputStream = new BufferedInputStream(getContentResolver()
						.openInputStream(photoUri));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			photoBitmap = BitmapFactory.decodeStream(inputStream);
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(photoBitmap == null){
				photoBitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.pic_phonebook_no_image);
			}
		}

		// Upscales only. A 96px-wide photo on a 720px screen gives scale 7.5, so a 96x96 image
		// becomes 720 high. Any width is then forced to screenWidth.
		float scale = 1;
		if (photoBitmap.getWidth() < screenWidth) {
			scale = screenWidth / photoBitmap.getWidth();
		}

		scaledHeight = photoBitmap.getHeight() * scale;

		photoBitmap = Bitmap.createScaledBitmap(photoBitmap, (int) screenWidth,
				(int) scaledHeight, false);

		// Centres a 160dp band. At 320 dpi, 160dp is 320px, so (720 − 320) / 2 = 200 rows are cut
		// from top and bottom, leaving 320. A photo shorter than the band clamps to 0 and is shown
		// whole.
		imageOffset = (int) ((scaledHeight - dpToPx(160, this)) / 2f);

		if (imageOffset <= 0) {
			imageOffset = 0;
		}

		croppedBitmap = Bitmap.createBitmap(photoBitmap, 0, imageOffset,
				photoBitmap.getWidth(), photoBitmap.getHeight() - 2
						* imageOffset);

		contactImage.setImageBitmap(croppedBitmap);

		TextView nameText = (TextView) findViewById(R.id.display_name);
		numberList = (ListView) findViewById(R.id.phoneno);

		nameText.setText(contactName);
		numberList.setAdapter(new NumberAdapter(ShowDetailsActivity.this, numberArray));

	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Reports backgrounding only when the user chose to leave, not on every pause.
		ForegroundTracker.activityPaused();

	}

	@Override
	protected void onResume() {
		super.onResume();
		ForegroundTracker.activityResumed();
	}

	/**
	 * Any failure while reading favourite state leaves the flag false, so the empty star is shown.
	 */
	final void updateFavouriteIcon() {
		boolean isContactFav = false;

		try {
			isContactFav = ContactUtils.isFavourite(ShowDetailsActivity.this, contactId
					+ "");
		} catch (Exception e) {
			Log.e("ShowDetailsActivity", "Could not load favourite data. cause ("
					+ e.getMessage() + ")");
		}

		if (isContactFav) {
			favouriteButton
					.setBackgroundResource(android.R.drawable.btn_star_big_on);
		} else {
			favouriteButton
					.setBackgroundResource(android.R.drawable.btn_star_big_off);
		}
	}

	/**
	 * Caches a row's views and its number and flag in the view tag, so a recycled row skips the
	 * findViewById lookups.
	 */
	final static class ShowDetailsRowHolder {
		TextView numberView;
		TextView typeView;
		ImageView callFreeView;
		String number;
		int flag;
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager
				.getInstance(ShowDetailsActivity.this)
				.unregisterReceiver(favouriteReceiver);
		super.onDestroy();
	}

	/**
	 * Built at field initialisation, before onCreate registers it.
	 */
	private BroadcastReceiver favouriteReceiver = new DialerIntentReceiver(
			ShowDetailsActivity.this);

	final class NumberAdapter extends ArrayAdapter<ContactNumber> {
		final ShowDetailsActivity activity = ShowDetailsActivity.this;

		public NumberAdapter(Context context,
				ArrayList<ContactNumber> values) {
			super(context, R.layout.phonebook_number_row, values);
		}

		@Override
		public final View getView(int position, View convertView,
				ViewGroup parent) {

			View rowView = convertView;
			ShowDetailsRowHolder holder;

			// Inflates only when the list has no recycled row to offer; a recycled row keeps its
			// holder in the tag.
			if (rowView == null) {
				LayoutInflater inflater = getLayoutInflater();
				rowView = inflater.inflate(R.layout.phonebook_number_row,
						parent, false);

				holder = new ShowDetailsRowHolder();
				holder.numberView = (TextView) rowView.findViewById(R.id.number);
				holder.typeView = (TextView) rowView.findViewById(R.id.type);
				holder.callFreeView = (ImageView) rowView
						.findViewById(R.id.callfree);
				rowView.setTag(holder);
			} else {
				holder = (ShowDetailsRowHolder) rowView.getTag();
			}

			holder.number = getItem(position).number;
			holder.numberView.setText(getItem(position).number);
			holder.typeView.setText(getItem(position).typeLabel);
			holder.flag = getItem(position).flag;

			// A fresh listener bound to this adapter is attached on every bind.
			rowView.setOnClickListener(new ShowDetailsClickListener(this));
			return rowView;
		}

	}

	@Override
	public void onBackPressed() {

		// The first back press closes the options panel and re-enables the list; only a second one
		// finishes the activity.
		if (optionsLayout.getVisibility() == View.VISIBLE) {
			optionsLayout.setVisibility(View.GONE);
			numberList.setClickable(true);
		} else {

			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View view) {
		// Removes every non-digit, so "+44 20-7946" is sent as "44207946".
		phoneNumber = phoneNumber.replaceAll("\\D", "");

		switch (view.getId()) {
		case R.id.call_button:
			sendDialerIntent("startcall", phoneNumber);
			finish();
			Log.d("Call", phoneNumber);
			break;

		case R.id.sms_button:
			sendDialerIntent("startsms", phoneNumber);

			finish();
			Log.d("Call", phoneNumber);
			break;

		case R.id.ims_button:
			sendDialerIntent("startims", phoneNumber);
			finish();
			Log.d("Call", phoneNumber);
			break;
		}
	}

	/**
	 * The key selects the action, such as startcall, and carries the number; the broadcast goes
	 * only through LocalBroadcastManager.
	 */
	private void sendDialerIntent(final String key, final String phoneNumber) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.putExtra(key, phoneNumber);

		LocalBroadcastManager.getInstance(ShowDetailsActivity.this).sendBroadcast(
				intent);
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		scrolling = true;
		// A negative distanceY means the finger moved down. Each step lowers the offset by 5dp,
		// say from 200 to 190 at 320 dpi, and cuts a band 20 rows taller. The check stops before
		// the offset would go negative.
		int scroll = (int) (dpToPx(5f, this));
		if (distanceY < 0
				&& imageOffset >= scroll) {
			imageOffset -= scroll;
			Bitmap scrolledImage = Bitmap.createBitmap(photoBitmap, 0,
					imageOffset, photoBitmap.getWidth(), photoBitmap.getHeight()
							- 2 * imageOffset);

			contactImage.setImageBitmap(scrolledImage);
		}

		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_UP) {
			Log.d("Debug","on Up");
			if (scrolling) {
				scrolling = false;
				// Recomputes the resting offset and shows the saved crop so the next drag starts
				// from the original band.
				imageOffset = (int) ((scaledHeight - dpToPx(160, this)) / 2f);

				contactImage.setImageBitmap(croppedBitmap);
			}
		}
		return gestureDetector.onTouchEvent(event);
	}

	private static float dpToPx(float dp, Context context) {
		// Scales by densityDpi over the 160 baseline and never returns less than 1px; for example,
		// 5dp at 120 dpi gives 3.75.
		float scale = context.getResources().getDisplayMetrics().densityDpi / 160f;
		float px = dp * scale;

		if (px < 1) {
			px = 1;
		}
		return px;
	}

}
