/*
 * Tests the static Logger's level filter and replaceable sink, ConsoleLogger's output line, and
 * CodedException's message and toString. restore puts the shared Logger state back after each
 * test.
 */
package com.valtevo.trax.logging;

import com.valtevo.trax.error.CodedException;

import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/** the Logger's level and sink, ConsoleLogger, and CodedException's text */
public class LoggingTest {

    @After
    public void restore() {
        Logger.setLevel(5);
        Logger.setSink(new ConsoleLogger());
    }

    @Test
    public void loggerPassesMessagesAtOrAboveItsLevel() {
        final List<String> lines = new ArrayList<String>();
        Logger.setSink(new LogSink() {
            public void log(String msg) {
                lines.add(msg);
            }

            public void log(String msg, Throwable t) {
                lines.add(msg + " " + t.getMessage());
            }
        });
        // At level 4, logAt(3) is dropped and logAt(4) passes. The Throwable form passes at 4 but
        // not at 7, so its own level lies from 4 to 6.
        Logger.setLevel(4);
        Logger.logAt(3, "low");
        Logger.logAt(4, "at");
        Logger.log("failed", new RuntimeException("x"));
        Logger.setLevel(7);
        Logger.log("hidden", new RuntimeException("y"));
        assertEquals("[at, failed x]", lines.toString());
    }

    @Test
    public void consoleLoggerPrintsTimeAndMessage() {
        PrintStream console = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // System.out is swapped for a buffer and put back in finally. Only the end of the line is
        // checked, since its time prefix varies.
        System.setOut(new PrintStream(bytes, true));
        try {
            new ConsoleLogger().log("hello");
        } finally {
            System.setOut(console);
        }
        assertTrue(bytes.toString(), bytes.toString().trim().endsWith(": hello"));
    }

    @Test
    public void codedExceptionNamesItsCode() {
        CodedException e = new CodedException((byte) 1);
        assertEquals("1: ERROR_IO_EXCEPTION", e.getMessage());
        assertTrue(e.toString().endsWith(", code=1, explain=ERROR_IO_EXCEPTION"));
        try {
            // Code names come from a table indexed by code, so 4 has no entry and the constructor
            // throws.
            new CodedException((byte) 4);
            fail("code 4 has no name");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }
}
