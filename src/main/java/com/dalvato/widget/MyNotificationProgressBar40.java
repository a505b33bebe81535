package com.dalvato.widget;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.Log;

import com.dalvato.app.AppConfig;

/**
 * Notification progressbar class implementation compatible API level V4.0
 * can replace Android Notification progressbar API display count, progression bar and speed notification
 *
 */
public class MyNotificationProgressBar40 extends MyNotificationProgressBar {

	private static final String TAG = "MyNotificationProgressBar40 - ";

	/**
	 * getNotification() builds a new Notification from the builder's state each time it is called.
	 */
	private Notification.Builder mNotificationBuilder;

	/**
	 * build notification progress bar/view
	 * @param a_Context application context
	 * @param icon notification icon resource id
	 * @param tickerText display ticker value
	 * @param when time to set for notification
	 */
	public MyNotificationProgressBar40(Context a_Context, int icon, CharSequence tickerText, long when) {
		// The icon, ticker and time are applied to the builder below.
		super(a_Context,icon,tickerText,when);

		// set default values into notification 
		mNotificationBuilder = new Notification.Builder(a_Context);
		mNotificationBuilder.setSmallIcon(icon);
		mNotificationBuilder.setTicker(tickerText);
		mNotificationBuilder.setWhen(when);
		// Starts neither ongoing nor auto-cancel; addFlags() can switch either one on.
		mNotificationBuilder.setOngoing(false);
		mNotificationBuilder.setAutoCancel(false);
	}

	/**
	 * Return current notification
	 * @return current notification mini-progress bar notification
	 */
	public Notification getNotification() {
		// Returns a fresh build, so later builder changes need another call.
		return mNotificationBuilder.getNotification();
	}

	/**
	 * Set notification time
	 * @param when time value to set
	 */
	@Override
	public void setTime(long when) {
		mNotificationBuilder.setWhen(when);
	}

	@Override
	public void addFlags(int a_Flag) {
		// Only these two flags are recognised, and only when passed alone. A value holding both
		// bits matches neither, and any other flag is ignored.
		if(a_Flag == Notification.FLAG_ONGOING_EVENT) {
			mNotificationBuilder.setOngoing(true);
		}else if(a_Flag == Notification.FLAG_AUTO_CANCEL){
			mNotificationBuilder.setAutoCancel(true);
		}
	}
	
	/**
	 * @param a_Context application context
	 */
	public MyNotificationProgressBar40(Context a_Context) {
		super(a_Context);
		// A builder with no icon: one must be set through updateIcon() or showNotification().
		mNotificationBuilder = new Notification.Builder(a_Context);
	}

	/**
	 * @see com.dalvato.widget.MyNotificationProgressBar#initViews()
	 */
	@Override
	protected void initViews() {

		if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "initViews");
		if(mContext != null) {

			// Placeholder intent with an empty Intent and request code 0. setLatestEventInfo()
			// replaces it.
			mNotificationBuilder.setContentIntent(PendingIntent.getActivity(mContext, 0, new Intent(), 0));

			setLedOff();

		}else {
			if (AppConfig.DEBUG) Log.e("PHONEBACKUP_SRV", TAG + "context NULL");
		}

	}

	/**
	 * Set notification LED to off mode
	 */
	public void setLedOff() {
		// Colour 0 and zero on/off durations turn the lights off.
		mNotificationBuilder.setLights(0,0,0);
	}

	/**
	 * Set notification LED to on mode, blink notification LED at ledOnOffDelay frequency (in ms)
	 * @param ledOnOffDelay led delay on/off
	 */
	public void setLedOn(int ledOnOffDelay) {
		// White colour with equal on and off durations in milliseconds.
		mNotificationBuilder.setLights(Color.WHITE,ledOnOffDelay,ledOnOffDelay);
	}

	/**
	 * Set item progression value representation into progress bar UI
	 * @param a_CurrentItem current item value
	 */
	protected void setItemProgression(long a_CurrentItem) {

		// The argument is logged only; the bar is drawn from the current fields.
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "setItemProgression " + a_CurrentItem);

		refreshCounter();

		// Arguments are maximum, current value and the indeterminate flag.
		mNotificationBuilder.setProgress(mProgressTotal,mCurrentProgressValue, mbIndeterminate);

	}

	/**
	 * Update notification progressbar ticker text
	 * @param a_tickerTxt message ticker text to display
	 */
	@Override
	public void updateTickerText(CharSequence a_tickerTxt) {

		if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "showNotification updateTickerText "+a_tickerTxt);
		if(mNotificationBuilder != null) {
			mNotificationBuilder.setTicker(a_tickerTxt);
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

		if(mNotificationBuilder != null) {
			mNotificationBuilder.setContentTitle(a_titleTxt);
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
		if(mNotificationBuilder != null) {
			mNotificationBuilder.setContentText(a_titleTxt);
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

		if(mNotificationBuilder != null) {
			mNotificationBuilder.setSmallIcon(a_iResIcon);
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
		mNotificationBuilder.setContentText(a_CurrentItem);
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
		// Only updates the builder; the change is visible once getNotification() is posted again.
		mNotificationBuilder.setProgress(mProgressTotal,mCurrentProgressValue, mbIndeterminate);
	}

	/**
	 * Refresh item counter value representation into progress bar UI
	 */
	@Override
	protected void refreshCounter() {
		if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "refreshCounter");
		if(mItemCount>0 && mCurrentItemCounter>=0) {
			// Shows "3/10" style text only when a positive count is known; otherwise it is blank.
			mNotificationBuilder.setContentInfo(mCurrentItemCounter+"/"+mItemCount);
		}else {
			mNotificationBuilder.setContentInfo("");
		}
	}


	/**
	 * Show notification UI
	 * @param iResIcon notifcation icon
	 * @param tickerTxt ticker text
	 * @param displayTxt to update
	 */
	@Override
	protected void showNotification(int iResIcon, CharSequence tickerTxt,CharSequence displayTxt) {

		if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "showNotification "+displayTxt);
		if(mNotificationBuilder != null) {
			// A value of 0 or -1 keeps the current icon.
			if(iResIcon>0) {
				mNotificationBuilder.setSmallIcon(iResIcon);
			}
			mNotificationBuilder.setTicker(tickerTxt);
			mNotificationBuilder.setContentText(displayTxt);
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
		if(mNotificationBuilder != null) {
			mNotificationBuilder.setTicker(contentText);
			mNotificationBuilder.setProgress(mProgressTotal,mCurrentProgressValue, mbIndeterminate);
			mNotificationBuilder.setContentTitle(contentTitle);
			mNotificationBuilder.setContentText(contentText);
			// Replaces the placeholder intent set in initViews().
			mNotificationBuilder.setContentIntent(contentIntent);
		}else {
			if (AppConfig.DEBUG) Log.e("PHONEBACKUP_SRV", TAG + "updateDisplayText mNmView NULL");
		}

	}

}
