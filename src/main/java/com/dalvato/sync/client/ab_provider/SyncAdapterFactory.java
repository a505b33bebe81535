/*
 * Builds the contacts sync adapter on one Account made from AppConfig's sync name and type. Three
 * parts share that account: a threaded sync adapter that hands each platform sync to the launcher,
 * an account authenticator, and the returned ISyncAdapterInterfaces. open() adds the account if
 * missing and marks it syncable for the contacts authority, and requestSync() asks the sync
 * manager to sync that same account. getBinder() gives the platform whichever binder the service
 * intent's action asks for, and close() removes the account only when removal is allowed.
 */
package com.dalvato.sync.client.ab_provider;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;

import com.dalvato.app.AppConfig;

import java.util.Arrays;

/**
 * Gives the contacts sync adapter: usable when the application's account type is known to the
 * platform; its requests go to the platform's sync manager for the application's account, whose
 * syncs run the launcher's contacts sync. The service hands on the adapter's binder and the
 * account's authenticator.
 */
public class SyncAdapterFactory {

    /**
     * @param a_Launcher what the adapter calls to run the sync
     * @param a_AllowRemoval the account may be removed by the user
     */
    public static ISyncAdapterInterfaces getInstance(final Context a_Context, final IABSyncLauncher a_Launcher, final boolean a_AllowRemoval) {
        final Account account = new Account(AppConfig.SYNC_ACCOUNT_NAME, AppConfig.SYNC_ACCOUNT_TYPE);
        // The true argument is autoInitialize: when the account's syncable state for the authority
        // is still unknown, the platform's initialization request sets it syncable instead of
        // reaching onPerformSync.
        final AbstractThreadedSyncAdapter adapter = new AbstractThreadedSyncAdapter(a_Context, true) {
            @Override
            public void onPerformSync(Account a_Account, Bundle a_Extras, String a_Authority, ContentProviderClient a_Provider,
                    SyncResult a_Result) {
                // Runs on the adapter's own background thread. Only the account name and extras go
                // on; the authority, provider client and SyncResult are not used, so nothing is
                // reported back through SyncResult.
                a_Launcher.startSync(a_Account.name, a_Extras);
            }
        };
        // The account is added by open(): the authenticator supports no operation
        final AbstractAccountAuthenticator authenticator = new AbstractAccountAuthenticator(a_Context) {
            public Bundle editProperties(AccountAuthenticatorResponse a_Response, String a_AccountType) {
                throw new UnsupportedOperationException();
            }

            public Bundle addAccount(AccountAuthenticatorResponse a_Response, String a_AccountType, String a_AuthTokenType,
                    String[] a_RequiredFeatures, Bundle a_Options) {
                throw new UnsupportedOperationException();
            }

            public Bundle confirmCredentials(AccountAuthenticatorResponse a_Response, Account a_Account, Bundle a_Options) {
                throw new UnsupportedOperationException();
            }

            public Bundle getAuthToken(AccountAuthenticatorResponse a_Response, Account a_Account, String a_AuthTokenType,
                    Bundle a_Options) {
                throw new UnsupportedOperationException();
            }

            public String getAuthTokenLabel(String a_AuthTokenType) {
                throw new UnsupportedOperationException();
            }

            public Bundle updateCredentials(AccountAuthenticatorResponse a_Response, Account a_Account, String a_AuthTokenType,
                    Bundle a_Options) {
                throw new UnsupportedOperationException();
            }

            public Bundle hasFeatures(AccountAuthenticatorResponse a_Response, Account a_Account, String[] a_Features) {
                throw new UnsupportedOperationException();
            }
        };
        return new ISyncAdapterInterfaces() {

            public boolean isUsable() {
                // Returns true at the first registered authenticator whose type equals
                // SYNC_ACCOUNT_TYPE, and false when none matches, including an empty list.
                for (AuthenticatorDescription description : AccountManager.get(a_Context).getAuthenticatorTypes()) {
                    if (AppConfig.SYNC_ACCOUNT_TYPE.equals(description.type)) {
                        return true;
                    }
                }
                return false;
            }

            /** Makes sure the application's account exists and syncs the contacts. */
            public void open(Context a_OpenContext) {
                AccountManager manager = AccountManager.get(a_OpenContext);
                // Account equality compares name and type, so only this exact account counts as
                // present. It is added with no password and no user data.
                if (!Arrays.asList(manager.getAccountsByType(account.type)).contains(account)) {
                    manager.addAccountExplicitly(account, null, null);
                }
                // 1 makes the account syncable for ContactsContract.AUTHORITY, so the sync manager
                // will run the adapter for it.
                ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
            }

            public void close() {
                // When removal is not allowed, the account and its sync setting stay after
                // close().
                if (a_AllowRemoval) {
                    AccountManager.get(a_Context).removeAccount(account, null, null);
                }
            }

            public void requestSync(Context a_RequestContext, Intent a_Intent) {
                // An intent without extras gets a new, empty Bundle, so the manual flag below
                // always has somewhere to go.
                Bundle extras = a_Intent.getExtras() != null ? a_Intent.getExtras() : new Bundle();
                // A manual request is run by the sync manager even when automatic sync is off, and
                // it ignores backoff.
                extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                ContentResolver.requestSync(account, ContactsContract.AUTHORITY, extras);
            }

            public IBinder getBinder(Intent a_Intent) {
                // The "android.content.SyncAdapter" action gets the sync adapter binder and
                // ACTION_AUTHENTICATOR_INTENT gets the authenticator binder. Any other action gets
                // null.
                if ("android.content.SyncAdapter".equals(a_Intent.getAction())) {
                    return adapter.getSyncAdapterBinder();
                }
                return AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(a_Intent.getAction()) ? authenticator.getIBinder() : null;
            }
        };
    }
}
