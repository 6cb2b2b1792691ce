// Stand-in for Sable's main class: HELPER finds the sub-level whose plot holds a block position.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public final class Sable {
    public static final Helper HELPER = new Helper();

    private Sable() {
    }

    public static final class Helper {
        private Helper() {
        }

        /** The sub-level of the level whose plot square holds the position (any height), or null. */
        public SubLevel getContaining(Level level, BlockPos pos) {
            if (!(level instanceof ServerLevel serverLevel) || pos == null) {
                return null;
            }
            return SubLevelContainer.getContainer(serverLevel).getContaining(pos);
        }
    }
}
