/*
 * Stand-in for the outside connectplus exec library, which no registry serves: the outcome of a
 * command that CommandHelper ran.
 */
package com.rennero.connectplus.lang.exec;

public class CommandResult {

    private final int exitCode;
    private final String output;
    private final String error;

    CommandResult(int exitCode, String output, String error) {
        this.exitCode = exitCode;
        this.output = output;
        this.error = error;
    }

    /**
     * Failed when the exit code is not 0, or when the command could not be started.
     */
    public boolean failed() {
        return exitCode != 0;
    }

    public String getOutput() {
        return output;
    }

    public String getError() {
        return error;
    }
}
