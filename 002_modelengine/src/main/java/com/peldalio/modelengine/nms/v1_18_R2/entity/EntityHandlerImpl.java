/*
 * Adapts the version-neutral EntityHandler contract to the server's internal entity classes by
 * turning Bukkit entities into their handles and reading or replacing internal fields through
 * FieldUtils and NMSFields. The wrap methods install custom move, look, body-rotation and
 * navigation objects on a mob and return them. They fall back to empty controllers or null when
 * the entity is not a Mob or the reflective write fails. Factory methods build the per-bone
 * renderers, points and hitboxes. The broadcast and hide methods pick a viewer set from a
 * RangeManager and send spawn or destroy packets to it. The constructor takes the shared entity id
 * counter and creates one fake hitbox and one reusable metadata item, which setSelfFakeInvisible
 * rewrites on each call.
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
import com.peldalio.modelengine.api.nms.entity.fake.FakeHitbox;
import com.peldalio.modelengine.api.nms.entity.fake.HandRenderer;
import com.peldalio.modelengine.api.nms.entity.fake.LeashPoint;
import com.peldalio.modelengine.api.nms.entity.fake.MountPoint;
import com.peldalio.modelengine.api.nms.entity.fake.NametagPoint;
import com.peldalio.modelengine.api.nms.entity.fake.SubHitboxEntity;
import com.peldalio.modelengine.api.nms.entity.fake.VFXRenderer;
import com.peldalio.modelengine.api.nms.entity.impl.EmptyLookController;
import com.peldalio.modelengine.api.nms.entity.impl.EmptyMoveController;
import com.peldalio.modelengine.api.nms.entity.impl.EmptyRangeManager;
import com.peldalio.modelengine.api.nms.entity.wrapper.BodyRotationController;
import com.peldalio.modelengine.api.nms.entity.wrapper.LookController;
import com.peldalio.modelengine.api.nms.entity.wrapper.MoveController;
import com.peldalio.modelengine.api.nms.entity.wrapper.RangeManager;
import com.peldalio.modelengine.api.nms.world.IDamageSource;
import com.peldalio.modelengine.api.utils.FieldUtils;
import com.peldalio.modelengine.api.utils.logger.TLogger;
import com.peldalio.modelengine.nms.v1_18_R2.NMSFields;
import com.peldalio.modelengine.nms.v1_18_R2.NMSUtils;
import com.peldalio.modelengine.nms.v1_18_R2.entity.controller.BodyRotationControlWrapper;
import com.peldalio.modelengine.nms.v1_18_R2.entity.controller.LookControlWrapper;
import com.peldalio.modelengine.nms.v1_18_R2.entity.controller.MoveControlWrapper;
import com.peldalio.modelengine.nms.v1_18_R2.entity.controller.special.VexMoveControlWrapper;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.DataAccessors;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.bone.BoneRendererImpl;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.bone.HandRendererImpl;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.bone.LeashPointImpl;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.bone.MountPointImpl;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.bone.NametagPointImpl;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.bone.SubHitboxEntityImpl;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.hitbox.FakeHitboxImpl;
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

import org.bukkit.World;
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
import org.jetbrains.annotations.Nullable;

public class EntityHandlerImpl implements EntityHandler {

    /**
     * One fake hitbox per handler, created in the constructor with an id taken from the shared
     * counter and returned as is by getFakeHitbox.
     */
    private final FakeHitbox fakeHitbox;
    /**
     * The same AtomicInteger that Entity keeps in a static field, read reflectively so ids handed
     * out here and by the server come from one sequence and cannot repeat.
     */
    private AtomicInteger entityCounter;
    /**
     * Reusable metadata entry for the COMMON_DATA accessor; setSelfFakeInvisible passes its
     * freshly computed byte to this item's a method before each packet is serialized.
     */
    private final DataWatcher.Item<Byte> commonDataItem;
    /**
     * One-element list holding the same item object, so whatever was last given to commonDataItem
     * is what DataWatcher.a writes out from here.
     */
    private final List<DataWatcher.Item<?>> commonDataList;

    public EntityHandlerImpl() {
        try {
            // get(null) is used because the counter field is static.
            this.entityCounter = (AtomicInteger) FieldUtils.getField(Entity.class, NMSFields.ENTITY_ENTITY_COUNTER).get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The fake hitbox takes the next id from the shared counter; for example, a counter
        // holding 41 gives it 42.
        this.fakeHitbox = new FakeHitboxImpl(this.entityCounter.incrementAndGet());
        this.commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0);
        this.commonDataList = List.of(this.commonDataItem);
    }

    @Override
    public void setHitbox(org.bukkit.entity.Entity entity, Hitbox hitbox) {
        // A null hitbox leaves the entity's size and eye height untouched.
        if (hitbox == null)
            return;

        Entity nms = ((CraftEntity) entity).getHandle();
        try {
            // Width and height are narrowed from double to float for EntitySize, and the third
            // argument is always true.
            EntitySize box = new EntitySize((float) hitbox.getWidth(), (float) hitbox.getHeight(), true);
            // Size and eye height are written straight into Entity's fields through reflection
            // rather than through any setter.
            FieldUtils.getField(Entity.class, NMSFields.ENTITY_dimensions).set(nms, box);
            FieldUtils.getField(Entity.class, NMSFields.ENTITY_eyeHeight).setFloat(nms,  (float) hitbox.getEyeHeight());

            // box.a is given nms.cV(), and its result is passed to nms.a, so a value derived from
            // the new width and height reaches the entity as well as the raw fields.
            nms.a(box.a(nms.cV()));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setStepHeight(org.bukkit.entity.Entity entity, double height) {
        Entity nms = ((CraftEntity) entity).getHandle();
        // Writes the height, narrowed to float, directly into field P of the handle; no range
        // check is made.
        nms.P = (float) height;
    }

    @Override
    public MoveController wrapMoveControl(org.bukkit.entity.Entity entity) {
        // Non-mobs and slimes get a no-op controller, and their own move control is left in place.
        if (!(entity instanceof Mob) || entity instanceof Slime)
            return new EmptyMoveController();

        EntityInsentient nms = ((CraftMob) entity).getHandle();
        try {
            // The existing controller is kept and handed to the wrapper, together with the
            // ModeledEntity registered for this UUID.
            ControllerMove oldController = nms.A();
            ModeledEntity targeter = ModelEngineAPI.getModeledEntity(entity.getUniqueId());
            MoveController newController;

            // Vexes need their own wrapper subclass; every other mob gets the generic
            // MoveControlWrapper.
            if (nms instanceof EntityVex vex)
                newController = new VexMoveControlWrapper(vex, oldController, targeter);
            else
                newController = new MoveControlWrapper(nms, oldController, targeter);

            // Swapping the moveControl field is what makes the mob use the wrapper; the returned
            // object is the same instance now installed.
            FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_moveControl).set(nms, newController);
            return newController;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // Reached only when the reflective write fails; the mob then keeps its old controller.
        return new EmptyMoveController();
    }

    @Override
    public LookController wrapLookControl(org.bukkit.entity.Entity entity) {
        // Unlike wrapMoveControl, slimes are not excluded here, so any Mob gets a look wrapper.
        if (!(entity instanceof Mob))
            return new EmptyLookController();

        EntityInsentient nms = ((CraftMob) entity).getHandle();
        try {
            // The controller from z() is the one being replaced; the wrapper receives it along
            // with the ModeledEntity found by UUID.
            ControllerLook oldController = nms.z();
            ModeledEntity targeter = ModelEngineAPI.getModeledEntity(entity.getUniqueId());
            LookController newController = new LookControlWrapper(nms, oldController, targeter);
            FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_lookControl).set(nms, newController);
            return newController;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // Fallback after a failed field write, mirroring wrapMoveControl.
        return new EmptyLookController();
    }

    @Nullable
    @Override
    public BodyRotationController wrapBodyRotationControl(org.bukkit.entity.Entity entity) {
        // Returns null instead of an empty object, as the Nullable annotation allows, both for
        // non-mobs and when the write fails.
        if (!(entity instanceof Mob))
            return null;

        EntityInsentient nms = ((CraftMob) entity).getHandle();
        try {
            // The wrapper gets only the mob, not the previous controller, so the old one is
            // dropped once the field is replaced.
            BodyRotationController newController = new BodyRotationControlWrapper(nms);
            FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_bodyRotationControl).set(nms, newController);
            return newController;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void wrapNavigation(org.bukkit.entity.Entity entity) {
        if (!(entity instanceof Mob))
            return;

        EntityInsentient nms = ((CraftMob) entity).getHandle();

        try {
            // The field is fetched up front and written only after a navigation type has been
            // matched.
            Field navField = FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_navigation);
            NavigationAbstract oldNav = nms.D();
            NavigationAbstract newNavigation;
            // NavigationSpider is tested before Navigation because it is a subclass of it; in the
            // reverse order, wall climbers would get the ground wrapper.
            if (oldNav instanceof NavigationSpider wallClimberNavigation)
                newNavigation = new WallClimberNavigationWrapper(nms, wallClimberNavigation);
            else if (oldNav instanceof Navigation groundPathNavigation)
                newNavigation = new GroundNavigationWrapper(nms, groundPathNavigation);
            else if (oldNav instanceof NavigationFlying flyingPathNavigation)
                newNavigation = new FlyingNavigationWrapper(nms, flyingPathNavigation);
            else if (oldNav instanceof NavigationGuardian)
                newNavigation = new WaterBoundNavigationWrapper(nms);
            else {
                // Any other navigation type is logged and left in place, and the goals are not
                // touched.
                TLogger.error("Failed to create custom navigation for entity: " + entity.getUniqueId());
                TLogger.error("Reason: Navigation class type is " + oldNav.getClass().getSimpleName() + ".");
                return;
            }
            // The mob's own field is replaced first, and the goals are patched after, so both end
            // up pointing to the same new object.
            navField.set(nms, newNavigation);

            // Goals keep their own navigation references, so point them at the new one
            PathfinderGoalSelector goalSelector = (PathfinderGoalSelector) FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_goalSelector).get(nms);
            // Each wrapped goal from goalSelector.c() is unwrapped with k() before its fields are
            // scanned.
            for (PathfinderGoalWrapped wrappedGoal : goalSelector.c()) {
                PathfinderGoal goal = wrappedGoal.k();
                // Only fields declared on the goal's runtime class are scanned, and each is
                // re-fetched through FieldUtils by name before its value is read.
                for (Field field : goal.getClass().getDeclaredFields()) {
                    field = FieldUtils.getField(goal.getClass(), field.getName());
                    // Any field whose current value is a NavigationAbstract of any subtype is
                    // overwritten with the new navigation; fields holding null or other types are
                    // skipped.
                    Object fieldValue = field.get(goal);
                    if (fieldValue instanceof NavigationAbstract)
                        field.set(goal, newNavigation);
                }
            }
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public RangeManager wrapRangeManager(org.bukkit.entity.Entity entity) {
        // The tracker entry is looked up by numeric entity id in the map reached through
        // level.k().a.J.
        WorldServer level = ((CraftWorld) entity.getWorld()).getHandle();
        PlayerChunkMap.EntityTracker trackedEntity = level.k().a.J.get(entity.getEntityId());
        // A missing entry means the entity has no tracker, so an empty manager is returned instead
        // of null.
        if (trackedEntity == null)
            return new EmptyRangeManager();
        // Players get a dedicated implementation that also receives the Player itself.
        if (entity instanceof Player player)
            return new PlayerRangeManagerImpl(player, trackedEntity);
        return new RangeManagerImpl(trackedEntity);
    }

    @Override
    public boolean hurt(org.bukkit.entity.Entity entity, IDamageSource damageSource, float damage) {
        Entity nms = ((CraftEntity) entity).getHandle();
        // The IDamageSource must be a DamageSourceWrapper; its original DamageSource goes to nms.a
        // with the damage, and that call's boolean is returned unchanged.
        DamageSource nmsDamageSource = ((DamageSourceWrapper) damageSource).getOriginal();
        return nms.a(nmsDamageSource, damage);
    }

    @Override
    public void interact(org.bukkit.entity.Entity entity, Player player, EquipmentSlot hand) {
        Entity nms = ((CraftEntity) entity).getHandle();
        EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        // EquipmentSlot.HAND maps to EnumHand.a; every other slot, including armor slots, maps to
        // EnumHand.b.
        nms.a(nmsPlayer, hand == EquipmentSlot.HAND ? EnumHand.a : EnumHand.b);
    }

    @Override
    public BoneRenderer createBoneRenderer(ModelBone bone) {
        return new BoneRendererImpl(bone);
    }

    @Override
    public MountPoint createMountPoint(ModelBone bone) {
        return new MountPointImpl(bone);
    }

    @Override
    public NametagPoint createNametagPoint(ModelBone bone) {
        return new NametagPointImpl(bone);
    }

    @Override
    public LeashPoint createLeashPoint(ModelBone bone) {
        return new LeashPointImpl(bone);
    }

    @Override
    public SubHitboxEntity createSubHitboxEntity(ModelBone bone) {
        // The world comes from the base entity of the model that owns the bone, so the hitbox is
        // created in that entity's level.
        World world = bone.getActiveModel().getModeledEntity().getBase().getWorld();
        WorldServer level = ((CraftWorld) world).getHandle();
        SubHitboxEntityImpl hitbox = new SubHitboxEntityImpl(level);
        // onLevelSync(bone) is not called directly here; it is wrapped in a lambda and passed to
        // level.n().c, and the hitbox is returned right after.
        level.n().c(() -> hitbox.onLevelSync(bone));
        return hitbox;
    }

    @Override
    public HandRenderer createHandRenderer(ModelBone bone) {
        return new HandRendererImpl(bone);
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
    public void broadcastSpawnPacket(BaseEntity<?> entity, boolean excludeSelf) {
        RangeManager rangeManager = entity.getRangeManager();
        Set<Player> playerSet;
        // With excludeSelf and a disguise range manager, only its viewers get the spawn; otherwise
        // every player the manager reports in range does.
        if (excludeSelf && rangeManager instanceof RangeManager.Disguise disguiseRangeManager) {
            playerSet = disguiseRangeManager.getViewers();
        } else
            playerSet = rangeManager.getPlayerInRange();

        // The spawn itself is delegated to the range manager per player, rather than built into a
        // packet here.
        for (Player player : playerSet)
            rangeManager.forceSpawn(player);
    }

    @Override
    public void broadcastDespawnPacket(BaseEntity<?> entity, boolean excludeSelf) {
        // One destroy packet carrying just this entity's id is built once and sent to the whole
        // chosen set, using the same excludeSelf rule as the spawn broadcast.
        PacketPlayOutEntityDestroy removeEntitiesPacket = new PacketPlayOutEntityDestroy(entity.getEntityId());
        RangeManager rangeManager = entity.getRangeManager();
        if (excludeSelf && rangeManager instanceof RangeManager.Disguise disguiseRangeManager) {
            NetworkUtils.send(disguiseRangeManager.getViewers(), removeEntitiesPacket);
        } else
            NetworkUtils.send(rangeManager.getPlayerInRange(), removeEntitiesPacket);
    }

    @Override
    public void hideBoundSubHitboxEntity(ModeledEntity model, org.bukkit.entity.Entity entity) {
        // A fresh range manager is built for the bound entity and its render distance set to 0;
        // for an untracked entity this is the empty manager.
        RangeManager boundRangeManager = wrapRangeManager(entity);
        boundRangeManager.setRenderDistance(0);
        // The destroy packet goes to the players in range of the model, not to those in range of
        // the bound entity.
        PacketPlayOutEntityDestroy removeEntitiesPacket = new PacketPlayOutEntityDestroy(entity.getEntityId());
        RangeManager modelRangeManager = model.getRangeManager();
        NetworkUtils.send(modelRangeManager.getPlayerInRange(), removeEntitiesPacket);
    }

    @Override
    public void setSelfFakeInvisible(Player player, boolean flag) {
        EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        // The current shared flags are read from the player's own data through ai().a, so every
        // other bit is carried over into the packet.
        byte flags = nmsPlayer.ai().a(DataAccessors.COMMON_DATA);
        // Bit 5 of the shared flags is the invisibility flag
        byte bit = flag ? NMSUtils.setBit(flags, 5, true) : flags;
        // With flag false, the real flags are sent as they are rather than with bit 5 cleared,
        // which brings the player's own view back in line with their actual state.
        this.commonDataItem.a(bit);

        // The packet body is written by hand, with the entity id first and then the item list, and
        // the packet is built from that buffer.
        PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
        byteBuf.d(player.getEntityId());
        DataWatcher.a(commonDataList, byteBuf);
        PacketPlayOutEntityMetadata meta = new PacketPlayOutEntityMetadata(byteBuf);
        // Sent to this player only, so only their client sees them as invisible; what other
        // viewers see is not changed.
        NetworkUtils.send(player, meta);
    }

    @Override
    public void setYHeadRot(org.bukkit.entity.Entity entity, float rot) {
        if (!(entity instanceof LivingEntity))
            return;

        EntityLiving nms = ((CraftLivingEntity) entity).getHandle();
        // Armor stands take the value through o(rot); other living entities have field aZ written
        // directly.
        if (nms instanceof EntityArmorStand) {
            nms.o(rot);
        } else {
            nms.aZ = rot;
        }
    }

    @Override
    public void setYBodyRot(org.bukkit.entity.Entity entity, float rot) {
        if (!(entity instanceof LivingEntity))
            return;

        EntityLiving nms =  ((CraftLivingEntity) entity).getHandle();
        // Writes field aX, the same field getYBodyRot reads back.
        nms.aX = rot;
    }

    @Override
    public float getYHeadRot(org.bukkit.entity.Entity entity) {
        // Non-living entities report 0 from this and the two getters below, and the setters above
        // ignore them.
        if (!(entity instanceof LivingEntity))
            return 0;
        EntityLiving nms = ((CraftLivingEntity) entity).getHandle();

        // Returns getBukkitYaw(), not field aZ, which setYHeadRot writes for entities other than
        // armor stands.
        return nms.getBukkitYaw();
    }

    @Override
    public float getXHeadRot(org.bukkit.entity.Entity entity) {
        if (!(entity instanceof LivingEntity))
            return 0;
        EntityLiving nms = ((CraftLivingEntity) entity).getHandle();

        // Value read through do_(); this class has no matching setter.
        return nms.do_();
    }

    @Override
    public float getYBodyRot(org.bukkit.entity.Entity entity) {
        if (!(entity instanceof LivingEntity))
            return 0;
        EntityLiving nms = ((CraftLivingEntity) entity).getHandle();
        return nms.aX;
    }

    @Override
    public boolean isMoving(org.bukkit.entity.Entity entity) {
        Entity nms = ((CraftEntity) entity).getHandle();
        // Only horizontal motion counts: dX and dZ are the differences between dc()/di() and the
        // fields M/O, and their squared sum is compared to a fixed threshold.
        double dX = nms.dc() - nms.M;
        double dZ = nms.di() - nms.O;
        // For example, dX 0.001 and dZ 0 give 1.0E-6, which is above the threshold, so the result
        // is true; dX 0.0003 and dZ 0.0004 give 2.5E-7, just below it, so the result is false.
        return ((dX * dX) + (dZ * dZ)) > 2.500000277905201E-7;
    }

    @Override
    public void setCollisionExemptions(LivingEntity entity, org.bukkit.entity.Entity exempted, boolean flag) {
        // The exemption set is keyed by UUID; adding an existing entry or removing an absent one
        // changes nothing.
        if (flag)
            entity.getCollidableExemptions().add(exempted.getUniqueId());
        else
            entity.getCollidableExemptions().remove(exempted.getUniqueId());
    }

    @Override
    public FakeHitbox getFakeHitbox() {
        return this.fakeHitbox;
    }

    @Override
    public AtomicInteger getEntityCounter() {
        // Returns the server's shared counter, so callers allocating fake entity ids draw from the
        // same sequence as real entities.
        return this.entityCounter;
    }
}
