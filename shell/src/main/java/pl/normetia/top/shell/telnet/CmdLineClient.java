/*
 * Runs an interactive telnet session from the command line. main turns the arguments into a
 * Config, builds a TelnetShell around an output-processor factory, connects, then sends each line
 * read from standard input as a command and prints what comes back. The steps must run in that
 * order, because commands go through the connected shell. The session ends when the user types
 * exit, which stops the JVM with status 0, or when standard input reaches its end. The help option
 * prints usage and exits with 0, and a missing URL prints a message and exits with 1.
 */
package pl.normetia.top.shell.telnet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.log4j.Logger;

import pl.normetia.top.shell.auth.PasswordAuthenticator;
import pl.normetia.top.shell.parsing.CommandPromptIgnoringSimpleShellOutputProcessorFactory;
import pl.normetia.top.shell.parsing.ShellOutputProcessorFactory;
import pl.normetia.top.shell.parsing.SimpleShellOutputProcessorFactory;

/**
 * Command line telnet client.
 */
public class CmdLineClient {

	private static final Logger logger = Logger.getLogger(CmdLineClient.class);

	private static final String usage = "[OPTION]... URL";
	private static final String header = "Command line telnet client.";

	public static final String exitCmd = "exit";

	private static final int defaultPort = 23;
	private static final String defaultLoginPrompt = "login: ";
	/**
	 * A null login together with a null password (the default) makes connect open the session
	 * without an authenticator.
	 */
	private static final String defaultLogin = null;
	private static final String defaultPasswordPromt = "Password: ";
	private static final String defaultPassword = null;
	private static final int defaultSoTimeout = 100;
	private static final String defaultCommandPrompt = "$ ";

	/**
	 * Holds the parsed settings. Each field starts at its default and is replaced only when the
	 * matching option is given. url stays null until parseCommandLine copies in the first
	 * non-option argument.
	 */
	private static class Config {
		int port = defaultPort;
		String loginPrompt = defaultLoginPrompt;
		String login = defaultLogin;
		String passwordPromt = defaultPasswordPromt;
		String password = defaultPassword;
		int soTimeout = defaultSoTimeout;
		String commandPrompt = defaultCommandPrompt;
		String url = null;
	}

	/**
	 * Main method.
	 * @param args command line arguments
	 * @throws ParseException command line parse exception
	 * @throws IOException IO exception
	 * @throws InterruptedException interruption
	 */
	public static void main(String... args)
		throws ParseException, IOException, InterruptedException
	{
		Config config = parseCommandLine(args);
		TelnetShell shell = createShell(config);
		connect(shell, config);
		readAndExecuteCommands(shell);
	}

	private static void connect(final TelnetShell shell, final Config config) {
		final String greetings;
		// An authenticator is used if either value was given. For example, -l alone passes a null
		// password to PasswordAuthenticator.
		if (config.login == null && config.password == null) {
			greetings = shell.connect(config.url, config.port);
		} else {
			greetings = shell.connect(config.url, config.port,
				new PasswordAuthenticator(config.login, config.password));
		}
		System.out.println("Connected to " + config.url + ". Type 'exit' to disconnect and exit.");
		// The greeting may be null. When present it is written as is, with no newline added.
		if (greetings != null) {
			System.out.print(greetings);
		}
	}

	private static void readAndExecuteCommands(final TelnetShell shell)
		throws IOException
	{
		BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
		String cmd = br.readLine();
		while (cmd != null) {
			// The match is exact and case-sensitive with no trimming, so " exit" or "EXIT" is sent
			// to the server as a command.
			if (exitCmd.equals(cmd)) {
				System.exit(0);
			} else {
				String commandOutput = shell.executeCommand(cmd);
				if (commandOutput != null) {
					System.out.print(commandOutput);
				}
			}
			// readLine returns null at end of input, which ends the loop and lets main return.
			cmd = br.readLine();
		}
	}

	private static TelnetShell createShell(final Config config) {
		final ShellOutputProcessorFactory shellOutputProcessorFactory;
		// A null or empty prompt, such as from -C "", selects the factory that ignores the command
		// prompt. The default "$ " selects the simple factory, which is told which command prompt
		// to wait for. Both factories use TelnetShell.defaultReadTimeoutMillis.
		if (config.commandPrompt == null || config.commandPrompt.length() == 0) {
			CommandPromptIgnoringSimpleShellOutputProcessorFactory factory =
				new CommandPromptIgnoringSimpleShellOutputProcessorFactory(TelnetShell.defaultReadTimeoutMillis);
			factory.setLoginPrompt(config.loginPrompt);
			factory.setPassworPrompt(config.passwordPromt);
			shellOutputProcessorFactory = factory;
		} else {
			SimpleShellOutputProcessorFactory factory =
				new SimpleShellOutputProcessorFactory(TelnetShell.defaultReadTimeoutMillis);
			factory.setLoginPrompt(config.loginPrompt);
			factory.setPassworPrompt(config.passwordPromt);
			factory.setCommandPrompt(config.commandPrompt);
			shellOutputProcessorFactory = factory;
		}
		return new TelnetShell(
			shellOutputProcessorFactory);
	}

	private static Config parseCommandLine(String[] args) throws ParseException {
		Options options = new Options();
		Option helpOpt = new Option(
			"h", "help", false,
			"prints this usage information");
		Option portOpt = new Option(
			"n", "port", true,
			"port number that the telnet server listens on; default is " + defaultPort);
		portOpt.setArgName("PORT");
		// The Number type makes getParsedOptionValue convert the text. For example, "-n 2323"
		// yields a Long, which the cast below turns into port 2323. Non-numeric text raises
		// ParseException.
		portOpt.setType(Number.class);
		Option loginOpt = new Option(
			"l", "login", true,
			"login that should be used by the client");
		loginOpt.setArgName("LOGIN");
		Option loginPromptOpt = new Option(
			"L", "loginprompt", true,
			"login prompt that the client should expect; default is '" + defaultLoginPrompt + "'");
		loginPromptOpt.setArgName("PROMPT");
		Option passwordOpt = new Option(
			"p", "password", true,
			"password that should be used by the client when asked by the telnet server");
		passwordOpt.setArgName("PASSWORD");
		Option passwordPromptOpt = new Option(
			"P", "passwordprompt", true,
			"password prompt that the client should expect; default is '" + defaultPasswordPromt + "'");
		passwordPromptOpt.setArgName("PROMPT");
		Option commandPromptOpt = new Option(
			"C", "commandprompt", true,
			"command prompt that the client should expect; default is '" + defaultCommandPrompt + "'");
		commandPromptOpt.setArgName("PROMPT");

		options
			.addOption(helpOpt)
			.addOption(portOpt)
			.addOption(loginOpt)
			.addOption(loginPromptOpt)
			.addOption(passwordOpt)
			.addOption(passwordPromptOpt)
			.addOption(commandPromptOpt);
		CommandLineParser parser = new GnuParser();
		// Unknown options or an option missing its value raise ParseException, which propagates
		// out of main.
		CommandLine cmdLine = parser.parse(options, args);

		Config config = new Config();

		// Help is checked after parsing but before the URL check, so "-h" works without a URL,
		// while a malformed option still fails first.
		if (cmdLine.hasOption(helpOpt.getOpt())) {
			printUsage(options);
			System.exit(0);
		}

		if (cmdLine.hasOption(portOpt.getOpt())) {
			config.port = ((Long) cmdLine.getParsedOptionValue(portOpt.getOpt())).intValue();
		}

		if (cmdLine.hasOption(loginPromptOpt.getOpt())) {
			config.loginPrompt = cmdLine.getOptionValue(loginPromptOpt.getOpt());
		}

		if (cmdLine.hasOption(loginOpt.getOpt())) {
			config.login = cmdLine.getOptionValue(loginOpt.getOpt());
		}

		if (cmdLine.hasOption(passwordPromptOpt.getOpt())) {
			config.passwordPromt = cmdLine.getOptionValue(passwordPromptOpt.getOpt());
		}

		if (cmdLine.hasOption(passwordOpt.getOpt())) {
			config.password = cmdLine.getOptionValue(passwordOpt.getOpt());
		}

		if (cmdLine.hasOption(commandPromptOpt.getOpt())) {
			config.commandPrompt = cmdLine.getOptionValue(commandPromptOpt.getOpt());
		}

		// Only the first leftover argument is used, and any further arguments are ignored. error
		// never returns, so url is set only in the else branch.
		if (cmdLine.getArgs().length == 0) {
			error("URL must be specified.");
		} else {
			config.url = cmdLine.getArgs()[0];
		}

		return config;
	}

	/**
	 * Writes to standard error and ends the process with status 1.
	 */
	private static void error(String msg) {
		System.err.println(msg);
		System.exit(1);
	}

	private static void printUsage(final Options options) {
		HelpFormatter formatter = new HelpFormatter();
		formatter.setWidth(80);
		// Prints the usage line, the header and the options wrapped at 80 columns, with no footer.
		formatter.printHelp(usage, header, options, null);
	}

}
