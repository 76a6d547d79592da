/*
 * Process-wide holder that creates one BackendManager lazily and returns that same instance on
 * every later call.
 */
package app.service;

import android.content.Context;

import app.ui.action.BackendManager;

public final class ServiceLocator {
    public static final ServiceLocator INSTANCE = new ServiceLocator();

    public BackendManager backend = null;

    public static final BackendManager getInstance(Context context) {
        BackendManager backendManager;
        ServiceLocator serviceLocator = INSTANCE;
        // The lock on INSTANCE makes the null check and the creation one step, so concurrent first
        // calls still build only one manager.
        synchronized (serviceLocator) {
            if (serviceLocator.backend == null) {
                // The application context is used when present, so the shared manager does not
                // keep the caller's own context.
                Context applicationContext = context.getApplicationContext();
                if (applicationContext == null) {
                    applicationContext = context;
                }
                serviceLocator.backend = new BackendManager(applicationContext, false);
            }
            backendManager = serviceLocator.backend;
        }
        return backendManager;
    }
}
