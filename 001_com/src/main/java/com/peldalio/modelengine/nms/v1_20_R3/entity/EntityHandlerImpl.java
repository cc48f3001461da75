/*
 * Connects the model engine's EntityHandler calls to server entities by unwrapping each Bukkit
 * entity to its CraftBukkit handle and reading or writing handle state, often by reflective field
 * access keyed by NMSFields. The wrap methods put wrappers built around a mob into its move, look,
 * body-rotation and navigation fields, and navigation replacement also rewrites navigation
 * references held inside the mob's goals. Factory methods choose a renderer or attachment
 * implementation from the active model's animation mode. The broadcast and hide methods send spawn
 * or destroy traffic to the players a RangeManager reports. One entity counter, read once in the
 * constructor, backs both the dynamic hitbox and getEntityCounter, and one metadata item is reused
 * by every self-invisibility update.
 */
package com.peldalio.modelengine.nms.v1_20_R3.entity;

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
import com.peldalio.modelengine.nms.v1_20_R3.NMSFields;
import com.peldalio.modelengine.nms.v1_20_R3.NMSUtils;
import com.peldalio.modelengine.nms.v1_20_R3.entity.controller.BodyRotationControlWrapper;
import com.peldalio.modelengine.nms.v1_20_R3.entity.controller.LookControlWrapper;
import com.peldalio.modelengine.nms.v1_20_R3.entity.controller.MoveControlWrapper;
import com.peldalio.modelengine.nms.v1_20_R3.entity.controller.special.VexMoveControlWrapper;
import com.peldalio.modelengine.nms.v1_20_R3.entity.fake.DataAccessors;
import com.peldalio.modelengine.nms.v1_20_R3.entity.fake.bone.BoneRendererImplAC;
import com.peldalio.modelengine.nms.v1_20_R3.entity.fake.bone.BoneRendererImplB;
import com.peldalio.modelengine.nms.v1_20_R3.entity.fake.bone.HandRendererImplAC;
import com.peldalio.modelengine.nms.v1_20_R3.entity.fake.bone.HandRendererImplB;
import com.peldalio.modelengine.nms.v1_20_R3.entity.fake.bone.LeashPointImplAC;
import com.peldalio.modelengine.nms.v1_20_R3.entity.fake.bone.LeashPointImplB;
import com.peldalio.modelengine.nms.v1_20_R3.entity.fake.bone.MountPointImplAC;
import com.peldalio.modelengine.nms.v1_20_R3.entity.fake.bone.MountPointImplB;
import com.peldalio.modelengine.nms.v1_20_R3.entity.fake.bone.NametagPointImplAC;
import com.peldalio.modelengine.nms.v1_20_R3.entity.fake.bone.NametagPointImplB;
import com.peldalio.modelengine.nms.v1_20_R3.entity.fake.bone.SubHitboxEntityImpl;
import com.peldalio.modelengine.nms.v1_20_R3.entity.fake.hitbox.DynamicHitboxImpl;
import com.peldalio.modelengine.nms.v1_20_R3.entity.fake.hitbox.ModelHitboxImpl;
import com.peldalio.modelengine.nms.v1_20_R3.entity.fake.vfx.VFXRendererImpl;
import com.peldalio.modelengine.nms.v1_20_R3.entity.navigation.AmphibiousNavigationWrapper;
import com.peldalio.modelengine.nms.v1_20_R3.entity.navigation.FlyingNavigationWrapper;
import com.peldalio.modelengine.nms.v1_20_R3.entity.navigation.GroundNavigationWrapper;
import com.peldalio.modelengine.nms.v1_20_R3.entity.navigation.WallClimberNavigationWrapper;
import com.peldalio.modelengine.nms.v1_20_R3.entity.navigation.WaterBoundNavigationWrapper;
import com.peldalio.modelengine.nms.v1_20_R3.entity.range.DummyRangeEntityImpl;
import com.peldalio.modelengine.nms.v1_20_R3.entity.range.PlayerRangeManagerImpl;
import com.peldalio.modelengine.nms.v1_20_R3.entity.range.RangeManagerImpl;
import com.peldalio.modelengine.nms.v1_20_R3.network.NetworkUtils;
import com.peldalio.modelengine.nms.v1_20_R3.world.DamageSourceWrapper;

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

import org.bukkit.craftbukkit.v1_20_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftMob;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Slime;
import org.bukkit.inventory.EquipmentSlot;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntityHandlerImpl implements EntityHandler {
    /**
     * Built once from the shared entity counter and handed out unchanged by getDynamicHitbox, so
     * every caller works with the same hitbox object.
     */
    private final DynamicHitbox dynamicHitbox;
    /**
     * Holds the static counter read from Entity, so ids drawn through it come from the same
     * sequence the server's own entities use.
     */
    private AtomicInteger entityCounter;

    // used in method to update self view visibility
    private final DataWatcher.Item<Byte> commonDataItem;
    /**
     * One-element view over commonDataItem that is packed as the whole metadata payload, so each
     * self-invisibility packet carries exactly that single entry and nothing else about the
     * player.
     */
    private final List<DataWatcher.Item<?>> commonDataList;

    public EntityHandlerImpl() {
        try {
            // The field is static, so get(null) reads it without an instance; if the lookup or
            // cast throws, the trace is printed and entityCounter stays null.
            this.entityCounter = (AtomicInteger) FieldUtils.getField(Entity.class, NMSFields.ENTITY_ENTITY_COUNTER).get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Must come after the counter read, since the hitbox is given whatever entityCounter holds
        // at this point, including null after a failed read.
        this.dynamicHitbox = new DynamicHitboxImpl(this.entityCounter);

        // Starts at 0; setSelfFakeInvisible supplies the real value on every call before packing.
        this.commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0);
        this.commonDataList = List.of(this.commonDataItem);
    }

    @Override
    public void setHitbox(org.bukkit.entity.Entity entity, @NotNull Hitbox hitbox) {
        Entity nms = ((CraftEntity) entity).getHandle();
        try {
            // Despite its name, old holds the size built from the new hitbox: its width is
            // getMaxWidth and its height is getHeight, both narrowed to float.
            EntitySize old = new EntitySize((float) hitbox.getMaxWidth(), (float) hitbox.getHeight(), true);
            FieldUtils.getField(Entity.class, NMSFields.ENTITY_dimensions).set(nms, old);
            FieldUtils.getField(Entity.class, NMSFields.ENTITY_eyeHeight).setFloat(nms, (float) hitbox.getEyeHeight());
            // The two reflective writes come first so the handle already holds the new dimensions
            // and eye height when this final call works from the size in old; an
            // IllegalAccessException part way through leaves the earlier writes in place.
            nms.a(old.a(nms.dk()));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setStepHeight(org.bukkit.entity.Entity entity, double height) {
        Entity nms = ((CraftEntity) entity).getHandle();
        nms.t((float) height);
    }

    @Override
    public MoveController wrapMoveControl(org.bukkit.entity.Entity entity) {
        // Slimes are excluded even though they are mobs, so they, like non-mob entities, get an
        // EmptyMoveController and keep their own move control untouched.
        if (!(entity instanceof Mob mob) || entity instanceof Slime)
            return new EmptyMoveController();

        EntityInsentient nms = ((CraftMob) mob).getHandle();
        try {
            ControllerMove move = nms.K();

            ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(entity.getUniqueId());
            MoveControlWrapper control;
            // Vexes get a dedicated wrapper subclass; every other mob gets the general
            // MoveControlWrapper, and both receive the mob's current controller and its
            // ModeledEntity.
            if (nms instanceof EntityVex vex) {
                control = new VexMoveControlWrapper(vex, move, modeledEntity);
            } else
                control = new MoveControlWrapper(nms, move, modeledEntity);

            // The wrapper only takes effect once it is written into the mob's field; if that write
            // fails, the mob keeps its original controller and the caller gets an
            // EmptyMoveController instead of the unused wrapper.
            FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_moveControl).set(nms, control);
            return control;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return new EmptyMoveController();
        }
    }

    @Override
    public LookController wrapLookControl(org.bukkit.entity.Entity entity) {
        // Unlike move control, slimes are not excluded here; any Mob gets its look control
        // wrapped.
        if (!(entity instanceof Mob mob))
            return new EmptyLookController();

        EntityInsentient nms = ((CraftMob) mob).getHandle();
        try {
            ControllerLook look = nms.I();
            ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(entity.getUniqueId());
            LookControlWrapper control = new LookControlWrapper(nms, look, modeledEntity);

            // Same pattern as move control: the wrapper is built around the current look
            // controller, then swapped into the field by reflection.
            FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_lookControl).set(nms, control);

            return control;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return new EmptyLookController();
        }
    }

    @Nullable
    @Override
    public BodyRotationController wrapBodyRotationControl(org.bukkit.entity.Entity entity) {
        // Returns null instead of an empty controller for non-mobs and when the field write fails,
        // so callers must handle null.
        if (!(entity instanceof Mob mob))
            return null;

        EntityInsentient nms = ((CraftMob) mob).getHandle();
        try {
            BodyRotationControlWrapper control = new BodyRotationControlWrapper(nms);
            FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_bodyRotationControl).set(nms, control);

            return control;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void wrapNavigation(org.bukkit.entity.Entity entity) {
        if (!(entity instanceof Mob mob))
            return;

        EntityInsentient nms = ((CraftMob) mob).getHandle();
        try {
            Field field = FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_navigation);
            NavigationAbstract nav;
            NavigationAbstract na = nms.N();
            // NavigationSpider is checked before Navigation so that, if it is a subtype of
            // Navigation, spiders still get the wall-climbing wrapper instead of falling into the
            // ground branch.
            if (na instanceof NavigationSpider spider)
                nav = new WallClimberNavigationWrapper(nms, spider);
            else if (na instanceof Navigation navigation)
                nav = new GroundNavigationWrapper(nms, navigation);
            else if (na instanceof NavigationFlying flying)
                nav = new FlyingNavigationWrapper(nms, flying);
            else if (na instanceof NavigationGuardian)
                nav = new WaterBoundNavigationWrapper(nms);
            else if (na instanceof AmphibiousPathNavigation amphibious)
                nav = new AmphibiousNavigationWrapper(nms, amphibious);
            else {
                // Any other navigation class is logged with the mob's type and id, and the method
                // returns before any field is touched, leaving the mob's navigation and goals as
                // they were.
                TLogger.warn("Failed to create custom navigation for " + mob.getType() + ": " + mob.getUniqueId());
                TLogger.warn("Reason: Navigation class type is " + na.getClass().getSimpleName() + ".");
                return;
            }

            // The mob's field is replaced first; goals built earlier still hold the old navigation
            // object, which is why the goal selector is then walked to swap those references too.
            field.set(nms, nav);
            PathfinderGoalSelector selector = (PathfinderGoalSelector) FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_goalSelector).get(nms);
            NavigationAbstract finalNav = nav;
            RaceConditionUtil.wrapConmod(() -> replaceNavigation(selector, finalNav));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * For every goal in the selector, unwraps the goal and replaces each field currently holding a
     * NavigationAbstract with na, so pathing started by existing goals goes through the new
     * wrapper.
     */
    private void replaceNavigation(PathfinderGoalSelector selector, NavigationAbstract na) {
        try {
            Set<PathfinderGoalWrapped> goals = selector.b();
            for (PathfinderGoalWrapped wrapped : goals) {
                PathfinderGoal goal = wrapped.k();
                // getDeclaredFields only lists fields declared on the goal's own class, so
                // navigation fields inherited from a superclass are not visited.
                for (Field field : goal.getClass().getDeclaredFields()) {
                    Field f = FieldUtils.getField(goal.getClass(), field.getName());
                    // A null field fails the instanceof test and is left alone; one
                    // IllegalAccessException ends the whole scan, so later goals keep their old
                    // navigation.
                    if (f.get(goal) instanceof NavigationAbstract) {
                        f.set(goal, na);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public RangeManager wrapRangeManager(org.bukkit.entity.Entity entity) {
        // The tracker map is taken from the entity's world now, but each manager looks up its
        // tracker by entity id inside a supplier at call time, so a tracker created or removed
        // later is still seen; Int2ObjectMap returns null for an id with no tracker.
        Int2ObjectMap<PlayerChunkMap.EntityTracker> trackedEntities = ((CraftWorld) entity.getWorld()).getHandle().l().a.K;
        if (entity instanceof Player player)
            return new PlayerRangeManagerImpl(player, () -> trackedEntities.get(entity.getEntityId()));
        else
            return new RangeManagerImpl(((CraftEntity) entity).getHandle(), () -> trackedEntities.get(entity.getEntityId()));
    }

    @Override
    public boolean hurt(org.bukkit.entity.Entity entity, IDamageSource source, float damage) {
        // The source must be a DamageSourceWrapper; any other IDamageSource implementation fails
        // the cast with a ClassCastException before any damage is applied.
        return ((CraftEntity) entity).getHandle().a(((DamageSourceWrapper) source).getOriginal(), damage);
    }

    /**
     * EquipmentSlot.HAND maps to EnumHand.a and every other slot, not only the off hand, maps to
     * EnumHand.b.
     */
    @Override
    public void interact(org.bukkit.entity.Entity entity, Player player, EquipmentSlot hand) {
        ((CraftEntity) entity).getHandle().a(((CraftPlayer) player).getHandle(), hand == EquipmentSlot.HAND ? EnumHand.a : EnumHand.b);
    }

    @Override
    public BoneRenderer createBoneRenderer(ModelBone bone) {
        // Modes A and C share one implementation class and differ only by the boolean flag (false
        // for A, true for C), while B has its own class; the same split is used by each factory
        // below.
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
        // The sub-hitbox is created in the world of the modeled entity's base entity, reached
        // through the bone's active model.
        WorldServer world = ((CraftWorld) bone.getActiveModel().getModeledEntity().getBase().getWorld()).getHandle();
        SubHitboxEntityImpl subHitbox = new SubHitboxEntityImpl(world);
        // onLevelSync(bone) is handed as a callback to world.o().c instead of being called here,
        // so it does not run inside this method.
        world.o().c(() -> subHitbox.onLevelSync(bone));
        return subHitbox;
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
    public DummyRangeEntity createDummyRangeEntity(BaseEntity<?> parent) {
        return new DummyRangeEntityImpl(parent);
    }

    @Override
    public ModelHitbox createModelHitbox(BaseEntity<?> parent) {
        return new ModelHitboxImpl(parent);
    }

    @Override
    public void broadcastSpawnPacket(BaseEntity<?> parent, boolean asDisguise) {
        RangeManager range = parent.getRangeManager();
        // Disguise viewers are used only when asDisguise is set and the range manager implements
        // RangeManager.Disguise; otherwise every player in range gets a forced spawn.
        Set<Player> viewers = asDisguise && range instanceof RangeManager.Disguise disguise
                ? disguise.getViewers()
                : range.getPlayerInRange();
        for (Player viewer : viewers) {
            range.forceSpawn(viewer);
        }
    }

    @Override
    public void broadcastDespawnPacket(BaseEntity<?> parent, boolean asDisguise) {
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(parent.getEntityId());
        RangeManager range = parent.getRangeManager();
        // A missing range manager means there is no one to notify, so nothing is sent.
        if (range == null)
            return;
        if (asDisguise && range instanceof RangeManager.Disguise disguise)
            NetworkUtils.send(disguise.getViewers(), packet);
        else
            NetworkUtils.send(range.getPlayerInRange(), packet);
    }

    @Override
    public void hideBoundSubHitboxEntity(ModeledEntity parent, org.bukkit.entity.Entity subHitbox) {
        // A fresh range manager is wrapped around the sub-hitbox and given a render distance of 0
        // so it stops being shown through normal tracking.
        RangeManager range = wrapRangeManager(subHitbox);
        range.setRenderDistance(0);

        PacketPlayOutEntityDestroy Packet = new PacketPlayOutEntityDestroy(subHitbox.getEntityId());
        // The destroy packet goes to players in range of the parent model rather than of the
        // sub-hitbox, so copies already sent to those viewers are removed.
        NetworkUtils.send(parent.getRangeManager().getPlayerInRange(), Packet);
    }

    @Override
    public void setSelfFakeInvisible(Player player, boolean invisible) {
        EntityPlayer nms = ((CraftPlayer) player).getHandle();
        // Starts from the player's current COMMON_DATA byte so the other flag bits in that byte
        // are kept in the packet.
        byte dataBit = nms.an().b(DataAccessors.COMMON_DATA);
        // Only bit index 5 is changed and only when hiding; showing sends the current byte
        // unchanged, so the client falls back to the server's real state.
        byte value = invisible ? NMSUtils.setBit(dataBit, 5, true) : dataBit;

        // The shared item is updated and then packed, so each call overwrites the previous value;
        // the packet is built by hand from the entity id and that single item and sent only to
        // this player, so other players see no change.
        this.commonDataItem.a(value);
        PacketDataSerializer serializer = NetworkUtils.createByteBuf();
        serializer.c(player.getEntityId());
        NetworkUtils.pack(this.commonDataList, serializer);

        PacketPlayOutEntityMetadata packet = new PacketPlayOutEntityMetadata(serializer);
        NetworkUtils.send(player, packet);
    }

    @Override
    public void setYHeadRot(org.bukkit.entity.Entity entity, float rot) {
        if (!(entity instanceof LivingEntity livingEntity))
            return;

        EntityLiving nms = ((CraftLivingEntity) livingEntity).getHandle();
        // Armor stands take head yaw through the handle's r(rot) call; every other living entity
        // has the aW field written directly.
        if (nms instanceof EntityArmorStand)
            nms.r(rot);
        else
            nms.aW = rot;
    }

    @Override
    public void setYBodyRot(org.bukkit.entity.Entity entity, float rot) {
        // Writes the same aU field that getYBodyRot reads; non-living entities are ignored.
        if (!(entity instanceof LivingEntity livingEntity))
            return;

        ((CraftLivingEntity) livingEntity).getHandle().aU = rot;
    }

    @Override
    public float getYHeadRot(org.bukkit.entity.Entity entity) {
        if (entity instanceof LivingEntity livingEntity) {
            // Head yaw is read through getBukkitYaw; like the other getters, non-living entities
            // give 0.
            return ((CraftLivingEntity) livingEntity).getHandle().getBukkitYaw();
        }
        return 0;
    }

    @Override
    public float getXHeadRot(org.bukkit.entity.Entity entity) {
        if (entity instanceof LivingEntity livingEntity) {
            // Pitch comes from the handle's dE() call; non-living entities give 0.
            return ((CraftLivingEntity) livingEntity).getHandle().dE();
        }
        return 0;
    }

    @Override
    public float getYBodyRot(org.bukkit.entity.Entity entity) {
        if (entity instanceof LivingEntity livingEntity) {
            // Reads aU, the field setYBodyRot writes, so a set followed by a get returns the same
            // value.
            return ((CraftLivingEntity) livingEntity).getHandle().aU;
        }
        return 0;
    }

    @Override
    public boolean isMoving(org.bukkit.entity.Entity entity) {
        Entity nms = ((CraftEntity) entity).getHandle();
        double dx = nms.dr() - nms.ac;
        double dz = nms.dx() - nms.ae;
        // Only horizontal motion counts: it compares dr() with field ac and dx() with field ae,
        // squares the differences and sums them. For example dx = 0.001 and dz = 0 gives 1.0E-6,
        // above the threshold, so the entity is moving; dx = 0.0003 and dz = 0.0004 gives about
        // 2.5E-7, just under it, so it is not.
        return dx * dx + dz * dz > 2.500000277905201E-7;
    }

    @Override
    public DynamicHitbox getDynamicHitbox() {
        return this.dynamicHitbox;
    }

    @Override
    public AtomicInteger getEntityCounter() {
        // The same instance read in the constructor and given to the dynamic hitbox; it is null if
        // that reflective read failed.
        return this.entityCounter;
    }
}
