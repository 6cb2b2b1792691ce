// Stand-in for Sable's PhysicsPipeline: body velocities, sleep state, constraints, and the physics step.
package dev.ryanhcode.sable.api.physics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraint;
import dev.ryanhcode.sable.api.physics.mass.MassData;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.physics.config.dimension_physics.DimensionPhysicsData;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.server.level.ServerLevel;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Bodies start asleep. wakeUp or an impulse wakes a body; an awake body falls asleep again (velocities
 * cleared) after SLEEP_DELAY_STEPS steps without either. Only awake bodies get gravity and move by their
 * velocities. Velocities are those of the centre of mass, in world frame.
 */
public class PhysicsPipeline {
    public static final int SLEEP_DELAY_STEPS = 100;

    private final ServerSubLevelContainer container;
    private final Map<UUID, Body> bodies = new HashMap<>();
    private final List<PhysicsConstraint> constraints = new ArrayList<>();

    private static final class Body {
        final Vector3d linearVelocity = new Vector3d();
        final Vector3d angularVelocity = new Vector3d();
        boolean awake;
        int idleSteps;

        void wake() {
            awake = true;
            idleSteps = 0;
        }

        void stop() {
            linearVelocity.zero();
            angularVelocity.zero();
        }
    }

    public PhysicsPipeline(ServerSubLevelContainer container) {
        this.container = container;
    }

    public ServerLevel getLevel() {
        return container.getLevel();
    }

    /** The state of a sub-level of this pipeline's container, or null for any other. */
    private Body body(ServerSubLevel subLevel) {
        if (subLevel == null || subLevel.isRemoved() || container.getSubLevel(subLevel.getUniqueId()) != subLevel) {
            return null;
        }
        return bodies.computeIfAbsent(subLevel.getUniqueId(), id -> new Body());
    }

    public Vector3d getLinearVelocity(ServerSubLevel subLevel, Vector3d dest) {
        Body body = body(subLevel);
        return body == null ? dest.zero() : dest.set(body.linearVelocity);
    }

    public Vector3d getAngularVelocity(ServerSubLevel subLevel, Vector3d dest) {
        Body body = body(subLevel);
        return body == null ? dest.zero() : dest.set(body.angularVelocity);
    }

    public void wakeUp(ServerSubLevel subLevel) {
        Body body = body(subLevel);
        if (body != null) {
            body.wake();
        }
    }

    /** Sets the pose's position and orientation and clears the velocities; the sleep state is kept. */
    public void teleport(ServerSubLevel subLevel, Vector3dc position, Quaterniondc orientation) {
        Pose3d pose = subLevel.logicalPose();
        pose.position().set(position);
        pose.orientation().set(orientation);
        Body body = body(subLevel);
        if (body != null) {
            body.stop();
        }
    }

    /**
     * World-frame impulse: velocity changes by impulse / mass and, when a world point is given, angular
     * velocity by ((point - centre of mass) x impulse) / inertia. Wakes the body.
     */
    public void applyImpulse(ServerSubLevel subLevel, Vector3dc worldPoint, Vector3dc worldImpulse) {
        Body body = body(subLevel);
        if (body == null) {
            return;
        }
        MassData mass = subLevel.getMassTracker();
        body.linearVelocity.fma(1.0 / mass.getMass(), worldImpulse);
        if (worldPoint != null) {
            Vector3d arm = new Vector3d(worldPoint).sub(subLevel.logicalPose().transformPosition(mass.getCenterOfMass(), new Vector3d()));
            body.angularVelocity.add(arm.cross(worldImpulse).div(mass.getInertia()));
        }
        body.wake();
    }

    /** World-frame angular impulse: angular velocity changes by impulse / inertia. Wakes the body. */
    public void applyAngularImpulse(ServerSubLevel subLevel, Vector3dc worldAngularImpulse) {
        Body body = body(subLevel);
        if (body == null) {
            return;
        }
        body.angularVelocity.fma(1.0 / subLevel.getMassTracker().getInertia(), worldAngularImpulse);
        body.wake();
    }

    /**
     * Welds second to first: each step the second body takes the orientation first * relativeOrientation and
     * the position that puts its anchor on the first body's anchor. Anchors are in each body's plot coordinates; a null relativeOrientation holds the
     * current one, conj(first) * second. Nothing moves until the next step.
     */
    public PhysicsConstraint addFixedConstraint(ServerSubLevel first, ServerSubLevel second, Vector3dc firstLocalAnchor,
                                                Vector3dc secondLocalAnchor, Quaterniondc relativeOrientation) {
        checkPair(first, second);
        Quaterniondc relative = relativeOrientation != null ? relativeOrientation
                : new Quaterniond(first.logicalPose().orientation()).conjugate().mul(second.logicalPose().orientation());
        return add(PhysicsConstraint.fixed(first, second, firstLocalAnchor, secondLocalAnchor, relative));
    }

    /**
     * Bearing between first and second: each step the second body is turned by the smallest rotation that
     * lines its axis up with the first body's axis (so rotation about the axis stays free) and moved so the
     * anchors meet. Anchors and axes are in each body's own frame. A null or zero axis is derived from the
     * other one through the current poses; with neither given both use world +Y.
     */
    public PhysicsConstraint addRotaryConstraint(ServerSubLevel first, ServerSubLevel second, Vector3dc firstLocalAnchor,
                                                 Vector3dc secondLocalAnchor, Vector3dc firstLocalAxis, Vector3dc secondLocalAxis) {
        checkPair(first, second);
        boolean hasFirst = firstLocalAxis != null && firstLocalAxis.lengthSquared() > 1.0e-12;
        boolean hasSecond = secondLocalAxis != null && secondLocalAxis.lengthSquared() > 1.0e-12;
        Vector3d worldAxis = hasFirst ? first.logicalPose().transformNormal(firstLocalAxis, new Vector3d())
                : hasSecond ? second.logicalPose().transformNormal(secondLocalAxis, new Vector3d())
                : new Vector3d(0.0, 1.0, 0.0);
        Vector3dc firstAxis = hasFirst ? firstLocalAxis : first.logicalPose().transformNormalInverse(worldAxis, new Vector3d());
        Vector3dc secondAxis = hasSecond ? secondLocalAxis : second.logicalPose().transformNormalInverse(worldAxis, new Vector3d());
        return add(PhysicsConstraint.rotary(first, second, firstLocalAnchor, secondLocalAnchor, firstAxis, secondAxis));
    }

    private void checkPair(ServerSubLevel first, ServerSubLevel second) {
        if (body(first) == null || body(second) == null) {
            throw new IllegalArgumentException("Both bodies must be live sub-levels of " + getLevel().dimension().location());
        }
        if (first == second) {
            throw new IllegalArgumentException("Cannot constrain a sub-level to itself");
        }
    }

    private PhysicsConstraint add(PhysicsConstraint constraint) {
        constraints.add(constraint);
        return constraint;
    }

    /** The valid constraints, in creation order. */
    public List<PhysicsConstraint> getConstraints() {
        constraints.removeIf(constraint -> !constraint.isValid());
        return List.copyOf(constraints);
    }

    /** The valid constraints with this sub-level at either end. */
    public List<PhysicsConstraint> getConstraints(SubLevel subLevel) {
        List<PhysicsConstraint> result = new ArrayList<>();
        for (PhysicsConstraint constraint : getConstraints()) {
            if (constraint.involves(subLevel)) {
                result.add(constraint);
            }
        }
        return result;
    }

    /** Drops the body's state and removes its constraints; the container calls this when removing it. */
    public void removeBody(ServerSubLevel subLevel) {
        bodies.remove(subLevel.getUniqueId());
        for (PhysicsConstraint constraint : constraints) {
            if (constraint.involves(subLevel)) {
                constraint.remove();
            }
        }
        constraints.removeIf(constraint -> !constraint.isValid());
    }

    /**
     * One step of timeStep seconds: gravity (DimensionPhysicsData at the centre of mass) is added to the
     * velocity of each awake body, which then moves its centre of mass by velocity * timeStep and
     * turns about it by angularVelocity * timeStep; then every constraint is enforced once, in creation
     * order; then sleep timers advance.
     */
    public void step(double timeStep) {
        bodies.keySet().removeIf(id -> container.getSubLevel(id) == null);
        constraints.removeIf(constraint -> !constraint.isValid());
        List<ServerSubLevel> subLevels = container.getAllSubLevels();
        for (ServerSubLevel subLevel : subLevels) {
            Body body = body(subLevel);
            if (body == null || !body.awake) {
                continue;
            }
            MassData mass = subLevel.getMassTracker();
            Pose3d pose = subLevel.logicalPose();
            Vector3d center = pose.transformPosition(mass.getCenterOfMass(), new Vector3d());
            body.linearVelocity.fma(timeStep, DimensionPhysicsData.getGravity(getLevel(), center, new Vector3d()));
            center.fma(timeStep, body.linearVelocity);
            double speed = body.angularVelocity.length();
            if (speed * timeStep > 1.0e-12) {
                Vector3d axis = new Vector3d(body.angularVelocity).div(speed);
                pose.orientation().premul(new Quaterniond().fromAxisAngleRad(axis, speed * timeStep)).normalize();
            }
            Vector3d movedCenter = pose.transformPosition(mass.getCenterOfMass(), new Vector3d());
            pose.position().add(center).sub(movedCenter);
        }
        for (PhysicsConstraint constraint : List.copyOf(constraints)) {
            enforce(constraint);
        }
        for (ServerSubLevel subLevel : subLevels) {
            Body body = body(subLevel);
            if (body != null && body.awake && ++body.idleSteps >= SLEEP_DELAY_STEPS) {
                body.awake = false;
                body.stop();
            }
        }
    }

    private void enforce(PhysicsConstraint constraint) {
        Body otherBody = body(constraint.getFirst());
        Body movedBody = body(constraint.getSecond());
        if (otherBody == null || movedBody == null) {
            constraint.remove();
            return;
        }
        boolean rotary = constraint.getKind() == PhysicsConstraint.Kind.ROTARY;
        ServerSubLevel other = constraint.getFirst();
        ServerSubLevel moved = constraint.getSecond();
        Pose3d otherPose = other.logicalPose();
        Pose3d movedPose = moved.logicalPose();

        Vector3d otherAxis = null;
        if (rotary) {
            otherAxis = otherPose.transformNormal(constraint.getFirstAxis(), new Vector3d()).normalize();
            Vector3d movedAxis = movedPose.transformNormal(constraint.getSecondAxis(), new Vector3d()).normalize();
            movedPose.orientation().premul(new Quaterniond().rotationTo(movedAxis, otherAxis)).normalize();
        } else {
            movedPose.orientation().set(otherPose.orientation()).mul(constraint.getRelativeOrientation()).normalize();
        }
        Vector3d joint = otherPose.transformPosition(constraint.getFirstAnchor(), new Vector3d());
        Vector3d movedAnchor = movedPose.transformPosition(constraint.getSecondAnchor(), new Vector3d());
        movedPose.position().add(joint).sub(movedAnchor);

        // The moved body follows the other rigidly; a bearing keeps its own spin about the axis.
        Vector3d spin = new Vector3d(otherBody.angularVelocity);
        if (rotary) {
            spin.fma(new Vector3d(movedBody.angularVelocity).sub(otherBody.angularVelocity).dot(otherAxis), otherAxis);
        }
        Vector3d otherCenter = otherPose.transformPosition(other.getMassTracker().getCenterOfMass(), new Vector3d());
        Vector3d movedCenter = movedPose.transformPosition(moved.getMassTracker().getCenterOfMass(), new Vector3d());
        Vector3d jointVelocity = new Vector3d(otherBody.angularVelocity).cross(new Vector3d(joint).sub(otherCenter)).add(otherBody.linearVelocity);
        movedBody.linearVelocity.set(spin).cross(movedCenter.sub(joint)).add(jointVelocity);
        movedBody.angularVelocity.set(spin);
        if (otherBody.awake && !movedBody.awake) {
            movedBody.awake = true;
            movedBody.idleSteps = otherBody.idleSteps;
        }
    }

    /** Ids of the sub-levels whose collision is switched off; every other body collides. */
    private final Set<UUID> collisionDisabled = new HashSet<>();

    /**
     * Switches the body's collision with the world and other bodies on or off; it keeps moving and
     * obeying its constraints either way.
     */
    public void setCollisionEnabled(ServerSubLevel subLevel, boolean enabled) {
        if (enabled) {
            collisionDisabled.remove(subLevel.getUniqueId());
        } else {
            collisionDisabled.add(subLevel.getUniqueId());
        }
    }

    /** True unless collision was switched off for this sub-level. */
    public boolean isCollisionEnabled(ServerSubLevel subLevel) {
        return !collisionDisabled.contains(subLevel.getUniqueId());
    }
}
