// Stand-in for Sable's DimensionPhysicsData: the gravity of a level, (0, -9.81, 0) in every dimension here.
package dev.ryanhcode.sable.physics.config.dimension_physics;

import net.minecraft.world.level.Level;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class DimensionPhysicsData {
    private static final Vector3dc GRAVITY = new Vector3d(0.0, -9.81, 0.0);

    private DimensionPhysicsData() {
    }

    /** Gravity acceleration (blocks per second squared) at a position of the level; the same everywhere in it. */
    public static Vector3d getGravity(Level level, Vector3dc position, Vector3d dest) {
        return dest.set(GRAVITY);
    }
}
