/*
 * Adapts Bukkit entities to server internals for a model engine: it resizes hitboxes, swaps a
 * mob's move, look, body-rotation and navigation objects for wrappers through reflective field
 * writes, and builds per-bone helpers chosen by the active model's animation mode. Wrapping
 * navigation also rewrites every goal that held the old navigation, so the mob field and its goals
 * point at the same wrapper. Spawn, despawn and self-invisibility work through range managers and
 * packets sent to chosen players. The instance shares one reused metadata item and the entity
 * counter read in the constructor.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.entity;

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
import com.peldalio.modelengine.nms.v1_19_0_R1.NMSFields;
import com.peldalio.modelengine.nms.v1_19_0_R1.NMSUtils;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.controller.BodyRotationControlWrapper;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.controller.LookControlWrapper;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.controller.MoveControlWrapper;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.controller.special.VexMoveControlWrapper;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.DataAccessors;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.bone.BoneRendererImplAC;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.bone.BoneRendererImplB;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.bone.HandRendererImplAC;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.bone.HandRendererImplB;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.bone.LeashPointImplAC;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.bone.LeashPointImplB;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.bone.MountPointImplAC;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.bone.MountPointImplB;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.bone.NametagPointImplAC;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.bone.NametagPointImplB;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.bone.SubHitboxEntityImpl;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.hitbox.DynamicHitboxImpl;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.hitbox.ModelHitboxImpl;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.vfx.VFXRendererImpl;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.navigation.AmphibiousNavigationWrapper;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.navigation.FlyingNavigationWrapper;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.navigation.GroundNavigationWrapper;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.navigation.WallClimberNavigationWrapper;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.navigation.WaterBoundNavigationWrapper;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.range.DummyRangeEntityImpl;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.range.PlayerRangeManagerImpl;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.range.RangeManagerImpl;
import com.peldalio.modelengine.nms.v1_19_0_R1.network.NetworkUtils;
import com.peldalio.modelengine.nms.v1_19_0_R1.world.DamageSourceWrapper;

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

public class EntityHandlerImpl implements EntityHandler {

    /**
     * Built once in the constructor around the same counter that getEntityCounter returns.
     */
    private final DynamicHitbox dynamicHitbox;
    /**
     * Read from a static field of Entity, hence get(null); getEntityCounter hands out this same
     * object.
     */
    private AtomicInteger entityCounter;

    /**
     * One reusable metadata entry whose value setSelfFakeInvisible overwrites before each packet
     * is serialized, so it starts at 0 but carries the last written byte afterwards.
     */
    private final DataWatcher.Item<Byte> commonDataItem;
    /**
     * Immutable single-element list around commonDataItem; it holds that same item, so writes to
     * the item show up here without rebuilding the list.
     */
    private final List<DataWatcher.Item<?>> commonDataList;

    public EntityHandlerImpl() {
        try {
            // FieldUtils resolves the counter field by its NMSFields name; if the lookup or read
            // throws, the trace is printed and construction carries on.
            entityCounter = (AtomicInteger) FieldUtils.getField(Entity.class, NMSFields.ENTITY_ENTITY_COUNTER).get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Created after the counter read so it receives whatever value that read produced.
        dynamicHitbox = new DynamicHitboxImpl(entityCounter);


        // The initial 0 is replaced on every setSelfFakeInvisible call before the item is ever
        // serialized.
        commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0);
        commonDataList = List.of(commonDataItem);
    }


    /**
     * Takes the entity's server handle, stores a new size built from the hitbox's maximum width
     * and height, stores its eye height, then passes the size through entitySize.a(ce.cZ()) into
     * ce.a.
     */
    @Override
    public void setHitbox(org.bukkit.entity.Entity entity, @NotNull Hitbox hitbox) {
        Entity ce = ((CraftEntity) entity).getHandle();
        EntitySize entitySize;
        try {
            // The third constructor argument is passed as true; both doubles are narrowed to
            // float, so hitbox precision beyond float is lost.
            entitySize = new EntitySize(
                    (float) hitbox.getMaxWidth(),
                    (float) hitbox.getHeight(),
                    true
            );
            // The size field is written before the eye height; if the second write throws, the new
            // size stays in place and the old eye height remains.
            FieldUtils.getField(Entity.class, NMSFields.ENTITY_dimensions).set(ce, entitySize);
            FieldUtils.getField(Entity.class, NMSFields.ENTITY_eyeHeight).setFloat(ce, (float) hitbox.getEyeHeight());
            ce.a(entitySize.a(ce.cZ()));
        } catch (IllegalAccessException e) {
            // On failure nothing further is applied and the method just returns.
            e.printStackTrace();
            return;
        }
    }

    /**
     * Writes the height, narrowed to float, into field P of the entity's handle.
     */
    @Override
    public void setStepHeight(org.bukkit.entity.Entity entity, double height) {
        Entity ce = ((CraftEntity) entity).getHandle();
        ce.P = (float) height;
    }

    /**
     * Replaces a mob's move control with a wrapper that receives the mob, the old control and the
     * entity's ModeledEntity, and returns it; non-mobs and slimes get an EmptyMoveController and
     * their handle is left untouched.
     */
    @Override
    public MoveController wrapMoveControl(org.bukkit.entity.Entity entity) {
        // The Slime test sits after the Mob pattern, so a slime, though a Mob, still takes the
        // empty branch.
        if (!(entity instanceof Mob mobEntity) || entity instanceof Slime) {
            return new EmptyMoveController();
        }

        EntityInsentient mob = ((CraftMob) mobEntity).getHandle();
        try {
            ControllerMove originalMoveControl = mob.A();
            ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(entity.getUniqueId());
            MoveControlWrapper wrapper;
            // Vexes get a dedicated wrapper subclass; every other mob gets the general
            // MoveControlWrapper.
            if (mob instanceof EntityVex vex) {
                wrapper = new VexMoveControlWrapper(vex, originalMoveControl, modeledEntity);
            } else {
                wrapper = new MoveControlWrapper(mob, originalMoveControl, modeledEntity);
            }
            // The wrapper only takes effect once this reflective write succeeds; if it throws, the
            // wrapper built above is dropped and an empty controller is returned instead.
            FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_moveControl).set(mob, wrapper);
            return wrapper;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return new EmptyMoveController();
        }
    }

    /**
     * Same pattern as wrapMoveControl but with no Slime exclusion: any Mob gets a
     * LookControlWrapper built from its current look control, installed through the look-control
     * field.
     */
    @Override
    public LookController wrapLookControl(org.bukkit.entity.Entity entity) {
        if (!(entity instanceof Mob mobEntity)) {
            return new EmptyLookController();
        }

        EntityInsentient mob = ((CraftMob) mobEntity).getHandle();
        try {
            ControllerLook originalLookControl = mob.z();
            ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(entity.getUniqueId());
            LookControlWrapper wrapper = new LookControlWrapper(mob, originalLookControl, modeledEntity);
            FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_lookControl).set(mob, wrapper);
            return wrapper;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return new EmptyLookController();
        }
    }

    @Override
    public @Nullable BodyRotationController wrapBodyRotationControl(org.bukkit.entity.Entity entity) {
        if (!(entity instanceof Mob mobEntity)) {
            return null;
        }

        EntityInsentient mob = ((CraftMob) mobEntity).getHandle();
        try {
            BodyRotationControlWrapper wrapper = new BodyRotationControlWrapper(mob);
            FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_bodyRotationControl).set(mob, wrapper);
            return wrapper;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Chooses a navigation wrapper by the mob's current navigation type, installs it in the
     * navigation field, then redirects all goals that held a navigation to it; unknown types are
     * logged with the entity type and id and the mob is left as it was.
     */
    @Override
    public void wrapNavigation(org.bukkit.entity.Entity entity) {
        if (!(entity instanceof Mob mobEntity)) {
            return;
        }

        EntityInsentient mob = ((CraftMob) mobEntity).getHandle();
        try {
            // Looked up before the type checks, so a lookup failure aborts before any wrapper is
            // built.
            Field navField = FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_navigation);
            NavigationAbstract na = mob.D();
            Object o;
            // The first matching instanceof wins, so a more specific navigation type must be
            // tested before any supertype that a later branch matches.
            if (na instanceof NavigationSpider spiderNavigation) {
                o = new WallClimberNavigationWrapper(mob, spiderNavigation);
            } else if (na instanceof Navigation groundNavigation) {
                o = new GroundNavigationWrapper(mob, groundNavigation);
            } else if (na instanceof NavigationFlying flyingNavigation) {
                o = new FlyingNavigationWrapper(mob, flyingNavigation);
            } else if (na instanceof NavigationGuardian) {
                // Unlike the other branches, this wrapper receives only the mob, not the existing
                // navigation instance.
                o = new WaterBoundNavigationWrapper(mob);
            } else if (na instanceof AmphibiousPathNavigation amphibiousNavigation) {
                o = new AmphibiousNavigationWrapper(mob, amphibiousNavigation);
            } else {
                TLogger.warn("Failed to create custom navigation for " + mobEntity.getType() + ": " + mobEntity.getUniqueId());
                TLogger.warn("Reason: Navigation class type is " + na.getClass().getSimpleName() + ".");
                return;
            }

            // The mob's field is set first, then the goals below are pointed at the same object o.
            navField.set(mob, o);

            // The goal selector is read reflectively from the mob before the replacement is
            // scheduled.
            PathfinderGoalSelector pathfinderGoalSelector = (PathfinderGoalSelector) FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_goalSelector).get(mob);
            // The rewrite is passed as a lambda to RaceConditionUtil.wrapConmod rather than run
            // inline.
            RaceConditionUtil.wrapConmod(() -> replaceNavigation(pathfinderGoalSelector, (NavigationAbstract) o));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    // Points every navigation field of the existing goals at the new navigation
    private void replaceNavigation(PathfinderGoalSelector pathfinderGoalSelector, NavigationAbstract na) {
        // An IllegalAccessException on any field stops the whole loop, leaving goals after that
        // point unchanged.
        try {
            for (PathfinderGoalWrapped goalWrapped : pathfinderGoalSelector.c()) {
                PathfinderGoal goal = goalWrapped.k();
                // getDeclaredFields covers only fields declared on the goal's own class, not
                // fields inherited from its superclasses.
                for (Field f : goal.getClass().getDeclaredFields()) {
                    // Each field is fetched again through FieldUtils by name and that handle is
                    // used for both the read and the write.
                    Field fd = FieldUtils.getField(goal.getClass(), f.getName());
                    // Fields are matched by the runtime value, not the declared type, so a null
                    // field is never replaced.
                    if (fd.get(goal) instanceof NavigationAbstract) {
                        fd.set(goal, na);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a range manager around a supplier that looks the entity's tracker up in the world's
     * tracker map; players get the player-specific implementation.
     */
    @Override
    public RangeManager wrapRangeManager(org.bukkit.entity.Entity entity) {
        // Only the map is captured here; each tracker is fetched when the supplier runs.
        Int2ObjectMap<PlayerChunkMap.EntityTracker> trackers = ((CraftWorld) entity.getWorld()).getHandle().k().a.K;
        if (entity instanceof Player player) {
            // The lookup reads entity.getEntityId() at call time, so it follows the current map
            // contents and may find no entry.
            return new PlayerRangeManagerImpl(player, () -> trackers.get(entity.getEntityId()));
        }
        return new RangeManagerImpl(((CraftEntity) entity).getHandle(), () -> trackers.get(entity.getEntityId()));
    }

    /**
     * The source must be a DamageSourceWrapper; any other IDamageSource implementation fails the
     * cast with ClassCastException. The boolean from the handle's a call is returned unchanged.
     */
    @Override
    public boolean hurt(org.bukkit.entity.Entity entity, IDamageSource source, float damage) {
        return ((CraftEntity) entity).getHandle().a(((DamageSourceWrapper) source).getOriginal(), damage);
    }

    /**
     * HAND maps to EnumHand.a; every other EquipmentSlot value, OFF_HAND included, maps to
     * EnumHand.b.
     */
    @Override
    public void interact(org.bukkit.entity.Entity entity, Player player, EquipmentSlot hand) {
        ((CraftEntity) entity).getHandle().a(((CraftPlayer) player).getHandle(), (hand == EquipmentSlot.HAND ? EnumHand.a : EnumHand.b));
    }

    /**
     * Modes A and C share one implementation and differ only by the boolean flag (false for A,
     * true for C); mode B has its own class.
     */
    @Override
    public BoneRenderer createBoneRenderer(ModelBone bone) {
        // A switch expression over an enum with no default compiles only when all constants are
        // covered, so each animation mode maps to a renderer.
        return switch (bone.getActiveModel().getAnimationMode()) {
            case A -> new BoneRendererImplAC(bone, false);
            case B -> new BoneRendererImplB(bone);
            case C -> new BoneRendererImplAC(bone, true);
        };
    }

    /**
     * Same A/B/C split as createBoneRenderer, applied to mount points.
     */
    @Override
    public MountPoint createMountPoint(ModelBone bone) {
        return switch (bone.getActiveModel().getAnimationMode()) {
            case A -> new MountPointImplAC(bone, false);
            case B -> new MountPointImplB(bone);
            case C -> new MountPointImplAC(bone, true);
        };
    }

    /**
     * Same A/B/C split as createBoneRenderer, applied to nametag points.
     */
    @Override
    public NametagPoint createNametagPoint(ModelBone bone) {
        return switch (bone.getActiveModel().getAnimationMode()) {
            case A -> new NametagPointImplAC(bone, false);
            case B -> new NametagPointImplB(bone);
            case C -> new NametagPointImplAC(bone, true);
        };
    }

    /**
     * Same A/B/C split as createBoneRenderer, applied to leash points.
     */
    @Override
    public LeashPoint createLeashPoint(ModelBone bone) {
        return switch (bone.getActiveModel().getAnimationMode()) {
            case A -> new LeashPointImplAC(bone, false);
            case B -> new LeashPointImplB(bone);
            case C -> new LeashPointImplAC(bone, true);
        };
    }

    /**
     * The world is reached through bone, active model, modeled entity and base entity, so each of
     * these must be present.
     */
    @Override
    public SubHitboxEntity createSubHitboxEntity(ModelBone modelBone) {
        WorldServer world = ((CraftWorld) modelBone.getActiveModel().getModeledEntity().getBase().getWorld()).getHandle();
        SubHitboxEntityImpl subEntity = new SubHitboxEntityImpl(world);

        // onLevelSync is not called inline; it is passed as a lambda to world.n().c, and the
        // entity is returned straight after that hand-off.
        world.n().c(() -> subEntity.onLevelSync(modelBone));
        return subEntity;
    }

    /**
     * Same A/B/C split as createBoneRenderer, applied to hand renderers.
     */
    @Override
    public HandRenderer createHandRenderer(ModelBone bone) {
        return switch (bone.getActiveModel().getAnimationMode()) {
            case A -> new HandRendererImplAC(bone, false);
            case B -> new HandRendererImplB(bone);
            case C -> new HandRendererImplAC(bone, true);
        };
    }

    /**
     * Plain factory wrapping the VFX.
     */
    @Override
    public VFXRenderer createVFXRenderer(VFX vfx) {
        return new VFXRendererImpl(vfx);
    }

    @Override
    public DummyRangeEntity createDummyRangeEntity(BaseEntity<?> base) {
        return new DummyRangeEntityImpl(base);
    }

    @Override
    public ModelHitbox createModelHitbox(BaseEntity<?> entity) {
        return new ModelHitboxImpl(entity);
    }

    /**
     * Asks the range manager to force a spawn for each chosen player instead of building packets
     * here.
     */
    @Override
    public void broadcastSpawnPacket(BaseEntity<?> entity, boolean disguise) {
        RangeManager rangeManager = entity.getRangeManager();
        Set<Player> inRange;
        // Disguise viewers are used only when disguise is requested and the manager implements
        // RangeManager.Disguise; otherwise it falls back to the players in range.
        if (disguise && rangeManager instanceof RangeManager.Disguise d) {
            inRange = d.getViewers();
        } else {
            inRange = rangeManager.getPlayerInRange();
        }

        // An empty set sends nothing.
        for (Player player : inRange) {
            rangeManager.forceSpawn(player);
        }
    }

    /**
     * Builds one destroy packet for the entity id and sends it to the same audience
     * broadcastSpawnPacket would choose.
     */
    @Override
    public void broadcastDespawnPacket(BaseEntity<?> entity, boolean disguise) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(entity.getEntityId());
        RangeManager rangeManager = entity.getRangeManager();
        // An entity without a range manager despawns for nobody and returns quietly.
        if (rangeManager == null) {
            return;
        }
        if (disguise && rangeManager instanceof RangeManager.Disguise d) {
            NetworkUtils.send(d.getViewers(), destroy);
        } else {
            NetworkUtils.send(rangeManager.getPlayerInRange(), destroy);
        }
    }

    /**
     * Builds a new range manager for the bound entity and sets its render distance to 0, then
     * sends a destroy packet for that entity to the players in range of the modeled entity rather
     * than of the bound entity.
     */
    @Override
    public void hideBoundSubHitboxEntity(ModeledEntity modeledEntity, org.bukkit.entity.Entity entity) {
        wrapRangeManager(entity).setRenderDistance(0);

        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(entity.getEntityId());
        NetworkUtils.send(modeledEntity.getRangeManager().getPlayerInRange(), destroy);
    }

    @Override
    public void setSelfFakeInvisible(Player player, boolean hide) {
        // The player's own data is only read here; the changed byte goes into the shared item
        // instead.
        byte original = ((CraftPlayer) player).getHandle().ai().a(DataAccessors.COMMON_DATA);
        // Bit 5 of the shared flags is the invisibility flag
        byte modified = hide ? NMSUtils.setBit(original, 5, true) : original;
        // When hide is false the unmodified original byte is resent. For example, with original 0
        // and hide true, bit 5 is set before the value is stored.
        commonDataItem.a(modified);

        // The packet is built by hand: the entity id first, then the serialized item list,
        // matching the layout the buffer-based metadata constructor reads.
        PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
        byteBuf.d(player.getEntityId());

        DataWatcher.a(commonDataList, byteBuf);
        PacketPlayOutEntityMetadata metadataPacket = new PacketPlayOutEntityMetadata(byteBuf);

        // Only that one player receives the packet, so other viewers keep seeing the entity's real
        // flags.
        NetworkUtils.send(player, metadataPacket);
    }

    /**
     * Armor stands take the yaw through o(yaw); every other living entity has it written into
     * field aZ. Non-living entities are ignored.
     */
    @Override
    public void setYHeadRot(org.bukkit.entity.Entity entity, float yaw) {
        if (!(entity instanceof LivingEntity livingEntity)) {
            return;
        }
        EntityLiving living = ((CraftLivingEntity) livingEntity).getHandle();
        if (living instanceof EntityArmorStand stand) {
            stand.o(yaw);
        } else {
            living.aZ = yaw;
        }
    }

    /**
     * Writes field aX, the same field getYBodyRot reads; non-living entities are ignored.
     */
    @Override
    public void setYBodyRot(org.bukkit.entity.Entity entity, float yaw) {
        if (!(entity instanceof LivingEntity livingEntity)) {
            return;
        }
        EntityLiving living = ((CraftLivingEntity) livingEntity).getHandle();
        living.aX = yaw;
    }

    /**
     * Non-living entities report 0; living ones report getBukkitYaw(), not the aZ field that
     * setYHeadRot writes.
     */
    @Override
    public float getYHeadRot(org.bukkit.entity.Entity entity) {
        if (!(entity instanceof LivingEntity livingEntity)) {
            return 0F;
        }
        EntityLiving living = ((CraftLivingEntity) livingEntity).getHandle();
        return living.getBukkitYaw();
    }

    /**
     * Returns the handle's dt() value, or 0 for non-living entities.
     */
    @Override
    public float getXHeadRot(org.bukkit.entity.Entity entity) {
        if (!(entity instanceof LivingEntity livingEntity)) {
            return 0F;
        }
        EntityLiving living = ((CraftLivingEntity) livingEntity).getHandle();
        return living.dt();
    }

    /**
     * Returns field aX, the one setYBodyRot writes, or 0 for non-living entities.
     */
    @Override
    public float getYBodyRot(org.bukkit.entity.Entity entity) {
        if (!(entity instanceof LivingEntity livingEntity)) {
            return 0F;
        }
        EntityLiving living = ((CraftLivingEntity) livingEntity).getHandle();
        return living.aX;
    }

    /**
     * Compares dg() with M and dm() with O on the handle and tests the sum of the squared
     * differences.
     */
    @Override
    public boolean isMoving(org.bukkit.entity.Entity entity) {
        Entity ce = ((CraftEntity) entity).getHandle();
        double dX = ce.dg() - ce.M;
        double dZ = ce.dm() - ce.O;
        // Strictly greater than the constant: with dX = 0.001 and dZ = 0 the sum is 1e-6, which
        // exceeds it, so the result is true; identical values give 0 and false.
        return dX * dX + dZ * dZ > 2.500000277905201e-07;
    }

    /**
     * Always returns the single instance built in the constructor.
     */
    @Override
    public DynamicHitbox getDynamicHitbox() {
        return dynamicHitbox;
    }

    /**
     * Returns the counter read in the constructor, the same object held by dynamicHitbox.
     */
    @Override
    public AtomicInteger getEntityCounter() {
        return entityCounter;
    }
}
