// Stand-in for Sable's MassData: mass, centre of mass and inertia of a sub-level, derived from its blocks.
package dev.ryanhcode.sable.api.physics.mass;

import java.util.Collection;

import net.minecraft.core.BlockPos;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class MassData {
    public static final double BLOCK_MASS = 1.0;
    /** Mass of a sub-level without blocks. */
    public static final double MIN_MASS = 1.0;

    private final double mass;
    private final Vector3d centerOfMass;
    private final double inertia;

    public MassData(double mass, Vector3dc centerOfMass, double inertia) {
        this.mass = mass;
        this.centerOfMass = new Vector3d(centerOfMass);
        this.inertia = inertia;
    }

    /**
     * Mass = BLOCK_MASS per block (at least MIN_MASS); centre of mass = mean of the block centres in
     * plot coordinates (emptyCenter when there are none); inertia = one isotropic value, a third of the
     * trace of the inertia tensor of the scaled unit cubes about the centre of mass.
     */
    public static MassData fromBlocks(Collection<BlockPos> blocks, Vector3dc scale, Vector3dc emptyCenter) {
        double cubeTerm = (scale.x() * scale.x() + scale.y() * scale.y() + scale.z() * scale.z()) / 18.0;
        if (blocks.isEmpty()) {
            return new MassData(MIN_MASS, emptyCenter, MIN_MASS * cubeTerm);
        }
        Vector3d center = new Vector3d();
        for (BlockPos pos : blocks) {
            center.add(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        }
        center.div(blocks.size());
        double inertia = 0.0;
        Vector3d offset = new Vector3d();
        for (BlockPos pos : blocks) {
            offset.set(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5).sub(center).mul(scale);
            inertia += BLOCK_MASS * (2.0 / 3.0 * offset.lengthSquared() + cubeTerm);
        }
        double mass = Math.max(MIN_MASS, BLOCK_MASS * blocks.size());
        return new MassData(mass, center, Math.max(inertia, mass * cubeTerm));
    }

    public double getMass() {
        return mass;
    }

    /** Centre of mass in plot coordinates. */
    public Vector3dc getCenterOfMass() {
        return centerOfMass;
    }

    /** Rotational inertia, the same about every axis. */
    public double getInertia() {
        return inertia;
    }

    @Override
    public String toString() {
        return "MassData{mass=" + mass + ", centerOfMass=" + centerOfMass + ", inertia=" + inertia + "}";
    }
}
