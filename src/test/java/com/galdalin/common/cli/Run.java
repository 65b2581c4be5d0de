package com.galdalin.common.cli;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Runs one action through the program's own path (ActionManager.runInternalAction) on a fresh Base, as a user's
 * command would, and keeps what it printed.
 */
public class Run {

    public final Base base = new Base();
    public final ByteArrayOutputStream output = new ByteArrayOutputStream();
    public ExitResult result;

    public Run() {
        base.getSettings().setOut(new PrintStream(output, true, StandardCharsets.UTF_8));
        base.loadConfig();
    }

    /**
     * Run an action.
     *
     * @param clientName the client, for example cli
     * @param args the arguments as a user types them, for example "-a getClientInfo"
     * @return this run
     */
    public static Run of(String clientName, String args) {
        return new Run().again(clientName, args);
    }

    /**
     * Run another action on the same base.
     */
    public Run again(String clientName, String args) {
        result = ActionManager.runInternalAction(base, clientName, args);
        return this;
    }

    public boolean success() {
        return result != null && result.isSuccess();
    }

    /** The result message followed by what the action printed. */
    public String text() {
        return (result == null ? "" : result.getMessage()) + "\n" + output.toString(StandardCharsets.UTF_8);
    }
}
