/*
 * Checks that a commons-pool pool built on the factory lends logged-in shells, keeps a healthy one
 * idle on return and discards one broken by a timed-out command.
 */
package pl.normetia.top.shell.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.junit.jupiter.api.Test;

import pl.normetia.top.shell.TelnetTestServer;
import pl.normetia.top.shell.auth.PasswordAuthenticator;
import pl.normetia.top.shell.exception.ShellTimeoutException;
import pl.normetia.top.shell.telnet.TelnetShell;

class TelnetShellPoolableObjectFactoryTest {

    @Test
    void poolLendsLoggedInShellsAndDropsBrokenOnes() throws Exception {
        try (TelnetTestServer server = new TelnetTestServer("alice", "secret")) {
            TelnetShellPoolableObjectFactory factory = new TelnetShellPoolableObjectFactory("127.0.0.1", server.getPort());
            factory.setAuthenticator(new PasswordAuthenticator("alice", "secret"));
            factory.setReadTimeoutMillis(1000);
            GenericObjectPool pool = new GenericObjectPool(factory);
            // With test-on-return, the pool validates each returned shell through the factory and
            // destroys it if validation fails.
            pool.setTestOnReturn(true);

            TelnetShell shell = (TelnetShell) pool.borrowObject();
            assertEquals("hi\r\n$ ", shell.executeCommand("echo hi"));
            pool.returnObject(shell);
            assertEquals(1, pool.getNumIdle());

            TelnetShell broken = (TelnetShell) pool.borrowObject();
            try {
                // The test server never answers "sleep", so the read gives up after the 1000 ms
                // read timeout.
                broken.executeCommand("sleep");
            } catch (ShellTimeoutException expected) {
                // the aspect marks the shell invalid
            }
            pool.returnObject(broken);
            // Zero idle shows the broken shell was destroyed, so the next borrow must create a new
            // one.
            assertEquals(0, pool.getNumIdle());
            assertNotSame(broken, pool.borrowObject());
            pool.close();
        }
    }
}
