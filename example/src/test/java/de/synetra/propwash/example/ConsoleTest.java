/*
 * Feeds the line "/propwash rules" to ExampleHost.main through a replaced System.in and captures
 * System.out, then checks the printed rules text. Both streams are put back in finally, whatever
 * main does.
 */
package de.synetra.propwash.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ConsoleTest {

    @Test
    void rulesCommandOnTheConsolePrintsTheRules() throws Throwable {
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream("/propwash rules\n".getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            ExampleHost.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        String text = printed.toString(StandardCharsets.UTF_8);
        // The captured text is the assertion's message, so a failure shows what was printed.
        assertTrue(text.contains("Rules") && text.contains("May pilot"), text);
    }
}
