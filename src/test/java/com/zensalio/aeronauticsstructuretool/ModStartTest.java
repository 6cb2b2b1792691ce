/*
 * Runs the sample host program end to end against a temporary game dir and checks its standard
 * output for four markers: mod construction, magnetic gun registration, twenty ticks of game time
 * and a save and stop.
 */
package com.zensalio.aeronauticsstructuretool;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import host.ExampleHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModStartTest {

    @Test
    void exampleHostRunsToItsEnd(@TempDir Path gameDir) throws Exception {
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            ExampleHost.main(new String[]{gameDir.toString()});
        } finally {
            // Restored in finally so that a failing host cannot leave System.out redirected. The
            // captured text is echoed afterwards.
            System.setOut(original);
        }
        String printed = out.toString(StandardCharsets.UTF_8);
        original.print(printed);
        assertTrue(printed.contains("constructed " + AeronauticsStructureToolMod.class.getName()), printed);
        assertTrue(printed.contains("items: create_aeronautics_toolgun:magnetic_gun"), printed);
        assertTrue(printed.contains("ticked to game time 20"), printed);
        assertTrue(printed.contains("saved and stopped"), printed);
    }
}
