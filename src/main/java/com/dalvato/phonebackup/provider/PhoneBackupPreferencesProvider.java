/*
 * Preferences provider adding nothing to the PreferencesProvider it extends.
 */
package com.dalvato.phonebackup.provider;

import com.dalvato.tools.PreferencesProvider;

public class PhoneBackupPreferencesProvider extends PreferencesProvider {
}
