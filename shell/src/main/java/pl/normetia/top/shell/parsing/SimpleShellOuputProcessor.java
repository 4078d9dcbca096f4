/*
 * Reads text from a stream through an InputStreamPoller until the accumulated text ends with one
 * of three configurable suffixes, then returns it tagged with the matching shell state. read
 * loops, and each pass appends whatever the poller returns within the remaining time. The time
 * left is recomputed from a nanoTime start, so readTimeoutMillis bounds the whole read rather than
 * each poll. If no suffix matches in time, the text gathered so far is carried in a
 * ShellInputInvalidException.
 */
package pl.normetia.top.shell.parsing;

import java.io.InputStream;

import pl.normetia.top.shell.exception.ShellInputInvalidException;
import pl.normetia.top.shell.io.ActiveInputStreamPoller;
import pl.normetia.top.shell.io.InputStreamPoller;

/**
 * Default implementation. Introduces active (polling) reading mechanism,
 * suitable for blocking traditional {@link InputStream}s.
 * 
 */
public class SimpleShellOuputProcessor implements ShellOutputProcessor {

	private InputStreamPoller inputStreamPoller = null;
	/**
	 * Suffixes are matched against the end of the whole accumulated text, not line by line.
	 */
	private String loginPattern = "login: ";
	private String passwordPattern = "Password: ";
	private String promptPattern = "$ ";
	private int readTimeoutMillis;
	/**
	 * readTimeoutMillis in nanoseconds, computed once for comparison with System.nanoTime
	 * differences.
	 */
	private long timeoutNanos;

	public SimpleShellOuputProcessor(InputStreamPoller inputStreamPoller, int readTimeoutMillis) {
		if (inputStreamPoller == null) {
			throw new IllegalArgumentException("inputStreamPoller parameter must not be null");
		}
		this.inputStreamPoller = inputStreamPoller;
		this.readTimeoutMillis = readTimeoutMillis;
		this.timeoutNanos = millisToNanos(readTimeoutMillis);
	}

	public SimpleShellOuputProcessor(InputStream inputStream, int readTimeoutMillis) {
		if (inputStream == null) {
			throw new IllegalArgumentException("input stream must not be null");
		}
		this.inputStreamPoller = new ActiveInputStreamPoller(inputStream);
		this.readTimeoutMillis = readTimeoutMillis;
		this.timeoutNanos = millisToNanos(readTimeoutMillis);
	}

	public void setInputStream(InputStream inputStream) {
		inputStreamPoller.setInputStream(inputStream);
	}

	public ShellOutput read() {
		long startTimeNanos = System.nanoTime();
		StringBuilder shellOutputReadSoFar = new StringBuilder();
		int timeLeftMillis = readTimeoutMillis;
		// The do-while always polls at least once, even with a timeout of zero. With a 1000 ms
		// timeout and 400 ms already spent, the next poll gets 600 ms.
		do {
			ShellOutput recognizedShellOutput = readAndTryToRecognizeShellOutput(timeLeftMillis, shellOutputReadSoFar);
			if (recognizedShellOutput != null) {
				return recognizedShellOutput;
			}
			timeLeftMillis = timeLeftMillis(startTimeNanos);
		} while (timeLeftMillis > 0);
		throw new ShellInputInvalidException(shellOutputReadSoFar.toString());
	}

	public void setLoginPattern(String loginPattern) {
		this.loginPattern = loginPattern;
	}

	public void setPasswordPattern(String passwordPattern) {
		this.passwordPattern = passwordPattern;
	}

	public void setPromptPattern(String promptPattern) {
		this.promptPattern = promptPattern;
	}

	public int getReadTimeoutMillis() {
		return readTimeoutMillis;
	}

	private ShellOutput readAndTryToRecognizeShellOutput(int timeLeftMillis, StringBuilder shellOutputReadSoFar) {
		shellOutputReadSoFar.append(inputStreamPoller.read(timeLeftMillis));
		String shellOutput = shellOutputReadSoFar.toString();
		// The checks run in order: login, password, prompt. If the text ends with more than one
		// suffix, the earlier check wins.
		if (shellOutput.endsWith(loginPattern)) {
			return new ShellOutput(shellOutput, ShellState.LOGIN_EXPECTED);
		} else if (shellOutput.endsWith(passwordPattern)) {
			return new ShellOutput(shellOutput, ShellState.PASSWORD_EXPECTED);
		} else if (shellOutput.endsWith(promptPattern)) {
			return new ShellOutput(shellOutput, ShellState.COMMAND_EXPECTED);
		}
		return null;
	}

	private int timeLeftMillis(long startTimeNanos) {
		long elapsedTimeNanos = System.nanoTime() - startTimeNanos;
		if (elapsedTimeNanos < timeoutNanos) {
			// Integer division truncates, so less than 1 ms left gives 0 and ends the loop. For
			// example, a 1000 ms timeout with 999.5 ms elapsed leaves 500000 ns, which becomes 0.
			return (int) ((timeoutNanos - elapsedTimeNanos) / 1000000L);
		}
		return 0;
	}

	private long millisToNanos(int millis) {
		// The long literal makes the multiplication run in long, so it does not overflow int for
		// timeouts above about 2147 ms.
		return millis * 1000000L;
	}
}
