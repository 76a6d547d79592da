/*
 * Suspendable task for SplitListActivity with six behaviors chosen by mode. Mode 0 shows the
 * apply-failed toast. Modes 1 and 2 load the list entries for the current kind, mode 3 loads
 * installed apps and mode 4 loads stored app package names. Any higher mode reads the
 * excluded-apps file from app storage. Each call to invoke builds a new instance for its
 * continuation and runs invokeSuspend on it.
 */
package app.ui;

import android.widget.Toast;

import app.rednomadvpn.client.R;
import app.server.ServerRepository;
import app.server.UserListStore;

import coroutine.context.d_2;

import java.io.File;

import l5.p_2;

import org.amnezia.awg.activity.SplitListActivity;

import u5.z_2;

import z4.e_2;
import z4.i_2;

public final class SplitListSuspendFunction extends e5.j_2 implements p_2 {
    public final int mode;

    public final SplitListActivity activity;

    public SplitListSuspendFunction(SplitListActivity splitListActivity, d_2 continuation, int i) {
        super(2, continuation);
        this.mode = i;
        this.activity = splitListActivity;
    }

    @Override
    public final d_2 create(Object obj, d_2 continuation) {
        // Any mode outside 0 to 4 is copied as mode 5, which invokeSuspend handles in its default
        // branch.
        switch (this.mode) {
            case 0:
                return new SplitListSuspendFunction(this.activity, continuation, 0);
            case 1:
                return new SplitListSuspendFunction(this.activity, continuation, 1);
            case 2:
                return new SplitListSuspendFunction(this.activity, continuation, 2);
            case 3:
                return new SplitListSuspendFunction(this.activity, continuation, 3);
            case 4:
                return new SplitListSuspendFunction(this.activity, continuation, 4);
            default:
                return new SplitListSuspendFunction(this.activity, continuation, 5);
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = this.mode;
        z_2 coroutineScope = (z_2) obj;
        d_2 continuation = (d_2) obj2;
        switch (i) {
            case 0:
                SplitListSuspendFunction splitListSuspendFunction = (SplitListSuspendFunction) create(coroutineScope, continuation);
                i_2 unit = i_2.a;
                // Mode 0 discards invokeSuspend's result and always returns i_2.a; every other
                // mode returns the loaded value.
                splitListSuspendFunction.invokeSuspend(unit);
                return unit;
            case 1:
                return ((SplitListSuspendFunction) create(coroutineScope, continuation)).invokeSuspend(i_2.a);
            case 2:
                return ((SplitListSuspendFunction) create(coroutineScope, continuation)).invokeSuspend(i_2.a);
            case 3:
                return ((SplitListSuspendFunction) create(coroutineScope, continuation)).invokeSuspend(i_2.a);
            case 4:
                return ((SplitListSuspendFunction) create(coroutineScope, continuation)).invokeSuspend(i_2.a);
            default:
                return ((SplitListSuspendFunction) create(coroutineScope, continuation)).invokeSuspend(i_2.a);
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        int i = this.mode;
        String str = "sites";
        SplitListActivity splitListActivity = this.activity;
        switch (i) {
            case 0:
                r5.j_2.u(obj);
                // The toast is skipped once the activity is finishing or destroyed, so no message
                // appears for a screen that is going away.
                if (!splitListActivity.isFinishing() && !splitListActivity.isDestroyed()) {
                    // Duration 0 is Toast.LENGTH_SHORT.
                    Toast.makeText(splitListActivity, R.string.split_apply_failed, 0).show();
                }
                return i_2.a;
            case 1:
                r5.j_2.u(obj);
                // The kind is apps when appsMode is set and sites otherwise; modes 1 and 2 do the
                // same work.
                return SplitListActivity.loadEntries(splitListActivity, splitListActivity.appsMode ? "apps" : str);
            case 2:
                r5.j_2.u(obj);
                return SplitListActivity.loadEntries(splitListActivity, splitListActivity.appsMode ? "apps" : str);
            case 3:
                r5.j_2.u(obj);
                return SplitListActivity.loadInstalledApps(splitListActivity);
            case 4:
                r5.j_2.u(obj);
                // Package names come from the shared appsStore in UserListStore.
                return UserListStore.appsStore.loadPackageNames(splitListActivity);
            default:
                r5.j_2.u(obj);
                ServerRepository serverRepository = ServerRepository.INSTANCE;
                // The file lives in the app's private files directory; when it is missing, the
                // default held in entries is returned without reading.
                File file = new File(splitListActivity.getFilesDir(), "exclude-apps.txt");
                boolean exists = file.exists();
                Object entries = a5.r_2.a;
                if (exists) {
                    Object parsed;
                    try {
                        parsed = ServerRepository.parseEntries(j5.d_2.m0(file));
                    } catch (Throwable th) {
                        // Any Throwable from reading or parsing is turned into a value by r5.j_2.g
                        // instead of escaping, so the instanceof check below can reject it.
                        parsed = r5.j_2.g(th);
                    }
                    // a failed read or parse falls back to the empty list
                    if (!(parsed instanceof e_2)) {
                        entries = parsed;
                    }
                }
                return entries;
        }
    }
}
