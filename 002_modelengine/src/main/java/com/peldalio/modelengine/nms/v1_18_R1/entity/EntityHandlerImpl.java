/*
 * Implements the engine's entity hooks for one server build by reaching into server entity
 * internals, mostly through reflected fields named in NMSFields. The wrap methods swap a mob's
 * movement, look, body-rotation and navigation objects for wrapper classes that hold the originals
 * and the mob's ModeledEntity. The create methods build the renderers, points and hitbox entities
 * for bones and effects. The broadcast and hide methods send spawn or destroy updates to the
 * players a RangeManager reports. One fake hitbox and one entity-id counter are set up in the
 * constructor and shared through getters, and one metadata item is reused by every invisibility
 * packet.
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
import com.peldalio.modelengine.nms.v1_18_R1.NMSFields;
import com.peldalio.modelengine.nms.v1_18_R1.NMSUtils;
import com.peldalio.modelengine.nms.v1_18_R1.entity.controller.BodyRotationControlWrapper;
import com.peldalio.modelengine.nms.v1_18_R1.entity.controller.LookControlWrapper;
import com.peldalio.modelengine.nms.v1_18_R1.entity.controller.MoveControlWrapper;
import com.peldalio.modelengine.nms.v1_18_R1.entity.controller.special.VexMoveControlWrapper;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.DataAccessors;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.bone.BoneRendererImpl;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.bone.HandRendererImpl;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.bone.LeashPointImpl;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.bone.MountPointImpl;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.bone.NametagPointImpl;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.bone.SubHitboxEntityImpl;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.hitbox.FakeHitboxImpl;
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
import org.jetbrains.annotations.Nullable;

public class EntityHandlerImpl implements EntityHandler {
    /**
     * Created once in the constructor and returned by getFakeHitbox, so every caller shares this
     * instance.
     */
    private final FakeHitbox fakeHitbox;
    /**
     * Holds the counter read from the server's static field, so ids taken from it share one
     * sequence with the server's own entities.
     */
    private AtomicInteger entityCounter;

    /**
     * Reused by every setSelfFakeInvisible call: its value is overwritten each time before it is
     * written into a packet.
     */
    private final DataWatcher.Item<Byte> commonDataItem;
    /**
     * Immutable one-element list around commonDataItem, so it always carries the item's latest
     * value.
     */
    private final List<DataWatcher.Item<?>> commonDataList;

    /**
     * Reads the shared counter before creating the fake hitbox, because the hitbox takes its id
     * from that counter.
     */
    public EntityHandlerImpl() {
        try {
            // The field is static, so it is read with a null target. If the lookup fails the trace
            // is printed and entityCounter stays null, so construction depends on this read
            // succeeding.
            entityCounter = (AtomicInteger) FieldUtils.getField(Entity.class, NMSFields.ENTITY_ENTITY_COUNTER).get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.fakeHitbox = new FakeHitboxImpl(entityCounter.incrementAndGet());

        commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0);
        commonDataList = List.of(commonDataItem);
    }

    /**
     * Does nothing for a null hitbox. Only IllegalAccessException is caught, so any other
     * exception from the reflective writes reaches the caller.
     */
    @Override
    public void setHitbox(org.bukkit.entity.Entity entity, Hitbox hitbox) {
        if (hitbox == null)
            return;

        Entity nms = ((CraftEntity) entity).getHandle();
        try {
            // Width and height are narrowed to float, and the new EntitySize is stored in the
            // dimensions field before the bounding box is rebuilt.
            EntitySize box = new EntitySize((float) hitbox.getWidth(), (float) hitbox.getHeight(), true);
            FieldUtils.getField(Entity.class, NMSFields.ENTITY_dimensions).set(nms, box);
            // Eye height is written to its own field, separately from the size object.
            FieldUtils.getField(Entity.class, NMSFields.ENTITY_eyeHeight).setFloat(nms, (float) hitbox.getEyeHeight());

            // Rebuild the bounding box from the new dimensions at the current position
            nms.a(box.a(nms.cV()));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Narrows the height to float and assigns it to the handle's field P.
     */
    @Override
    public void setStepHeight(org.bukkit.entity.Entity entity, double height) {
        ((CraftEntity) entity).getHandle().P = (float) height;
    }

    /**
     * Returns a wrapper that replaces the mob's own move controller, or an EmptyMoveController
     * when no wrapper is installed.
     */
    @Override
    public MoveController wrapMoveControl(org.bukkit.entity.Entity entity) {
        // Entities that are not mobs, and slimes, get an empty controller, and their handle is
        // left untouched.
        if (!(entity instanceof Mob) || entity instanceof Slime)
            return new EmptyMoveController();

        EntityInsentient nmsMob = ((CraftMob) entity).getHandle();
        try {
            ControllerMove moveControl = nmsMob.A();
            ModeledEntity model = ModelEngineAPI.getModeledEntity(entity.getUniqueId());
            MoveController newController;
            // Vexes get their own wrapper type, and every other mob gets the general one. Both
            // receive the old controller and the model.
            if (nmsMob instanceof EntityVex vex) {
                newController = new VexMoveControlWrapper(vex, moveControl, model);
            } else {
                newController = new MoveControlWrapper(nmsMob, moveControl, model);
            }
            FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_moveControl).set(nmsMob, newController);
            return newController;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Reached only when the reflective write fails, in which case the field keeps its old
        // controller.
        return new EmptyMoveController();
    }

    /**
     * Works like wrapMoveControl but has no special cases besides non-mobs, which get an
     * EmptyLookController.
     */
    @Override
    public LookController wrapLookControl(org.bukkit.entity.Entity entity) {
        if (!(entity instanceof Mob))
            return new EmptyLookController();

        EntityInsentient nmsMob = ((CraftMob) entity).getHandle();
        try {
            ControllerLook lookControl = nmsMob.z();
            ModeledEntity model = ModelEngineAPI.getModeledEntity(entity.getUniqueId());
            LookController newController = new LookControlWrapper(nmsMob, lookControl, model);
            FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_lookControl).set(nmsMob, newController);
            return newController;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return new EmptyLookController();
    }

    /**
     * Unlike the move and look methods, this returns null instead of an empty controller, both for
     * non-mobs and when the field write fails.
     */
    @Nullable
    @Override
    public BodyRotationController wrapBodyRotationControl(org.bukkit.entity.Entity entity) {
        if (!(entity instanceof Mob))
            return null;

        EntityInsentient nmsMob = ((CraftMob) entity).getHandle();
        try {
            // This wrapper is built from the mob alone and is given neither the old controller nor
            // the model.
            BodyRotationController newController = new BodyRotationControlWrapper(nmsMob);
            FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_bodyRotationControl).set(nmsMob, newController);
            return newController;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Replaces the mob's navigation with a matching wrapper, then points each of the mob's goals
     * that still holds a navigation at that wrapper.
     */
    @Override
    public void wrapNavigation(org.bukkit.entity.Entity entity) {
        if (!(entity instanceof Mob))
            return;

        EntityInsentient nmsMob = ((CraftMob) entity).getHandle();
        try {
            Field navField = FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_navigation);
            NavigationAbstract oldNav = nmsMob.D();
            Object newNavigation;

            // The checks run in this order and the first match wins, so a navigation that passes
            // more than one check gets the earliest wrapper.
            if (oldNav instanceof NavigationSpider wallClimberNavigation) {
                newNavigation = new WallClimberNavigationWrapper(nmsMob, wallClimberNavigation);
            } else if (oldNav instanceof Navigation groundPathNavigation) {
                newNavigation = new GroundNavigationWrapper(nmsMob, groundPathNavigation);
            } else if (oldNav instanceof NavigationFlying flyingPathNavigation) {
                newNavigation = new FlyingNavigationWrapper(nmsMob, flyingPathNavigation);
            } else if (oldNav instanceof NavigationGuardian) {
                // The water-bound wrapper is built from the mob only, without the old navigation.
                newNavigation = new WaterBoundNavigationWrapper(nmsMob);
            } else {
                // Unknown navigation types are logged and the method returns before any field
                // changes, so the mob keeps its original navigation.
                TLogger.error("Failed to create custom navigation for entity: " + entity.getUniqueId());
                TLogger.error("Reason: Navigation class type is " + oldNav.getClass().getSimpleName() + ".");
                return;
            }

            // Installs the wrapper on the mob first. If a later goal field write throws, the mob
            // keeps the wrapper and goals updated before that point stay changed.
            navField.set(nmsMob, newNavigation);

            PathfinderGoalSelector goalSelector = (PathfinderGoalSelector) FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_goalSelector).get(nmsMob);
            // Goals may hold a reference to the old navigation from when they were built, so each
            // registered goal is scanned for such fields.
            for (PathfinderGoalWrapped wrappedGoal : goalSelector.c()) {
                PathfinderGoal goal = wrappedGoal.k();
                // Only fields declared on the goal's own class are scanned, so navigation fields
                // inherited from a superclass are not replaced.
                for (Field field : goal.getClass().getDeclaredFields()) {
                    // Each field is fetched again through FieldUtils by name so it can be read and
                    // written reflectively.
                    field = FieldUtils.getField(goal.getClass(), field.getName());
                    Object fieldValue = field.get(goal);

                    // Any field whose current value is a NavigationAbstract is replaced, whatever
                    // its declared type or name.
                    if (fieldValue instanceof NavigationAbstract) {
                        field.set(goal, newNavigation);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the server's tracker entry for this entity id and wraps it. Players get the player
     * variant, and other entities get the general one.
     */
    @Override
    public RangeManager wrapRangeManager(org.bukkit.entity.Entity entity) {
        WorldServer level = ((CraftWorld) entity.getWorld()).getHandle();
        PlayerChunkMap.EntityTracker trackedEntity = (PlayerChunkMap.EntityTracker) level.k().a.I.get(entity.getEntityId());
        // An entity with no tracker entry, such as one not currently tracked in that world, gets
        // an EmptyRangeManager.
        if (trackedEntity == null) {
            return new EmptyRangeManager();
        }

        if (entity instanceof Player player)
            return new PlayerRangeManagerImpl(player, trackedEntity);
        return new RangeManagerImpl(trackedEntity);
    }

    /**
     * Passes the damage to the handle and returns that call's result. The damage source must be a
     * DamageSourceWrapper, or the cast throws ClassCastException.
     */
    @Override
    public boolean hurt(org.bukkit.entity.Entity entity, IDamageSource damageSource, float damage) {
        Entity nmsEntity = ((CraftEntity) entity).getHandle();
        DamageSource nmsDamageSource = ((DamageSourceWrapper) damageSource).getOriginal();
        return nmsEntity.a(nmsDamageSource, damage);
    }

    @Override
    public void interact(org.bukkit.entity.Entity entity, Player player, EquipmentSlot hand) {
        Entity nmsEntity = ((CraftEntity) entity).getHandle();
        EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        // EquipmentSlot.HAND maps to EnumHand.a, and every other slot, off hand included, maps to
        // EnumHand.b.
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

    /**
     * Builds the hitbox entity in the base entity's world right away, but its onLevelSync runs
     * later on the level's executor, so the returned object may not be synced yet.
     */
    @Override
    public SubHitboxEntity createSubHitboxEntity(ModelBone bone) {
        World world = bone.getActiveModel().getModeledEntity().getBase().getWorld();
        WorldServer level = ((CraftWorld) world).getHandle();

        SubHitboxEntityImpl hitbox = new SubHitboxEntityImpl(level);
        level.n().execute(() -> hitbox.onLevelSync(bone));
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

    /**
     * With excludeSelf and a Disguise range manager only the viewers are spawned for. In every
     * other case, including excludeSelf with a non-disguise manager, all players in range are.
     */
    @Override
    public void broadcastSpawnPacket(BaseEntity<?> entity, boolean excludeSelf) {
        RangeManager rangeManager = entity.getRangeManager();
        Set<Player> playerSet;
        if (excludeSelf && rangeManager instanceof RangeManager.Disguise disguiseRangeManager)
            playerSet = disguiseRangeManager.getViewers();
        else
            playerSet = rangeManager.getPlayerInRange();

        // Spawning is left to the range manager for each player, so this method builds no packet
        // of its own.
        for (Player player : playerSet) {
            rangeManager.forceSpawn(player);
        }
    }

    /**
     * Chooses recipients the same way as broadcastSpawnPacket, but sends one destroy packet
     * holding only this entity's id to all of them.
     */
    @Override
    public void broadcastDespawnPacket(BaseEntity<?> entity, boolean excludeSelf) {
        var removeEntitiesPacket = new PacketPlayOutEntityDestroy(new int[] { entity.getEntityId() });
        RangeManager rangeManager = entity.getRangeManager();
        if (excludeSelf && rangeManager instanceof RangeManager.Disguise disguiseRangeManager)
            NetworkUtils.send(disguiseRangeManager.getViewers(), removeEntitiesPacket);
        else
            NetworkUtils.send(rangeManager.getPlayerInRange(), removeEntitiesPacket);
    }

    /**
     * Wraps the bound entity's tracker fresh on each call. If the entity is untracked, the
     * render-distance change goes to an EmptyRangeManager while the destroy packet is still sent.
     */
    @Override
    public void hideBoundSubHitboxEntity(ModeledEntity model, org.bukkit.entity.Entity entity) {
        // Stop tracking the bound entity and despawn it for everyone viewing the model
        RangeManager boundRangeManager = wrapRangeManager(entity);
        // A render distance of zero stops the bound entity from being shown to players again
        // through its tracker.
        boundRangeManager.setRenderDistance(0);
        var removeEntitiesPacket = new PacketPlayOutEntityDestroy(new int[] { entity.getEntityId() });
        RangeManager modelRangeManager = model.getRangeManager();
        // Recipients come from the model's range manager, not the bound entity's, so the packet
        // reaches everyone who can see the model.
        NetworkUtils.send(modelRangeManager.getPlayerInRange(), removeEntitiesPacket);
    }

    /**
     * Sends the player a metadata packet about themselves, built from their current common-data
     * byte with bit 5 set when flag is true. When flag is false the server's byte is sent as-is.
     */
    @Override
    public void setSelfFakeInvisible(Player player, boolean flag) {
        EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();

        // Starts from the server-side value, so the other bits in the byte are kept as they are.
        byte flags = nmsPlayer.ai().a(DataAccessors.COMMON_DATA);
        byte bit = flag ? NMSUtils.setBit(flags, 5, true) : flags;
        commonDataItem.a(bit);

        // The packet body is written by hand: first the entity id, then the one-item data list, in
        // that order.
        PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
        byteBuf.d(player.getEntityId());
        DataWatcher.a(commonDataList, byteBuf);

        PacketPlayOutEntityMetadata meta = new PacketPlayOutEntityMetadata(byteBuf);
        NetworkUtils.send(player, meta);
    }

    /**
     * Living entities only: armor stands are updated through method o, and every other living
     * entity through field ba.
     */
    @Override
    public void setYHeadRot(org.bukkit.entity.Entity entity, float rot) {
        if (!(entity instanceof LivingEntity mob))
            return;
        EntityLiving nmsMob = ((CraftLivingEntity) mob).getHandle();

        if (nmsMob instanceof EntityArmorStand) {
            nmsMob.o(rot);
            return;
        }
        nmsMob.ba = rot;
    }

    /**
     * Non-living entities are ignored, and living ones have the value stored in field aY.
     */
    @Override
    public void setYBodyRot(org.bukkit.entity.Entity entity, float rot) {
        if (!(entity instanceof LivingEntity mob))
            return;
        EntityLiving nmsMob = ((CraftLivingEntity) mob).getHandle();

        nmsMob.aY = rot;
    }

    /**
     * Returns 0 for non-living entities. It reads getBukkitYaw rather than the field ba that
     * setYHeadRot writes.
     */
    @Override
    public float getYHeadRot(org.bukkit.entity.Entity entity) {
        if (!(entity instanceof LivingEntity mob))
            return 0;
        EntityLiving nmsMob = ((CraftLivingEntity) mob).getHandle();

        return nmsMob.getBukkitYaw();
    }

    /**
     * Returns 0 for non-living entities, and otherwise the handle's dn() result.
     */
    @Override
    public float getXHeadRot(org.bukkit.entity.Entity entity) {
        if (!(entity instanceof LivingEntity mob))
            return 0;
        EntityLiving nmsMob = ((CraftLivingEntity) mob).getHandle();

        return nmsMob.dn();
    }

    /**
     * Returns 0 for non-living entities, and otherwise field aY, the same field setYBodyRot
     * writes.
     */
    @Override
    public float getYBodyRot(org.bukkit.entity.Entity entity) {
        if (!(entity instanceof LivingEntity mob))
            return 0;
        EntityLiving nmsMob = ((CraftLivingEntity) mob).getHandle();

        return nmsMob.aY;
    }

    /**
     * Compares the squared horizontal distance between the dc()/M and di()/O pairs against a fixed
     * threshold, which avoids a square root. For example, dX 0.001 and dZ 0 give 0.000001, which
     * is above the threshold, so the result is true.
     */
    @Override
    public boolean isMoving(org.bukkit.entity.Entity entity) {
        Entity nmsEntity = ((CraftEntity) entity).getHandle();
        double dX = nmsEntity.dc() - nmsEntity.M;
        double dZ = nmsEntity.di() - nmsEntity.O;
        return dX * dX + dZ * dZ > 2.5000003E-7f;
    }

    /**
     * Adds or removes the exempted entity's UUID in the living entity's collidable-exemption set.
     * Since it is a set, adding an existing UUID or removing a missing one changes nothing.
     */
    @Override
    public void setCollisionExemptions(LivingEntity entity, org.bukkit.entity.Entity exempted, boolean flag) {
        if (flag) {
            entity.getCollidableExemptions().add(exempted.getUniqueId());
        } else {
            entity.getCollidableExemptions().remove(exempted.getUniqueId());
        }
    }

    @Override
    public FakeHitbox getFakeHitbox() {
        return fakeHitbox;
    }

    /**
     * Returns the shared counter, so ids taken from it continue the same sequence the fake hitbox
     * and the server draw from.
     */
    @Override
    public AtomicInteger getEntityCounter() {
        return entityCounter;
    }
}
