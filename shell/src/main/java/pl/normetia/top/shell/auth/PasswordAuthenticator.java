package pl.normetia.top.shell.auth;

/**
 * Authenticates with a login and a password; either may be null when the server does not ask
 * for it.
 */
public class PasswordAuthenticator extends Authenticator {

    private final String login;

    private final String password;

    public PasswordAuthenticator(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }
}
