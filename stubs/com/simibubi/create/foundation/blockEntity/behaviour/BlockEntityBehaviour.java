// Stand-in for Create's BlockEntityBehaviour: a piece of logic attached to a smart block entity under its type.
package com.simibubi.create.foundation.blockEntity.behaviour;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

public abstract class BlockEntityBehaviour {
    public final SmartBlockEntity blockEntity;

    protected BlockEntityBehaviour(SmartBlockEntity blockEntity) {
        this.blockEntity = blockEntity;
    }

    /** The key this behaviour is stored and found under. */
    public abstract BehaviourType<?> getType();
}
