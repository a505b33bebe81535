package standin;

import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Stands in for the platform's Wi-Fi lock where Robolectric's falls short: the lock describes
 * itself (the platform's toString reads a binder that Robolectric's lock does not have).
 * Registered for every run in robolectric.properties.
 */
@Implements(WifiManager.WifiLock.class)
public class WifiLockShadow extends ShadowWifiManager.ShadowWifiLock {

    @Implementation
    @Override
    public String toString() {
        return "WifiLock{held=" + isHeld() + "}";
    }
}
