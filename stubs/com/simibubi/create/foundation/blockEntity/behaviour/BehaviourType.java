// Stand-in for Create's BehaviourType: a named key under which a smart block entity keeps one behaviour.
package com.simibubi.create.foundation.blockEntity.behaviour;

public final class BehaviourType<T extends BlockEntityBehaviour> {
    private final String name;

    public BehaviourType(String name) {
        this.name = name;
    }

    public BehaviourType() {
        this("");
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "BehaviourType[" + name + "]";
    }
}
