package pl.normetia.top.shell.exception;

/**
 * Indicates a read timeout. If something was read before reaching timeout, it is returned by
 * {@link #getReadSoFar()}.
 */
public class ShellTimeoutException extends ShellException {

    private String readSoFar;

    public ShellTimeoutException(String readSoFar) {
        this.readSoFar = readSoFar;
    }

    @Override
    public String toString() {
        // Null and empty text give the same message, so empty quotes are never printed.
        if (readSoFar == null || readSoFar.length() <= 0) {
            return super.toString() + ": nothing was read until timeout";
        } else {
            return super.toString() + ": input read until timeout: \"" + readSoFar + "\"";
        }
    }

    /**
     * May be null or empty when nothing arrived before the timeout.
     */
    public String getReadSoFar() {
        return readSoFar;
    }
}
