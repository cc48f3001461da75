/*
 * Adapts one Minecraft server build's internal entity classes to the model engine's EntityHandler
 * interface, working on Bukkit entities by unwrapping them to their server-side handles. Most
 * methods either swap a mob's internal controller or navigation object for a wrapper through
 * reflective field writes, or create the fake entities a model bone needs. The packet methods
 * build destroy or metadata packets and send them to player sets taken from range managers. One
 * fake hitbox and one reusable metadata item are created in the constructor and shared by every
 * call on the instance.
 */
package com.peldalio.modelengine.nms.v1_19_1_R1.entity;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.generator.Hitbox;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.model.vfx.VFX;
import com.peldalio.modelengine.api.nms.entity.EntityHandler;
import com.peldalio.modelengine.api.nms.entity.fake.BoneRenderer;
import com.peldalio.modelengine.api.nms.entity.fake.DummyRangeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.FakeHitbox;
import com.peldalio.modelengine.api.nms.entity.fake.HandRenderer;
import com.peldalio.modelengine.api.nms.entity.fake.LeashPoint;
import com.peldalio.modelengine.api.nms.entity.fake.MountPoint;
import com.peldalio.modelengine.api.nms.entity.fake.NametagPoint;
import com.peldalio.modelengine.api.nms.entity.fake.SubHitboxEntity;
import com.peldalio.modelengine.api.nms.entity.fake.VFXRenderer;
import com.peldalio.modelengine.api.nms.entity.impl.EmptyLookController;
import com.peldalio.modelengine.api.nms.entity.impl.EmptyMoveController;
import com.peldalio.modelengine.api.nms.entity.impl.EmptyRangeManager;
import com.peldalio.modelengine.api.nms.entity.wrapper.BodyRotationController;
import com.peldalio.modelengine.api.nms.entity.wrapper.LookController;
import com.peldalio.modelengine.api.nms.entity.wrapper.MoveController;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.api.nms.world.IDamageSource;
import com.peldalio.modelengine.api.utils.FieldUtils;
import com.peldalio.modelengine.api.utils.logger.TLogger;
import com.peldalio.modelengine.nms.v1_19_1_R1.NMSFields;
import com.peldalio.modelengine.nms.v1_19_1_R1.NMSUtils;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.controller.BodyRotationControlWrapper;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.controller.LookControlWrapper;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.controller.MoveControlWrapper;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.controller.special.VexMoveControlWrapper;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.DataAccessors;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.bone.BoneRendererImpl;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.bone.HandRendererImpl;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.bone.LeashPointImpl;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.bone.MountPointImpl;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.bone.NametagPointImpl;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.bone.SubHitboxEntityImpl;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.hitbox.FakeHitboxImpl;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.vfx.VFXRendererImpl;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.navigation.FlyingNavigationWrapper;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.navigation.GroundNavigationWrapper;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.navigation.WallClimberNavigationWrapper;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.navigation.WaterBoundNavigationWrapper;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.range.DummyRangeEntityImpl;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.range.PlayerRangeManagerImpl;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.range.RangeManagerImpl;
import com.peldalio.modelengine.nms.v1_19_1_R1.network.NetworkUtils;
import com.peldalio.modelengine.nms.v1_19_1_R1.world.DamageSourceWrapper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.PlayerChunkMap;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.EnumHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EntitySize;
import net.minecraft.world.entity.ai.control.ControllerLook;
import net.minecraft.world.entity.ai.control.ControllerMove;
import net.minecraft.world.entity.ai.goal.PathfinderGoal;
import net.minecraft.world.entity.ai.goal.PathfinderGoalSelector;
import net.minecraft.world.entity.ai.goal.PathfinderGoalWrapped;
import net.minecraft.world.entity.ai.navigation.Navigation;
import net.minecraft.world.entity.ai.navigation.NavigationAbstract;
import net.minecraft.world.entity.ai.navigation.NavigationFlying;
import net.minecraft.world.entity.ai.navigation.NavigationGuardian;
import net.minecraft.world.entity.ai.navigation.NavigationSpider;
import net.minecraft.world.entity.decoration.EntityArmorStand;
import net.minecraft.world.entity.monster.EntityVex;

import org.bukkit.World;
import org.bukkit.craftbukkit.v1_19_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_19_R1.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_19_R1.entity.CraftMob;
import org.bukkit.craftbukkit.v1_19_R1.entity.CraftPlayer;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Slime;
import org.bukkit.inventory.EquipmentSlot;
import org.jetbrains.annotations.Nullable;

public class EntityHandlerImpl implements EntityHandler {

	/**
	 * One fake hitbox for the whole handler, given an id drawn from the server's entity counter at
	 * construction.
	 */
	private final FakeHitbox fakeHitbox;

	/**
	 * Reused by every setSelfFakeInvisible call; its value is overwritten before each packet is
	 * written, so it holds only the last value sent.
	 */
	private final DataWatcher.Item<Byte> commonDataItem;
	/**
	 * Single-element list wrapping commonDataItem, so the shared item can be passed to
	 * DataWatcher.a for serialisation without building a new list per call.
	 */
	private final List<DataWatcher.Item<?>> commonDataList;

	/**
	 * The static counter read from Entity, so ids taken here come from the same sequence the
	 * server uses for its own entities.
	 */
	private AtomicInteger entityCounter;

	public EntityHandlerImpl() {
		try {
			// The counter is static, so the reflective read passes null as the target object.
			entityCounter = (AtomicInteger) FieldUtils.getField(Entity.class, NMSFields.ENTITY_ENTITY_COUNTER).get(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Drawing the fake hitbox id from the counter gives it an id the server will not hand out
		// to another entity that takes its id from the same counter.
		fakeHitbox = new FakeHitboxImpl(entityCounter.incrementAndGet());

		commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0);
		commonDataList = List.of(commonDataItem);
	}

	@Override
	public void setHitbox(org.bukkit.entity.Entity entity, Hitbox hitbox) {
		// A null hitbox leaves the entity's size untouched.
		if (hitbox == null)
			return;

		Entity nms = ((CraftEntity) entity).getHandle();

		try {
			// Width, height and eye height arrive as doubles and are narrowed to float; eye height
			// is written separately, so it is not derived from the height.
			EntitySize box = new EntitySize((float) hitbox.getWidth(), (float) hitbox.getHeight(), true);
			FieldUtils.getField(Entity.class, NMSFields.ENTITY_dimensions).set(nms, box);
			FieldUtils.getField(Entity.class, NMSFields.ENTITY_eyeHeight).setFloat(nms, (float) hitbox.getEyeHeight());

			// Runs after both reflective writes, so box.a and nms.a work with the newly stored
			// dimensions.
			nms.a(box.a(nms.cY()));
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setStepHeight(org.bukkit.entity.Entity entity, double height) {
		((CraftEntity) entity).getHandle().P = (float) height;
	}

	@Override
	public MoveController wrapMoveControl(org.bukkit.entity.Entity entity) {
		// Slimes and non-mobs fall through to an EmptyMoveController that is not attached to any
		// entity.
		if (entity instanceof Mob mob && !(entity instanceof Slime)) {
			EntityInsentient nmsMob = ((CraftMob) mob).getHandle();
			try {
				// The existing controller is read before the swap and handed to the wrapper, so
				// the wrapper keeps a reference to the original.
				ControllerMove moveControl = nmsMob.A();

				ModeledEntity model = ModelEngineAPI.getModeledEntity(entity.getUniqueId());
				MoveController newController;
				// Vexes get their own wrapper; every other mob gets the general
				// MoveControlWrapper.
				if (nmsMob instanceof EntityVex vex)
					newController = new VexMoveControlWrapper(vex, moveControl, model);
				else newController = new MoveControlWrapper(nmsMob, moveControl, model);
				// Replacing the field is what makes the entity use the wrapper; if the write
				// throws, the method falls through to the empty controller instead.
				FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_moveControl).set(nmsMob, newController);
				return newController;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		// Reached for non-mobs, slimes, and when the reflective write fails.
		return new EmptyMoveController();
	}

	@Override
	public LookController wrapLookControl(org.bukkit.entity.Entity entity) {
		if (entity instanceof Mob mob) {
			EntityInsentient nmsMob = ((CraftMob) mob).getHandle();
			try {
				// Like move control, the current controller is captured first and passed into the
				// wrapper before the field is replaced.
				ControllerLook lookControl = nmsMob.z();

				ModeledEntity model = ModelEngineAPI.getModeledEntity(entity.getUniqueId());
				LookController newController = new LookControlWrapper(nmsMob, lookControl, model);
				FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_lookControl).set(nmsMob, newController);
				return newController;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return new EmptyLookController();
	}

	/**
	 * Returns null rather than an empty controller for non-mobs or a failed write, so callers must
	 * check the result.
	 */
	@Nullable
	@Override
	public BodyRotationController wrapBodyRotationControl(org.bukkit.entity.Entity entity) {
		if (entity instanceof Mob mob) {
			EntityInsentient nmsMob = ((CraftMob) mob).getHandle();
			try {
				// Unlike the move and look wrappers, this one is built from the mob alone and is
				// not given the old controller.
				BodyRotationController newController = new BodyRotationControlWrapper(nmsMob);
				FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_bodyRotationControl).set(nmsMob, newController);
				return newController;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public void wrapNavigation(org.bukkit.entity.Entity entity) {
		if (entity instanceof Mob mob) {
			EntityInsentient nmsMob = ((CraftMob) mob).getHandle();
			try {
				Field navField = FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_navigation);
				NavigationAbstract oldNav = nmsMob.D();
				Object wrapper;

				// Tested before Navigation because NavigationSpider extends it and would otherwise
				// take the ground branch.
				if (oldNav instanceof NavigationSpider wallClimberNavigation) {
					wrapper = new WallClimberNavigationWrapper(nmsMob, wallClimberNavigation);
				} else if (oldNav instanceof Navigation groundPathNavigation) {
					wrapper = new GroundNavigationWrapper(nmsMob, groundPathNavigation);
				} else if (oldNav instanceof NavigationFlying flyingPathNavigation) {
					wrapper = new FlyingNavigationWrapper(nmsMob, flyingPathNavigation);
				} else if (oldNav instanceof NavigationGuardian) {
					// The water-bound wrapper is built from the mob only, without the old
					// navigation.
					wrapper = new WaterBoundNavigationWrapper(nmsMob);
				} else {
					TLogger.error("Failed to create custom navigation for entity: " + mob.getUniqueId());
					TLogger.error("Reason: Navigation class type is " + oldNav.getClass().getSimpleName() + ".");
					// Unknown navigation types leave the mob untouched; the error log names the
					// class so the type can be added.
					return;
				}
				// Set before the goal scan so the mob and its goals end up sharing the same
				// wrapper.
				navField.set(nmsMob, wrapper);

				// Goals keep their own reference to the navigation, so point them at the wrapper too
				PathfinderGoalSelector goalSelector = (PathfinderGoalSelector) FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_goalSelector).get(nmsMob);
				for (PathfinderGoalWrapped wrappedGoal : goalSelector.c()) {
					PathfinderGoal goal = wrappedGoal.k();
					// Only fields declared on the goal's own class are scanned; navigation
					// references held in fields inherited from a superclass are not replaced.
					for (Field field : goal.getClass().getDeclaredFields()) {
						field = FieldUtils.getField(goal.getClass(), field.getName());
						Object value = field.get(goal);
						// Every field whose current value is any navigation is repointed, without
						// checking that it was the mob's old one.
						if (value instanceof NavigationAbstract)
							field.set(goal, wrapper);
					}
				}

			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public RangeManager wrapRangeManager(org.bukkit.entity.Entity entity) {
		WorldServer level = ((CraftWorld) entity.getWorld()).getHandle();
		// Looks the entity up by id in the tracker map held by the level's chunk system; an
		// untracked entity gives null.
		PlayerChunkMap.EntityTracker trackedEntity = level.k().a.K.get(entity.getEntityId());
		// With no tracker there is nothing to wrap, so an empty manager is returned.
		if (trackedEntity == null)
			return new EmptyRangeManager();
		// Players get a player-specific manager; all other tracked entities share
		// RangeManagerImpl.
		if (entity instanceof Player player)
			return new PlayerRangeManagerImpl(player, trackedEntity);
		return new RangeManagerImpl(trackedEntity);
	}

	@Override
	public boolean hurt(org.bukkit.entity.Entity entity, IDamageSource damageSource, float damage) {
		Entity nmsEntity = ((CraftEntity) entity).getHandle();
		// The damage source must be a DamageSourceWrapper; any other IDamageSource implementation
		// fails this cast.
		DamageSource nmsDamageSource = ((DamageSourceWrapper) damageSource).getOriginal();

		return nmsEntity.a(nmsDamageSource, damage);
	}

	@Override
	public void interact(org.bukkit.entity.Entity entity, Player player, EquipmentSlot hand) {
		Entity nmsEntity = ((CraftEntity) entity).getHandle();
		EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();

		// EquipmentSlot.HAND maps to EnumHand.a; every other slot, including OFF_HAND, maps to
		// EnumHand.b.
		nmsEntity.a(nmsPlayer, hand == EquipmentSlot.HAND ? EnumHand.a : EnumHand.b);
	}

	@Override
	public BoneRenderer createBoneRenderer(ModelBone bone) {
		return new BoneRendererImpl(bone);
	}

	@Override
	public MountPoint createMountPoint(ModelBone bone) {
		return new MountPointImpl(bone);
	}

	@Override
	public NametagPoint createNametagPoint(ModelBone bone) {
		return new NametagPointImpl(bone);
	}

	@Override
	public LeashPoint createLeashPoint(ModelBone bone) {
		return new LeashPointImpl(bone);
	}

	@Override
	public SubHitboxEntity createSubHitboxEntity(ModelBone bone) {
		World world = bone.getActiveModel().getModeledEntity().getBase().getWorld();
		WorldServer level = ((CraftWorld) world).getHandle();
        SubHitboxEntityImpl hitbox = new SubHitboxEntityImpl(level);
        // onLevelSync(bone) is passed to level.n().c as a task rather than called here, and the
        // hitbox is returned whether or not that task has run.
        level.n().c(() -> hitbox.onLevelSync(bone));
        return hitbox;
	}

	@Override
	public HandRenderer createHandRenderer(ModelBone bone) {
		return new HandRendererImpl(bone);
	}

	@Override
	public VFXRenderer createVFXRenderer(VFX vfx) {
		return new VFXRendererImpl(vfx);
	}

	@Override
	public DummyRangeEntity createDummyRangeEntity(BaseEntity<?> entity) {
		return new DummyRangeEntityImpl(entity);
	}

	@Override
	public void broadcastSpawnPacket(BaseEntity<?> entity, boolean excludeSelf) {
		Set<Player> playerSet;
		RangeManager rangeManager = entity.getRangeManager();
		// With excludeSelf set and a Disguise manager, only its viewers are targeted; otherwise
		// every player in range is. Without a Disguise manager, excludeSelf has no effect.
		if (excludeSelf && rangeManager instanceof RangeManager.Disguise disguiseRangeManager) {
			playerSet = disguiseRangeManager.getViewers();
		} else {
			playerSet = rangeManager.getPlayerInRange();
		}
		for (Player player : playerSet) {
			// Each chosen player is spawned through the range manager itself rather than by a
			// packet built here.
			rangeManager.forceSpawn(player);
		}
	}

	@Override
	public void broadcastDespawnPacket(BaseEntity<?> entity, boolean excludeSelf) {
		// Destroy packet for this one entity id; the target set is chosen the same way as in
		// broadcastSpawnPacket.
		PacketPlayOutEntityDestroy removeEntitiesPacket = new PacketPlayOutEntityDestroy(
				entity.getEntityId()
		);
		RangeManager rangeManager = entity.getRangeManager();
		if (excludeSelf && rangeManager instanceof RangeManager.Disguise disguiseRangeManager) {
			NetworkUtils.send(disguiseRangeManager.getViewers(), removeEntitiesPacket);
		} else {
			NetworkUtils.send(rangeManager.getPlayerInRange(), removeEntitiesPacket);
		}
	}

	@Override
	public void hideBoundSubHitboxEntity(ModeledEntity model, org.bukkit.entity.Entity entity) {
		RangeManager boundRangeManager = wrapRangeManager(entity);
		// A render distance of zero on the bound entity's own tracker stops new spawns to viewers;
		// the destroy packet below removes it for players who already see it.
		boundRangeManager.setRenderDistance(0);
		PacketPlayOutEntityDestroy removeEntitiesPacket = new PacketPlayOutEntityDestroy(
				entity.getEntityId()
		);
		RangeManager modelRangeManager = model.getRangeManager();
		// The destroy goes to players in range of the model, not of the bound entity, since those
		// are the ones who see the model it belongs to.
		NetworkUtils.send(modelRangeManager.getPlayerInRange(), removeEntitiesPacket);
	}

	@Override
	public void setSelfFakeInvisible(Player player, boolean flag) {
		EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();

		// Starts from the player's current flag byte, so the other bits sent stay as the server
		// holds them.
		byte flags = nmsPlayer.ai().a(DataAccessors.COMMON_DATA);
		// When flag is false the current flags go out unchanged, resending the server's own value.
		byte bit = flag ? NMSUtils.setBit(flags, 5, true) : flags;
		// Writes into the shared item, which is then serialised through commonDataList below.
		commonDataItem.a(bit);

		PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
		// Packet body is the player's entity id followed by the serialised data list, written into
		// one buffer before the packet is built from it.
		byteBuf.d(player.getEntityId());
		DataWatcher.a(commonDataList, byteBuf);
		PacketPlayOutEntityMetadata meta = new PacketPlayOutEntityMetadata(
				byteBuf
		);
		// Sent only to the player themself, so other viewers keep seeing the server's real flags.
		NetworkUtils.send(player, meta);
	}

	@Override
	public void setYHeadRot(org.bukkit.entity.Entity entity, float rot) {
		if (entity instanceof LivingEntity mob) {
			EntityLiving nmsMob = ((CraftLivingEntity) mob).getHandle();
			// Armor stands take the head rotation through o(rot); other living entities get field
			// aZ set directly.
			if (nmsMob instanceof EntityArmorStand armorStand)
				armorStand.o(rot);
			else nmsMob.aZ = rot;
		}
	}

	@Override
	public void setYBodyRot(org.bukkit.entity.Entity entity, float rot) {
		if (entity instanceof LivingEntity mob) {
			EntityLiving nmsMob = ((CraftLivingEntity) mob).getHandle();
			// Non-living entities are ignored, as in the other rotation setters.
			nmsMob.aX = rot;
		}
	}

	@Override
	public float getYHeadRot(org.bukkit.entity.Entity entity) {
		if (entity instanceof LivingEntity mob) {
			EntityLiving nmsMob = ((CraftLivingEntity) mob).getHandle();
			// Non-living entities give 0 here and in the other rotation getters below.
			return nmsMob.getBukkitYaw();
		}
		return 0;
	}

	@Override
	public float getXHeadRot(org.bukkit.entity.Entity entity) {
		if (entity instanceof LivingEntity mob) {
			EntityLiving nmsMob = ((CraftLivingEntity) mob).getHandle();
			return nmsMob.ds();
		}
		return 0;
	}


	@Override
	public float getYBodyRot(org.bukkit.entity.Entity entity) {
		if (entity instanceof LivingEntity mob) {
			EntityLiving nmsMob = ((CraftLivingEntity) mob).getHandle();
			return nmsMob.aX;
		}
		return 0;
	}

	@Override
	public boolean isMoving(org.bukkit.entity.Entity entity) {
		Entity nmsEntity = ((CraftEntity) entity).getHandle();
		// Only X and Z are compared, so purely vertical motion does not count as moving.
		double dX = nmsEntity.df() - nmsEntity.M;
		double dZ = nmsEntity.dl() - nmsEntity.O;

		// Squared horizontal distance against a fixed threshold avoids a square root; for example
		// dX 0.0003 and dZ 0.0004 give 0.00000025, just under the threshold, so isMoving returns
		// false.
		return dX * dX + dZ * dZ > 2.500000277905201E-7;
	}

	@Override
	public void setCollisionExemptions(LivingEntity entity, org.bukkit.entity.Entity exempted, boolean flag) {

		// True adds the exempted entity's UUID to the living entity's collision exemptions; false
		// removes it.
		if (flag) {
			entity.getCollidableExemptions().add(exempted.getUniqueId());
		} else {
			entity.getCollidableExemptions().remove(exempted.getUniqueId());
		}
	}

	@Override
	public FakeHitbox getFakeHitbox() {
		return fakeHitbox;
	}

	/**
	 * Returns the same counter the constructor drew the fake hitbox id from, so callers can
	 * allocate ids from that sequence.
	 */
	@Override
	public AtomicInteger getEntityCounter() {
		return entityCounter;
	}
}
