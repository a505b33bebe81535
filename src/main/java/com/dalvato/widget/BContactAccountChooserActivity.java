/*
 * Provides the contact-account chooser logic for a host Activity that passes itself in, rather
 * than acting as an Activity itself. The caller constructs it, may set the account filter or
 * mReadOnlyFilter, then calls onCreate. onCreate queries ContactAccountFactory and reports whether
 * any accounts were found. createAdapter then renders that same account list, so list positions
 * line up with account indices. When the user has checked rows, managedCheckedItem maps the
 * checked positions back to accounts and hands them to the IActionClick listener.
 */
package com.dalvato.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.orange.phonebackup.R;
import com.dalvato.account.ContactAccount;
import com.dalvato.account.ContactAccountFactory;
import com.dalvato.account.ContactAccountParserConfig;
import com.dalvato.app.AppConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BContactAccountChooserActivity {
	
	/**
	 * Prefix prepended to every message logged under the "PHONEBACKUP" tag.
	 */
	private static final String TAG = BContactAccountChooserActivity.class.getSimpleName() + " - ";
	
	/**
	 * Filled by onCreate and read by both the adapter and managedCheckedItem, so index i here is
	 * row i in the list; null or empty when the query found nothing.
	 */
	public ArrayList<ContactAccount> mContactAccounts;
	
	/** 
	 * Receives and provides the selected contact accounts.
	 */
	public interface IActionClick {
		public void saveSelectedData(ContactAccount[] pContactAccounts);
		public ContactAccount[] loadSelectedData();
	}

	/**
	 * Set in onCreate; managedCheckedItem skips the callback when it is null.
	 */
	protected IActionClick mIActionClick;
	protected Activity mParent;
    /**
     * Only read by the query in onCreate, so it must be set before onCreate to have any effect.
     */
    public boolean mReadOnlyFilter;
    private String mAccountFilter;
	
	private final static String DEFAULT_ACCOUNT_FILTER_STRING = ".voxsyncadapter";

	/**
	 * A null or empty argument keeps the previous filter. A new filter only applies at the next
	 * onCreate.
	 */
	public void setAccountFilter(String a_AccountFilter) {
		if (!TextUtils.isEmpty(a_AccountFilter)) {
			mAccountFilter = a_AccountFilter;
		}
		else {
			if (AppConfig.DEBUG) Log.d("PHONEBACKUP", TAG + "setAccountFilter unable to set empty account filter");
		}
  	}

    public BContactAccountChooserActivity() {
	   mReadOnlyFilter = false;
	   mAccountFilter = DEFAULT_ACCOUNT_FILTER_STRING;
  	}
	
    /**
     * onCreate 
     * @param savedInstanceState
     */
    public boolean onCreate(Bundle savedInstanceState, Activity a_Parent, IActionClick a_IActionClick, ContactAccountParserConfig a_ContactAccountParserConfig) {
    	// Same as the five-argument form with a_AccountsNotEmpty false.
    	return onCreate(savedInstanceState, a_Parent, a_IActionClick, a_ContactAccountParserConfig, false);
    }
    
    /**
	 * onCreate
	 * 
	 * @param savedInstanceState
	 */
    public boolean onCreate(Bundle savedInstanceState, Activity a_Parent, IActionClick a_IActionClick, ContactAccountParserConfig a_ContactAccountParserConfig, boolean a_AccountsNotEmpty) {
    	// Stays false for both a null and an empty result, so the host cannot tell those cases
    	// apart from the return value alone.
    	boolean result = false;
    	if (AppConfig.DEBUG)
			Log.d("PHONEBACKUP", TAG + "onCreate");
    	mParent = a_Parent;
    	mIActionClick = a_IActionClick;
    	
    	// Replaces any list from an earlier call, using the parent Activity as the query context.
    	mContactAccounts = ContactAccountFactory.queryContactAccounts(mParent,  mAccountFilter, mReadOnlyFilter, a_ContactAccountParserConfig, a_AccountsNotEmpty);
		
		if (mContactAccounts == null) {
			if (AppConfig.DEBUG)
				Log.w("PHONEBACKUP", TAG + "onCreate contactAccount null, so finish");
		}
		else if (mContactAccounts.size() <= 0) {
			if (AppConfig.DEBUG)
				Log.w("PHONEBACKUP", TAG + "onCreate no contactAccount available, so finish");
		}
		else {
			result = true;
		}
		return result;
    }
    
    /**
     * Passes the checked contact accounts to the IActionClick listener.
     */
    
    public void managedCheckedItem(SparseBooleanArray a_CheckedItemPositions) {
    	if (AppConfig.DEBUG)
			Log.d("PHONEBACKUP", TAG + "managedCheckedItem");
    	
 	   	// A null argument only logs, and the listener is not called.
 	   	if (a_CheckedItemPositions == null) {
 	   		if (AppConfig.DEBUG)
				Log.e("PHONEBACKUP", TAG + "managedCheckedItem FAILED invalid parameter");
 	   	}
 	    else {
 	    	// The array is sized to the entries held by the sparse array, then trimmed to the checked
 	    	// accounts. Checked accounts are copied in list order from the start.
 	    	ContactAccount[] selectedContactAccount = new ContactAccount[a_CheckedItemPositions.size()];
 	    	int selectedIndex = 0;
  		   	// Walks the account list, not the sparse array, so checked positions past the list end
  		   	// are ignored. Example: accounts [A,B,C] with entries {0:true,1:false,2:true} gives an
  		   	// array of size 3, fills [A,C,null], and selectedIndex ends at 2, so copyOf passes
  		   	// [A,C].
  		   	for (int i = 0; i < mContactAccounts.size(); i++) {
  		   		if (a_CheckedItemPositions.get(i)) {
  		   			selectedContactAccount[selectedIndex] = mContactAccounts.get(i);
  		   			selectedIndex++;
  		   		}
  		   	}
  		   	// Requires a successful onCreate first, since mContactAccounts is read above without a
  		   	// null check.
  		   	if (mIActionClick != null) {
  		   		mIActionClick.saveSelectedData(Arrays.copyOf(selectedContactAccount, selectedIndex));
  		   	}
 	    }
 	}
    
    public ContactAccountAdapter createAdapter(Context a_Context, int a_idRes)
    {
   	 // Builds the compact row form, with type hidden and name shown only when the account allows
   	 // it.
   	 return createAdapter(a_Context, a_idRes, false);
    }
    
    public ContactAccountAdapter createAdapter(Context a_Context, int a_idRes, boolean a_Exploded)
    {
   	 // The adapter keeps this same list object, so its rows stay aligned with managedCheckedItem's
   	 // indices.
   	 return new ContactAccountAdapter(a_Context, a_idRes, mContactAccounts, a_Exploded);
    }
    
	private static class ContactAccountAdapter extends ArrayAdapter {

		private final LayoutInflater mInflater;

		/**
		 * Layout resource inflated for every new row; it may omit any of the name, icon, details
		 * or type views.
		 */
		private int midRes = -1;

		private List<ContactAccount> mListContactAccounts;

		/**
		 * Fixed for the adapter's life. When true, every row shows name and type; when false, type
		 * is hidden and name depends on isNameVisible.
		 */
		private boolean mExploded;

		/**
		 * Constructor
		 * 
		 * @param context
		 * @param a_idRes 
		 * @param objects
		 * @param a_Exploded 
		 */
		public ContactAccountAdapter(Context context, int a_idRes, List<ContactAccount> objects, boolean a_Exploded) {
			super(context, a_idRes, objects);
			midRes = a_idRes;
			mListContactAccounts = objects;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mExploded = a_Exploded;
		}

		/** {@inheritDoc} */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			// A recycled row already carries the Holder set as its tag in newView.
			if (convertView == null) {
				v = newView(position, parent);
			} else {
				v = convertView;
			}
			bindView(v, position);
			return v;
		}

		/**
		 * newView
		 * 
		 * @param position
		 * @param parent
		 * 
		 * @return the view
		 */
		public View newView(int position, ViewGroup parent) {
			// Passing parent with attachToRoot false gives the row its layout params without
			// adding it to the parent.
			View res = mInflater.inflate(midRes, parent, false);
			Holder holder = new Holder(res);
			res.setTag(holder);
			return res;
		}

		/**
		 * bindView
		 * 
		 * @param view
		 * @param position
		 */
		public void bindView(View view, int position) {
			// Each view is checked for null because the layout may lack that id.
			Holder holder = (Holder) view.getTag();
			if (holder.name != null) {
				holder.name.setText(mListContactAccounts.get(position).displayLabel);
			}
			if (holder.details != null) {
				if ((mExploded == true) || (mListContactAccounts.get(position).isNameVisible() == true)) {
					holder.details.setText(mListContactAccounts.get(position).name);
				} else {
					// Cleared so a recycled row does not keep a name from an earlier account.
					holder.details.setText("");
				}
			}
			if (holder.type != null) {
				if (mExploded == true) {
					holder.type.setText(mListContactAccounts.get(position).type);
				} else {
					holder.type.setVisibility(View.GONE);
				}
			}
			if (holder.icon != null) {
				holder.icon.setImageDrawable(mListContactAccounts.get(position).icon);
			}
		}

		/**
		 * Cache of the children views for a contact account list item.
		 */
		private static class Holder {
			/**
			 * Any of these stays null when the inflated layout has no view with the matching id.
			 */
			public TextView name;
			public ImageView icon;
			public TextView details;
			public TextView type;

			/**
			 * Constructor
			 * 
			 * @param v
			 */
			public Holder(View v) {
				name = (TextView) v.findViewById(R.id.name);
				icon = (ImageView) v.findViewById(R.id.icon);
				details = (TextView) v.findViewById(R.id.details);
				type = (TextView) v.findViewById(R.id.type);
			}
		}
	}
}
