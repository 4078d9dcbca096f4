package pl.normetia.top.shell.exception;

/**
 * A superclass for most exceptions thrown from shell methods.
 */
public class ShellException extends RuntimeException {

    /**
     * Unchecked base type, so shell methods can throw it and its subclasses without declaring
     * them.
     */
    public ShellException() {
        super();
    }

    public ShellException(Throwable t) {
        super(t);
    }

    public ShellException(String message) {
        super(message);
    }

    public ShellException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
