/*
 * Zero-argument factory whose kind picks what invoke returns: a Handler on the main looper, a
 * network request, one of two library objects, or the current year as text.
 */
package app.core;

import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;

import io.appmetrica.analytics.impl.po;
import io.appmetrica.analytics.impl.tf;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.amnezia.awg.activity.LogViewerActivity;

public final class ServiceFactory implements l5.a_2 {
    public final int kind;

    public ServiceFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return new Handler(Looper.getMainLooper());
            case 1:
                // Internet-capable network over Wi-Fi or cellular.
                return new NetworkRequest.Builder().addCapability(12).addTransportType(1).addTransportType(0).build();
            case 2:
                return po.a();
            case 3:
                return tf.b();
            // Every kind above 3 lands here, and so does every negative kind.
            default:
                Pattern pattern = LogViewerActivity.linePattern;
                // Locale.US keeps the four-digit year in ASCII digits whatever the device locale
                // is.
                return new SimpleDateFormat("yyyy", Locale.US).format(new Date());
        }
    }
}
