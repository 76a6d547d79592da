/*
 * Static lookup from a numeric binding id to its property name, filled once when the class is
 * initialized; an id with no entry gives null from SparseArray.get.
 */
package app.server;

import android.util.SparseArray;

/** Binding property names by numeric id. */
public abstract class BindingKeys {
    /**
     * The capacity of 60 fits exactly the ids 0 through 59 put in below; SparseArray grows if more
     * are added.
     */
    public static final SparseArray keysById = new SparseArray(60);

    static {
        // Id 0 is "_all"; ids 1 to 59 follow the names in alphabetical order, one id per name, so
        // inserting a name in its sorted place would shift every later id.
        keysById.put(0, "_all");
        keysById.put(1, "ableToExcludePrivateIps");
        keysById.put(2, "addresses");
        keysById.put(3, "allowedIps");
        keysById.put(4, "appData");
        keysById.put(5, "collection");
        keysById.put(6, "config");
        keysById.put(7, "connectionStatus");
        keysById.put(8, "contentPaddingAddition");
        keysById.put(9, "cookieReplyPacketJunkSize");
        keysById.put(10, "disableCookies");
        keysById.put(11, "dnsServers");
        keysById.put(12, "endpoint");
        keysById.put(13, "excludedApplications");
        keysById.put(14, "excludingPrivateIps");
        keysById.put(15, "files");
        keysById.put(16, "filesRoot");
        keysById.put(17, "filesRowConfigurationHandler");
        keysById.put(18, "fragment");
        keysById.put(19, "headerProtectionKey");
        keysById.put(20, "includedApplications");
        keysById.put(21, "initPacketJunkSize");
        keysById.put(22, "initPacketMagicHeader");
        keysById.put(23, "isDeleting");
        keysById.put(24, "isFocused");
        keysById.put(25, "item");
        keysById.put(26, "junkPacketCount");
        keysById.put(27, "junkPacketMaxSize");
        keysById.put(28, "junkPacketMinSize");
        keysById.put(29, "keepaliveTimeout");
        keysById.put(30, "key");
        keysById.put(31, "lastUsedTunnel");
        keysById.put(32, "listenPort");
        keysById.put(33, "maxHandshakeAttempts");
        keysById.put(34, "mtu");
        keysById.put(35, "name");
        keysById.put(36, "persistentKeepalive");
        keysById.put(37, "preSharedKey");
        keysById.put(38, "privateKey");
        keysById.put(39, "publicKey");
        keysById.put(40, "randomTrailers");
        keysById.put(41, "rejectAfterTime");
        keysById.put(42, "rekeyAfterTime");
        keysById.put(43, "rekeyTimeout");
        keysById.put(44, "responsePacketJunkSize");
        keysById.put(45, "responsePacketMagicHeader");
        keysById.put(46, "selected");
        keysById.put(47, "specialJunkI1");
        keysById.put(48, "specialJunkI2");
        keysById.put(49, "specialJunkI3");
        keysById.put(50, "specialJunkI4");
        keysById.put(51, "specialJunkI5");
        keysById.put(52, "state");
        keysById.put(53, "statistics");
        keysById.put(54, "transportPacketJunkSize");
        keysById.put(55, "transportPacketMagicHeader");
        keysById.put(56, "tunnel");
        keysById.put(57, "tunnelRowConfigurationHandler");
        keysById.put(58, "tunnels");
        // 59 is the highest id, so valid keys run 0 to 59 with no gaps.
        keysById.put(59, "underloadPacketMagicHeader");
    }
}
