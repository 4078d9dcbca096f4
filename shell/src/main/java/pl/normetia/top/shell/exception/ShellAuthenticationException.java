package pl.normetia.top.shell.exception;

/**
 * Indicates failed login or password.
 */
public class ShellAuthenticationException extends ShellException {

    /**
     * Only a message is passed on; this exception never carries a cause.
     */
    public ShellAuthenticationException(String message) {
        super(message);
    }
}
