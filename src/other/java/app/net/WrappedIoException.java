/*
 * Unchecked wrapper for an IOException; lastIoException starts as that exception and can be
 * replaced later, while ioException always keeps the first one.
 */
package app.net;

import java.io.IOException;

public final class WrappedIoException extends RuntimeException {
    public IOException lastIoException;
    public final IOException ioException;

    public WrappedIoException(IOException iOException) {
        super(iOException);
        this.ioException = iOException;
        this.lastIoException = iOException;
    }
}
