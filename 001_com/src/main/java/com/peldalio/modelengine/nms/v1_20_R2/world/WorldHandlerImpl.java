/*
 * Ray-traces blocks and entities and looks up server entities in a box, all on the calling thread.
 * asyncRayTrace first traces blocks to find how far the ray gets, then traces entities only up to
 * that distance, and returns whichever hit is nearer. Each entity is traced against its
 * model-engine oriented sub-hitbox when it has one, otherwise against its expanded bounding box.
 * Entity lookup goes through a LevelEntityGetter method found once by reflection; when none is
 * found, both lookup and addNewEntity use the world's M field instead.
 */
package com.peldalio.modelengine.nms.v1_20_R2.world;

import com.google.common.collect.Lists;
import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.bone.SubHitbox;
import com.peldalio.modelengine.api.nms.world.WorldHandler;
import com.peldalio.modelengine.api.utils.math.OrientedBoundingBox;
import com.peldalio.modelengine.api.utils.math.TMath;

import io.papermc.paper.chunk.system.entity.EntityLookup;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.server.level.WorldServer;
import net.minecraft.world.entity.boss.EntityComplexPart;
import net.minecraft.world.entity.boss.enderdragon.EntityEnderDragon;
import net.minecraft.world.level.RayTrace;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.phys.AxisAlignedBB;
import net.minecraft.world.phys.MovingObjectPositionBlock;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_20_R2.CraftFluidCollisionMode;
import org.bukkit.craftbukkit.v1_20_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R2.util.CraftRayTraceResult;
import org.bukkit.entity.Entity;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class WorldHandlerImpl implements WorldHandler {


	@SuppressWarnings("deprecation")
	@Override
	public RayTraceResult asyncRayTrace(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks, double raySize, Predicate<Entity> filter) {
		// Starting at maxDistance means entities are searched along the whole ray when no block is
		// hit.
		double blockDistance = maxDistance;
		RayTraceResult blockHit = null;
		Vector vector = null;

		blockHit = asyncRayTraceBlocks(start, direction, maxDistance, fluidCollisionMode, ignorePassableBlocks);
		if (blockHit != null) {
			vector = start.toVector();
			// A block hit 6 away with maxDistance 20 limits the entity search to 6.
			blockDistance = TMath.fastSqrt(vector.distanceSquared(blockHit.getHitPosition()));
		}

		RayTraceResult entityHit = asyncRayTraceEntities(start, direction, blockDistance, raySize, filter);
		if (blockHit == null) {
			return entityHit;
		}
		if (entityHit == null) {
			return blockHit;
		}

		// vector is non-null here because blockHit is. Squared distances are compared, so an
		// entity hit at exactly the block's distance loses to the block.
		return vector.distanceSquared(entityHit.getHitPosition()) < blockDistance * blockDistance ? entityHit : blockHit;
	}

	private RayTraceResult asyncRayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks) {
		// A negative distance gives no hit, while zero still traces.
		if (maxDistance < 0.0D) {
			return null;
		}
		if (start.getWorld() == null) {
			return null;
		}
		WorldServer world = ((CraftWorld)start.getWorld()).getHandle();

		// Despite its name, this holds the offset from start to the ray end (unit direction times
		// maxDistance), not a position.
		Vector startPos = direction.clone().normalize().multiply(maxDistance);
		Vec3D startPos2 = new Vec3D(start.getX(), start.getY(), start.getZ());
		Vec3D endPos = new Vec3D(start.getX() + startPos.getX(), start.getY() + startPos.getY(), start.getZ() + startPos.getZ());
		// ignorePassableBlocks picks the block collision option, and no entity is passed to the
		// trace context.
		MovingObjectPositionBlock nmsHitResult = world.a(new RayTrace(startPos2, endPos,
				ignorePassableBlocks ? RayTrace.BlockCollisionOption.a : RayTrace.BlockCollisionOption.b,
				CraftFluidCollisionMode.toNMS(fluidCollisionMode),
				(net.minecraft.world.entity.Entity)null));
		return CraftRayTraceResult.fromNMS(start.getWorld(), nmsHitResult);
	}

	@SuppressWarnings("deprecation")
	private RayTraceResult asyncRayTraceEntities(Location start, Vector direction, double maxDistance, double raySize, Predicate<Entity> filter) {
		if (maxDistance < 0.0D) {
			return null;
		}
		if (start.getWorld() == null) {
			return null;
		}
		WorldServer world = ((CraftWorld)start.getWorld()).getHandle();

		double distance = maxDistance;
		Vector startPos = start.toVector();
		Vector dir = direction.clone().normalize().multiply(maxDistance);

		// The search box spans start to ray end, widened by raySize on each side; start (0,0,0),
		// direction (1,0,0), distance 5 and raySize 0.5 give x from -0.5 to 5.5 and y, z from -0.5
		// to 0.5.
		BoundingBox aabb = BoundingBox.of(startPos, startPos).expandDirectional(dir).expand(raySize);
		Collection<Entity> entities = asyncGetNearbyEntities(world, aabb, filter);

		Entity nearestEntity = null;
		RayTraceResult nearestHitResult = null;
		double nearestDistanceSq = Double.MAX_VALUE;
		for (Entity entity : entities) {

			// MODELENGINE
			// Check hitbox
			RayTraceResult hitResult;
			SubHitbox hitbox = ModelEngineAPI.getModelTicker().getSubHitboxBone(entity.getUniqueId());
			// An OBB sub-hitbox with no box instance skips the entity entirely rather than falling
			// back to its bounding box.
			if (hitbox != null && hitbox.isOBB()) {
				OrientedBoundingBox obb = hitbox.getSubHitboxEntity().getObbInstance();
				if (obb == null)
					continue;
				hitResult = obb.rayTrace(startPos, direction, distance, box -> box.expand(raySize));
			} else
				hitResult = entity.getBoundingBox().expand(raySize).rayTrace(startPos, direction, distance);

			if (hitResult == null) {
				continue;
			}
			double distanceSq = startPos.distanceSquared(hitResult.getHitPosition());
			// Strict less-than keeps the earlier entity on a tie.
			if (distanceSq < nearestDistanceSq) {
				nearestHitResult = hitResult;
				nearestEntity = entity;
				nearestDistanceSq = distanceSq;
			}
		}

		// The result is rebuilt so it names the hit entity, which a plain box trace leaves unset.
		return nearestEntity == null ? null : new RayTraceResult(nearestHitResult.getHitPosition(), nearestEntity, nearestHitResult.getHitBlockFace());
	}

	private Collection<Entity> asyncGetNearbyEntities(WorldServer world, BoundingBox aabb, Predicate<Entity> filter) {
		// Every entity in the box is collected here; the caller's filter is applied below to the
		// Bukkit entities.
		List<net.minecraft.world.entity.Entity> notSelf = asyncGetEntities(world, new AxisAlignedBB(aabb.getMinX(), aabb.getMinY(), aabb.getMinZ(), aabb.getMaxX(), aabb.getMaxY(), aabb.getMaxZ()), k -> true);
		List<Entity> bukkitEntityList = new ArrayList<>(notSelf.size());

		for (net.minecraft.world.entity.Entity entity : notSelf) {
			CraftEntity bukkitEntity = entity.getBukkitEntity();
			// A null filter accepts every entity.
			if (filter != null && !filter.test(bukkitEntity)) {
				continue;
			}
			bukkitEntityList.add(bukkitEntity);
		}

		return bukkitEntityList;
	}

	private List<net.minecraft.world.entity.Entity> asyncGetEntities(WorldServer world, AxisAlignedBB aabb, Predicate<? super net.minecraft.world.entity.Entity> filter) {
		List<net.minecraft.world.entity.Entity> list = Lists.newArrayList();
		try {
			getEntityGetter(world).a(aabb, (entity) -> {
				if (entity != null && filter.test(entity)) {
					list.add(entity);
				}
				// Dragon parts are collected as entities of their own, each tested against the
				// filter.
				if (entity instanceof EntityEnderDragon dragon) {
					for(EntityComplexPart part : dragon.fZ()) {
						if (filter.test(part)) {
							list.add(part);
						}
					}
				}
			});
		} catch (ConcurrentModificationException e) {
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
		return list;
	}

	/**
	 * Stays null when no matching method exists, which switches both static helpers to the M
	 * field.
	 */
	private static Method entityGetter;

	static {
		for (Method method : WorldServer.class.getMethods()) {
			// Excluding the exact interface type keeps only methods that return a concrete
			// subtype; the first one found wins.
			if (LevelEntityGetter.class.isAssignableFrom(method.getReturnType()) && method.getReturnType() != LevelEntityGetter.class) {
				entityGetter = method;
				break;
			}
		}
	}

	@SuppressWarnings("unchecked")
	public static LevelEntityGetter<net.minecraft.world.entity.Entity> getEntityGetter(WorldServer world) {
		// Without the reflected method, the getter comes from the world's M field.
		if (entityGetter == null) {
			return world.M.d();
		} else {
			try {
				return (LevelEntityGetter<net.minecraft.world.entity.Entity>) entityGetter.invoke(world);
			} catch (Throwable ignored) {
			}
		}
		// A failed reflective call returns null, so the lookup in asyncGetEntities throws, and its
		// Throwable handler returns an empty list.
		return null;
	}

	/**
	 * When the reflected method exists, its result is cast to Paper's EntityLookup, so a getter of
	 * any other type makes the cast fail.
	 */
	public static void addNewEntity(WorldServer world, net.minecraft.world.entity.Entity entity) {
		if (entityGetter == null) {
			world.M.a(entity);
		} else {
			((EntityLookup) getEntityGetter(world)).addNewEntity(entity);
		}
	}
}
