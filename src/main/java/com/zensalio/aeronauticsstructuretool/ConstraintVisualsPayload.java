/*
 * Carries a level's full list of toolgun constraint snapshots from server to client, encoded field
 * by field. The writer and reader lambdas must keep the same order: both ids, the mode's ordinal,
 * four vectors, then a presence flag and the optional first axis. For example, a snapshot without
 * an axis takes 16 + 16 + 4 + 4×24 + 1 = 133 bytes, and one with an axis takes 157. The list adds
 * a 4-byte count in front.
 */
package com.zensalio.aeronauticsstructuretool;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3d;

/**
 * Sent to clients with the toolgun constraints of their level, so they can draw them.
 */
public record ConstraintVisualsPayload(List<ToolgunConstraintTracker.ConstraintVisualSnapshot> snapshots) implements CustomPacketPayload {
    /**
     * Both sides must register this same id for the packet to reach its handler.
     */
    public static final Type<ConstraintVisualsPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("create_aeronautics_toolgun", "constraint_visuals"));

    /**
     * A count, then per snapshot both ids as two longs each, the mode's ordinal, four points and an
     * optional axis behind a boolean.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ConstraintVisualsPayload> STREAM_CODEC = StreamCodec.of(
            (buf, payload) -> {
                // The count comes first so the reader knows how many snapshots follow and can size
                // its list. An empty list is just this zero.
                buf.writeInt(payload.snapshots().size());
                for (ToolgunConstraintTracker.ConstraintVisualSnapshot snapshot : payload.snapshots()) {
                    writeUuid(buf, snapshot.firstSubLevelId());
                    writeUuid(buf, snapshot.secondSubLevelId());
                    // Only the ordinal is sent, so both sides need the same ConnectionMode
                    // constant order. The reader indexes values() with it, and a number out of
                    // range throws.
                    buf.writeInt(snapshot.connectionMode().ordinal());
                    writeVector(buf, snapshot.firstDisplayLocalPoint());
                    writeVector(buf, snapshot.secondDisplayLocalPoint());
                    writeVector(buf, snapshot.firstConstraintLocalPoint());
                    writeVector(buf, snapshot.secondConstraintLocalPoint());
                    // Without this flag the reader could not tell an absent axis from the bytes of
                    // the next snapshot.
                    buf.writeBoolean(snapshot.firstAxisLocal() != null);
                    if (snapshot.firstAxisLocal() != null) {
                        writeVector(buf, snapshot.firstAxisLocal());
                    }
                }
            },
            buf -> {
                int count = buf.readInt();
                List<ToolgunConstraintTracker.ConstraintVisualSnapshot> snapshots = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    // Java evaluates constructor arguments left to right, which keeps these reads
                    // in the writer's order.
                    snapshots.add(new ToolgunConstraintTracker.ConstraintVisualSnapshot(
                            readUuid(buf),
                            readUuid(buf),
                            ConnectionMode.values()[buf.readInt()],
                            readVector(buf),
                            readVector(buf),
                            readVector(buf),
                            readVector(buf),
                            buf.readBoolean() ? readVector(buf) : null));
                }
                return new ConstraintVisualsPayload(snapshots);
            }
    );

    private static void writeUuid(RegistryFriendlyByteBuf buf, UUID id) {
        // readUuid rebuilds the UUID from these halves in the same most-then-least order.
        buf.writeLong(id.getMostSignificantBits());
        buf.writeLong(id.getLeastSignificantBits());
    }

    private static UUID readUuid(RegistryFriendlyByteBuf buf) {
        return new UUID(buf.readLong(), buf.readLong());
    }

    private static void writeVector(RegistryFriendlyByteBuf buf, Vector3d vector) {
        buf.writeDouble(vector.x);
        buf.writeDouble(vector.y);
        buf.writeDouble(vector.z);
    }

    private static Vector3d readVector(RegistryFriendlyByteBuf buf) {
        return new Vector3d(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
