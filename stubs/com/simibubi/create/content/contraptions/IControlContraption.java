// Stand-in for Create's IControlContraption: a block entity that drives a controlled contraption entity.
package com.simibubi.create.content.contraptions;

import net.minecraft.core.BlockPos;

public interface IControlContraption {
    /** The controller's block position; a controlled entity records it as its controllerPos. */
    BlockPos getBlockPosition();

    /** Makes the given entity the contraption this controller drives. */
    void attach(ControlledContraptionEntity contraption);
}
