/*
 * Tests TelnetShell against a fresh TelnetTestServer per test, with alice and secret as the only
 * accepted credentials and a 2000 ms read timeout: login and a command, invalidation after a
 * timeout, a refused password, and a login prompt with no authenticator.
 */
package pl.normetia.top.shell.telnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pl.normetia.top.shell.TelnetTestServer;
import pl.normetia.top.shell.auth.PasswordAuthenticator;
import pl.normetia.top.shell.exception.ShellAuthenticationException;
import pl.normetia.top.shell.exception.ShellStateUnexpectedException;
import pl.normetia.top.shell.exception.ShellTimeoutException;

class TelnetShellTest {

    private TelnetTestServer server;

    private final TelnetShell shell = new TelnetShell(2000);

    @BeforeEach
    void startServer() throws Exception {
        server = new TelnetTestServer("alice", "secret");
    }

    @AfterEach
    void stopServer() throws Exception {
        server.close();
    }

    @Test
    void connectsLogsInAndExecutesCommands() {
        String greeting = shell.connect("127.0.0.1", server.getPort(), new PasswordAuthenticator("alice", "secret"));
        assertEquals("Welcome\r\n$ ", greeting);
        assertEquals("hello\r\n$ ", shell.executeCommand("echo hello"));
        // validate() sends Telnet "Are You There", which the test server answers with "[Yes]".
        assertTrue(shell.validate());
        shell.disconnect();
    }

    @Test
    void shellExceptionMakesTheShellInvalid() {
        shell.connect("127.0.0.1", server.getPort(), new PasswordAuthenticator("alice", "secret"));
        assertThrows(ShellTimeoutException.class, () -> shell.executeCommand("sleep"));
        // The timeout's ShellException marks the shell invalid, so validate() returns false
        // without contacting the server.
        assertFalse(shell.validate());
        shell.disconnect();
    }

    @Test
    void wrongPasswordIsRefused() throws InterruptedException {
        ShellAuthenticationException e = assertThrows(ShellAuthenticationException.class,
                () -> shell.connect("127.0.0.1", server.getPort(), new PasswordAuthenticator("alice", "wrong")));
        // Trace: login and password are both written, then the server replies "Login incorrect"
        // and a new login prompt, so both credentials count as used.
        assertEquals("invalid login or password", e.getMessage());
        // The server's session thread ends only after connect() closes the socket, so this polls
        // for up to 50 times 20 ms, one second.
        for (int i = 0; i < 50 && server.getOpenSessions() > 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, server.getOpenSessions(), "the refused connection is closed");
    }

    @Test
    void loginPromptWithoutAuthenticatorIsAnUnexpectedState() {
        assertThrows(ShellStateUnexpectedException.class, () -> shell.connect("127.0.0.1", server.getPort()));
    }
}
