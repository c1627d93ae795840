/*
 * Shows a cancelable dialog with no title that lists the members of a messaging group. Each member
 * gets one row with a name or number, a presence icon, a status note, a photo, and buttons to
 * call, video call, add to contacts and remove. newInstance packs the member numbers, the group
 * name and the group id into arguments, and onCreate unpacks them. onCreate also decides whether
 * editing is allowed and starts loader 0, whose cursor onLoadFinished hands to MemberAdapter.
 * Photos come through an ImageLoader built in onCreateView, which is paused, flushed and closed
 * along with the fragment's lifecycle, and a static set of highlighted numbers is shared by every
 * instance.
 */
package com.elvalio.itelmobiledialer.ims;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.provider.Contacts;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.asyncloading.ImageLoader;
import com.elvalio.itelmobiledialer.asyncloading.ImageCache;
import com.elvalio.itelmobiledialer.data.ContactManager;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.EmojiUtils;
import com.elvalio.itelmobiledialer.video.VideoCapability;
import com.elvalio.mobiledialer.apollo.max_tone.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public final class ImsGroupMembersFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Static, so a number added through addHighlightedNumber is seen by every instance, and the
     * first bind that shows that number consumes it.
     */
    private static HashSet<String> highlightedNumbers = new HashSet<>();
    private Bitmap placeholderBitmap;
    private MemberAdapter membersAdapter;
    /**
     * Created in onCreateView and used by onResume, onPause and onDestroy, so those callbacks
     * assume the view has been created.
     */
    ImageLoader imageLoader;
    ContactManager imsManager;
    String groupId;
    ArrayList<String> members;
    /**
     * True only when the group's active flag and admin flag are both 1, and bindView reads it to
     * hide the remove button.
     */
    private boolean canEdit;
    private String groupName;

    public ImsGroupMembersFragment() {
    }
    
    @Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// membersAdapter is only created in onCreateView, so a load must not finish before the
		// view exists.
		membersAdapter.swapCursor(data);
	}

    /**
     * The argument keys written here must match the ones onCreate reads, and onCreate needs
     * numbersArray to be present because it passes the array to Arrays.asList.
     */
    public static ImsGroupMembersFragment newInstance(String[] memberNumbers, String groupname,
            String groupid) {
        ImsGroupMembersFragment frag = new ImsGroupMembersFragment();
        Bundle args = new Bundle();
        args.putStringArray("numbersArray", memberNumbers);
        args.putString("groupname", groupname);
        args.putString("groupid", groupid);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        setCancelable(true);
        imsManager = ContactManager.getInstance(getActivity());
        // Wrapped in a new ArrayList, which gives a list separate from the argument array.
        members = new ArrayList<>(Arrays.asList(getArguments().getStringArray("numbersArray")));
        groupName = getArguments().getString("groupname");
        groupId = getArguments().getString("groupid");
        canEdit = (ContactManager.getInstance(getActivity()).getGroupActiveFlag(groupId) == 1)
                && (ContactManager.getInstance(getActivity()).getGroupAdminFlag(groupId) == 1);
        // Decoded once here and handed to the image loader as the image shown while a photo loads.
        placeholderBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_phonebook_no_image);
        // onCreateLoader creates loader 0 as a GroupMembersLoader bound to this fragment.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ims_group_members_dialog_fragment, container, false);
        TextView header = (TextView) view.findViewById(R.id.textViewGroupname);
        header.setText(groupName);
        // With a single member the group name header is hidden, so a one-member dialog shows only
        // that member's row.
        if (members.size() == 1) {
            header.setVisibility(View.GONE);
        }
        ListView listOfContacts = (ListView) view.findViewById(R.id.listViewContacts);
        membersAdapter = new MemberAdapter();
        listOfContacts.setAdapter(membersAdapter);
        listOfContacts.setOnScrollListener(new MembersScrollListener(this));
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(),
                "propicthumbs");
        // The cache is named propicthumbs, and initCache runs last, after the loading image and
        // the cache have been set on the loader.
        imageLoader = new ImageLoader(getActivity(), 0);
        imageLoader.setLoadingImage(placeholderBitmap);
        imageLoader.addImageCache(getFragmentManager(), cacheParams);
        imageLoader.initCache();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds every row, so the names, presence and buttons are refreshed when the dialog
        // comes back to the foreground.
        membersAdapter.notifyDataSetChanged();
        imageLoader.setExitTasksEarly(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Work is unpaused and early exit is turned on, then pending cache writes are flushed, and
        // onResume turns early exit back off.
        imageLoader.setPauseWork(false);
        imageLoader.setExitTasksEarly(true);
        imageLoader.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the cache that initCache opened in onCreateView.
        imageLoader.closeCache();
    }

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new GroupMembersLoader(this, getActivity());
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Dropping the cursor empties the list before the loader's data is released.
		membersAdapter.swapCursor(null);
		
	}

    /**
     * Sends a local broadcast with action dialerguiintent that carries one string extra, so only
     * receivers in this app's process that are registered for that action see it.
     */
    void sendIntentMessageToDialer(String key, String value) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    void addToContact(String number) {
        // Newer platforms get the insert-or-edit contact screen, with the number prefilled under
        // the phone extra.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            Intent intent = new Intent("android.intent.action.INSERT_OR_EDIT");
            intent.setType("vnd.android.cursor.item/contact");
            intent.putExtra("phone", number);
            startActivity(intent);
            return;
        }
        // older platforms only know the legacy contacts provider
        Intent intent = new Intent("android.intent.action.INSERT");
        intent.setData(Contacts.People.CONTENT_URI);
        intent.putExtra("number", number);
        startActivity(intent);
    }

    /**
     * Same broadcast as the single-value overload, but the extra is a two-element String array
     * holding first and then second.
     */
    void sendIntentMessageToDialer(String key, String first, String second) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(key, new String[]{first, second});
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Holds a row's child views so bindView can skip findViewById, and newView stores it as the
     * row's tag.
     */
    private static final class MemberViewHolder {
        ImageView contactImage;
        TextView nameText;
        TextView statusText;
        ImageView presenceIcon;
        ImageButton callButton;
        ImageButton videoCallButton;
        ImageButton addToContactsButton;
        ImageButton removeButton;

    }

    /**
     * Starts with no cursor, and rows appear once onLoadFinished swaps in the loader's cursor with
     * number, name, presencestate and presencenote columns.
     */
    final class MemberAdapter extends CursorAdapter {
        final ImsGroupMembersFragment fragment = ImsGroupMembersFragment.this;

        public MemberAdapter() {
            super(ImsGroupMembersFragment.this.getActivity(), null, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            MemberViewHolder holder = (MemberViewHolder) view.getTag();
            final String number = cursor
                    .getString(cursor.getColumnIndex("number"));
            String name = cursor.getString(cursor.getColumnIndex("name"));
            int presenceState = cursor
                    .getInt(cursor.getColumnIndex("presencestate"));
            String presenceNote = cursor
                    .getString(cursor.getColumnIndex("presencenote"));

            // A missing or empty name, or a name equal to the number, counts as no contact, so the
            // number is shown and the add-to-contacts button is offered.
            if ((name == null) || name.equals("") || name.equals(number)) {
                holder.nameText.setText(number);
                holder.addToContactsButton.setVisibility(View.VISIBLE);
            } else {
                holder.nameText.setText(name);
                holder.addToContactsButton.setVisibility(View.GONE);
            }

            holder.statusText.setText(EmojiUtils.toDisplayText(context, presenceNote));

            // Presence codes map 1 to online, 3 to away and 2 to busy, and any other value, 0 for
            // example, maps to offline.
            if (presenceState == 1) {
                holder.presenceIcon.setImageResource(android.R.drawable.presence_online);
            } else if (presenceState == 3) {
                holder.presenceIcon.setImageResource(android.R.drawable.presence_away);
            } else if (presenceState == 2) {
                holder.presenceIcon.setImageResource(android.R.drawable.presence_busy);
            } else {
                holder.presenceIcon.setImageResource(android.R.drawable.presence_offline);
            }
            
            // The true flag is passed only on the first bind after addHighlightedNumber, and
            // removing the number makes later binds pass false.
            if (highlightedNumbers.contains(number)) {
                imageLoader.loadImage(number, holder.contactImage, true);
                highlightedNumbers.remove(number);
            } else {
                imageLoader.loadImage(number, holder.contactImage, false);
            }
        
            // The video call button is shown only when the device supports video and the SIP
            // feature set enables it.
            if (VideoCapability.isSupported() && SIPProvider.getFeatures().VIDEO) {
                holder.videoCallButton.setVisibility(View.VISIBLE);
            } else {
                holder.videoCallButton.setVisibility(View.GONE);
            }
            
            // When the cursor holds only one row, that last member never gets a remove button.
            if(cursor.getCount() == 1){
            	holder.removeButton.setVisibility(View.GONE);
            }else{
            	holder.removeButton.setVisibility(View.VISIBLE);
            }

            // Listeners are replaced on every bind because a recycled row may have belonged to
            // another number.
            holder.callButton.setOnClickListener(new CallClickListener(this, number));

            holder.videoCallButton.setOnClickListener(new VideoCallClickListener(this, number));

            holder.addToContactsButton.setOnClickListener(new AddToContactClickListener(this, number));
            
            // This runs after the row-count check, so without edit rights the remove button stays
            // hidden even when there are several members.
            if(!canEdit){
            	holder.removeButton.setVisibility(View.GONE);
            }
            holder.removeButton.setOnClickListener(new RemoveMemberClickListener(this, number));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflated against the parent without attaching, so the row gets the list's layout
            // parameters.
            View view = LayoutInflater.from(ImsGroupMembersFragment.this.getActivity()).inflate(R.layout.ims_group_members_options_row,
                    parent, false);
            MemberViewHolder holder = new MemberViewHolder();
            holder.nameText = (TextView) view.findViewById(R.id.textViewContactName);
            holder.presenceIcon = (ImageView) view.findViewById(R.id.state);
            holder.statusText = (TextView) view.findViewById(R.id.textViewContactStatus);
            holder.contactImage = (ImageView) view.findViewById(R.id.imageViewContactImage);
            holder.callButton = (ImageButton) view.findViewById(R.id.imageButtonCall);
            holder.videoCallButton = (ImageButton) view.findViewById(R.id.imageButtonVideoCall);
            holder.addToContactsButton = (ImageButton) view.findViewById(R.id.imageButtonAddToContact);
            holder.removeButton = (ImageButton) view.findViewById(R.id.imageButtonRemove);
            view.setTag(holder);
            return view;
        }
    }

    /**
     * Marks a number so that the next bind of that member loads its photo with the true flag.
     */
    public static void addHighlightedNumber(String number) {
        highlightedNumbers.add(number);
    }
}
