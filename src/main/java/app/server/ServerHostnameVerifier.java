/*
 * Hostname verifier that hands every check to the platform's default HTTPS verifier, fetching it
 * anew on each call, so a later change of that default takes effect here too.
 */
package app.server;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class ServerHostnameVerifier implements HostnameVerifier {
    @Override
    public final boolean verify(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
