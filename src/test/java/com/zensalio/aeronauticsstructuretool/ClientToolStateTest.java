/*
 * Checks that the client tool settings persist. Each setting change rewrites the properties file
 * under the config folder. A reload through the private loadSettings restores the saved state
 * exactly. Odd or out-of-range stored values come back clamped, wrapped or defaulted. The helpers
 * read the state two ways, through the public getters and straight from the file, so the two maps
 * can be compared. The tests share the static state of ClientToolState, and initSettings must fix
 * its settings path before anything else touches that class. A second test checks which pending
 * two-click selections survive a mode change.
 */
package com.zensalio.aeronauticsstructuretool;

import static com.zensalio.aeronauticsstructuretool.ClientStructureToolHandler.*;
import static com.zensalio.aeronauticsstructuretool.ClientToolState.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;

import com.zensalio.aeronauticsstructuretool.ClientStructureToolHandler.PendingSelection;
import net.neoforged.fml.loading.FMLPaths;
import org.joml.Vector3d;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ClientToolStateTest {
    private static Path settingsFile;

    /**
     * ClientToolState resolves its settings file from the game dir once per JVM. Both client test
     * classes call this before touching it, so the file lands in a folder of the build directory
     * that outlives every test instead of in one test's temp folder.
     */
    static Path initSettings() throws Exception {
        // The code source of the test classes is their output folder, and its parent serves as the
        // build folder, so the settings file sits beside the build output rather than in the real
        // game directory.
        Path buildDir = Path.of(ClientToolStateTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        Path previous = FMLPaths.GAMEDIR.get();
        FMLPaths.setGameDir(buildDir.resolve("client-game-dir"));
        Field field = ClientToolState.class.getDeclaredField("SETTINGS_PATH");
        field.setAccessible(true);
        // Reading the static field forces ClientToolState to initialise while the game dir points
        // at the build folder. The previous game dir is put back right after, so other code sees
        // it unchanged.
        Path path = (Path) field.get(null);
        FMLPaths.setGameDir(previous);
        return path;
    }

    @BeforeAll
    static void findSettingsFile() throws Exception {
        settingsFile = initSettings();
        // Fails early, printing the path, if the resolved file is not the expected properties file
        // inside a config folder.
        assertTrue(settingsFile.endsWith(Path.of("config", "create_aeronautics_toolgun-client.properties")), settingsFile.toString());
    }

    /** Every stored setting as the class itself would write it, read through the getters. */
    private static Map<String, String> current() {
        // Keys and values alternate in one array. String.valueOf renders each value as text so the
        // map can be compared with the strings the Properties file holds, for instance a scale of
        // 150 as "150".
        Object[] pairs = {"mode", getMode(), "panel", getPanel(), "selectedFile", getSelectedFile(),
                "previewEnabled", isPreviewEnabled(), "hudEnabled", isHudEnabled(),
                "magneticMarkersEnabled", isMagneticMarkersEnabled(),
                "bearingAxisVisualsEnabled", isBearingAxisVisualsEnabled(),
                "autoWeldEnabled", isAutoWeldEnabled(), "rangeDeleteEnabled", isRangeDeleteEnabled(),
                "connectionMode", getConnectionMode(), "bearingAxisMode", getBearingAxisMode(),
                "weldSelectionMode", getWeldSelectionMode(), "snapMode", getSnapMode(),
                "rotationStep", getRotationStep(), "translateStep", getTranslateStep(),
                "rotationDegrees", getRotationDegrees(), "weldAdjustStep", getWeldAdjustStep(),
                "scalePercent", getScalePercent(), "offsetX", getOffsetX(),
                "offsetY", getOffsetY(), "offsetZ", getOffsetZ(),
                "deleteRange", getDeleteRange(), "nearbyQueryRange", getNearbyQueryRange(),
                "connectedSublevelProximity", getConnectedSublevelProximity()};
        // A sorted map lists keys in the same order on both sides when a comparison fails.
        Map<String, String> values = new TreeMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }

    private static Map<String, String> stored() throws Exception {
        Properties properties = new Properties();
        try (InputStream input = Files.newInputStream(settingsFile)) {
            properties.load(input);
        }
        Map<String, String> values = new TreeMap<>();
        // Every key in the file is kept, so an extra or a missing key makes the comparison with
        // current() fail.
        properties.forEach((key, value) -> values.put((String) key, (String) value));
        return values;
    }

    /** What a new session does at start: ClientToolState's own loadSettings (it offers no public reload). */
    private static void freshLoad() throws Exception {
        // Reflection is needed because loadSettings is private, and invoking it with a null target
        // requires it to be static.
        Method load = ClientToolState.class.getDeclaredMethod("loadSettings");
        load.setAccessible(true);
        load.invoke(null);
    }

    /**
     * One call per setter, toggle, cycle or adjuster. The panel is set twice, first to QUERY and
     * last back to TOOLS.
     */
    private static final List<Runnable> EVERY_CHANGE = List.of(
            () -> setMode(ToolMode.WELD),
            () -> setPanel(ToolPanel.QUERY),
            () -> setSelectedFile("ship.excraft"),
            ClientToolState::togglePreviewEnabled,
            ClientToolState::toggleHudEnabled,
            ClientToolState::toggleMagneticMarkersEnabled,
            ClientToolState::toggleAutoWeldEnabled,
            ClientToolState::toggleBearingAxisVisualsEnabled,
            ClientToolState::toggleRangeDeleteEnabled,
            () -> cycleConnectionMode(1),
            () -> cycleBearingAxisMode(1),
            () -> cycleWeldSelectionMode(-1),
            () -> cycleSnapMode(1),
            () -> cycleRotationStep(1),
            () -> cycleTranslateStep(1),
            () -> rotatePlacement(1),
            () -> cycleWeldAdjustStep(-1),
            () -> setScalePercent(150),
            () -> adjustScalePercent(1),
            () -> adjustOffsetX(3),
            () -> adjustOffsetY(-2),
            () -> adjustOffsetZ(5),
            () -> adjustDeleteRange(1),
            () -> setDeleteRange(20),
            () -> setNearbyQueryRange(100),
            () -> adjustConnectedSublevelProximity(1),
            () -> setPanel(ToolPanel.TOOLS));

    @Test
    void everyChangeIsWrittenAndAFreshLoadReadsItBackClamped() throws Exception {
        resetPlacementTransform();
        // Deleting the file before each change means the assertion passes only if that single call
        // writes the whole file, with every key holding its current value.
        for (Runnable change : EVERY_CHANGE) {
            Files.deleteIfExists(settingsFile);
            change.run();
            assertEquals(current(), stored());
        }
        // Snapshot of the state and the raw file bytes after the full list has run once.
        Map<String, String> saved = current();
        byte[] file = Files.readAllBytes(settingsFile);

        // Running the list a second time and resetting the placement transform moves the state
        // away from the snapshot. The assertNotEquals proves that the later reload is what
        // restores it.
        EVERY_CHANGE.forEach(Runnable::run);
        resetPlacementTransform();
        assertNotEquals(saved, current());
        // Putting the saved bytes back undoes the writes made by the second run, so the reload
        // reads the snapshot's file.
        Files.write(settingsFile, file);
        freshLoad();
        assertEquals(saved, current());

        Properties odd = new Properties();
        // Unknown, out-of-range, off-step, negative and padded values. Keys left out, such as
        // selectedFile and hudEnabled, must fall back to defaults.
        odd.putAll(Map.of("panel", "NOWHERE", "scalePercent", "1000", "rotationStep", "20", "translateStep", "0.3",
                "weldAdjustStep", "7", "rotationDegrees", "-30", "deleteRange", "999", "nearbyQueryRange", "0",
                "connectedSublevelProximity", "-4", "connectionMode", " bearing "));
        // Map.of takes at most ten pairs, hence a second batch.
        odd.putAll(Map.of("offsetX", " 7 ", "offsetY", "x", "previewEnabled", "false"));
        try (OutputStream output = Files.newOutputStream(settingsFile)) {
            odd.store(output, null);
        }
        freshLoad();
        // Expected in order: the unknown panel gives BLUEPRINTS, scale 1000 is held to 400,
        // rotation step 20 becomes 15, translate step 0.3 becomes 0.25, weld step 7 becomes 0.25,
        // -30 degrees wraps to 330, delete range 999 is held to 128, query range 0 rises to 1 and
        // proximity -4 rises to 0. " bearing " is trimmed to BEARING, " 7 " reads as 7, "x" as 0,
        // and a stored false is kept. The two missing keys give "" and true.
        assertEquals(List.of(ToolPanel.BLUEPRINTS, 400, 15, 0.25D, 0.25D, 330, 128, 1, 0.0D, ConnectionMode.BEARING, 7, 0, false, "", true),
                List.of(getPanel(), getScalePercent(), getRotationStep(),
                        getTranslateStep(), getWeldAdjustStep(), getRotationDegrees(),
                        getDeleteRange(), getNearbyQueryRange(), getConnectedSublevelProximity(),
                        getConnectionMode(), getOffsetX(), getOffsetY(),
                        isPreviewEnabled(), getSelectedFile(), isHudEnabled()));

        cycleRotationStep(-1); // stepping back from the first step wraps to the last, and forward past the last to the first
        assertEquals(90, getRotationStep());
        // Steps forward to the translate step 4.0, so that the next cycle must wrap to the first
        // step, 0.1.
        while (getTranslateStep() != 4.0D) {
            cycleTranslateStep(1);
        }
        cycleTranslateStep(1);
        assertEquals(0.1D, getTranslateStep());
    }

    @Test
    void leavingATwoStepModeDropsOnlyItsPendingSelection() {
        // One selection is stored in all four slots while in SAVE mode.
        PendingSelection click = new PendingSelection(UUID.randomUUID(), new Vector3d(1, 2, 3));
        setMode(ToolMode.SAVE);
        setPendingWeld(click);
        setPendingSimpleWeld(click);
        setPendingRotation(click);
        setPendingTranslation(click);

        // Selecting the mode that is already active must keep its pending weld.
        setMode(ToolMode.WELD);
        setMode(ToolMode.WELD);
        assertNotNull(getPendingWeld());
        // Each switch clears only the pending selection of the mode being left. The slot of the
        // mode entered keeps its value until that mode is left in turn.
        setMode(ToolMode.SIMPLE_WELD);
        assertNull(getPendingWeld());
        assertNotNull(getPendingSimpleWeld());
        setMode(ToolMode.ROTATE);
        assertNull(getPendingSimpleWeld());
        assertNotNull(getPendingRotation());
        setMode(ToolMode.TRANSLATE);
        assertNull(getPendingRotation());
        assertNotNull(getPendingTranslation());
        setMode(ToolMode.SAVE);
        assertNull(getPendingTranslation());
    }
}
