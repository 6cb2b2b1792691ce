// Stand-in for Sable's ServerSubLevel: a sub-level whose blocks live in its plot and whose pose places them in the world.
package dev.ryanhcode.sable.sublevel;

import java.util.UUID;

import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.companion.math.BoundingBox3ic;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.ServerLevelPlot;
import net.minecraft.server.level.ServerLevel;
import org.joml.Vector3d;

public class ServerSubLevel extends SubLevel {
    private final ServerLevel level;
    private final ServerLevelPlot plot;
    private final Pose3d logicalPose;
    private final Pose3d lastPose;
    private String name;
    private boolean removed;

    public ServerSubLevel(ServerLevel level, UUID uniqueId, int plotIndex, Pose3dc pose) {
        super(uniqueId);
        this.level = level;
        this.plot = new ServerLevelPlot(level, plotIndex);
        this.logicalPose = new Pose3d(pose);
        this.lastPose = new Pose3d(pose);
    }

    @Override
    public ServerLevel getLevel() {
        return level;
    }

    public ServerLevelPlot getPlot() {
        return plot;
    }

    /** The display name, or null when none was set. */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Pose3d logicalPose() {
        return logicalPose;
    }

    public void updateLastPose() {
        lastPose.set(logicalPose);
    }

    /** Mass, centre of mass and inertia of the blocks now in the plot. */
    public MassData getMassTracker() {
        return MassData.fromBlocks(plot.getBlocks().keySet(), logicalPose.scale(), logicalPose.rotationPoint());
    }

    /**
     * World-space box around the plot's blocks as the pose places them (all eight corners transformed);
     * an empty sub-level gives a zero-size box at its pose position.
     */
    public BoundingBox3dc boundingBox() {
        BoundingBox3ic blocks = plot.getBlockBounds();
        if (blocks == null) {
            Vector3d p = logicalPose.position();
            return new BoundingBox3d(p.x, p.y, p.z, p.x, p.y, p.z);
        }
        BoundingBox3d local = new BoundingBox3d(blocks);
        BoundingBox3d world = null;
        Vector3d corner = new Vector3d();
        for (int i = 0; i < 8; i++) {
            corner.set((i & 1) == 0 ? local.minX() : local.maxX(), (i & 2) == 0 ? local.minY() : local.maxY(), (i & 4) == 0 ? local.minZ() : local.maxZ());
            logicalPose.transformPosition(corner);
            world = world == null ? new BoundingBox3d(corner.x, corner.y, corner.z, corner.x, corner.y, corner.z) : world.expandTo(corner.x, corner.y, corner.z);
        }
        return world;
    }

    /** True once the container has removed this sub-level. */
    public boolean isRemoved() {
        return removed;
    }

    /** Called by the container when it removes this sub-level. */
    public void markRemoved() {
        this.removed = true;
    }

    @Override
    public String toString() {
        return "ServerSubLevel{" + getUniqueId() + (name == null ? "" : " '" + name + "'") + ", plot " + plot.getIndex() + "}";
    }
}
