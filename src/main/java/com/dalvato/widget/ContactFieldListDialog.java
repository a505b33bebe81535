/*
 * Shows a dialog listing a contact's fields, each row with its Data1 text and an icon, titled with
 * the contact name when one is given. Tapping a row records its position and dismisses the dialog.
 * getSelectedContactField then returns that field, or null if the dialog closed without a tap.
 * Each show clears the previous choice.
 */
package com.dalvato.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.orange.phonebackup.R;
import com.dalvato.contact.ContactAccess;

import java.util.ArrayList;

public class ContactFieldListDialog extends Dialog implements AdapterView.OnItemClickListener {

	/**
	 * The same list object is handed to the adapter, so a clicked position indexes it directly.
	 */
	private final ArrayList<ContactAccess.ContactField> mContactFields;
	private final Context mContext;
	private final CharSequence mTitle;
	/**
	 * -1 means no row has been chosen since the dialog was last shown.
	 */
	private		  int	  mSelectedPos;

	public static class PhoneNumberAdapter extends BaseAdapter {

        private static class ViewHolder {
            public TextView  text;
            public ImageView icon;
        }
        
	    private final ArrayList<ContactAccess.ContactField> mContactFields;
		private final LayoutInflater 		  mInflater;
		
		public PhoneNumberAdapter(Context context, ArrayList<ContactAccess.ContactField> contactFields) {
			mContactFields = contactFields;
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * @see android.widget.Adapter#getCount()
		 */
		public int getCount() {
			return mContactFields.size();
		}

		/**
		 * @see android.widget.Adapter#getItem(int)
		 */
		public Object getItem(int position) {
			// Returns the position boxed as an Integer, not the ContactField; callers must look up
			// the field in the list themselves.
			return position;
		}

		/**
		 * @see android.widget.Adapter#getItemId(int)
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			final View res;
			final ViewHolder holder;
			final int iconId;

			if (convertView==null) {
				// A row is inflated only when no recycled view is offered; reused rows take their
				// ViewHolder from the tag.
				res = mInflater.inflate(R.layout.methods_list_item, null);
	                    
				holder = new ViewHolder();
				holder.text = (TextView) res.findViewById(R.id.text);
				holder.icon = (ImageView) res.findViewById(R.id.icon);
				res.setTag(holder);
			}
			else {
				res = convertView;
				holder = (ViewHolder) res.getTag();
			}

			holder.text.setText(mContactFields.get(position).Data1);
			iconId = getIconForContactField(mContactFields.get(position));
			holder.icon.setImageResource(iconId);

			return res;
		}
		
		// No icon resource is defined for any field kind or type, so 0 is always returned.
		private static int getIconForContactField(ContactAccess.ContactField contactField) {
			switch (contactField.Kind) {
				case 16:
					switch (contactField.Type) {
						default:
							return 0;
					}
				default:
					switch (contactField.Type) {
						default:
							return 0;
					}
			}
		}
	}

	public ContactFieldListDialog(Context context,
								  CharSequence contactName,
								  ArrayList<ContactAccess.ContactField> contactFields) {
		super(context);

		mContext	= context;
		mTitle		= contactName;
		mContactFields = contactFields;
		mSelectedPos = -1;
	}

	/** {@inheritDoc} */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.methods_list_dlg);

		// The title view is only set and styled, white at size 22, when a contact name was passed.
		if (mTitle!=null) {
			final TextView title = ((TextView) findViewById(android.R.id.title));
			title.setText(mTitle);
			title.setTextSize(22);
			title.setTextColor(Color.WHITE);
		}

		final ListView list = ((ListView) findViewById(android.R.id.list));
		list.setAdapter(new PhoneNumberAdapter(mContext, mContactFields));
		list.setOnItemClickListener(this);
	}

	/** {@inheritDoc} */
	@Override
	public void show() {
		super.show();
		// Reset after super.show, so showing the dialog again forgets the last choice.
		mSelectedPos = -1;
	}

	/** {@inheritDoc} */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Stored before dismiss, so code run on dismissal already sees the chosen position.
		mSelectedPos = position;
		dismiss();
	}

	public ContactAccess.ContactField getSelectedContactField() {
		// Maps the -1 sentinel to null; any other value indexes the list the adapter displayed.
		return (mSelectedPos==-1 ? null : mContactFields.get(mSelectedPos));
	}

}
