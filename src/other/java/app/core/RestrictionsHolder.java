/*
 * Gets a RestrictionsManager from the application context once, when the class first loads, and
 * shares it through a static field.
 */
package app.core;

import android.content.RestrictionsManager;

import app.context.AppContextHolder;

import java.util.List;

import org.amnezia.awg.Application;

public abstract class RestrictionsHolder {
    public static final RestrictionsManager restrictionsManager;

    static {
        List items = Application.items;
        restrictionsManager = h0.d_2.b(AppContextHolder.getContext(), RestrictionsManager.class);
    }
}
