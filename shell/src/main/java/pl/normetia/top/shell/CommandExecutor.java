package pl.normetia.top.shell;

/**
 * Executes a single shell command.
 */
public interface CommandExecutor {

    /**
     * Executes a command and returns its output.
     */
    public String executeCommand(String command);
}
