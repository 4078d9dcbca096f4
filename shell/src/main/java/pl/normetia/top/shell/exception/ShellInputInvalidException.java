/*
 * Exception that remembers the rejected shell input and adds it after a colon to the default
 * toString text.
 */
package pl.normetia.top.shell.exception;

/**
 * Indicates invalid command input.
 */
public class ShellInputInvalidException extends ShellException {

    private String shellInput;

    public ShellInputInvalidException(String shellInput) {
        this.shellInput = shellInput;
    }

    @Override
    public String toString() {
        return super.toString() + ": " + shellInput;
    }
}
