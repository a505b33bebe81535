/*
 * Shows the details of one sync history record, loaded through SyncProvider.loadHistory with the
 * id passed in the launching intent. onCreate picks a compact or a full layout and calls fillView;
 * fillView either fills fixed text fields from the first database entry, or builds a ListView
 * whose header holds the summary and whose footers hold one row per database entry. In tabs mode,
 * the device/server buttons call onClick, which sets mDevice, reloads the full layout and calls
 * fillView again. The static helpers turn raw milliseconds, byte counts and timestamps into
 * display strings.
 */
package com.dalvato.phonebackup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.orange.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.engine.engineclient.TDataBaseParameters;
import com.dalvato.sync.client.provider.SyncProvider;

import java.util.ArrayList;

public class SyncHistoryActivity extends Activity implements View.OnClickListener {

	/**
	 * Intent extra key holding the history record id as a long.
	 */
	public static final String ID         = "Id";

    private static final String TAG = "SyncHistoryActivity - ";

    /**
     * History record id passed to SyncProvider.loadHistory; it is -1 when the intent carries no ID
     * extra.
     */
    private long mId;
    private LayoutInflater mInflater;
    /**
     * In tabs mode, true shows device-side counts and false shows server-side counts; it keeps its
     * value across the rebuilds done in onClick.
     */
    private boolean mDevice = true;


	/**
	 * Overwrite from Activity.
	 * @param	a_Icicle	Bundle.
	 */
	@Override
	protected void onCreate(Bundle a_Icicle) {
        if(AppConfig.DEBUG) Log.d("PHONEBACKUP",  TAG + "onCreate");
        super.onCreate(a_Icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A positive id, or either AppConfig display flag, selects the full layout; otherwise the
        // compact layout is used and fillView takes its no-list branch if that layout has no
        // history_list.
        mId = getIntent().getLongExtra(ID, -1);
        if (mId > 0 || AppConfig.DISPLAY_COMPLETE_HISTORY || AppConfig.DISPLAY_HISTORY_IN_TABS) {
        	setContentView(R.layout.sync_history_full);
        } else {
        	setContentView(R.layout.sync_history);
		}

        // Sends a broadcast with this fixed action each time the screen is created, before any
        // history is loaded.
        sendBroadcast(new Intent("com.dalvato.SyncScheduleManager.phonebackup.hidecannotsyncschedulenotification"));

    	// Must run after setContentView, because fillView finds every target view in the current
    	// layout.
    	fillView();
	}


	@Override
	public void onClick(View a_View) {
        if(AppConfig.DEBUG) Log.d("PHONEBACKUP",  TAG + "onClick");
        // button_positive is labelled as the server tab and button_negative as the device tab in
        // fillView.
        switch(a_View.getId()) {
        case R.id.button_positive:
			mDevice = false;
            // Setting the layout again gives fillView a fresh ListView, so the header and footer
            // views are not added a second time to the old list.
            setContentView(R.layout.sync_history_full);
	    	fillView();
        	break;
        case R.id.button_negative:
			mDevice = true;
            setContentView(R.layout.sync_history_full);
	    	fillView();
        	break;
        }
	}


	/**
	 * Set text in a view.
     * @param	a_ViewId	View identifier
     * @param	a_Value		Text to set
	 */
	protected void setText (int a_ViewId, String a_Value) {
        if(AppConfig.DEBUG) Log.d("PHONEBACKUP",  TAG + "setText");
        // A null value leaves the view's current text unchanged, and an id missing from the layout
        // is ignored.
        if (a_Value != null) {
			TextView tv = (TextView) findViewById(a_ViewId);
	        if (tv != null) {
	        	tv.setText(a_Value);
	        }
		}
	}

	/**
	 * Set text in a view.
     * @param   a_Root      view containing view to find
     * @param	a_ViewId	View identifier
     * @param	a_Value		Text to set
	 */
	protected void setText (View a_Root, int a_ViewId, String a_Value) {
        if(AppConfig.DEBUG) Log.d("PHONEBACKUP",  TAG + "setText");
        // Same as the method above, but it searches inside a view that may not be attached yet,
        // such as an inflated list header or row.
        if (a_Value != null) {
			TextView tv = (TextView) a_Root.findViewById(a_ViewId);
	        if (tv != null) {
	        	tv.setText(a_Value);
	        }
		}
	}

	/**
	 * Set text in a view.
     * @param   a_Root      view containing view to find
     * @param	a_ViewId	View identifier
     * @param	a_ResId		String resource of the text to set
	 */
	protected void setText (View a_Root, int a_ViewId, int a_ResId) {
        if(AppConfig.DEBUG) Log.d("PHONEBACKUP",  TAG + "setText");
        // A resource id of 0 is skipped, so a caller can pass 0 to mean that there is no text.
        if (a_ResId != 0) {
			TextView tv = (TextView) a_Root.findViewById(a_ViewId);
	        if (tv != null) {
	        	tv.setText(a_ResId);
	        }
		}
	}


	/**
	 * Show a view.
     * @param   a_Root      view containing view to find
	 * @param	a_ViewId	View identifier.
	 */
	protected void showView (View a_Root, int a_ViewId) {
        if(AppConfig.DEBUG) Log.d("PHONEBACKUP",  TAG + "showView");
        // All three visibility helpers do nothing when the id is not found under the root.
        View v = a_Root.findViewById(a_ViewId);
        if (v != null) {
        	v.setVisibility(View.VISIBLE);
        }
	}

	/**
	 * Hide a view. It is not visible but keep its place in layout.
     * @param   a_Root      view containing view to find
	 * @param	a_ViewId	View identifier.
	 */
	protected void hideView (View a_Root, int a_ViewId) {
        if(AppConfig.DEBUG) Log.d("PHONEBACKUP",  TAG + "hideView");
        View v = a_Root.findViewById(a_ViewId);
        if (v != null) {
        	v.setVisibility(View.INVISIBLE);
        }
	}

	/**
	 * Remove a view: it is not visible and does not keep its place in layout.
     * @param   a_Root      view containing view to find
	 * @param	a_ViewId	View identifier.
	 */
	protected void removeView (View a_Root, int a_ViewId) {
        if(AppConfig.DEBUG) Log.d("PHONEBACKUP",  TAG + "removeView");
        View v = a_Root.findViewById(a_ViewId);
        if (v != null) {
        	v.setVisibility(View.GONE);
        }
	}


	/**
	 * Fill information in fields.
	 */
	protected void fillView () {
        // A null result closes the screen with RESULT_CANCELED and builds no views.
        SyncProvider.TVoxSyncHistory history = SyncProvider.loadHistory(this, mId);
        if(AppConfig.DEBUG) Log.d("PHONEBACKUP",  TAG + "fillView");
        if (history == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
			ListView list = (ListView) findViewById(R.id.history_list);
			// Without a history_list view, the summary fields in the content view are filled
			// directly.
			if (list == null) {
		        setText(R.id.history_date, getFormattedDate(history.Date, this));
		        setText(R.id.history_duration, getFormattedTime(history.Duration));
		        setText(R.id.history_size, getFormattedSize(history.Size));
		        TextView status = (TextView) findViewById(R.id.history_status);
		        // Each listed error code has its own status string; any other code, including
		        // values not listed here, shows the generic failure text.
		        switch (history.Error) {
		        case 0:
		        	status.setText(R.string.history_status_ok);
		        	break;
		        case 8197:
		        	status.setText(R.string.history_status_stopped);
		        	break;
		        case 8216:
		        	status.setText(R.string.history_status_network_roaming);
		        	break;
		        case 8217:
		        	status.setText(R.string.history_status_network_wifi);
		        	break;
		        case 8218:
		        	status.setText(R.string.history_status_network_unavailable);
		        	break;
		        case 8221:
		        	status.setText(R.string.history_status_sim_swap_forbidden);
		        	break;
		        case 8225:
		        	status.setText(R.string.history_status_partial_sync);
		        	break;
		        case 8227:
		        	status.setText(R.string.history_status_low_battery);
		        	break;
		        case 8229:
		        	status.setText(R.string.history_status_token_expired);
		        	break;
		        default:
			        status.setText(R.string.history_status_ko);
		        	break;
		        }
		        if (history.Databases != null) {
		        	// Only the first database entry is shown in this form; in the ResultsValues
		        	// columns, 0 is added, 1 is deleted and 2 is modified.
		        	TDataBaseParameters params = (TDataBaseParameters) history.Databases.get(0);
		        	// Row 2 holds the device results, row 0 the server results.
		        	int addedDevice = params.ResultsValues[2][0];
		        	int modifiedDevice = params.ResultsValues[2][2];
		        	int deletedDevice = params.ResultsValues[2][1];
		        	int addedServer = params.ResultsValues[0][0];
		        	int modifiedServer = params.ResultsValues[0][2];
		        	int deletedServer = params.ResultsValues[0][1];
			        setText(R.id.history_added_device, Integer.toString(addedDevice));
			        setText(R.id.history_modified_device, Integer.toString(modifiedDevice));
			        setText(R.id.history_deleted_device, Integer.toString(deletedDevice));
			        setText(R.id.history_added_server, Integer.toString(addedServer));
			        setText(R.id.history_modified_server, Integer.toString(modifiedServer));
			        setText(R.id.history_deleted_server, Integer.toString(deletedServer));
		        }
			} else {
		        // Kept in a field so the same inflater is reused for the header, the button bar
		        // and every item row below.
		        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        TextView test = new TextView(this);
		        test.setText("test");
		        list.setEmptyView(test);
				// Inflated with no parent because ListView attaches the view itself when it is
				// added as a header.
				View header = mInflater.inflate(R.layout.sync_history_header, null, false);
				// The button bar is added as a header before the summary header, so it appears at
				// the top of the list.
				if (AppConfig.DISPLAY_HISTORY_IN_TABS) {
					View twobuttons = mInflater.inflate(R.layout.two_buttons_bar, null, false);
					Button device = (Button) twobuttons.findViewById(R.id.button_negative);
					device.setText(R.string.history_device);
					device.setOnClickListener(this);
					// Marks the button of the tab that mDevice selects, so the selection shows
					// after each rebuild.
					if (mDevice) {
						device.setSelected(true);
					}
					Button server = (Button) twobuttons.findViewById(R.id.button_positive);
					server.setText(R.string.history_server);
					server.setOnClickListener(this);
					if (!mDevice) {
						server.setSelected(true);
					}
					list.addHeaderView(twobuttons);
					showView(header, R.id.separator_top);
				}
		        setText(header, R.id.history_date, getFormattedDate(history.Date, this));
		       	showView(header, R.id.history_type_text);
		       	showView(header, R.id.history_type);
		       	showView(header, R.id.separator_type);
		        // Types 0 and 2 show the backup label; any other type shows the restore label.
		        if (history.Type == 0 || history.Type == 2) {
		        	setText(header, R.id.history_type, R.string.history_type_backup);
		        } else {
		        	setText(header, R.id.history_type, R.string.history_type_restore);
		        }
		        setText(header, R.id.history_duration, getFormattedTime(history.Duration));
		        setText(header, R.id.history_size, getFormattedSize(history.Size));
		        int status = 0;
		        // Uses the same error-code mapping as the compact branch, but stores the string
		        // resource id and sets it on the header view.
		        switch (history.Error) {
		        case 0:
		        	status = R.string.history_status_ok;
		        	break;
		        case 8197:
		        	status = R.string.history_status_stopped;
		        	break;
		        case 8216:
		        	status = R.string.history_status_network_roaming;
		        	break;
		        case 8217:
		        	status = R.string.history_status_network_wifi;
		        	break;
		        case 8218:
		        	status = R.string.history_status_network_unavailable;
		        	break;
		        case 8221:
		        	status = R.string.history_status_sim_swap_forbidden;
		        	break;
		        case 8225:
		        	status = R.string.history_status_partial_sync;
		        	break;
		        case 8227:
		        	status = R.string.history_status_low_battery;
		        	break;
		        case 8229:
		        	status = R.string.history_status_token_expired;
		        	break;
		        default:
				        status = R.string.history_status_ko;
		        	break;
		        }
		        if (status != 0) {
		        	setText(header, R.id.history_status, getString(status));
		        }
				list.addHeaderView(header);
				// Turns off the dividers after header views, so no line appears between the
				// summary and the first item row.
				list.setHeaderDividersEnabled(false);
		        if (history.Databases != null) {
		        	// Each database entry becomes a footer view instead of an adapter item, so the
		        	// rows keep their order and need no recycling.
		        	for (TDataBaseParameters params : (ArrayList<TDataBaseParameters>) history.Databases) {
		        		String item = null;
		        		boolean showItem = false;
		        		boolean hideDeviceOperations = false;
		        		boolean hideServerOperations = false;
		        		// Only these five database ids get a row; any other id leaves showItem
		        		// false and is skipped.
		        		switch (params.DbId) {
		        		case 2:
		        			item = getString(R.string.history_contact);
			        		showItem = true;
		        		break;
		        		case 64:
		        			item = getString(R.string.history_sms);
			        		showItem = true;
		        		break;
		        		case 4096:
		        			item = getString(R.string.history_photo);
			        		showItem = true;
		        		break;
		        		case 8192:
		        			item = getString(R.string.history_video);
			        		showItem = true;
		        		break;
		        		case 2048:
		        			item = getString(R.string.history_event);
			        		showItem = true;
		        		break;
		        		}
		        		if (showItem) {
			        		// Set operation to show in history.
			        		switch (params.nSyncTask) {
			        		case 202:
			        		case 203:
			        		case 207:
			        		case 208:
			        			hideDeviceOperations = true;
			        		break;
			        		case 204:
			        		case 205:
			        		case 209:
			        		case 210:
			        			hideServerOperations = true;
			        		break;
			        		}
				        	// Reads the counts for both sides before the layout mode is known,
				        	// since either branch may use them.
				        	int addedDevice = params.ResultsValues[2][0];
				        	int modifiedDevice = params.ResultsValues[2][2];
				        	int deletedDevice = params.ResultsValues[2][1];
				        	int addedServer = params.ResultsValues[0][0];
				        	int modifiedServer = params.ResultsValues[0][2];
				        	int deletedServer = params.ResultsValues[0][1];
				        	if (AppConfig.DISPLAY_HISTORY_IN_TABS) {
				        		// An entry whose selected side is hidden for its task gets no row
				        		// at all in the current tab.
				        		if ((mDevice && !hideDeviceOperations) || (!mDevice && !hideServerOperations)) {
						        	View item_view = mInflater.inflate(R.layout.sync_history_item, null, false);
							        setText(item_view, R.id.history_item, item);
							        // The tabs form shows a single column: the side labels and the
							        // separator are removed, and the server fields are made
							        // invisible so they keep their space.
							        removeView(item_view, R.id.history_device);
							        removeView(item_view, R.id.history_server);
							        removeView(item_view, R.id.separator_device);
							        hideView(item_view, R.id.history_added_server);
							        hideView(item_view, R.id.history_modified_server);
							        hideView(item_view, R.id.history_deleted_server);
				        			if (mDevice) {
								        setText(item_view, R.id.history_added_device, Integer.toString(addedDevice));
								        setText(item_view, R.id.history_modified_device, Integer.toString(modifiedDevice));
								        setText(item_view, R.id.history_deleted_device, Integer.toString(deletedDevice));
				        			} else {
								        // Server counts go into the device fields, which are the
								        // only visible count column in this mode.
								        setText(item_view, R.id.history_added_device, Integer.toString(addedServer));
								        setText(item_view, R.id.history_modified_device, Integer.toString(modifiedServer));
								        setText(item_view, R.id.history_deleted_device, Integer.toString(deletedServer));
				        			}
							        list.addFooterView(item_view);
				        		}
			        		} else {
					        	View item_view = mInflater.inflate(R.layout.sync_history_item, null, false);
						        setText(item_view, R.id.history_item, item);
			        			// Hidden columns use INVISIBLE rather than GONE, so the device and
			        			// server columns stay lined up from one row to the next.
			        			if (hideDeviceOperations) {
							        hideView(item_view, R.id.history_device);
							        hideView(item_view, R.id.history_added_device);
							        hideView(item_view, R.id.history_modified_device);
							        hideView(item_view, R.id.history_deleted_device);
			        			} else {
							        setText(item_view, R.id.history_added_device, Integer.toString(addedDevice));
							        setText(item_view, R.id.history_modified_device, Integer.toString(modifiedDevice));
							        setText(item_view, R.id.history_deleted_device, Integer.toString(deletedDevice));
			        			}
			        			if (hideServerOperations) {
							        hideView(item_view, R.id.history_server);
							        hideView(item_view, R.id.history_added_server);
							        hideView(item_view, R.id.history_modified_server);
							        hideView(item_view, R.id.history_deleted_server);
			        			} else {
							        setText(item_view, R.id.history_added_server, Integer.toString(addedServer));
							        setText(item_view, R.id.history_modified_server, Integer.toString(modifiedServer));
							        setText(item_view, R.id.history_deleted_server, Integer.toString(deletedServer));
			        			}
						        list.addFooterView(item_view);
				        	}
				        }
		        	}
		        }
		        // The list gets a one-element adapter using sync_history_empty_item, set after all
		        // header and footer views have been added, as older Android versions require.
		        String[] empty = new String[1];
		        empty[0] = "test";
		        list.setAdapter(new SyncHistoryArrayAdapter(this, R.layout.sync_history_empty_item, 0, empty));
			}
        }
	}


    /**
     * Give a long date. Returns a string date readable by user.
	 * @param	a_Date		Date in a long.
     * @param   a_Context   Application context.
     * @return  The string readable by user.
     */
    public static String getFormattedDate(long a_Date, Context a_Context) {
        if(AppConfig.DEBUG) Log.d("PHONEBACKUP",  TAG + "getFormattedDate");
        // Shows the abbreviated month, the day and the time, with capitalised AM/PM and no year,
        // in the device locale.
        int flags = DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR
        			| DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_SHOW_TIME;
        return DateUtils.formatDateTime(a_Context, a_Date, flags);
    }

    /**
     * Give time in ms. Returns a string time readable by user.
	 * @param	a_Date		Time in a long.
     * @return  The string readable by user.
     */
    public static String getFormattedTime(long a_Date) {
        String result = null;
        StringBuilder time = new StringBuilder();
        // Any value below 1000 ms, including zero or a negative value, shows as one second.
        if (a_Date < 1000) {
        	// Less than 1s: show 1 second rather than 0.
        	result = "00:00:01";
        } else {
        	long s = a_Date/1000;
	        // Hours are padded to at least two digits but never cut; for example, 3,723,500 ms
	        // gives s=3723, h=1, m=123/60=2 and s=3, which is "01:02:03".
	        long h = s/3600;
	        if (h < 10) {
	        	time.append("0");
	        }
	        time.append(h);
	        time.append(":");
	        long m = (s%3600) / 60;
	        if (m < 10) {
	        	time.append("0");
	        }
	        time.append(m);
	        time.append(":");
	        // Reduces s to the seconds within the current minute after hours and minutes are taken
	        // out.
	        s = s%60;
	        if (s < 10) {
	        	time.append("0");
	        }
	        time.append(s);
	        result = time.toString();
        }
        return result;
    }


    /**
     * Give size in bytes. Returns a string size readable by user.
	 * @param	a_Size		Size in bytes in a long.
     * @return  The string readable by user.
     */
    public String getFormattedSize(long a_Size) {
        StringBuilder size = new StringBuilder();
        // Values below 1024 are shown as a plain number with no unit string.
        if (a_Size < 1024) {
        	// Less than 1kB.
        	size.append(a_Size);
        } else if (a_Size < 1024*1024) {
        	// Less than 1MB.
	        size.append(a_Size/1024);
	        size.append(getString(R.string.history_size_kb));
        } else {
	        // From 1,048,576 bytes upward the value is shown in whole megabytes, again truncated.
	        size.append(a_Size/(1024*1024));
	        size.append(getString(R.string.history_size_mb));
        }
        return size.toString();
    }

}
