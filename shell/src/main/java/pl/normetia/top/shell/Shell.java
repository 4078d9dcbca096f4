package pl.normetia.top.shell;

import pl.normetia.top.shell.auth.Authenticator;

/**
 * Represents a connection to a shell of some kind on a system.
 */
public interface Shell {

    /**
     * Connects to the shell using default port number and initiates the authentication process
     * immediately.
     * @param host
     *            host name or host IP address
     * @param authenticator
     *            {@link Authenticator} used for the authentication process
     * @return the shell output received so far
     */
    public String connect(String host, Authenticator authenticator);

    /**
     * Connects to the shell and initiates the authentication process immediately.
     * @param host
     *            host name or host IP address
     * @param port
     *            port number
     * @param authenticator
     *            {@link Authenticator} used for the authentication process
     * @return the shell output received so far
     */
    public String connect(String host, int port, Authenticator authenticator);

    /**
     * Connects to the shell using default port number.
     * @param host
     *            host name or host IP address
     * @return the shell output received so far
     */
    public String connect(String host);

    /**
     * Connects to the shell.
     * @param host
     *            host name or host IP address
     * @param port
     *            port number
     * @return the shell output received so far
     */
    public String connect(String host, int port);

    /**
     * Sets new shell connection timeout.
     * @param connectionTimeoutMillis
     *            new timeout in milliseconds
     */
    public void setConnectionTimeoutMillis(int connectionTimeoutMillis);

    /**
     * Checks whether the shell is still connected.
     * @return true if the shell is still connected, false otherwise
     */
    public boolean validate();

    /**
     * Disconnects from the shell.
     */
    public void disconnect();
}
