/*
 * Shows IMS friends from a cursor: each row gets a name or number, a presence icon, an
 * emoji-rendered status note, a photo and an unread-notification badge. onCreate starts loader 0,
 * which yields a FriendsCursorLoader. onCreateView inflates the list, and onActivityCreated builds
 * the adapter and scroll listener and attaches them. Each finished load is swapped into that
 * adapter. Row views are inflated once in newView with their child views held in a tag, then
 * refilled by bindView as they are recycled.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.data.ContactManager;
import com.elvalio.itelmobiledialer.ims.ContactImageLoader;
import com.elvalio.itelmobiledialer.util.AdapterScrollListener;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.EmojiUtils;
import com.elvalio.mobiledialer.apollo.max_tone.R;

import java.io.File;

public final class ImsFriendsFragment extends Fragment implements LoaderManager.LoaderCallbacks
{
    /**
     * Built in onActivityCreated; the loader callbacks swap each new cursor into it.
     */
    private ImsFriendsAdapter adapter = null;
    /**
     * bindView reads this listener's scroll state to skip photo work while the list flings.
     */
    private AdapterScrollListener scrollListener;
    private ViewGroup rootView = null;
    private Bundle savedState = null;
    private ListView friendList = null;

    /**
     * Assigned in onActivityCreated; bindView fetches its own instance through getInstance
     * instead.
     */
    ContactManager contactManager;

    /**
     * Child views of one row, found once in newView and stored as the view's tag so bindView can
     * skip findViewById on every rebind.
     */
    final static class ImsFriendsViewHolder
    {
        TextView nameView;
        ImageView stateIcon;
        TextView statusView;
        TextView notificationView;
        ImageView contactImage;
    }

    final class ImsFriendsAdapter extends CursorAdapter
    {
        final ImsFriendsFragment fragment = ImsFriendsFragment.this;

        public ImsFriendsAdapter()
        {
            // Starts with no cursor and with auto-requery off; data arrives later through
            // swapCursor.
            super(ImsFriendsFragment.this.getActivity(), null, false);
        }


        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            ImsFriendsViewHolder holder = (ImsFriendsViewHolder) view.getTag();

            final int id = cursor.getInt(cursor.getColumnIndex("_id"));
            final String number = cursor.getString(cursor.getColumnIndex("number"));
            final String name = cursor.getString(cursor.getColumnIndex("name"));
            final int state = cursor.getInt(cursor.getColumnIndex("presencestate"));
            final String note = cursor.getString(cursor.getColumnIndex("presencenote"));
            final String imageHash = cursor.getString(cursor.getColumnIndex("subscriberimagehash"));

            // A null or empty name falls back to the number, so the row is never left blank.
            if(name == null || name.equals(""))
                holder.nameView.setText(number);
            else
                holder.nameView.setText(name);

            holder.statusView.setText(EmojiUtils.toDisplayText(context, note));

            // Presence codes: 1 is online, 3 away and 2 busy; any other value, 0 included, shows
            // offline.
            if(state == 1){
                holder.stateIcon.setBackgroundResource(android.R.drawable.presence_online);
            }else if(state == 3){
                holder.stateIcon.setBackgroundResource(android.R.drawable.presence_away);
            }else if(state == 2){
                holder.stateIcon.setBackgroundResource(android.R.drawable.presence_busy);
            }else{
                holder.stateIcon.setBackgroundResource(android.R.drawable.presence_offline);
            }

            // While flinging, only the placeholder is set, so no file access or decoding runs for
            // rows that scroll past quickly.
            if(scrollListener.getScrollState() == AbsListView.OnScrollListener.SCROLL_STATE_FLING){
                holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
            }else if(imageHash != null){
                File imageFile = ContactImageLoader
                        .getImageFile(ImsFriendsFragment.this.getActivity(), number);
                Bitmap photo = null;
                if (imageFile != null && imageFile.exists()) {
                    photo = ContactImageLoader
                            .decodeFile(imageFile.getAbsolutePath(), holder.contactImage.getWidth(),
                                    holder.contactImage.getHeight());
                }
                if (photo != null) {
                    holder.contactImage.setImageBitmap(photo);
                } else {
                    holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
                }
            }else{
                // Without a hash, the photo comes from ContactUtils, looked up by number.
                Bitmap photo = ContactUtils.getContactPhoto(ImsFriendsFragment.this.getActivity(), number);
                if(photo == null)
                    holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
                else
                    holder.contactImage.setImageBitmap(photo);
            }

            // The count is turned into text and parsed back: a count of 3 shows "3", while 0 hides
            // the badge with GONE so it takes no room.
            String notificationCount = String.valueOf(
                    ContactManager.getInstance(ImsFriendsFragment.this.getActivity()).getNotificationCount(number));
            if( Integer.valueOf(notificationCount) > 0)
            {
                holder.notificationView.setVisibility(View.VISIBLE);
                holder.notificationView.setText(notificationCount);
            }
            else
                holder.notificationView.setVisibility(View.GONE);

            // A new listener is set on every bind because a recycled row may now show a different
            // number.
            view.setOnClickListener(new FriendClickListener(this, number));
        }


        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            View view = ImsFriendsFragment.this.getLayoutInflater().inflate(R.layout.ims_contact_row, null);

            ImsFriendsViewHolder holder = new ImsFriendsViewHolder();
            holder.nameView = (TextView)view.findViewById(R.id.name);
            holder.stateIcon = (ImageView) view.findViewById(R.id.state);
            holder.statusView = (TextView)view.findViewById(R.id.status);
            holder.notificationView = (TextView)view.findViewById(R.id.notification);
            holder.contactImage = (ImageView) view.findViewById(R.id.contact_image);

            view.setTag(holder);

            return view;
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        // Loader id 0 is the one started in onCreate.
        return new FriendsCursorLoader(this, getActivity());
    }

    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        // The support CursorAdapter's swapCursor returns the old cursor without closing it; the
        // loader owns its cursors.
        adapter.swapCursor((Cursor) data);
    }

    @Override
    public void onLoaderReset(Loader loader)
    {
        adapter.swapCursor(null);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Inflated without a parent; the fragment manager attaches the returned view.
        rootView = (ViewGroup)inflater.inflate(R.layout.ims_friends_layout, null);
        friendList = (ListView)rootView.findViewById(R.id.friend_list);

        return rootView;
    }


    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        contactManager = ContactManager.getInstance(getActivity());
        adapter = new ImsFriendsAdapter();
        // The listener must exist before the list has an adapter, since bindView reads its state
        // for every row.
        scrollListener = new AdapterScrollListener(adapter);
        friendList.setOnScrollListener(scrollListener);
        friendList.setAdapter(adapter);
    }


    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        savedState = savedInstanceState;
        // Starts or reconnects loader 0; its results come back through onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
    }
}
