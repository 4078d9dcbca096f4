package pl.normetia.top.shell.io;

import java.io.InputStream;

import pl.normetia.top.shell.exception.ShellTimeoutException;

/**
 * Polls an input stream for input.
 */
public interface InputStreamPoller {

	/**
	 * Sets input stream for this poller.
	 * @param inputStream
	 */
	public void setInputStream(InputStream inputStream);
	
	/**
	 * Attempts to read data from this poller's input stream and appends it to the
	 * {@code readSoFar} parameter. Once input is available, performs at least one read operation.
	 * In subsequent read operations returns if data becomes no longer available or if the timeout
	 * is exceeded.
	 * 
	 * @param readSoFar the buffer the read data is appended to; it shows what data was read in
	 *            case of an exception thrown from this method
	 * @param timeoutNanos timeout in nanoseconds of the reading operation including waiting for
	 *            input
	 * @return the contents of {@code readSoFar} after reading
	 * @throws ShellTimeoutException if no input becomes available before reaching the
	 *             {@code timeoutNanos} time limit
	 */
	public String append(StringBuilder readSoFar, long timeoutNanos) throws ShellTimeoutException;

	/**
	 * Attempts to read all data from this poller's input stream until no more is available.
	 * Appends it to the {@code readSoFar} parameter. Will throw a {@link ShellTimeoutException} on
	 * timeout (while an implementation of {@link #append(StringBuilder, long)} returns normally on
	 * timeout once something has been read).
	 * 
	 * @param readSoFar the buffer the read data is appended to; it shows what data was read in
	 *            case of an exception thrown from this method
	 * @param timeoutNanos timeout in nanoseconds of the reading operation including waiting for
	 *            input
	 * @return the contents of {@code readSoFar} after reading
	 * @throws ShellTimeoutException if the {@code timeoutNanos} time limit is reached
	 */
	public String appendAll(StringBuilder readSoFar, long timeoutNanos) throws ShellTimeoutException;
}
