// Stand-in for the analytics SDK, which no Maven registry serves: it records nothing remote and
// only writes what it is given to the log.
package io.appmetrica.analytics;

import android.content.Context;
import android.util.Log;

public final class AppMetrica {
    private static AppMetricaConfig activeConfig;

    private AppMetrica() {
    }

    public static void activate(Context context, AppMetricaConfig config) {
        activeConfig = config;
        Log.i("AppMetrica", "activated, session timeout " + config.sessionTimeout + " s");
    }

    /** Events before {@link #activate} are dropped, as the SDK has no session for them. */
    public static void reportEvent(String eventName) {
        if (activeConfig != null) Log.i("AppMetrica", "event " + eventName);
    }

    public static void reportEvent(String eventName, java.util.Map<String, Object> attributes) {
        if (activeConfig != null) Log.i("AppMetrica", "event " + eventName + " " + attributes);
    }
}
