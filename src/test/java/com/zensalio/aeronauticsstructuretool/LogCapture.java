/*
 * Swaps System.err for an in-memory stream while open and puts the original back on close. It then
 * replays the captured text so it still appears in the test output.
 */
package com.zensalio.aeronauticsstructuretool;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** Collects what the mod logs (slf4j-simple writes to System.err) while it is open. */
final class LogCapture implements AutoCloseable {
    private final PrintStream original = System.err;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    LogCapture() {
        System.setErr(new PrintStream(buffer, true, StandardCharsets.UTF_8));
    }

    String text() {
        return buffer.toString(StandardCharsets.UTF_8);
    }

    /**
     * Counts lines, not occurrences, so a fragment that appears twice on one line counts once.
     */
    long count(String fragment) {
        return text().lines().filter(line -> line.contains(fragment)).count();
    }

    @Override
    public void close() {
        System.setErr(original);
        original.print(text());
    }
}
