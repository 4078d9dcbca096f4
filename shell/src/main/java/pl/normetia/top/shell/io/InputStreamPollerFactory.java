package pl.normetia.top.shell.io;

import java.io.InputStream;

/**
 * Creates {@link InputStreamPoller} instances linked to an {@link InputStream} that is passed
 * to {@link #create(InputStream)}.
 */
public interface InputStreamPollerFactory {

	/**
	 * Creates an instance of {@link InputStreamPoller} linked to an {@code InputStream} that
	 * is passed as this method's parameter.
	 * 
	 * @param inputStream the input stream to which the returned {@code InputStreamPoller} is
	 *            linked.
	 * @return the created {@code InputStreamPoller}
	 */
	public InputStreamPoller create(InputStream inputStream);
}
