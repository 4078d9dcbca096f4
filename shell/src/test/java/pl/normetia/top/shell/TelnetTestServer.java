/*
 * Runs a throwaway Telnet server on a free loopback port for the tests: one daemon thread accepts
 * connections and starts a daemon session thread per socket. Each session repeats the login and
 * password prompts until both match the constructor's values, then answers command lines behind a
 * "$ " prompt until the client closes the stream. The shared openSessions counter lets a test wait
 * for the server side of a connection to end.
 */
package pl.normetia.top.shell;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test helper: a small Telnet-speaking server on 127.0.0.1. It asks "login: " and "Password: ",
 * checks the credentials it was given, then answers each command line after a "$ " prompt:
 * "echo X" prints X, "sleep" prints nothing and no prompt. Telnet "Are You There" gets "[Yes]".
 */
public class TelnetTestServer implements AutoCloseable {

    /**
     * Standard Telnet command bytes: IAC starts a command, AYT asks whether the peer is there, and
     * WILL through 254 are negotiation commands that carry one option byte.
     */
    private static final int IAC = 255, AYT = 246, WILL = 251;

    private final ServerSocket serverSocket;

    private final String login;

    private final String password;

    private final AtomicInteger openSessions = new AtomicInteger();

    public TelnetTestServer(String login, String password) throws IOException {
        this.login = login;
        this.password = password;
        // Port 0 lets the system pick a free port, which getPort() reports, and binding to
        // loopback keeps the server off other interfaces.
        serverSocket = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptAll);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** How many clients are connected now: a session ends when its client closes the connection. */
    public int getOpenSessions() {
        return openSessions.get();
    }

    private void acceptAll() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread session = new Thread(() -> serve(socket));
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                // close() makes accept() throw, which ends this loop and the acceptor thread.
                return;
            }
        }
    }

    private void serve(Socket socket) {
        openSessions.incrementAndGet();
        try (socket) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            boolean loggedIn = false;
            while (!loggedIn) {
                send(out, "login: ");
                String user = readLine(in, out);
                send(out, "Password: ");
                String pass = readLine(in, out);
                if (user == null || pass == null) {
                    return;
                }
                // A mismatch in either value sends both prompts again, so a client sees a new
                // login prompt right after a rejected password.
                loggedIn = login.equals(user) && password.equals(pass);
                if (!loggedIn) {
                    send(out, "\r\nLogin incorrect\r\n");
                }
            }
            send(out, "Welcome\r\n$ ");
            for (String line = readLine(in, out); line != null; line = readLine(in, out)) {
                if (line.startsWith("echo ")) {
                    send(out, line.substring(5) + "\r\n$ ");
                } else if (!line.equals("sleep")) {
                    send(out, line + ": command not found\r\n$ ");
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            openSessions.decrementAndGet();
        }
    }

    /** Reads one line, dropping Telnet commands and answering "Are You There". */
    private static String readLine(InputStream in, OutputStream out) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Bytes up to LF form the line, and CR and NUL are dropped, so both CR LF and CR NUL line
        // ends work. End of stream returns null and discards any partial line.
        for (int b = in.read(); b != -1; b = in.read()) {
            if (b == IAC) {
                int command = in.read();
                if (command == AYT) {
                    send(out, "[Yes]\r\n");
                } else if (command >= WILL) {
                    in.read();
                }
            } else if (b == '\n') {
                return line.toString(StandardCharsets.US_ASCII);
            } else if (b != '\r' && b != 0) {
                line.write(b);
            }
        }
        return null;
    }

    private static void send(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    @Override
    public void close() throws IOException {
        // Only stops accepting; sessions already running go on until their clients disconnect.
        serverSocket.close();
    }
}
