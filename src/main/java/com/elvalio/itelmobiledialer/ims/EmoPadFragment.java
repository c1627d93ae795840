/*
 * Shows a grid of emoticons whose column count fits the screen width, and passes the icon resource
 * id of a tapped emoticon to the hosting activity. onAttach casts the activity to
 * OnEmoClickListener and keeps it, onCreateView sizes the grid and binds an EmoAdapter over
 * EmojiUtils.emoticons, and each cell's click handler calls back through the kept listener. The
 * adapter reuses recycled cell views through an EmoViewHolder stored as the view's tag.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.Emoticon;
import com.elvalio.itelmobiledialer.util.EmojiUtils;
import com.elvalio.mobiledialer.apollo.max_tone.R;

import java.util.ArrayList;

public final class EmoPadFragment extends Fragment {
	/**
	 * Set in onAttach, which runs before the view exists, so every cell click has a listener to
	 * call.
	 */
	OnEmoClickListener listener;
	private GridView emoGrid;

	public EmoPadFragment(){
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_emo_pad, container, false);	
		emoGrid = (GridView) v.findViewById(R.id.emo_pad_grid);

		Display display = getActivity().getWindowManager().getDefaultDisplay();
		int width = 0;

		// Display.getSize needs API 13; older platforms read the width directly.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
			Point size = new Point();
			display.getSize(size);
			width = size.x;
		} else {
			width = display.getWidth(); // deprecated
		}
		
		// Each column gets 50 dp, converted to pixels; e.g. width 1080 px at density 3 gives 150
		// px per column and 1080 / 150 = 7.2, truncated to 7 columns.
		float pixel = 50 * getResources().getDisplayMetrics().density;
		int column = (int) (width/pixel);
		
		emoGrid.setNumColumns(column);
		emoGrid.setAdapter(new EmoAdapter(EmojiUtils.emoticons));
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
	}    

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (OnEmoClickListener) activity;
		} catch (ClassCastException e) {
			// Rethrows with a message naming the activity that does not implement the callback.
			throw new ClassCastException(activity.toString() + " must implement OnEmoClickListener"); 
		}
	}

	public final class EmoAdapter extends BaseAdapter {

		private ArrayList<Emoticon> emoticons;

		public EmoAdapter(ArrayList<Emoticon> emoticons) {
			this.emoticons = emoticons;
		}

		@Override
		public int getCount() {
			return emoticons.size();
		}

		@Override
		public Object getItem(int position) {
			return getEmoticon(position);
		}

		private Emoticon getEmoticon(int position){
			return emoticons.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are positions, so they are only stable while the emoticon list is unchanged.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EmoViewHolder viewHolder;
			View v = convertView;
			// A fresh view is inflated and its child views cached in a holder; a recycled view
			// gets its holder back from the tag, which skips findViewById on every bind.
			if(v==null){
				v = getActivity().getLayoutInflater().inflate(R.layout.emoticons_layout, null);
				viewHolder = new EmoViewHolder();
				viewHolder.shortcutView = (TextView) v.findViewById(R.id.emo_shortcut);
				viewHolder.iconView = (ImageView) v.findViewById(R.id.emo_icon);
				v.setTag(viewHolder);
			} else {
				viewHolder = (EmoViewHolder) v.getTag();
			}

			final Emoticon emoticon = getEmoticon(position);
			viewHolder.iconView.setImageResource(emoticon.iconResId);
			viewHolder.shortcutView.setText(emoticon.shortcut);
			// A new listener is set on each bind because a recycled view must report the emoticon
			// now at this position, not the one it showed before.
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					listener.onEmoClick(emoticon.iconResId);
				}
			});

			return v;
		}

	}

	private static final class EmoViewHolder {
		TextView shortcutView;
		ImageView iconView;
	}

	/**
	 * The hosting activity must implement this; it receives the emoticon's icon resource id.
	 */
	public interface OnEmoClickListener{
		public void onEmoClick(int id);
	}
}
