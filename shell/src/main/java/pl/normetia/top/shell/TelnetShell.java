/*
 * Opens a Telnet session through Apache Commons Net's TelnetClient, sends lines of text and reads
 * replies through a ShellOutputProcessor that classifies each reply as expecting a login, a
 * password or a command. connect must run before the other calls: doConnect binds the processor to
 * the client's input stream and builds the output PrintStream, then the first reply is read and,
 * for a PasswordAuthenticator, the login and password are sent while the replies ask for them.
 * lastShellOutput holds the most recent classified reply and is shared by connect, authenticate
 * and executeCommand. Which processor is used depends on the constructor called.
 */
package pl.normetia.top.shell;

import java.io.IOException;
import java.io.PrintStream;

import org.apache.commons.net.telnet.TelnetClient;

import pl.normetia.top.shell.auth.Authenticator;
import pl.normetia.top.shell.auth.PasswordAuthenticator;
import pl.normetia.top.shell.exception.ShellAuthenticationException;
import pl.normetia.top.shell.exception.ShellIOException;
import pl.normetia.top.shell.exception.ShellStateUnexpectedException;
import pl.normetia.top.shell.parsing.ShellOutput;
import pl.normetia.top.shell.parsing.ShellOutputProcessor;
import pl.normetia.top.shell.parsing.ShellOutputProcessorFactory;
import pl.normetia.top.shell.parsing.ShellState;
import pl.normetia.top.shell.parsing.SimpleShellOuputProcessor;

/**
 * Represents Telnet Shell remote connection.
 * 
 */
public class TelnetShell implements Shell, CommandExecutor {

	private TelnetClient telnetClient = new TelnetClient();
	private ShellOutputProcessor shellOutputProcessor = null;
	private ShellOutputProcessorFactory shellOutputProcessorFactory = null;
	/**
	 * Most recent classified reply; authenticate decides what to send from its state.
	 */
	private ShellOutput lastShellOutput = null;
	private PrintStream out;
	private int readTimeoutMillis;

	public TelnetShell(int readTimeoutMillis) {
		this.readTimeoutMillis = readTimeoutMillis;
	}

	public TelnetShell(ShellOutputProcessorFactory shellOutputProcessorFactory) {
		this.shellOutputProcessorFactory = shellOutputProcessorFactory;
	}

	public TelnetShell(ShellOutputProcessor shellOutputProcessor) {
		this.shellOutputProcessor = shellOutputProcessor;
	}

	/**
	 * Returns the text of the last reply after authentication, such as a banner followed by the
	 * prompt. With a null or non-password authenticator, authenticate does nothing, so nothing
	 * checks that the shell is waiting for a command.
	 */
	public String connect(String url, Authenticator authenticator) {
		doConnect(url);
		lastShellOutput = shellOutputProcessor.read();
		authenticate(authenticator);
		return lastShellOutput.getShellOutput();
	}

	public String connect(String url, int port, Authenticator authenticator) {
		// The port must be set before connecting, since the single-argument connect call in
		// doConnect uses the default port.
		telnetClient.setDefaultPort(port);
		return connect(url, authenticator);
	}

	public String connect(String url) {
		return connect(url, null);
	}

	public String connect(String url, int port) {
		return connect(url, port, null);
	}

	public void setConnectionTimeoutMillis(int connectionTimeoutMillis) {
		telnetClient.setConnectTimeout(connectionTimeoutMillis);
	}

	public boolean validate() {
		try {
			// Reuses the processor's read timeout as the wait for the Are You There reply. An
			// interrupt yields false rather than an exception.
			return telnetClient.sendAYT(shellOutputProcessor.getReadTimeoutMillis());
		} catch (IOException e) {
			throw new ShellIOException("error while sending 'Are You There'", e);
		} catch (InterruptedException e) {
			return false;
		}
	}

	public String executeCommand(String command) {
		write(command);
		// Any other state, such as a login prompt after the session drops, is reported as an
		// exception carrying that state.
		lastShellOutput = shellOutputProcessor.read();
		if (lastShellOutput.getShellState() == ShellState.COMMAND_EXPECTED) {
			return lastShellOutput.getShellOutput();
		}
		throw new ShellStateUnexpectedException("unexpected shell state after command execution", lastShellOutput.getShellState());
	}

	public void disconnect() {
		try {
			telnetClient.disconnect();
		} catch (IOException e) {
			throw new ShellIOException("error while disconnecting", e);
		}
	}

	public void write(String value) {
		try {
			// println appends the line separator, so the remote shell receives the value as an
			// entered line.
			out.println(value);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void doConnect(String url) {
		try {
			telnetClient.connect(url);
		} catch (IOException e) {
			throw new ShellIOException("error while connecting to url '" + url + "'", e);
		}
		prepareTelnetClientInputAndOutputStreams();
	}

	/**
	 * A processor passed to the constructor is rebound to the new connection's stream. Otherwise a
	 * factory builds one, or the default polling processor is used with readTimeoutMillis. Because
	 * the field keeps the processor, a later connect rebinds it instead of building a new one.
	 */
	private void prepareTelnetClientInputAndOutputStreams() {
		if (shellOutputProcessor == null) {
			if (shellOutputProcessorFactory == null) {
				shellOutputProcessor = new SimpleShellOuputProcessor(telnetClient.getInputStream(), readTimeoutMillis);
			} else {
				shellOutputProcessor = shellOutputProcessorFactory.getObject(telnetClient.getInputStream());
			}
		} else {
			shellOutputProcessor.setInputStream(telnetClient.getInputStream());
		}
		// A new writer is created for each connection, and write depends on it.
		out = new PrintStream(telnetClient.getOutputStream());
	}

	private void authenticate(Authenticator authenticator) {
		if (authenticator instanceof PasswordAuthenticator) {
			PasswordAuthenticator passwordAuthenticator = (PasswordAuthenticator) authenticator;
			// Each step runs only if the shell asks for it, so a server that goes straight to a
			// password prompt still works. If the first reply is already a prompt such as "$ ", no
			// credentials are sent and the final check passes.
			if (lastShellOutput.getShellState() == ShellState.LOGIN_EXPECTED) {
				write(passwordAuthenticator.getLogin());
				lastShellOutput = shellOutputProcessor.read();
			}
			if (lastShellOutput.getShellState() == ShellState.PASSWORD_EXPECTED) {
				write(passwordAuthenticator.getPassword());
				lastShellOutput = shellOutputProcessor.read();
			}
			if (lastShellOutput.getShellState() != ShellState.COMMAND_EXPECTED) {
				throw new ShellAuthenticationException("invalid login or password");
			}
		}
	}
}
