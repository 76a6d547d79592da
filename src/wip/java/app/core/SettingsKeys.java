package app.core;

public abstract class SettingsKeys {
    /**
     * The key strings name stored values, so renaming one leaves values saved under the old name
     * unread.
     */
    public static final c1.d_2 autoModeKey = l6.l_2.c("auto_mode");
    public static final c1.d_2 restoreOnBootKey = l6.l_2.c("restore_on_boot");
    public static final c1.d_2 darkThemeKey = l6.l_2.c("dark_theme");
    public static final c1.d_2 lastUsedTunnelKey = new c1.d_2("last_used_tunnel");
    public static final c1.d_2 enabledConfigsKey = new c1.d_2("enabled_configs");
    public static final c1.d_2 kernelModuleKey = l6.l_2.c("enable_kernel_module");
    public static final c1.d_2 multipleTunnelsKey = l6.l_2.c("multiple_tunnels");
    public static final c1.d_2 remoteControlIntentsKey = l6.l_2.c("allow_remote_control_intents");
}
