/*
 * Runs CmdLineClient as a child JVM against TelnetTestServer, typing commands into its standard
 * input and checking its standard output and exit status.
 */
package pl.normetia.top.shell.telnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import pl.normetia.top.shell.TelnetTestServer;

class CmdLineClientTest {

    private static Process start(String... args) throws Exception {
        // Reuses the running JVM's java executable and class path, falling back to "java" on the
        // path.
        List<String> command = new ArrayList<>(Arrays.asList(
                ProcessHandle.current().info().command().orElse("java"),
                "-cp", System.getProperty("java.class.path"), CmdLineClient.class.getName()));
        command.addAll(Arrays.asList(args));
        // Standard error goes to a file, so an unread error pipe cannot fill up and stall the
        // child.
        return new ProcessBuilder(command).redirectError(new File("target/cmdlineclient-stderr.txt")).start();
    }

    @Test
    void logsInRunsTypedCommandsAndExits() throws Exception {
        try (TelnetTestServer server = new TelnetTestServer("alice", "secret")) {
            Process client = start("-n", String.valueOf(server.getPort()), "-l", "alice", "-p", "secret", "127.0.0.1");
            // "exit" ends the session, so "echo never" is not run and leaves no trace in the
            // output.
            client.getOutputStream().write("echo hello\nexit\necho never\n".getBytes(StandardCharsets.US_ASCII));
            client.getOutputStream().flush();
            assertTrue(client.waitFor(30, TimeUnit.SECONDS));
            String out = new String(client.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
            // Server text passes through unchanged, CR LF and prompts included, after the client's
            // own banner line.
            assertEquals("Connected to 127.0.0.1. Type 'exit' to disconnect and exit.\n"
                    + "Welcome\r\n$ hello\r\n$ ", out);
            assertEquals(0, client.exitValue());
        }
    }

    @Test
    void missingUrlExitsWithStatusOne() throws Exception {
        Process client = start("-n", "2323");
        assertTrue(client.waitFor(30, TimeUnit.SECONDS));
        assertEquals(1, client.exitValue());
    }
}
