/*
 * Lets the user pick a presence state, edit a free-text status note, and change the owner's
 * profile picture. The status and note are kept in the "MobileDialer" shared preferences; after
 * each change postStatus saves both and sends a local broadcast, and selectStatus keeps the four
 * check views, the stored word and the header text in step. For the picture, pickImage opens a
 * chooser of camera apps and gallery pickers, onActivityResult resolves the result to a file path
 * and hands it to ProfilePictureUploader, and an "uploadComplete" local broadcast redraws the
 * image.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.afilechooser.FileChooserUtils;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.EmojiUtils;
import com.elvalio.itelmobiledialer.util.MediaFileUtil;
import com.elvalio.mobiledialer.apollo.max_tone.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class ImsStatusFragment extends Fragment implements View.OnClickListener{

	private ViewGroup rootView = null;
	private SharedPreferences prefs;
	private TextView currentStateText;
	/**
	 * Holds the word saved under "presence_status": "available", "busy", "away" or "closed";
	 * selectStatus writes it and postStatus stores it.
	 */
	private String presenceStatus = "";
	private String presenceNote = "";
	private CheckedTextView availableCheck;
	private CheckedTextView busyCheck;
	private CheckedTextView awayCheck;
	private CheckedTextView offlineCheck;
	/**
	 * The view checked by the last selectStatus call, null until the first one; it lets a repeated
	 * selection skip toggling.
	 */
	private CheckedTextView selectedCheck = null;
	private LinearLayout statusLayout;
    TextView statusText;
	private ImageView ownerImage;
	private String username, password;
	private String imagePath;
	private BroadcastReceiver uploadReceiver;
	
	/**
	 * File URI made in pickImage and given to camera apps as their output; onActivityResult reads
	 * it back or deletes the unused file.
	 */
	Uri imageUri;

	public ImsStatusFragment(){
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		rootView = (ViewGroup) inflater.inflate(R.layout.ims_status_change_new_layout, null);

		prefs = getActivity().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		username = prefs.getString("username", "");
		// Stored credentials used later for the picture upload; empty strings if none are saved.
		password = prefs.getString("password", "");

		statusText = (TextView) rootView.findViewById(R.id.ims_status_textview);
		currentStateText = (TextView) rootView.findViewById(R.id.ims_status_current_state);

		// Defaults to "available" when nothing is stored; any other stored word leaves no check
		// selected and the header as the layout has it.
		presenceStatus = prefs.getString("presence_status", "available");
		availableCheck = (CheckedTextView) rootView.findViewById(R.id.ims_status_available_chek);
		availableCheck.setOnClickListener(this);
		busyCheck = (CheckedTextView) rootView.findViewById(R.id.ims_status_busy_chek);
		busyCheck.setOnClickListener(this);
		awayCheck = (CheckedTextView) rootView.findViewById(R.id.ims_status_away_chek);
		awayCheck.setOnClickListener(this);
		offlineCheck = (CheckedTextView) rootView.findViewById(R.id.ims_status_offline_chek);
		offlineCheck.setOnClickListener(this);

		if(presenceStatus.equals("available")){
			selectStatus(R.id.ims_status_available_chek);
		}else if(presenceStatus.equals("busy")){
			selectStatus(R.id.ims_status_busy_chek);
		}else if(presenceStatus.equals("away")){
			selectStatus(R.id.ims_status_away_chek);
		}else if(presenceStatus.equals("closed")){
			selectStatus(R.id.ims_status_offline_chek);
		}

		statusLayout = (LinearLayout) rootView.findViewById(R.id.ims_status_layout);
		statusLayout.setOnClickListener(this);

		// The note is stored as typed and only turned into display text here.
		statusText.setText(EmojiUtils.toDisplayText(getActivity(), prefs.getString("presence_note", "")));

		ownerImage = (ImageView) rootView.findViewById(R.id.ownerImage);

		// The cached own image is tried first; the view has not been laid out yet, so its width
		// and height passed here are zero.
		File f = ContactImageLoader.getImageFile(getActivity(), null);
		String path = f.getAbsolutePath();
		Bitmap bitmap = ContactImageLoader.decodeFile(path, ownerImage.getWidth(), ownerImage.getHeight());
		if(bitmap!=null){
			ownerImage.setImageBitmap(bitmap);
		}else{
			// Without a cached image, the owner's contact photo is used, and failing that a
			// placeholder.
			Uri uri = ContactUtils.getOwnPhotoUri(getActivity());
			if(uri!=null){
				ownerImage.setImageURI(uri);
			}else{
				ownerImage.setImageResource(R.drawable.pic_phonebook_no_image);
			}

		}

		ImageView uploadImage = (ImageView) rootView.findViewById(R.id.upload_image);

		SIPProvider provider = SIPProvider.getInstance();
		// With no base URL there is nowhere to upload, so the upload button is hidden.
		if(provider.profilePictureBaseUrl.isEmpty()){
			uploadImage.setVisibility(View.GONE);
		}
		uploadImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pickImage();
			}
		});
		
		// A new picture that was uploaded shows here. The registration is undone in onDestroyView().
		uploadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ownerImage.setImageBitmap(ContactImageLoader.decodeFile(
						ContactImageLoader.getImageFile(context, null).getAbsolutePath(), 0, 0));
			}
		};
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(uploadReceiver, new IntentFilter("uploadComplete"));
		return rootView;
	}

    @Override
    public final void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(uploadReceiver);
        super.onDestroyView();
    }

	/**
	 * Reads the note from the text view, so the dialog and the check clicks both go through here;
	 * both keys are committed before the broadcast goes out.
	 */
	public void postStatus(){
		presenceNote = statusText.getText().toString();
		prefs.edit().putString("presence_note", presenceNote).putString("presence_status", presenceStatus).commit();

		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		// Only the "changestatus" key is set; its value is an empty string array.
		intent.putExtra("changestatus", new String[0]);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

		// setTextKeepState keeps the view's cursor and selection while the text is replaced.
		statusText.setTextKeepState(EmojiUtils.toDisplayText(getActivity(), presenceNote));
		Toast.makeText(getActivity(), R.string.status_posted, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onClick(View v) {
		// Any clicked view other than the status row is one of the four checks, so the state is
		// selected and posted at once.
		if(v.getId()!=R.id.ims_status_layout){
			selectStatus(v.getId());
			postStatus();
		}else{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.set_status);
			final EditText statusInput = new EditText(getActivity());
			statusInput.setText(statusText.getText().toString());
			// The note is capped at 500 characters, with the cursor placed at the end of the
			// current text.
			statusInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(500)});
			statusInput.setSelection(statusInput.getText().toString().length());
			builder.setView(statusInput);
			builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The reply is trimmed; an empty reply is still posted and clears the stored
					// note.
					String reply = statusInput.getText().toString().trim();
					statusText.setText(reply);
					postStatus();
				}
			});
			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Maps a check view id to its view, stored word and system presence icon; an unknown id
	 * returns with nothing changed.
	 */
	private void selectStatus(int buttonId){
		CheckedTextView selectedStatus = null;


		CheckedTextView checkTextViews[] = new CheckedTextView[]{availableCheck, busyCheck, awayCheck, offlineCheck};
		int statusDrawable = 0;

		switch(buttonId){
		case R.id.ims_status_available_chek:
			selectedStatus = availableCheck;
			presenceStatus = "available";
			statusDrawable = android.R.drawable.presence_online;
			break;
		case R.id.ims_status_busy_chek:
			selectedStatus = busyCheck;
			presenceStatus = "busy";
			statusDrawable = android.R.drawable.presence_busy;
			break;
		case R.id.ims_status_away_chek:
			selectedStatus = awayCheck;
			presenceStatus = "away";
			statusDrawable = android.R.drawable.presence_away;
			break;
		case R.id.ims_status_offline_chek:
			selectedStatus = offlineCheck;
			presenceStatus = "closed";
			statusDrawable = android.R.drawable.presence_offline;
			break;
		default:
			return;
		}

		// Unchecks every other check that is checked; a view sharing the selected view's id is
		// skipped as well.
		for(int i=0; i<4;i++){
			if(checkTextViews[i]!=selectedStatus){
				if(selectedStatus.getId()==checkTextViews[i].getId()){continue;}
				else {
					if(checkTextViews[i].isChecked()){
						checkTextViews[i].toggle();
					}
				}
			}
		}

		// toggle() flips the state, so it only runs when the selection changes; e.g. tapping Busy
		// twice checks it on the first call, and the second finds selectedCheck already Busy and
		// leaves it checked.
		if(selectedCheck!=selectedStatus){
			selectedStatus.toggle();
			selectedCheck = selectedStatus;
		}

		currentStateText.setText(selectedStatus.getText().toString());
		// The presence icon goes in the right-hand slot of the header text.
		currentStateText.setCompoundDrawablesWithIntrinsicBounds(0, 0, statusDrawable, 0);

	}

	@Override
	public void onPause() {
		super.onPause();
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard when the fragment pauses.
		imm.hideSoftInputFromWindow(statusText.getWindowToken(), 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		// 100 is the request code pickImage starts the chooser with.
		if(requestCode == 100) {
			if (resultCode == Activity.RESULT_OK) {
				Uri uri;
				Log.d("ImsStatus", "On activity result");
				// Pull that URI using resultData.getData().
				// A camera may answer with an intent that carries neither its action nor a picture:
				// the photo is then in the file it was given.
				boolean isCamera = (resultData == null || resultData.getData() == null) ? true : MediaStore.ACTION_IMAGE_CAPTURE.equals(resultData.getAction());
				if (isCamera) {
					uri = imageUri;
				} else {
					uri = (resultData == null ? null : resultData.getData());
					// A gallery pick leaves the pre-created camera file unused, so it is deleted.
					deleteFile(FileChooserUtils.getPath(getActivity(), imageUri));
				}
				Log.d("ImsStatus", "Image uri " + uri);
				if(uri!=null){
					// The URI is resolved to a file path and the upload runs only when that file
					// exists; otherwise a toast reports the path could not be resolved.
					imagePath = FileChooserUtils.getPath(getActivity(), uri);
					File file = imagePath == null ? null : new File(imagePath);
					if(imagePath!=null && file.exists()){
						SIPProvider provider = SIPProvider.getInstance();
						ProfilePictureUploader uploader = new ProfilePictureUploader(getActivity());
						// The upload gets the configured base URL, the image view, the stored
						// credentials and the local path.
						uploader.upload(provider.profilePictureBaseUrl.toString(), ownerImage, 
								username, password, imagePath);
					}
					else Toast.makeText(getActivity(), R.string.selected_file_path_could_not_be_resolved, Toast.LENGTH_SHORT).show();
				}else Toast.makeText(getActivity(), R.string.no_image_was_selected, Toast.LENGTH_SHORT).show();
			}else if (resultCode == Activity.RESULT_CANCELED) {
				Toast.makeText(getActivity(), R.string.no_image_was_selected, Toast.LENGTH_SHORT).show();
				// On cancel the file created for the camera is removed, since nothing was written
				// to it.
				deleteFile(FileChooserUtils.getPath(getActivity(), imageUri));
			}
		}
	}

	private static boolean deleteFile(String path) {
        // Returns File.delete's result, which both callers ignore.
        return new File(path).delete();
    }

	// Offers the camera apps together with a gallery picker; the result comes back with request code 100.
	private void pickImage() {
		try {
			imageUri = Uri.fromFile(MediaFileUtil.createImageFile());
		} catch (IOException e) {
			Log.e("ImsStatus", "Expetion creating Image File " + e);
			e.printStackTrace();
		}
		List<Intent> cameraIntents = new ArrayList<>();
		Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// One explicit capture intent is built per camera activity, each told to write into
		// imageUri, so every camera app shows up as its own choice.
		for (ResolveInfo info : getActivity().getPackageManager().queryIntentActivities(captureIntent, 0)) {
			String packageName = info.activityInfo.packageName;
			Intent intent = new Intent(captureIntent);
			intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
			intent.setPackage(packageName);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			cameraIntents.add(intent);
		}
		Intent galleryIntent = new Intent();
		galleryIntent.setType("image/*");
		galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
		Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");
		// The camera intents are added as initial choices beside the gallery pickers the chooser
		// resolves.
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[0]));
		startActivityForResult(chooserIntent, 100);
	}
}
