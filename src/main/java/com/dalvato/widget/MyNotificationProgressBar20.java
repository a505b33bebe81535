package com.dalvato.widget;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.widget.RemoteViews;

import com.orange.phonebackup.R;
import com.dalvato.app.AppConfig;

/**
 * Notification progressbar class implementation compatible API level V2.0
 * can replace Android Notification progressbar API display count, progression bar and speed notification
 *
 */
public class MyNotificationProgressBar20 extends MyNotificationProgressBar {

	private static final String TAG = "MyNotificationProgressBar20 - ";

	/**
	 * Built in the constructors, so it is never null here.
	 */
	private Notification mNotification;
	/**
	 * Null until initViews() runs through setLatestEventInfo(Context, ...). setItemProgression,
	 * updateText(String), updateProgressBar and refreshCounter use it without a check, so that
	 * call must come first.
	 */
	private RemoteViews mNmView;

	/**
	 * build notification progress bar/view
	 * @param a_Context application context
	 * @param icon notification icon resource id
	 * @param tickerText display ticker value
	 * @param when time to set for notification
	 */
	public MyNotificationProgressBar20(Context a_Context, int icon, CharSequence tickerText, long when) {
		// The icon, ticker and time go straight into the Notification constructor.
		super(a_Context,icon,tickerText,when);

		// set default values into notification 
		mNotification = new Notification(icon, tickerText, when);
	}
		
	/**
	 * Set notification time
	 * @param a_Time time value to set for notification
	 */
	@Override
	public void setTime(long a_Time) {
		mNotification.when = a_Time;
	}
	
	@Override
	public void addFlags(int a_Flag) {
		// Flags are only added with OR; this class never clears them.
		mNotification.flags |= a_Flag;
	}
	
	/**
	 * Return current notification
	 * @return current notification mini-progress bar notification
	 */
	public Notification getNotification() {
		return mNotification;
	}

	/**
	 * @param a_Context application context
	 */
	public MyNotificationProgressBar20(Context a_Context) {
		super(a_Context);
		// Empty notification: the icon stays 0 until updateIcon() or showNotification() sets one.
		mNotification = new Notification();
	}

	/**
	 * @see com.dalvato.widget.MyNotificationProgressBar#initViews()
	 */
	@Override
	protected void initViews() {

		if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "initViews");
		if(mContext != null) {

			// Placeholder intent with an empty Intent and request code 0. setLatestEventInfo()
			// replaces it with the caller's intent.
			mNotification.contentIntent = PendingIntent.getActivity(mContext, 0, new Intent(), 0);
			mNmView = new RemoteViews(mContext.getPackageName(), R.layout.notification_progress_bar);
			// Each new view starts with the LED off.
			setLedOff();

		}else {
			if (AppConfig.DEBUG) Log.e("PHONEBACKUP_SRV", TAG + "context NULL");
		}

	}

	/**
	 * Set notification LED to off mode
	 */
	public void setLedOff() {
		// Zero on and off durations mean the LED does not blink.
		mNotification.ledOffMS = 0;
		mNotification.ledOnMS = 0;
	}

	/**
	 * Set notification LED to on mode, blink notification LED at ledOnOffDelay frequency (in ms)
	 * @param ledOnOffDelay led delay on/off.
	 */
	public void setLedOn(int ledOnOffDelay) {
		// White, with the same duration for on and off, so the LED blinks evenly.
		mNotification.ledARGB = Color.WHITE;
		mNotification.ledOffMS = ledOnOffDelay;
		mNotification.ledOnMS = ledOnOffDelay;
	}

	/**
	 * Set progression value into progress bar UI
	 * @param a_CurrentItem current item value
	 */
	protected void setItemProgression(long a_CurrentItem) {

		if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "setItemProgression");
		refreshCounter();
		// The argument is not used; the bar is drawn from the current fields.
		mNmView.setProgressBar(R.id.progressbar,mProgressTotal,mCurrentProgressValue, mbIndeterminate);

	}

	/**
	 * Update notification progressbar ticker text
	 * @param a_tickerTxt message ticker text to display
	 */
	@Override
	public void updateTickerText(CharSequence a_tickerTxt) {

		if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "showNotification updateTickerText "+a_tickerTxt);
		if(mNmView != null) {
			mNotification.tickerText = a_tickerTxt;
			// The view is reassigned each time so the notification always carries the latest
			// content.
			mNotification.contentView = mNmView;
		}else {
			if (AppConfig.DEBUG) Log.e("PHONEBACKUP_SRV", TAG + "updateDisplayText mNmView NULL");
		}
	}
	
	/**
	 * Update notification progressbar title text
	 * @param a_titleTxt message title to display
	 */
	@Override
	public void updateTitleText(CharSequence a_titleTxt) {

		if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "showNotification updateTitleText "+a_titleTxt);

		if(mNmView != null) {
			mNmView.setTextViewText(R.id.title, a_titleTxt);
			mNotification.contentView = mNmView;
		}else {
			if (AppConfig.DEBUG) Log.e("PHONEBACKUP_SRV", TAG + "updateDisplayText mNmView NULL");
		}
	}
	
	/**
	 * Update notification progressbar text
	 * @param a_titleTxt message to display
	 */
	@Override
	public void updateText(CharSequence a_titleTxt) {

		if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "showNotification updateText "+a_titleTxt);

		if(mNmView != null) {
			mNmView.setTextViewText(R.id.textnotification, a_titleTxt);
			mNotification.contentView = mNmView;
		}else {
			if (AppConfig.DEBUG) Log.e("PHONEBACKUP_SRV", TAG + "updateDisplayText mNmView NULL");
		}

	}
	
	/**
	 * Update notification progressbar icon
	 * @param a_iResIcon notification icon resource id
	 */
	@Override
	public void updateIcon(int a_iResIcon) {

		if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "showNotification updateIcon "+a_iResIcon);

		if(mNmView != null) {
			mNotification.icon = a_iResIcon;
			mNmView.setImageViewResource(R.id.icon, a_iResIcon);
			mNotification.contentView = mNmView;
		}else {
			if (AppConfig.DEBUG) Log.e("PHONEBACKUP_SRV", TAG + "updateDisplayText mNmView NULL");
		}

	}

	
	/**
	 * Update notification progressbar text when different notification layout (V2.0 /V4.0)
	 * @param a_CurrentItem message to display
	 */
	@Override
	protected void updateText(String a_CurrentItem) {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "updateText a_CurrentItem " + a_CurrentItem);
		mNmView.setTextViewText(R.id.textnotification, a_CurrentItem);
	}

	/**
	 * Update notification progress bar progression value according to current counter value
	 */
	@Override
	protected void updateProgressBar() {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "updateProgressBar " 
	                + " miStepIncrement " + miStepIncrement 
		            + " mItemCount " + mItemCount
		            + " mCurrentItemCounter " + mCurrentItemCounter);
		mNmView.setProgressBar(R.id.progressbar,mProgressTotal,mCurrentProgressValue, mbIndeterminate);
		// RemoteViews changes reach the screen only when this notification is posted again.
		mNotification.contentView = mNmView;
	}
		

	/**
	 * Refresh item counter value into progress bar UI
	 */
	@Override
	protected void refreshCounter() {

		if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "refreshCounter");
		// Shows "3/10" style text only when a positive count is known; otherwise the counter is
		// blank.
		if(mItemCount>0 && mCurrentItemCounter>=0) {
			mNmView.setTextViewText(R.id.time,mCurrentItemCounter+"/"+mItemCount); 
		}else {
			mNmView.setTextViewText(R.id.time,""); 
		}
	}

	/**
	 * Show notification UI
	 * @param iResIcon notifcation icon
	 * @param ticker ticker text
	 * @param displayTxt to update
	 */
	@Override
	protected void showNotification(int iResIcon, CharSequence ticker,CharSequence displayTxt) {

		if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "showNotification "+displayTxt);
		if(mNmView != null) {
			// A value of 0 or -1 keeps the current icon.
			if(iResIcon>0) {
				mNotification.icon = iResIcon;
			}
			mNotification.tickerText = ticker;
			mNmView.setTextViewText(R.id.textnotification, displayTxt);
			
			mNotification.contentView = mNmView;
		}else {
			if (AppConfig.DEBUG) Log.e("PHONEBACKUP_SRV", TAG + "updateDisplayText mNmView NULL");
		}
	}

	/**
	 * Set latest notification UI info
	 */
	@Override
	protected void setLatestEventInfo(CharSequence contentTitle, CharSequence contentText,PendingIntent contentIntent){

		if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "setLatestEventInfo contentTitle" + contentTitle + "contentText" + contentText);
		if(mNmView != null) {
			mNotification.tickerText = contentText;
			mNmView.setProgressBar(R.id.progressbar,mProgressTotal,mCurrentProgressValue, mbIndeterminate);
			mNmView.setTextViewText(R.id.title,contentTitle);
			mNmView.setTextViewText(R.id.textnotification, contentText);
			mNotification.contentView = mNmView;
			// Replaces the placeholder intent set in initViews().
			mNotification.contentIntent = contentIntent;
		}else {
			if (AppConfig.DEBUG) Log.e("PHONEBACKUP_SRV", TAG + "updateDisplayText mNmView NULL");
		}

	}

}
