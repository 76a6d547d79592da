/*
 * Stores one boolean in one of two ways chosen by kind: kind 0 calls c(autoModeKey, value) on the
 * object passed to invoke, and kind 1 sets the enabled flag of a TunnelSettings. create builds a
 * fresh copy for each call, and invoke runs invokeSuspend on that copy. The constructor fixes
 * kind, and kind decides what the two slots hold. In kind 0, Z$0 is the stored value and L$0 comes
 * from the argument. In kind 1, L$0 is the tunnel and Z$0 comes from the argument.
 */
package app.core;

import app.tunnel.TunnelSettings;

public final class BooleanSettingSaver extends e5.j_2 implements l5.p_2 {
    /**
     * Set only by the constructors: 0 for the auto mode setting, and any other value for a tunnel.
     */
    public final int kind;
    public boolean Z$0;
    public Object L$0;

    public BooleanSettingSaver(TunnelSettings tunnelSettings, c5.d_2 continuation) {
        super(2, continuation);
        this.kind = 1;
        this.L$0 = tunnelSettings;
    }

    @Override
    public final c5.d_2 create(Object obj, c5.d_2 continuation) {
        switch (this.kind) {
            case 0:
                // Kind 0 keeps its boolean and takes its target from the argument.
                BooleanSettingSaver booleanSettingSaver = new BooleanSettingSaver(this.Z$0, continuation);
                booleanSettingSaver.L$0 = obj;
                return booleanSettingSaver;
            default:
                // Kind 1 keeps its tunnel and takes its boolean from the argument; an argument
                // that is not a Boolean fails the cast.
                BooleanSettingSaver tunnelSaver = new BooleanSettingSaver((TunnelSettings) this.L$0, continuation);
                tunnelSaver.Z$0 = ((Boolean) obj).booleanValue();
                return tunnelSaver;
        }
    }

    @Override
    public final Object invoke(Object obj, Object continuation) {
        switch (this.kind) {
            case 0:
                return ((BooleanSettingSaver) create((c1.b_2) obj, (c5.d_2) continuation)).invokeSuspend(z4.i_2.a);
            default:
                return ((BooleanSettingSaver) create(Boolean.valueOf(((Boolean) obj).booleanValue()), (c5.d_2) continuation)).invokeSuspend(z4.i_2.a);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        int kind = this.kind;
        z4.i_2 unit = z4.i_2.a;
        switch (kind) {
            case 0:
                c1.b_2 preferences = (c1.b_2) this.L$0;
                r5.j_2.u(obj);
                preferences.c(SettingsKeys.autoModeKey, this.Z$0);
                return unit;
            default:
                TunnelSettings tunnelSettings = (TunnelSettings) this.L$0;
                r5.j_2.u(obj);
                // Changes the TunnelSettings instance in place, so anyone holding the same
                // reference sees the new flag.
                tunnelSettings.enabled = this.Z$0;
                return unit;
        }
    }

    public BooleanSettingSaver(boolean value, c5.d_2 continuation) {
        super(2, continuation);
        this.kind = 0;
        this.Z$0 = value;
    }
}
