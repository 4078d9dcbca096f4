/*
 * Busy-waits on an InputStreamReader for shell output, reading one character at a time. Both
 * append and appendAll check their arguments, take a single start time, spin on ready() until
 * input arrives or the timeout passes, and then read while characters stay ready. append stops
 * quietly when the time limit is reached, but appendAll throws a ShellTimeoutException carrying
 * what was read. A stream must be set, through the constructor or setInputStream, before any read.
 * An IOException is rethrown as the unchecked ShellIOException.
 */
package pl.normetia.top.shell.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import pl.normetia.top.shell.exception.ShellIOException;
import pl.normetia.top.shell.exception.ShellTimeoutException;

/**
 * {@link InputStreamPoller} implementation that actively waits for input on the input stream.
 */
public class ActiveInputStreamPoller implements InputStreamPoller {

    /**
     * Stays null until setInputStream runs; checkParameters refuses to read while it is null.
     */
    private InputStreamReader reader = null;

    /**
     * Leaves the reader unset, so setInputStream must come before append or appendAll, which
     * otherwise throw IllegalStateException.
     */
    public ActiveInputStreamPoller() {

    }

    public ActiveInputStreamPoller(InputStream inputStream) {
        setInputStream(inputStream);
    }

    @Override
    public void setInputStream(InputStream inputStream) {
        if (inputStream == null) {
            throw new IllegalArgumentException("inputStream must not be null");
        }

        // Each call replaces the reader; this constructor decodes bytes with the platform default
        // charset.
        reader = new InputStreamReader(inputStream);
    }

    @Override
    public String append(StringBuilder readSoFar, long timeoutNanos) throws ShellTimeoutException {
        checkParameters(readSoFar, timeoutNanos);
        // One start time covers both waiting and reading, so the timeout limits the whole call:
        // with a 100 ms limit and 70 ms spent waiting, 30 ms remain for reading.
        long startTimeNanos = System.nanoTime();
        try {
            waitForInput(readSoFar, startTimeNanos, timeoutNanos);
            return readUntilNothingAvailableOrTimeoutReached(readSoFar, startTimeNanos,
                    timeoutNanos);
        } catch (IOException e) {
            // ShellTimeoutException is not an IOException, so it is not caught here and passes
            // straight to the caller.
            throw new ShellIOException("I/O exception while reading", e);
        }
    }

    @Override
    public String appendAll(StringBuilder readSoFar, long timeoutNanos) throws ShellTimeoutException {
        checkParameters(readSoFar, timeoutNanos);
        long startTimeNanos = System.nanoTime();
        try {
            waitForInput(readSoFar, startTimeNanos, timeoutNanos);
            // Waits exactly as append does; only the reading phase differs.
            return readUntilNothingAvailableWithinTimeout(readSoFar, startTimeNanos, timeoutNanos);
        } catch (IOException e) {
            throw new ShellIOException("I/O exception while reading", e);
        }
    }

    private void checkParameters(StringBuilder readSoFar, long timeoutNanos) {
        if (readSoFar == null) {
            throw new IllegalArgumentException("readSoFar must not be null");
        }
        if (timeoutNanos <= 0) {
            throw new IllegalArgumentException("timeoutNanos must be positive");
        }
        if (reader == null) {
            throw new IllegalStateException(
                    "an input stream must be provided before reading");
        }
    }

    private String readUntilNothingAvailableOrTimeoutReached(StringBuilder readSoFar,
            long startTimeNanos, long timeoutNanos) throws IOException {
        // The do-while always reads at least one character, which waitForInput has shown is ready.
        // The loop also ends as soon as nothing is buffered, so a short pause in the output ends
        // the call even if more is on its way.
        do {
            readSoFar.append((char) reader.read());
        } while (timeoutReached(startTimeNanos, timeoutNanos) == false && reader.ready());

        return readSoFar.toString();
    }

    private String readUntilNothingAvailableWithinTimeout(StringBuilder readSoFar,
            long startTimeNanos, long timeoutNanos) throws IOException {
        do {
            readSoFar.append((char) reader.read());
            // Checked after each character is appended, so the exception includes that character
            // even when nothing more is pending.
            if (timeoutReached(startTimeNanos, timeoutNanos)) {
                throw new ShellTimeoutException(readSoFar.toString());
            }
        } while (reader.ready());

        return readSoFar.toString();
    }

    private boolean timeoutReached(long startTimeNanos, long timeoutNanos) {
        // The elapsed time comes from subtracting nanoTime values, the form that stays correct if
        // the counter wraps; >= counts a call that reaches the limit exactly as timed out.
        long elapsedTimeNanos = System.nanoTime() - startTimeNanos;

        if (elapsedTimeNanos >= timeoutNanos) {
            return true;
        }

        return false;
    }

    private void waitForInput(StringBuilder readSoFar, long startTimeNanos, long timeoutNanos)
            throws IOException {

        // Spins without sleeping. Because it is a do-while, ready() is checked once even if the
        // time limit has already passed.
        do {
            if (reader.ready()) {
                return;
            }
        } while (timeoutReached(startTimeNanos, timeoutNanos) == false);

        // The exception carries the whole buffer, including any content the caller put there
        // before the call.
        throw new ShellTimeoutException(readSoFar.toString());
    }
}
