package pl.normetia.top.shell.parsing;

import java.io.InputStream;

import pl.normetia.top.shell.exception.ShellException;
import pl.normetia.top.shell.exception.ShellStateUnexpectedException;
import pl.normetia.top.shell.exception.ShellTimeoutException;
import pl.normetia.top.shell.io.InputStreamPoller;

/**
 * Wrapper for {@link pl.normetia.top.shell.parsing.SimpleShellOutputProcessor}.
 * This shell output processor ignores command prompts.
 */
public class CommandPromptIgnoringSimpleShellOutputProcessor
	implements ShellOutputProcessor
{

	/**
	 * Tracks progress through the login and password prompts. Once AFTER_AUTHENTICATION is reached
	 * it stays there until setInputStream resets it.
	 */
	enum State {
		LOGIN_OR_PASSWORD_EXPECTED,
		PASSWORD_EXPECTED,
		AFTER_AUTHENTICATION,
		ERROR,
	}

	private SimpleShellOutputProcessor simpleShellOutputProcessor;

	private boolean readShellOutput = false;
	private boolean returnReadShellOutput = false;

	private State state = State.LOGIN_OR_PASSWORD_EXPECTED;

	/**
	 * Creates new instance.
	 * @param inputStreamPoller input stream poller
	 * @param readTimeoutMillis read timeout in milliseconds
	 */
	public CommandPromptIgnoringSimpleShellOutputProcessor(
		InputStreamPoller inputStreamPoller, int readTimeoutMillis)
	{
		if (inputStreamPoller == null) {
			throw new IllegalArgumentException(
				"inputStreamPoller parameter must not be null");
		}
		simpleShellOutputProcessor = new SimpleShellOutputProcessor(
			inputStreamPoller, readTimeoutMillis);
		// No command prompt is set here. After authentication, output is collected until the read
		// timeout instead of up to a prompt (see readUntilTimeout).
		simpleShellOutputProcessor.setCommandPrompt(null);
	}

	/**
	 * Creates new instance.
	 * @param inputStream input stream to read
	 * @param readTimeoutMillis read timeout in milliseconds
	 */
	public CommandPromptIgnoringSimpleShellOutputProcessor(
		InputStream inputStream, int readTimeoutMillis)
	{
		if (inputStream == null) {
			throw new IllegalArgumentException(
				"input stream must not be null");
		}
		simpleShellOutputProcessor = new SimpleShellOutputProcessor(
			inputStream, readTimeoutMillis);
		simpleShellOutputProcessor.setCommandPrompt(null);
	}

	/**
	 * Sets input stream.
	 * If new input stream is set then shell acts
	 * as if it expects login and password prompt to be printed.
	 * @param inputStream input stream to shell
	 */
	public void setInputStream(final InputStream inputStream) {
		// The state is reset before the stream is swapped, so the next read expects a login or
		// password prompt again.
		this.state = State.LOGIN_OR_PASSWORD_EXPECTED;
		simpleShellOutputProcessor.setInputStream(inputStream);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * This method enforces right order of prompts: LOGIN_EXPECTED, PASSWORD_EXPECTED.
	 */
	@Override
	public ShellOutput read()
		throws ShellTimeoutException
	{
		switch (state) {
		case LOGIN_OR_PASSWORD_EXPECTED:
		case PASSWORD_EXPECTED:
			return tryToReadLoginOrPasswordPrompt();
		case AFTER_AUTHENTICATION:
			return readOrIgnoreShellOutput();
		case ERROR:
			throw new ShellException("this shell output processor is in an error state");
		default:
			throw new RuntimeException("impossible");
		}
	}

	/**
	 * Returns read timeout.
	 * @return read timeout
	 */
	public int getReadTimeoutMillis() {
		return simpleShellOutputProcessor.getReadTimeoutMillis();
	}

	/**
	 * Whether to read shell output or return immediately with shell waiting for command.
	 * By default this property is set to false.
	 * @param readShellOutput read shell output or ignore it (return immediately)
	 */
	public void setReadShellOutput(boolean readShellOutput) {
		this.readShellOutput = readShellOutput;
	}

	/**
	 * Whether to return shell output read by this processor or not.
	 * By default this property is set to false (the output is not returned).
	 * @param returnReadShellOutput return shell output or don't return it
	 */
	public void setReturnReadShellOutput(boolean returnReadShellOutput) {
		this.returnReadShellOutput = returnReadShellOutput;
	}

	/**
	 * Set login prompt.
	 * @param loginPrompt login prompt
	 */
	public void setLoginPrompt(final String loginPrompt) {
		simpleShellOutputProcessor.setLoginPrompt(loginPrompt);
	}

	/**
	 * Set password prompt.
	 * @param passwordPrompt password prompt
	 */
	public void setPasswordPrompt(final String passwordPrompt) {
		simpleShellOutputProcessor.setPasswordPrompt(passwordPrompt);
	}

	/**
	 * A login prompt is accepted only as the first prompt; a second one throws. A password prompt
	 * completes authentication. Any other state throws without changing the state.
	 */
	private ShellOutput tryToReadLoginOrPasswordPrompt() {
		try {
			ShellOutput shellOutput = simpleShellOutputProcessor.read();
			switch (shellOutput.getShellState()) {
			case LOGIN_EXPECTED:
				if (state == State.LOGIN_OR_PASSWORD_EXPECTED) {
					state = State.PASSWORD_EXPECTED;
					return shellOutput;
				} else {
					throw new ShellStateUnexpectedException(
						"shell prompts for login again", shellOutput.getShellState());
				}
			case PASSWORD_EXPECTED:
				state = State.AFTER_AUTHENTICATION;
				break;
			default:
				throw new ShellStateUnexpectedException(
					"expected " + ShellState.LOGIN_EXPECTED + " or " + ShellState.PASSWORD_EXPECTED,
					shellOutput.getShellState());
			}
			return shellOutput;
		} catch (ShellTimeoutException ex) {
			// A timeout means no further prompt appeared. The shell is assumed ready for commands,
			// and any partial output read before the timeout is dropped.
			state = State.AFTER_AUTHENTICATION;
			return new ShellOutput(null, ShellState.COMMAND_EXPECTED);
		}
	}

	/**
	 * If readShellOutput is false, the stream is not touched at all. If it is true but
	 * returnReadShellOutput is false, the output is consumed and discarded.
	 */
	private ShellOutput readOrIgnoreShellOutput() {
		if (readShellOutput) {
			ShellOutput shellOutput = readUntilTimeout();
			if (returnReadShellOutput) {
				return shellOutput;
			} else {
				return new ShellOutput(null, ShellState.COMMAND_EXPECTED);
			}
		} else {
			return new ShellOutput(null, ShellState.COMMAND_EXPECTED);
		}
	}

	/**
	 * A timeout is the only normal way this method ends. Any prompt recognised by the wrapped
	 * processor is treated as unexpected.
	 */
	private ShellOutput readUntilTimeout() {
		try {
			ShellOutput shellOutput = simpleShellOutputProcessor.read();
			throw new ShellStateUnexpectedException(
				"while reading shell (that isn't expected to print prompts) output",
				shellOutput.getShellState());
		} catch (ShellTimeoutException ex) {
			return new ShellOutput(
				ex.getReadSoFar(), ShellState.COMMAND_EXPECTED);
		}
	}

}
