// Stand-in for Sable's BlockEntitySubLevelActor: a block entity that ties its sub-level to other sub-levels.
package dev.ryanhcode.sable.api.block;

import dev.ryanhcode.sable.sublevel.SubLevel;

public interface BlockEntitySubLevelActor {
    /** The sub-levels this block entity connects its own sub-level to; may be null when there are none. */
    Iterable<SubLevel> sable$getConnectionDependencies();
}
