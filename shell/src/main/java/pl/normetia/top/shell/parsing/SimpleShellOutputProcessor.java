package pl.normetia.top.shell.parsing;

import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import pl.normetia.top.shell.exception.ShellTimeoutException;
import pl.normetia.top.shell.io.ActiveInputStreamPoller;
import pl.normetia.top.shell.io.InputStreamPoller;

/**
 * Responsible for reading telnet shell output. It tries to recognize
 * known shell outputs: login prompt, password prompt, command prompt
 * and throws {@link pl.normetia.top.shell.exception.ShellTimeoutException}
 * if tried too long.
 * 
 */
public class SimpleShellOutputProcessor implements ShellOutputProcessor {

  public static final String defaultLoginPrompt = "login: ";

  public static final String defaultPasswordPrompt = "Password: ";

  public static final String defaultCommandPrompt = "$ ";

  private static final Log log = LogFactory.getLog(SimpleShellOutputProcessor.class);

  private InputStreamPoller inputStreamPoller = null;

  private String loginPrompt = defaultLoginPrompt;

  private String passwordPrompt = defaultPasswordPrompt;

  private String commandPrompt = defaultCommandPrompt;

  private int readTimeoutMillis;

  private long readTimeoutNanos;

  public SimpleShellOutputProcessor(InputStreamPoller inputStreamPoller,
      int readTimeoutMillis) {
    if (inputStreamPoller == null) {
      throw new IllegalArgumentException(
          "inputStreamPoller parameter must not be null");
    }
    this.inputStreamPoller = inputStreamPoller;
    this.readTimeoutMillis = readTimeoutMillis;
    this.readTimeoutNanos = millisToNanos(readTimeoutMillis);
  }

  /**
   * @param is input stream (stdout, stderr) to be read by
   * internal {@link pl.normetia.top.shell.io.InputStreamPoller}
   * @param readTimeoutMillis time after {@link #read()} will finish
   * if no shell output was recognized
   */
  public SimpleShellOutputProcessor(InputStream is, int readTimeoutMillis) {
    if (is == null) {
      throw new IllegalArgumentException("input stream must not be null");
    }
    this.inputStreamPoller = new ActiveInputStreamPoller(is);
    this.readTimeoutMillis = readTimeoutMillis;
    this.readTimeoutNanos = millisToNanos(readTimeoutMillis);
  }

  public void setInputStream(InputStream inputStream) {
    inputStreamPoller.setInputStream(inputStream);
  }

  /**
   * This method blocks until one of the prompts are received
   * (which is an indication that the shell is ready to execute another
   * command) or until no prompt has been received for read timeout length
   * of time
   */
  public ShellOutput read() {
    // Time is measured from this single start point. The reads below therefore share one budget,
    // which a new poll does not restart.
    long startTimeNanos = System.nanoTime();
    StringBuilder shellOutputReadSoFar = new StringBuilder();
    // The first poll gets the whole timeout. Each later poll gets only what is left of it.
    long timeLeftNanos = this.readTimeoutNanos;
    do {
      ShellOutput recognizedShellOutput = readAndTryToRecognizeShellOutput(
          timeLeftNanos, shellOutputReadSoFar);
      if (recognizedShellOutput != null) {
        return recognizedShellOutput;
      } else {
        // The value is in nanoseconds, counted from startTimeNanos, and is 0 once the timeout has
        // passed.
        timeLeftNanos = timeLeftNanos(startTimeNanos);
      }
    } while (timeLeftNanos > 0);
    // The exception carries everything read so far, so the unrecognized output can be inspected.
    throw new ShellTimeoutException(shellOutputReadSoFar.toString());
  }

  public void setLoginPrompt(String loginPrompt) {
    this.loginPrompt = loginPrompt;
  }

  public String getLoginPrompt() {
    return loginPrompt;
  }

  public void setPasswordPrompt(String passwordPrompt) {
    this.passwordPrompt = passwordPrompt;
  }

  public String getPasswordPrompt() {
    return passwordPrompt;
  }

  public void setCommandPrompt(String commandPrompt) {
    this.commandPrompt = commandPrompt;
  }

  public String getCommandPrompt() {
    return commandPrompt;
  }

  public int getReadTimeoutMillis() {
    return readTimeoutMillis;
  }

  private ShellOutput readAndTryToRecognizeShellOutput(long timeLeftNanos,
      StringBuilder sb) {
    // The poller appends to the same builder on every pass. Matching therefore sees the whole
    // accumulated output, not just the latest chunk.
    inputStreamPoller.appendAll(sb, timeLeftNanos);
    return matchEndingToAnyPrompt(sb.toString());
  }

  private ShellOutput matchEndingToAnyPrompt(String shellOutput) {
    // this implementation should fail to recognize some obscure shell
    // prompt which contains some of the above prompts
    ShellOutput result = null;
    // Only the ending is tested, so a prompt string earlier in the output does not match. Prompts
    // are checked login, password, command, and the first match wins.
    if (shellOutput.endsWith(loginPrompt)) {
      result = new ShellOutput(shellOutput, ShellState.LOGIN_EXPECTED);
    } else if (shellOutput.endsWith(passwordPrompt)) {
      result = new ShellOutput(shellOutput, ShellState.PASSWORD_EXPECTED);
    } else if (commandPrompt != null && shellOutput.endsWith(commandPrompt)) {
      int splitIndex = shellOutput.length();
      result = new ShellOutput(shellOutput.substring(0, splitIndex),
          ShellState.COMMAND_EXPECTED);
    }
    if (result != null) {
      log.debug("matched shell output (" + result.getShellState()
          + "): \"" + result.getShellOutput() + "\"");
    } else {
      log.debug("shell output not recognized so far: \"" + shellOutput + "\"");
    }
    return result;
  }

  private long timeLeftNanos(long startTimeNanos) {
    long elapsedTimeNanos = System.nanoTime() - startTimeNanos;
    // Clamping to 0 makes the read loop stop. For example, with a 30000 ms timeout and 31 s
    // elapsed, 0 is returned.
    if (elapsedTimeNanos < this.readTimeoutNanos) {
      return readTimeoutNanos - elapsedTimeNanos;
    } else {
      return 0;
    }
  }

  private long millisToNanos(int millis) {
    // The long literal forces long arithmetic. 30000 ms gives 30,000,000,000 ns, which would not
    // fit in an int.
    return millis * 1000000L;
  }
}
