// Stand-in for Sable's RigidBodyHandle: applies body-frame impulses to a sub-level through its level's pipeline.
package dev.ryanhcode.sable.api.physics.handle;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public final class RigidBodyHandle {
    private final ServerSubLevel body;

    private RigidBodyHandle(ServerSubLevel body) {
        this.body = body;
    }

    public static RigidBodyHandle of(ServerSubLevel body) {
        return new RigidBodyHandle(body);
    }

    /** Impulse (local direction) at a point in plot coordinates: changes linear and angular velocity. */
    public void applyImpulseAtPoint(Vector3dc localPoint, Vector3dc localImpulse) {
        Pose3d pose = body.logicalPose();
        pipeline().applyImpulse(body, pose.transformPosition(localPoint, new Vector3d()), pose.transformNormal(localImpulse, new Vector3d()));
    }

    /** Impulse (local direction) through the centre of mass: changes linear velocity only. */
    public void applyLinearImpulse(Vector3dc localImpulse) {
        pipeline().applyImpulse(body, null, body.logicalPose().transformNormal(localImpulse, new Vector3d()));
    }

    /** Angular impulse about a local axis: changes angular velocity only. */
    public void applyTorqueImpulse(Vector3dc localTorque) {
        pipeline().applyAngularImpulse(body, body.logicalPose().transformNormal(localTorque, new Vector3d()));
    }

    private PhysicsPipeline pipeline() {
        return SubLevelContainer.getContainer(body.getLevel()).physicsSystem().getPipeline();
    }
}
