/*
 * Holds optional settings and copies them onto each
 * CommandPromptIgnoringSimpleShellOutputProcessor that getObject builds for a stream. Whether a
 * poller factory is set decides which constructor is used, and configure then applies only the
 * settings that are not null. Settings changed later affect only processors created after the
 * change, not ones already returned.
 */
package pl.normetia.top.shell.parsing;

import java.io.InputStream;

import pl.normetia.top.shell.io.InputStreamPollerFactory;

/**
 * Builds a {@link CommandPromptIgnoringSimpleShellOutputProcessor} linked to a single input
 * stream whose instance is passed when calling {@link #getObject(InputStream)}.
 */
public class CommandPromptIgnoringSimpleShellOutputProcessorFactory implements
        ShellOutputProcessorFactory {

    /**
     * A null value means setLoginPrompt is never called, so the wrapped processor keeps its own
     * login prompt.
     */
    private String loginPrompt = null;

    private String passworPrompt = null;

    /**
     * Boxed so that null can mean "not configured"; a processor then keeps its own default of
     * false.
     */
    private Boolean readShellOutput = null;

    private Boolean returnReadShellOutput = null;

    /**
     * Passed unchanged to every processor this factory creates.
     */
    private int readTimeoutMillis;

    /**
     * When null, getObject hands the raw stream to the processor instead of wrapping it in a
     * poller first.
     */
    private InputStreamPollerFactory inputStreamPollerFactory = null;

    public CommandPromptIgnoringSimpleShellOutputProcessorFactory(int readTimeoutMillis) {
        this.readTimeoutMillis = readTimeoutMillis;
    }

    public CommandPromptIgnoringSimpleShellOutputProcessorFactory(int readTimeoutMillis,
            InputStreamPollerFactory inputStreamPollerFactory) {
        this.inputStreamPollerFactory = inputStreamPollerFactory;
        this.readTimeoutMillis = readTimeoutMillis;
    }

    @Override
    public CommandPromptIgnoringSimpleShellOutputProcessor getObject(InputStream inputStream) {
        CommandPromptIgnoringSimpleShellOutputProcessor outputProcessor = null;

        if (inputStreamPollerFactory == null) {
            outputProcessor = new CommandPromptIgnoringSimpleShellOutputProcessor(inputStream,
                    readTimeoutMillis);
        } else {
            // The poller factory decides how the stream is polled; for example,
            // ActiveInputStreamPollerFactory yields a busy-waiting poller.
            outputProcessor = new CommandPromptIgnoringSimpleShellOutputProcessor(
                    inputStreamPollerFactory.create(inputStream), readTimeoutMillis);
        }

        // Settings are applied after construction, so each call builds and configures a separate
        // processor.
        configure(outputProcessor);

        return outputProcessor;
    }

    private void configure(CommandPromptIgnoringSimpleShellOutputProcessor outputProcessor) {
        if (loginPrompt != null) {
            outputProcessor.setLoginPrompt(loginPrompt);
        }

        if (passworPrompt != null) {
            outputProcessor.setPasswordPrompt(passworPrompt);
        }

        if (readShellOutput != null) {
            outputProcessor.setReadShellOutput(readShellOutput);
        }

        if (returnReadShellOutput != null) {
            outputProcessor.setReturnReadShellOutput(returnReadShellOutput);
        }
    }

    public void setInputStreamPollerFactory(InputStreamPollerFactory inputStreamPollerFactory) {
        this.inputStreamPollerFactory = inputStreamPollerFactory;
    }

    public void setReadTimeoutMillis(int readTimeoutMillis) {
        this.readTimeoutMillis = readTimeoutMillis;
    }

    public void setLoginPrompt(String loginPrompt) {
        this.loginPrompt = loginPrompt;
    }

    /**
     * Stores the value that configure passes to the processor's setPasswordPrompt.
     */
    public void setPassworPrompt(String passworPrompt) {
        this.passworPrompt = passworPrompt;
    }

    public void setReadShellOutput(Boolean readShellOutput) {
        this.readShellOutput = readShellOutput;
    }

    public void setReturnReadShellOutput(Boolean returnReadShellOutput) {
        this.returnReadShellOutput = returnReadShellOutput;
    }
}
