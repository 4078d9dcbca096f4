package pl.normetia.top.shell.parsing;

/**
 * Represents shell output from a command's execution or login/password text. Holds both the
 * data the shell outputted and the shell's state information.
 */
public class ShellOutput {

    private String shellOutput;

    private ShellState shellState;

    /**
     * Output may be null, e.g. when a timeout ends prompt handling or output is ignored, so
     * callers must check it before use.
     */
    public ShellOutput(String shellOutput, ShellState shellState) {
        this.shellOutput = shellOutput;
        this.shellState = shellState;
    }

    public String getShellOutput() {
        return shellOutput;
    }

    public void setShellOutput(String shellOutput) {
        this.shellOutput = shellOutput;
    }

    public ShellState getShellState() {
        return shellState;
    }

    public void setShellState(ShellState shellState) {
        this.shellState = shellState;
    }
}
