// Stand-in for Minecraft's Direction: the six block faces, with unit steps, axis and
// lower-case names. from3DDataValue uses the index order DOWN, UP, NORTH, SOUTH, WEST, EAST.
package net.minecraft.core;

import java.util.Locale;

public enum Direction {
    DOWN(0, -1, 0, Axis.Y),
    UP(0, 1, 0, Axis.Y),
    NORTH(0, 0, -1, Axis.Z),
    SOUTH(0, 0, 1, Axis.Z),
    WEST(-1, 0, 0, Axis.X),
    EAST(1, 0, 0, Axis.X);

    private static final Direction[] BY_3D_DATA = values();

    private final int stepX;
    private final int stepY;
    private final int stepZ;
    private final Axis axis;
    private final String name;

    Direction(int stepX, int stepY, int stepZ, Axis axis) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
        this.axis = axis;
        this.name = name().toLowerCase(Locale.ROOT);
    }

    /** Index wraps around, so any int maps to a direction. */
    public static Direction from3DDataValue(int index) {
        // Negative indices differ from Minecraft, which uses abs(index % 6): -1 gives EAST here
        // and UP there.
        return BY_3D_DATA[Math.floorMod(index, BY_3D_DATA.length)];
    }

    /** Null when no direction has that name. */
    public static Direction byName(String name) {
        if (name == null) {
            return null;
        }
        for (Direction direction : BY_3D_DATA) {
            if (direction.name.equals(name)) {
                return direction;
            }
        }
        return null;
    }

    public int getStepX() {
        return stepX;
    }

    public int getStepY() {
        return stepY;
    }

    public int getStepZ() {
        return stepZ;
    }

    public String getName() {
        return name;
    }

    public String getSerializedName() {
        return name;
    }

    public Axis getAxis() {
        return axis;
    }

    @Override
    public String toString() {
        return name;
    }

    public enum Axis {
        X, Y, Z;
    }
}
