/*
 * Keeps the client-side tool settings in static fields, loaded once from a properties file when
 * the class initializes and written back in full after every setter, toggle, cycle or adjust call.
 * Alongside the settings it keeps three caches: the blueprint list from LocalBlueprintLibrary, the
 * entry whose selection key matches selectedFile, and the parsed preview for that entry. The
 * preview is looked up through the selected entry, and the selected entry through the list, so
 * changing the selection or refreshing the list changes what the next preview call parses. Leaving
 * the weld, simple weld, rotate or translate mode clears that mode's pending state in
 * ClientStructureToolHandler.
 */
package com.zensalio.aeronauticsstructuretool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.neoforged.fml.loading.FMLPaths;

public final class ClientToolState {
    /**
     * Resolved once, under the game directory's config folder; saveSettings creates that folder
     * when it is missing, and loadSettings treats a missing file as all defaults.
     */
    private static final Path SETTINGS_PATH = FMLPaths.GAMEDIR.get()
            .resolve("config")
            .resolve("create_aeronautics_toolgun-client.properties");

    private static ToolMode mode = ToolMode.SAVE;
    private static ToolPanel panel = ToolPanel.BLUEPRINTS;
    /**
     * Selection key of the chosen blueprint; an empty string means nothing is selected, and the
     * setter maps null to empty so this is not null after setSelectedFile.
     */
    private static String selectedFile = "";
    private static boolean previewEnabled = true;
    private static boolean hudEnabled = true;
    private static boolean magneticMarkersEnabled = true;
    private static boolean bearingAxisVisualsEnabled = true;
    private static boolean autoWeldEnabled = false;
    private static boolean rangeDeleteEnabled = false;
    private static ConnectionMode connectionMode = ConnectionMode.FIXED;
    private static BearingAxisMode bearingAxisMode = BearingAxisMode.AUTO;
    private static WeldSelectionMode weldSelectionMode = WeldSelectionMode.FACE_POINTS;
    private static PlacementSnapMode snapMode = PlacementSnapMode.LEGACY;
    private static int rotationStep = 15;
    private static double translateStep = 0.25D;
    /**
     * Kept within 0 to 359 by normalizeRotation, both on load and after each rotatePlacement.
     */
    private static int rotationDegrees = 0;
    private static double weldAdjustStep = 0.25D;
    /**
     * Kept within 25 to 400 by every write path, in steps of 25 when adjusted.
     */
    private static int scalePercent = 100;
    private static int offsetX = 0;
    private static int offsetY = 0;
    private static int offsetZ = 0;
    /**
     * Clamped to 0 to 128 on load and on every change; nearbyQueryRange below uses 1 to 512, and
     * the proximity below uses 0.0 to 16.0.
     */
    private static int deleteRange = 8;
    private static int nearbyQueryRange = 64;
    private static double connectedSublevelProximity = 0.5D;
    /**
     * Parsed preview for the entry whose key is in cachedPreviewKey; it stays null after a failed
     * parse, and previewError then holds the reason.
     */
    private static PreviewBlueprintData cachedPreview;
    /**
     * Selection key the preview (or its failure) belongs to; an empty string means nothing is
     * cached and forces a parse on the next getOrLoadPreview.
     */
    private static String cachedPreviewKey = "";
    private static String previewError = "";
    /**
     * Unmodifiable copy of the library listing; it starts empty and is filled on first use because
     * fileEntriesLoaded starts false.
     */
    private static List<BlueprintListEntry> cachedFileEntries = List.of();
    private static boolean fileEntriesLoaded = false;
    private static BlueprintListEntry cachedSelectedEntry;

    static {
        // Static initializers run in textual order, so this block must stay below the field
        // initializers; placed above them, the defaults would overwrite the loaded values.
        loadSettings();
    }

    private ClientToolState() {
    }

    public static ToolMode getMode() {
        return mode;
    }

    /**
     * Pending state is cleared only when leaving one of these four modes for a different mode, so
     * setting the current mode again keeps it; the settings file is rewritten either way.
     */
    public static void setMode(ToolMode newMode) {
        if (mode == ToolMode.WELD && newMode != ToolMode.WELD) {
            ClientStructureToolHandler.clearPendingWeld();
        }
        if (mode == ToolMode.SIMPLE_WELD && newMode != ToolMode.SIMPLE_WELD) {
            ClientStructureToolHandler.clearPendingSimpleWeld();
        }
        if (mode == ToolMode.ROTATE && newMode != ToolMode.ROTATE) {
            ClientStructureToolHandler.clearPendingRotation();
        }
        if (mode == ToolMode.TRANSLATE && newMode != ToolMode.TRANSLATE) {
            ClientStructureToolHandler.clearPendingTranslation();
        }
        mode = newMode;
        saveSettings();
    }

    public static ToolPanel getPanel() {
        return panel;
    }

    public static void setPanel(ToolPanel newPanel) {
        panel = newPanel;
        saveSettings();
    }

    public static String getSelectedFile() {
        return selectedFile;
    }

    /**
     * Resets the preview cache so the next getOrLoadPreview parses the new selection. The entry is
     * resolved only against the list already cached; before the list is loaded this finds nothing,
     * and getSelectedEntry loads the list and resolves it again.
     */
    public static void setSelectedFile(String name) {
        selectedFile = name == null ? "" : name;
        cachedPreview = null;
        cachedPreviewKey = "";
        previewError = "";
        cachedSelectedEntry = findSelectedEntryInCache(selectedFile);
        saveSettings();
    }

    /**
     * Loads the list on the first call only; later calls return the same snapshot until
     * refreshFileCache runs.
     */
    public static List<BlueprintListEntry> listFiles() {
        ensureFileEntriesLoaded();
        return cachedFileEntries;
    }

    /**
     * The cached entry is reused only while its key still equals selectedFile; otherwise the list
     * is searched again. The result is null when nothing is selected or when the selected key is
     * no longer listed.
     */
    public static BlueprintListEntry getSelectedEntry() {
        ensureFileEntriesLoaded();
        if (selectedFile.isBlank()) {
            cachedSelectedEntry = null;
            return null;
        }
        if (cachedSelectedEntry != null && cachedSelectedEntry.selectionKey().equals(selectedFile)) {
            return cachedSelectedEntry;
        }
        cachedSelectedEntry = findSelectedEntryInCache(selectedFile);
        return cachedSelectedEntry;
    }

    /**
     * Copying into a new unmodifiable list keeps callers from changing the cache. The selection is
     * resolved again against the new list, but the preview cache is left alone, so an entry with
     * the same key keeps its parsed preview.
     */
    public static void refreshFileCache() {
        List<BlueprintListEntry> refreshed = LocalBlueprintLibrary.listClientEntries();
        cachedFileEntries = Collections.unmodifiableList(new ArrayList<>(refreshed));
        fileEntriesLoaded = true;
        cachedSelectedEntry = findSelectedEntryInCache(selectedFile);
    }

    public static boolean isPreviewEnabled() {
        return previewEnabled;
    }

    public static void togglePreviewEnabled() {
        previewEnabled = !previewEnabled;
        saveSettings();
    }

    public static boolean isHudEnabled() {
        return hudEnabled;
    }

    public static void toggleHudEnabled() {
        hudEnabled = !hudEnabled;
        saveSettings();
    }

    public static boolean isMagneticMarkersEnabled() {
        return magneticMarkersEnabled;
    }

    public static void toggleMagneticMarkersEnabled() {
        magneticMarkersEnabled = !magneticMarkersEnabled;
        saveSettings();
    }

    public static boolean isAutoWeldEnabled() {
        return autoWeldEnabled;
    }

    public static void toggleAutoWeldEnabled() {
        autoWeldEnabled = !autoWeldEnabled;
        saveSettings();
    }

    public static boolean isBearingAxisVisualsEnabled() {
        return bearingAxisVisualsEnabled;
    }

    public static void toggleBearingAxisVisualsEnabled() {
        bearingAxisVisualsEnabled = !bearingAxisVisualsEnabled;
        saveSettings();
    }

    public static boolean isRangeDeleteEnabled() {
        return rangeDeleteEnabled;
    }

    public static void toggleRangeDeleteEnabled() {
        rangeDeleteEnabled = !rangeDeleteEnabled;
        saveSettings();
    }

    public static ConnectionMode getConnectionMode() {
        return connectionMode;
    }

    /**
     * Any non-negative delta, including zero, moves forward; only a negative delta moves back.
     */
    public static void cycleConnectionMode(int delta) {
        connectionMode = delta >= 0 ? connectionMode.next() : connectionMode.previous();
        saveSettings();
    }

    public static BearingAxisMode getBearingAxisMode() {
        return bearingAxisMode;
    }

    public static void cycleBearingAxisMode(int delta) {
        bearingAxisMode = delta >= 0 ? bearingAxisMode.next() : bearingAxisMode.previous();
        saveSettings();
    }

    public static WeldSelectionMode getWeldSelectionMode() {
        return weldSelectionMode;
    }

    public static void cycleWeldSelectionMode(int delta) {
        weldSelectionMode = delta >= 0 ? weldSelectionMode.next() : weldSelectionMode.previous();
        saveSettings();
    }

    public static PlacementSnapMode getSnapMode() {
        return snapMode;
    }

    public static void cycleSnapMode(int delta) {
        if (delta >= 0) {
            snapMode = snapMode.next();
        } else {
            snapMode = snapMode.previous();
        }
        saveSettings();
    }

    public static int getRotationStep() {
        return rotationStep;
    }

    public static double getTranslateStep() {
        return translateStep;
    }

    /**
     * A current value that is not in the list counts as index 0. floorMod wraps in both
     * directions: with 15 and a negative delta, floorMod(-1, 4) = 3 gives 90; with 90 and a
     * positive delta, floorMod(4, 4) = 0 gives 15.
     */
    public static void cycleRotationStep(int delta) {
        int[] steps = {15, 30, 45, 90};
        int index = 0;
        for (int i = 0; i < steps.length; i++) {
            if (steps[i] == rotationStep) {
                index = i;
                break;
            }
        }
        index = Math.floorMod(index + (delta >= 0 ? 1 : -1), steps.length);
        rotationStep = steps[index];
        saveSettings();
    }

    public static void cycleTranslateStep(int delta) {
        double[] steps = {0.1D, 0.25D, 0.5D, 1.0D, 2.0D, 4.0D};
        int index = 0;
        for (int i = 0; i < steps.length; i++) {
            // Doubles are matched within a small tolerance instead of with ==, so a value such as
            // 0.25 read back from the file still finds its index.
            if (Math.abs(steps[i] - translateStep) < 0.000001D) {
                index = i;
                break;
            }
        }
        index = Math.floorMod(index + (delta >= 0 ? 1 : -1), steps.length);
        translateStep = steps[index];
        saveSettings();
    }

    public static int getRotationDegrees() {
        return rotationDegrees;
    }

    public static void rotatePlacement(int direction) {
        // Only the sign of direction counts, so a larger magnitude does not rotate further and
        // zero leaves the angle as it is. For example, 0 with a 15 step and a negative direction
        // gives -15, which normalizes to 345.
        rotationDegrees = normalizeRotation(rotationDegrees + rotationStep * Integer.signum(direction));
        saveSettings();
    }

    public static double getWeldAdjustStep() {
        return weldAdjustStep;
    }

    public static void cycleWeldAdjustStep(int delta) {
        double[] steps = {0.05D, 0.1D, 0.25D, 0.5D, 1.0D};
        int index = 0;
        for (int i = 0; i < steps.length; i++) {
            if (Math.abs(steps[i] - weldAdjustStep) < 0.000001D) {
                index = i;
                break;
            }
        }
        index = Math.floorMod(index + (delta >= 0 ? 1 : -1), steps.length);
        weldAdjustStep = steps[index];
        saveSettings();
    }

    public static int getScalePercent() {
        return scalePercent;
    }

    public static void setScalePercent(int value) {
        scalePercent = Mth.clamp(value, 25, 400);
        saveSettings();
    }

    public static void adjustScalePercent(int delta) {
        // Unlike the cycle methods, a zero delta counts as a decrease here; for example, 100 with
        // delta 0 becomes 75, and 25 stays at 25 because of the clamp.
        int step = delta > 0 ? 25 : -25;
        scalePercent = Mth.clamp(scalePercent + step, 25, 400);
        saveSettings();
    }

    public static int getOffsetX() {
        return offsetX;
    }

    public static int getOffsetY() {
        return offsetY;
    }

    public static int getOffsetZ() {
        return offsetZ;
    }

    public static void adjustOffsetX(int delta) {
        // The offsets have no clamp, either here or on load, so they can grow without bound in
        // both directions.
        offsetX += delta;
        saveSettings();
    }

    public static void adjustOffsetY(int delta) {
        offsetY += delta;
        saveSettings();
    }

    public static void adjustOffsetZ(int delta) {
        offsetZ += delta;
        saveSettings();
    }

    public static int getDeleteRange() {
        return deleteRange;
    }

    public static void adjustDeleteRange(int delta) {
        // A zero delta decreases the range by one, which matches adjustScalePercent.
        int step = delta > 0 ? 1 : -1;
        deleteRange = Mth.clamp(deleteRange + step, 0, 128);
        saveSettings();
    }

    public static void setDeleteRange(int value) {
        deleteRange = Mth.clamp(value, 0, 128);
        saveSettings();
    }

    public static int getNearbyQueryRange() {
        return nearbyQueryRange;
    }

    public static void setNearbyQueryRange(int value) {
        nearbyQueryRange = Mth.clamp(value, 1, 512);
        saveSettings();
    }

    public static double getConnectedSublevelProximity() {
        return connectedSublevelProximity;
    }

    public static void adjustConnectedSublevelProximity(int delta) {
        // Moves in half-block steps within 0.0 to 16.0; for example, 0.5 with a negative delta
        // becomes 0.0, and a further decrease stays at 0.0.
        double step = delta > 0 ? 0.5D : -0.5D;
        connectedSublevelProximity = clampConnectedSublevelProximity(connectedSublevelProximity + step);
        saveSettings();
    }

    /**
     * Resets only rotation, scale and offsets; the step sizes, modes and ranges keep their values.
     */
    public static void resetPlacementTransform() {
        rotationDegrees = 0;
        scalePercent = 100;
        offsetX = 0;
        offsetY = 0;
        offsetZ = 0;
        saveSettings();
    }

    /**
     * Clears the whole preview cache when no entry is selected. It parses only when the selected
     * entry's key differs from the cached key, so repeated calls for the same selection return the
     * stored result without reading the file.
     */
    public static PreviewBlueprintData getOrLoadPreview() {
        BlueprintListEntry entry = getSelectedEntry();
        if (entry == null) {
            cachedPreview = null;
            cachedPreviewKey = "";
            previewError = "";
            return null;
        }

        // A matching key returns the cached result even when it is null from a failed parse.
        if (entry.selectionKey().equals(cachedPreviewKey)) {
            return cachedPreview;
        }

        try {
            // Reads the blueprint bytes for the entry and parses them against the current client
            // level, which is null while no world is loaded.
            cachedPreview = PreviewBlueprintData.parse(
                    LocalBlueprintLibrary.readClientBlueprintBytes(entry),
                    Minecraft.getInstance().level
            );
            cachedPreviewKey = entry.selectionKey();
            previewError = "";
        } catch (Exception exception) {
            cachedPreview = null;
            // The key is recorded even on failure, so a broken blueprint is not read again on
            // every call until the selection changes.
            cachedPreviewKey = entry.selectionKey();
            // Some exceptions carry no message; a fixed text is used then, so previewError is not
            // null.
            previewError = exception.getMessage() == null ? "preview failed" : exception.getMessage();
        }

        return cachedPreview;
    }

    public static String getPreviewError() {
        return previewError;
    }

    /**
     * In Java, % keeps the sign of the dividend, so a negative result is shifted up: -15 % 360 =
     * -15 becomes 345, and 720 becomes 0.
     */
    private static int normalizeRotation(int degrees) {
        int normalized = degrees % 360;
        return normalized < 0 ? normalized + 360 : normalized;
    }

    private static void ensureFileEntriesLoaded() {
        if (!fileEntriesLoaded) {
            refreshFileCache();
        }
    }

    /**
     * Linear search by exact key match; it returns null for a blank key or when no entry matches.
     */
    private static BlueprintListEntry findSelectedEntryInCache(String selectionKey) {
        if (selectionKey == null || selectionKey.isBlank()) {
            return null;
        }

        for (BlueprintListEntry entry : cachedFileEntries) {
            if (entry.selectionKey().equals(selectionKey)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * A missing or unreadable file leaves the properties empty, and every field then falls back to
     * its default. Each value is also checked on its own, so one malformed entry does not affect
     * the others.
     */
    private static void loadSettings() {
        Properties properties = new Properties();
        if (Files.exists(SETTINGS_PATH)) {
            try (InputStream input = Files.newInputStream(SETTINGS_PATH)) {
                properties.load(input);
            } catch (IOException ignored) {
            }
        }

        mode = ToolMode.fromName(properties.getProperty("mode"));
        panel = parsePanel(properties.getProperty("panel"), ToolPanel.BLUEPRINTS);
        // The stored key is not checked against the library here; a file that no longer exists
        // simply resolves to no selected entry later.
        selectedFile = properties.getProperty("selectedFile", "");
        previewEnabled = Boolean.parseBoolean(properties.getProperty("previewEnabled", "true"));
        hudEnabled = Boolean.parseBoolean(properties.getProperty("hudEnabled", "true"));
        magneticMarkersEnabled = Boolean.parseBoolean(properties.getProperty("magneticMarkersEnabled", "true"));
        bearingAxisVisualsEnabled = Boolean.parseBoolean(properties.getProperty("bearingAxisVisualsEnabled", "true"));
        autoWeldEnabled = Boolean.parseBoolean(properties.getProperty("autoWeldEnabled", "false"));
        rangeDeleteEnabled = Boolean.parseBoolean(properties.getProperty("rangeDeleteEnabled", "false"));
        connectionMode = ConnectionMode.fromName(properties.getProperty("connectionMode"));
        bearingAxisMode = BearingAxisMode.fromName(properties.getProperty("bearingAxisMode", BearingAxisMode.AUTO.name()));
        weldSelectionMode = WeldSelectionMode.fromName(properties.getProperty("weldSelectionMode", WeldSelectionMode.FACE_POINTS.name()));
        snapMode = PlacementSnapMode.fromName(properties.getProperty("snapMode", PlacementSnapMode.LEGACY.name()));
        // Step sizes must match an entry of their fixed list or reset to the default, while the
        // ranges and the scale are clamped to their bounds.
        rotationStep = rotationStepOrDefault(parseInt(properties.getProperty("rotationStep"), 15));
        translateStep = translateStepOrDefault(parseDouble(properties.getProperty("translateStep"), 0.25D));
        rotationDegrees = normalizeRotation(parseInt(properties.getProperty("rotationDegrees"), 0));
        weldAdjustStep = weldAdjustStepOrDefault(parseDouble(properties.getProperty("weldAdjustStep"), 0.25D));
        scalePercent = Mth.clamp(parseInt(properties.getProperty("scalePercent"), 100), 25, 400);
        // Offsets are restored as stored, with no range check.
        offsetX = parseInt(properties.getProperty("offsetX"), 0);
        offsetY = parseInt(properties.getProperty("offsetY"), 0);
        offsetZ = parseInt(properties.getProperty("offsetZ"), 0);
        deleteRange = Mth.clamp(parseInt(properties.getProperty("deleteRange"), 8), 0, 128);
        nearbyQueryRange = Mth.clamp(parseInt(properties.getProperty("nearbyQueryRange"), 64), 1, 512);
        connectedSublevelProximity = clampConnectedSublevelProximity(parseDouble(properties.getProperty("connectedSublevelProximity"), 0.5D));
    }

    /**
     * Rebuilds and rewrites every key on each call, so the file always mirrors the full in-memory
     * state. A write that fails is ignored, and the change then lasts only until the game
     * restarts.
     */
    private static void saveSettings() {
        Properties properties = new Properties();
        properties.setProperty("mode", mode.name());
        properties.setProperty("panel", panel.name());
        properties.setProperty("selectedFile", selectedFile);
        properties.setProperty("previewEnabled", Boolean.toString(previewEnabled));
        properties.setProperty("hudEnabled", Boolean.toString(hudEnabled));
        properties.setProperty("magneticMarkersEnabled", Boolean.toString(magneticMarkersEnabled));
        properties.setProperty("bearingAxisVisualsEnabled", Boolean.toString(bearingAxisVisualsEnabled));
        properties.setProperty("autoWeldEnabled", Boolean.toString(autoWeldEnabled));
        properties.setProperty("rangeDeleteEnabled", Boolean.toString(rangeDeleteEnabled));
        properties.setProperty("connectionMode", connectionMode.name());
        properties.setProperty("bearingAxisMode", bearingAxisMode.name());
        properties.setProperty("weldSelectionMode", weldSelectionMode.name());
        properties.setProperty("snapMode", snapMode.name());
        properties.setProperty("rotationStep", Integer.toString(rotationStep));
        properties.setProperty("translateStep", Double.toString(translateStep));
        properties.setProperty("rotationDegrees", Integer.toString(rotationDegrees));
        properties.setProperty("weldAdjustStep", Double.toString(weldAdjustStep));
        properties.setProperty("scalePercent", Integer.toString(scalePercent));
        properties.setProperty("offsetX", Integer.toString(offsetX));
        properties.setProperty("offsetY", Integer.toString(offsetY));
        properties.setProperty("offsetZ", Integer.toString(offsetZ));
        properties.setProperty("deleteRange", Integer.toString(deleteRange));
        properties.setProperty("nearbyQueryRange", Integer.toString(nearbyQueryRange));
        properties.setProperty("connectedSublevelProximity", Double.toString(connectedSublevelProximity));

        try {
            Files.createDirectories(SETTINGS_PATH.getParent());
            try (OutputStream output = Files.newOutputStream(SETTINGS_PATH)) {
                properties.store(output, "Create Aeronautics Toolgun Client Settings");
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Trims the text before parsing; null, blank or non-numeric text gives the fallback.
     */
    private static int parseInt(String raw, int fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    private static double parseDouble(String raw, double fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            return Double.parseDouble(raw.trim());
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    /**
     * Matching is case-insensitive because the text is upper-cased with the root locale before
     * valueOf; an unknown name gives the fallback.
     */
    private static ToolPanel parsePanel(String raw, ToolPanel fallback) {
        if (raw == null || raw.isBlank()) {
            return fallback;
        }
        try {
            return ToolPanel.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            return fallback;
        }
    }

    /**
     * Any value outside the list resets to 15 rather than to the nearest step.
     */
    private static int rotationStepOrDefault(int raw) {
        int[] steps = {15, 30, 45, 90};
        for (int step : steps) {
            if (step == raw) {
                return step;
            }
        }
        return 15;
    }

    /**
     * Shared by loading and adjusting so both keep the proximity within 0.0 to 16.0.
     */
    private static double clampConnectedSublevelProximity(double raw) {
        return Mth.clamp(raw, 0.0D, 16.0D);
    }

    /**
     * Returns the list's own value when raw is within the tolerance, so 0.2500000001 becomes 0.25;
     * a value outside the list, such as 0.3, resets to 0.25.
     */
    private static double weldAdjustStepOrDefault(double raw) {
        double[] steps = {0.05D, 0.1D, 0.25D, 0.5D, 1.0D};
        for (double step : steps) {
            if (Math.abs(step - raw) < 0.000001D) {
                return step;
            }
        }
        return 0.25D;
    }

    /**
     * Same tolerance matching as the weld step but with its own list; for example, 3.0 is not
     * listed and resets to 0.25.
     */
    private static double translateStepOrDefault(double raw) {
        double[] steps = {0.1D, 0.25D, 0.5D, 1.0D, 2.0D, 4.0D};
        for (double step : steps) {
            if (Math.abs(step - raw) < 0.000001D) {
                return step;
            }
        }
        return 0.25D;
    }
}
