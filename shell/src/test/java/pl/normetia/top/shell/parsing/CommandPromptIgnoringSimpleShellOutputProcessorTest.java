/*
 * Drives the processor through a pipe, one chunk of shell text per read(), and checks the
 * ShellState and text each read returns: login and password prompts, command state afterwards with
 * or without output, and refusal of a repeated login prompt.
 */
package pl.normetia.top.shell.parsing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import pl.normetia.top.shell.exception.ShellStateUnexpectedException;

class CommandPromptIgnoringSimpleShellOutputProcessorTest {

    private final PipedOutputStream shell = new PipedOutputStream();

    private final CommandPromptIgnoringSimpleShellOutputProcessor processor;

    CommandPromptIgnoringSimpleShellOutputProcessorTest() throws IOException {
        processor = new CommandPromptIgnoringSimpleShellOutputProcessor(new PipedInputStream(shell), 200);
    }

    /**
     * Text is written before read() on the same thread, and these chunks fit easily in the pipe's
     * buffer, so the write does not block.
     */
    private ShellOutput readAfter(String shellOutput) throws IOException {
        shell.write(shellOutput.getBytes(StandardCharsets.US_ASCII));
        return processor.read();
    }

    @Test
    void loginThenPasswordThenCommandsWithoutPrompts() throws IOException {
        assertEquals(ShellState.LOGIN_EXPECTED, readAfter("login: ").getShellState());
        assertEquals(ShellState.PASSWORD_EXPECTED, readAfter("Password: ").getShellState());
        assertEquals(ShellState.COMMAND_EXPECTED, readAfter("$ whatever").getShellState());
    }

    @Test
    void outputAfterAuthenticationIsReadUntilTimeout() throws IOException {
        // With both flags set, the text after the password prompt comes back as output and still
        // counts as command state, though no prompt follows it.
        processor.setReadShellOutput(true);
        processor.setReturnReadShellOutput(true);
        readAfter("Password: ");
        ShellOutput output = readAfter("total 0\r\n");
        assertEquals(ShellState.COMMAND_EXPECTED, output.getShellState());
        assertEquals("total 0\r\n", output.getShellOutput());
    }

    @Test
    void timeoutWithoutPromptEndsAuthentication() {
        // A stream that ends after a line with no prompt still yields command state and, with
        // default flags, no text.
        processor.setInputStream(new ByteArrayInputStream("Welcome\r\n".getBytes(StandardCharsets.US_ASCII)));
        ShellOutput output = processor.read();
        assertEquals(ShellState.COMMAND_EXPECTED, output.getShellState());
        assertNull(output.getShellOutput());
    }

    @Test
    void secondLoginPromptIsRefused() throws IOException {
        readAfter("login: ");
        shell.write("login: ".getBytes(StandardCharsets.US_ASCII));
        assertThrows(ShellStateUnexpectedException.class, processor::read);
    }
}
