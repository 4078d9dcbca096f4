package pl.normetia.top.shell.parsing;

import java.io.InputStream;

import pl.normetia.top.shell.exception.ShellTimeoutException;

/**
 * Reads and parses the data received from a shell.
 */
public interface ShellOutputProcessor {

	/**
	 * Sets a new input stream to read data from.
	 * @param inputStream
	 */
	public void setInputStream(InputStream inputStream);

	/**
	 * Reads shell output from this processor's input stream.
	 * @throws ShellTimeoutException if timeout is reached
	 */
	public ShellOutput read() throws ShellTimeoutException;

	/**
	 * Returns the read timeout.
	 * 
	 * @return the read timeout in milliseconds
	 */
	public int getReadTimeoutMillis();
}
