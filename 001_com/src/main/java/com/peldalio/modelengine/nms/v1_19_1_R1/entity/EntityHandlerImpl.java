/*
 * Connects the plugin's version-neutral entity API to the server's internal entity classes for one
 * server build. Each method unwraps a Bukkit entity to its internal handle. It then calls internal
 * methods directly or uses reflection (FieldUtils with NMSFields names) to replace private fields
 * with wrapper controllers, navigations and sizes. Factory methods build the bone, hitbox, range
 * and VFX helpers, choosing the implementation from the model's animation mode. Packet helpers
 * build destroy and metadata packets and send them through NetworkUtils to the players that a
 * RangeManager reports. One DynamicHitbox and one metadata item are created in the constructor and
 * reused across calls.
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
import com.peldalio.modelengine.nms.v1_19_1_R1.NMSFields;
import com.peldalio.modelengine.nms.v1_19_1_R1.NMSUtils;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.controller.BodyRotationControlWrapper;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.controller.LookControlWrapper;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.controller.MoveControlWrapper;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.controller.special.VexMoveControlWrapper;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.DataAccessors;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.bone.BoneRendererImplAC;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.bone.BoneRendererImplB;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.bone.HandRendererImplAC;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.bone.HandRendererImplB;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.bone.LeashPointImplAC;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.bone.LeashPointImplB;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.bone.MountPointImplAC;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.bone.MountPointImplB;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.bone.NametagPointImplAC;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.bone.NametagPointImplB;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.bone.SubHitboxEntityImpl;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.hitbox.DynamicHitboxImpl;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.hitbox.ModelHitboxImpl;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.vfx.VFXRendererImpl;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.navigation.AmphibiousNavigationWrapper;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.navigation.FlyingNavigationWrapper;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.navigation.GroundNavigationWrapper;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.navigation.WallClimberNavigationWrapper;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.navigation.WaterBoundNavigationWrapper;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.range.DummyRangeEntityImpl;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.range.PlayerRangeManagerImpl;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.range.RangeManagerImpl;
import com.peldalio.modelengine.nms.v1_19_1_R1.network.NetworkUtils;
import com.peldalio.modelengine.nms.v1_19_1_R1.world.DamageSourceWrapper;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.PacketDataSerializer;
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
import net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation;
import net.minecraft.world.entity.ai.navigation.Navigation;
import net.minecraft.world.entity.ai.navigation.NavigationAbstract;
import net.minecraft.world.entity.ai.navigation.NavigationFlying;
import net.minecraft.world.entity.ai.navigation.NavigationGuardian;
import net.minecraft.world.entity.ai.navigation.NavigationSpider;
import net.minecraft.world.entity.decoration.EntityArmorStand;
import net.minecraft.world.entity.monster.EntityVex;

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
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Apart from the four fields below, each method works only on the entity, bone or parent passed to
 * it.
 */
public class EntityHandlerImpl implements EntityHandler {
    private final DynamicHitbox dynamicHitbox;
    /**
     * Not final because it is assigned inside a try block. It stays null if the reflective read
     * throws.
     */
    private AtomicInteger entityCounter;
    /**
     * Single metadata entry reused by setSelfFakeInvisible. Its value is overwritten before each
     * send, so all calls share and replace it.
     */
    private final DataWatcher.Item<Byte> commonDataItem;
    /**
     * Immutable one-element list wrapping the same item. Writing the item's value changes what
     * this list serializes without rebuilding the list.
     */
    private final List<DataWatcher.Item<?>> commonDataList;

    public EntityHandlerImpl() {
        try {
            // Reads a static field of Entity, which is why get takes a null receiver. The result
            // is the counter object itself, and that same object is handed to DynamicHitboxImpl
            // and returned by getEntityCounter.
            this.entityCounter = (AtomicInteger) FieldUtils.getField(Entity.class, NMSFields.ENTITY_ENTITY_COUNTER).get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.dynamicHitbox = new DynamicHitboxImpl(entityCounter);

        // Starts at zero. setSelfFakeInvisible writes the real value before every use.
        this.commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0);
        this.commonDataList = List.of(commonDataItem);
    }

    @Override
    public void setHitbox(org.bukkit.entity.Entity base, @NotNull Hitbox hitbox) {
        // The cast requires the server's CraftEntity implementation. Its handle is the internal
        // entity whose private fields are written below.
        Entity entity = ((CraftEntity) base).getHandle();

        try {
            // Create a new size instance from parameters
            EntitySize size = new EntitySize((float) hitbox.getMaxWidth(), (float) hitbox.getHeight(), true);

            // Set the new size
            FieldUtils.getField(Entity.class, NMSFields.ENTITY_dimensions).set(entity, size);
            // Only IllegalAccessException is caught. If this write fails after the dimensions
            // write succeeded, the new size stays stored but the eye height and box are left as
            // they were.
            FieldUtils.getField(Entity.class, NMSFields.ENTITY_eyeHeight).setFloat(entity, (float) hitbox.getEyeHeight());

            // Apply the bounding box of the new size
            entity.a(size.a(entity.cY()));
        } catch(IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setStepHeight(org.bukkit.entity.Entity base, double height) {
        Entity entity = ((CraftEntity) base).getHandle();
        // Writes the value straight into handle field P, narrowing the double to float. No range
        // check is done, so any value, including a negative one, is stored.
        entity.P = (float) height;
    }

    @Override
    public MoveController wrapMoveControl(org.bukkit.entity.Entity base) {
        // Non-mobs and slimes get an inert controller instead of a wrapper, so every path returns
        // a non-null MoveController.
        if(!(base instanceof Mob mob) || base instanceof Slime)
            return new EmptyMoveController();
        EntityInsentient nmsMob = ((CraftMob)mob).getHandle();

        try {
            // The current controller is captured first and passed into the wrapper. The field is
            // then overwritten so the mob uses the wrapper around it.
            ControllerMove controller = nmsMob.A();
            ModeledEntity parent = ModelEngineAPI.getModeledEntity(base.getUniqueId());
            // A vex gets its own wrapper subclass built from the same captured controller. Every
            // other mob gets the generic MoveControlWrapper.
            MoveControlWrapper moveControl = nmsMob instanceof EntityVex flyingMoveControl
                    ? new VexMoveControlWrapper(flyingMoveControl, controller, parent)
                    : new MoveControlWrapper(nmsMob, controller, parent);
            FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_moveControl).set(nmsMob, moveControl);
            return moveControl;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            // If the field write fails, the mob keeps its original controller and the caller
            // receives an empty one.
            return new EmptyMoveController();
        }
    }

    @Override
    public LookController wrapLookControl(org.bukkit.entity.Entity base) {
        // Unlike move control, there is no slime exclusion here, so any Mob is wrapped.
        if(!(base instanceof Mob mob))
            return new EmptyLookController();
        EntityInsentient nmsMob = ((CraftMob)mob).getHandle();

        try {
            // Same pattern as move control: capture the current controller, wrap it, and replace
            // the field. On failure the mob keeps its original controller.
            ControllerLook controller = nmsMob.z();
            ModeledEntity parent = ModelEngineAPI.getModeledEntity(base.getUniqueId());
            LookControlWrapper lookControl = new LookControlWrapper(nmsMob, controller, parent);
            FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_lookControl).set(nmsMob, lookControl);
            return lookControl;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return new EmptyLookController();
        }
    }

    @Nullable
    @Override
    public BodyRotationController wrapBodyRotationControl(org.bukkit.entity.Entity base) {
        // Returns null rather than an empty object for non-mobs and on failure, as the @Nullable
        // return allows.
        if(!(base instanceof Mob mob))
            return null;
        EntityInsentient nmsMob = ((CraftMob)mob).getHandle();

        try {
            // Built from the mob alone. The existing body rotation control is not passed in.
            BodyRotationControlWrapper bodyRotControl = new BodyRotationControlWrapper(nmsMob);
            FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_bodyRotationControl).set(nmsMob, bodyRotControl);
            return bodyRotControl;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void wrapNavigation(org.bukkit.entity.Entity base) {
        if(!(base instanceof Mob mob))
            return;
        EntityInsentient nmsMob = ((CraftMob)mob).getHandle();

        try {
            Field f = FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_navigation);
            Object newInstance;
            // The concrete navigation class decides which wrapper is used. NavigationSpider is
            // tested before Navigation, so if it is a Navigation subtype it still gets the
            // wall-climber wrapper and not the ground one.
            NavigationAbstract original = nmsMob.D();
            if(original instanceof NavigationSpider climber) {
                newInstance = new WallClimberNavigationWrapper(nmsMob, climber);
            } else if(original instanceof Navigation basicNav) {
                newInstance = new GroundNavigationWrapper(nmsMob, basicNav);
            } else if(original instanceof NavigationFlying flyingNav) {
                newInstance = new FlyingNavigationWrapper(nmsMob, flyingNav);
            } else if(original instanceof NavigationGuardian) {
                // This wrapper is built from the mob only. The existing navigation object is not
                // handed to it.
                newInstance = new WaterBoundNavigationWrapper(nmsMob);
            } else if(original instanceof AmphibiousPathNavigation amphiNav) {
                newInstance = new AmphibiousNavigationWrapper(nmsMob, amphiNav);
            } else {
                // For unknown navigation types, a warning is logged and the method returns. The
                // mob keeps its current navigation and its goals are not rewritten.
                TLogger.warn("Failed to create custom navigation for " + mob.getType() + ": " + mob.getUniqueId());
                TLogger.warn("Reason: Navigation class type is " + original.getClass().getSimpleName() + ".");
                return;
            }
            // The mob's field is replaced first, and then the goals that cached the old navigation
            // are repointed. Without the second step, those goals would keep holding the old
            // object.
            f.set(nmsMob, newInstance);
            PathfinderGoalSelector goalSelector = (PathfinderGoalSelector) FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_goalSelector).get(nmsMob);
            // The goal rewrite is passed to RaceConditionUtil.wrapConmod instead of being run
            // inline. The lambda can capture newInstance because it is assigned once and is
            // effectively final.
            RaceConditionUtil.wrapConmod(() -> replaceNavigation(goalSelector, (NavigationAbstract) newInstance));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks every wrapped goal in the selector and, by reflection, overwrites each field whose
     * current value is a NavigationAbstract with newNavigation. Only fields declared on the goal's
     * own class are scanned, not inherited ones. Null fields fail the instanceof test and stay
     * null. One IllegalAccessException ends the whole loop.
     */
    private void replaceNavigation(PathfinderGoalSelector goalSelector, NavigationAbstract newNavigation) {
        try {
            for(PathfinderGoalWrapped wrapped : goalSelector.c()) {
                PathfinderGoal goal = wrapped.k();
                for(Field f : goal.getClass().getDeclaredFields()) {
                    Field goalField = FieldUtils.getField(goal.getClass(), f.getName());
                    if(goalField.get(goal) instanceof NavigationAbstract) {
                        goalField.set(goal, newNavigation);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public RangeManager wrapRangeManager(org.bukkit.entity.Entity base) {
        WorldServer world = ((CraftWorld) base.getWorld()).getHandle();
        // The tracker map is fetched once here. Each supplier below looks up the entry by entity
        // id on every call, so it sees tracking that is added or removed later and yields null
        // while the entity is untracked.
        Int2ObjectMap<PlayerChunkMap.EntityTracker> map = world.k().a.K;

        // Players get a player-specific manager built from the Bukkit player. Other entities get
        // one built from their internal handle.
        if(base instanceof Player player) {
            return new PlayerRangeManagerImpl(player, () -> map.get(base.getEntityId()));
        } else {
            Entity nms = ((CraftEntity) base).getHandle();
            return new RangeManagerImpl(nms, () -> map.get(base.getEntityId()));
        }
    }

    @Override
    public boolean hurt(org.bukkit.entity.Entity base, IDamageSource src, float damage) {
        Entity nms = ((CraftEntity) base).getHandle();
        // src must be a DamageSourceWrapper. The cast unwraps it to the internal source, and the
        // internal call's boolean result is returned unchanged.
        return nms.a(((DamageSourceWrapper) src).getOriginal(), damage);
    }

    @Override
    public void interact(org.bukkit.entity.Entity base, Player player, EquipmentSlot slot) {
        Entity nms = ((CraftEntity) base).getHandle();
        // Only EquipmentSlot.HAND maps to EnumHand.a. Every other slot, armour slots included,
        // maps to EnumHand.b.
        nms.a(((CraftPlayer) player).getHandle(), slot == EquipmentSlot.HAND ? EnumHand.a : EnumHand.b);
    }

    @Override
    public BoneRenderer createBoneRenderer(ModelBone bone) {
        // Modes A and C share one implementation and differ only by the boolean flag, which is
        // false for A and true for C. Mode B has its own class. The other bone factories below use
        // the same mapping.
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

    @Override
    public SubHitboxEntity createSubHitboxEntity(ModelBone bone) {
        // The world comes from the model's base entity, so the sub hitbox is created in the same
        // level as the entity it belongs to.
        WorldServer level = ((CraftWorld) bone.getActiveModel().getModeledEntity().getBase().getWorld()).getHandle();
        SubHitboxEntityImpl sub = new SubHitboxEntityImpl(level);
        // onLevelSync(bone) is not invoked inline. It is registered as a task with level.n().c,
        // and the entity is returned right after.
        level.n().c(() -> sub.onLevelSync(bone));

        return sub;
    }

    //-- Fake entities --//

    @Override
    public HandRenderer createHandRenderer(ModelBone bone) {
        return switch (bone.getActiveModel().getAnimationMode()) {
            case A -> new HandRendererImplAC(bone, false);
            case B -> new HandRendererImplB(bone);
            case C -> new HandRendererImplAC(bone, true);
        };
    }

    @Override
    public VFXRenderer createVFXRenderer(VFX parent) {
        return new VFXRendererImpl(parent);
    }

    @Override
    public DummyRangeEntity createDummyRangeEntity(BaseEntity<?> parent) {
        return new DummyRangeEntityImpl(parent);
    }

    @Override
    public ModelHitbox createModelHitbox(BaseEntity<?> parent) {
        return new ModelHitboxImpl(parent);
    }

    @Override
    public void broadcastSpawnPacket(BaseEntity<?> entity, boolean onlyViewers) {
        RangeManager tracker = entity.getRangeManager();
        // Disguise viewers are used only when onlyViewers is set and the tracker is a Disguise.
        // Otherwise every player in range is targeted, even when onlyViewers is true.
        Set<Player> targets = onlyViewers && tracker instanceof RangeManager.Disguise disguise
                ? disguise.getViewers() : tracker.getPlayerInRange();
        for(Player p : targets) {
            // Spawning is delegated to the tracker for each player instead of a packet being built
            // here.
            tracker.forceSpawn(p);
        }
    }

    @Override
    public void broadcastDespawnPacket(BaseEntity<?> entity, boolean onlyViewers) {
        // The packet is built before the null check. A missing range manager makes the method
        // return with nothing sent.
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(entity.getEntityId());
        RangeManager tracker = entity.getRangeManager();
        if(tracker == null)
            return;
        if(onlyViewers && tracker instanceof RangeManager.Disguise disguise) {
            NetworkUtils.send(disguise.getViewers(), packet);
        } else {
            NetworkUtils.send(tracker.getPlayerInRange(), packet);
        }
    }

    @Override
    public void hideBoundSubHitboxEntity(ModeledEntity modeledEntity, org.bukkit.entity.Entity entity) {
        // A new range manager is wrapped around the bound entity and its render distance is set to
        // 0. The destroy packet then goes to players in range of the modeled entity, not of the
        // bound entity.
        wrapRangeManager(entity).setRenderDistance(0);

        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(entity.getEntityId());
        NetworkUtils.send(modeledEntity.getRangeManager().getPlayerInRange(), packet);
    }

    //-- Custom client flags --//
    @Override
    public void setSelfFakeInvisible(Player player, boolean toggle) {
        // Starts from the player's current flag byte so the other bits are kept. With toggle true,
        // bit 5 is set. With toggle false, the current byte is resent as it is.
        byte data = ((CraftPlayer) player).getHandle().ai().a(DataAccessors.COMMON_DATA);
        byte newData = toggle ? NMSUtils.setBit(data, 5, true) : data;
        // Writing the shared item also changes the contents of commonDataList, which is what gets
        // serialized next.
        commonDataItem.a(newData);

        PacketDataSerializer serializer = NetworkUtils.createByteBuf();
        // The payload is written by hand: the entity id first, then the one-item list. The
        // metadata packet is built from that buffer and sent only to this player, so other players
        // see no change.
        serializer.d(player.getEntityId());
        DataWatcher.a(commonDataList, serializer);

        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(serializer);
        NetworkUtils.send(player, metadata);
    }

    //-- Accessors --//

    @Override
    public void setYHeadRot(org.bukkit.entity.Entity entity, float yHeadRot) {
        if(!(entity instanceof LivingEntity ent))
            return;
        EntityLiving handle = ((CraftLivingEntity) ent).getHandle();
        // Armor stands get the head yaw through their own method o. Other living entities have
        // field aZ written directly.
        if(handle instanceof EntityArmorStand armorStand)
            armorStand.o(yHeadRot);
        else
            handle.aZ = yHeadRot;
    }

    @Override
    public void setYBodyRot(org.bukkit.entity.Entity entity, float yBodyRot) {
        if(!(entity instanceof LivingEntity ent))
            return;
        EntityLiving handle = ((CraftLivingEntity) ent).getHandle();
        // Body yaw is a plain field write for every living entity, armour stands included.
        // getYBodyRot reads the same field back.
        handle.aX = yBodyRot;
    }

    @Override
    public float getYHeadRot(org.bukkit.entity.Entity entity) {
        // Non-living entities make each of the three rotation getters return 0 instead of
        // throwing.
        if(!(entity instanceof LivingEntity ent))
            return 0;
        EntityLiving handle = ((CraftLivingEntity) ent).getHandle();
        // Reads getBukkitYaw rather than aZ, so this getter and setYHeadRot do not go through the
        // same member.
        return handle.getBukkitYaw();
    }

    @Override
    public float getXHeadRot(org.bukkit.entity.Entity entity) {
        if(!(entity instanceof LivingEntity ent))
            return 0;
        EntityLiving handle = ((CraftLivingEntity) ent).getHandle();
        return handle.ds();
    }

    @Override
    public float getYBodyRot(org.bukkit.entity.Entity entity) {
        if(!(entity instanceof LivingEntity ent))
            return 0;
        EntityLiving handle = ((CraftLivingEntity) ent).getHandle();
        return handle.aX;
    }

    @Override
    public boolean isMoving(org.bukkit.entity.Entity entity) {
        Entity handle = ((CraftEntity) entity).getHandle();

        // Only horizontal movement counts; Y is ignored. The squared distance between df()/dl()
        // and fields M/O is compared with the constant, which avoids a square root. For example,
        // dx = 0.001 and dz = 0 give 1.0E-6, which exceeds the constant, so the entity counts as
        // moving.
        double dx = handle.df() - handle.M;
        double dz = handle.dl() - handle.O;

        return dx * dx + dz * dz > 2.500000277905201E-7D;
    }

    @Override
    public DynamicHitbox getDynamicHitbox() {
        return dynamicHitbox;
    }

    @Override
    public AtomicInteger getEntityCounter() {
        // Returns the counter read in the constructor, or null if that read failed.
        return entityCounter;
    }
}
