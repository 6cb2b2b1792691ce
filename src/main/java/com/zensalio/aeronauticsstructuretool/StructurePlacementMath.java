package com.zensalio.aeronauticsstructuretool;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Where and how a blueprint's root sub-level is placed against the clicked block face.
 */
public final class StructurePlacementMath {
    private StructurePlacementMath() {
    }

    /**
     * The player's extra turn: rotationDegrees about the clicked face's outward normal, counter-
     * clockwise when looking at the face from outside (right-hand rule). The caller multiplies it
     * onto the saved root orientation, so the turn happens in the root's frame.
     */
    public static Quaterniond computeExtraRotation(Direction face, int rotationDegrees) {
        // The face normal is already unit length, so it serves as the axis as is. Example: face UP
        // with 90 degrees is a quarter turn about +y, which turns +x toward -z.
        return new Quaterniond().fromAxisAngleDeg(face.getStepX(), face.getStepY(), face.getStepZ(), rotationDegrees);
    }

    /**
     * The world point the root's anchor is moved onto. For LEGACY this is the centre of the block
     * next to clickedPos on the clicked face's side, moved by whole blocks by the offsets; the hit
     * point inside the face is not used. Example: clicking the top of (0, 64, 0) with no offsets
     * gives (0.5, 65.5, 0.5).
     */
    public static Vector3d computePlacementTarget(BlockPos clickedPos,
                                                  Direction face,
                                                  double hitX,
                                                  double hitY,
                                                  double hitZ,
                                                  PlacementSnapMode snapMode,
                                                  int offsetX,
                                                  int offsetY,
                                                  int offsetZ) {
        // The switch expression has no default, so adding a snap mode stops compiling until it
        // gets its own case here.
        return switch (snapMode) {
            case LEGACY -> {
                // Stepping one block out along the face puts the anchor in the block in front of
                // the face, not inside the clicked block.
                BlockPos placed = clickedPos.relative(face);
                yield new Vector3d(
                        placed.getX() + 0.5D + offsetX,
                        placed.getY() + 0.5D + offsetY,
                        placed.getZ() + 0.5D + offsetZ
                );
            }
        };
    }
}
