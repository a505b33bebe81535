/*
 * Checks what BackupService builds when it is created: the receivers it registers, and how its
 * phone state part answers SIM and network broadcasts. Tests set up the shadow telephony and
 * connectivity managers and send broadcasts. They then idle the main looper and poll the recorded
 * broadcasts, because some answers arrive later. tearDown waits for app threads, so one test's
 * background work ends before the next test starts.
 */
package com.dalvato.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.dalvato.app.service.BackupService;
import com.dalvato.phonebackup.SyncJobsTest;
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.sync.client.launcher.TVoxSyncAccount;
import com.dalvato.tools.PreferencesManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ServiceFrameworkTest {

    private final Application mContext = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        SyncJobsTest.waitForAppThreads();
    }

    private boolean isRegistered(String a_Action) {
        // Searches every receiver registered on the application for one whose filter contains the
        // action.
        for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(mContext).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().hasAction(a_Action)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void backupServiceBuildsAndDestroysTheDeclaredComponents() {
        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The service starts with no active network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        BackupService service = Robolectric.buildService(BackupService.class).create().get();
        assertTrue(isRegistered(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(isRegistered(Intent.ACTION_BATTERY_CHANGED));
        assertTrue(isRegistered(PhoneStateManager.ACTION_GET_SIM_MCC));
        assertTrue(isRegistered(SyncManager.ACTION_START_SYNC));

        // PhoneStateManager listens to the network through NetworkManager's share object
        setNetwork(connectivity, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        // A connected mobile network must make the phone state part broadcast that 3G is active.
        assertTrue(broadcasted(PhoneStateManager.ACTION_3G_NETWORK_ACTIVATED) != null);

        service.onDestroy();
        // Once the service is destroyed, the connectivity receiver must be gone.
        assertEquals(false, isRegistered(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void phoneStateManagerAnswersWithTheCountryOfTheSim() throws InterruptedException {
        sim(TelephonyManager.SIM_STATE_READY, "8934");
        Robolectric.buildService(BackupService.class).create();

        // The MCC request is answered by a separate result broadcast whose country extra must be 3
        // for the SIM set by sim.
        Intent result = send(new Intent(PhoneStateManager.ACTION_GET_SIM_MCC), PhoneStateManager.ACTION_SIM_MCC_RESULT);
        assertEquals(3, result.getIntExtra(PhoneStateManager.MESSAGE_SIM_COUNTRY, -1));
    }

    @Test
    public void aResetSwapMakesTheNewSimTheOneToCompareWith() throws InterruptedException {
        // The stored SIM number 1111 differs from the phone's 2222, so the startup ready result
        // must report a swap.
        PreferencesManager.setString(mContext, PreferencesManager.PREFS_SRV_NAME, PreferencesManager.PREFS_SRV_SIM_NUMBER, "1111");
        TelephonyManager telephony = sim(TelephonyManager.SIM_STATE_READY, "2222");
        Robolectric.buildService(BackupService.class).create();
        assertTrue(broadcasted(PhoneStateManager.ACTION_SIM_READY_RESULT).getBooleanExtra(PhoneStateManager.MESSAGE_SIM_SWAP, false));
        mContext.sendBroadcast(new Intent(PhoneStateManager.ACTION_RESET_SIM_SWAP));
        ShadowLooper.idleMainLooper();
        // The reset should store the current serial; the loop polls up to 100 times 20 ms apart,
        // about two seconds, until the preference reads 2222.
        for (int i = 0; i < 100 && !"2222".equals(PreferencesManager.getString(mContext, PreferencesManager.PREFS_SRV_NAME,
                PreferencesManager.PREFS_SRV_SIM_NUMBER, "")); i++) {
            Thread.sleep(20);
        }
        // The same SIM, read again, is no swap
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        // The first send waits for the MCC result, so the absent state has been handled before the
        // SIM becomes ready again.
        send(new Intent(PhoneStateManager.ACTION_SIM_STATE_CHANGED), PhoneStateManager.ACTION_SIM_MCC_RESULT);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        Intent ready = send(new Intent(PhoneStateManager.ACTION_SIM_STATE_CHANGED), PhoneStateManager.ACTION_SIM_READY_RESULT);
        // The stored number now matches the SIM, so the ready result carries no swap.
        assertEquals(false, ready.getBooleanExtra(PhoneStateManager.MESSAGE_SIM_SWAP, true));
    }

    @Test
    public void aSimOfAnotherCountryAtStartUpResetsTheServerAddress() {
        // A stored mcc of 1 together with a ready SIM makes startup replace the account's sync url
        // with the one expected below.
        PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME, "simmcc", 1);
        new TVoxSyncAccount("anna", "secret", "http://127.0.0.1:1/sync", "http://127.0.0.1:1/sync", null, null, "contacts",
                false, true, false).create(mContext);
        sim(TelephonyManager.SIM_STATE_READY, "8934");
        Robolectric.buildService(BackupService.class).create();
        ShadowLooper.idleMainLooper();
        assertEquals("http://127.0.0.1:18383/sync", TVoxSyncAccount.getDefault(mContext, 0).SyncServerUrl);
    }

    @Test
    public void aSimNotReadyAtStartUpKeepsTheServerAddress() {
        PreferencesManager.setInt(mContext, PreferencesManager.PREFS_NAME, "simmcc", 1);
        new TVoxSyncAccount("anna", "secret", "http://127.0.0.1:1/sync", "http://127.0.0.1:1/sync", null, null, "contacts",
                false, true, false).create(mContext);
        // Same setup with the SIM absent: neither the url nor the stored mcc may change.
        sim(TelephonyManager.SIM_STATE_ABSENT, "8934");
        Robolectric.buildService(BackupService.class).create();
        ShadowLooper.idleMainLooper();
        assertEquals("http://127.0.0.1:1/sync", TVoxSyncAccount.getDefault(mContext, 0).SyncServerUrl);
        assertEquals(1, PreferencesManager.getInt(mContext, PreferencesManager.PREFS_NAME, "simmcc", 0));
    }

    /** Gives the phone a Spanish SIM in a state */
    private TelephonyManager sim(int a_State, String a_Serial) {
        TelephonyManager telephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(a_State);
        shadowOf(telephony).setSimOperator("21401");
        shadowOf(telephony).setSimSerialNumber(a_Serial);
        return telephony;
    }

    /** Sends a broadcast and waits for the answer of an action */
    private Intent send(Intent a_Intent, String a_Answer) throws InterruptedException {
        // Earlier broadcasts are cleared, so an older answer with the same action cannot be taken.
        shadowOf(mContext).clearBroadcastIntents();
        mContext.sendBroadcast(a_Intent);
        ShadowLooper.idleMainLooper();
        Intent result = null;
        // Polls up to 100 times, 20 ms apart, and returns null if no answer arrives within about
        // two seconds.
        for (int i = 0; i < 100 && result == null; i++) {
            Thread.sleep(20);
            result = broadcasted(a_Answer);
        }
        return result;
    }

    private Intent broadcasted(String a_Action) {
        // Iterates over a copy, so broadcasts recorded while the loop runs do not disturb it.
        for (Intent intent : new ArrayList<Intent>(shadowOf(mContext).getBroadcastIntents())) {
            if (a_Action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private void setNetwork(ConnectivityManager a_Connectivity, NetworkInfo a_Info) {
        shadowOf(a_Connectivity).setActiveNetworkInfo(a_Info);
        // Registered receivers learn of the new network only through this broadcast, and idling
        // the looper delivers it.
        mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }
}
