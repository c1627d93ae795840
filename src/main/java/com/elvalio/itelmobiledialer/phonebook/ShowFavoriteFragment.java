/*
 * Lists favourite contacts from a cursor of Contacts columns, showing name, a call-free icon and a
 * photo cached per lookup key. onCreate starts loader 0, which yields a FavoriteCursorLoader, and
 * onCreateView builds the list, adapter and scroll listener. When the activity also hosts
 * showdetails_fragment (two-pane), the list uses single choice, and the checked row is saved under
 * "selectedItem" and restored after a load. The host activity must implement
 * ContactSelectedListener and the parent fragment ContactClickedListener; otherwise onAttach or
 * onStart throws ClassCastException.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.data.ContactManager;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AdapterScrollListener;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.apollo.max_tone.R;

import java.util.HashMap;

public final class ShowFavoriteFragment extends Fragment implements LoaderManager.LoaderCallbacks
{
    private ViewGroup rootView = null;
    private Bundle savedState = null;
    private FavoriteAdapter adapter = null;
    private AdapterScrollListener scrollListener;
    ListView favoriteList = null;
    /**
     * Static, so it is shared by every instance; set in onCreateView and used by bindView for
     * ContactManager lookups.
     */
    private static Context appContext;

    /**
     * Set from the host activity in onAttach.
     */
    ContactSelectedListener contactSelectedListener = null;
    /**
     * Set from the parent fragment in onStart.
     */
    ContactClickedListener contactClickedListener = null;

    final static class FavoriteViewHolder
    {
        TextView nameView;
        ImageView callFreeIcon;
        ImageView contactImage;
    }

    final class FavoriteAdapter extends CursorAdapter
    {
        final ShowFavoriteFragment fragment = ShowFavoriteFragment.this;
        /**
         * Maps a lookup key to its photo, storing null results too, so a contact without a photo
         * is queried only once for the life of the adapter.
         */
        private HashMap<String, Bitmap> bitmapCache = null;

        public FavoriteAdapter()
        {
            // Starts with no cursor; true turns on auto-requery.
            super(ShowFavoriteFragment.this.getActivity(),null,true);

            bitmapCache = new HashMap<String, Bitmap>();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            FavoriteViewHolder holder = (FavoriteViewHolder) view.getTag();

            final String name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
            final String lookupKey = cursor.getString(cursor.getColumnIndex(Contacts.LOOKUP_KEY));
            final long id = cursor.getLong(cursor.getColumnIndex(Contacts._ID));

            holder.nameView.setText(name);

            // The call-free icon is shown only when SIPProvider.callFreeEnabled is set; otherwise
            // a transparent drawable fills the slot, keeping row layout the same.
            if(SIPProvider.callFreeEnabled)
            {
                boolean isCallFreeStatus = ContactManager.getInstance(appContext).isCallFreeContact(lookupKey);
                if(isCallFreeStatus)
                    holder.callFreeIcon.setImageResource(R.drawable.ic_phonebook_inaani);
                else
                    holder.callFreeIcon.setImageResource(R.drawable.ic_phonebook_transparent);
            }else{
                holder.callFreeIcon.setImageResource(R.drawable.ic_phonebook_transparent);
            }

            // Photos are cached per lookup key; none is shown while the list is flinging
            Bitmap photo = null;
            // containsKey is used rather than a null check because null photos are cached: the
            // first bind of a photo-less contact stores null, and later binds read that null
            // without querying again.
            if(!bitmapCache.containsKey(lookupKey) ) {
                photo = ContactUtils.getContactPhotoByLookupKey(ShowFavoriteFragment.this.getActivity(),lookupKey);
                bitmapCache.put(lookupKey, photo);
            }
            else{
                photo = bitmapCache.get(lookupKey);
            }
            // Flinging shows the placeholder even when a cached photo exists.
            if(scrollListener.getScrollState() == AbsListView.OnScrollListener.SCROLL_STATE_FLING || photo == null)
                holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
            else
                holder.contactImage.setImageBitmap(photo);

            // The cursor's row position is captured now because the cursor moves as other rows
            // bind.
            final int pos = cursor.getPosition();

            view.setOnClickListener(new FavoriteClickListener(this, name, id, pos));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            View view = ShowFavoriteFragment.this.getLayoutInflater().inflate(R.layout.phonebook_contact_row, null);

            // Before Honeycomb, a background without the activated state is used, since that state
            // only exists from API 11.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                view.setBackgroundResource(R.drawable.phonebook_list_background);
            else
                view.setBackgroundResource(R.drawable.phonebook_list_background_activated);

            FavoriteViewHolder holder = new FavoriteViewHolder();
            holder.nameView = (TextView)view.findViewById(R.id.tvName);
            holder.callFreeIcon = (ImageView) view.findViewById(R.id.callfree);
            holder.contactImage = (ImageView) view.findViewById(R.id.contact_image);

            // Favourite rows never show the section header used by this shared row layout.
            view.findViewById(R.id.header).setVisibility(View.GONE);

            view.setTag(holder);

            return view;
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        return new FavoriteCursorLoader(this, getActivity());
    }

    @Override
    public void onLoadFinished(Loader loader, Object data)
    {
        Cursor cursor = (Cursor)data;
        adapter.swapCursor(cursor);
        // Checked-row restore runs only in the two-pane layout, where single choice mode is set.
        if (getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null)
        {
            // Two-pane layout: restore the checked row from the saved state

            if (!cursor.isBeforeFirst())
            {
                return;
            }

            // The saved row is checked only when nothing is checked yet and a saved bundle exists;
            // for example, a saved 2 checks the third row.
            if (favoriteList.getCheckedItemPosition() == AdapterView.INVALID_POSITION && savedState != null)
            {
                //no item is currently checked
                //check the item according to the last saved bundle
                favoriteList.setItemChecked(savedState.getInt("selectedItem"), true);
            }
            Log.d("Tbrown", "Favourite fragment " + favoriteList.getCheckedItemPosition());
        }
    }

    @Override
    public void onLoaderReset(Loader loader)
    {
        adapter.swapCursor(null);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // The application context is kept rather than the activity, so the static field does not
        // hold the activity.
        appContext = inflater.getContext().getApplicationContext();
        // The container is passed for layout parameters, with attach false because the fragment
        // manager adds the view.
        rootView = (ViewGroup)inflater.inflate(R.layout.phonebook_show_favorite, container, false);
        favoriteList = (ListView)rootView.findViewById(R.id.favorite);
        adapter = new FavoriteAdapter();
        scrollListener = new AdapterScrollListener(adapter);
        favoriteList.setOnScrollListener(scrollListener);
        favoriteList.setAdapter(adapter);

        return rootView;
    }


    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        savedState = savedInstanceState;
        Log.d("ShowFavoriteFragment", "In method onCreate");
        // Loader 0 returns a FavoriteCursorLoader; its results arrive in onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(final Activity activity)
    {
        super.onAttach(activity);

        try {
            // The cast fails fast here when the host activity lacks the interface.
            contactSelectedListener = (ContactSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnContactSelectedListener");
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        /** Allows contact to have "activated" state when user selects it */
        if (getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null)
        {
            // Single choice lets the selected contact stay in the activated state beside the
            // details pane.
            favoriteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }

        try
        {
            // The parent fragment is read in onStart; a parent that does not implement
            // ContactClickedListener fails here.
            contactClickedListener = (ContactClickedListener) getParentFragment();
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(getParentFragment().toString() + " must implement OnContactClickedListener");
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.d("ShowFavoriteFragment", "In method onResume");
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (getActivity().getSupportFragmentManager().findFragmentById(R.id.showdetails_fragment) != null)
        {
            // Only two-pane saves the checked row; INVALID_POSITION is stored when none is
            // checked.
            outState.putInt("selectedItem", favoriteList.getCheckedItemPosition());
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Log.d("ShowFavoriteFragment", "In method onPause");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void clearSelection()
    {
        // Unchecks whatever row is currently checked; with none checked, the position is
        // INVALID_POSITION.
        int position = favoriteList.getCheckedItemPosition();
        favoriteList.setItemChecked(position, false);
    }

}
