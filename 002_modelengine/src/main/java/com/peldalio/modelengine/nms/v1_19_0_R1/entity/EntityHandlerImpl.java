/*
 * Implements the EntityHandler operations against the server's internal entity classes. It resizes
 * hitboxes, swaps a mob's move, look, body-rotation and navigation objects for wrapper objects,
 * builds range managers from the world's entity tracker, and creates the fake bone, hitbox, VFX
 * and range entities. Most changes are made by writing internal fields through FieldUtils, using
 * names from NMSFields. When a reflective write fails, the exception is printed and the remaining
 * steps of that call are skipped. One instance holds state shared across calls: a single fake
 * hitbox, the server's entity id counter, and a metadata item that setSelfFakeInvisible overwrites
 * on every call.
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
import com.peldalio.modelengine.nms.v1_19_0_R1.NMSFields;
import com.peldalio.modelengine.nms.v1_19_0_R1.NMSUtils;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.controller.BodyRotationControlWrapper;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.controller.LookControlWrapper;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.controller.MoveControlWrapper;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.controller.special.VexMoveControlWrapper;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.DataAccessors;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.bone.BoneRendererImpl;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.bone.HandRendererImpl;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.bone.LeashPointImpl;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.bone.MountPointImpl;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.bone.NametagPointImpl;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.bone.SubHitboxEntityImpl;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.hitbox.FakeHitboxImpl;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.vfx.VFXRendererImpl;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.navigation.FlyingNavigationWrapper;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.navigation.GroundNavigationWrapper;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.navigation.WallClimberNavigationWrapper;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.navigation.WaterBoundNavigationWrapper;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.range.DummyRangeEntityImpl;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.range.PlayerRangeManagerImpl;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.range.RangeManagerImpl;
import com.peldalio.modelengine.nms.v1_19_0_R1.network.NetworkUtils;
import com.peldalio.modelengine.nms.v1_19_0_R1.world.DamageSourceWrapper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.Packet;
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
import org.jetbrains.annotations.Nullable;

public class EntityHandlerImpl implements EntityHandler {

    /**
     * Created once in the constructor and returned by every getFakeHitbox call, so all callers
     * share this one instance and its id.
     */
    private final FakeHitbox fakeHitbox;
    /**
     * The same AtomicInteger object that is stored in Entity's static counter field, not a copy.
     * Ids drawn from it by this class or by callers of getEntityCounter advance the same sequence
     * as the server's own entities.
     */
    private AtomicInteger entityCounter;

    /**
     * Reused on every setSelfFakeInvisible call. Its value is overwritten before each packet is
     * built, so it only ever holds the most recent flags.
     */
    private final DataWatcher.Item<Byte> commonDataItem;
    /**
     * Immutable one-element list wrapping commonDataItem. Because the list holds the item itself,
     * it reflects each new value written into the item.
     */
    private final List<DataWatcher.Item<?>> commonDataList;

    public EntityHandlerImpl() {
        try {
            // get(null) reads a static field. If the lookup throws, the stack trace is printed and
            // entityCounter stays unset.
            this.entityCounter = (AtomicInteger) FieldUtils.getField(Entity.class, NMSFields.ENTITY_ENTITY_COUNTER).get(null);
        } catch (Exception e) { e.printStackTrace(); }

        // The fake hitbox takes the next id from the server's counter, so its id cannot coincide
        // with an id the counter has already handed out.
        this.fakeHitbox = new FakeHitboxImpl(entityCounter.incrementAndGet());
        this.commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0);
        this.commonDataList = List.of(commonDataItem);
    }

    @Override
    public void setHitbox(org.bukkit.entity.Entity entity, Hitbox hitbox) {
        // A null hitbox leaves the entity's size untouched.
        if (hitbox == null)
            return;

        Entity nms = ((CraftEntity) entity).getHandle();
        try {
            // Width and height are narrowed from double to float before being stored.
            EntitySize box  = new EntitySize((float)hitbox.getWidth(), (float)hitbox.getHeight(), true);
            // The steps run in order: dimensions, then eye height, then the call below. If a
            // reflective set throws, earlier writes stay applied and later ones are skipped.
            FieldUtils.getField(Entity.class, NMSFields.ENTITY_dimensions).set(nms, box);
            FieldUtils.getField(Entity.class, NMSFields.ENTITY_eyeHeight).setFloat(nms, (float)hitbox.getEyeHeight());
            // The value built from box and nms.cZ() is passed to nms.a, after both fields above
            // have already been written.
            nms.a(box.a(nms.cZ()));
        } catch (IllegalAccessException e) { e.printStackTrace(); }
    }

    @Override
    public void setStepHeight(org.bukkit.entity.Entity entity, double height) {
        Entity nmsEntity = ((CraftEntity) entity).getHandle();
        // The height is narrowed to float and written straight into field P, with no reflection or
        // range check.
        nmsEntity.P = (float) height;
    }

    @Override
    public MoveController wrapMoveControl(org.bukkit.entity.Entity entity) {
        // Slimes are excluded even though they are mobs, and they get an EmptyMoveController like
        // non-mob entities do.
        if(!(entity instanceof Mob mob) || entity instanceof Slime)
            return new EmptyMoveController();

        EntityInsentient nmsMob = ((CraftMob)mob).getHandle();
        try{
            // The original controller is passed to the wrapper, and the wrapper then replaces it
            // in the mob's field.
            ControllerMove moveControl = nmsMob.A();
            ModeledEntity model = ModelEngineAPI.getModeledEntity(entity.getUniqueId());
            MoveController newController;
            // Vexes get their own wrapper class. Every other mob gets the generic
            // MoveControlWrapper.
            if (nmsMob instanceof EntityVex vex)
                newController = new VexMoveControlWrapper(vex, moveControl, model);
            else
                newController = new MoveControlWrapper(nmsMob, moveControl, model);
            // Writing the wrapper into the field is what makes the mob use it. Before this line,
            // the new object exists but has no effect.
            FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_moveControl).set(nmsMob, newController);

            return newController;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // Reached only when the field write fails. The mob keeps its original controller, and the
        // caller gets an inert one.
        return new EmptyMoveController();
    }

    @Override
    public LookController wrapLookControl(org.bukkit.entity.Entity entity) {
        if(!(entity instanceof Mob mob))
            return new EmptyLookController();

        EntityInsentient nmsMob = ((CraftMob)mob).getHandle();
        try{
            ControllerLook lookControl = nmsMob.z();
            ModeledEntity model = ModelEngineAPI.getModeledEntity(entity.getUniqueId());
            // Unlike the move wrapper, the look wrapper has no special cases: every mob gets
            // LookControlWrapper around its current controller.
            LookController newController = new LookControlWrapper(nmsMob, lookControl, model);
            FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_lookControl).set(nmsMob, newController);

            return newController;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        return new EmptyLookController();
    }

    @Nullable
    @Override
    public BodyRotationController wrapBodyRotationControl(org.bukkit.entity.Entity entity) {
        // Non-mob entities return null, matching the @Nullable contract. Callers must handle null
        // here, not an empty controller.
        if(!(entity instanceof Mob mob))
            return null;

        EntityInsentient nmsMob = ((CraftMob)mob).getHandle();
        try{
            // This wrapper is built from the mob alone. The existing body-rotation object is not
            // read or passed on.
            BodyRotationController newController = new BodyRotationControlWrapper(nmsMob);
            FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_bodyRotationControl).set(nmsMob, newController);

            return newController;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // Also null when the reflective write fails, so null means either "not a mob" or "could
        // not install".
        return null;
    }

    @Override
    public void wrapNavigation(org.bukkit.entity.Entity entity) {
        if(!(entity instanceof Mob mob))
            return;

        EntityInsentient nmsMob = ((CraftMob)mob).getHandle();
        try {
            Field navField = FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_navigation);
            NavigationAbstract oldNav = nmsMob.D();
            Object newNavigation;

            // The first matching branch wins. A navigation that is both a NavigationSpider and a
            // Navigation gets the wall-climber wrapper, because that test comes first.
            if (oldNav instanceof NavigationSpider wallClimberNavigation) {
                newNavigation = new WallClimberNavigationWrapper(nmsMob, wallClimberNavigation);
            } else if (oldNav instanceof Navigation groundPathNavigation) {
                newNavigation = new GroundNavigationWrapper(nmsMob, groundPathNavigation);
            } else if (oldNav instanceof NavigationFlying flyingPathNavigation) {
                newNavigation = new FlyingNavigationWrapper(nmsMob, flyingPathNavigation);
            } else if (oldNav instanceof NavigationGuardian) {
                // The guardian wrapper is built from the mob alone. The old navigation is not
                // passed to it.
                newNavigation = new WaterBoundNavigationWrapper(nmsMob);
            } else {
                // For any unrecognised navigation type, both errors are logged and the method
                // returns before touching any field, so the mob and its goals keep the original
                // navigation.
                TLogger.error("Failed to create custom navigation for entity: " + mob.getUniqueId());
                TLogger.error("Reason: Navigation class type is " + oldNav.getClass().getSimpleName() + ".");
                return;
            }

            // Only the mob's own field is updated here. Goals that cached the old object still
            // point at it until the loop below runs.
            navField.set(nmsMob, newNavigation);

            // Goals keep their own reference to the navigation, so swap those as well
            PathfinderGoalSelector goalSelector = (PathfinderGoalSelector) FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_goalSelector).get(nmsMob);
            // Walks each PathfinderGoalWrapped from goalSelector.c() and inspects the
            // PathfinderGoal obtained from it via k().
            for (PathfinderGoalWrapped wrappedGoal : goalSelector.c()) {
                PathfinderGoal goal = wrappedGoal.k();

                // getDeclaredFields covers only fields declared on the goal's concrete class. A
                // navigation reference held in a superclass field is not replaced.
                for (Field field : goal.getClass().getDeclaredFields()) {
                    // Each field is looked up again by name through FieldUtils before being read
                    // and written.
                    field = FieldUtils.getField(goal.getClass(), field.getName());

                    Object fieldValue = field.get(goal);
                    // Any field whose current value is a NavigationAbstract is replaced, whatever
                    // its name. A field holding null fails instanceof and is left alone.
                    if (fieldValue instanceof NavigationAbstract) {
                        field.set(goal, newNavigation);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public RangeManager wrapRangeManager(org.bukkit.entity.Entity entity) {
        WorldServer level = ((CraftWorld)entity.getWorld()).getHandle();
        // Looks up the tracker by entity id in the map reached through level.k().a.K. An entity
        // with no entry there yields null.
        PlayerChunkMap.EntityTracker trackedEntity = (PlayerChunkMap.EntityTracker) level.k().a.K.get(entity.getEntityId());
        if (trackedEntity == null)
            return new EmptyRangeManager();

        // Players get a dedicated implementation that is given the Player as well as the tracker.
        if (entity instanceof Player player)
            return new PlayerRangeManagerImpl(player, trackedEntity);
        else
            return new RangeManagerImpl(trackedEntity);
    }

    @Override
    public boolean hurt(org.bukkit.entity.Entity entity, IDamageSource damageSource, float damage) {
        Entity nmsEntity = ((CraftEntity)entity).getHandle();
        // damageSource must be a DamageSourceWrapper, or this cast throws ClassCastException.
        DamageSource nmsDamageSource = ((DamageSourceWrapper)damageSource).getOriginal();
        // Returns whatever boolean nmsEntity.a reports for this source and amount.
        return nmsEntity.a(nmsDamageSource, damage);
    }

    @Override
    public void interact(org.bukkit.entity.Entity entity, Player player, EquipmentSlot hand) {
        Entity nmsEntity = ((CraftEntity)entity).getHandle();
        EntityPlayer nmsPlayer = ((CraftPlayer)player).getHandle();
        // Only EquipmentSlot.HAND maps to EnumHand.a. Every other slot, including OFF_HAND, maps
        // to EnumHand.b.
        nmsEntity.a(nmsPlayer, hand == EquipmentSlot.HAND ? EnumHand.a : EnumHand.b);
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
        // Finds the world by following bone to active model to modeled entity to base entity.
        // Every link must be present.
        World world = bone.getActiveModel().getModeledEntity().getBase().getWorld();
        WorldServer level = ((CraftWorld)world).getHandle();
        SubHitboxEntityImpl hitbox = new SubHitboxEntityImpl(level);
        // A callback that calls onLevelSync(bone) is handed to level.n().c. This method returns
        // the hitbox without calling onLevelSync itself.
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
        // The viewer set is used only when excludeSelf is true and the range manager is a
        // Disguise. With excludeSelf true and any other range manager, every player in range is
        // used.
        if (excludeSelf && rangeManager instanceof RangeManager.Disguise disguiseRangeManager) {
            playerSet = disguiseRangeManager.getViewers();
        } else {
            playerSet = rangeManager.getPlayerInRange();
        }
        // Spawning is delegated to forceSpawn once per player, not built as a single shared
        // packet.
        for (Player player : playerSet)
            rangeManager.forceSpawn(player);
    }

    @Override
    public void broadcastDespawnPacket(BaseEntity<?> entity, boolean excludeSelf) {
        // One destroy packet is built and sent to the whole chosen set, unlike spawning, which
        // goes through forceSpawn per player.
        PacketPlayOutEntityDestroy removeEntitiesPacket = new PacketPlayOutEntityDestroy(entity.getEntityId());

        RangeManager rangeManager = entity.getRangeManager();

        // Recipients are chosen by the same rule as broadcastSpawnPacket, so spawn and despawn
        // reach matching sets.
        if (excludeSelf && rangeManager instanceof RangeManager.Disguise disguiseRangeManager) {
            NetworkUtils.send(disguiseRangeManager.getViewers(), removeEntitiesPacket);
        } else {
            NetworkUtils.send(rangeManager.getPlayerInRange(), removeEntitiesPacket);
        }
    }

    @Override
    public void hideBoundSubHitboxEntity(ModeledEntity model, org.bukkit.entity.Entity entity) {
        // A fresh range manager is built for the bound entity. If that entity has no tracker, this
        // is an EmptyRangeManager and the render distance call goes to it.
        RangeManager boundRangeManager = wrapRangeManager(entity);
        boundRangeManager.setRenderDistance(0);
        PacketPlayOutEntityDestroy removeEntitiesPacket = new PacketPlayOutEntityDestroy(entity.getEntityId());
        RangeManager modelRangeManager = model.getRangeManager();
        // The destroy packet goes to players in the model's range, not the bound entity's range,
        // so anyone viewing the model stops seeing the bound entity.
        NetworkUtils.send(modelRangeManager.getPlayerInRange(), removeEntitiesPacket);
    }

    @Override
    public void setSelfFakeInvisible(Player player, boolean flag) {
        EntityPlayer nmsPlayer = ((CraftPlayer)player).getHandle();

        // Reads the player's current flags byte, so bits other than the one set below are sent as
        // they already are.
        byte flags = nmsPlayer.ai().a(DataAccessors.COMMON_DATA);
        // When flag is true, the byte passed through NMSUtils.setBit with index 5 is sent. When
        // flag is false, the current flags go out unchanged; no bit is cleared here.
        byte bit = flag ? NMSUtils.setBit(flags, 5, true) : flags;
        commonDataItem.a(bit);

        // The metadata packet is written by hand: the entity id first, then the one-item list,
        // then the packet is read from that buffer.
        PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
        byteBuf.d(player.getEntityId());
        DataWatcher.a(commonDataList, byteBuf);
        PacketPlayOutEntityMetadata meta = new PacketPlayOutEntityMetadata(byteBuf);
        // Sent only to this player, so the changed flags reach that one client and no other
        // viewers.
        NetworkUtils.send(player, meta);
    }

    @Override
    public void setYHeadRot(org.bukkit.entity.Entity entity, float rot) {
        if(!(entity instanceof LivingEntity mob))
            return;

        EntityLiving nmsMob = ((CraftLivingEntity)mob).getHandle();
        // Armor stands take the rotation through o(rot). Every other living entity has field aZ
        // written directly.
        if(nmsMob instanceof EntityArmorStand)
            nmsMob.o(rot);
        else
            nmsMob.aZ = rot;
    }

    @Override
    public void setYBodyRot(org.bukkit.entity.Entity entity, float rot) {
        if(!(entity instanceof LivingEntity mob))
            return;

        EntityLiving nmsMob = ((CraftLivingEntity)mob).getHandle();
        // Writes field aX, the same field getYBodyRot reads, so a set followed by a get returns
        // the same float.
        nmsMob.aX = rot;
    }

    @Override
    public float getYHeadRot(org.bukkit.entity.Entity entity) {
        // Non-living entities report 0 from this and the other rotation getters, not an error.
        if(!(entity instanceof LivingEntity mob))
            return 0;

        EntityLiving nmsMob = ((CraftLivingEntity)mob).getHandle();
        // Reads through getBukkitYaw, not the aZ field that setYHeadRot writes for non-armor-stand
        // entities.
        return nmsMob.getBukkitYaw();
    }

    @Override
    public float getXHeadRot(org.bukkit.entity.Entity entity) {
        if(!(entity instanceof LivingEntity mob))
            return 0;

        EntityLiving nmsMob = ((CraftLivingEntity)mob).getHandle();
        return nmsMob.dt();
    }

    @Override
    public float getYBodyRot(org.bukkit.entity.Entity entity) {
        if(!(entity instanceof LivingEntity mob))
            return 0;

        EntityLiving nmsMob = ((CraftLivingEntity)mob).getHandle();
        return nmsMob.aX;
    }

    @Override
    public boolean isMoving(org.bukkit.entity.Entity entity) {
        Entity nmsEntity = ((CraftEntity)entity).getHandle();
        // Only the horizontal change is measured. The difference between dg() and field M, and
        // between dm() and field O, are squared and summed.
        double dX = nmsEntity.dg() - nmsEntity.M;
        double dZ = nmsEntity.dm() - nmsEntity.O;

        // The comparison is strict. Example: dX = 0.0004 and dZ = 0.0003 give 1.6E-7 + 0.9E-7 =
        // 2.5E-7, which is not above the threshold, so the result is false; dX = 0.001 alone gives
        // 1.0E-6, so the result is true.
        return dX * dX + dZ * dZ > 2.5000003E-7F;
    }

    @Override
    public void setCollisionExemptions(org.bukkit.entity.LivingEntity entity, org.bukkit.entity.Entity exempted, boolean flag) {
        // Works on the entity's collidable-exemption set of UUIDs. Adding an id that is already
        // present, or removing one that is absent, changes nothing.
        if (flag) {
            entity.getCollidableExemptions().add(exempted.getUniqueId());
        } else {
            entity.getCollidableExemptions().remove(exempted.getUniqueId());
        }
    }

    @Override
    public FakeHitbox getFakeHitbox() {
        return this.fakeHitbox;
    }

    @Override
    public AtomicInteger getEntityCounter() {
        // Returns the live shared counter. Incrementing it takes ids from the same sequence the
        // server uses.
        return this.entityCounter;
    }
}
