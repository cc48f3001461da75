/*
 * Adapts Bukkit entities to the server internals for model rendering and control. It swaps a mob's
 * move, look and body-rotation controllers and its navigation for wrapper objects through
 * reflection, then points the mob's existing goals at the new navigation. Factory methods pick a
 * bone-attached fake entity implementation from the model's animation mode, and broadcast helpers
 * send spawn or destroy traffic to the viewers chosen from an entity's RangeManager. One
 * DynamicHitbox, the shared entity-id counter and one reusable metadata item are set up in the
 * constructor and kept for the handler's lifetime.
 */
package com.peldalio.modelengine.nms.v1_19_R3.entity;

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
import com.peldalio.modelengine.nms.v1_19_R3.NMSFields;
import com.peldalio.modelengine.nms.v1_19_R3.NMSUtils;
import com.peldalio.modelengine.nms.v1_19_R3.entity.controller.BodyRotationControlWrapper;
import com.peldalio.modelengine.nms.v1_19_R3.entity.controller.LookControlWrapper;
import com.peldalio.modelengine.nms.v1_19_R3.entity.controller.MoveControlWrapper;
import com.peldalio.modelengine.nms.v1_19_R3.entity.controller.special.VexMoveControlWrapper;
import com.peldalio.modelengine.nms.v1_19_R3.entity.fake.DataAccessors;
import com.peldalio.modelengine.nms.v1_19_R3.entity.fake.bone.BoneRendererImplAC;
import com.peldalio.modelengine.nms.v1_19_R3.entity.fake.bone.BoneRendererImplB;
import com.peldalio.modelengine.nms.v1_19_R3.entity.fake.bone.HandRendererImplAC;
import com.peldalio.modelengine.nms.v1_19_R3.entity.fake.bone.HandRendererImplB;
import com.peldalio.modelengine.nms.v1_19_R3.entity.fake.bone.LeashPointImplAC;
import com.peldalio.modelengine.nms.v1_19_R3.entity.fake.bone.LeashPointImplB;
import com.peldalio.modelengine.nms.v1_19_R3.entity.fake.bone.MountPointImplAC;
import com.peldalio.modelengine.nms.v1_19_R3.entity.fake.bone.MountPointImplB;
import com.peldalio.modelengine.nms.v1_19_R3.entity.fake.bone.NametagPointImplAC;
import com.peldalio.modelengine.nms.v1_19_R3.entity.fake.bone.NametagPointImplB;
import com.peldalio.modelengine.nms.v1_19_R3.entity.fake.bone.SubHitboxEntityImpl;
import com.peldalio.modelengine.nms.v1_19_R3.entity.fake.hitbox.DynamicHitboxImpl;
import com.peldalio.modelengine.nms.v1_19_R3.entity.fake.hitbox.ModelHitboxImpl;
import com.peldalio.modelengine.nms.v1_19_R3.entity.fake.vfx.VFXRendererImpl;
import com.peldalio.modelengine.nms.v1_19_R3.entity.navigation.AmphibiousNavigationWrapper;
import com.peldalio.modelengine.nms.v1_19_R3.entity.navigation.FlyingNavigationWrapper;
import com.peldalio.modelengine.nms.v1_19_R3.entity.navigation.GroundNavigationWrapper;
import com.peldalio.modelengine.nms.v1_19_R3.entity.navigation.WallClimberNavigationWrapper;
import com.peldalio.modelengine.nms.v1_19_R3.entity.navigation.WaterBoundNavigationWrapper;
import com.peldalio.modelengine.nms.v1_19_R3.entity.range.DummyRangeEntityImpl;
import com.peldalio.modelengine.nms.v1_19_R3.entity.range.PlayerRangeManagerImpl;
import com.peldalio.modelengine.nms.v1_19_R3.entity.range.RangeManagerImpl;
import com.peldalio.modelengine.nms.v1_19_R3.network.NetworkUtils;
import com.peldalio.modelengine.nms.v1_19_R3.world.DamageSourceWrapper;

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

import org.bukkit.craftbukkit.v1_19_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftMob;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Slime;
import org.bukkit.inventory.EquipmentSlot;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntityHandlerImpl implements EntityHandler {

    /**
     * Built once in the constructor around entityCounter and returned unchanged by every
     * getDynamicHitbox call.
     */
    private final DynamicHitbox dynamicHitbox;
    /**
     * Not final because it is assigned inside the constructor's try block. It holds the static
     * counter read from the internal Entity class, so ids handed out through it share one sequence
     * with real entities.
     */
    private AtomicInteger entityCounter;
    /**
     * Reused by every setSelfFakeInvisible call. Each call overwrites its value before packing, so
     * the packet carries that call's byte.
     */
    private final DataWatcher.Item<Byte> commonDataItem;
    /**
     * Immutable single-element list around commonDataItem. Packing this list reads the item's
     * value at packing time, which is why the item is written first.
     */
    private final List<DataWatcher.Item<?>> commonDataList;

    /**
     * Reads the counter from a static field, so get is passed null instead of an instance. If the
     * lookup throws, the stack trace is printed and entityCounter stays null, and that null is
     * what DynamicHitboxImpl and getEntityCounter receive.
     */
    public EntityHandlerImpl() {
        try {
            entityCounter = (AtomicInteger) FieldUtils.getField(net.minecraft.world.entity.Entity.class, NMSFields.ENTITY_ENTITY_COUNTER).get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        dynamicHitbox = new DynamicHitboxImpl(entityCounter);

        commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0);
        commonDataList = List.of(commonDataItem);
    }

    @Override
    public void setHitbox(Entity entity, @NotNull Hitbox hitbox) {
        net.minecraft.world.entity.Entity entityHandle = ((CraftEntity) entity).getHandle();
        try {
            // Width comes from getMaxWidth, so a hitbox whose width varies by axis is sized to its
            // widest side.
            EntitySize dimensions = new EntitySize((float) hitbox.getMaxWidth(), (float) hitbox.getHeight(), true);
            FieldUtils.getField(net.minecraft.world.entity.Entity.class, NMSFields.ENTITY_dimensions).set(entityHandle, dimensions);
            FieldUtils.getField(net.minecraft.world.entity.Entity.class, NMSFields.ENTITY_eyeHeight).setFloat(entityHandle, (float) hitbox.getEyeHeight());
            entityHandle.a(dimensions.a(entityHandle.de()));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setStepHeight(Entity entity, double stepHeight) {
        ((CraftEntity) entity).getHandle().v((float) stepHeight);
    }

    @Override
    public MoveController wrapMoveControl(Entity entity) {
        if (!(entity instanceof Mob mob) || entity instanceof Slime) {
            return new EmptyMoveController();
        }

        EntityInsentient entityHandle = ((CraftMob) mob).getHandle();
        try {
            // The current value is handed to the wrapper, so the wrapper holds the controller it
            // replaces.
            ControllerMove moveControl = entityHandle.D();
            ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(entity.getUniqueId());
            MoveControlWrapper moveControlWrapper;
            // Vexes get their own wrapper subclass; every other mob gets the plain
            // MoveControlWrapper.
            if (entityHandle instanceof EntityVex vex) {
                moveControlWrapper = new VexMoveControlWrapper(vex, moveControl, modeledEntity);
            } else {
                moveControlWrapper = new MoveControlWrapper(entityHandle, moveControl, modeledEntity);
            }
            // The field write is the step that can fail. On failure the mob keeps its original
            // controller and the caller gets an EmptyMoveController instead of the unused wrapper.
            FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_moveControl).set(entityHandle, moveControlWrapper);

            return moveControlWrapper;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return new EmptyMoveController();
    }

    @Override
    public LookController wrapLookControl(Entity entity) {
        if (!(entity instanceof Mob mob)) {
            return new EmptyLookController();
        }
        EntityInsentient entityHandle = ((CraftMob) mob).getHandle();
        try {
            ControllerLook lookControl = entityHandle.C();
            ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(entity.getUniqueId());
            LookControlWrapper lookControlWrapper = new LookControlWrapper(entityHandle, lookControl, modeledEntity);
            FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_lookControl).set(entityHandle, lookControlWrapper);

            return lookControlWrapper;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return new EmptyLookController();
    }

    @Override
    public @Nullable BodyRotationController wrapBodyRotationControl(Entity entity) {
        if (!(entity instanceof Mob mob)) {
            return null;
        }
        EntityInsentient entityHandle = ((CraftMob) mob).getHandle();
        try {
            BodyRotationControlWrapper bodyRotationControlWrapper = new BodyRotationControlWrapper(entityHandle);
            FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_bodyRotationControl).set(entityHandle, bodyRotationControlWrapper);

            return bodyRotationControlWrapper;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void wrapNavigation(Entity entity) {
        if (!(entity instanceof Mob mob)) {
            return;
        }
        EntityInsentient entityHandle = ((CraftMob) mob).getHandle();
        try {
            Field field = FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_navigation);

            NavigationAbstract wrapper;
            NavigationAbstract nav = entityHandle.G();
            // Branches are tried in order and the first instanceof match wins, so a navigation
            // matching more than one of these types gets the earliest wrapper listed.
            if (nav instanceof NavigationSpider spider) {
                wrapper = new WallClimberNavigationWrapper(entityHandle, spider);
            } else if (nav instanceof Navigation navigation) {
                wrapper = new GroundNavigationWrapper(entityHandle, navigation);
            } else if (nav instanceof NavigationFlying flying) {
                wrapper = new FlyingNavigationWrapper(entityHandle, flying);
            } else if (nav instanceof NavigationGuardian) {
                wrapper = new WaterBoundNavigationWrapper(entityHandle);
            } else if (nav instanceof AmphibiousPathNavigation amphibious) {
                wrapper = new AmphibiousNavigationWrapper(entityHandle, amphibious);
            } else {
                TLogger.warn("Failed to create custom navigation for " + mob.getType() + ": " + mob.getUniqueId());
                TLogger.warn("Reason: Navigation class type is " + nav.getClass().getSimpleName() + ".");
                return;
            }
            // The field is written before the goals are rewired, so goals and the mob end up
            // referencing the same wrapper object.
            field.set(entityHandle, wrapper);

            // goals may still point to the old navigation object instead of the new one, so we replace it here
            PathfinderGoalSelector goalSelector = (PathfinderGoalSelector) FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_goalSelector).get(entityHandle);
            // The rewiring runs through RaceConditionUtil.wrapConmod rather than directly, and it
            // uses the wrapper captured above.
            RaceConditionUtil.wrapConmod(() -> replaceNavigation(goalSelector, wrapper));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Scans every goal wrapper from goalSelector.b(), unwraps it with k(), and overwrites every
     * field whose current value is a NavigationAbstract with the new wrapper. Fields holding null
     * fail the instanceof test and are skipped.
     */
    private void replaceNavigation(PathfinderGoalSelector goalSelector, NavigationAbstract wrapper) {
        try {
            for (PathfinderGoalWrapped goal : goalSelector.b()) {
                PathfinderGoal handle = goal.k();
                // getDeclaredFields lists only fields declared on the goal's own class, so fields
                // inherited from its superclasses are not visited.
                for (java.lang.reflect.Field declaredField : handle.getClass().getDeclaredFields()) {
                    // The field is looked up again through FieldUtils by name rather than used as
                    // returned, and get and set go through that looked-up field.
                    Field field = FieldUtils.getField(handle.getClass(), declaredField.getName());
                    if (!(field.get(handle) instanceof NavigationAbstract)) {
                        continue;
                    }
                    field.set(handle, wrapper);
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public RangeManager wrapRangeManager(Entity entity) {
        Int2ObjectMap<PlayerChunkMap.EntityTracker> trackedEntities = ((CraftWorld) entity.getWorld()).getHandle().k().a.L;
        if (entity instanceof Player player) {
            return new PlayerRangeManagerImpl(player, () -> trackedEntities.get(entity.getEntityId()));
        }
        return new RangeManagerImpl(((CraftEntity) entity).getHandle(), () -> trackedEntities.get(entity.getEntityId()));
    }

    @Override
    public boolean hurt(Entity entity, IDamageSource source, float amount) {
        return ((CraftEntity) entity).getHandle().a(((DamageSourceWrapper) source).getOriginal(), amount);
    }

    @Override
    public void interact(Entity entity, Player player, EquipmentSlot slot) {
        ((CraftEntity) entity).getHandle().a(((CraftPlayer) player).getHandle(), slot == EquipmentSlot.HAND ? EnumHand.a : EnumHand.b);
    }

    @Override
    public BoneRenderer createBoneRenderer(ModelBone bone) {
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
        WorldServer level = ((CraftWorld) bone.getActiveModel().getModeledEntity().getBase().getWorld()).getHandle();
        SubHitboxEntityImpl entity = new SubHitboxEntityImpl(level);
        level.n().c(() -> entity.onLevelSync(bone));
        return entity;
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
    public DummyRangeEntity createDummyRangeEntity(BaseEntity<?> baseEntity) {
        return new DummyRangeEntityImpl(baseEntity);
    }

    @Override
    public ModelHitbox createModelHitbox(BaseEntity<?> baseEntity) {
        return new ModelHitboxImpl(baseEntity);
    }

    @Override
    public void broadcastSpawnPacket(BaseEntity<?> baseEntity, boolean custom) {
        RangeManager rangeManager = baseEntity.getRangeManager();
        Set<Player> spawn = custom && rangeManager instanceof RangeManager.Disguise disguise ?
                disguise.getViewers() : rangeManager.getPlayerInRange();

        for (Player viewer : spawn) {
            rangeManager.forceSpawn(viewer);
        }
    }

    @Override
    public void broadcastDespawnPacket(BaseEntity<?> baseEntity, boolean custom) {
        // The packet is built before the null check, so a base without a range manager returns
        // quietly after building it, and nothing is sent.
        PacketPlayOutEntityDestroy destroyPacket = new PacketPlayOutEntityDestroy(baseEntity.getEntityId());
        RangeManager rangeManager = baseEntity.getRangeManager();

        if (rangeManager == null) {
            return;
        }

        // Picks recipients the same way as broadcastSpawnPacket.
        if (custom && rangeManager instanceof RangeManager.Disguise disguise) {
            NetworkUtils.send(disguise.getViewers(), destroyPacket);
        } else {
            NetworkUtils.send(rangeManager.getPlayerInRange(), destroyPacket);
        }
    }

    @Override
    public void hideBoundSubHitboxEntity(ModeledEntity modeledEntity, Entity bukkitEntity) {
        RangeManager rangeManager = wrapRangeManager(bukkitEntity);
        rangeManager.setRenderDistance(0);
        PacketPlayOutEntityDestroy destroyPacket = new PacketPlayOutEntityDestroy(bukkitEntity.getEntityId());
        NetworkUtils.send(modeledEntity.getRangeManager().getPlayerInRange(), destroyPacket);
    }

    @Override
    public void setSelfFakeInvisible(Player player, boolean invisible) {
        byte commonData = ((CraftPlayer) player).getHandle().aj().a(DataAccessors.COMMON_DATA);
        commonData = invisible ? NMSUtils.setBit(commonData, 5, true) : commonData;
        commonDataItem.a(commonData);

        // The packet body is written by hand: the entity id via d(...) first, then the packed item
        // list, and the packet is constructed from that serializer.
        PacketDataSerializer serializer = NetworkUtils.createByteBuf();
        serializer.d(player.getEntityId());
        NetworkUtils.pack(commonDataList, serializer);
        PacketPlayOutEntityMetadata entityMetadata = new PacketPlayOutEntityMetadata(serializer);
        NetworkUtils.send(player, entityMetadata);
    }

    @Override
    public void setYHeadRot(Entity entity, float rot) {
        if (!(entity instanceof LivingEntity livingEntity)) {
            return;
        }

        EntityLiving entityLiving = ((CraftLivingEntity) livingEntity).getHandle();
        if (entityLiving instanceof EntityArmorStand) {
            entityLiving.f(rot);
        } else {
            entityLiving.aV = rot;
        }
    }

    @Override
    public void setYBodyRot(Entity entity, float rot) {
        if (!(entity instanceof LivingEntity livingEntity)) {
            return;
        }

        ((CraftLivingEntity) livingEntity).getHandle().aT = rot;
    }

    @Override
    public float getYHeadRot(Entity entity) {
        if (!(entity instanceof LivingEntity livingEntity)) {
            return 0;
        }

        return ((CraftLivingEntity) livingEntity).getHandle().getBukkitYaw();
    }

    @Override
    public float getXHeadRot(Entity entity) {
        if (!(entity instanceof LivingEntity livingEntity)) {
            return 0;
        }

        return ((CraftLivingEntity) livingEntity).getHandle().dy();
    }

    @Override
    public float getYBodyRot(Entity entity) {
        if (!(entity instanceof LivingEntity livingEntity)) {
            return 0;
        }

        return ((CraftLivingEntity) livingEntity).getHandle().aT;
    }

    @Override
    public boolean isMoving(Entity entity) {
        net.minecraft.world.entity.Entity handle = ((CraftEntity) entity).getHandle();
        double dx = handle.dl() - handle.ab;
        double dz = handle.dr() - handle.ad;
        return dx * dx + dz * dz > 2.500000277905201E-7;
    }

    @Override
    public DynamicHitbox getDynamicHitbox() {
        return dynamicHitbox;
    }

    @Override
    public AtomicInteger getEntityCounter() {
        return entityCounter;
    }

}
