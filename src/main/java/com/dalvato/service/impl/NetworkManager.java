/*
 * Seeds the last-seen connection state from the active network in onCreate. On each
 * CONNECTIVITY_ACTION broadcast it reads the network again and compares both the connected flag
 * and the type with the stored ones. Each listener then gets at most one event. Listeners register
 * through the share object, and onDestroy unregisters the receiver and drops them.
 */
package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the connectivity and tells its listeners when the network connects, disconnects or
 * switches between Wi-Fi and mobile.
 */
public class NetworkManager extends BAbstractServiceComponent {

    private static final String TAG = "NetworkManager - ";

    public interface NetworkEventListener {
        void networkConnected();
        void networkDisConnected();
        void networkSwitch();
    }

    public interface INetworkEventRegister {
        void registerNetworkEvent(NetworkEventListener a_Listener);
        void unregisterNetworkEvent(NetworkEventListener a_Listener);
    }

    public class NetworkShareObject extends ShareObject implements INetworkEventRegister {
        public NetworkShareObject(String a_Name, Object a_Object) {
            super(a_Name, a_Object);
        }

        public void registerNetworkEvent(NetworkEventListener a_Listener) {
            mListeners.addIfAbsent(a_Listener);
        }

        public void unregisterNetworkEvent(NetworkEventListener a_Listener) {
            mListeners.remove(a_Listener);
        }
    }

    /**
     * Copy-on-write, so the loop in update sees a snapshot while listeners register or unregister
     * concurrently.
     */
    private final CopyOnWriteArrayList<NetworkEventListener> mListeners = new CopyOnWriteArrayList<NetworkEventListener>();
    private Context mContext;
    private NetworkShareObject mShareObject;
    private boolean mConnected;
    /**
     * -1 stands for no connected network and is the type stored whenever mConnected is false.
     */
    private int mType = -1;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context a_Context, Intent a_Intent) {
            update();
        }
    };

    @Override
    public void onCreate(IServiceManager a_Manager, ServiceParserConfig.TServiceParameters a_Parameters, Map a_ShareObjects) {
        super.onCreate(a_Manager, a_Parameters, a_ShareObjects);
        mContext = (Context) a_Manager.getContext();
        mShareObject = new NetworkShareObject("NetworkShareObject", this);
        NetworkInfo info = getActiveNetworkInfo();
        mConnected = info != null && info.isConnected();
        // The state is seeded before registering, so a broadcast delivered right away finds no
        // change unless the network really moved.
        mType = mConnected ? info.getType() : -1;
        mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public boolean isStarted() {
        return true;
    }

    @Override
    public void onDestroy() {
        mContext.unregisterReceiver(mReceiver);
        mListeners.clear();
        super.onDestroy();
    }

    @Override
    public ShareObject getShareObject() {
        return mShareObject;
    }

    private NetworkInfo getActiveNetworkInfo() {
        return ((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    /** Compares the network with the last one seen and tells the listeners what changed. */
    private void update() {
        NetworkInfo info = getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        int type = connected ? info.getType() : -1;
        // The previous values are saved before the fields are overwritten, and the comparisons
        // below use only these saved copies.
        boolean wasConnected = mConnected;
        int oldType = mType;
        mConnected = connected;
        mType = type;
        if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "update connected=" + connected + " type=" + type);
        for (NetworkEventListener listener : mListeners) {
            // Off to on gives connected and on to off gives disconnected. On to on with another
            // type, for example Wi-Fi to mobile, gives switch. Off to off, or the same type, gives
            // nothing.
            if (!wasConnected && connected) {
                listener.networkConnected();
            } else if (wasConnected && !connected) {
                listener.networkDisConnected();
            } else if (connected && type != oldType) {
                listener.networkSwitch();
            }
        }
    }
}
