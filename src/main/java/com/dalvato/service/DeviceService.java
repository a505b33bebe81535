package com.dalvato.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.dalvato.app.AppConfig;
import com.dalvato.tools.PreferencesManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The background service: it hosts the components declared in servicefactory.xml, creates them in
 * their order with their parameters and the share objects of the components before them, starts
 * them, forwards onBind, and destroys them in reverse order.
 */
public class DeviceService extends Service implements IServiceManager {

    private static final String TAG = "DeviceService - ";

    /** Extra of a targeted start: the name of the component to start */
    public static final String EXTRA_COMPONENT_NAME = "componentname";
    /** Extra of a targeted start: the Bundle handed to the component's onStart */
    public static final String EXTRA_COMPONENT_PARAMS = "componentparams";
    /** Key of the application version the components were last upgraded to */
    private static final String PREFS_SERVICE_VERSION = "serviceversion";

    private final List<String> mNames = new ArrayList<String>();
    private final List<IServiceComponent> mComponents = new ArrayList<IServiceComponent>();
    private final Map<String, ShareObject> mShareObjects = new HashMap<String, ShareObject>();

    public Context getContext() {
        return this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        new AppConfig(getResources());
        DeviceServiceParserConfig config = new DeviceServiceParserConfig();
        config.loadAndParse(getResources());
        for (ServiceParserConfig.TServiceComponentClass declared : config.getServiceComponents()) {
            IServiceComponent component = newServiceComponent(declared._class);
            if (component == null) {
                Log.e("PHONEBACKUP_SRV", TAG + "onCreate, impossible to create the component: " + declared._name);
                continue;
            }
            if (AppConfig.DEBUG) Log.d("PHONEBACKUP_SRV", TAG + "onCreate component " + declared._name);
            component.onCreate(this, declared._parameters, mShareObjects);
            share(component);
            mNames.add(declared._name);
            mComponents.add(component);
        }
        upgradeComponents();
        startComponents();
    }

    @Override
    public int onStartCommand(Intent a_Intent, int a_Flags, int a_StartId) {
        String name = a_Intent != null ? a_Intent.getStringExtra(EXTRA_COMPONENT_NAME) : null;
        if (name != null) {
            int index = mNames.indexOf(name);
            if (index >= 0) {
                IServiceComponent component = mComponents.get(index);
                component.onStart(a_Intent.getBundleExtra(EXTRA_COMPONENT_PARAMS));
                share(component);
            } else {
                Log.e("PHONEBACKUP_SRV", TAG + "onStartCommand, unknown component: " + name);
            }
        } else {
            startComponents();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent a_Intent) {
        for (IServiceComponent component : mComponents) {
            Object binder = component.onBind(a_Intent);
            if (binder != null) {
                return (IBinder) binder;
            }
        }
        return null;
    }

    @Override
    public void onDestroy() {
        for (int i = mComponents.size() - 1; i >= 0; i--) {
            try {
                mComponents.get(i).onDestroy();
            } catch (RuntimeException e) {
                Log.e("PHONEBACKUP_SRV", TAG + "onDestroy " + mNames.get(i), e);
            }
        }
        mComponents.clear();
        mNames.clear();
        mShareObjects.clear();
        super.onDestroy();
    }

    /** Starts each component that is not started yet. */
    private void startComponents() {
        for (IServiceComponent component : mComponents) {
            if (!component.isStarted()) {
                component.onStart(null);
                share(component);
            }
        }
    }

    /** Calls onUpgrade on every component when the application version changed. */
    private void upgradeComponents() {
        int current = 0;
        try {
            current = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("PHONEBACKUP_SRV", TAG + "upgradeComponents", e);
        }
        int stored = PreferencesManager.getInt(this, PreferencesManager.PREFS_SRV_NAME, PREFS_SERVICE_VERSION, -1);
        if (stored != current) {
            for (IServiceComponent component : mComponents) {
                component.onUpgrade(stored, current);
            }
            PreferencesManager.setInt(this, PreferencesManager.PREFS_SRV_NAME, PREFS_SERVICE_VERSION, current);
        }
    }

    private void share(IServiceComponent a_Component) {
        ShareObject shareObject = a_Component.getShareObject();
        if (shareObject != null) {
            mShareObjects.put(shareObject.getName(), shareObject);
        }
    }

    private static IServiceComponent newServiceComponent(String a_ClassName) {
        return newInstance(a_ClassName, IServiceComponent.class);
    }

    public static IDatabaseComponent newDatabaseComponent(String a_ClassName) {
        return newInstance(a_ClassName, IDatabaseComponent.class);
    }

    public static IDatabaseProviderComponent newDatabaseProviderComponent(String a_ClassName) {
        return newInstance(a_ClassName, IDatabaseProviderComponent.class);
    }

    /** @return a new instance of the declared class, or null when it can't be made */
    private static <T> T newInstance(String a_ClassName, Class<T> a_Type) {
        try {
            return a_Type.cast(Class.forName(a_ClassName).newInstance());
        } catch (Throwable e) {
            Log.e("PHONEBACKUP_SRV", TAG + "newInstance " + a_ClassName, e);
            return null;
        }
    }

    /**
     * Starts one component of the application's service.
     * @param a_Context a context of the application
     * @param a_ComponentName the component's name in servicefactory.xml
     * @param a_Params the Bundle handed to its onStart, or null
     */
    public static void startService(Context a_Context, String a_ComponentName, Bundle a_Params) {
        try {
            PackageInfo info = a_Context.getPackageManager().getPackageInfo(a_Context.getPackageName(), PackageManager.GET_SERVICES);
            for (ServiceInfo service : info.services) {
                if (DeviceService.class.isAssignableFrom(Class.forName(service.name))) {
                    Intent intent = new Intent().setComponent(new ComponentName(a_Context.getPackageName(), service.name));
                    intent.putExtra(EXTRA_COMPONENT_NAME, a_ComponentName);
                    intent.putExtra(EXTRA_COMPONENT_PARAMS, a_Params);
                    a_Context.startService(intent);
                    return;
                }
            }
        } catch (Exception e) {
            Log.e("PHONEBACKUP_SRV", TAG + "startService " + a_ComponentName, e);
        }
    }
}
