package pl.normetia.top.shell.parsing;

/**
 * State information for {@link ShellOutput} objects.
 */
public enum ShellState {
    /**
     * After login, CommandPromptIgnoringSimpleShellOutputProcessor reports COMMAND_EXPECTED, never
     * the last constant.
     */
    LOGIN_EXPECTED, PASSWORD_EXPECTED, COMMAND_EXPECTED, COMMAND_EXPECTED_FOR_SHELLS_WITHOUT_COMMAND_PROMPTS
}
