/*
 * Builds a SimpleShellOutputProcessor for a given input stream, giving each one this factory's
 * read timeout and prompt settings. getObject picks where the poller comes from: with no poller
 * factory the processor builds its own default poller from the stream, otherwise the poller
 * factory wraps the stream first. Prompts are applied after construction and only when non-null,
 * so unset ones keep the processor's defaults. Settings are copied at creation, so setters affect
 * only processors created afterwards.
 */
package pl.normetia.top.shell.parsing;

import java.io.InputStream;

import pl.normetia.top.shell.io.InputStreamPoller;
import pl.normetia.top.shell.io.InputStreamPollerFactory;

public class SimpleShellOutputProcessorFactory implements
    ShellOutputProcessorFactory {

  /**
   * Each prompt field left null keeps the processor's built-in default; see configurePrompts.
   */
  private String loginPrompt = null;

  private String passworPrompt = null;

  private String commandPrompt = null;

  private int readTimeoutMillis;

  /**
   * When null, getObject lets the processor create its own default poller from the raw stream.
   */
  private InputStreamPollerFactory inputStreamPollerFactory = null;

  public SimpleShellOutputProcessorFactory(int readTimeoutMillis) {
    this.readTimeoutMillis = readTimeoutMillis;
  }

  public SimpleShellOutputProcessorFactory(int readTimeoutMillis,
      InputStreamPollerFactory inputStreamPollerFactory) {
    this.inputStreamPollerFactory = inputStreamPollerFactory;
    this.readTimeoutMillis = readTimeoutMillis;
  }

  public SimpleShellOutputProcessor getObject(InputStream is) {

    SimpleShellOutputProcessor simpleShellOutputProcessor;

    // In this branch a null stream makes the processor constructor throw IllegalArgumentException;
    // in the other branch a null poller returned by create does the same.
    if (inputStreamPollerFactory == null) {
      // creates default InputStreamPoller
      simpleShellOutputProcessor =
          new SimpleShellOutputProcessor(is, readTimeoutMillis);
    } else {
      InputStreamPoller inputStreamPoller = inputStreamPollerFactory.create(is);
      simpleShellOutputProcessor =
          new SimpleShellOutputProcessor(inputStreamPoller, readTimeoutMillis);
    }

    // Runs after construction so that any configured prompt overrides the default the processor
    // started with.
    configurePrompts(simpleShellOutputProcessor);

    return simpleShellOutputProcessor;
  }

  private void configurePrompts(SimpleShellOutputProcessor simpleShellOutputProcessor) {
    if (loginPrompt != null) {
      simpleShellOutputProcessor.setLoginPrompt(loginPrompt);
    }
    if (passworPrompt != null) {
      simpleShellOutputProcessor.setPasswordPrompt(passworPrompt);
    }
    if (commandPrompt != null) {
      simpleShellOutputProcessor.setCommandPrompt(commandPrompt);
    }
  }

  public void setInputStreamPollerFactory(
      InputStreamPollerFactory inputStreamPollerFactory) {
    this.inputStreamPollerFactory = inputStreamPollerFactory;
  }

  public void setReadTimeoutMillis(int readTimeoutMillis) {
    this.readTimeoutMillis = readTimeoutMillis;
  }

  public void setCommandPrompt(String commandPrompt) {
    this.commandPrompt = commandPrompt;
  }

  public void setLoginPrompt(String loginPrompt) {
    this.loginPrompt = loginPrompt;
  }

  /**
   * Sets the password prompt given to processors created after this call.
   */
  public void setPassworPrompt(String passworPrompt) {
    this.passworPrompt = passworPrompt;
  }
}
