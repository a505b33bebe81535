package com.dalvato.phonebackup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

/**
 * Adapter of the history list, whose content lives in its header and footer views: its rows are
 * empty placeholders that cannot be selected.
 */
public class SyncHistoryArrayAdapter extends ArrayAdapter<String> {

	private int mLayout;
	private LayoutInflater mInflater;

	public SyncHistoryArrayAdapter(Context a_Context, int a_Resource, int a_TextViewResourceId, String[] a_Objects) {
		super(a_Context, a_Resource, a_TextViewResourceId, a_Objects);

		mLayout = a_Resource;
		mInflater = (LayoutInflater)a_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The placeholder text is never shown.
		if (convertView != null) {
			return convertView;
		}
		return mInflater.inflate(mLayout, parent, false);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}
}
