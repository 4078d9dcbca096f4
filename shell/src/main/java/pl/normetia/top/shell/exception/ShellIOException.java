package pl.normetia.top.shell.exception;

import java.io.IOException;

/**
 * Indicates an I/O problem. Uses an {@link IOException} as a cause.
 */
public class ShellIOException extends ShellException {

    /**
     * The cause must be an IOException, so getCause always returns one of that type.
     */
    public ShellIOException(String msg, IOException e) {
        super(msg, e);
    }
}
