/*
 * Binds the generic configuration parser to one fixed XML resource, so callers only supply the
 * Resources.
 */
package com.dalvato.service;

import android.content.res.Resources;

import com.dalvato.app.AppResProxy;

/**
 * Reads the application's service configuration, res/xml/servicefactory.xml.
 */
public class DeviceServiceParserConfig extends ServiceParserConfig {

    public DeviceServiceParserConfig() {
        super();
    }

    public void loadAndParse(Resources a_Resources) {
        // Delegates to the base loader, which opens this resource, parses it and closes it.
        loadAndParse(a_Resources, AppResProxy.xml.servicefactory);
    }
}
