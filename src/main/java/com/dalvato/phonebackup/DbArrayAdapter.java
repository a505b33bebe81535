/*
 * Renders the database names for DbSelectionActivity, asking PickerInf whether each row is a media
 * row or a plain check row. The Wi-Fi state is cached at construction and by refreshWifiStatus,
 * and getView reads only that cache. Callers must therefore refresh it and redraw when
 * connectivity changes. Media rows show either a Wi-Fi-required note or the selected item count;
 * other rows show the selected or unselected icon.
 */
package com.dalvato.phonebackup;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.orange.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.service.impl.PhoneStateManager;

public class DbArrayAdapter extends ArrayAdapter<String> {

	private DbSelectionActivity.PickerInf mPickerInf;

	private int mLayout;
	private LayoutInflater mInflater;
	private Drawable mSelectedIcon;
	private Drawable mUnselectedIcon;
	private boolean mWifiEnabled;

	public DbArrayAdapter(Context a_Context, int a_Resource, int a_TextViewResourceId, String[] a_DbNames, DbSelectionActivity.PickerInf dbPickerInf, Drawable a_SelectedIcon, Drawable a_UnselectedIcon) {
		super(a_Context, a_Resource, a_TextViewResourceId, a_DbNames);

		mLayout = a_Resource;
		mInflater = (LayoutInflater)a_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mPickerInf = dbPickerInf;
		mSelectedIcon = a_SelectedIcon;
		mUnselectedIcon = a_UnselectedIcon;

		refreshWifiStatus(a_Context);
	}

	/**
	 * This updates only the cached flag; rows already on screen change only after they are
	 * redrawn.
	 */
	public void refreshWifiStatus(Context a_Context) {
		mWifiEnabled = PhoneStateManager.isWifiNetWork(a_Context);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is never reused.
		View view = mInflater.inflate(mLayout, parent, false);

		final TextView text = (TextView)view.findViewById(R.id.database_name);
		final ImageView icon = (ImageView)view.findViewById(R.id.icon);

		text.setText(getItem(position));

		if (mPickerInf.isMedia(position)) {
			final TextView text2 = (TextView)view.findViewById(R.id.text);
			text2.setVisibility(View.VISIBLE);

			// Without Wi-Fi, a media row either shows an arrow (when the settings button is
			// enabled) or is disabled with no icon.
			if (!mWifiEnabled) {
				text2.setText(R.string.wifi_required);
				if (AppConfig.ENABLE_BUTTON_WIFI_SETTINGS) {
					icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.my_arrow));
				} 
				else { 					
					// grey the line item if disabled 
					view.setEnabled(false);
					// remove the icon margins
					final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) icon.getLayoutParams();
					// No image is set on this branch, so the margins are cleared so the empty icon
					// takes no space.
					mlp.setMargins(0, 0, 0, 0);
				}
			}

			else {
				// PickerInf's item count for this row is substituted into the item_selected format
				// string.
				text2.setText(String.format(getContext().getString(R.string.item_selected), mPickerInf.getItemCount(position)));
				icon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.my_arrow));
			}
		}
		else {
			if (mPickerInf.isChecked(position)) {
				icon.setImageDrawable(mSelectedIcon);
			}
			else {
				icon.setImageDrawable(mUnselectedIcon);
			}
		}

		// The row's icon view is stored as the tag, so code holding the row can reach the icon
		// without another lookup.
		view.setTag(icon);
		return view;
	}

}
