package de.synetra.propwash.ui;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Text for a configurator tab that failed: a one-line summary for the error
 * panel, and a copyable report (summary, environment, stack trace) for bug
 * reports.
 */
public final class TabErrorReport {

    private TabErrorReport() {}

    /**
     * The full report: the failed tab and summary, the mod, loader, Java and
     * system versions, then the stack trace with its causes.
     */
    public static String of(String modVersion, String platformName, String tabId, Throwable exception) {
        StringWriter trace = new StringWriter();
        exception.printStackTrace(new PrintWriter(trace));
        return "Propwash configurator tab \"" + tabId + "\" failed: " + summary(exception) + "\n"
                + "\n"
                + "Propwash: " + modVersion + "\n"
                + "Loader: " + platformName + "\n"
                + "Java: " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")\n"
                + "System: " + System.getProperty("os.name") + " " + System.getProperty("os.version")
                + " " + System.getProperty("os.arch") + "\n"
                + "\n"
                + trace;
    }

    /** The exception's simple class name and its message, if it has one. */
    public static String summary(Throwable exception) {
        String message = exception.getMessage();
        // An exception without a message shows only its type, e.g. "NullPointerException".
        return message == null || message.isBlank()
                ? exception.getClass().getSimpleName()
                : exception.getClass().getSimpleName() + ": " + message;
    }
}
