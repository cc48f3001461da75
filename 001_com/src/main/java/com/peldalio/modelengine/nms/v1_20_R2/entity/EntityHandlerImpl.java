/*
 * Connects Bukkit entities to the server's internal entity classes. It reflectively swaps a mob's
 * move, look and body-rotation controllers and its navigation for wrapper objects, and then
 * repoints existing goals at the new navigation. It picks renderer and attachment classes by the
 * model's animation mode. It sends spawn, despawn and metadata packets to the audience a
 * RangeManager selects, and reads or writes rotation fields directly. The constructor fetches the
 * shared entity counter and passes it to the single DynamicHitbox. setSelfFakeInvisible reuses one
 * metadata item and list on every call.
 */
package com.peldalio.modelengine.nms.v1_20_R2.entity;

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
import com.peldalio.modelengine.nms.v1_20_R2.NMSFields;
import com.peldalio.modelengine.nms.v1_20_R2.NMSUtils;
import com.peldalio.modelengine.nms.v1_20_R2.entity.controller.BodyRotationControlWrapper;
import com.peldalio.modelengine.nms.v1_20_R2.entity.controller.LookControlWrapper;
import com.peldalio.modelengine.nms.v1_20_R2.entity.controller.MoveControlWrapper;
import com.peldalio.modelengine.nms.v1_20_R2.entity.controller.special.VexMoveControlWrapper;
import com.peldalio.modelengine.nms.v1_20_R2.entity.fake.DataAccessors;
import com.peldalio.modelengine.nms.v1_20_R2.entity.fake.bone.BoneRendererImplAC;
import com.peldalio.modelengine.nms.v1_20_R2.entity.fake.bone.BoneRendererImplB;
import com.peldalio.modelengine.nms.v1_20_R2.entity.fake.bone.HandRendererImplAC;
import com.peldalio.modelengine.nms.v1_20_R2.entity.fake.bone.HandRendererImplB;
import com.peldalio.modelengine.nms.v1_20_R2.entity.fake.bone.LeashPointImplAC;
import com.peldalio.modelengine.nms.v1_20_R2.entity.fake.bone.LeashPointImplB;
import com.peldalio.modelengine.nms.v1_20_R2.entity.fake.bone.MountPointImplAC;
import com.peldalio.modelengine.nms.v1_20_R2.entity.fake.bone.MountPointImplB;
import com.peldalio.modelengine.nms.v1_20_R2.entity.fake.bone.NametagPointImplAC;
import com.peldalio.modelengine.nms.v1_20_R2.entity.fake.bone.NametagPointImplB;
import com.peldalio.modelengine.nms.v1_20_R2.entity.fake.bone.SubHitboxEntityImpl;
import com.peldalio.modelengine.nms.v1_20_R2.entity.fake.hitbox.DynamicHitboxImpl;
import com.peldalio.modelengine.nms.v1_20_R2.entity.fake.hitbox.ModelHitboxImpl;
import com.peldalio.modelengine.nms.v1_20_R2.entity.fake.vfx.VFXRendererImpl;
import com.peldalio.modelengine.nms.v1_20_R2.entity.navigation.AmphibiousNavigationWrapper;
import com.peldalio.modelengine.nms.v1_20_R2.entity.navigation.FlyingNavigationWrapper;
import com.peldalio.modelengine.nms.v1_20_R2.entity.navigation.GroundNavigationWrapper;
import com.peldalio.modelengine.nms.v1_20_R2.entity.navigation.WallClimberNavigationWrapper;
import com.peldalio.modelengine.nms.v1_20_R2.entity.navigation.WaterBoundNavigationWrapper;
import com.peldalio.modelengine.nms.v1_20_R2.entity.range.DummyRangeEntityImpl;
import com.peldalio.modelengine.nms.v1_20_R2.entity.range.PlayerRangeManagerImpl;
import com.peldalio.modelengine.nms.v1_20_R2.entity.range.RangeManagerImpl;
import com.peldalio.modelengine.nms.v1_20_R2.network.NetworkUtils;
import com.peldalio.modelengine.nms.v1_20_R2.world.DamageSourceWrapper;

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

import org.bukkit.craftbukkit.v1_20_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R2.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_20_R2.entity.CraftMob;
import org.bukkit.craftbukkit.v1_20_R2.entity.CraftPlayer;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Slime;
import org.bukkit.inventory.EquipmentSlot;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements EntityHandler with casts to CraftBukkit types, so every Bukkit entity passed in must
 * be backed by a CraftEntity (or CraftMob, CraftPlayer or CraftLivingEntity where cast).
 */
public class EntityHandlerImpl implements EntityHandler {

    /**
     * Built once in the constructor around entityCounter; getDynamicHitbox hands out this same
     * instance every time.
     */
    private final DynamicHitbox dynamicHitbox;
    /**
     * Read from a static field of Entity, so it holds the reference to that field's AtomicInteger;
     * if the reflective lookup throws, the trace is printed and this stays null.
     */
    private AtomicInteger entityCounter;
    /**
     * One reusable metadata entry keyed by DataAccessors.COMMON_DATA, starting at 0;
     * setSelfFakeInvisible overwrites its value before packing each packet.
     */
    private final DataWatcher.Item<Byte> commonDataItem;
    /**
     * Immutable one-element list around the same item object, so a value set on commonDataItem is
     * what gets packed from this list.
     */
    private final List<DataWatcher.Item<?>> commonDataList;

    /**
     * The counter must be fetched before DynamicHitboxImpl is built, because the hitbox receives
     * it in its constructor.
     */
    public EntityHandlerImpl() {
        try {
            entityCounter = (AtomicInteger) FieldUtils.getField(Entity.class, NMSFields.ENTITY_ENTITY_COUNTER).get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        dynamicHitbox = new DynamicHitboxImpl(entityCounter);
        commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0);
        commonDataList = List.of(commonDataItem);
    }

    /**
     * Writes a new EntitySize and eye height into Entity fields located by the names in NMSFields,
     * then passes dimension.a(entity.dj()) to entity.a. Only IllegalAccessException is caught; it
     * is printed and the remaining steps are skipped.
     */
    @Override
    public void setHitbox(org.bukkit.entity.Entity base, @NotNull Hitbox hitbox) {
        Entity entity = ((CraftEntity) base).getHandle();
        try {
            // Doubles are narrowed to float, e.g. max width 1.5 and height 2.0 become 1.5f and
            // 2.0f; only the maximum width is used, with true as the third argument.
            EntitySize dimension = new EntitySize((float) hitbox.getMaxWidth(), (float) hitbox.getHeight(), true);
            FieldUtils.getField(Entity.class, NMSFields.ENTITY_dimensions).set(entity, dimension);
            FieldUtils.getField(Entity.class, NMSFields.ENTITY_eyeHeight).setFloat(entity, (float) hitbox.getEyeHeight());
            entity.a(dimension.a(entity.dj()));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setStepHeight(org.bukkit.entity.Entity base, double height) {
        Entity entity = ((CraftEntity) base).getHandle();
        // The double height is narrowed to float before it is passed to t.
        entity.t((float) height);
    }

    /**
     * Non-mobs and slimes get an EmptyMoveController and the entity is left unchanged. Otherwise
     * the current controller from I() is wrapped with the ModeledEntity found by UUID, and the
     * wrapper is written into the mob's move-control field.
     */
    @Override
    public MoveController wrapMoveControl(org.bukkit.entity.Entity base) {
        if (!(base instanceof Mob) || base instanceof Slime)
            return new EmptyMoveController();

        EntityInsentient insentient = ((CraftMob) base).getHandle();
        try {
            ControllerMove move = insentient.I();
            ModeledEntity target = ModelEngineAPI.getModeledEntity(base.getUniqueId());
            MoveControlWrapper<?> wcm;
            // A vex gets the specialised VexMoveControlWrapper; every other mob gets the generic
            // MoveControlWrapper.
            if (insentient instanceof EntityVex vex)
                wcm = new VexMoveControlWrapper(vex, move, target);
            else
                wcm = new MoveControlWrapper<>(insentient, move, target);
            FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_moveControl).set(insentient, wcm);

            return wcm;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            // If the field write fails, the already built wrapper is dropped and the caller gets
            // an empty controller instead.
            return new EmptyMoveController();
        }
    }

    /**
     * Same wrapping as the move controller, but slimes are not excluded: the controller from G()
     * is wrapped and stored in the look-control field.
     */
    @Override
    public LookController wrapLookControl(org.bukkit.entity.Entity base) {
        if (!(base instanceof Mob))
            return new EmptyLookController();

        EntityInsentient insentient = ((CraftMob) base).getHandle();
        try {
            ControllerLook look = insentient.G();
            ModeledEntity target = ModelEngineAPI.getModeledEntity(base.getUniqueId());
            LookControlWrapper wcm = new LookControlWrapper(insentient, look, target);
            FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_lookControl).set(insentient, wcm);

            return wcm;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return new EmptyLookController();
        }
    }

    /**
     * Unlike the move and look variants, this returns null (not an empty controller) both for
     * non-mobs and when the field write fails, so callers must handle null.
     */
    @Nullable
    @Override
    public BodyRotationController wrapBodyRotationControl(org.bukkit.entity.Entity base) {
        if (!(base instanceof Mob))
            return null;

        EntityInsentient insentient = ((CraftMob) base).getHandle();
        try {
            // The wrapper is built from the mob alone; the previous body-rotation controller is
            // not passed in.
            BodyRotationControlWrapper wcm = new BodyRotationControlWrapper(insentient);
            FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_bodyRotationControl).set(insentient, wcm);

            return wcm;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Picks a wrapper by the runtime class of the mob's current navigation from L(). The checks
     * run in order and the first match wins, so spider navigation is tested before Navigation.
     * Unmatched types log two warnings and leave the mob untouched.
     */
    @Override
    public void wrapNavigation(org.bukkit.entity.Entity base) {
        if (!(base instanceof Mob))
            return;

        EntityInsentient mob = ((CraftMob) base).getHandle();
        try {
            Field f = FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_navigation);
            NavigationAbstract n = mob.L();
            Object nav;
            if (n instanceof NavigationSpider wcn)
                nav = new WallClimberNavigationWrapper(mob, wcn);
            else if (n instanceof Navigation wcn)
                nav = new GroundNavigationWrapper(mob, wcn);
            else if (n instanceof NavigationFlying wcn)
                nav = new FlyingNavigationWrapper(mob, wcn);
            else if (n instanceof NavigationGuardian)
                nav = new WaterBoundNavigationWrapper(mob);
            else if (n instanceof AmphibiousPathNavigation wcn)
                nav = new AmphibiousNavigationWrapper(mob, wcn);
            else {
                TLogger.warn("Failed to create custom navigation for " + base.getType() + ": " + base.getUniqueId());
                TLogger.warn("Reason: Navigation class type is " + n.getClass().getSimpleName() + ".");
                return;
            }
            // Installing the wrapper only changes the mob's field; goals that captured the old
            // navigation still hold it until replaceNavigation below rewrites them.
            f.set(mob, nav);
            PathfinderGoalSelector goalSelector = (PathfinderGoalSelector) FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_goalSelector).get(mob);
            // The lambda captures the goal selector read just above and the new wrapper, so the
            // scan repoints goals at the same object that was stored in the field.
            RaceConditionUtil.wrapConmod(() -> replaceNavigation(goalSelector, (NavigationAbstract) nav));

        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * For each wrapped goal from b(), unwraps the goal with k() and scans the fields declared on
     * its runtime class. Inherited fields are not included. Each field is re-fetched by name
     * through FieldUtils. A field whose current value is any NavigationAbstract is set to na; null
     * values fail instanceof and stay. One IllegalAccessException ends the whole scan.
     */
    private void replaceNavigation(PathfinderGoalSelector goalSelector, NavigationAbstract na) {
        try {
            for (PathfinderGoalWrapped wp : goalSelector.b()) {
                PathfinderGoal pfg = wp.k();
                for (Field f : pfg.getClass().getDeclaredFields()) {
                    Field field = FieldUtils.getField(pfg.getClass(), f.getName());
                    if (field.get(pfg) instanceof NavigationAbstract)
                        field.set(pfg, na);
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both manager types get a supplier that looks up the entity id in the world's tracker map on
     * each call, so it reflects the map's contents when invoked, not at creation. Players get
     * PlayerRangeManagerImpl; all other entities get RangeManagerImpl over their handle.
     */
    @Override
    public RangeManager wrapRangeManager(org.bukkit.entity.Entity base) {
        CraftWorld world = (CraftWorld) base.getWorld();
        Int2ObjectMap<?> wem = world.getHandle().k().a.K;

        if (base instanceof Player player)
            return new PlayerRangeManagerImpl(player, () -> (PlayerChunkMap.EntityTracker) wem.get(base.getEntityId()));
        else
            return new RangeManagerImpl(((CraftEntity) base).getHandle(), () -> (PlayerChunkMap.EntityTracker) wem.get(base.getEntityId()));
    }

    /**
     * Only works with DamageSourceWrapper instances, whose original source is unwrapped; returns
     * whatever the handle's a method reports.
     */
    @Override
    public boolean hurt(org.bukkit.entity.Entity entity, IDamageSource damageSource, float damage) {
        return ((CraftEntity) entity).getHandle().a(((DamageSourceWrapper) damageSource).getOriginal(), damage);
    }

    /**
     * EquipmentSlot.HAND maps to EnumHand.a; every other slot, including OFF_HAND, maps to
     * EnumHand.b.
     */
    @Override
    public void interact(org.bukkit.entity.Entity entity, Player player, EquipmentSlot slot) {
        ((CraftEntity) entity).getHandle().a(((CraftPlayer) player).getHandle(), slot == EquipmentSlot.HAND ? EnumHand.a : EnumHand.b);
    }

    /**
     * Modes A and C share one class and differ only by the flag (false for A, true for C); mode B
     * has its own class. The other per-bone factories below follow the same mapping.
     */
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

    /**
     * The sub-hitbox entity lives in the world of the model's base entity.
     */
    @Override
    public SubHitboxEntity createSubHitboxEntity(ModelBone bone) {
        WorldServer world = ((CraftWorld) bone.getActiveModel().getModeledEntity().getBase().getWorld()).getHandle();
        SubHitboxEntityImpl entity = new SubHitboxEntityImpl(world);
        // onLevelSync(bone) is not called here directly; it is wrapped in a lambda and handed to
        // world.n().c, and the entity is returned right after.
        world.n().c(() -> entity.onLevelSync(bone));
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
    public DummyRangeEntity createDummyRangeEntity(BaseEntity<?> base) {
        return new DummyRangeEntityImpl(base);
    }

    @Override
    public ModelHitbox createModelHitbox(BaseEntity<?> base) {
        return new ModelHitboxImpl(base);
    }

    /**
     * Audience rule: with ignoreRenderDistance set and a Disguise manager, every viewer is used;
     * otherwise only players in range. For example, ignoreRenderDistance true with a plain manager
     * still uses in-range players. forceSpawn is called once per chosen player.
     */
    @Override
    public void broadcastSpawnPacket(BaseEntity<?> entity, boolean ignoreRenderDistance) {
        RangeManager manager = entity.getRangeManager();
        Set<Player> players = ignoreRenderDistance && manager instanceof RangeManager.Disguise disguise
                ? disguise.getViewers()
                : manager.getPlayerInRange();
        for (Player player : players) {
            manager.forceSpawn(player);
        }
    }

    @Override
    public void broadcastDespawnPacket(BaseEntity<?> entity, boolean ignoreRenderDistance) {
        // The destroy packet is built before the null check, so a null range manager returns
        // without sending anything.
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(entity.getEntityId());
        RangeManager manager = entity.getRangeManager();
        if (manager == null)
            return;

        if (ignoreRenderDistance && manager instanceof RangeManager.Disguise disguise)
            NetworkUtils.send(disguise.getViewers(), packet);
        else
            NetworkUtils.send(manager.getPlayerInRange(), packet);
    }

    /**
     * A fresh range manager for the bone entity gets render distance 0. The destroy packet for the
     * bone's id goes to players in range of the modeled entity, not of the bone.
     */
    @Override
    public void hideBoundSubHitboxEntity(ModeledEntity entity, org.bukkit.entity.Entity bone) {
        wrapRangeManager(bone).setRenderDistance(0);
        PacketPlayOutEntityDestroy packet = new PacketPlayOutEntityDestroy(bone.getEntityId());
        NetworkUtils.send(entity.getRangeManager().getPlayerInRange(), packet);
    }

    @Override
    public void setSelfFakeInvisible(Player player, boolean fakeInvisible) {
        // Reads the player's current COMMON_DATA byte from its data watcher; that watcher is only
        // read here and never written.
        byte prev = ((CraftPlayer) player).getHandle().al().b(DataAccessors.COMMON_DATA);
        // When fakeInvisible is true, the value goes through NMSUtils.setBit with index 5; when
        // false, the current byte is sent unchanged.
        byte b = fakeInvisible
                ? NMSUtils.setBit(prev, 5, true)
                : prev;
        // Overwrites the shared item's value, which commonDataList exposes, so the packed list
        // carries this byte.
        commonDataItem.a(b);

        PacketDataSerializer serializer = NetworkUtils.createByteBuf();
        // The entity id is written first and the one-item list after it; the metadata packet is
        // then built from this buffer.
        serializer.c(player.getEntityId());
        NetworkUtils.pack(commonDataList, serializer);
        PacketPlayOutEntityMetadata packet = new PacketPlayOutEntityMetadata(serializer);

        // Sent to this player alone, so other players receive no packet from this call.
        NetworkUtils.send(player, packet);
    }

    /**
     * Non-living entities are ignored. Armor stands receive the yaw through r; every other living
     * entity has its aW field assigned directly.
     */
    @Override
    public void setYHeadRot(org.bukkit.entity.Entity entity, float yRot) {
        if (!(entity instanceof LivingEntity living))
            return;

        EntityLiving mob = ((CraftLivingEntity) living).getHandle();
        if (mob instanceof EntityArmorStand)
            mob.r(yRot);
        else
            mob.aW = yRot;
    }

    @Override
    public void setYBodyRot(org.bukkit.entity.Entity entity, float yRot) {
        if (!(entity instanceof LivingEntity living))
            return;

        EntityLiving mob = ((CraftLivingEntity) living).getHandle();
        // Writes the field aU, which getYBodyRot reads back.
        mob.aU = yRot;
    }

    /**
     * Returns getBukkitYaw rather than the aW field that setYHeadRot writes for most entities;
     * non-living entities yield 0.
     */
    @Override
    public float getYHeadRot(org.bukkit.entity.Entity entity) {
        if (entity instanceof LivingEntity living)
            return ((CraftLivingEntity) living).getHandle().getBukkitYaw();
        else return 0;
    }

    @Override
    public float getXHeadRot(org.bukkit.entity.Entity entity) {
        // Returns dD() for living entities and 0 for all others.
        if (entity instanceof LivingEntity living)
            return ((CraftLivingEntity) living).getHandle().dD();
        else return 0;
    }

    @Override
    public float getYBodyRot(org.bukkit.entity.Entity entity) {
        // Reads aU, the same field setYBodyRot assigns; non-living entities yield 0.
        if (entity instanceof LivingEntity living)
            return ((CraftLivingEntity) living).getHandle().aU;
        else return 0;
    }

    /**
     * Compares dq() and dw() against the fields ac and ae, ignoring the vertical axis. The float
     * threshold is widened to double before the comparison.
     */
    @Override
    public boolean isMoving(org.bukkit.entity.Entity entity) {
        Entity e = ((CraftEntity) entity).getHandle();
        double dX = e.dq() - e.ac;
        double dZ = e.dw() - e.ae;
        // Compares the squared horizontal distance: dX 0.001 and dZ 0 give 1.0E-6, which exceeds
        // 2.5000003E-7, so the entity counts as moving; dX = dZ = 0 gives false.
        return dX * dX + dZ * dZ > 2.5000003E-7F;
    }

    @Override
    public DynamicHitbox getDynamicHitbox() {
        return dynamicHitbox;
    }

    /**
     * Returns the same counter object that was handed to dynamicHitbox in the constructor.
     */
    @Override
    public AtomicInteger getEntityCounter() {
        return entityCounter;
    }
}
