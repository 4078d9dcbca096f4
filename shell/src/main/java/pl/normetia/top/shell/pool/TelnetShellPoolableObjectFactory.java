/*
 * Creates pooled TelnetShell objects that are already connected when makeObject returns, and
 * disconnects them on destroy. Each new shell gets the settings held in this factory's fields: a
 * shell output processor factory, if set, is used instead of readTimeoutMillis, and the connection
 * timeout and port are applied only when they were set. Validation is delegated to the shell's own
 * validate method. Activation and passivation do nothing, so a borrowed shell is handed out in the
 * state it was returned in.
 */
package pl.normetia.top.shell.pool;

import org.apache.commons.pool.PoolableObjectFactory;

import pl.normetia.top.shell.auth.Authenticator;
import pl.normetia.top.shell.parsing.ShellOutputProcessorFactory;
import pl.normetia.top.shell.telnet.TelnetShell;

/**
 * A {@link org.apache.commons.pool.PoolableObjectFactory}
 * that can create, destroy, activate, passivate
 * and validate TelnetShell objects.
 * 
 * Example of use:
 * 
 * <p> 
 * <code>
 * TelnetShellPoolableObjectFactory poolableObjectFactory = 
 *     new TelnetShellPoolableObjectFactory(someIpAddressOrHostname);
 * poolableObjectFactory.setAuthenticator(auth);
 * GenericObjectPool pool = new GenericObjectPool(poolableObjectFactory);
 *         
 * TelnetShell shell = (TelnetShell) pool.borrowObject();
 * shell.execute("who am i");
 * ...
 * if (shell.isConnected()) {
 *   pool.returnObject(shell);
 * } else {
 *   pool.invalidateObject(shell);
 * }
 * </code>
 * </p>
 * 
 */
public class TelnetShellPoolableObjectFactory implements PoolableObjectFactory {

  private String hostname;

  /**
   * Null makes makeObject call the connect overload without a port, leaving the port choice to
   * TelnetShell.
   */
  private Integer port = null;

  /**
   * Null leaves the shell's own connection timeout untouched.
   */
  private Integer connectionTimeoutMillis = null;

  /**
   * Used only when no shell output processor factory is set.
   */
  private int readTimeoutMillis = TelnetShell.defaultReadTimeoutMillis;

  private Authenticator authenticator = null;

  private ShellOutputProcessorFactory shellOutputProcessorFactory = null;

  /**
   * Leaves the hostname null until setHostname is called.
   */
  public TelnetShellPoolableObjectFactory() {
    super();
  }

  public TelnetShellPoolableObjectFactory(String hostname) {
    super();
    this.hostname = hostname;
  }

  public TelnetShellPoolableObjectFactory(String hostname, int port) {
    this.hostname = hostname;
    this.port = port;
  }

  public TelnetShell makeObject() throws Exception {
    TelnetShell telnetShell;
    // When a processor factory is set, readTimeoutMillis is not passed to the shell at all.
    if (shellOutputProcessorFactory == null) {
      telnetShell = new TelnetShell(readTimeoutMillis);
    } else {
      telnetShell = new TelnetShell(shellOutputProcessorFactory);
    }
    // Applied before connect, so the connection attempt made below can use it.
    if (connectionTimeoutMillis != null) {
      telnetShell.setConnectionTimeoutMillis(connectionTimeoutMillis);
    }
    if (port != null) {
      telnetShell.connect(hostname, port, authenticator);
    } else {
      telnetShell.connect(hostname, authenticator);
    }
    return telnetShell;
  }

  /**
   * Any exception from disconnect propagates to the pool.
   */
  public void destroyObject(Object o) throws Exception {
    TelnetShell telnetShell = castToTelnetShell(o);
    telnetShell.disconnect();
  }

  public boolean validateObject(Object o) {
    TelnetShell telnetShell = castToTelnetShell(o);
    return telnetShell.validate();
  }

  /**
   * No reset is done per borrow, so no work happens when a shell is taken from the pool.
   */
  public void activateObject(Object o) throws Exception {
    // nothing to do here
  }

  public void passivateObject(Object o) throws Exception {
    // nothing to do here
  }

  /**
   * The pool passes objects as Object; anything that is not a TelnetShell, null included, fails
   * the instanceof check and causes IllegalArgumentException.
   */
  private TelnetShell castToTelnetShell(Object o) {
    if (o instanceof TelnetShell) {
      return (TelnetShell) o;
    } else {
      throw new IllegalArgumentException(TelnetShell.class.getName()
          + " expected");
    }
  }

  public void setAuthenticator(Authenticator authenticator) {
    this.authenticator = authenticator;
  }

  public void setHostname(String hostname) {
    this.hostname = hostname;
  }

  /**
   * Once set, the port cannot be cleared back to null, so every later makeObject connects with an
   * explicit port.
   */
  public void setPort(int port) {
    this.port = port;
  }

  public void setConnectionTimeoutMillis(int connectionTimeoutMillis) {
    this.connectionTimeoutMillis = connectionTimeoutMillis;
  }

  public void setReadTimeoutMillis(int readTimeoutMillis) {
    this.readTimeoutMillis = readTimeoutMillis;
  }

  public int getReadTimeoutMillis() {
    return readTimeoutMillis;
  }

  public void setShellOutputProcessorFactory(
      ShellOutputProcessorFactory shellOutputProcessorFactory) {
    this.shellOutputProcessorFactory = shellOutputProcessorFactory;
  }

}
