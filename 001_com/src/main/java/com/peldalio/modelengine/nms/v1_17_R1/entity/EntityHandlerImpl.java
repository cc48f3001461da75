/*
 * Adapts the engine's entity-handler interface to server entities by reaching into their internal
 * fields, mostly through FieldUtils reflection. For mobs, it swaps in wrapper move, look and
 * body-rotation controllers and navigation, and rewires existing AI goals to the new navigation.
 * It picks bone, mount, nametag, leash and hand objects by the active model's animation mode. It
 * also sends spawn, destroy and metadata packets to tracked players, and reads or writes rotation
 * and size fields. The constructor caches the server's shared entity counter and one reusable
 * metadata item that later calls share.
 */
package com.peldalio.modelengine.nms.v1_17_R1.entity;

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
import com.peldalio.modelengine.nms.v1_17_R1.NMSFields;
import com.peldalio.modelengine.nms.v1_17_R1.NMSUtils;
import com.peldalio.modelengine.nms.v1_17_R1.entity.controller.BodyRotationControlWrapper;
import com.peldalio.modelengine.nms.v1_17_R1.entity.controller.LookControlWrapper;
import com.peldalio.modelengine.nms.v1_17_R1.entity.controller.MoveControlWrapper;
import com.peldalio.modelengine.nms.v1_17_R1.entity.controller.special.VexMoveControlWrapper;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.DataAccessors;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.bone.BoneRendererImplAC;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.bone.BoneRendererImplB;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.bone.HandRendererImplAC;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.bone.HandRendererImplB;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.bone.LeashPointImplAC;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.bone.LeashPointImplB;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.bone.MountPointImplAC;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.bone.MountPointImplB;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.bone.NametagPointImplAC;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.bone.NametagPointImplB;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.bone.SubHitboxEntityImpl;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.hitbox.DynamicHitboxImpl;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.hitbox.ModelHitboxImpl;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.vfx.VFXRendererImpl;
import com.peldalio.modelengine.nms.v1_17_R1.entity.navigation.FlyingNavigationWrapper;
import com.peldalio.modelengine.nms.v1_17_R1.entity.navigation.GroundNavigationWrapper;
import com.peldalio.modelengine.nms.v1_17_R1.entity.navigation.WallClimberNavigationWrapper;
import com.peldalio.modelengine.nms.v1_17_R1.entity.navigation.WaterBoundNavigationWrapper;
import com.peldalio.modelengine.nms.v1_17_R1.entity.range.DummyRangeEntityImpl;
import com.peldalio.modelengine.nms.v1_17_R1.entity.range.PlayerRangeManagerImpl;
import com.peldalio.modelengine.nms.v1_17_R1.entity.range.RangeManagerImpl;
import com.peldalio.modelengine.nms.v1_17_R1.network.NetworkUtils;
import com.peldalio.modelengine.nms.v1_17_R1.world.DamageSourceWrapper;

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
import net.minecraft.world.entity.ai.navigation.Navigation;
import net.minecraft.world.entity.ai.navigation.NavigationAbstract;
import net.minecraft.world.entity.ai.navigation.NavigationFlying;
import net.minecraft.world.entity.ai.navigation.NavigationGuardian;
import net.minecraft.world.entity.ai.navigation.NavigationSpider;
import net.minecraft.world.entity.decoration.EntityArmorStand;
import net.minecraft.world.entity.monster.EntityVex;

import org.bukkit.craftbukkit.libs.it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import org.bukkit.craftbukkit.v1_17_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftMob;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Slime;
import org.bukkit.inventory.EquipmentSlot;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One instance holds the shared dynamic hitbox, the counter and the metadata item. Most methods
 * cast Bukkit objects to their CraftBukkit types, so they accept only entities and players from
 * this server implementation.
 */
@SuppressWarnings("SpellCheckingInspection")
public class EntityHandlerImpl implements EntityHandler {

    /**
     * Created once in the constructor and handed out unchanged by getDynamicHitbox, so every
     * caller shares the same object.
     */
    private final DynamicHitbox dynamicHitbox;

    /**
     * Not final because it is assigned inside a try block; it holds the server's own static
     * counter, not a copy.
     */
    private AtomicInteger entityCounter;

    /**
     * Reused by every setSelfFakeInvisible call, which overwrites its value before each send.
     */
    private final DataWatcher.Item<Byte> commonDataItem;
    /**
     * An immutable one-element list wrapping commonDataItem, so the serializer always writes
     * exactly that one entry.
     */
    private final List<DataWatcher.Item<?>> commonDataList;

    public EntityHandlerImpl() {
        try {
            // Reads a static field, hence the null target; the shared counter is also passed to
            // the dynamic hitbox below.
            entityCounter = (AtomicInteger) FieldUtils.getField(Entity.class, NMSFields.ENTITY_ENTITY_COUNTER).get(null);
        } catch (Exception e) {
            // If the lookup throws, only the trace is printed and entityCounter stays null, which
            // is then what DynamicHitboxImpl and getEntityCounter receive.
            e.printStackTrace();
        }

        dynamicHitbox = new DynamicHitboxImpl(entityCounter);

        commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0);
        commonDataList = List.of(commonDataItem);
    }

    @Override
    public void setHitbox(org.bukkit.entity.Entity bukkitEntity, @NotNull Hitbox hitbox) {
        Entity entity = ((CraftEntity) bukkitEntity).getHandle();
        try {
            // Width comes from getMaxWidth; eye height is set separately below, so the size
            // carries only width and height.
            EntitySize size = new EntitySize((float) hitbox.getMaxWidth(), (float) hitbox.getHeight(), true);
            // Both this field write and the eye-height write must happen before the final call,
            // which uses this same size object with the current position.
            FieldUtils.getField(Entity.class, NMSFields.ENTITY_dimensions).set(entity, size);
            FieldUtils.getField(Entity.class, NMSFields.ENTITY_eyeHeight).setFloat(entity, (float) hitbox.getEyeHeight());
            entity.a(size.a(entity.getPositionVector()));
        } catch (IllegalAccessException e) {
            // An access failure after the dimensions write leaves that field changed but the eye
            // height and the final call skipped.
            e.printStackTrace();
        }
    }

    @Override
    public void setStepHeight(org.bukkit.entity.Entity bukkitEntity, double value) {
        ((CraftEntity) bukkitEntity).getHandle().O_2 = (float) value;
    }

    @Override
    public MoveController wrapMoveControl(org.bukkit.entity.Entity bukkitEntity) {
        // Non-mobs and slimes get a do-nothing controller, so callers never receive null here.
        if (!(bukkitEntity instanceof Mob mob) || bukkitEntity instanceof Slime)
            return new EmptyMoveController();

        EntityInsentient entityInsentient = ((CraftMob) mob).getHandle();
        try {
            ControllerMove moveControl = (entityInsentient).getControllerMove();
            ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(bukkitEntity.getUniqueId());
            MoveControlWrapper wrapper;
            // Vexes get their own wrapper subclass; every other mob gets the general wrapper
            // around its current controller.
            if (entityInsentient instanceof EntityVex vex)
                wrapper = new VexMoveControlWrapper(vex, moveControl, modeledEntity);
            else
                wrapper = new MoveControlWrapper(entityInsentient, moveControl, modeledEntity);
            // Storing the wrapper in the mob's own field makes the mob's AI call it from then on.
            FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_moveControl).set(entityInsentient, wrapper);
            return wrapper;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Reached only when the reflective write fails; the mob keeps its original controller.
        return new EmptyMoveController();
    }

    @Override
    public LookController wrapLookControl(org.bukkit.entity.Entity bukkitEntity) {
        // Unlike wrapMoveControl, slimes are not excluded here.
        if (!(bukkitEntity instanceof Mob mob))
            return new EmptyLookController();

        EntityInsentient entityInsentient = ((CraftMob) mob).getHandle();
        try {
            ControllerLook lookControl = (entityInsentient).getControllerLook();
            ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(bukkitEntity.getUniqueId());
            LookControlWrapper wrapper = new LookControlWrapper(entityInsentient, lookControl, modeledEntity);
            FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_lookControl).set(entityInsentient, wrapper);
            return wrapper;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return new EmptyLookController();
    }

    @Override
    @Nullable
    public BodyRotationController wrapBodyRotationControl(org.bukkit.entity.Entity bukkitEntity) {
        // Returns null rather than an empty object, both for non-mobs and when the reflective
        // write fails.
        if (!(bukkitEntity instanceof Mob mob))
            return null;

        EntityInsentient entityInsentient = ((CraftMob) mob).getHandle();
        try {
            BodyRotationControlWrapper wrapper = new BodyRotationControlWrapper(entityInsentient);
            FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_bodyRotationControl).set(entityInsentient, wrapper);
            return wrapper;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void wrapNavigation(org.bukkit.entity.Entity bukkitEntity) {
        if (!(bukkitEntity instanceof Mob mob))
            return;

        EntityInsentient entityInsentient = ((CraftMob) mob).getHandle();
        try {
            // The field is looked up before the type test, so an access failure is caught by the
            // same handler.
            Field field = FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_navigation);
            Object wrapper;

            NavigationAbstract navigation = entityInsentient.getNavigation();
            // The first matching type wins, so the spider test must stay ahead of the general
            // ground test to get the wall-climber wrapper.
            if (navigation instanceof NavigationSpider spider)
                wrapper = new WallClimberNavigationWrapper(entityInsentient, spider);
            else if (navigation instanceof Navigation ground)
                wrapper = new GroundNavigationWrapper(entityInsentient, ground);
            else if (navigation instanceof NavigationFlying flying)
                wrapper = new FlyingNavigationWrapper(entityInsentient, flying);
            else if (navigation instanceof NavigationGuardian)
                wrapper = new WaterBoundNavigationWrapper(entityInsentient);
            else {
                // Unsupported navigation types are logged with entity type and UUID, and the mob
                // keeps its original navigation.
                TLogger.warn("Failed to create custom navigation for " + mob.getType() + ": " + mob.getUniqueId());
                TLogger.warn("Reason: Navigation class type is " + navigation.getClass().getSimpleName() + ".");
                return;
            }

            field.set(entityInsentient, wrapper);
            // Goals created earlier may still hold the old navigation in their own fields, so they
            // are rewritten after the mob's field is replaced.
            PathfinderGoalSelector goalSelector = (PathfinderGoalSelector) FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_goalSelector).get(entityInsentient);
            // The goal scan runs through RaceConditionUtil.wrapConmod instead of being called
            // directly.
            RaceConditionUtil.wrapConmod(() -> replaceNavigation(goalSelector, (NavigationAbstract) wrapper));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Patches every registered goal so that any field currently holding a NavigationAbstract
     * points to the given wrapper.
     */
    private void replaceNavigation(PathfinderGoalSelector goalSelector, NavigationAbstract navigation) {
        try {
            Set<PathfinderGoalWrapped> goals = goalSelector.c();
            for (PathfinderGoalWrapped wrapped : goals) {
                PathfinderGoal goal = wrapped.j();
                // Only fields declared on the goal's concrete class are scanned, so navigation
                // fields inherited from superclasses are not replaced.
                for (Field field : goal.getClass().getDeclaredFields()) {
                    // The field is fetched again through FieldUtils, which is used to read and
                    // write it; a goal may hold several matching fields, and each is replaced.
                    Field f = FieldUtils.getField(goal.getClass(), field.getName());
                    if (f.get(goal) instanceof NavigationAbstract)
                        f.set(goal, navigation);
                }
            }
        } catch (IllegalAccessException e) {
            // One access failure ends the whole scan, leaving later goals unpatched.
            e.printStackTrace();
        }
    }

    @Override
    public RangeManager wrapRangeManager(org.bukkit.entity.Entity bukkitEntity) {
        // The tracker map is fetched once, but each lambda below looks up the entity's id on every
        // call. A tracker added or removed later is therefore seen.
        Int2ObjectMap<PlayerChunkMap.EntityTracker> trackedEntities =
                ((CraftWorld) bukkitEntity.getWorld())
                        .getHandle()
                        .getChunkProvider()
                        .a
                        .G;
        // Players get a separate range manager built from the Bukkit player; other entities get
        // one built from the server handle.
        if (bukkitEntity instanceof Player player)
            return new PlayerRangeManagerImpl(player, () -> trackedEntities.get(bukkitEntity.getEntityId()));
        else
            return new RangeManagerImpl(((CraftEntity) bukkitEntity).getHandle(), () -> trackedEntities.get(bukkitEntity.getEntityId()));
    }

    @Override
    public boolean hurt(org.bukkit.entity.Entity bukkitEntity, IDamageSource damageSource, float amount) {
        // The damage source must be a DamageSourceWrapper; its original server source and the
        // amount go to damageEntity, whose boolean result is returned.
        return ((CraftEntity) bukkitEntity).getHandle().damageEntity(((DamageSourceWrapper) damageSource).getOriginal(), amount);
    }

    @Override
    public void interact(org.bukkit.entity.Entity bukkitEntity, Player bukkitPlayer, EquipmentSlot equipmentSlot) {
        ((CraftEntity) bukkitEntity).getHandle().a(((CraftPlayer) bukkitPlayer).getHandle(), equipmentSlot == EquipmentSlot.HAND ? EnumHand.a : EnumHand.b);
    }

    @Override
    public BoneRenderer createBoneRenderer(ModelBone modelBone) {
        // Modes A and C share one class and differ only in the boolean flag, false for A and true
        // for C; mode B has its own class. The four factories below follow the same split.
        return switch (modelBone.getActiveModel().getAnimationMode()) {
            case A -> new BoneRendererImplAC(modelBone, false);
            case B -> new BoneRendererImplB(modelBone);
            case C -> new BoneRendererImplAC(modelBone, true);
        };
    }

    @Override
    public MountPoint createMountPoint(ModelBone modelBone) {
        return switch (modelBone.getActiveModel().getAnimationMode()) {
            case A -> new MountPointImplAC(modelBone, false);
            case B -> new MountPointImplB(modelBone);
            case C -> new MountPointImplAC(modelBone, true);
        };
    }

    @Override
    public NametagPoint createNametagPoint(ModelBone modelBone) {
        return switch (modelBone.getActiveModel().getAnimationMode()) {
            case A -> new NametagPointImplAC(modelBone, false);
            case B -> new NametagPointImplB(modelBone);
            case C -> new NametagPointImplAC(modelBone, true);
        };
    }

    @Override
    public LeashPoint createLeashPoint(ModelBone modelBone) {
        return switch (modelBone.getActiveModel().getAnimationMode()) {
            case A -> new LeashPointImplAC(modelBone, false);
            case B -> new LeashPointImplB(modelBone);
            case C -> new LeashPointImplAC(modelBone, true);
        };
    }

    @Override
    public SubHitboxEntity createSubHitboxEntity(ModelBone modelBone) {
        // The server world comes from the modeled entity's base, not from the bone itself.
        WorldServer worldServer = ((CraftWorld) modelBone.getActiveModel().getModeledEntity().getBase().getWorld()).getHandle();
        SubHitboxEntityImpl subHitboxEntity = new SubHitboxEntityImpl(worldServer);
        // Syncing with the bone is queued on the server's executor, so the returned entity may not
        // yet have run onLevelSync.
        worldServer.getMinecraftServer().execute(() -> subHitboxEntity.onLevelSync(modelBone));
        return subHitboxEntity;
    }

    @Override
    public HandRenderer createHandRenderer(ModelBone modelBone) {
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
    public void broadcastSpawnPacket(BaseEntity<?> entity, boolean avoidSelf) {
        RangeManager range = entity.getRangeManager();
        // With avoidSelf and a disguise range manager, only its viewers are used; otherwise, it
        // uses every player in range.
        Set<Player> players = avoidSelf && range instanceof RangeManager.Disguise disguise ? disguise.getViewers() : range.getPlayerInRange();
        for (Player player : players)
            range.forceSpawn(player);
    }

    @Override
    public void broadcastDespawnPacket(BaseEntity<?> entity, boolean avoidSelf) {
        // The packet is built before the null check, and a null range manager makes the method
        // return without sending.
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(entity.getEntityId());

        RangeManager range = entity.getRangeManager();
        if (range == null)
            return;
        if (avoidSelf && range instanceof RangeManager.Disguise disguise)
            NetworkUtils.send(disguise.getViewers(), packet);
        else
            NetworkUtils.send(range.getPlayerInRange(), packet);
    }

    @Override
    public void hideBoundSubHitboxEntity(ModeledEntity modeledEntity, org.bukkit.entity.Entity hitboxEntity) {
        // A fresh range manager for the hitbox entity gets render distance 0, and a destroy packet
        // is then sent.
        wrapRangeManager(hitboxEntity).setRenderDistance(0);
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(hitboxEntity.getEntityId());
        // Recipients are the players in range of the modeled entity, not of the hitbox entity.
        NetworkUtils.send(modeledEntity.getRangeManager().getPlayerInRange(), packet);
    }

    @Override
    public void setSelfFakeInvisible(Player player, boolean invisible) {
        net.minecraft.world.entity.player.EntityHuman entity = ((CraftPlayer) player).getHandle();
        // The current flags are read from the player's own data, so any other bits already set are
        // kept.
        byte flags = entity.getDataWatcher().get(DataAccessors.COMMON_DATA);
        // Bit 5 is set only when invisible is true; when false, the unchanged real flags are sent,
        // which lets the same call undo an earlier fake.
        if (invisible)
            flags = NMSUtils.setBit(flags, 5, true);
        // Writing the shared item here is what commonDataList serializes on the next lines.
        commonDataItem.a(flags);
        PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
        byteBuf.d(player.getEntityId()); // write varint
        // The buffer holds the entity id followed by the one-item list, the layout the packet
        // constructor reads back.
        DataWatcher.a(commonDataList, byteBuf);
        PacketPlayOutEntityMetadata packet = new PacketPlayOutEntityMetadata(byteBuf); // read
        // The packet goes to the player alone, so other viewers keep seeing the server-side flags.
        NetworkUtils.send(player, packet);
    }

    @Override
    public void setYHeadRot(org.bukkit.entity.Entity bukkitEntity, float value) {
        if (!(bukkitEntity instanceof LivingEntity livingEntity))
            return;
        EntityLiving entity = ((CraftLivingEntity) livingEntity).getHandle();
        // Armor stands get setYRot; other living entities get aZ written directly. Non-living
        // entities are ignored.
        if (entity instanceof EntityArmorStand)
            entity.setYRot(value);
        else
            entity.aZ = value;
    }

    @Override
    public void setYBodyRot(org.bukkit.entity.Entity bukkitEntity, float value) {
        if (!(bukkitEntity instanceof LivingEntity livingEntity))
            return;
        ((CraftLivingEntity) livingEntity).getHandle().aX = value;
    }

    @Override
    public float getYHeadRot(org.bukkit.entity.Entity bukkitEntity) {
        if (!(bukkitEntity instanceof LivingEntity livingEntity))
            return 0f;
        // Reads through getBukkitYaw, not the aZ field that setYHeadRot writes. A non-living
        // entity yields 0f, as do the two getters below.
        return ((CraftLivingEntity) livingEntity).getHandle().getBukkitYaw();
    }

    @Override
    public float getXHeadRot(org.bukkit.entity.Entity bukkitEntity) {
        if (!(bukkitEntity instanceof LivingEntity livingEntity))
            return 0f;
        return ((CraftLivingEntity) livingEntity).getHandle().getXRot();
    }

    @Override
    public float getYBodyRot(org.bukkit.entity.Entity bukkitEntity) {
        if (!(bukkitEntity instanceof LivingEntity livingEntity))
            return 0f;
        return ((CraftLivingEntity) livingEntity).getHandle().aX;
    }

    @Override
    public boolean isMoving(org.bukkit.entity.Entity bukkitEntity) {
        Entity entity = ((CraftEntity) bukkitEntity).getHandle();
        // Only the X and Z differences count; vertical change is ignored.
        double dx = entity.locX() - entity.L;
        double dz = entity.locZ() - entity.N;
        // Compares the squared horizontal distance with a fixed threshold. For example, dx =
        // 0.001, dz = 0 gives 1.0E-6, above the threshold, so true; dx = 0.0001 gives 1.0E-8, so
        // false.
        return dx * dx + dz * dz > 2.500000277905201E-7;
    }

    @Override
    public DynamicHitbox getDynamicHitbox() {
        return dynamicHitbox;
    }

    @Override
    public AtomicInteger getEntityCounter() {
        // The server's static counter as read in the constructor, or null if that read failed.
        return entityCounter;
    }
}
