/*
 * Wraps a SimpleShellOutputProcessor whose command prompt is cleared and tracks authentication
 * with its own State. Before authentication, read passes through to the wrapped processor and
 * accepts a login prompt followed by a password prompt. A timeout in that phase is taken to mean
 * no more prompts will come, and it moves straight to AFTER_AUTHENTICATION. After that, read
 * always reports COMMAND_EXPECTED, first draining output until the wrapped read times out if
 * readShellOutput is set. setInputStream starts the authentication sequence again.
 */
package pl.normetia.top.shell.parsing;

import java.io.InputStream;

import pl.normetia.top.shell.exception.ShellException;
import pl.normetia.top.shell.exception.ShellStateUnexpectedException;
import pl.normetia.top.shell.exception.ShellTimeoutException;
import pl.normetia.top.shell.io.InputStreamPoller;

/**
 * A {@link ShellOutputProcessor} that wraps a {@link SimpleShellOutputProcessor} without a command
 * prompt and, after authentication, returns only {@link ShellState#COMMAND_EXPECTED}. Can return
 * read shell output if requested.
 */
public class CommandPromptIgnoringSimpleShellOutputProcessor implements ShellOutputProcessor {

    /**
     * Internal state of this object.
     */
    private enum State {
        /**
         * Starts at LOGIN_OR_PASSWORD_EXPECTED, moves to PASSWORD_EXPECTED after a login prompt,
         * and reaches AFTER_AUTHENTICATION after a password prompt or a timeout.
         */
        LOGIN_OR_PASSWORD_EXPECTED, PASSWORD_EXPECTED, AFTER_AUTHENTICATION, ERROR;
    }

    private SimpleShellOutputProcessor simpleShellOutputProcessor;

    /**
     * When false, reads after authentication never touch the stream, and returnReadShellOutput has
     * no effect.
     */
    private boolean readShellOutput = false;

    private boolean returnReadShellOutput = false;

    private State state = State.LOGIN_OR_PASSWORD_EXPECTED;

    public CommandPromptIgnoringSimpleShellOutputProcessor(InputStreamPoller inputStreamPoller,
            int readTimeoutMillis) {
        if (inputStreamPoller == null) {
            throw new IllegalArgumentException(
                    "inputStreamPoller parameter must not be null");
        }

        simpleShellOutputProcessor = new SimpleShellOutputProcessor(inputStreamPoller,
                readTimeoutMillis);
        // readUntilTimeout expects every wrapped read to end in a timeout; any state that the
        // wrapped processor returns instead is treated as unexpected.
        simpleShellOutputProcessor.setCommandPrompt(null);
    }

    public CommandPromptIgnoringSimpleShellOutputProcessor(InputStream inputStream, int readTimeoutMillis) {
        if (inputStream == null) {
            throw new IllegalArgumentException("input stream must not be null");
        }

        simpleShellOutputProcessor = new SimpleShellOutputProcessor(inputStream, readTimeoutMillis);
        simpleShellOutputProcessor.setCommandPrompt(null);
    }

    public void setInputStream(InputStream inputStream) {
        // Only the authentication state is reset; prompts, flags and the timeout stay as they were
        // for the new stream.
        state = State.LOGIN_OR_PASSWORD_EXPECTED;
        simpleShellOutputProcessor.setInputStream(inputStream);
    }

    @Override
    public ShellOutput read() throws ShellTimeoutException {
        switch (state) {
        case LOGIN_OR_PASSWORD_EXPECTED:
        case PASSWORD_EXPECTED:
            return tryToReadLoginOrPasswordPrompt();
        case AFTER_AUTHENTICATION:
            return readOrIgnoreShellOutput();
        case ERROR:
            throw new ShellException("this shell output processor is in an error state");
        }

        // Reached only if a State constant had no case; without it the method would lack a return
        // on every path.
        throw new RuntimeException("impossible");
    }

    public int getReadTimeoutMillis() {
        return simpleShellOutputProcessor.getReadTimeoutMillis();
    }

    public void setReadShellOutput(boolean readShellOutput) {
        this.readShellOutput = readShellOutput;
    }

    public void setReturnReadShellOutput(boolean returnReadShellOutput) {
        this.returnReadShellOutput = returnReadShellOutput;
    }

    public void setLoginPrompt(String loginPrompt) {
        simpleShellOutputProcessor.setLoginPrompt(loginPrompt);
    }

    public void setPasswordPrompt(String passwordPrompt) {
        simpleShellOutputProcessor.setPasswordPrompt(passwordPrompt);
    }

    private ShellOutput tryToReadLoginOrPasswordPrompt() {
        try {
            ShellOutput output = simpleShellOutputProcessor.read();
            // A login prompt followed by a password prompt moves through PASSWORD_EXPECTED to
            // AFTER_AUTHENTICATION. A password prompt seen first ends authentication at once. A
            // second login prompt, for example after a rejected login, throws.
            switch (output.getShellState()) {
            case LOGIN_EXPECTED:
                if (state == State.LOGIN_OR_PASSWORD_EXPECTED) {
                    state = State.PASSWORD_EXPECTED;
                    return output;
                } else {
                    throw new ShellStateUnexpectedException("shell prompts for login again", output
                            .getShellState());
                }
            case PASSWORD_EXPECTED:
                state = State.AFTER_AUTHENTICATION;
                return output;
            default:
                throw new ShellStateUnexpectedException("expected " + ShellState.LOGIN_EXPECTED
                        + " or " + ShellState.PASSWORD_EXPECTED, output.getShellState());
            }
        } catch (ShellTimeoutException shellTimeoutException) {
            // A missing prompt, whether the first one or the password prompt after a login, counts
            // as finished authentication; any text held by the exception is dropped and the output
            // is null.
            state = State.AFTER_AUTHENTICATION;
            return new ShellOutput(null, ShellState.COMMAND_EXPECTED);
        }
    }

    private ShellOutput readOrIgnoreShellOutput() {
        if (readShellOutput) {
            ShellOutput shellOutput = readUntilTimeout();
            // When returning is off, the drained output is thrown away and the result carries null
            // output.
            if (returnReadShellOutput) {
                return shellOutput;
            } else {
                return new ShellOutput(null, ShellState.COMMAND_EXPECTED);
            }
        } else {

            return new ShellOutput(null, ShellState.COMMAND_EXPECTED);
        }
    }

    private ShellOutput readUntilTimeout() {

        try {
            // Any state returned here means a prompt was recognised, which this processor does not
            // expect; the normal path is the timeout, whose partial text becomes the output.
            ShellOutput shellOutput = simpleShellOutputProcessor.read();
            throw new ShellStateUnexpectedException(
                    "while reading shell (that isn't expected to print prompts) output",
                    shellOutput.getShellState());
        } catch (ShellTimeoutException shellTimeoutException) {
            return new ShellOutput(shellTimeoutException.getReadSoFar(),
                    ShellState.COMMAND_EXPECTED);
        }
    }
}
