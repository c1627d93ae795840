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
import android.support.v4.app.av;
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

public final class ShowFavoriteFragment extends Fragment implements av.a
{
    private ViewGroup rootView = null;
    private Bundle savedState = null;
    private FavoriteAdapter adapter = null;
    private AdapterScrollListener scrollListener;
    ListView favoriteList = null;
    private static Context appContext;

    ContactSelectedListener contactSelectedListener = null;
    ContactClickedListener contactClickedListener = null;

    final static class FavoriteViewHolder
    {
        TextView nameView;
        ImageView callFreeIcon;
        ImageView contactImage;
    }

    final class FavoriteAdapter extends android.support.v4.widget.j
    {
        private HashMap<String, Bitmap> bitmapCache = null;

        public FavoriteAdapter()
        {
            super(ShowFavoriteFragment.this.n(),true);

            bitmapCache = new HashMap<String, Bitmap>();
        }

        @Override
        public void a(View view, Context context, Cursor cursor)
        {
            FavoriteViewHolder holder = (FavoriteViewHolder) view.getTag();

            final String name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
            final String lookup_key = cursor.getString(cursor.getColumnIndex(Contacts.LOOKUP_KEY));
            final long id = cursor.getLong(cursor.getColumnIndex(Contacts._ID));

            holder.nameView.setText(name);

            if(SIPProvider.callFreeEnabled)
            {
                boolean isCallFreeStatus = ContactManager.getInstance(appContext).isCallFreeContact(lookup_key);
                if(isCallFreeStatus)
                    holder.callFreeIcon.setImageResource(R.drawable.ic_phonebook_inaani);
                else
                    holder.callFreeIcon.setImageResource(R.drawable.ic_phonebook_transparent);
            }else{
                holder.callFreeIcon.setImageResource(R.drawable.ic_phonebook_transparent);
            }

            // Photos are cached per lookup key; none is shown while the list is flinging
            Bitmap b = null;
            if(!bitmapCache.containsKey(lookup_key) ) {
                b = ContactUtils.getContactPhotoByLookupKey(ShowFavoriteFragment.this.n(),lookup_key);
                bitmapCache.put(lookup_key, b);
            }
            else{
                b = bitmapCache.get(lookup_key);
            }
            if(scrollListener.getScrollState() == AbsListView.OnScrollListener.SCROLL_STATE_FLING || b == null)
                holder.contactImage.setImageResource(R.drawable.pic_phonebook_no_image);
            else
                holder.contactImage.setImageBitmap(b);

            final int pos = cursor.getPosition();

            view.setOnClickListener(new FavoriteClickListener(this, name, id, pos));
        }

        @Override
        public View a(Context context, Cursor cursor, ViewGroup parent)
        {
            View view = ShowFavoriteFragment.this.x().inflate(R.layout.phonebook_contact_row, null);

            int sdk = Build.VERSION.SDK_INT;
            if (sdk < Build.VERSION_CODES.HONEYCOMB)
                view.setBackgroundResource(R.drawable.phonebook_list_background);
            else
                view.setBackgroundResource(R.drawable.phonebook_list_background_activated);

            FavoriteViewHolder holder = new FavoriteViewHolder();
            holder.nameView = (TextView)view.findViewById(R.id.tvName);
            holder.callFreeIcon = (ImageView) view.findViewById(R.id.callfree);
            holder.contactImage = (ImageView) view.findViewById(R.id.contact_image);

            view.findViewById(R.id.header).setVisibility(View.GONE);

            view.setTag(holder);

            return view;
        }

    }

    @Override
    public android.support.v4.content.e<Cursor> b_(int id)
    {
        return new FavoriteCursorLoader(this, n());
    }

    @Override
    public void a(android.support.v4.content.e loader, Object data)
    {
        Cursor c = (Cursor)data;
        adapter.b(c);
        if (n().getSupportFragmentManager().a(R.id.showdetails_fragment) != null)
        {
            // Two-pane layout: restore the checked row from the saved state

            if (!c.isBeforeFirst())
            {
                return;
            }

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
    public void a(android.support.v4.content.e loader)
    {
        adapter.b(null);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        appContext = inflater.getContext().getApplicationContext();
        rootView = (ViewGroup)inflater.inflate(R.layout.phonebook_show_favorite, container, false);
        favoriteList = (ListView)rootView.findViewById(R.id.favorite);
        adapter = new FavoriteAdapter();
        scrollListener = new AdapterScrollListener(adapter);
        favoriteList.setOnScrollListener(scrollListener);
        favoriteList.setAdapter(adapter);

        return rootView;
    }


    @Override
    public void a(final Bundle savedInstanceState)
    {
        super.a(savedInstanceState);

        savedState = savedInstanceState;
        Log.d("ShowFavoriteFragment", "In method onCreate");
        w().a(0, this);
    }

    @Override
    public void c(final Bundle savedInstanceState)
    {
        super.c(savedInstanceState);
    }

    @Override
    public void onAttach(final Activity activity)
    {
        super.onAttach(activity);

        try {
            contactSelectedListener = (ContactSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnContactSelectedListener");
        }
    }

    @Override
    public void g()
    {
        super.g();

        /** Allows contact to have "activated" state when user selects it */
        if (n().getSupportFragmentManager().a(R.id.showdetails_fragment) != null)
        {
            favoriteList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }

        try
        {
            contactClickedListener = (ContactClickedListener) r();
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(r().toString() + " must implement OnContactClickedListener");
        }
    }

    @Override
    public void z()
    {
        super.z();
        Log.d("ShowFavoriteFragment", "In method onResume");
    }

    @Override
    public void d(Bundle outState)
    {
        super.d(outState);
        if (n().getSupportFragmentManager().a(R.id.showdetails_fragment) != null)
        {
            outState.putInt("selectedItem", favoriteList.getCheckedItemPosition());
        }
    }

    @Override
    public void A()
    {
        super.A();
        Log.d("ShowFavoriteFragment", "In method onPause");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void clearSelection()
    {
        int position = favoriteList.getCheckedItemPosition();
        favoriteList.setItemChecked(position, false);
    }

}
