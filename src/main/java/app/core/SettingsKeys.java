/*
 * Holds the preference keys that app settings are stored under, so every reader and writer uses
 * one shared name per setting.
 */
package app.core;

import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.core.PreferencesKeys;

import java.util.Set;

public abstract class SettingsKeys {
    public static final Preferences.Key<Boolean> autoModeKey = PreferencesKeys.booleanKey("auto_mode");
    public static final Preferences.Key<Boolean> restoreOnBootKey = PreferencesKeys.booleanKey("restore_on_boot");
    public static final Preferences.Key<Boolean> darkThemeKey = PreferencesKeys.booleanKey("dark_theme");
    /**
     * Built with the key constructor rather than a typed factory, so the stored value must be a
     * String.
     */
    public static final Preferences.Key<String> lastUsedTunnelKey = new Preferences.Key<>("last_used_tunnel");
    /**
     * String-set key; renaming it would leave values already stored under the old name
     * unreachable.
     */
    public static final Preferences.Key<Set<String>> enabledConfigsKey = new Preferences.Key<>("enabled_configs");
    public static final Preferences.Key<Boolean> kernelModuleKey = PreferencesKeys.booleanKey("enable_kernel_module");
    public static final Preferences.Key<Boolean> multipleTunnelsKey = PreferencesKeys.booleanKey("multiple_tunnels");
    public static final Preferences.Key<Boolean> remoteControlIntentsKey = PreferencesKeys.booleanKey("allow_remote_control_intents");
}
