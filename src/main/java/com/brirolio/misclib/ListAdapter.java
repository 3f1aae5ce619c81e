/*
 * Feeds a list with one TextView per Liste entry, showing its titre in black 18-size text with 12
 * dp padding. getItem returns the Liste itself, and the id is the position.
 */
package com.brirolio.misclib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class ListAdapter extends BaseAdapter {
	private Context context;
	private Liste[] liste;

	public ListAdapter(Context context, Liste[] liste) {
		this.context = context;
		this.liste = liste;
	}

	@Override
	public int getCount() {
		return liste.length;
	}

	@Override
	public Object getItem(int position) {
		return liste[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is a row this method created earlier, so the cast holds. Only new rows are
		// styled; recycled rows just get new text.
		TextView tv = (TextView) convertView;
		if (tv == null) {
			tv = new TextView(context);
			tv.setTextColor(0xff000000);
			tv.setTextSize(18);
			// 12 dp converted to pixels with the stored screen density.
			int p = Misc.givesize(12);
			tv.setPadding(p, p, p, p);
		}
		tv.setText(liste[position].titre);
		return tv;
	}
}
