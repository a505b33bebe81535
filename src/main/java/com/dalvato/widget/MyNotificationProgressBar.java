package com.dalvato.widget;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * Notification progressbar class implementation 
 * can replace Android Notification progressbar API display count, progression bar and speed notification
 *
 */
public abstract class MyNotificationProgressBar {

	private static final String TAG = "MyNotificationProgressBar - ";

	/**
	 * Define default increment step to update percentage progression
	 */
	private static final int DEFAULT_INCREMENT_STEP = 5;
	private static final int DEFAULT_INCREMENT_STEP_RATIO = 10;
	/**
	 * Each item is split into 100 steps, so that byte progress inside a file can move the bar
	 * between two whole items. For example, 3 items give a bar maximum of 300.
	 */
	private static final int PRECISION = 100;

	protected Context mContext;

	protected int mProgressTotal = 100;
	
	/**
	 * Stays at -1 until init() or setItemCount() resets it to 0.
	 */
	protected int mCurrentProgressValue = -1;
	
	protected boolean mbIndeterminate = true;

	/**
	 * -1 means no item count has been set. setProgression() then changes nothing and returns
	 * false.
	 */
	protected long mItemCount = -1;

	protected long mCurrentItemCounter = -1;

	/**
	 * Number of setProgression() calls allowed between two UI updates. The update happens on the
	 * call after this many.
	 */
	protected int mStepLimitUpdateProgressBar = DEFAULT_INCREMENT_STEP;
	protected int mIncrementStepRatio = DEFAULT_INCREMENT_STEP_RATIO;

	// number of progression calls since the last UI update, see setProgression()
	protected int miStepIncrement = 0;

	/**
	 * Set once a progression beyond mItemCount has been drawn. From then on setProgression() makes
	 * no update until setItemCount() clears it.
	 */
	protected boolean mEndCount = false;

	/**
	 * Byte size of the current file item. 0 means plain item counting with no byte progress.
	 */
	protected long mTotalSize;

	/**
	 * build notification progress bar/view
	 * @param a_Context application context
	 */
	public MyNotificationProgressBar(Context a_Context) {
		mContext = a_Context;
	}

	/**
	 * icon, tickerText and when are not used here; the subclasses apply them to their own
	 * notification.
	 */
	public MyNotificationProgressBar(Context a_Context, int icon, CharSequence tickerText, long when) {
		mContext = a_Context;
	}

	/**
	 * initialize notification progress bar/view
	 */
	private void init() {

		/**
		 * Force init of notification view and progress bar
		 */
		mCurrentProgressValue = 0;
		// mItemCount and miStepIncrement are left as they are, so a count set earlier still
		// applies.
		mCurrentItemCounter = 0;
		mProgressTotal = 100;
		mStepLimitUpdateProgressBar = DEFAULT_INCREMENT_STEP;
		mbIndeterminate = false;
		mEndCount = false;

		// Without a context no views are built, and subclass methods that check for their view do
		// nothing.
		if(mContext != null) {
			initViews();
		}else {
			if (AppConfig.DEBUG) Log.e("PHONEBACKUP_SRV", TAG + "context NULL");
		}
	}

	/**
	 * Display notification progress bar/view
	 * @param context app context
	 * @param contentTitle title in top area
	 * @param contentText item counter informartion
	 * @param contentIntent intent launched when the notification is clicked
	 */
	public void setLatestEventInfo(Context context, CharSequence contentTitle, CharSequence contentText,PendingIntent contentIntent){

		// Must be stored before init(), because init() and initViews() read mContext.
		mContext = context;

		// init() has to run first: it builds the views and resets the bar to 0 of 100,
		// determinate, before the subclass fills in title, text and intent.
		init();

		setLatestEventInfo(contentTitle, contentText,contentIntent);
	}

	/**
	 * Return item count
	 * @return item count
	 */
	public long itemCount() {
		return mItemCount;
	}
	
	/**
	 * Set step limit to update progression percentage
	 * default value to 10 (like 100%/10)
	 * @param ratio to update progressBar
	 */
	public void setIncrementStepRatio(int ratio) {
		// Ratios of 1 or less are ignored and the previous ratio is kept. A ratio of 0 would
		// divide by zero in setItemCount().
		if(ratio > 1) {
			mIncrementStepRatio = ratio;
		}
	}

	/**
	 * Set item count define total amount of item to go through 
	 * @param itemCount count value
	 */
	public void setItemCount(long itemCount) {

		mEndCount = false;
		mItemCount = itemCount;

		if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "setItemCount mItemCount " + mItemCount);

		// Example: 250 items give a bar maximum of 25000.
		mProgressTotal = ((int)mItemCount)*PRECISION;

		// init all others vars
		mCurrentProgressValue = 0;
		mCurrentItemCounter = 0;
		miStepIncrement = 0;

		// update UI every mItemCount/mIncrementStepRatio elements. See setProgression()
		// For small item count use mItemCount for increment limit
		mStepLimitUpdateProgressBar = (int) (mItemCount/mIncrementStepRatio);

		// With ratio 10: 230 items give an update every 23 calls, 30 items give 3, which is raised
		// to 5, and 3 items give 3.
		if (mStepLimitUpdateProgressBar < DEFAULT_INCREMENT_STEP) {
			if(mItemCount < DEFAULT_INCREMENT_STEP) {
				mStepLimitUpdateProgressBar = (int) mItemCount;
			} else {
				mStepLimitUpdateProgressBar = DEFAULT_INCREMENT_STEP;
			}
		}

		if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "setItemCount mStepLimitUpdateProgressBar " + mStepLimitUpdateProgressBar);

		// Draws the reset counter and a zero bar for the new count.
		setItemProgression(itemCount);
	}

	/**
	 * Set limit step to update intermediate view progress bar indication
	 * @param stepLimitUpdateProgressBar limit step value
	 */
	public void setStepLimitUpdateProgressBar(int stepLimitUpdateProgressBar) {
		mStepLimitUpdateProgressBar = stepLimitUpdateProgressBar;
	}

	public void updateDisplayText(CharSequence displayTxt) {
		// Icon -1 keeps the current icon, because subclasses only replace it when the value is
		// above 0.
		showNotification(-1,null,displayTxt);
	}

	public void showNotification(int iResIcon,CharSequence displayTxt) {	
		showNotification(iResIcon,displayTxt,displayTxt);
	}

	/**
	 * Set progression in notification progress bar
	 * @param a_CurrentItem current item value
	 * @param displayTxt to update
	 */
	public boolean setProgression(CharSequence displayTxt, long a_CurrentItem) {
		// Sizes of 0 select item counting mode, and the byte total is cleared when the item number
		// changes.
		return setProgression(displayTxt, a_CurrentItem, 0, 0);
	}	
	
	/**
	 * Set progression in notification progress bar
	 * @param a_CurrentItem current item value
	 * @param displayTxt to update
	 */
	public boolean setProgression(CharSequence displayTxt, long a_CurrentItem,long a_CurrentSize,long a_TotalSize) {

		if(AppConfig.DEBUG)Log.d("PHONEBACKUP_SRV",TAG+ "setProgression a_CurrentItem "+a_CurrentItem+" miStepIncrement "+miStepIncrement+" mItemCount "+mItemCount+" mCurrentItemCounter "+mCurrentItemCounter);
		
		boolean bRet = false;

		// Do not update notification progress bar if no item count
		if(mItemCount != -1) {
			long previousValue = mCurrentItemCounter;
			
			mCurrentItemCounter = a_CurrentItem;

			// Protect counter itself versus excess count !!!
			if (mCurrentItemCounter > mItemCount) {
				mCurrentItemCounter = mItemCount;
			}
			
			// A total larger than the current size means a file is still in progress. Otherwise
			// the last total is kept for repeated calls on the same item and cleared only when the
			// item number changes.
			if(a_TotalSize>a_CurrentSize) {
				mTotalSize = a_TotalSize;
			}else {
				if(mCurrentItemCounter!=previousValue) {
					mTotalSize = 0;
				}
					
			}

			// Counts calls, not items.
			miStepIncrement++;
							
			// Recomputed on every call because init() resets it to 100 after setItemCount().
			mProgressTotal = ((int)mItemCount)*PRECISION;
			
			boolean isFiles = (mTotalSize!=0)?true:false;
			
			// File transfers redraw every 5 calls whatever ratio setItemCount() used.
			if(isFiles) {
				mStepLimitUpdateProgressBar = DEFAULT_INCREMENT_STEP;
			}
			
			// Redraw after more calls than the limit, or at once when the last item is reached in
			// item mode. Never redraw after mEndCount is set. Example: with a limit of 5, the 6th
			// call redraws.
			if(!mEndCount && (miStepIncrement > mStepLimitUpdateProgressBar || (mCurrentItemCounter == mItemCount && !isFiles))) {

				if (AppConfig.DEBUG) Log.v("PHONEBACKUP_SRV", TAG + "setProgression update remoteview");

				if(displayTxt != null) {
					if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "setProgression displayTxt " + displayTxt);
					updateText(displayTxt);
				}
								
				refreshCounter();

				miStepIncrement = 0;
							
				if(isFiles) {
					// The current file counts as not yet done. Example: item 3 of 10 at 40 of 200
					// bytes gives (3-1)*100+20 = 220 of 1000.
					mCurrentProgressValue = ((int)mCurrentItemCounter - 1)*PRECISION + (int) ((a_CurrentSize*100)/mTotalSize);
				}else {
					// Example: item 7 of 10 gives 700 of 1000.
					mCurrentProgressValue = ((int)mCurrentItemCounter)*PRECISION;
				}

				updateProgressBar();

				// Tests the raw argument, not the clamped counter, so only a value beyond the
				// total ends counting.
				if(a_CurrentItem > mItemCount) {
					mEndCount = true;
				}

				bRet = true;
			}
		}


		// True only when this call changed the notification content.
		return bRet;
	}

	/**
	 * Increase progression in notification progress bar according to increment step
	 * @param displayTxt to update
	 */
	public boolean increaseProgression(CharSequence displayTxt) {

		if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "increaseProgression mCurrentProgressValue " + mCurrentProgressValue);
		
		// Moves one item past the current counter in item counting mode.
		return setProgression(displayTxt, mCurrentItemCounter + 1, 0, 0);
	}
	
	/**
	 * Update notification progressbar ticker text
	 * @param a_tickerTxt message ticker to display
	 */
	public abstract void updateTickerText(CharSequence a_tickerTxt);


	/**
	 * Update notification progressbar title text
	 * @param a_titleTxt message title to display
	 */
	public abstract void updateTitleText(CharSequence a_titleTxt);


	/**
	 * Update notification progressbar text
	 * @param a_titleTxt message to display
	 */
	public abstract void updateText(CharSequence a_titleTxt);

	/**
	 * Update notification progressbar icon
	 * @param a_iResIcon notification icon resource id
	 */
	public abstract void updateIcon(int a_iResIcon);


	/**
	 * Update notification progressbar text when different notification layout (V2.0 /V4.0)
	 * @param a_CurrentItem message to display
	 */
	protected abstract void updateText(String a_CurrentItem);

	/**
	 * Update notification progress bar progression value according to current counter value
	 */
	protected abstract void updateProgressBar();

	/**
	 * Redraws the "current/total" counter text.
	 */
	protected abstract void refreshCounter();

	protected abstract void setLatestEventInfo(CharSequence contentTitle, CharSequence contentText,PendingIntent contentIntent);

	public abstract void setLedOn(int onOffDelay);

	public abstract void setLedOff();

	/**
	 * Update progress bar item counter information
	 */
	protected abstract void setItemProgression(long a_ItemCount);

	/**
	 * Builds the subclass notification views; init() calls it only when a context is set.
	 */
	protected abstract void initViews();

	/**
	 * iResIcon of 0 or below keeps the current icon.
	 */
	protected abstract void showNotification(int iResIcon, CharSequence tickerTxt, CharSequence displayTxt);

	/**
	 * Return current notification
	 * @return current notification mini-progress bar notification
	 */
	public abstract Notification getNotification();

	/**
	 * Set notification time
	 * @param when time value
	 */
	public abstract void setTime(long when);

	/**
	 * Add a notification flag
	 * @param auto_cancel_flag flag to add
	 */
	public abstract void addFlags(int auto_cancel_flag);
}
