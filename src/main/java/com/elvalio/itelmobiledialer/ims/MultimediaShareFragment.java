/*
 * Shows a grid of four sharing icons, ordered camera, video, picture and collection, and gives
 * each icon's button its own SharingOptionClickListener built from the adapter and the item's
 * position. The hosting activity must implement OnOptionClickedListener. onAttach stores it in
 * optionListener, and onAttach runs before onCreateView builds the grid.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;

import com.elvalio.mobiledialer.apollo.max_tone.R;

public final class MultimediaShareFragment extends Fragment {
    OnOptionClickedListener optionListener;

    final class SharingOptionAdapter extends BaseAdapter {
        /**
         * Reference to the enclosing fragment, reachable from the adapter.
         */
        final MultimediaShareFragment fragment = MultimediaShareFragment.this;
        private Context context;
        /**
         * An option's position is its index here: 0 camera, 1 video, 2 picture, 3 collection;
         * getCount is this array's length, so 4.
         */
        public Integer[] icons = {R.drawable.device_access_camera, R.drawable.device_access_video, R.drawable.ic_content_picture, R.drawable.collections_collection};

        public SharingOptionAdapter(Context context) {
            this.context = context;
        }

        public final int getCount() {
            return this.icons.length;
        }

        public final Object getItem(int position) {
            // Returns the drawable resource id at that position, boxed as an Integer.
            return this.icons[position];
        }

        public final long getItemId(int position) {
            // Every item reports id 0, so ids don't tell items apart; position is what
            // distinguishes them.
            return 0;
        }

        public final View getView(int position, View convertView, ViewGroup parent) {
            // A fresh item is inflated on every call and convertView is not reused; attachToRoot
            // is false because the GridView adds the returned view itself.
            View itemView = LayoutInflater.from(this.context).inflate(R.layout.multimedia_sharing_grid_item, parent, false);
            ImageButton iconImage = (ImageButton) itemView.findViewById(R.id.sharing_icon);
            iconImage.setImageResource(this.icons[position]);
            // Each button gets a new listener carrying this adapter and the item's position.
            iconImage.setOnClickListener(new SharingOptionClickListener(this, position));
            return itemView;
        }
    }

    public interface OnOptionClickedListener {
        void onOptionClicked(int optionId);
    }

    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multimedia_share, container, false);
        ((GridView) view.findViewById(R.id.multimedia_share_grid_view)).setAdapter(new SharingOptionAdapter(getActivity()));
        return view;
    }

    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host activity that does not implement OnOptionClickedListener fails here, and the
            // cast error is rethrown with a message.
            this.optionListener = (OnOptionClickedListener) activity;
        } catch (ClassCastException e) {
            StringBuilder sb = new StringBuilder();
            sb.append(getParentFragment().toString());
            sb.append(" must implement OnOptionClickedListener");
            throw new ClassCastException(sb.toString());
        }
    }

    public final void onStart() {
        super.onStart();
    }
}
