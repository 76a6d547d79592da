/*
 * Thin CallbackRegistry subclass; its constructor only forwards the notifier callback to the
 * superclass.
 */
package app.ui;

import androidx.databinding.CallbackRegistry;

public final class NotifierRegistry extends CallbackRegistry {
    public NotifierRegistry(CallbackRegistry.NotifierCallback notifierCallback) {
        super(notifierCallback);
    }
}
