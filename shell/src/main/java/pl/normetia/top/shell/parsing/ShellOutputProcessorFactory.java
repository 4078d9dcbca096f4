package pl.normetia.top.shell.parsing;

import java.io.InputStream;

/**
 * Creates and assembles {@link ShellOutputProcessor} instances.
 */
public interface ShellOutputProcessorFactory {

	/**
	 * Returns a {@link ShellOutputProcessor} instance linked to the provided {@link InputStream} instance.
	 * @param inputStream
	 * @return a ShellOutputProcessor instance
	 */
	public ShellOutputProcessor getObject(InputStream inputStream);
}
