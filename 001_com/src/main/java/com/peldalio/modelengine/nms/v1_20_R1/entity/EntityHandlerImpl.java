/*
 * Adapts the ModelEngine entity API to this server's internal entity classes. Reflective field
 * writes (through FieldUtils, using names from NMSFields) install wrapper move, look,
 * body-rotation and navigation controllers, resize hitboxes and set rotations. Factory methods
 * build the fake bone, mount, nametag, leash, hand, VFX and hitbox objects, picking the
 * implementation from the active model's animation mode. Spawn, destroy and metadata packets go to
 * the players a RangeManager reports. Shared state is the entity counter read once at
 * construction, the DynamicHitbox built from it, and one reused metadata item for
 * self-invisibility packets.
 */
package com.peldalio.modelengine.nms.v1_20_R1.entity;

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
import com.peldalio.modelengine.nms.v1_20_R1.NMSFields;
import com.peldalio.modelengine.nms.v1_20_R1.NMSUtils;
import com.peldalio.modelengine.nms.v1_20_R1.entity.controller.BodyRotationControlWrapper;
import com.peldalio.modelengine.nms.v1_20_R1.entity.controller.LookControlWrapper;
import com.peldalio.modelengine.nms.v1_20_R1.entity.controller.MoveControlWrapper;
import com.peldalio.modelengine.nms.v1_20_R1.entity.controller.special.VexMoveControlWrapper;
import com.peldalio.modelengine.nms.v1_20_R1.entity.fake.DataAccessors;
import com.peldalio.modelengine.nms.v1_20_R1.entity.fake.bone.BoneRendererImplAC;
import com.peldalio.modelengine.nms.v1_20_R1.entity.fake.bone.BoneRendererImplB;
import com.peldalio.modelengine.nms.v1_20_R1.entity.fake.bone.HandRendererImplAC;
import com.peldalio.modelengine.nms.v1_20_R1.entity.fake.bone.HandRendererImplB;
import com.peldalio.modelengine.nms.v1_20_R1.entity.fake.bone.LeashPointImplAC;
import com.peldalio.modelengine.nms.v1_20_R1.entity.fake.bone.LeashPointImplB;
import com.peldalio.modelengine.nms.v1_20_R1.entity.fake.bone.MountPointImplAC;
import com.peldalio.modelengine.nms.v1_20_R1.entity.fake.bone.MountPointImplB;
import com.peldalio.modelengine.nms.v1_20_R1.entity.fake.bone.NametagPointImplAC;
import com.peldalio.modelengine.nms.v1_20_R1.entity.fake.bone.NametagPointImplB;
import com.peldalio.modelengine.nms.v1_20_R1.entity.fake.bone.SubHitboxEntityImpl;
import com.peldalio.modelengine.nms.v1_20_R1.entity.fake.hitbox.DynamicHitboxImpl;
import com.peldalio.modelengine.nms.v1_20_R1.entity.fake.hitbox.ModelHitboxImpl;
import com.peldalio.modelengine.nms.v1_20_R1.entity.fake.vfx.VFXRendererImpl;
import com.peldalio.modelengine.nms.v1_20_R1.entity.navigation.AmphibiousNavigationWrapper;
import com.peldalio.modelengine.nms.v1_20_R1.entity.navigation.FlyingNavigationWrapper;
import com.peldalio.modelengine.nms.v1_20_R1.entity.navigation.GroundNavigationWrapper;
import com.peldalio.modelengine.nms.v1_20_R1.entity.navigation.WallClimberNavigationWrapper;
import com.peldalio.modelengine.nms.v1_20_R1.entity.navigation.WaterBoundNavigationWrapper;
import com.peldalio.modelengine.nms.v1_20_R1.entity.range.DummyRangeEntityImpl;
import com.peldalio.modelengine.nms.v1_20_R1.entity.range.PlayerRangeManagerImpl;
import com.peldalio.modelengine.nms.v1_20_R1.entity.range.RangeManagerImpl;
import com.peldalio.modelengine.nms.v1_20_R1.network.NetworkUtils;
import com.peldalio.modelengine.nms.v1_20_R1.world.DamageSourceWrapper;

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
import net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation;
import net.minecraft.world.entity.ai.navigation.Navigation;
import net.minecraft.world.entity.ai.navigation.NavigationAbstract;
import net.minecraft.world.entity.ai.navigation.NavigationFlying;
import net.minecraft.world.entity.ai.navigation.NavigationGuardian;
import net.minecraft.world.entity.ai.navigation.NavigationSpider;
import net.minecraft.world.entity.decoration.EntityArmorStand;
import net.minecraft.world.entity.monster.EntityVex;

import org.bukkit.craftbukkit.v1_20_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R1.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_20_R1.entity.CraftMob;
import org.bukkit.craftbukkit.v1_20_R1.entity.CraftPlayer;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Slime;
import org.bukkit.inventory.EquipmentSlot;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One instance carries the counter, dynamic hitbox and metadata item, so every method here works
 * against those same objects.
 */
public class EntityHandlerImpl implements EntityHandler {

    /**
     * Built once in the constructor from the entity counter and handed out unchanged by
     * getDynamicHitbox.
     */
    private final DynamicHitbox dynamicHitbox;
    /**
     * Read reflectively from a static field of Entity, which is why get(null) needs no instance;
     * it stays null if that read throws.
     */
    private AtomicInteger entityCounter;
    /**
     * A single mutable metadata item reused by every setSelfFakeInvisible call, which overwrites
     * its value before packing.
     */
    private final DataWatcher.Item<Byte> commonDataItem;
    /**
     * Immutable list holding that same item, so changing the item's value changes what the list
     * packs.
     */
    private final List<DataWatcher.Item<?>> commonDataList;

    public EntityHandlerImpl() {
        try {
            // On any exception the stack trace is printed and construction goes on, so
            // DynamicHitboxImpl and getEntityCounter then receive a null counter.
            entityCounter = (AtomicInteger) FieldUtils.getField(Entity.class, NMSFields.ENTITY_ENTITY_COUNTER).get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.dynamicHitbox = new DynamicHitboxImpl(entityCounter);
        this.commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0);
        // The list wraps the item itself rather than a copy of its value, so later writes to
        // commonDataItem are seen through it.
        this.commonDataList = List.of(commonDataItem);
    }

    @Override
    public void setHitbox(org.bukkit.entity.Entity bukkitEntity, @NotNull Hitbox hitbox) {
        Entity entity = ((CraftEntity) bukkitEntity).getHandle();
        try {
            // The width is the hitbox's maximum width and the height its plain height, both
            // narrowed from double to float.
            EntitySize size = new EntitySize((float) hitbox.getMaxWidth(), (float) hitbox.getHeight(), true);
            // The dimensions field is written before the final call on the next lines, so that
            // call works from the size built here.
            FieldUtils.getField(Entity.class, NMSFields.ENTITY_dimensions).set(entity, size);
            FieldUtils.getField(Entity.class, NMSFields.ENTITY_eyeHeight).setFloat(entity, (float) hitbox.getEyeHeight());
            // Only IllegalAccessException is caught below; any other exception from the reflective
            // writes reaches the caller.
            entity.a(size.a(entity.dg()));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setStepHeight(org.bukkit.entity.Entity bukkitEntity, double step) {
        Entity entity = ((CraftEntity) bukkitEntity).getHandle();
        // The double step height is narrowed to float before it is passed on.
        entity.r((float) step);
    }

    @Override
    public MoveController wrapMoveControl(org.bukkit.entity.Entity bukkitEntity) {
        // Non-mobs and slimes both get an EmptyMoveController and their entity is left untouched.
        if (!(bukkitEntity instanceof Mob) || bukkitEntity instanceof Slime)
            return new EmptyMoveController();

        EntityInsentient entity = ((CraftMob) bukkitEntity).getHandle();
        try {
            // Whatever G() returns is handed to the wrapper along with the modeled entity looked
            // up by UUID.
            ControllerMove moveControl = entity.G();
            ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(bukkitEntity.getUniqueId());

            MoveControlWrapper wrapper;
            // Vexes get their own wrapper subclass; every other mob gets the plain
            // MoveControlWrapper.
            if (entity instanceof EntityVex vex) {
                wrapper = new VexMoveControlWrapper(vex, moveControl, modeledEntity);
            } else {
                wrapper = new MoveControlWrapper(entity, moveControl, modeledEntity);
            }
            // The wrapper is returned only after it has been stored in the mob's field; if the
            // write fails, an empty controller comes back and the mob keeps its old controller.
            FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_moveControl).set(entity, wrapper);
            return wrapper;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return new EmptyMoveController();
        }
    }

    @Override
    public LookController wrapLookControl(org.bukkit.entity.Entity bukkitEntity) {
        // Unlike move control, slimes are not excluded here; any non-mob gets an
        // EmptyLookController.
        if (!(bukkitEntity instanceof Mob))
            return new EmptyLookController();

        EntityInsentient entity = ((CraftMob) bukkitEntity).getHandle();
        try {
            ControllerLook lookControl = entity.E();
            ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(bukkitEntity.getUniqueId());
            LookControlWrapper wrapper = new LookControlWrapper(entity, lookControl, modeledEntity);
            // Stored in the mob before being returned; if the reflective write fails, an empty
            // controller comes back instead.
            FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_lookControl).set(entity, wrapper);
            return wrapper;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return new EmptyLookController();
        }
    }

    @Override
    public @Nullable BodyRotationController wrapBodyRotationControl(org.bukkit.entity.Entity bukkitEntity) {
        // Returns null, not an empty controller, for non-mobs and on reflective failure, so
        // callers must handle null.
        if (!(bukkitEntity instanceof Mob))
            return null;

        EntityInsentient entity = ((CraftMob) bukkitEntity).getHandle();
        try {
            // The wrapper is built from the mob alone, with no reference to the controller it
            // replaces.
            BodyRotationControlWrapper wrapper = new BodyRotationControlWrapper(entity);
            FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_bodyRotationControl).set(entity, wrapper);
            return wrapper;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void wrapNavigation(org.bukkit.entity.Entity bukkitEntity) {
        if (!(bukkitEntity instanceof Mob))
            return;

        EntityInsentient entity = ((CraftMob) bukkitEntity).getHandle();
        try {
            // The field lookup comes first so a missing field fails before any wrapper is built.
            Field field = FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_navigation);
            NavigationAbstract nav = entity.J();

            NavigationAbstract navWrapper;
            // NavigationSpider is tested before Navigation so that, if it is a subtype of
            // Navigation, it still gets the wall-climber wrapper rather than the ground one.
            if (nav instanceof NavigationSpider spider) {
                navWrapper = new WallClimberNavigationWrapper(entity, spider);
            } else if (nav instanceof Navigation navigation) {
                navWrapper = new GroundNavigationWrapper(entity, navigation);
            } else if (nav instanceof NavigationFlying flying) {
                navWrapper = new FlyingNavigationWrapper(entity, flying);
            } else if (nav instanceof NavigationGuardian) {
                // The water-bound wrapper is built from the entity only; the guardian navigation
                // object itself is not passed on.
                navWrapper = new WaterBoundNavigationWrapper(entity);
            } else if (nav instanceof AmphibiousPathNavigation amphibious) {
                navWrapper = new AmphibiousNavigationWrapper(entity, amphibious);
            } else {
                // For an unrecognised navigation type both warnings are logged and the method
                // returns before touching the field or the goals.
                TLogger.warn("Failed to create custom navigation for " + bukkitEntity.getType() + ": " + bukkitEntity.getUniqueId());
                TLogger.warn("Reason: Navigation class type is " + nav.getClass().getSimpleName() + ".");
                return;
            }
            // The mob's own navigation field is replaced first; the goal scan below then covers
            // goals that hold separate references.
            field.set(entity, navWrapper);

            PathfinderGoalSelector selector = (PathfinderGoalSelector) FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_goalSelector).get(entity);
            // The goal swap runs inside RaceConditionUtil.wrapConmod instead of being called
            // directly.
            RaceConditionUtil.wrapConmod(() -> replaceNavigation(selector, navWrapper));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    // Goals keep their own reference to the navigation, so swap any such field for the wrapper
    @SuppressWarnings("unchecked")
    private void replaceNavigation(PathfinderGoalSelector selector, NavigationAbstract nav) {
        try {
            // Goals are reached through each wrapped entry's k() result rather than the wrapper
            // entry itself.
            for (PathfinderGoalWrapped goal : selector.b()) {
                PathfinderGoal pathfinderGoal = goal.k();
                // getDeclaredFields lists only fields declared on the goal's own class, so
                // navigation references held in superclass fields are not scanned.
                for (Field field : pathfinderGoal.getClass().getDeclaredFields()) {
                    Field f = FieldUtils.getField(pathfinderGoal.getClass(), field.getName());
                    Object obj = f.get(pathfinderGoal);
                    // Null fields fail this test and are skipped; any field currently holding a
                    // NavigationAbstract is overwritten with the wrapper, whatever its declared
                    // name.
                    if (obj instanceof NavigationAbstract)
                        f.set(pathfinderGoal, nav);
                }
            }
        } catch (IllegalAccessException e) {
            // One inaccessible field ends the whole scan, leaving any later goals unchanged.
            e.printStackTrace();
        }
    }

    @Override
    public RangeManager wrapRangeManager(org.bukkit.entity.Entity bukkitEntity) {
        // The tracker map is fetched once, but each supplier below looks up the entity id only
        // when called, so it picks up a tracker that appears later and gives null while none is
        // registered.
        Int2ObjectMap<PlayerChunkMap.EntityTracker> entityTrackerMap = ((CraftWorld) bukkitEntity.getWorld()).getHandle().k().a.K;
        if (bukkitEntity instanceof Player player) {
            // Players get their own range manager type; every other entity, including non-living
            // ones, gets RangeManagerImpl.
            return new PlayerRangeManagerImpl(player, () -> entityTrackerMap.get(bukkitEntity.getEntityId()));
        }

        // Every call builds a new manager object, so two calls for the same entity do not share
        // settings.
        return new RangeManagerImpl(((CraftEntity) bukkitEntity).getHandle(), () -> entityTrackerMap.get(bukkitEntity.getEntityId()));
    }

    @Override
    public boolean hurt(org.bukkit.entity.Entity bukkitEntity, IDamageSource source, float amount) {
        // The source must be a DamageSourceWrapper, or the cast throws ClassCastException; the
        // returned boolean is passed straight through.
        return ((CraftEntity) bukkitEntity).getHandle().a(((DamageSourceWrapper) source).getOriginal(), amount);
    }

    @Override
    public void interact(org.bukkit.entity.Entity bukkitEntity, Player entity, EquipmentSlot hand) {
        ((CraftEntity) bukkitEntity).getHandle().a(((CraftPlayer) entity).getHandle(), hand == EquipmentSlot.HAND ? EnumHand.a : EnumHand.b);
    }

    @Override
    public BoneRenderer createBoneRenderer(ModelBone parent) {
        // Modes A and C share one implementation, told apart by the boolean (false for A, true for
        // C); mode B has its own class. The other factories below follow the same split.
        return switch (parent.getActiveModel().getAnimationMode()) {
            case A -> new BoneRendererImplAC(parent, false);
            case B -> new BoneRendererImplB(parent);
            case C -> new BoneRendererImplAC(parent, true);
        };
    }

    @Override
    public MountPoint createMountPoint(ModelBone parent) {
        return switch (parent.getActiveModel().getAnimationMode()) {
            case A -> new MountPointImplAC(parent, false);
            case B -> new MountPointImplB(parent);
            case C -> new MountPointImplAC(parent, true);
        };
    }

    @Override
    public NametagPoint createNametagPoint(ModelBone parent) {
        return switch (parent.getActiveModel().getAnimationMode()) {
            case A -> new NametagPointImplAC(parent, false);
            case B -> new NametagPointImplB(parent);
            case C -> new NametagPointImplAC(parent, true);
        };
    }

    @Override
    public LeashPoint createLeashPoint(ModelBone parent) {
        return switch (parent.getActiveModel().getAnimationMode()) {
            case A -> new LeashPointImplAC(parent, false);
            case B -> new LeashPointImplB(parent);
            case C -> new LeashPointImplAC(parent, true);
        };
    }

    @Override
    public SubHitboxEntity createSubHitboxEntity(ModelBone parent) {
        // The world comes from the base entity of the model that owns the bone.
        WorldServer worldServer = ((CraftWorld) parent.getActiveModel().getModeledEntity().getBase().getWorld()).getHandle();
        SubHitboxEntityImpl entity = new SubHitboxEntityImpl(worldServer);
        // onLevelSync(parent) is handed to worldServer.n().c as a task instead of being called
        // here, so callers should not assume it has run when this method returns.
        worldServer.n().c(() -> entity.onLevelSync(parent));
        return entity;
    }

    @Override
    public HandRenderer createHandRenderer(ModelBone parent) {
        return switch (parent.getActiveModel().getAnimationMode()) {
            case A -> new HandRendererImplAC(parent, false);
            case B -> new HandRendererImplB(parent);
            case C -> new HandRendererImplAC(parent, true);
        };
    }

    @Override
    public VFXRenderer createVFXRenderer(VFX parent) {
        // VFX renderers have a single implementation, with no split by animation mode.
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
    public void broadcastSpawnPacket(BaseEntity<?> base, boolean packetOnly) {
        RangeManager rangeManager = base.getRangeManager();
        // With packetOnly set and a Disguise manager, only its viewers get the spawn; otherwise,
        // including when packetOnly is true but the manager is not a Disguise, every player in
        // range does.
        Set<Player> playerList = packetOnly && rangeManager instanceof RangeManager.Disguise disguise
                ? disguise.getViewers() : rangeManager.getPlayerInRange();

        for (Player player : playerList)
            rangeManager.forceSpawn(player);
    }

    @Override
    public void broadcastDespawnPacket(BaseEntity<?> base, boolean packetOnly) {
        // The destroy packet is built before the null check, so a base with no range manager just
        // returns without sending it.
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(base.getEntityId());
        RangeManager rangeManager = base.getRangeManager();
        if (rangeManager == null)
            return;

        // Recipient choice matches broadcastSpawnPacket: Disguise viewers only when packetOnly is
        // set, else players in range.
        if (packetOnly && rangeManager instanceof RangeManager.Disguise disguise) {
            NetworkUtils.send(disguise.getViewers(), packet);
        } else {
            NetworkUtils.send(rangeManager.getPlayerInRange(), packet);
        }
    }

    @Override
    public void hideBoundSubHitboxEntity(ModeledEntity modeledEntity, org.bukkit.entity.Entity boundEntity) {
        // This builds a fresh range manager for the bound entity and sets its render distance to 0
        // on that object.
        wrapRangeManager(boundEntity).setRenderDistance(0);

        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(boundEntity.getEntityId());
        // The destroy packet carries the bound entity's id but goes to the players in range of the
        // modeled entity, not of the bound one.
        NetworkUtils.send(modeledEntity.getRangeManager().getPlayerInRange(), packet);
    }

    @Override
    public void setSelfFakeInvisible(Player player, boolean flag) {
        // Starts from the player's current COMMON_DATA byte, so the other flag bits keep their
        // real values.
        byte b = ((CraftPlayer) player).getHandle().aj().b(DataAccessors.COMMON_DATA);
        // Bit 5 of the shared flags is the invisibility flag
        if (flag)
            b = NMSUtils.setBit(b, 5, true);

        // Overwrites the shared item, so the list packed below carries this byte.
        this.commonDataItem.a(b);
        PacketDataSerializer dataBuf = NetworkUtils.createByteBuf();
        // The entity id is written first and the packed metadata after it, the order the metadata
        // packet is read from the buffer.
        dataBuf.d(player.getEntityId());
        NetworkUtils.pack(commonDataList, dataBuf);

        PacketPlayOutEntityMetadata packet = new PacketPlayOutEntityMetadata(dataBuf);

        // The packet goes only to the player it describes, so other players see no change.
        NetworkUtils.send(player, packet);
    }

    @Override
    public void setYHeadRot(org.bukkit.entity.Entity bukkitEntity, float yHeadRot) {
        // Non-living entities are ignored without error.
        if (!(bukkitEntity instanceof LivingEntity))
            return;

        EntityLiving entity = ((CraftLivingEntity) bukkitEntity).getHandle();
        // Armor stands take head yaw through a_; other living entities get the aX field written
        // directly.
        if (entity instanceof EntityArmorStand) {
            entity.a_(yHeadRot);
        } else {
            entity.aX = yHeadRot;
        }
    }

    @Override
    public void setYBodyRot(org.bukkit.entity.Entity bukkitEntity, float yBodyRot) {
        if (!(bukkitEntity instanceof LivingEntity))
            return;

        EntityLiving entity = ((CraftLivingEntity) bukkitEntity).getHandle();
        // The body yaw field is written directly, with no armor-stand special case.
        entity.aV = yBodyRot;
    }

    @Override
    public float getYHeadRot(org.bukkit.entity.Entity bukkitEntity) {
        if (bukkitEntity instanceof LivingEntity)
            return ((CraftLivingEntity) bukkitEntity).getHandle().getBukkitYaw();
        else
            return 0;
    }

    @Override
    public float getXHeadRot(org.bukkit.entity.Entity bukkitEntity) {
        if (bukkitEntity instanceof LivingEntity)
            return ((CraftLivingEntity) bukkitEntity).getHandle().dA();
        else
            return 0;
    }

    @Override
    public float getYBodyRot(org.bukkit.entity.Entity bukkitEntity) {
        if (bukkitEntity instanceof LivingEntity)
            return ((CraftLivingEntity) bukkitEntity).getHandle().aV;
        else
            return 0;
    }

    @Override
    public boolean isMoving(org.bukkit.entity.Entity entity) {
        Entity nmsEntity = ((CraftEntity) entity).getHandle();
        // Only x and z are compared, so purely vertical motion never counts as moving.
        double x = nmsEntity.dn() - nmsEntity.ab;
        double z = nmsEntity.dt() - nmsEntity.ad;

        // Compares the squared horizontal change with the threshold: a change of 0.001 in x gives
        // 1e-6, above it, so true; a change of 0.0001 gives 1e-8, below it, so false.
        return x * x + z * z > 2.500000277905201e-7;
    }

    @Override
    public DynamicHitbox getDynamicHitbox() {
        // The same instance built in the constructor is returned on every call.
        return dynamicHitbox;
    }

    @Override
    public AtomicInteger getEntityCounter() {
        // May be null if the reflective read in the constructor failed.
        return entityCounter;
    }
}
