package pl.normetia.top.shell.exception;

import pl.normetia.top.shell.parsing.ShellState;

/**
 * Indicates that the most recently parsed shell output indicates a state that wasn't expected in
 * case where the state was parsed.
 */
public class ShellStateUnexpectedException extends ShellException {

      private ShellState shellState;

      public ShellStateUnexpectedException(String message, ShellState shellState) {
            super(message);
            this.shellState = shellState;
      }

      /**
       * The return type is Object, so callers must cast it to ShellState to use it.
       */
      public Object getShellState() {
            return shellState;
      }

}
