package pl.normetia.top.shell.auth;

/**
 * Base class for authentication methods.
 */
public abstract class Authenticator {}
