/*
 * Checked exception that pairs a root shell failure kind with any number of arguments describing
 * it.
 */
package app.core;

public final class RootShellException extends Exception {
    public final Object[] args;
    public final RootShellError error;

    public RootShellException(RootShellError error, Object... args) {
        this.error = error;
        this.args = args;
    }
}
