/*
 * Drives a command-line session over Telnet. Connecting opens the socket, wraps its streams, reads
 * the first prompt, answers login and password prompts if an authenticator is given, and then
 * requires the command-prompt state. Every exchange writes one line and then reads through a
 * ShellOutputProcessor, keeping the parsed result in lastShellOutput, which later steps check
 * against the expected ShellState. A connect must succeed before executeCommand or validate,
 * because the processor and output stream are set up only there. A nested aspect flags the shell
 * invalid after a ShellException escapes a public call, and validate then answers false without
 * touching the network.
 */
package pl.normetia.top.shell.telnet;

import java.io.IOException;
import java.io.PrintStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.telnet.TelnetClient;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;

import pl.normetia.top.shell.CommandExecutor;
import pl.normetia.top.shell.Shell;
import pl.normetia.top.shell.auth.Authenticator;
import pl.normetia.top.shell.auth.PasswordAuthenticator;
import pl.normetia.top.shell.exception.ShellAuthenticationException;
import pl.normetia.top.shell.exception.ShellException;
import pl.normetia.top.shell.exception.ShellIOException;
import pl.normetia.top.shell.exception.ShellStateUnexpectedException;
import pl.normetia.top.shell.parsing.ShellOutput;
import pl.normetia.top.shell.parsing.ShellOutputProcessor;
import pl.normetia.top.shell.parsing.ShellOutputProcessorFactory;
import pl.normetia.top.shell.parsing.ShellState;
import pl.normetia.top.shell.parsing.SimpleShellOutputProcessor;

public class TelnetShell implements Shell, CommandExecutor {

    /**
     * Marks the shell as invalid whenever one of its public methods throws a {@link ShellException}.
     */
    @Aspect
    public static class TelnetShellAspect {

        /**
         * Private helpers never match this pointcut, since they are not public. The advice only
         * sets the flag, and the exception still reaches the caller.
         */
        @AfterThrowing(pointcut = "call(public * *(..)) && target(telnetShell)", throwing = "shellException")
        public void invalidateTelnetShellIfShellExceptionThrownFromPublicMethod(TelnetShell telnetShell,
                ShellException shellException) {
            // The flag is never cleared in the shown code, so one failure makes every later
            // validate call return false for the life of the object.
            telnetShell.setInvalid();
        }
    }

    private final static Log log = LogFactory.getLog(TelnetShell.class);

    /**
     * Used only when neither a processor nor a factory was given, as the read timeout of the
     * SimpleShellOutputProcessor built at connect time.
     */
    public final static int defaultReadTimeoutMillis = 30000;

    private TelnetClient telnetClient = new TelnetClient();

    private ShellOutputProcessor shellOutputProcessor = null;

    private ShellOutputProcessorFactory shellOutputProcessorFactory = null;

    /**
     * Result of the latest read. Each state check while connecting, authenticating and executing
     * looks at it, so every write must be followed by read before the next check.
     */
    private ShellOutput lastShellOutput = null;

    /**
     * Created at connect time around the Telnet output stream, and null until then.
     */
    private PrintStream out;

    private int readTimeoutMillis = defaultReadTimeoutMillis;

    /**
     * Null leaves the client's own connect timeout in place. A value set here takes effect on the
     * next connect.
     */
    private Integer connectionTimeoutMillis = null;

    private boolean invalid = false;

    void setInvalid() {
        invalid = true;
    }

    public TelnetShell() {
    }

    public TelnetShell(int readTimeoutMillis) {
        this.readTimeoutMillis = readTimeoutMillis;
    }

    /**
     * The factory is asked for a processor only on the first connect. Later connects reuse that
     * processor with a new input stream.
     */
    public TelnetShell(ShellOutputProcessorFactory shellOutputProcessorFactory) {
        this.shellOutputProcessorFactory = shellOutputProcessorFactory;
    }

    /**
     * The given processor keeps its own settings and only has its input stream replaced on each
     * connect, so its read timeout governs reads, not readTimeoutMillis.
     */
    public TelnetShell(ShellOutputProcessor shellOutputProcessor) {
        this.shellOutputProcessor = shellOutputProcessor;
    }

    public void setConnectionTimeoutMillis(int connectionTimeoutMillis) {
        this.connectionTimeoutMillis = connectionTimeoutMillis;
    }

    public String connect(String url, Authenticator authenticator) {
        // A null port makes connectTelnetClient use the client's default port. A null
        // authenticator means any login or password prompt fails the connect.
        return doConnect(url, null, authenticator);
    }

    public String connect(String url, int port, Authenticator authenticator) {
        return doConnect(url, port, authenticator);
    }

    public String connect(String url) {
        return doConnect(url, null, null);
    }

    public String connect(String url, int port) {
        return doConnect(url, port, null);
    }

    public boolean validate() {
        if (isInvalid()) {
            return false;
        }
        try {
            // Reuses the processor's read timeout as the wait for the server's reply. True means
            // the server answered in time.
            return telnetClient.sendAYT(shellOutputProcessor.getReadTimeoutMillis());
        } catch (IOException e) {
            throw new ShellIOException("error while sending 'Are You There'", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can see the interruption, and still reports
            // the shell as usable.
            Thread.currentThread().interrupt();
            return true;
        }
    }

    private boolean isInvalid() {
        return invalid;
    }

    public String executeCommand(String command) {
        log.info("executing command: '" + command + "'");
        write(command);
        read();
        // Any state other than COMMAND_EXPECTED after the read, such as a login prompt, fails the
        // call.
        if (lastShellOutput.getShellState() == ShellState.COMMAND_EXPECTED) {
            return lastShellOutput.getShellOutput();
        } else {
            throw new ShellStateUnexpectedException("unexpected shell state after command execution", lastShellOutput.getShellState());
        }
    }

    public void disconnect() {
        try {
            telnetClient.disconnect();
        } catch (IOException e) {
            throw new ShellIOException("error while disconnecting", e);
        }
    }

    private void write(String value) {
        // println ends each value with the platform line separator, and the flush sends it at once
        // rather than leaving it buffered.
        out.println(value);
        out.flush();
    }

    /**
     * Order matters. The first read captures the prompt after connecting, and authentication then
     * acts on that state. The exception message tells whether credentials were sent before the
     * wrong state was seen. A failure after the socket connected closes the connection again.
     */
    private String doConnect(String url, Integer port, Authenticator authenticator) {
        try {
            doConnect(url, port);
            boolean authenticatorUsed = authenticate(authenticator);
            if (lastShellOutput.getShellState() != ShellState.COMMAND_EXPECTED) {
                if (authenticatorUsed) {
                    throw new ShellStateUnexpectedException("unexpected shell state after authentication", lastShellOutput.getShellState());
                } else {
                    throw new ShellStateUnexpectedException("unexpected shell state after connection", lastShellOutput.getShellState());
                }
            } else {
                return lastShellOutput.getShellOutput();
            }
        } catch (RuntimeException e) {
            try {
                telnetClient.disconnect();
            } catch (IOException ignored) {
                // the failure that led here is the one reported
            }
            throw e;
        }
    }

    /**
     * Leaves lastShellOutput holding the server's first prompt, which authenticate inspects next.
     */
    private void doConnect(String hostname, Integer port) {
        connectTelnetClient(hostname, port);
        prepareTelnetClientInputAndOutputStreams();
        read();
    }

    private void connectTelnetClient(String hostname, Integer port) {
        if (connectionTimeoutMillis != null) {
            telnetClient.setConnectTimeout(connectionTimeoutMillis);
        }
        try {
            if (port != null) {
                telnetClient.connect(hostname, port);
            } else {
                telnetClient.connect(hostname);
            }
        } catch (IOException e) {
            throw new ShellIOException("error while connecting to url '" + hostname + "'", e);
        }
    }

    private void read() {
        lastShellOutput = shellOutputProcessor.read();
    }

    private void prepareTelnetClientInputAndOutputStreams() {
        // Picks the processor: a given one keeps its settings and gets the new stream, otherwise a
        // factory builds one, and with neither a SimpleShellOutputProcessor using
        // readTimeoutMillis is made.
        if (shellOutputProcessor == null) {
            if (shellOutputProcessorFactory == null) {
                shellOutputProcessor = new SimpleShellOutputProcessor(telnetClient.getInputStream(),
                        readTimeoutMillis);
            } else {
                shellOutputProcessor = shellOutputProcessorFactory.getObject(telnetClient.getInputStream());
            }
        } else {
            shellOutputProcessor.setInputStream(telnetClient.getInputStream());
        }
        out = new PrintStream(telnetClient.getOutputStream());
    }

    private boolean authenticate(Authenticator authenticator) {
        if (authenticator != null) {
            // Only PasswordAuthenticator is handled. Any other type throws, and doConnect then
            // closes the connection.
            if (authenticator instanceof PasswordAuthenticator) {
                return doAuthenticate((PasswordAuthenticator) authenticator);
            } else {
                throw new IllegalArgumentException(this.getClass().getName()
                        + " doesn't support authentication through "
                        + authenticator.getClass().getName()
                        + "; "
                        + PasswordAuthenticator.class.getName()
                        + " expected");
            }
        } else {
            // Without an authenticator, a login or password prompt is a failure. Any other state
            // returns false and is judged by doConnect.
            if (lastShellOutput.getShellState() == ShellState.LOGIN_EXPECTED) {
                throw new ShellStateUnexpectedException("login expected by the telnet server but non provided",
                        lastShellOutput.getShellState());
            } else if (lastShellOutput.getShellState() == ShellState.PASSWORD_EXPECTED) {
                throw new ShellStateUnexpectedException("password expected by the telnet server but non provided",
                        lastShellOutput.getShellState());
            }
        }
        return false;
    }

    private boolean doAuthenticate(PasswordAuthenticator passwordAuthenticator) {
        // The login is tried before the password so one pass handles the login-then-password
        // order. At LOGIN_EXPECTED the login is sent and read, and if the reply is
        // PASSWORD_EXPECTED the password is sent too. A server asking only for a password skips
        // the login step.
        boolean loginUsed = provideCredential(true, passwordAuthenticator.getLogin());
        boolean passwordUsed = provideCredential(false, passwordAuthenticator.getPassword());
        // A prompt still asking for credentials after something was sent means rejection. For
        // example, a password sent alone followed by PASSWORD_EXPECTED again gives "invalid
        // password".
        if ((loginUsed || passwordUsed)
                && (lastShellOutput.getShellState() == ShellState.LOGIN_EXPECTED
                || lastShellOutput.getShellState() == ShellState.PASSWORD_EXPECTED)) {
            if (loginUsed && passwordUsed) {
                throw new ShellAuthenticationException("invalid login or password");
            } else if (loginUsed) {
                throw new ShellAuthenticationException("invalid login");
            } else {
                throw new ShellAuthenticationException("invalid password");
            }
        } else if (loginUsed || passwordUsed) {
            // True makes doConnect word a later state failure as happening after authentication.
            return true;
        } else {
            return false;
        }

    }

    private boolean provideCredential(boolean loginOrPassword, String credential) {
        // True for loginOrPassword selects the login prompt and false the password prompt. A
        // credential is sent only when the current state matches, and a null credential at a
        // matching prompt throws instead of sending.
        if (lastShellOutput.getShellState() == (loginOrPassword ? ShellState.LOGIN_EXPECTED
                : ShellState.PASSWORD_EXPECTED)) {
            if (credential == null) {
                throw new ShellAuthenticationException((loginOrPassword ? "login" : "password")
                        + " expected by the telnet server but non provided");
            } else {
                write(credential);
                read();
                return true;
            }
        }
        return false;
    }
}
