// Stand-in for Sable's SubLevelHelper: walks physics constraints to find connected sub-levels.
package dev.ryanhcode.sable.api;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraint;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;

public final class SubLevelHelper {
    private SubLevelHelper() {
    }

    /**
     * The sub-level itself first, then every sub-level reachable from it through valid physics constraints,
     * breadth first in constraint creation order.
     */
    public static Collection<SubLevel> getConnectedChain(SubLevel start) {
        Set<SubLevel> found = new LinkedHashSet<>();
        found.add(start);
        if (!(start instanceof ServerSubLevel serverStart)) {
            return new ArrayList<>(found);
        }
        List<PhysicsConstraint> constraints = SubLevelContainer.getContainer(serverStart.getLevel()).physicsSystem().getPipeline().getConstraints();
        Deque<SubLevel> queue = new ArrayDeque<>(found);
        while (!queue.isEmpty()) {
            SubLevel current = queue.poll();
            for (PhysicsConstraint constraint : constraints) {
                ServerSubLevel other = constraint.other(current);
                if (other != null && found.add(other)) {
                    queue.add(other);
                }
            }
        }
        return new ArrayList<>(found);
    }
}
