/*
 * Connects ModelEngine's entity API to this server build's internal entity classes. It unwraps
 * Bukkit entities to their internal handles and reads or writes private fields through FieldUtils,
 * using the names in NMSFields. It also replaces move, look, body rotation and navigation
 * controllers with wrapper objects. It builds the per-bone renderers and attachment points,
 * choosing the implementation class from the active model's animation mode, and sends spawn,
 * despawn and metadata packets through range managers. One DynamicHitbox, the server's entity
 * counter and a reusable metadata item are set up in the constructor and live as long as the
 * handler.
 */
package com.peldalio.modelengine.nms.v1_18_R2.entity;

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
import com.peldalio.modelengine.nms.v1_18_R2.NMSFields;
import com.peldalio.modelengine.nms.v1_18_R2.NMSUtils;
import com.peldalio.modelengine.nms.v1_18_R2.entity.controller.BodyRotationControlWrapper;
import com.peldalio.modelengine.nms.v1_18_R2.entity.controller.LookControlWrapper;
import com.peldalio.modelengine.nms.v1_18_R2.entity.controller.MoveControlWrapper;
import com.peldalio.modelengine.nms.v1_18_R2.entity.controller.special.VexMoveControlWrapper;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.DataAccessors;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.bone.BoneRendererImplAC;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.bone.BoneRendererImplB;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.bone.HandRendererImplAC;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.bone.HandRendererImplB;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.bone.LeashPointImplAC;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.bone.LeashPointImplB;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.bone.MountPointImplAC;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.bone.MountPointImplB;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.bone.NametagPointImplAC;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.bone.NametagPointImplB;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.bone.SubHitboxEntityImpl;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.hitbox.DynamicHitboxImpl;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.hitbox.ModelHitboxImpl;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.vfx.VFXRendererImpl;
import com.peldalio.modelengine.nms.v1_18_R2.entity.navigation.FlyingNavigationWrapper;
import com.peldalio.modelengine.nms.v1_18_R2.entity.navigation.GroundNavigationWrapper;
import com.peldalio.modelengine.nms.v1_18_R2.entity.navigation.WallClimberNavigationWrapper;
import com.peldalio.modelengine.nms.v1_18_R2.entity.navigation.WaterBoundNavigationWrapper;
import com.peldalio.modelengine.nms.v1_18_R2.entity.range.DummyRangeEntityImpl;
import com.peldalio.modelengine.nms.v1_18_R2.entity.range.PlayerRangeManagerImpl;
import com.peldalio.modelengine.nms.v1_18_R2.entity.range.RangeManagerImpl;
import com.peldalio.modelengine.nms.v1_18_R2.network.NetworkUtils;
import com.peldalio.modelengine.nms.v1_18_R2.world.DamageSourceWrapper;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.server.level.PlayerChunkMap;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.EnumHand;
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

import org.bukkit.craftbukkit.v1_18_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftMob;
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftPlayer;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Slime;
import org.bukkit.inventory.EquipmentSlot;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every method that casts to CraftEntity, CraftMob, CraftLivingEntity, CraftPlayer or CraftWorld
 * needs the Bukkit objects of this server build; any other implementation ends in a
 * ClassCastException.
 */
public class EntityHandlerImpl implements EntityHandler {

    /**
     * Built once in the constructor around entityCounter, and getDynamicHitbox returns this same
     * instance each time.
     */
    private final DynamicHitbox dynamicHitbox;
    /**
     * The static counter object read from Entity by reflection, so users of getEntityCounter share
     * the server's own AtomicInteger. It cannot be final because its only assignment sits inside a
     * try block; if the lookup throws, it stays null.
     */
    private AtomicInteger entityCounter;

    /**
     * A single metadata item for DataAccessors.COMMON_DATA, starting at 0; setSelfFakeInvisible
     * overwrites its value on each call instead of allocating a new item.
     */
    private final DataWatcher.Item<Byte> commonDataItem;
    /**
     * An immutable one-element list around commonDataItem, so serializing it always writes
     * whatever value was last stored in the item.
     */
    private final List<DataWatcher.Item<?>> commonDataList;

    public EntityHandlerImpl() {
        try {
            // get(null) reads a static field, and the result is cast to AtomicInteger.
            entityCounter = (AtomicInteger) FieldUtils.getField(Entity.class, NMSFields.ENTITY_ENTITY_COUNTER).get(null);
        } catch (Exception e) {
            // The failure is only printed; construction carries on and dynamicHitbox is handed a
            // null counter.
            e.printStackTrace();
        }
        dynamicHitbox = new DynamicHitboxImpl(entityCounter);

        commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0);
        commonDataList = List.of(commonDataItem);
    }

    @Override
    public void setHitbox(org.bukkit.entity.Entity base, @NotNull Hitbox hitbox) {
        Entity nms = ((CraftEntity) base).getHandle();
        try {
            // EntitySize holds a single width, so the largest hitbox width is used for the
            // footprint and the height is taken as is, both narrowed to float.
            EntitySize size = new EntitySize((float) hitbox.getMaxWidth(), (float) hitbox.getHeight(), true);
            // Dimensions and eye height are written straight into the private fields. An
            // IllegalAccessException partway through leaves any field already set in place and
            // skips the call to nms.a.
            FieldUtils.getField(Entity.class, NMSFields.ENTITY_dimensions).set(nms, size);
            FieldUtils.getField(Entity.class, NMSFields.ENTITY_eyeHeight).setFloat(nms, (float) hitbox.getEyeHeight());
            // Runs only after both fields hold the new values; the new size is combined with
            // nms.cV() through size.a and passed to nms.a.
            nms.a(size.a(nms.cV()));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setStepHeight(org.bukkit.entity.Entity base, double stepHeight) {
        Entity nms = ((CraftEntity) base).getHandle();
        // The value is narrowed to float and stored directly in field P, with no range check.
        nms.P = (float) stepHeight;
    }

    @Override
    public MoveController wrapMoveControl(org.bukkit.entity.Entity base) {
        // Slimes are left unwrapped and, like entities that are not mobs, receive an
        // EmptyMoveController.
        if (base instanceof Mob && !(base instanceof Slime)) {
            EntityInsentient nms = ((CraftMob) base).getHandle();
            try {
                // The controller returned by A() is kept inside the wrapper, which is then written
                // over the MOB_moveControl field.
                ControllerMove controllerMove = nms.A();
                ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(base.getUniqueId());

                MoveControlWrapper moveControlWrapper;
                // Vex mobs get their own wrapper subclass, and every other mob gets the plain
                // MoveControlWrapper.
                if (nms instanceof EntityVex vex) {
                    moveControlWrapper = new VexMoveControlWrapper(vex, controllerMove, modeledEntity);
                } else {
                    moveControlWrapper = new MoveControlWrapper(nms, controllerMove, modeledEntity);
                }

                FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_moveControl).set(nms, moveControlWrapper);
                return moveControlWrapper;
            } catch (IllegalAccessException e) {
                // On a reflection failure, the stack trace is printed and control falls through to
                // an EmptyMoveController, even though a wrapper was already built.
                e.printStackTrace();
            }
        }
        return new EmptyMoveController();
    }

    @Override
    public LookController wrapLookControl(org.bukkit.entity.Entity base) {
        // Unlike move control, slimes are wrapped here too; an entity that is not a mob, or a
        // failed field write, yields an EmptyLookController.
        if (base instanceof Mob) {
            EntityInsentient nms = ((CraftMob) base).getHandle();
            try {
                ControllerLook controllerLook = nms.z();
                ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(base.getUniqueId());
                // Holds the controller from z() and the modeled entity looked up by UUID, then
                // replaces the MOB_lookControl field.
                LookControlWrapper lookControlWrapper = new LookControlWrapper(nms, controllerLook, modeledEntity);
                FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_lookControl).set(nms, lookControlWrapper);
                return lookControlWrapper;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return new EmptyLookController();
    }

    @Nullable
    @Override
    public BodyRotationController wrapBodyRotationControl(org.bukkit.entity.Entity base) {
        // This wrapper needs only the handle, with no existing controller or modeled entity passed
        // in.
        if (base instanceof Mob) {
            EntityInsentient nms = ((CraftMob) base).getHandle();
            try {
                BodyRotationControlWrapper wrapper = new BodyRotationControlWrapper(nms);
                FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_bodyRotationControl).set(nms, wrapper);
                return wrapper;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        // Returns null instead of an empty controller for entities that are not mobs or when the
        // field write fails, which is why the method is marked Nullable.
        return null;
    }

    @Override
    public void wrapNavigation(org.bukkit.entity.Entity base) {
        if (base instanceof Mob) {
            EntityInsentient nms = ((CraftMob) base).getHandle();
            try {
                // The field is looked up before the type checks, so an unsupported navigation type
                // still does the lookup but changes nothing.
                Field f = FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_navigation);
                NavigationAbstract abstractNavigation = nms.D();

                Object newNav;
                // NavigationSpider must be tested before Navigation because it extends Navigation;
                // in the reverse order, spiders would get the ground wrapper.
                if (abstractNavigation instanceof NavigationSpider spider) {
                    newNav = new WallClimberNavigationWrapper(nms, spider);
                } else  if (abstractNavigation instanceof Navigation navigation) {
                    newNav = new GroundNavigationWrapper(nms, navigation);
                } else if (abstractNavigation instanceof NavigationFlying flying) {
                    newNav = new FlyingNavigationWrapper(nms, flying);
                } else if (abstractNavigation instanceof NavigationGuardian) {
                    newNav = new WaterBoundNavigationWrapper(nms);
                } else {
                    // Unsupported types are logged with the entity type, UUID and navigation class
                    // name, and the method returns before any field changes.
                    TLogger.warn("Failed to create custom navigation for " + base.getType() + ": " + base.getUniqueId());
                    TLogger.warn("Reason: Navigation class type is " + abstractNavigation.getClass().getSimpleName() + ".");
                    return;
                }
                // The mob's own field is replaced first; goals built earlier still hold the old
                // navigation, and the next step patches them.
                f.set(nms, newNav);

                PathfinderGoalSelector selector = (PathfinderGoalSelector) FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_goalSelector).get(nms);
                // newNav is typed Object, so it is cast back to NavigationAbstract for the goal
                // walk, which runs through RaceConditionUtil.wrapConmod.
                RaceConditionUtil.wrapConmod(() -> replaceNavigation(selector, (NavigationAbstract) newNav));

            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Walks every wrapped goal returned by c(), takes the goal object from k(), and replaces with
     * newNav any value that is a NavigationAbstract in a field declared directly on that goal's
     * runtime class. Fields inherited from superclasses are not visited, and null fields are left
     * alone because instanceof is false for null.
     */
    private void replaceNavigation(PathfinderGoalSelector selector, NavigationAbstract newNav) {
        try {
            for (PathfinderGoalWrapped goal : selector.c()) {
                PathfinderGoal goalKey = goal.k();
                for (Field field : goalKey.getClass().getDeclaredFields()) {
                    Field f = FieldUtils.getField(goalKey.getClass(), field.getName());
                    if (f.get(goalKey) instanceof NavigationAbstract) {
                        f.set(goalKey, newNav);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            // An IllegalAccessException on any field ends the whole walk, leaving the rest of the
            // goals unpatched.
            e.printStackTrace();
        }
    }

    @Override
    public RangeManager wrapRangeManager(org.bukkit.entity.Entity base) {
        // The tracker map is keyed by entity id, as the suppliers below use it, and the cast to
        // the generic map type is unchecked.
        Int2ObjectMap<PlayerChunkMap.EntityTracker> trackers =
                (Int2ObjectMap<PlayerChunkMap.EntityTracker>) ((CraftWorld) base.getWorld()).getHandle().k().a.J;
        // The tracker is looked up lazily, since it may not exist yet when the manager is created
        if (base instanceof Player player) {
            // Players get the player-specific manager; each supplier reads the entity id and looks
            // it up again on every call.
            return new PlayerRangeManagerImpl(player, () -> trackers.get(base.getEntityId()));
        }
        return new RangeManagerImpl(((CraftEntity) base).getHandle(), () -> trackers.get(base.getEntityId()));
    }

    @Override
    public boolean hurt(org.bukkit.entity.Entity base, IDamageSource damageSource, float original) {
        Entity nms = ((CraftEntity) base).getHandle();
        // damageSource must be a DamageSourceWrapper because it is unwrapped to its original
        // source; the boolean from nms.a is returned unchanged.
        return nms.a(((DamageSourceWrapper)damageSource).getOriginal(), original);
    }

    @Override
    public void interact(org.bukkit.entity.Entity base, Player player, EquipmentSlot slot) {
        Entity nms = ((CraftEntity) base).getHandle();
        // Only EquipmentSlot.HAND maps to EnumHand.a; every other slot, including armor slots,
        // maps to EnumHand.b.
        nms.a(((CraftPlayer) player).getHandle(), slot == EquipmentSlot.HAND ? EnumHand.a : EnumHand.b);
    }

    @Override
    public BoneRenderer createBoneRenderer(ModelBone modelBone) {
        // Modes A and C share one implementation class and differ only in the boolean flag, false
        // for A and true for C, while mode B has its own class. The mount, nametag, leash and hand
        // factories below repeat this mapping.
        return switch (modelBone.getActiveModel().getAnimationMode()) {
            case A -> new BoneRendererImplAC(modelBone, false);
            case B -> new BoneRendererImplB(modelBone);
            case C -> new BoneRendererImplAC(modelBone, true);
        };
    }

    @Override
    public MountPoint createMountPoint(ModelBone modelBone) {
        // Same A/B/C split as createBoneRenderer, with the AC class taking the flag.
        return switch (modelBone.getActiveModel().getAnimationMode()) {
            case A -> new MountPointImplAC(modelBone, false);
            case B -> new MountPointImplB(modelBone);
            case C -> new MountPointImplAC(modelBone, true);
        };
    }

    @Override
    public NametagPoint createNametagPoint(ModelBone modelBone) {
        // Same mapping again, with a result for each of the three modes.
        return switch (modelBone.getActiveModel().getAnimationMode()) {
            case A -> new NametagPointImplAC(modelBone, false);
            case B -> new NametagPointImplB(modelBone);
            case C -> new NametagPointImplAC(modelBone, true);
        };
    }

    @Override
    public LeashPoint createLeashPoint(ModelBone modelBone) {
        // Leash points follow the same mode mapping.
        return switch (modelBone.getActiveModel().getAnimationMode()) {
            case A -> new LeashPointImplAC(modelBone, false);
            case B -> new LeashPointImplB(modelBone);
            case C -> new LeashPointImplAC(modelBone, true);
        };
    }

    @Override
    public SubHitboxEntity createSubHitboxEntity(ModelBone modelBone) {
        // The world is reached through the bone's active model, modeled entity and base entity, so
        // all of them must be set when this is called.
        WorldServer level = ((CraftWorld) modelBone.getActiveModel().getModeledEntity().getBase().getWorld()).getHandle();
        SubHitboxEntityImpl subHitboxEntity = new SubHitboxEntityImpl(level);
        // onLevelSync(modelBone) is not called here; it is handed as a lambda to level.n().c, and
        // the entity is returned right away.
        level.n().c(() -> subHitboxEntity.onLevelSync(modelBone));
        return subHitboxEntity;
    }

    @Override
    public HandRenderer createHandRenderer(ModelBone modelBone) {
        // Hand renderers use the same mode mapping as the other bone factories.
        return switch (modelBone.getActiveModel().getAnimationMode()) {
            case A -> new HandRendererImplAC(modelBone, false);
            case B -> new HandRendererImplB(modelBone);
            case C -> new HandRendererImplAC(modelBone, true);
        };
    }

    @Override
    public VFXRenderer createVFXRenderer(VFX vfx) {
        return new VFXRendererImpl(vfx);
    }

    @Override
    public DummyRangeEntity createDummyRangeEntity(BaseEntity<?> base) {
        return new DummyRangeEntityImpl(base);
    }

    @Override
    public ModelHitbox createModelHitbox(BaseEntity<?> base) {
        return new ModelHitboxImpl(base);
    }

    @Override
    public void broadcastSpawnPacket(BaseEntity<?> entity, boolean spawn) {
        RangeManager rangeManager = entity.getRangeManager();
        Set<Player> players;
        // With spawn true and a disguise range manager, the spawn goes to that manager's viewers;
        // in every other case it goes to the players currently in range.
        if (spawn && rangeManager instanceof RangeManager.Disguise)
            players = ((RangeManager.Disguise) rangeManager).getViewers();
        else
            players = rangeManager.getPlayerInRange();

        // Spawning is left to forceSpawn for each player, so no packet is built here.
        players.forEach(rangeManager::forceSpawn);
    }

    @Override
    public void broadcastDespawnPacket(BaseEntity<?> entity, boolean despawn) {
        // The destroy packet is built before the null check and is dropped when there is no range
        // manager.
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(entity.getEntityId());
        RangeManager rangeManager = entity.getRangeManager();

        if (rangeManager == null)
            return;

        // Chooses recipients the same way as broadcastSpawnPacket: disguise viewers when despawn
        // is true, otherwise the players in range.
        if (despawn && rangeManager instanceof RangeManager.Disguise)
            NetworkUtils.send(((RangeManager.Disguise) rangeManager).getViewers(), packet);
        else
            NetworkUtils.send(rangeManager.getPlayerInRange(), packet);
    }

    @Override
    public void hideBoundSubHitboxEntity(ModeledEntity modeledEntity, org.bukkit.entity.Entity target) {
        // A new range manager is built for the target with render distance 0. A destroy packet for
        // the target's id then goes to everyone in range of the modeled entity, so their clients
        // drop the target.
        wrapRangeManager(target).setRenderDistance(0);
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(target.getEntityId());
        NetworkUtils.send(modeledEntity.getRangeManager().getPlayerInRange(), packet);
    }

    @Override
    public void setSelfFakeInvisible(Player player, boolean status) {
        net.minecraft.world.entity.player.EntityHuman human = ((CraftPlayer) player).getHandle();

        // Starts from the player's current COMMON_DATA byte, read through ai().
        byte data = human.ai().a(DataAccessors.COMMON_DATA);
        // Only true sets bit 5; with false the current byte is sent unchanged, so this call never
        // clears a bit the server value already has set.
        if (status)
            data = NMSUtils.setBit(data, 5, true);

        // Overwrites the shared item, so the list serialized next carries this byte.
        commonDataItem.a(data);

        // The packet body is written by hand: first the entity id, then the item list through
        // DataWatcher.a, and the metadata packet is built from that buffer.
        PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
        byteBuf.d(player.getEntityId());
        DataWatcher.a(commonDataList, byteBuf);
        PacketPlayOutEntityMetadata packet = new PacketPlayOutEntityMetadata(byteBuf);

        // Sent only to the player whose data this is, so other viewers keep receiving the server's
        // own value.
        NetworkUtils.send(player, packet);
    }

    @Override
    public void setYHeadRot(org.bukkit.entity.Entity base, float value) {
        if (base instanceof LivingEntity) {
            EntityLiving nms = ((CraftLivingEntity) base).getHandle();
            // Armor stands go through o(value) rather than a direct write to aZ; entities that are
            // not living are ignored.
            if (nms instanceof EntityArmorStand) {
                nms.o(value);
            } else {
                nms.aZ = value;
            }
        }
    }

    @Override
    public void setYBodyRot(org.bukkit.entity.Entity base, float value) {
        if (base instanceof LivingEntity) {
            EntityLiving nms = ((CraftLivingEntity) base).getHandle();
            // Writes field aX, the same field getYBodyRot reads back; entities that are not living
            // are ignored.
            nms.aX = value;
        }
    }

    @Override
    public float getYHeadRot(org.bukkit.entity.Entity base) {
        if (base instanceof LivingEntity) {
            EntityLiving nms = ((CraftLivingEntity) base).getHandle();
            // Reads through getBukkitYaw rather than the aZ field that setYHeadRot writes;
            // entities that are not living give 0.
            return nms.getBukkitYaw();
        }
        return 0;
    }

    @Override
    public float getXHeadRot(org.bukkit.entity.Entity base) {
        if (base instanceof LivingEntity) {
            EntityLiving nms = ((CraftLivingEntity) base).getHandle();
            // Returns the value of do_(), or 0 for entities that are not living.
            return nms.do_();
        }
        return 0;
    }

    @Override
    public float getYBodyRot(org.bukkit.entity.Entity base) {
        if (base instanceof LivingEntity) {
            EntityLiving nms = ((CraftLivingEntity) base).getHandle();
            // Returns field aX directly, matching setYBodyRot, or 0 for entities that are not
            // living.
            return nms.aX;
        }
        return 0;
    }

    @Override
    public boolean isMoving(org.bukkit.entity.Entity base) {
        Entity nms = ((CraftEntity)base).getHandle();
        // Only horizontal change counts: dx and dz are the values from dc() and di() minus fields
        // M and O, and the squared distance must exceed 2.5000002E-7. For example, dx = 0.0003 and
        // dz = 0.0004 give 9e-8 + 1.6e-7 = 2.5e-7, which is not above the threshold, so the entity
        // counts as not moving.
        double dx = nms.dc() - nms.M;
        double dz = nms.di() - nms.O;
        double distanceSquared = dx * dx + dz * dz;
        // The float literal is widened to double for the comparison.
        return distanceSquared > 2.5000002E-7F;
    }

    @Override
    public DynamicHitbox getDynamicHitbox() {
        return dynamicHitbox;
    }

    @Override
    public AtomicInteger getEntityCounter() {
        // Null if the constructor's reflective read failed.
        return entityCounter;
    }
}
