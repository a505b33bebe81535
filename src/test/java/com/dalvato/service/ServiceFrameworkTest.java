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
import com.dalvato.service.impl.PhoneStateManager;
import com.dalvato.service.sync.SyncManager;
import com.dalvato.service.impl.NetworkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceFrameworkTest {

    private final Application mContext = RuntimeEnvironment.getApplication();

    private boolean isRegistered(String a_Action) {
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
        shadowOf(connectivity).setActiveNetworkInfo(null);
        BackupService service = Robolectric.buildService(BackupService.class).create().get();
        assertTrue(isRegistered(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(isRegistered(Intent.ACTION_BATTERY_CHANGED));
        assertTrue(isRegistered(PhoneStateManager.ACTION_GET_SIM_MCC));
        assertTrue(isRegistered(SyncManager.ACTION_START_SYNC));

        // PhoneStateManager listens to the network through NetworkManager's share object
        setNetwork(connectivity, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(broadcasted(PhoneStateManager.ACTION_3G_NETWORK_ACTIVATED) != null);

        service.onDestroy();
        assertEquals(false, isRegistered(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void phoneStateManagerAnswersWithTheCountryOfTheSim() throws InterruptedException {
        TelephonyManager telephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSimOperator("21401");
        shadowOf(telephony).setSimSerialNumber("8934");
        Robolectric.buildService(BackupService.class).create();
        shadowOf(mContext).clearBroadcastIntents();

        mContext.sendBroadcast(new Intent(PhoneStateManager.ACTION_GET_SIM_MCC));
        ShadowLooper.idleMainLooper();
        Intent result = null;
        for (int i = 0; i < 100 && result == null; i++) {
            Thread.sleep(20);
            result = broadcasted(PhoneStateManager.ACTION_SIM_MCC_RESULT);
        }
        assertEquals(3, result.getIntExtra(PhoneStateManager.MESSAGE_SIM_COUNTRY, -1));
    }

    private Intent broadcasted(String a_Action) {
        for (Intent intent : new ArrayList<Intent>(shadowOf(mContext).getBroadcastIntents())) {
            if (a_Action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void networkManagerTellsItsListenersWhatChanged() {
        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        NetworkManager manager = new NetworkManager();
        HashMap<String, ShareObject> shareObjects = new HashMap<String, ShareObject>();
        manager.onCreate(() -> mContext, new ServiceParserConfig.TServiceParameters(), shareObjects);
        final List<String> events = new ArrayList<String>();
        ((NetworkManager.INetworkEventRegister) manager.getShareObject()).registerNetworkEvent(new NetworkManager.NetworkEventListener() {
            public void networkConnected() { events.add("connected"); }
            public void networkDisConnected() { events.add("disconnected"); }
            public void networkSwitch() { events.add("switch"); }
        });

        setNetwork(connectivity, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        setNetwork(connectivity, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        setNetwork(connectivity, null);

        assertEquals("[connected, switch, disconnected]", events.toString());
    }

    private void setNetwork(ConnectivityManager a_Connectivity, NetworkInfo a_Info) {
        shadowOf(a_Connectivity).setActiveNetworkInfo(a_Info);
        mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
    }
}
