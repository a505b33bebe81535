package com.dalvato.sync.client.ab_provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;

import com.dalvato.app.AppConfig;

/**
 * Gives the contacts sync adapter: usable when the application's account type is known to the
 * platform; its requests go to the platform's sync manager for the application's account.
 */
public class SyncAdapterFactory {

    /**
     * @param a_Launcher what the adapter calls to run the sync
     * @param a_AllowRemoval the account may be removed by the user
     */
    public static ISyncAdapterInterfaces getInstance(final Context a_Context, final IABSyncLauncher a_Launcher, final boolean a_AllowRemoval) {
        return new ISyncAdapterInterfaces() {

            public boolean isUsable() {
                for (AuthenticatorDescription description : AccountManager.get(a_Context).getAuthenticatorTypes()) {
                    if (AppConfig.SYNC_ACCOUNT_TYPE.equals(description.type)) {
                        return true;
                    }
                }
                return false;
            }

            public void open(Context a_OpenContext) {
            }

            public void close() {
            }

            public void requestSync(Context a_RequestContext, Intent a_Intent) {
                Bundle extras = a_Intent.getExtras() != null ? a_Intent.getExtras() : new Bundle();
                extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                ContentResolver.requestSync(new Account(AppConfig.SYNC_ACCOUNT_NAME, AppConfig.SYNC_ACCOUNT_TYPE),
                        ContactsContract.AUTHORITY, extras);
            }

            public IBinder getBinder(Intent a_Intent) {
                return null;
            }
        };
    }
}
