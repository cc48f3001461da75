/*
 * Adapts Bukkit entities to the 1.16 server internals for the model engine, mostly by reaching
 * into server objects through reflection and public fields. It sizes hitboxes and swaps a mob's
 * move, look, body-rotation and navigation controllers for wrappers, including the navigation
 * references held inside its goals. It builds the engine's per-bone helpers, choosing an
 * implementation from the model's animation mode. It also sends spawn, despawn and metadata
 * packets through each entity's range manager. The constructor must run first, because it shares
 * the server's static entity-id counter with the dynamic hitbox and prepares the metadata item
 * that later calls overwrite and send.
 */
package com.peldalio.modelengine.nms.v1_16_R3.entity;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.generator.Hitbox;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.model.vfx.VFX;
import com.peldalio.modelengine.api.nms.entity.EntityHandler;
import com.peldalio.modelengine.api.nms.entity.fake.BoneRenderer;
import com.peldalio.modelengine.api.nms.entity.fake.DummyRangeEntity;
import com.peldalio.modelengine.api.nms.entity.fake.HandRenderer;
import com.peldalio.modelengine.api.nms.entity.fake.LeashPoint;
import com.peldalio.modelengine.api.nms.entity.fake.MountPoint;
import com.peldalio.modelengine.api.nms.entity.fake.NametagPoint;
import com.peldalio.modelengine.api.nms.entity.fake.SubHitboxEntity;
import com.peldalio.modelengine.api.nms.entity.fake.VFXRenderer;
import com.peldalio.modelengine.api.nms.entity.hitbox.DynamicHitbox;
import com.peldalio.modelengine.api.nms.entity.hitbox.ModelHitbox;
import com.peldalio.modelengine.api.nms.entity.impl.EmptyLookController;
import com.peldalio.modelengine.api.nms.entity.impl.EmptyMoveController;
import com.peldalio.modelengine.api.nms.entity.wrapper.BodyRotationController;
import com.peldalio.modelengine.api.nms.entity.wrapper.LookController;
import com.peldalio.modelengine.api.nms.entity.wrapper.MoveController;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.api.nms.world.IDamageSource;
import com.peldalio.modelengine.api.utils.FieldUtils;
import com.peldalio.modelengine.api.utils.RaceConditionUtil;
import com.peldalio.modelengine.api.utils.logger.TLogger;
import com.peldalio.modelengine.nms.v1_16_R3.NMSFields;
import com.peldalio.modelengine.nms.v1_16_R3.NMSUtils;
import com.peldalio.modelengine.nms.v1_16_R3.entity.controller.BodyRotationControlWrapper;
import com.peldalio.modelengine.nms.v1_16_R3.entity.controller.LookControlWrapper;
import com.peldalio.modelengine.nms.v1_16_R3.entity.controller.MoveControlWrapper;
import com.peldalio.modelengine.nms.v1_16_R3.entity.controller.special.VexMoveControlWrapper;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.DataAccessors;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.bone.BoneRendererImplAC;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.bone.BoneRendererImplB;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.bone.HandRendererImplAC;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.bone.HandRendererImplB;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.bone.LeashPointImplAC;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.bone.LeashPointImplB;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.bone.MountPointImplAC;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.bone.MountPointImplB;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.bone.NametagPointImplAC;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.bone.NametagPointImplB;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.bone.SubHitboxEntityImpl;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.hitbox.DynamicHitboxImpl;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.hitbox.ModelHitboxImpl;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.vfx.VFXRendererImpl;
import com.peldalio.modelengine.nms.v1_16_R3.entity.navigation.FlyingNavigationWrapper;
import com.peldalio.modelengine.nms.v1_16_R3.entity.navigation.GroundNavigationWrapper;
import com.peldalio.modelengine.nms.v1_16_R3.entity.navigation.WallClimberNavigationWrapper;
import com.peldalio.modelengine.nms.v1_16_R3.entity.navigation.WaterBoundNavigationWrapper;
import com.peldalio.modelengine.nms.v1_16_R3.entity.range.DummyRangeEntityImpl;
import com.peldalio.modelengine.nms.v1_16_R3.entity.range.PlayerRangeManagerImpl;
import com.peldalio.modelengine.nms.v1_16_R3.entity.range.RangeManagerImpl;
import com.peldalio.modelengine.nms.v1_16_R3.network.NetworkUtils;
import com.peldalio.modelengine.nms.v1_16_R3.world.DamageSourceWrapper;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;

import net.minecraft.server.v1_16_R3.ControllerLook;
import net.minecraft.server.v1_16_R3.ControllerMove;
import net.minecraft.server.v1_16_R3.DataWatcher;
import net.minecraft.server.v1_16_R3.Entity;
import net.minecraft.server.v1_16_R3.EntityArmorStand;
import net.minecraft.server.v1_16_R3.EntityInsentient;
import net.minecraft.server.v1_16_R3.EntityLiving;
import net.minecraft.server.v1_16_R3.EntitySize;
import net.minecraft.server.v1_16_R3.EntityVex;
import net.minecraft.server.v1_16_R3.EnumHand;
import net.minecraft.server.v1_16_R3.Navigation;
import net.minecraft.server.v1_16_R3.NavigationAbstract;
import net.minecraft.server.v1_16_R3.NavigationFlying;
import net.minecraft.server.v1_16_R3.NavigationGuardian;
import net.minecraft.server.v1_16_R3.NavigationSpider;
import net.minecraft.server.v1_16_R3.Packet;
import net.minecraft.server.v1_16_R3.PacketDataSerializer;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R3.PathfinderGoal;
import net.minecraft.server.v1_16_R3.PathfinderGoalSelector;
import net.minecraft.server.v1_16_R3.PathfinderGoalWrapped;
import net.minecraft.server.v1_16_R3.PlayerChunkMap;
import net.minecraft.server.v1_16_R3.WorldServer;

import org.bukkit.craftbukkit.v1_16_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftMob;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Slime;
import org.bukkit.inventory.EquipmentSlot;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unchecked")
public class EntityHandlerImpl implements EntityHandler {

    /**
     * Built once in the constructor and handed the server's id counter, so its fake entities take
     * ids from the same sequence as real entities.
     */
    private final DynamicHitbox dynamicHitbox;
    /**
     * The server's own static counter, not a copy; incrementing it anywhere advances the ids that
     * real entities receive.
     */
    @Getter
    private AtomicInteger entityCounter;
    /**
     * A single reusable metadata entry for the shared flags byte; each setSelfFakeInvisible call
     * overwrites its value before sending.
     */
    private final DataWatcher.Item<Byte> commonDataItem;
    /**
     * Holds the same item object as commonDataItem, so a value written to the item is what gets
     * serialized from this list.
     */
    private final List<DataWatcher.Item<?>> commonDataList;

    public EntityHandlerImpl() {
        try {
            // The field is static, so get(null) reads it without an instance; if reflection
            // throws, the stack trace is printed and entityCounter stays null, and that null is
            // what DynamicHitboxImpl receives.
            entityCounter = (AtomicInteger) FieldUtils.getField(Entity.class, NMSFields.ENTITY_ENTITY_COUNTER).get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        dynamicHitbox = new DynamicHitboxImpl(entityCounter);

        // Starts at zero; the value is replaced on every use, so this initial byte is never sent
        // as-is.
        commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0);
        commonDataList = List.of(commonDataItem);
    }

    @Override
    public void setHitbox(org.bukkit.entity.Entity entity, @NotNull Hitbox hitbox) {
        net.minecraft.server.v1_16_R3.Entity e = ((CraftEntity) entity).getHandle();
        try {
            // Width comes from the hitbox's maximum width, so the entity's collision footprint is
            // square at that width whatever the hitbox's other horizontal extent.
            EntitySize dim = new EntitySize((float) hitbox.getMaxWidth(), (float) hitbox.getHeight(), true);
            // The size and eye height are written straight into the entity's fields by reflection,
            // so no resize logic of the entity runs for them.
            FieldUtils.getField(net.minecraft.server.v1_16_R3.Entity.class, NMSFields.ENTITY_dimensions)
                    .set(e, dim);
            FieldUtils.getField(net.minecraft.server.v1_16_R3.Entity.class, NMSFields.ENTITY_eyeHeight)
                    .setFloat(e, (float) hitbox.getEyeHeight());
            // Derives a value from the new size and the entity's current position and passes it to
            // e.a, so it is computed after both field writes.
            e.a(dim.a(e.getPositionVector()));
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void setStepHeight(org.bukkit.entity.Entity entity, double height) {
        net.minecraft.server.v1_16_R3.Entity e = ((CraftEntity) entity).getHandle();
        // The height is narrowed to float and written straight into field G, with no range check.
        e.G = (float) height;
    }

    @Override
    public MoveController wrapMoveControl(org.bukkit.entity.Entity entity) {
        // Slimes are excluded even though they are mobs, so they get the empty controller like
        // non-mobs.
        if (entity instanceof Mob && !(entity instanceof Slime)) {
            EntityInsentient ei = ((CraftMob) entity).getHandle();
            try {
                ControllerMove move = ei.getControllerMove();
                ModeledEntity m = ModelEngineAPI.getModeledEntity(entity.getUniqueId());
                MoveControlWrapper moveControlWrapper;
                // Vexes get their own wrapper subclass; every other mob gets the general one, and
                // both wrap the mob's current controller.
                if (ei instanceof EntityVex vex) {
                    moveControlWrapper = new VexMoveControlWrapper(vex, move, m);
                } else{
                    moveControlWrapper = new MoveControlWrapper(ei, move, m);
                }

                // Replacing the field makes the mob's own AI tick use the wrapper from now on;
                // returning the same object lets the caller drive it.
                FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_moveControl).set(ei, moveControlWrapper);
                return moveControlWrapper;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                // The caller never receives null here: a failed reflective write or a non-mob both
                // yield an inert controller.
                return new EmptyMoveController();
            }
        }
        return new EmptyMoveController();
    }

    @Override
    public LookController wrapLookControl(org.bukkit.entity.Entity entity) {
        if (entity instanceof Mob) {
            EntityInsentient ei = ((CraftMob) entity).getHandle();
            try {
                ControllerLook look = ei.getControllerLook();
                ModeledEntity m = ModelEngineAPI.getModeledEntity(entity.getUniqueId());
                // Wraps the existing look controller so the original stays reachable from inside
                // the wrapper.
                LookControlWrapper lookControlWrapper = new LookControlWrapper(ei, look, m);

                FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_lookControl).set(ei, lookControlWrapper);
                return lookControlWrapper;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return new EmptyLookController();
            }
        }
        return new EmptyLookController();
    }

    @Override
    public @Nullable BodyRotationController wrapBodyRotationControl(org.bukkit.entity.Entity entity) {
        if (entity instanceof Mob) {
            EntityInsentient ei = ((CraftMob) entity).getHandle();
            try {
                // Unlike the move and look variants, this builds the wrapper from the mob alone,
                // with no original controller passed in.
                BodyRotationControlWrapper bodyRotationControlWrapper = new BodyRotationControlWrapper(ei);

                FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_bodyRotationControl).set(ei, bodyRotationControlWrapper);
                return bodyRotationControlWrapper;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                // Returns null rather than an empty controller on failure, matching the @Nullable
                // return; non-mobs also get null.
                return null;
            }
        }
        return null;
    }

    @Override
    public void wrapNavigation(org.bukkit.entity.Entity entity) {
        if (entity instanceof Mob) {
            EntityInsentient e = ((CraftMob) entity).getHandle();
            try {
                Field f = FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_navigation);
                NavigationAbstract na = e.getNavigation();
                NavigationAbstract temp;
                // The spider check must precede the ground check because NavigationSpider is a
                // subclass of Navigation; reordering would give climbers the ground wrapper.
                if (na instanceof NavigationSpider spiderNavigation) {
                    temp = new WallClimberNavigationWrapper(e, spiderNavigation);
                } else if (na instanceof Navigation groundNavigation) {
                    temp = new GroundNavigationWrapper(e, groundNavigation);
                } else if (na instanceof NavigationFlying flyingNavigation) {
                    temp = new FlyingNavigationWrapper(e, flyingNavigation);
                } else if (na instanceof NavigationGuardian) {
                    // Only this branch builds its wrapper without passing the original navigation.
                    temp = new WaterBoundNavigationWrapper(e);
                } else {
                    // Unsupported navigation types are logged and left untouched; the method
                    // returns before the field is set or any goal is edited.
                    TLogger.warn("Failed to create custom navigation for " + entity.getType() + ": " + entity.getUniqueId());
                    TLogger.warn("Reason: Navigation class type is " + na.getClass().getSimpleName() + ".");
                    return;
                }

                // The mob field is replaced first, then the goals; goals that cached the old
                // navigation would otherwise keep steering it.
                f.set(e, temp);

                PathfinderGoalSelector selector = (PathfinderGoalSelector) FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_goalSelector).get(e);
                // temp is assigned in several branches and so isn't effectively final; this copy
                // is what the lambda may capture.
                NavigationAbstract finalTemp = temp;
                // The goal rewrite goes through RaceConditionUtil.wrapConmod instead of being
                // called directly, while the mob field above is set immediately.
                RaceConditionUtil.wrapConmod(() -> replaceNavigation(selector, finalTemp));
            } catch (IllegalAccessException ex) {
                ex.printStackTrace();
            }
        }
    }

    // Goals keep their own reference to the navigation, so swap any such field for the wrapper
    private void replaceNavigation(PathfinderGoalSelector selector, NavigationAbstract na) {
        try {
            // getTasks is cast through a raw Set to reach the wrapped-goal type; each wrapped goal
            // is unwrapped to reach the goal object holding the fields.
            for (PathfinderGoalWrapped w : (Set<PathfinderGoalWrapped>) (Set) selector.getTasks()) {
                PathfinderGoal goal = w.getGoal();
                // getDeclaredFields covers only the goal's concrete class, so a navigation field
                // inherited from a superclass is not replaced.
                for (Field field : goal.getClass().getDeclaredFields()) {
                    Field f = FieldUtils.getField(goal.getClass(), field.getName());
                    // Any field whose current value is a navigation is overwritten, whatever its
                    // name; a null field fails instanceof and is left alone.
                    if (f.get(goal) instanceof NavigationAbstract) {
                        f.set(goal, na);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            // One access failure ends the whole loop, so goals after it keep their old navigation.
            e.printStackTrace();
        }
    }

    @Override
    public RangeManager wrapRangeManager(org.bukkit.entity.Entity entity) {
        // The tracker map is taken from the entity's world at this moment; the suppliers below
        // keep using this map even if the entity later changes world.
        Int2ObjectMap<PlayerChunkMap.EntityTracker> trackedEntities = ((CraftWorld) entity.getWorld()).getHandle().getChunkProvider().playerChunkMap.trackedEntities;
        if (entity instanceof Player player) {
            // The supplier looks the tracker up by id on every call, so it can return null before
            // tracking starts and pick up a tracker created later.
            return new PlayerRangeManagerImpl(player, () -> trackedEntities.get(entity.getEntityId()));
        } else {
            return new RangeManagerImpl(((CraftEntity) entity).getHandle(), () -> trackedEntities.get(entity.getEntityId()));
        }
    }

    @Override
    public boolean hurt(org.bukkit.entity.Entity entity, IDamageSource source, float damage) {
        // The source must be a DamageSourceWrapper; any other IDamageSource implementation fails
        // the cast with a ClassCastException.
        return ((CraftEntity) entity).getHandle().damageEntity(((DamageSourceWrapper) source).getOriginal(), damage);
    }

    @Override
    public void interact(org.bukkit.entity.Entity entity, Player player, EquipmentSlot slot) {
        ((CraftEntity) entity).getHandle().a(((CraftPlayer)player).getHandle(), slot == EquipmentSlot.HAND ? EnumHand.MAIN_HAND : EnumHand.OFF_HAND);
    }

    @Override
    public BoneRenderer createBoneRenderer(ModelBone bone) {
        // Modes A and C share one implementation that differs only by the flag (true for C), while
        // B has its own class; the same split repeats in the factories below.
        return switch (bone.getActiveModel().getAnimationMode()) {
            case A -> new BoneRendererImplAC(bone, false);
            case B -> new BoneRendererImplB(bone);
            case C -> new BoneRendererImplAC(bone, true);
        };
    }

    @Override
    public MountPoint createMountPoint(ModelBone bone) {
        return switch (bone.getActiveModel().getAnimationMode()) {
            case A -> new MountPointImplAC(bone, false);
            case B -> new MountPointImplB(bone);
            case C -> new MountPointImplAC(bone, true);
        };
    }

    @Override
    public NametagPoint createNametagPoint(ModelBone bone) {
        return switch (bone.getActiveModel().getAnimationMode()) {
            case A -> new NametagPointImplAC(bone, false);
            case B -> new NametagPointImplB(bone);
            case C -> new NametagPointImplAC(bone, true);
        };
    }

    @Override
    public LeashPoint createLeashPoint(ModelBone bone) {
        return switch (bone.getActiveModel().getAnimationMode()) {
            case A -> new LeashPointImplAC(bone, false);
            case B -> new LeashPointImplB(bone);
            case C -> new LeashPointImplAC(bone, true);
        };
    }

    @Override public SubHitboxEntity createSubHitboxEntity(ModelBone bone) {
        // The world comes from the modeled entity's base, not from the bone, so the sub-hitbox
        // lives in whatever world that base is in.
        WorldServer world = ((CraftWorld) bone.getActiveModel().getModeledEntity().getBase().getWorld()).getHandle();
        SubHitboxEntityImpl subHitboxEntity = new SubHitboxEntityImpl(world);
        // onLevelSync is handed to the server's executor rather than called here, and the entity
        // is returned without waiting for it.
        world.getMinecraftServer().execute(() -> subHitboxEntity.onLevelSync(bone));
        return subHitboxEntity;
    }

    @Override
    public HandRenderer createHandRenderer(ModelBone bone) {
        return switch (bone.getActiveModel().getAnimationMode()) {
            case A -> new HandRendererImplAC(bone, false);
            case B -> new HandRendererImplB(bone);
            case C -> new HandRendererImplAC(bone, true);
        };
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
    public ModelHitbox createModelHitbox(BaseEntity<?> entity) {
        return new ModelHitboxImpl(entity);
    }

    @Override
    public void broadcastSpawnPacket(BaseEntity<?> entity, boolean first) {
        RangeManager manager = entity.getRangeManager();
        Set<Player> view;
        // On the first broadcast a disguise manager sends to its viewer set; otherwise, or for any
        // other manager, the players currently in range get the spawn.
        if (first && manager instanceof RangeManager.Disguise disguise)
            view = disguise.getViewers();
        else
            view = manager.getPlayerInRange();
        // forceSpawn is called once per viewer, with no check for whether that viewer already sees
        // the entity.
        for (Player viewer : view)
            manager.forceSpawn(viewer);
    }

    @Override
    public void broadcastDespawnPacket(BaseEntity<?> entity, boolean first) {
        // The packet is built before the null check, and a missing range manager means nothing is
        // sent.
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(entity.getEntityId());
        RangeManager manager = entity.getRangeManager();
        if (manager == null) return;
        Set<Player> view;
        // Picks recipients the same way as the spawn broadcast, so a first despawn reaches the
        // same audience as a first spawn.
        if (first && manager instanceof RangeManager.Disguise disguise)
            view = disguise.getViewers();
        else
            view = manager.getPlayerInRange();
        NetworkUtils.send(view, (Packet<?>) packet);
    }

    @Override
    public void hideBoundSubHitboxEntity(ModeledEntity modeledEntity, org.bukkit.entity.Entity boundedEntity) {
        // A fresh range manager wraps the bound entity with render distance zero, so the tracker
        // lookup no longer counts any player as in range.
        wrapRangeManager(boundedEntity).setRenderDistance(0);
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(boundedEntity.getEntityId());
        // The destroy packet goes to players near the modeled entity, not to the bound entity's
        // own viewers.
        NetworkUtils.send(modeledEntity.getRangeManager().getPlayerInRange(), (Packet<?>) packet);
    }

    @Override
    public void setSelfFakeInvisible(Player player, boolean flag) {
        // Reads the player's real flags byte, so clearing the effect sends that byte back
        // unchanged and restores whatever the server holds.
        byte data = ((CraftPlayer) player).getHandle().getDataWatcher().get(DataAccessors.COMMON_DATA);
        // Bit 5 of the shared entity flags marks the entity as invisible
        commonDataItem.a(flag ? NMSUtils.setBit(data, 5, true) : data);

        try {
            // The packet is filled by reading back a buffer written in the packet's own layout,
            // entity id first and then the metadata list, so the write order must match.
            PacketDataSerializer packetDataSerializer = NetworkUtils.createByteBuf();
            packetDataSerializer.d(player.getEntityId());
            NetworkUtils.packMeta(commonDataList, packetDataSerializer);
            PacketPlayOutEntityMetadata packet = new PacketPlayOutEntityMetadata();
            packet.a(packetDataSerializer);
            // Sent to the player alone, so only that player sees the change and everyone else
            // keeps the real flags.
            NetworkUtils.send(player, (Packet<?>) packet);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setYHeadRot(org.bukkit.entity.Entity entity, float yaw) {
        if (entity instanceof LivingEntity livingEntity) {
            EntityLiving handle = ((CraftLivingEntity) livingEntity).getHandle();
            // Armor stands take the value in yaw; every other living entity takes it in aC.
            if (handle instanceof EntityArmorStand) handle.yaw = yaw;
            else handle.aC = yaw;
        }
    }

    @Override
    public void setYBodyRot(org.bukkit.entity.Entity entity, float yaw) {
        if (entity instanceof LivingEntity livingEntity) {
            ((CraftLivingEntity) livingEntity).getHandle().aA = yaw;
        }
    }

    @Override
    public float getYHeadRot(org.bukkit.entity.Entity entity) {
        // Reads getBukkitYaw rather than the field setYHeadRot writes; non-living entities report
        // 0.
        if (entity instanceof LivingEntity livingEntity) return ((CraftLivingEntity) livingEntity).getHandle().getBukkitYaw();
        return 0;
    }

    @Override
    public float getXHeadRot(org.bukkit.entity.Entity entity) {
        if (entity instanceof LivingEntity livingEntity) {
            EntityLiving handle = ((CraftLivingEntity) livingEntity).getHandle();
            // Pitch is read directly from the handle; any non-living entity falls through to 0.
            return handle.pitch;
        }
        return 0;
    }

    @Override
    public float getYBodyRot(org.bukkit.entity.Entity entity) {
        if (entity instanceof LivingEntity livingEntity) {
            EntityLiving handle = ((CraftLivingEntity) livingEntity).getHandle();
            // Reads the same aA field that setYBodyRot writes, so the two round-trip for living
            // entities.
            return handle.aA;
        }
        return 0;
    }

    @Override
    public boolean isMoving(org.bukkit.entity.Entity entity) {
        net.minecraft.server.v1_16_R3.Entity e = ((CraftEntity) entity).getHandle();
        // Only horizontal movement since the last tick counts; a pure vertical change such as
        // falling in place gives zero.
        double dx = e.locX() - e.lastX;
        double dz = e.locZ() - e.lastZ;
        // Squared distance is compared to a small constant instead of taking a square root; dx
        // 0.001 and dz 0 give 1.0E-6, above the threshold, so the entity counts as moving.
        return dx * dx + dz * dz > 2.500000277905201E-7;
    }

    @Override
    public DynamicHitbox getDynamicHitbox() {
        // Returns the instance built in the constructor, so every caller shares one dynamic
        // hitbox.
        return dynamicHitbox;
    }
}
