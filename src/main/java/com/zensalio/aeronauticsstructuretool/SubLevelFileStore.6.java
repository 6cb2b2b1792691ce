package com.zensalio.aeronauticsstructuretool;

import dev.ryanhcode.sable.sublevel.ServerSubLevel;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Vector3d;

public final class SubLevelFileStore {

	/**
	 * Entries missing either sublevel UUID, either position, or a known direction are dropped
	 * silently; a missing "Channel" string is kept as it is read.
	 */
	private static void collectSynaxisControllerWireRestoreRequestsForLoad(CompoundTag plotTag, List<SynaxisControllerWireRestoreRequest> restoreRequests) {
		if (plotTag.contains("AST_SynaxisControllerWires", 10)) {
			CompoundTag wiresTag = plotTag.getCompound("AST_SynaxisControllerWires");
			ListTag entries = wiresTag.getList("entries", 10);

			for (int index = 0; index < entries.size(); ++index) {
				CompoundTag entryTag = entries.getCompound(index);
				if (entryTag.hasUUID("source_sublevel") && entryTag.hasUUID("sink_sublevel")) {
					BlockPos sourcePos = (BlockPos)NbtUtils.readBlockPos(entryTag, "source_pos").orElse(null);
					BlockPos sinkPos = (BlockPos)NbtUtils.readBlockPos(entryTag, "sink_pos").orElse(null);
					// The direction key here is "Direction" with a capital D, unlike the lowercase
					// "direction" read for companion joints.
					Direction direction = Direction.byName(entryTag.getString("Direction"));
					if (sourcePos != null && sinkPos != null && direction != null) {
						restoreRequests.add(new SynaxisControllerWireRestoreRequest(entryTag.getUUID("source_sublevel"), sourcePos, entryTag.getUUID("sink_sublevel"), sinkPos, direction, entryTag.getString("Channel")));
					}
				}
			}
		}
	}

	private static void collectSynaxisCompanionJointRestoreRequestsForLoad(CompoundTag plotTag, List<SynaxisCompanionJointRestoreRequest> restoreRequests) {
		if (plotTag.contains("AST_SynaxisCompanionJoints", 10)) {
			CompoundTag jointsTag = plotTag.getCompound("AST_SynaxisCompanionJoints");
			ListTag entries = jointsTag.getList("entries", 10);

			for (int index = 0; index < entries.size(); ++index) {
				CompoundTag entryTag = entries.getCompound(index);
				if (entryTag.hasUUID("owner_sublevel") && entryTag.hasUUID("target_sublevel")) {
					BlockPos ownerPos = (BlockPos)NbtUtils.readBlockPos(entryTag, "owner_pos").orElse(null);
					BlockPos targetPos = (BlockPos)NbtUtils.readBlockPos(entryTag, "target_pos").orElse(null);
					Direction direction = Direction.byName(entryTag.getString("direction"));
					Direction alignmentDirection = Direction.byName(entryTag.getString("alignment_direction"));
					if (ownerPos != null && targetPos != null && direction != null && alignmentDirection != null) {
						// The expected sublevel is optional; when absent, the joint is restored
						// through the three-argument intent setter.
						UUID expectedSublevelId = entryTag.hasUUID("expected_sublevel") ? entryTag.getUUID("expected_sublevel") : null;
						restoreRequests.add(new SynaxisCompanionJointRestoreRequest(entryTag.getUUID("owner_sublevel"), ownerPos, entryTag.getUUID("target_sublevel"), targetPos, direction, alignmentDirection, expectedSublevelId));
					}
				}
			}
		}
	}

	private static void collectSynaxisCimulinkRestoreRequestsForLoad(CompoundTag plotTag, List<SynaxisCimulinkEndpointRestoreRequest> endpointRequests, List<SynaxisCimulinkLinkRestoreRequest> linkRequests) {
		if (plotTag.contains("AST_SynaxisCimulink", 10)) {
			CompoundTag cimulinkTag = plotTag.getCompound("AST_SynaxisCimulink");
			ListTag endpoints = cimulinkTag.getList("endpoints", 10);

			for (int index = 0; index < endpoints.size(); ++index) {
				CompoundTag entryTag = endpoints.getCompound(index);
				// The position is read with readFlexibleBlockPos rather than
				// NbtUtils.readBlockPos, and an entry is kept only when it yields a non-null
				// position.
				if (entryTag.hasUUID("old_endpoint_id") && entryTag.hasUUID("ref_sublevel") && entryTag.contains("ref_pos")) {
					BlockPos refPos = readFlexibleBlockPos(entryTag, "ref_pos");
					if (refPos != null) {
						endpointRequests.add(new SynaxisCimulinkEndpointRestoreRequest(entryTag.getUUID("old_endpoint_id"), entryTag.getUUID("ref_sublevel"), refPos));
					}
				}
			}

			ListTag links = cimulinkTag.getList("links", 10);

			for (int index = 0; index < links.size(); ++index) {
				CompoundTag entryTag = links.getCompound(index);
				if (entryTag.hasUUID("from_endpoint") && entryTag.hasUUID("to_endpoint")) {
					String fromPort = entryTag.getString("from_port");
					String toPort = entryTag.getString("to_port");
					// Links with a blank port name on either side are dropped, since a port
					// reference needs both names.
					if (!fromPort.isBlank() && !toPort.isBlank()) {
						linkRequests.add(new SynaxisCimulinkLinkRestoreRequest(entryTag.getUUID("from_endpoint"), fromPort, entryTag.getUUID("to_endpoint"), toPort));
					}
				}
			}
		}
	}

	private static void restoreSynaxisCompanionJoints(ServerLevel level, String blueprintName, Map<UUID, LoadedSubLevel> loadedSublevels, List<SynaxisCompanionJointRestoreRequest> restoreRequests) {
		if (!restoreRequests.isEmpty()) {
			int restored = 0;
			int skipped = 0;

			for (SynaxisCompanionJointRestoreRequest request : restoreRequests) {
				LoadedSubLevel owner = (LoadedSubLevel)loadedSublevels.get(request.ownerSublevelId());
				LoadedSubLevel target = (LoadedSubLevel)loadedSublevels.get(request.targetSublevelId());
				if (owner != null && target != null) {
					BlockPos ownerWorldPos = toLoadedGlobalBlockPos(owner, request.ownerLocalPos());
					BlockPos targetWorldPos = toLoadedGlobalBlockPos(target, request.targetLocalPos());
					BlockEntity blockEntity = level.getBlockEntity(ownerWorldPos);
					if (blockEntity != null && isInstanceOf(blockEntity, "com.verr1.synaxis.foundation.blockentity.CompanionPhysicsBlockEntity")) {
						try {
							Method setIntentWithExpected = findCompatibleMethod(blockEntity.getClass(), "setConnectionIntent", BlockPos.class, Direction.class, Direction.class, UUID.class);
							Method setIntent = findCompatibleMethod(blockEntity.getClass(), "setConnectionIntent", BlockPos.class, Direction.class, Direction.class);
							UUID restoredExpectedSublevelId = null;
							// An expected sublevel recorded at save time must also have been
							// loaded; if it is missing, the joint is skipped instead of falling
							// back to the three-argument intent, which would drop that constraint.
							if (request.expectedSublevelId() != null) {
								LoadedSubLevel expected = (LoadedSubLevel)loadedSublevels.get(request.expectedSublevelId());
								if (expected == null) {
									++skipped;
									continue;
								}

								// The saved id is replaced by the unique id of the newly placed
								// sublevel, because ids from the saving world do not match the
								// sublevels created on load.
								restoredExpectedSublevelId = expected.subLevel().getUniqueId();
							}

							// The four-argument overload is used only when an expected sublevel
							// was resolved and that method exists; otherwise the three-argument
							// form is tried, and the request is skipped when neither is available.
							if (restoredExpectedSublevelId != null && setIntentWithExpected != null) {
								setIntentWithExpected.invoke(blockEntity, targetWorldPos, request.direction(), request.alignmentDirection(), restoredExpectedSublevelId);
							} else {
								if (setIntent == null) {
									++skipped;
									continue;
								}

								setIntent.invoke(blockEntity, targetWorldPos, request.direction(), request.alignmentDirection());
							}

							blockEntity.setChanged();
							// Besides marking the block entity changed, a client refresh is
							// forced, so the restored intent takes effect without waiting for a
							// later block update.
							forceBlockEntityClientRefresh(blockEntity);
							++restored;
						} catch (ReflectiveOperationException exception) {
							++skipped;
							// Ownership of the failure stays per joint: one reflective failure is
							// logged and skipped, and the remaining requests still run.
							AeronauticsStructureToolMod.LOGGER.warn("Failed to restore Synaxis companion joint for blueprint '{}' at {}", new Object[]{blueprintName, ownerWorldPos, exception});
						}
					} else {
						++skipped;
					}
				} else {
					++skipped;
				}
			}

		}
	}

	private static void restoreSynaxisControllerWires(ServerLevel level, String blueprintName, Map<UUID, LoadedSubLevel> loadedSublevels, List<SynaxisControllerWireRestoreRequest> restoreRequests) {
		if (!restoreRequests.isEmpty()) {
			try {
				Class<?> managerClass = Class.forName("com.verr1.synaxis.foundation.controllerwire.ControllerWireNetworkManager");
				Method createConnection = managerClass.getMethod("createConnection", Level.class, BlockPos.class, BlockPos.class, Direction.class, String.class);
				int restored = 0;
				int existing = 0;
				int skipped = 0;
				List<SynaxisControllerWireRestoreManager.PendingConnection> deferredConnections = new ArrayList<>();

				for (SynaxisControllerWireRestoreRequest request : restoreRequests) {
					LoadedSubLevel source = (LoadedSubLevel)loadedSublevels.get(request.sourceSublevelId());
					LoadedSubLevel sink = (LoadedSubLevel)loadedSublevels.get(request.sinkSublevelId());
					if (source != null && sink != null) {
						BlockPos sourceWorldPos = toLoadedGlobalBlockPos(source, request.sourceLocalPos());
						BlockPos sinkWorldPos = toLoadedGlobalBlockPos(sink, request.sinkLocalPos());
						// The source does not offer the channel yet; retry later through the restore manager.
						if (!synaxisSourceHasChannel(level, sourceWorldPos, request.channel())) {
							deferredConnections.add(new SynaxisControllerWireRestoreManager.PendingConnection(sourceWorldPos, sinkWorldPos, request.direction(), request.channel()));
							continue;
						}

						// A result whose text has neither "OK" nor "EXISTS", including a null
						// result, is not counted as skipped; it is deferred and retried through
						// the restore manager.
						Object result = createConnection.invoke((Object)null, level, sourceWorldPos, sinkWorldPos, request.direction(), request.channel());
						String resultName = result == null ? "" : result.toString();
						if (resultName.contains("OK")) {
							++restored;
							continue;
						}

						if (resultName.contains("EXISTS")) {
							++existing;
							continue;
						}

						deferredConnections.add(new SynaxisControllerWireRestoreManager.PendingConnection(sourceWorldPos, sinkWorldPos, request.direction(), request.channel()));
					} else {
						++skipped;
					}
				}

				// Clients are resynced once per call and only when a wire was actually created;
				// existing and deferred wires do not trigger it.
				if (restored > 0) {
					Class<?> packetsClass = Class.forName("com.verr1.synaxis.foundation.network.SynaxisPackets");
					packetsClass.getMethod("syncControllerWireInDimension", ServerLevel.class).invoke((Object)null, level);
				}

				if (!deferredConnections.isEmpty()) {
					AeronauticsStructureToolMod.SYNAXIS_CONTROLLER_WIRE_RESTORE_MANAGER.queue(level, blueprintName, deferredConnections);
				}

				AeronauticsStructureToolMod.LOGGER.info("Synaxis controller-wire restore: blueprint='{}' requested={} restored={} existing={} skipped={} deferred={}", new Object[]{blueprintName, restoreRequests.size(), restored, existing, skipped, deferredConnections.size()});
			} catch (ReflectiveOperationException | LinkageError exception) {
				AeronauticsStructureToolMod.LOGGER.warn("Failed to restore Synaxis controller wires for blueprint '{}'", blueprintName, exception);
			}

		}
	}

	private static void restoreSynaxisCimulink(ServerLevel level, String blueprintName, Map<UUID, LoadedSubLevel> loadedSublevels, List<SynaxisCimulinkEndpointRestoreRequest> endpointRequests, List<SynaxisCimulinkLinkRestoreRequest> linkRequests) {
		// Both lists must be non-empty, since links can only be replayed between endpoints
		// resolved in this same call; either list empty means nothing is connected and only the
		// counts are logged.
		if (!endpointRequests.isEmpty() && !linkRequests.isEmpty()) {
			try {
				Class<?> worldRuntimesClass = Class.forName("com.verr1.synaxis.foundation.cimulink.game.runtime.CimulinkWorldRuntimes");
				Class<?> portRefClass = Class.forName("com.verr1.synaxis.foundation.cimulink.game.endpoint.EndpointPortRef");
				Class<?> endpointIdClass = Class.forName("com.verr1.synaxis.foundation.cimulink.game.endpoint.EndpointId");
				Object levelRuntime = worldRuntimesClass.getMethod("forLevel", ServerLevel.class).invoke((Object)null, level);
				Method portRefOf = portRefClass.getMethod("of", endpointIdClass, String.class);
				Map<UUID, Object> endpointIdMap = new LinkedHashMap<>();
				int resolvedEndpoints = 0;
				int missingEndpoints = 0;

				// Map the saved endpoint ids to the endpoints found at the newly placed positions.
				for (SynaxisCimulinkEndpointRestoreRequest request : endpointRequests) {
					LoadedSubLevel loaded = (LoadedSubLevel)loadedSublevels.get(request.sublevelId());
					if (loaded == null) {
						++missingEndpoints;
					} else {
						BlockPos worldRef = toLoadedGlobalBlockPos(loaded, request.localPos());
						Object endpointId = findSynaxisEndpointIdAt(level, worldRef);
						if (endpointId == null) {
							AeronauticsStructureToolMod.LOGGER.info("Synaxis Cimulink endpoint unresolved for blueprint '{}': sublevel={} localPos={} worldPos={}", new Object[]{blueprintName, request.sublevelId(), request.localPos(), worldRef});
							++missingEndpoints;
						} else {
							// When two requests share the same old id, the later one wins; the
							// LinkedHashMap keeps first-insertion order but replaces the value.
							endpointIdMap.put(request.oldEndpointId(), endpointId);
							++resolvedEndpoints;
						}
					}
				}

				int restored = 0;
				int existing = 0;
				int skipped = 0;

				for (SynaxisCimulinkLinkRestoreRequest request : linkRequests) {
					Object from = endpointIdMap.get(request.fromEndpointId());
					Object to = endpointIdMap.get(request.toEndpointId());
					if (from != null && to != null) {
						Object fromRef = portRefOf.invoke((Object)null, from, request.fromPort());
						Object toRef = portRefOf.invoke((Object)null, to, request.toPort());
						// Checking before connecting keeps repeated loads of the same blueprint
						// from adding duplicate links; those cases are counted as existing.
						if (synaxisCimulinkHasExistingLink(levelRuntime, fromRef, toRef)) {
							++existing;
						} else {
							invokeObject(levelRuntime, "connect", fromRef, toRef);
							++restored;
						}
					} else {
						++skipped;
					}
				}

				// Pending networks are flushed only when at least one new link was added, so a
				// load with only existing links leaves the runtime untouched.
				if (restored > 0) {
					invokeObject(levelRuntime, "flushPendingNetworks");
				}

				AeronauticsStructureToolMod.LOGGER.info("Synaxis Cimulink restore: blueprint='{}' endpoints={} resolved={} skippedEndpoints={} links={} restored={} existing={} skippedLinks={}", new Object[]{blueprintName, endpointRequests.size(), resolvedEndpoints, missingEndpoints, linkRequests.size(), restored, existing, skipped});
			} catch (ReflectiveOperationException | LinkageError exception) {
				AeronauticsStructureToolMod.LOGGER.warn("Failed to restore Synaxis Cimulink links for blueprint '{}'", blueprintName, exception);
			}

		} else {
			AeronauticsStructureToolMod.LOGGER.info("Synaxis Cimulink restore skipped for blueprint '{}': endpoints={} links={}", new Object[]{blueprintName, endpointRequests.size(), linkRequests.size()});
		}
	}

	private static void restoreDriveByWireNetworksImmediately(ServerLevel level, String blueprintName, List<DriveByWireRestoreRequest> restoreRequests) {
		if (!restoreRequests.isEmpty()) {
			try {
				Class<?> wireNetworkManagerClass = Class.forName("edn.stratodonut.drivebywire.wire.WireNetworkManager");
				Method getManager = wireNetworkManagerClass.getMethod("get", Level.class);
				Method createConnection = wireNetworkManagerClass.getMethod("createConnection", Level.class, BlockPos.class, BlockPos.class, Direction.class, String.class);
				Method restoreBackupSnapshot = wireNetworkManagerClass.getMethod("restoreBackupSnapshot", Level.class, BlockPos.class, Direction.class, CompoundTag.class);
				Object manager = getManager.invoke((Object)null, level);
				int expected = 0;
				int restored = 0;
				int existing = 0;
				int deferred = 0;
				int skipped = 0;

				for (DriveByWireRestoreRequest request : restoreRequests) {
					CompoundTag snapshotTag = request.snapshotTag();
					// Expected is the raw count of saved connections, so for one request with 3
					// saved entries, of which 2 are restored and 1 is deferred, it is 3 and the
					// log shows restored=2 deferred=1.
					expected += snapshotTag.getList("Connections", 10).size();
					DriveByWireRestoreCounts direct = replayDriveByWireConnections(level, createConnection, snapshotTag);
					// Nothing could be replayed directly; fall back to the manager's own snapshot restore.
					if (direct.attempted() <= 0) {
						BlockState backupState = level.getBlockState(request.backupBlockPos());
						// Blocks without a horizontal FACING property fall back to NORTH, so the
						// snapshot restore always receives a non-null direction.
						Direction blockDir = backupState.hasProperty(HorizontalDirectionalBlock.FACING) ? (Direction)backupState.getValue(HorizontalDirectionalBlock.FACING) : Direction.NORTH;
						Object result = restoreBackupSnapshot.invoke(manager, level, request.backupBlockPos(), blockDir, snapshotTag);
						restored += readDriveByWireRestoreCount(result, "restoredConnections");
						existing += readDriveByWireRestoreCount(result, "existingConnections");
						deferred += readDriveByWireRestoreCount(result, "deferredConnections");
						skipped += readDriveByWireRestoreCount(result, "skippedConnections");
					} else {
						restored += direct.restored();
						existing += direct.existing();
						deferred += direct.deferred();
						skipped += direct.skipped();
					}

					// The pending backup is cleared after either path, so a request is never
					// processed twice, even when everything in it was deferred or skipped.
					clearDriveByWirePendingBackup(level, request.backupBlockPos());
				}

				AeronauticsStructureToolMod.LOGGER.info("DriveByWire immediate restore: blueprint='{}' backupBlocks={} expected={} restored={} existing={} deferred={} skipped={}", new Object[]{blueprintName, restoreRequests.size(), expected, restored, existing, deferred, skipped});
			} catch (ReflectiveOperationException | LinkageError exception) {
				AeronauticsStructureToolMod.LOGGER.warn("DriveByWire immediate restore failed for blueprint '{}'", blueprintName, exception);
			}

		}
	}

	private record DriveByWireRestoreRequest(BlockPos backupBlockPos, CompoundTag snapshotTag) {
	}

	/**
	 * The attempted count decides whether the direct replay counts are used or the snapshot
	 * restore path runs; EMPTY stands for no attempts.
	 */
	private record DriveByWireRestoreCounts(int attempted, int restored, int existing, int deferred, int skipped) {
		private static final DriveByWireRestoreCounts EMPTY = new DriveByWireRestoreCounts(0, 0, 0, 0, 0);
	}

	private record SynaxisControllerWireRestoreRequest(UUID sourceSublevelId, BlockPos sourceLocalPos, UUID sinkSublevelId, BlockPos sinkLocalPos, Direction direction, String channel) {
	}

	private record SynaxisCompanionJointRestoreRequest(UUID ownerSublevelId, BlockPos ownerLocalPos, UUID targetSublevelId, BlockPos targetLocalPos, Direction direction, Direction alignmentDirection, UUID expectedSublevelId) {
	}

	private record SynaxisCimulinkEndpointRestoreRequest(UUID oldEndpointId, UUID sublevelId, BlockPos localPos) {
	}

	private record SynaxisCimulinkLinkRestoreRequest(UUID fromEndpointId, String fromPort, UUID toEndpointId, String toPort) {
	}

	/**
	 * The transform and placement anchor belong to the newly placed sublevel; saved local
	 * positions become world positions through toLoadedGlobalBlockPos.
	 */
	record LoadedSubLevel(SavedSubLevelBlueprint saved, ServerSubLevel subLevel, PlotBlockTransform transform, Vector3d placementAnchor) {
	}
}
