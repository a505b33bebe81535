package com.dalvato.app.service;

import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.DeviceService;
import com.dalvato.tools.PreferencesManager;

public class BackupService extends DeviceService {
	private static final String TAG = "BackupService - ";

	@Override
	public void onCreate() {
		if (AppConfig.DEBUG)
			Log.v("PHONEBACKUP_SRV", TAG + "onCreate");

		// Runs before super.onCreate() so the copied version is already stored when the base
		// service starts.
		fixingSYNCAND1989();

		super.onCreate();
	}
	
	private void fixingSYNCAND1989()
	{
		// Copies the database version stored for the old sync manager class to the new one, if not set yet
		String oldClassName = "com.dalvato.app.service.BackupSyncManager";
		String newClassName = "com.dalvato.service.sync.SyncManager";
		int oldVersion = -1;
		// -1 means unset. An existing value for the new class is never overwritten, so repeating
		// this on every start changes nothing.
		oldVersion = PreferencesManager.getInt(getContext(), "coredb", oldClassName ,-1);
		if(oldVersion > -1)
		{
			int newVersion = PreferencesManager.getInt(getContext(), "coredb", newClassName ,-1);
			if(newVersion == -1)
			{
				PreferencesManager.setInt(this, "coredb", newClassName ,oldVersion);
			}			
		}
	}
}
