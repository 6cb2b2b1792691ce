// Stand-in for Sable's per-level physics system: tick(timeStep) posts the pre-physics event and steps the pipeline.
package dev.ryanhcode.sable.physics;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.neoforge.event.ForgeSablePrePhysicsTickEvent;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;

public class SubLevelPhysicsSystem {
    /** One game tick. */
    public static final double DEFAULT_TIME_STEP = 1.0 / 20.0;

    private final ServerSubLevelContainer container;
    private final PhysicsPipeline pipeline;

    public SubLevelPhysicsSystem(ServerSubLevelContainer container) {
        this.container = container;
        this.pipeline = new PhysicsPipeline(container);
    }

    public ServerLevel getLevel() {
        return container.getLevel();
    }

    public PhysicsPipeline getPipeline() {
        return pipeline;
    }

    /** One physics step of timeStep seconds (the host calls this after each level tick). */
    public void tick(double timeStep) {
        if (!(timeStep >= 0.0)) {
            throw new IllegalArgumentException("Time step must be zero or positive: " + timeStep);
        }
        for (ServerSubLevel subLevel : container.getAllSubLevels()) {
            subLevel.updateLastPose();
        }
        NeoForge.EVENT_BUS.post(new ForgeSablePrePhysicsTickEvent(this, timeStep));
        pipeline.step(timeStep);
    }
}
