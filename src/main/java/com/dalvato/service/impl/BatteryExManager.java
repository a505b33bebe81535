/*
 * Registers for ACTION_BATTERY_CHANGED in onCreate and applies the sticky intent at once, then
 * compares each reported level with 15 percent. The result is kept in a static flag that
 * isBatteryLevelBad() reads. Listeners registered through the share object are called only when
 * that flag flips. onDestroy unregisters the receiver, drops the listeners and clears the flag.
 */
package com.dalvato.service.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.dalvato.service.BAbstractServiceComponent;
import com.dalvato.service.IServiceManager;
import com.dalvato.service.ServiceParserConfig;
import com.dalvato.service.ShareObject;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the battery level and tells its listeners when it goes below or back above the
 * threshold (15 percent), unless charging.
 */
public class BatteryExManager extends BAbstractServiceComponent {

    public interface BatteryEventListener {
        void batteryLevelBad();
        void batteryLevelGood();
    }

    public interface IBatteryExEventRegister {
        void registerBatteryEventListener(BatteryEventListener a_Listener);
        void unregisterBatteryEventListener(BatteryEventListener a_Listener);
    }

    public class BatteryExShareObject extends ShareObject implements IBatteryExEventRegister {
        public BatteryExShareObject(String a_Name, Object a_Object) {
            super(a_Name, a_Object);
        }

        public void registerBatteryEventListener(BatteryEventListener a_Listener) {
            mListeners.addIfAbsent(a_Listener);
        }

        public void unregisterBatteryEventListener(BatteryEventListener a_Listener) {
            mListeners.remove(a_Listener);
        }
    }

    /** Battery level (percent) below which it is too low */
    private static final int LOW_LEVEL = 15;

    /** Is the battery level too low, while the component runs */
    private static volatile boolean sBatteryLevelBad;

    /**
     * Copy-on-write, so update iterates over a snapshot while listeners may be added or removed
     * from another thread.
     */
    private final CopyOnWriteArrayList<BatteryEventListener> mListeners = new CopyOnWriteArrayList<BatteryEventListener>();
    private Context mContext;
    private BatteryExShareObject mShareObject;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context a_Context, Intent a_Intent) {
            update(a_Intent);
        }
    };

    public static boolean isBatteryLevelBad() {
        return sBatteryLevelBad;
    }

    @Override
    public void onCreate(IServiceManager a_Manager, ServiceParserConfig.TServiceParameters a_Parameters, Map a_ShareObjects) {
        super.onCreate(a_Manager, a_Parameters, a_ShareObjects);
        mContext = (Context) a_Manager.getContext();
        mShareObject = new BatteryExShareObject("BatteryExShareObject", this);
        // registerReceiver returns the last sticky battery broadcast, so the state is known
        // without waiting for the next change.
        Intent sticky = mContext.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (sticky != null) {
            update(sticky);
        }
    }

    @Override
    public boolean isStarted() {
        return true;
    }

    @Override
    public void onDestroy() {
        mContext.unregisterReceiver(mReceiver);
        mListeners.clear();
        // The flag is static and outlives this instance; it is cleared so isBatteryLevelBad does
        // not report a stale low level.
        sBatteryLevelBad = false;
        super.onDestroy();
    }

    @Override
    public ShareObject getShareObject() {
        return mShareObject;
    }

    private void update(Intent a_Intent) {
        int level = a_Intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = a_Intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        boolean plugged = a_Intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        // Example: level 14 of scale 100, unplugged, gives 14 < 15, which is bad. Level 30 of
        // scale 200 gives 15, which is not bad. A missing level (-1), a zero scale or any plugged
        // source is never bad.
        boolean bad = level >= 0 && scale > 0 && !plugged && level * 100 / scale < LOW_LEVEL;
        // Only a change of state reaches the listeners, and repeated broadcasts with the same
        // state are ignored.
        if (bad == sBatteryLevelBad) {
            return;
        }
        sBatteryLevelBad = bad;
        for (BatteryEventListener listener : mListeners) {
            if (bad) {
                listener.batteryLevelBad();
            } else {
                listener.batteryLevelGood();
            }
        }
    }
}
