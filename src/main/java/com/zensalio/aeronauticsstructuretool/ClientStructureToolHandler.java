package com.zensalio.aeronauticsstructuretool;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3d;

/**
 * Client-side state of the structure tool: the constraint visuals the server sent for the
 * player's level, and the pending first click of each two-step mode (weld, simple weld, rotate,
 * translate). Each mode keeps its own pending selection, so one mode never sees another's click.
 */
public final class ClientStructureToolHandler {
    /**
     * Particles of the printer-completion effect, spread evenly on a ring around the block centre.
     */
    private static final int COMPLETION_PARTICLE_COUNT = 8;
    /**
     * Radius in blocks from the centre; 0.7 puts the particles just outside the block's faces,
     * which lie 0.5 from it.
     */
    private static final double COMPLETION_RING_RADIUS = 0.7D;
    /**
     * Upward speed handed to each particle; the horizontal speeds are zero.
     */
    private static final double COMPLETION_PARTICLE_RISE = 0.05D;

    /**
     * Starts as an empty list, never null, so readers can iterate before the first sync.
     */
    private static List<ToolgunConstraintTracker.ConstraintVisualSnapshot> constraintVisuals = List.of();
    private static PendingSelection pendingWeld;
    private static PendingSelection pendingSimpleWeld;
    private static PendingSelection pendingRotation;
    private static PendingSelection pendingTranslation;

    private ClientStructureToolHandler() {
    }

    /**
     * Replaces the whole list; each sync carries every constraint of the level.
     */
    public static void setConstraintVisuals(List<ToolgunConstraintTracker.ConstraintVisualSnapshot> snapshots) {
        // List.copyOf keeps later changes to the caller's list out, returns an unmodifiable list
        // and throws NullPointerException on a null list or element.
        constraintVisuals = List.copyOf(snapshots);
    }

    public static List<ToolgunConstraintTracker.ConstraintVisualSnapshot> getConstraintVisuals() {
        return constraintVisuals;
    }

    /**
     * Null when no first click is waiting.
     */
    @Nullable
    public static PendingSelection getPendingWeld() {
        return pendingWeld;
    }

    /**
     * A null selection is the same as clearPendingWeld.
     */
    public static void setPendingWeld(@Nullable PendingSelection selection) {
        pendingWeld = selection;
    }

    public static void clearPendingWeld() {
        pendingWeld = null;
    }

    @Nullable
    public static PendingSelection getPendingSimpleWeld() {
        return pendingSimpleWeld;
    }

    /**
     * A null selection is the same as clearPendingSimpleWeld.
     */
    public static void setPendingSimpleWeld(@Nullable PendingSelection selection) {
        pendingSimpleWeld = selection;
    }

    public static void clearPendingSimpleWeld() {
        pendingSimpleWeld = null;
    }

    @Nullable
    public static PendingSelection getPendingRotation() {
        return pendingRotation;
    }

    /**
     * A null selection is the same as clearPendingRotation.
     */
    public static void setPendingRotation(@Nullable PendingSelection selection) {
        pendingRotation = selection;
    }

    public static void clearPendingRotation() {
        pendingRotation = null;
    }

    @Nullable
    public static PendingSelection getPendingTranslation() {
        return pendingTranslation;
    }

    /**
     * A null selection is the same as clearPendingTranslation.
     */
    public static void setPendingTranslation(@Nullable PendingSelection selection) {
        pendingTranslation = selection;
    }

    public static void clearPendingTranslation() {
        pendingTranslation = null;
    }

    /**
     * Shows that a portable structure printer finished: particles on a ring around the block
     * centre, drifting upward, and the player level-up sound once at the centre. Does nothing when
     * no client level is loaded.
     */
    public static void playPrinterCompletionEffect(BlockPos printerPos) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }

        // Adding 0.5 moves from the block's minimum corner to its centre.
        double centerX = printerPos.getX() + 0.5D;
        double centerY = printerPos.getY() + 0.5D;
        double centerZ = printerPos.getZ() + 0.5D;
        for (int i = 0; i < COMPLETION_PARTICLE_COUNT; i++) {
            // With 8 particles they sit 45 degrees apart, the first on the +X side.
            double angle = 2.0D * Math.PI * i / COMPLETION_PARTICLE_COUNT;
            level.addParticle(
                    ParticleTypes.HAPPY_VILLAGER,
                    centerX + Math.cos(angle) * COMPLETION_RING_RADIUS,
                    centerY,
                    centerZ + Math.sin(angle) * COMPLETION_RING_RADIUS,
                    0.0D,
                    COMPLETION_PARTICLE_RISE,
                    0.0D
            );
        }
        // Volume 0.75 and pitch 1.0; false plays the sound without a distance delay.
        level.playLocalSound(centerX, centerY, centerZ, SoundEvents.PLAYER_LEVELUP, SoundSource.BLOCKS, 0.75F, 1.0F, false);
    }

    /**
     * The first click of a two-step mode: the clicked sub-level and the clicked point in that
     * sub-level's local frame.
     */
    public record PendingSelection(UUID subLevelId, Vector3d localPoint) {
    }
}
