/*
 * Connects the engine's entity API to the server's internal entity classes by casting Bukkit
 * entities to their CraftBukkit handles, then either calling internal methods or writing private
 * fields through FieldUtils and the names in NMSFields. For mobs it swaps in wrapper controllers
 * for movement, look, body rotation and navigation, and then re-points existing pathfinder goals
 * at the new navigation. Bone-bound helper objects are built per animation mode, with modes A and
 * C sharing one implementation told apart by a boolean flag. Spawn, despawn and self-invisibility
 * reach players as packets, with recipients chosen by each entity's RangeManager. The entity
 * counter read once in the constructor is handed to the DynamicHitboxImpl and exposed to callers.
 */
package com.peldalio.modelengine.nms.v1_18_R1.entity;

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
import com.peldalio.modelengine.nms.v1_18_R1.NMSFields;
import com.peldalio.modelengine.nms.v1_18_R1.NMSUtils;
import com.peldalio.modelengine.nms.v1_18_R1.entity.controller.BodyRotationControlWrapper;
import com.peldalio.modelengine.nms.v1_18_R1.entity.controller.LookControlWrapper;
import com.peldalio.modelengine.nms.v1_18_R1.entity.controller.MoveControlWrapper;
import com.peldalio.modelengine.nms.v1_18_R1.entity.controller.special.VexMoveControlWrapper;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.DataAccessors;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.bone.BoneRendererImplAC;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.bone.BoneRendererImplB;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.bone.HandRendererImplAC;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.bone.HandRendererImplB;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.bone.LeashPointImplAC;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.bone.LeashPointImplB;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.bone.MountPointImplAC;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.bone.MountPointImplB;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.bone.NametagPointImplAC;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.bone.NametagPointImplB;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.bone.SubHitboxEntityImpl;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.hitbox.DynamicHitboxImpl;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.hitbox.ModelHitboxImpl;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.vfx.VFXRendererImpl;
import com.peldalio.modelengine.nms.v1_18_R1.entity.navigation.FlyingNavigationWrapper;
import com.peldalio.modelengine.nms.v1_18_R1.entity.navigation.GroundNavigationWrapper;
import com.peldalio.modelengine.nms.v1_18_R1.entity.navigation.WallClimberNavigationWrapper;
import com.peldalio.modelengine.nms.v1_18_R1.entity.navigation.WaterBoundNavigationWrapper;
import com.peldalio.modelengine.nms.v1_18_R1.entity.range.DummyRangeEntityImpl;
import com.peldalio.modelengine.nms.v1_18_R1.entity.range.PlayerRangeManagerImpl;
import com.peldalio.modelengine.nms.v1_18_R1.entity.range.RangeManagerImpl;
import com.peldalio.modelengine.nms.v1_18_R1.network.NetworkUtils;
import com.peldalio.modelengine.nms.v1_18_R1.world.DamageSourceWrapper;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.PacketDataSerializer;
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
import net.minecraft.world.entity.player.EntityHuman;

import org.bukkit.craftbukkit.v1_18_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_18_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_18_R1.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_18_R1.entity.CraftMob;
import org.bukkit.craftbukkit.v1_18_R1.entity.CraftPlayer;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Slime;
import org.bukkit.inventory.EquipmentSlot;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each instance holds one metadata item that setSelfFakeInvisible overwrites on every call, so
 * each packet it builds carries the value from the most recent call.
 */
public class EntityHandlerImpl implements EntityHandler {

    private final DynamicHitbox dynamicHitbox;
    /**
     * Not final because it is assigned inside a try block; if the reflective read fails it stays
     * null, and that null is passed to DynamicHitboxImpl and returned by getEntityCounter.
     */
    private AtomicInteger entityCounter;
    /**
     * Starts at zero and is rewritten before each use.
     */
    private final DataWatcher.Item<Byte> commonDataItem;
    /**
     * An immutable one-element list around the same item object, so a value written through
     * commonDataItem is what DataWatcher.a later serializes from this list.
     */
    private final List<DataWatcher.Item<?>> commonDataList;

    public EntityHandlerImpl() {
        try {
            // get(null) reads a static field, so the counter is the one held by the Entity class
            // itself, not a new one.
            entityCounter = (AtomicInteger) FieldUtils.getField(Entity.class, NMSFields.ENTITY_ENTITY_COUNTER).get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs whether or not the reflective read succeeded.
        dynamicHitbox = new DynamicHitboxImpl(entityCounter);

        commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0);
        commonDataList = List.of(commonDataItem);
    }

    @Override
    public void setHitbox(org.bukkit.entity.Entity base, @NotNull Hitbox hitbox) {
        Entity entity = ((CraftEntity) base).getHandle();
        try {
            // EntitySize takes a single width, so the hitbox's maximum width is used; the float
            // casts drop double precision.
            EntitySize size = new EntitySize((float) hitbox.getMaxWidth(), (float) hitbox.getHeight(), true);
            // Dimensions and eye height are written straight into private fields because the
            // entity is given no setter call here.
            FieldUtils.getField(Entity.class, NMSFields.ENTITY_dimensions).set(entity, size);
            FieldUtils.getField(Entity.class, NMSFields.ENTITY_eyeHeight).setFloat(entity, (float) hitbox.getEyeHeight());
            // Runs only after both fields are written, so the value derived from the new size and
            // passed back to the entity reflects them.
            entity.a(size.a(entity.cV()));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setStepHeight(org.bukkit.entity.Entity base, double stepHeight) {
        Entity entity = ((CraftEntity) base).getHandle();
        // The value is narrowed to float and stored in field P without any range check.
        entity.P = (float) stepHeight;
    }

    @Override
    public MoveController wrapMoveControl(org.bukkit.entity.Entity bukkitEntity) {
         // Slimes are Mobs but are excluded here, so they always get the inert controller, while
         // wrapLookControl still wraps them.
         if(!(bukkitEntity instanceof Mob) || bukkitEntity instanceof Slime) {
            return new EmptyMoveController();
        }

        EntityInsentient original = ((CraftMob) bukkitEntity).getHandle();
        try {
            // The current controller is captured before the field is replaced so the wrapper can
            // keep a reference to it.
            ControllerMove oc = original.A();
            ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(bukkitEntity.getUniqueId());

            MoveControlWrapper wrapper;
            // Vexes get a dedicated subclass of the wrapper; every other mob gets the base
            // wrapper.
            if(original instanceof EntityVex vex) {
                wrapper = new VexMoveControlWrapper(vex, oc, modeledEntity);
            } else {
                wrapper = new MoveControlWrapper(original, oc, modeledEntity);
            }

            Field moveController = FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_moveControl);
            // Replacing the private field means later reads of that field on the mob return the
            // wrapper rather than the original.
            moveController.set(original, wrapper);

            return wrapper;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // Reached only when reflection fails; the caller then gets an inert controller while the
        // mob keeps its original one.
        return new EmptyMoveController();
    }

    @Override
    public LookController wrapLookControl(org.bukkit.entity.Entity bukkitEntity) {
        if(!(bukkitEntity instanceof Mob)) {
            return new EmptyLookController();
        }

        EntityInsentient original = ((CraftMob) bukkitEntity).getHandle();
        try {
            // Captured before replacement, as in wrapMoveControl.
            ControllerLook oc = original.z();
            ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(bukkitEntity.getUniqueId());
            LookControlWrapper wrapper = new LookControlWrapper(original, oc, modeledEntity);

            Field lookController = FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_lookControl);
            lookController.set(original, wrapper);

            return wrapper;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return new EmptyLookController();
    }

    @Override
    @Nullable
    public BodyRotationController wrapBodyRotationControl(org.bukkit.entity.Entity bukkitEntity) {
        // Unlike the move and look methods, non-mobs and failures yield null rather than an empty
        // controller, so callers must check for null.
        if(!(bukkitEntity instanceof Mob)) {
            return null;
        }

        EntityInsentient original = ((CraftMob) bukkitEntity).getHandle();
        try {
            // This wrapper is built from the mob alone; the controller it replaces is not passed
            // in.
            BodyRotationControlWrapper wrapper = new BodyRotationControlWrapper(original);
            Field bodyRotationController = FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_bodyRotationControl);
            bodyRotationController.set(original, wrapper);
            return wrapper;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void wrapNavigation(org.bukkit.entity.Entity bukkitEntity) {
        if(!(bukkitEntity instanceof Mob)) {
            return;
        }

        EntityInsentient original = ((CraftMob) bukkitEntity).getHandle();
        try {
            Field fNavigation = FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_navigation);
            NavigationAbstract oc = original.D();

            Object wrapper;
            // The spider navigation class extends the ground Navigation class, so it must be
            // tested first or climbers would receive the ground wrapper.
            if(oc instanceof NavigationSpider spider) {
                wrapper = new WallClimberNavigationWrapper(original, spider);
            } else if(oc instanceof Navigation navigation) {
                wrapper = new GroundNavigationWrapper(original, navigation);
            } else if(oc instanceof NavigationFlying flying) {
                wrapper = new FlyingNavigationWrapper(original, flying);
            }else if(oc instanceof NavigationGuardian) {
                // The water-bound wrapper is built from the mob only; the original navigation is
                // not handed over.
                wrapper = new WaterBoundNavigationWrapper(original);
            }else{
                // Any other navigation type leaves the mob untouched; the method logs and returns
                // before the goal rewrite.
                TLogger.warn("Failed to create custom navigation for " + bukkitEntity.getType() + ": " + bukkitEntity.getUniqueId());
                TLogger.warn("Reason: Navigation class type is " + oc.getClass().getSimpleName() + ".");
                return;
            }

            fNavigation.set(original, wrapper);

            // Read after the field swap so the rewrite below targets the same mob's goals.
            PathfinderGoalSelector goalSelector = (PathfinderGoalSelector) FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_goalSelector).get(original);
            // The cast assumes every wrapper chosen above is a NavigationAbstract; the goal
            // rewrite is handed to RaceConditionUtil.wrapConmod as a lambda rather than run
            // directly.
            RaceConditionUtil.wrapConmod(() -> replaceNavigation(goalSelector, (NavigationAbstract) wrapper));

        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Goals cache their own navigation reference, so swapping the mob's field alone would leave
     * them on the old object.
     */
    private void replaceNavigation(PathfinderGoalSelector selector, NavigationAbstract nm) {
        try {
            // Each wrapped goal is unwrapped with k() to reach the real goal instance.
            for(PathfinderGoalWrapped p : selector.c()) {
                PathfinderGoal goal = p.k();
                // getDeclaredFields covers only fields declared on the goal's own class, so
                // navigation fields inherited from a superclass are not replaced.
                for(Field f : goal.getClass().getDeclaredFields()) {
                    // The field is fetched again by name through FieldUtils before reading and
                    // writing it.
                    Field ff = FieldUtils.getField(goal.getClass(), f.getName());
                    // Any field currently holding a NavigationAbstract is replaced, whatever
                    // object it held; null values fail instanceof and are skipped.
                    if(ff.get(goal) instanceof NavigationAbstract) {
                        ff.set(goal, nm);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            // One access failure stops the loop, leaving later goals unchanged.
            e.printStackTrace();
        }
    }

    @Override
    public RangeManager wrapRangeManager(org.bukkit.entity.Entity bukkitEntity) {
        // The tracker map is looked up once, but the suppliers below query it by entity ID on
        // every call, so they see later changes and yield null while no tracker is registered.
        Int2ObjectMap<PlayerChunkMap.EntityTracker> int2ObjectMap = ((CraftWorld) bukkitEntity.getWorld()).getHandle().k().a.I;
        // Players get their own range manager implementation; every other entity gets the general
        // one built from its handle.
        if(bukkitEntity instanceof Player player) {
            return new PlayerRangeManagerImpl(player, () -> int2ObjectMap.get(bukkitEntity.getEntityId()));
        } else {
            Entity entity = ((CraftEntity) bukkitEntity).getHandle();
            return new RangeManagerImpl(entity, () -> int2ObjectMap.get(bukkitEntity.getEntityId()));
        }
    }

    @Override
    public boolean hurt(org.bukkit.entity.Entity base, IDamageSource source, float amount) {
        Entity entity = ((CraftEntity) base).getHandle();
        // The source must be a DamageSourceWrapper, or the cast throws ClassCastException.
        DamageSource bukkitSource = ((DamageSourceWrapper) source).getOriginal();
        // The boolean comes straight from the entity's own method.
        return entity.a(bukkitSource, amount);
    }

    @Override
    public void interact(org.bukkit.entity.Entity base, Player base2, EquipmentSlot slot) {
        Entity entity = ((CraftEntity) base).getHandle();
        EntityHuman player = ((CraftPlayer) base2).getHandle();
        // Only HAND maps to EnumHand.a; every other slot, armor slots included, maps to
        // EnumHand.b.
        entity.a(player, slot == EquipmentSlot.HAND ? EnumHand.a : EnumHand.b);
    }

    @Override
    public BoneRenderer createBoneRenderer(ModelBone bone) {
        // The bone's active model picks the implementation, so bones in different models can get
        // different renderer classes.
        var AnimationMode = bone.getActiveModel().getAnimationMode();

        // A and C share one class and differ only by the flag, false for A and true for C; the
        // switch has no default, so adding a mode constant breaks compilation until every factory
        // here handles it.
        return switch (AnimationMode) {
            case A -> new BoneRendererImplAC(bone, false);
            case B -> new BoneRendererImplB(bone);
            case C -> new BoneRendererImplAC(bone, true);
        };
    }

    @Override
    public MountPoint createMountPoint(ModelBone bone) {
        var AnimationMode = bone.getActiveModel().getAnimationMode();

        // Same mode mapping as createBoneRenderer.
        return switch (AnimationMode) {
            case A -> new MountPointImplAC(bone, false);
            case B -> new MountPointImplB(bone);
            case C -> new MountPointImplAC(bone, true);
        };
    }

    @Override
    public NametagPoint createNametagPoint(ModelBone bone) {
        var AnimationMode = bone.getActiveModel().getAnimationMode();

        // Same mode mapping as createBoneRenderer.
        return switch (AnimationMode) {
            case A -> new NametagPointImplAC(bone, false);
            case B -> new NametagPointImplB(bone);
            case C -> new NametagPointImplAC(bone, true);
        };
    }

    @Override
    public LeashPoint createLeashPoint(ModelBone bone) {
        var AnimationMode = bone.getActiveModel().getAnimationMode();

        // Same mode mapping as createBoneRenderer.
        return switch (AnimationMode) {
            case A -> new LeashPointImplAC(bone, false);
            case B -> new LeashPointImplB(bone);
            case C -> new LeashPointImplAC(bone, true);
        };
    }

    @Override
    public SubHitboxEntity createSubHitboxEntity(ModelBone bone) {
        // The world comes from the modeled entity's base entity, not from the bone itself.
        final WorldServer world = ((CraftWorld) bone.getActiveModel().getModeledEntity().getBase().getWorld()).getHandle();
        SubHitboxEntityImpl impl = new SubHitboxEntityImpl(world);

        // This has to be synced
        world.n().execute(() -> impl.onLevelSync(bone));

        return impl;
    }

    @Override
    public HandRenderer createHandRenderer(ModelBone bone) {
        var AnimationMode = bone.getActiveModel().getAnimationMode();

        // Same mode mapping as createBoneRenderer.
        return switch (AnimationMode) {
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
    public DummyRangeEntity createDummyRangeEntity(BaseEntity<?> base) {
        return new DummyRangeEntityImpl(base);
    }

    @Override
    public ModelHitbox createModelHitbox(BaseEntity<?> base) {
        return new ModelHitboxImpl(base);
    }

    @Override
    public void broadcastSpawnPacket(BaseEntity<?> base, boolean isHidden) {
        RangeManager manager = base.getRangeManager();
        Set<Player> toSend;
        // A hidden entity with a Disguise manager is shown only to its viewers; otherwise every
        // player in range receives it.
        if (isHidden && manager instanceof RangeManager.Disguise) {
            RangeManager.Disguise dis = (RangeManager.Disguise) manager;
            toSend = dis.getViewers();
        } else {
            toSend = manager.getPlayerInRange();
        }

        for (Player p : toSend) {
            // Each player is spawned through the manager one at a time instead of receiving one
            // shared packet.
            manager.forceSpawn(p);
        }
    }

    @Override
    public void broadcastDespawnPacket(BaseEntity<?> base, boolean isHidden) {
        // The destroy packet is built before the null check, so a null manager just sends nothing.
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(base.getEntityId());
        RangeManager manager = base.getRangeManager();
        if (manager == null) {
            return;
        }
        // Recipients are chosen as in broadcastSpawnPacket.
        if (isHidden && manager instanceof RangeManager.Disguise) {
            RangeManager.Disguise dis = (RangeManager.Disguise) manager;
            NetworkUtils.send(dis.getViewers(), packet);
        } else {
            NetworkUtils.send(manager.getPlayerInRange(), packet);
        }
    }

    @Override
    public void hideBoundSubHitboxEntity(ModeledEntity me, org.bukkit.entity.Entity bound) {
        // A fresh range manager is built for the bound entity and its render distance set to zero.
        wrapRangeManager(bound).setRenderDistance(0);
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(bound.getEntityId());
        // Recipients are the players in range of the modeled entity, not of the bound entity.
        NetworkUtils.send(me.getRangeManager().getPlayerInRange(), packet);
    }

    @Override
    public void setSelfFakeInvisible(Player player, boolean isLifecycle) {
        EntityPlayer playerHandle = ((CraftPlayer) player).getHandle();
        // Starts from the player's real shared-flags byte, so all other flags keep their values.
        byte eByte = playerHandle.ai().a(DataAccessors.COMMON_DATA);

        // With isLifecycle false the real byte is sent unchanged, which overwrites any fake
        // invisibility the client was shown.
        byte so = eByte;
        if (isLifecycle) {
            // Bit 5 of the shared flags marks the entity as invisible
            so = NMSUtils.setBit(eByte, 5, true);
        }

        commonDataItem.a(so);

        PacketDataSerializer buf = NetworkUtils.createByteBuf();
        // The packet body is written by hand: the entity ID first, then the serialized one-item
        // list.
        buf.d(player.getEntityId());
        DataWatcher.a(commonDataList, buf);
        PacketPlayOutEntityMetadata metadataPacket = new PacketPlayOutEntityMetadata(buf);
        // Sent only to the player itself, so other players keep seeing the real flags.
        NetworkUtils.send(player, metadataPacket);
    }

    @Override
    public void setYHeadRot(org.bukkit.entity.Entity entity, float yHeadRot) {
        // Non-living entities are ignored.
        if (!(entity instanceof LivingEntity livingEntity)) {
            return;
        }
        EntityLiving original = ((CraftLivingEntity) livingEntity).getHandle();
        // Armor stands take the value through method o; every other living entity gets it written
        // directly to field ba.
        if (original instanceof EntityArmorStand) {
            original.o(yHeadRot);
        } else {
            original.ba = yHeadRot;
        }
    }

    @Override
    public void setYBodyRot(org.bukkit.entity.Entity entity, float yBodyRot) {
        if (!(entity instanceof LivingEntity livingEntity)) {
            return;
        }
        EntityLiving original = ((CraftLivingEntity) livingEntity).getHandle();
        // Writes field aY, the same field getYBodyRot reads, so the two round-trip.
        original.aY = yBodyRot;
    }

    @Override
    public float getYHeadRot(org.bukkit.entity.Entity entity) {
        // Non-living entities report 0.
        if (!(entity instanceof LivingEntity livingEntity)) {
            return 0;
        }
        EntityLiving original = ((CraftLivingEntity) livingEntity).getHandle();
        return original.getBukkitYaw();
    }

    @Override
    public float getXHeadRot(org.bukkit.entity.Entity entity) {
        // Non-living entities report 0; living ones return dn() unchanged.
        if (!(entity instanceof LivingEntity livingEntity)) {
            return 0;
        }
        EntityLiving original = ((CraftLivingEntity) livingEntity).getHandle();
        return original.dn();
    }

    @Override
    public float getYBodyRot(org.bukkit.entity.Entity entity) {
        // Non-living entities report 0.
        if (!(entity instanceof LivingEntity livingEntity)) {
            return 0;
        }
        EntityLiving original = ((CraftLivingEntity) livingEntity).getHandle();
        return original.aY;
    }

    @Override
    public boolean isMoving(org.bukkit.entity.Entity base) {
        Entity entity = ((CraftEntity) base).getHandle();
        // Compares the values returned by dc() and di() with fields M and O; only these two axes
        // enter the sum, so motion along the third axis alone never counts.
        double dx = entity.dc() - entity.M;
        double dz = entity.di() - entity.O;
        double distanceSquared = dx * dx + dz * dz;
        // distanceSquared is a squared distance, so the threshold is about 0.0005 squared. For
        // example, differences of 0.0003 and 0.0004 give 9e-8 + 1.6e-7 = 2.5e-7, just under it, so
        // the entity counts as not moving.
        return distanceSquared > 2.500000277905201E-7;
    }

    @Override
    public DynamicHitbox getDynamicHitbox() {
        // The same instance, built in the constructor, is returned for the handler's whole life.
        return dynamicHitbox;
    }

    @Override
    public AtomicInteger getEntityCounter() {
        // Null if the reflective read in the constructor failed.
        return entityCounter;
    }
}
