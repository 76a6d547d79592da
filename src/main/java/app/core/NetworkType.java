/*
 * Kinds of network connection, including none and an unclassified other kind.
 */
package app.core;

public enum NetworkType {
    NONE,
    WIFI,
    CELLULAR,
    OTHER
}
