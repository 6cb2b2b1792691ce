// Stand-in for Sable's DimensionPhysicsData: the gravity of each level, (0, -9.81, 0) unless set.
package dev.ryanhcode.sable.physics.config.dimension_physics;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.level.Level;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class DimensionPhysicsData {
    public static final Vector3dc DEFAULT_GRAVITY = new Vector3d(0.0, -9.81, 0.0);

    private static final Map<Level, Vector3d> GRAVITY = new WeakHashMap<>();

    private DimensionPhysicsData() {
    }

    /** Gravity acceleration (blocks per second squared) at a position of the level; the same everywhere in it. */
    public static Vector3d getGravity(Level level, Vector3dc position, Vector3d dest) {
        synchronized (GRAVITY) {
            Vector3dc gravity = GRAVITY.get(level);
            return dest.set(gravity != null ? gravity : DEFAULT_GRAVITY);
        }
    }

    /** Sets the level's gravity; null restores the default. */
    public static void setGravity(Level level, Vector3dc gravity) {
        synchronized (GRAVITY) {
            if (gravity == null) {
                GRAVITY.remove(level);
            } else {
                GRAVITY.put(level, new Vector3d(gravity));
            }
        }
    }
}
