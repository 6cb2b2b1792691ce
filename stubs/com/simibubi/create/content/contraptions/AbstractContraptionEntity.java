// Stand-in for Create's AbstractContraptionEntity: an entity that carries a contraption.
package com.simibubi.create.content.contraptions;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractContraptionEntity extends Entity {
    protected Contraption contraption;

    protected AbstractContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    /** The carried contraption, or null before one is set. */
    public Contraption getContraption() {
        return contraption;
    }

    protected void setContraption(Contraption contraption) {
        this.contraption = contraption;
    }
}
