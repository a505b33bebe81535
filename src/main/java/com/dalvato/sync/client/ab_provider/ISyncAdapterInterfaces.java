package com.dalvato.sync.client.ab_provider;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * The platform sync adapter of the contacts, seen from the sync component.
 */
public interface ISyncAdapterInterfaces {

    /** @return true when the platform can run the sync through the adapter */
    boolean isUsable();

    void open(Context a_Context);

    void close();

    /** Asks the platform to run a contacts sync with the intent's extras. */
    void requestSync(Context a_Context, Intent a_Intent);

    /** @return the adapter's binder for the platform, or null */
    IBinder getBinder(Intent a_Intent);
}
