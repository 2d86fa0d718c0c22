/*
 * Feeds the emoticon pad with one image per entry of the given list. It also acts as the pad's
 * item-click listener and turns a tap into an emoticon insertion in the activity's input. The
 * constructor registers itself on the activity's pad, so emoPad must already exist when the
 * adapter is built.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.elvalio.itelmobiledialer.util.EmoticonEntry;
import com.elvalio.itelmobiledialer.util.Emoticons;

import java.util.List;

/** The emoticon pad: one image per emoticon; a tap appends its code to the input. */
final class EmoticonAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	private final SendMessageActivity activity;
	private final List<EmoticonEntry> items;

	EmoticonAdapter(SendMessageActivity activity, List<EmoticonEntry> items) {
		this.activity = activity;
		this.items = items;
		activity.emoPad.setOnItemClickListener(this);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// Reuses the recycled view the pad hands back, otherwise builds a new image for the cell.
		ImageView image = view == null ? new ImageView(activity) : (ImageView) view;
		image.setImageResource(items.get(position).imageRes);
		return image;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The activity gets the entry's index in the full Emoticons.entries list, not the position
		// in this adapter's list; an entry missing from that list gives -1.
		activity.insertEmoticon(Emoticons.entries.indexOf(items.get(position)));
	}
}
