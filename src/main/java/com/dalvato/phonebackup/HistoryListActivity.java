package com.dalvato.phonebackup;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.orange.phonebackup.R;
import com.dalvato.app.AppConfig;
import com.dalvato.sync.client.provider.Sync;

/**
 * Lists sync history entries, newest first, and opens SyncHistoryActivity for the tapped one. Rows
 * are queried on a worker thread through QueryHandler.
 */
public class HistoryListActivity extends Activity implements AdapterView.OnItemClickListener {
	private static final String TAG = "HistoryListActivity - ";
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "onCreate");
		}

		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.history_list_activity);
		mListView = (ListView)findViewById(R.id.sync_history_list);
		mListView.setOnItemClickListener(this);
		
		mQueryHandler = new QueryHandler(this);
		
		mAdapter = new MyListAdapter(this, R.layout.history_list_item);
		mListView.setAdapter(mAdapter);
		
		// Remove the cannot schedule sync notification (if there is one)
		// when we open the HistoryListActivity, so that the notification will display again only when there is another 
		// cannot schedule sync event
		sendBroadcast(new Intent("com.dalvato.SyncScheduleManager.phonebackup.hidecannotsyncschedulenotification"));

		startQuery();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "onDestroy");
		}

		// Releases the cursor from the last completed query. It is null if no query has finished
		// yet.
		if (mAdapter != null) {
			Cursor c = mAdapter.getCursor();
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}
		mAdapter = null;
		
		super.onDestroy();
	}

	/* (non-Javadoc)
	 * @see android.widget.AdapterView$OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> a_Parent, View a_View, int a_Position, long a_Id) {
		Intent i = new Intent(this, SyncHistoryActivity.class);
		// a_Id is the row's _id value, passed as a long under the key "Id".
		i.putExtra("Id", a_Id);
		startActivity(i);
	}

	/**
	 * The result arrives later in QueryHandler.onQueryComplete. Any earlier cursor is closed first
	 * so repeated calls do not leave it open.
	 */
	public void startQuery() {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "startQuery");
		}

		if (mAdapter != null) {
			Cursor c = mAdapter.getCursor();
			if (c != null && !c.isClosed()) {
				c.close();
			}
		}

		// CursorAdapter needs a column named _id, and bindView reads index 1, so "date" must stay
		// second in this projection.
		mQueryHandler.startQuery(
			QUERY_TOKEN,
			null,
			Sync.History.CONTENT_URI,
			new String[] {
				"_id",
				"date",
			},
			null,
			null,
			"date DESC"
		);
	}

	public static String getFormattedDate(long a_Date, Context a_Context) {
		if (AppConfig.DEBUG) {
			Log.d("PHONEBACKUP", TAG + "getFormattedDate");
		}

		// a_Date is in milliseconds since the epoch. The output shows a numeric date and the time,
		// with AM/PM capitalised when the 12-hour clock is used.
		int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_NUMERIC_DATE;
		return DateUtils.formatDateTime(a_Context, a_Date, flags);
	}

	protected MyListAdapter mAdapter;
	private ListView mListView;
	private QueryHandler mQueryHandler;
	
	public class MyListAdapter extends CursorAdapter{
		protected LayoutInflater mInflater;
		protected int mLayout;
		
		public MyListAdapter(Context a_Context, int a_Layout) {
			// "null" cursor MANDATORY because no cursor
			// will be initially provided to this CursorAdapter
			super(a_Context, null, true);
			mContext = a_Context;
			mInflater = (LayoutInflater) a_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mLayout = a_Layout;
		}
		
		public void setLoading(boolean a_Loading) {
			mLoading = a_Loading;
		}
		
		public boolean isLoading() {
			return mLoading;
		}
		
        @Override
        public View newView(Context a_Context, Cursor a_Cursor, ViewGroup a_Parent) {
            View view = mInflater.inflate(mLayout, a_Parent, false);
            
            TextView dateView = (TextView) view.findViewById(R.id.sync_date);
            // The date view is cached in the tag so bindView needs no lookup per row.
            view.setTag(dateView);
            return view;
        }
        
        @Override
        public void bindView(View a_View, Context a_Context, Cursor a_Cursor) {
        	TextView dateView = (TextView) a_View.getTag();
        	dateView.setText(getFormattedDate(a_Cursor.getLong(1), mContext));
        }

		/**
		 * True until onQueryComplete delivers the first result.
		 */
		private boolean mLoading = true;
		
		/**
		 * Context used to format dates
		 */
		private Context mContext;
	}

	/**
	 * onQueryComplete does not check the token, since this is the only query issued.
	 */
	private static final int QUERY_TOKEN = 52;
	
	private final class QueryHandler extends AsyncQueryHandler {
	
        public QueryHandler(Context a_Context) {
            super(a_Context.getContentResolver());
        }
        
        @Override
        protected void onQueryComplete(int a_Token, Object a_Cookie, Cursor a_Cursor) {
        	if (AppConfig.DEBUG) {
    			Log.d("QueryHandler", "onQueryComplete, token = " + a_Token);
        	}

        	// Might be the case in case of quick switch between activities starting then quiting
        	// this activity. The query is processed asynchronously so onQueryComplete be could
        	// called() after the activity is shut down
        	if (!HistoryListActivity.this.isFinishing() && mAdapter != null) {
        		// Using adapter bound to a "null" cursor
        		// Need to switch to a new cursor
	            mAdapter.setLoading(false);
	            mAdapter.changeCursor(a_Cursor);
        	} else if (a_Cursor != null) {
        		// If activity is shutting down,  simply close cursor and do nothing else
        		a_Cursor.close();
        	}
        }
	}
}
