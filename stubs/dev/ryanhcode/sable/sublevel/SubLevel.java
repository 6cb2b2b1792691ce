// Stand-in for Sable's SubLevel: a movable piece of a level, known by its unique id.
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;

import dev.ryanhcode.sable.companion.math.Pose3d;
import net.minecraft.world.level.Level;

public abstract class SubLevel {
    private final UUID uniqueId;

    protected SubLevel(UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public abstract Level getLevel();

    /** The current pose: plot coordinates to world coordinates. */
    public abstract Pose3d logicalPose();

    /** Same class and same id. */
    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && ((SubLevel) other).uniqueId.equals(uniqueId);
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }
}
