/*
 * Server-side pig entity that stands in for one sub-hitbox bone: it follows the bone each tick and
 * forwards damage and interactions to the bone and to the modeled entity's base. setBone must run
 * before initialize. initialize either builds an oriented box template in obb or, for axis-aligned
 * boxes, resizes the entity and builds a ModelHitboxImpl slime stack fed by getBonePosition.
 * onLevelSync adds the entity to a server world, and tick then moves it and its bound entities to
 * the bone. It is removed when removeSelf was called, when dl() is true or when the relayed entity
 * is dead. The spawn, despawn and update calls act only on the slime stack and do nothing while it
 * is absent.
 */
package com.peldalio.modelengine.nms.v1_16_R3.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.generator.Hitbox;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.model.bone.SubHitbox;
import com.peldalio.modelengine.api.nms.entity.fake.SubHitboxEntity;
import com.peldalio.modelengine.api.nms.entity.hitbox.ModelHitbox;
import com.peldalio.modelengine.api.utils.FieldUtils;
import com.peldalio.modelengine.api.utils.RaceConditionUtil;
import com.peldalio.modelengine.api.utils.math.OrientedBoundingBox;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_16_R3.NMSFields;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.hitbox.ModelHitboxImpl;
import com.peldalio.modelengine.nms.v1_16_R3.world.DamageSourceWrapper;
import com.peldalio.modelengine.nms.v1_16_R3.world.phys.OBB;

import java.util.UUID;

import net.minecraft.server.v1_16_R3.DamageSource;
import net.minecraft.server.v1_16_R3.EntityInsentient;
import net.minecraft.server.v1_16_R3.EntityLiving;
import net.minecraft.server.v1_16_R3.EntitySize;
import net.minecraft.server.v1_16_R3.EntityTypes;
import net.minecraft.server.v1_16_R3.EnumPistonReaction;
import net.minecraft.server.v1_16_R3.NBTTagCompound;
import net.minecraft.server.v1_16_R3.Packet;
import net.minecraft.server.v1_16_R3.PlayerChunkMap;
import net.minecraft.server.v1_16_R3.World;
import net.minecraft.server.v1_16_R3.WorldServer;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftEntity;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.Consumer;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;

public class SubHitboxEntityImpl extends EntityInsentient implements SubHitboxEntity {
	private ModelBone bone;
	private SubHitbox hitboxBone;
	private ModelHitbox modelHitbox;
	private BaseEntity<?> relayed;

	/**
	 * Chosen in initialize from the bone; it selects which branch setPosition takes and whether
	 * obb or modelHitbox gets built.
	 */
	private boolean isUsingOBB;
	/**
	 * Template box built once in initialize; setPosition derives a positioned instance from it and
	 * returns early while it is null.
	 */
	private OBB obb;
	private OrientedBoundingBox obbInstance;

	/**
	 * Last position, rotation and yaw byte applied to the oriented box, kept so that an unchanged
	 * bone does not rebuild it.
	 */
	private final Vector location = new Vector();
	private EulerAngle rotation;
	private byte lastYaw;

	/**
	 * Half the hitbox height in axis-aligned mode, left at 0 for oriented boxes.
	 */
	private double yOffset = 0;

	private boolean initialized;
	/**
	 * Set by removeSelf and acted on at the start of the next tick that passes the bone, relayed
	 * and initialized checks.
	 */
	private boolean removeSelf;

	public SubHitboxEntityImpl(World world) {
		super(EntityTypes.PIG, world);

		this.setSilent(true);
		this.setNoGravity(true);
		this.setPersistent();
	}

	@Override
	public void setPosition(double x, double y, double z) {
		if (!isUsingOBB) {
			super.setPosition(x, y, z);
		} else {
			// In oriented mode obb and rotation are both unset until initialize, so the comparison
			// below relies on this early return.
			if (obb == null) {
				return;
			}

			Vector newLoc = new Vector(x, y, z);
			EulerAngle rot = bone.getRotation();
			byte yaw = TMath.rotToByte(bone.getYaw());

			// Yaw is compared after conversion to a byte, so yaw changes that map to the same byte
			// do not rebuild the box.
			if (TMath.isSimilar(location, newLoc) && rotation.equals(rot) && lastYaw == yaw) {
				return;
			}

			location.zero().add(newLoc);
			rotation = rot;
			lastYaw = yaw;

			// Only the raw position is moved here; the entity's box comes from the oriented
			// instance built in the next steps.
			super.setPositionRaw(x, y, z);

			// makeOBBInstance gets the new position, the bone rotation and the bone yaw; the
			// result replaces the entity's box, and its Bukkit form is cached for getObbInstance.
			OBB obb = this.obb.makeOBBInstance(getPositionVector(), rotation, bone.getYaw());
			this.setOrientedBoundingBox(obb);
			obbInstance = obb.getBukkitOBB();
		}
	}

	@Override
	protected boolean cW() {
		return false;
	}

	@Override
	public void tick() {
		if (bone == null || relayed == null || !initialized) {
			return;
		}

		// A requested removal is handled before any movement: the bone is notified first, then the
		// entity dies and its slime stack is despawned.
		if (removeSelf) {
			hitboxBone.onRemove();

			die();
			despawn();
			return;
		}

		// The entity and every bound entity are placed at the bone position, and bound entities
		// have fallDistance reset each tick.
		Vector vector = getBonePosition();
		this.setPosition(vector.getX(), vector.getY(), vector.getZ());
		for (Entity e : hitboxBone.getBoundEntities().values()) {
			net.minecraft.server.v1_16_R3.Entity entity = ((CraftEntity) e).getHandle();
			entity.setPosition(vector.getX(), vector.getY(), vector.getZ());
			entity.fallDistance = 0;
		}

		if (this.hurtTicks > 0) {
			--this.hurtTicks;
		}

		if (this.noDamageTicks > 0) {
			--this.noDamageTicks;
		}

		// Checked after the timers are decremented, so the relayed entity dying takes this entity
		// and its slime stack with it.
		if (dl() || relayed.isDead()) {
			hitboxBone.onRemove();

			die();
			despawn();
			return;
		}

		if (this.lastDamageByPlayerTime > 0) {
			--this.lastDamageByPlayerTime;
		} else {
			this.killer = null;
		}

		// The last damager is dropped once it is no longer alive or more than 100 ticks after the
		// hurt timestamp; hurt at tick 40 keeps it through tick 140 and clears it at tick 141.
		EntityLiving ent = this.getLastDamager();
		if (ent != null) {
			if (!ent.isAlive()) {
				this.setLastDamager(null);
			} else if (this.ticksLived - this.hurtTimestamp > 100) {
				this.setLastDamager(null);
			}
		}
	}

	@Override
	public boolean isCollidable() {
		return false;
	}

	@Override
	public Packet<?> P() {
		return null;
	}

	@Override
	public boolean d(NBTTagCompound nbttagcompound) {
		return false;
	}

	/**
	 * Any entity trying to mount is dismounted and refused.
	 */
	@Override
	protected boolean addPassenger(net.minecraft.server.v1_16_R3.Entity entity) {
		entity.stopRiding();
		return false;
	}

	@Override
	public EnumPistonReaction getPushReaction() {
		return EnumPistonReaction.IGNORE;
	}

	/**
	 * Writes the box straight into the entity's box field by reflection; a failed access is only
	 * printed and the previous box stays.
	 */
	protected void setOrientedBoundingBox(OBB obb) {
		try {
			FieldUtils.getField(net.minecraft.server.v1_16_R3.Entity.class, NMSFields.ENTITY_bb)
					.set(this, obb);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setBone(ModelBone bone) {
		this.bone = bone;
		// A bone that is not a SubHitbox leaves hitboxBone null, so initialize returns without
		// setting initialized and tick stays idle.
		hitboxBone = bone instanceof SubHitbox ? (SubHitbox) bone : null;
		this.relayed = bone.getActiveModel().getModeledEntity().getBase();
		ModelEngineAPI.getModelTicker().removeSubHitbox(getUniqueId());
		ModelEngineAPI.getModelTicker().registerSubHitbox(hitboxBone);
	}

	@Override
	public void initialize() {
		if (hitboxBone == null) {
			return;
		}

		Hitbox hitbox = hitboxBone.getHitbox();
		// Rotation and yaw byte are seeded from the bone, so the first setPosition compares
		// against real values.
		isUsingOBB = hitboxBone.isOBB();
		if (isUsingOBB) {
			rotation = hitboxBone.getRotation();
			lastYaw = TMath.rotToByte(hitboxBone.getYaw());
			obb = new OBB(
					hitbox.getWidth(),
					hitbox.getHeight(),
					hitbox.getDepth(),
					hitboxBone.getRotation(),
					hitboxBone.getYaw());
		} else {
			try {
				// Axis-aligned mode: the dimensions field is replaced by reflection with the
				// hitbox's largest width and its height, and yOffset becomes half the height, e.g.
				// 1.8 gives 0.9.
				yOffset = hitbox.getHeight() / 2;
				EntitySize size = new EntitySize((float) hitbox.getMaxWidth(), (float) hitbox.getHeight(), true);
				FieldUtils.getField(net.minecraft.server.v1_16_R3.Entity.class, NMSFields.ENTITY_dimensions).set(this, size);
				a(size.a(getPositionVector()));

				// The slime stack is created once and reused; refresh rebuilds its slimes from the
				// current hitbox on every initialize.
				if (modelHitbox == null) {
					modelHitbox = new ModelHitboxImpl(
							relayed,
							uniqueID,
							hitboxBone::getHitbox,
							this::getBonePosition);
				}
				modelHitbox.refresh();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}

		// Set even when reflection failed above, so tick still runs.
		initialized = true;
	}

	@Override
	public int getEntityId() {
		return getId();
	}

	@Override
	public UUID getUniqueId() {
		return getUniqueID();
	}

	@Override
	public void onLevelSync(@NotNull ModelBone bone) {

		// Only a WorldServer can be added and have its tracker adjusted; other worlds are ignored.
		if (!(world instanceof WorldServer worldServer)) {
			return;
		}

		// The entity starts at the base entity's location before it is added; tick moves it to the
		// bone afterwards.
		Location loc = bone.getActiveModel().getModeledEntity().getBase().getLocation();
		setPosition(loc.getX(), loc.getY(), loc.getZ());
		world.addEntity(this);

		// The tracker is looked up by entity id inside RaceConditionUtil.wrapAll rather than right
		// after addEntity, and its range field is set to 0 by reflection.
		RaceConditionUtil.wrapAll(() -> {
			PlayerChunkMap.EntityTracker tracker = worldServer.getChunkProvider().playerChunkMap.trackedEntities
					.get(getEntityId());
			try {
				FieldUtils.getField(PlayerChunkMap.EntityTracker.class, NMSFields.TRACKEDENTITY_range)
						.setInt(tracker, 0);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}, 1L, 10);
	}

	@Override
	public boolean damageEntity(DamageSource damagesource, float f) {
		// The bone hears of every hit, even when the multiplier then blocks it; the relayed entity
		// gets the scaled amount, e.g. 4 damage at multiplier 1.5 becomes 6, while a multiplier of
		// 0.00001 or less returns false.
		hitboxBone.onHurt(new DamageSourceWrapper(damagesource), f);
		float multiplier = (float) hitboxBone.getDamageMultiplier();
		if (multiplier <= 0.00001) {
			return false;
		}
		return this.relayed.onHurt(new DamageSourceWrapper(damagesource), f * multiplier);
	}

	@Override
	public void onFakeInteract(Player player, EquipmentSlot inHand) {
		// Fake interactions go to the relayed base entity, while onRealInteract sends real ones to
		// the bone.
		relayed.onInteract(player, inHand);
	}

	@Override
	public void onRealInteract(Player player, EquipmentSlot inHand) {
		hitboxBone.onInteract(player, inHand);
	}

	@Override
	public void removeSelf() {
		removeSelf = true;
	}

	@Override
	public void spawn() {
		updateModelHitbox(ModelHitbox::spawn);
	}

	@Override
	public void spawn(Player player) {
		updateModelHitbox(modelHitbox1 -> modelHitbox1.spawn(player));
	}

	@Override
	public void despawn() {
		updateModelHitbox(ModelHitbox::despawn);
	}

	@Override
	public void despawn(Player player) {
		updateModelHitbox(modelHitbox1 -> modelHitbox1.despawn(player));
	}

	@Override
	public void update() {
		updateModelHitbox(ModelHitbox::update);
	}

	/**
	 * Shared guard for spawn, despawn and update: in oriented mode, or before initialize, there is
	 * no slime stack and the call does nothing.
	 */
	private void updateModelHitbox(Consumer<ModelHitbox> consumer) {
		if (modelHitbox != null) {
			consumer.accept(modelHitbox);
		}
	}

	@Override
	public ModelBone getBone() {
		return bone;
	}

	@Override
	public BaseEntity<?> getRelayed() {
		return relayed;
	}

	@Override
	public boolean isUsingOBB() {
		return isUsingOBB;
	}

	public OBB getObb() {
		return obb;
	}

	@Override
	public OrientedBoundingBox getObbInstance() {
		return obbInstance;
	}

	@Override
	public double getYOffset() {
		return yOffset;
	}
}
