/*
 * Bridges the plugin's entity API to one server internals version by casting Bukkit entities to
 * their server handles. It swaps a mob's move, look, body-rotation and navigation controllers for
 * wrapper objects, writing them into private fields through reflection. It also builds per-bone
 * fake entities, sends spawn, despawn and metadata packets through range managers, and reads or
 * writes raw rotation and movement fields. The constructor must finish first, because it fetches
 * the shared entity id counter that the fake hitbox and getEntityCounter depend on. The metadata
 * item and list are one shared buffer that every setSelfFakeInvisible call overwrites.
 */
package com.peldalio.modelengine.nms.v1_16_R3.entity;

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
import com.peldalio.modelengine.nms.v1_16_R3.NMSFields;
import com.peldalio.modelengine.nms.v1_16_R3.NMSUtils;
import com.peldalio.modelengine.nms.v1_16_R3.entity.controller.BodyRotationControlWrapper;
import com.peldalio.modelengine.nms.v1_16_R3.entity.controller.LookControlWrapper;
import com.peldalio.modelengine.nms.v1_16_R3.entity.controller.MoveControlWrapper;
import com.peldalio.modelengine.nms.v1_16_R3.entity.controller.special.VexMoveControlWrapper;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.DataAccessors;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.bone.BoneRendererImpl;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.bone.HandRendererImpl;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.bone.LeashPointImpl;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.bone.MountPointImpl;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.bone.NametagPointImpl;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.bone.SubHitboxEntityImpl;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.hitbox.FakeHitboxImpl;
import com.peldalio.modelengine.nms.v1_16_R3.entity.fake.vfx.VFXRendererImpl;
import com.peldalio.modelengine.nms.v1_16_R3.entity.navigation.FlyingNavigationWrapper;
import com.peldalio.modelengine.nms.v1_16_R3.entity.navigation.GroundNavigationWrapper;
import com.peldalio.modelengine.nms.v1_16_R3.entity.navigation.WallClimberNavigationWrapper;
import com.peldalio.modelengine.nms.v1_16_R3.entity.navigation.WaterBoundNavigationWrapper;
import com.peldalio.modelengine.nms.v1_16_R3.entity.range.DummyRangeEntityImpl;
import com.peldalio.modelengine.nms.v1_16_R3.entity.range.PlayerRangeManagerImpl;
import com.peldalio.modelengine.nms.v1_16_R3.entity.range.RangeManagerImpl;
import com.peldalio.modelengine.nms.v1_16_R3.network.NetworkUtils;
import com.peldalio.modelengine.nms.v1_16_R3.world.DamageSourceWrapper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.v1_16_R3.ControllerLook;
import net.minecraft.server.v1_16_R3.ControllerMove;
import net.minecraft.server.v1_16_R3.DamageSource;
import net.minecraft.server.v1_16_R3.DataWatcher;
import net.minecraft.server.v1_16_R3.Entity;
import net.minecraft.server.v1_16_R3.EntityArmorStand;
import net.minecraft.server.v1_16_R3.EntityInsentient;
import net.minecraft.server.v1_16_R3.EntityLiving;
import net.minecraft.server.v1_16_R3.EntityPlayer;
import net.minecraft.server.v1_16_R3.EntitySize;
import net.minecraft.server.v1_16_R3.EntityVex;
import net.minecraft.server.v1_16_R3.EnumHand;
import net.minecraft.server.v1_16_R3.Navigation;
import net.minecraft.server.v1_16_R3.NavigationAbstract;
import net.minecraft.server.v1_16_R3.NavigationFlying;
import net.minecraft.server.v1_16_R3.NavigationGuardian;
import net.minecraft.server.v1_16_R3.NavigationSpider;
import net.minecraft.server.v1_16_R3.Packet;
import net.minecraft.server.v1_16_R3.PacketDataSerializer;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityDestroy;
import net.minecraft.server.v1_16_R3.PacketPlayOutEntityMetadata;
import net.minecraft.server.v1_16_R3.PathfinderGoal;
import net.minecraft.server.v1_16_R3.PathfinderGoalSelector;
import net.minecraft.server.v1_16_R3.PathfinderGoalWrapped;
import net.minecraft.server.v1_16_R3.PlayerChunkMap;
import net.minecraft.server.v1_16_R3.WorldServer;

import org.bukkit.World;
import org.bukkit.craftbukkit.v1_16_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftMob;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Slime;
import org.bukkit.inventory.EquipmentSlot;
import org.jetbrains.annotations.Nullable;

public class EntityHandlerImpl implements EntityHandler {

    /**
     * Single fake hitbox made once in the constructor and handed out unchanged by getFakeHitbox.
     */
    private final FakeHitbox fakeHitbox;
    /**
     * The static id counter read from the server Entity class, so ids taken from it come from the
     * same sequence the server uses for its own entities.
     */
    private AtomicInteger entityCounter;
    /**
     * Reused metadata entry whose value setSelfFakeInvisible overwrites before each send, so it
     * always holds the byte from the latest call.
     */
    private final DataWatcher.Item<Byte> commonDataItem;
    /**
     * One-element list wrapping commonDataItem; List.of gives a fixed list, but changes to the
     * item show through it.
     */
    private final List<DataWatcher.Item<?>> commonDataList;

    public EntityHandlerImpl() {
        try {
            // Reads a static field, hence the null target; if reflection fails, the trace is
            // printed and the counter stays unassigned.
            this.entityCounter = (AtomicInteger) FieldUtils.getField(Entity.class, NMSFields.ENTITY_ENTITY_COUNTER).get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The fake hitbox gets its id from the shared counter, so it follows the last id taken
        // from that sequence.
        this.fakeHitbox = new FakeHitboxImpl(entityCounter.incrementAndGet());

        this.commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0);
        this.commonDataList = List.of(commonDataItem);
    }

    @Override
    public void setHitbox(org.bukkit.entity.Entity entity, Hitbox hitbox) {
        // A null hitbox leaves the entity's size untouched.
        if (hitbox == null)
            return;

        final Entity nms = ((CraftEntity) entity).getHandle();
        try {
            // Builds the new size from the hitbox, narrowing its doubles to floats.
            final EntitySize box = new EntitySize((float) hitbox.getWidth(), (float) hitbox.getHeight(), true);
            // The size and eye height are private, so they are written through reflection rather
            // than through setters.
            FieldUtils.getField(Entity.class, NMSFields.ENTITY_dimensions).set(nms, box);
            FieldUtils.getField(Entity.class, NMSFields.ENTITY_eyeHeight).setFloat(nms, (float) hitbox.getEyeHeight());
            // Builds a bounding box from the new size at the entity's current position and passes
            // it to a, so the box follows the new width and height straight away.
            nms.a(box.a(nms.getPositionVector()));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the height, narrowed to float, straight into the handle's field G.
     */
    @Override
    public void setStepHeight(org.bukkit.entity.Entity entity, double height) {
        ((CraftEntity) entity).getHandle().G = (float) height;
    }

    @Override
    public MoveController wrapMoveControl(org.bukkit.entity.Entity entity) {
        // Non-mobs and slimes keep their own movement and get a do-nothing controller instead of a
        // wrapper.
        if (!(entity instanceof Mob mob) || entity instanceof Slime)
            return new EmptyMoveController();
        final EntityInsentient nmsMob = ((CraftMob) mob).getHandle();
        try {
            // The current controller is passed into the wrapper so the wrapper has the original to
            // work with.
            final ControllerMove moveControl = nmsMob.getControllerMove();
            final ModeledEntity model = ModelEngineAPI.getModeledEntity(entity.getUniqueId());
            final MoveController newController;
            // Vexes get their own wrapper; every other mob gets the general one.
            if (nmsMob instanceof EntityVex vex)
                newController = new VexMoveControlWrapper(vex, moveControl, model);
            else
                newController = new MoveControlWrapper(nmsMob, moveControl, model);
            // Replacing the private field makes the mob's own ticking use the wrapper; the same
            // object is returned so the caller can drive it.
            FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_moveControl).set(nmsMob, newController);
            return newController;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            // On reflection failure the mob keeps its original controller and the caller gets an
            // empty one.
            return new EmptyMoveController();
        }
    }

    @Override
    public LookController wrapLookControl(org.bukkit.entity.Entity entity) {

        if (!(entity instanceof Mob mob))
            return new EmptyLookController();

        final EntityInsentient nmsMob = ((CraftMob) mob).getHandle();
        try {
            final ControllerLook lookControl = nmsMob.getControllerLook();
            final ModeledEntity model = ModelEngineAPI.getModeledEntity(entity.getUniqueId());
            final LookController newController = new LookControlWrapper(nmsMob, lookControl, model);
            // Written into the private look-control field so the mob's own ticking calls the
            // wrapper.
            FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_lookControl).set(nmsMob, newController);

            return newController;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return new EmptyLookController();
        }
    }

    @Nullable
    @Override
    public BodyRotationController wrapBodyRotationControl(org.bukkit.entity.Entity entity) {

        if (!(entity instanceof Mob mob))
            return null;

        final EntityInsentient nmsMob = ((CraftMob) mob).getHandle();
        try {
            final BodyRotationController newController = new BodyRotationControlWrapper(nmsMob);
            // The wrapper needs only the mob, not the old controller, which is simply replaced in
            // the field.
            FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_bodyRotationControl).set(nmsMob, newController);
            return newController;
        } catch( IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void wrapNavigation(org.bukkit.entity.Entity entity) {

        if (!(entity instanceof Mob mob))
            return;

        final EntityInsentient nmsMob = ((CraftMob) mob).getHandle();
        try {
            // Looked up before branching so the same Field object sets the new navigation below.
            final Field navField = FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_navigation);
            final NavigationAbstract oldNav = nmsMob.getNavigation();
            final Object newNavigation;
            // The spider check comes first because NavigationSpider is a subclass of Navigation
            // and would otherwise fall into the ground branch.
            if (oldNav instanceof NavigationSpider navigationSpider)
                newNavigation = new WallClimberNavigationWrapper(nmsMob, navigationSpider);
            else if (oldNav instanceof Navigation navigation)
                newNavigation = new GroundNavigationWrapper(nmsMob, navigation);
            else if (oldNav instanceof NavigationFlying navigationFlying)
                newNavigation = new FlyingNavigationWrapper(nmsMob, navigationFlying);
            else if (oldNav instanceof NavigationGuardian)
                newNavigation = new WaterBoundNavigationWrapper(nmsMob);
            else {
                // Unknown navigation types are logged and left alone, and the goal scan below is
                // skipped too.
                TLogger.error("Failed to create custom navigation for entity: " + mob.getUniqueId());
                TLogger.error("Reason: Navigation class type is " + oldNav.getClass().getSimpleName() + ".");
                return;
            }

            // Swaps the mob's own navigation before its goals are patched to match.
            navField.set(nmsMob, newNavigation);

            // The goal selector is read reflectively because the field is private.
            final PathfinderGoalSelector goalSelector = (PathfinderGoalSelector) FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_goalSelector).get(nmsMob);
            // Goals may hold their own reference to the old navigation, so each registered goal is
            // scanned and repointed to the new one.
            final Iterator<PathfinderGoalWrapped> availableGoals = goalSelector.d().iterator();
            while( availableGoals.hasNext() ) {
                final PathfinderGoalWrapped wrappedGoal = availableGoals.next();
                // Unwraps the goal itself; j returns the inner goal whose fields are inspected.
                final PathfinderGoal goal = wrappedGoal.j();
                // Only fields declared by the goal's concrete class are scanned; fields inherited
                // from a superclass are not visited.
                for (Field field : goal.getClass().getDeclaredFields()) {
                    // Fetches the field again by name through FieldUtils so it can be read and
                    // written even if it is private.
                    field = FieldUtils.getField(goal.getClass(), field.getName());
                    Object fieldValue = field.get(goal);
                    // Any field currently holding a navigation instance is replaced, whichever
                    // type that navigation was.
                    if (fieldValue instanceof NavigationAbstract)
                        field.set(goal, newNavigation);
                }
            }
        } catch (IllegalAccessException e) {
            // A failure partway leaves the navigation field already replaced while some goals may
            // still point at the old object.
            e.printStackTrace();
        }
    }

    @Override
    public RangeManager wrapRangeManager(org.bukkit.entity.Entity entity) {
        // Looks the entity up in its world's tracker map by entity id.
        final WorldServer level = ((CraftWorld) entity.getWorld()).getHandle();
        final PlayerChunkMap.EntityTracker trackedEntity =
                level.getChunkProvider().playerChunkMap.trackedEntities.get(entity.getEntityId());
        // Entities not yet tracked, or no longer tracked, get a range manager that does nothing.
        if (trackedEntity == null)
            return new EmptyRangeManager();

        // Players get a player-specific manager; all other tracked entities share the general one.
        if (entity instanceof Player player)
            return new PlayerRangeManagerImpl(player, trackedEntity);

        return new RangeManagerImpl(trackedEntity);
    }

    @Override
    public boolean hurt(org.bukkit.entity.Entity entity, IDamageSource damageSource, float damage) {
        final Entity nmsEntity = ((CraftEntity) entity).getHandle();
        // Expects the wrapper implementation of the damage source, whose original server source is
        // passed on.
        final DamageSource nmsDamageSource = ((DamageSourceWrapper) damageSource).getOriginal();

        // Returns whatever the server's damage routine reports, so the caller sees whether the hit
        // took effect.
        return nmsEntity.damageEntity(nmsDamageSource, damage);
    }

    @Override
    public void interact(org.bukkit.entity.Entity entity, Player player, EquipmentSlot hand) {
        final Entity nmsEntity = ((CraftEntity) entity).getHandle();
        final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        // Only HAND maps to the main hand; any other slot, even a non-hand one such as FEET, is
        // sent as OFF_HAND.
        nmsEntity.a(nmsPlayer, hand == EquipmentSlot.HAND ? EnumHand.MAIN_HAND : EnumHand.OFF_HAND);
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
        // The sub-hitbox lives in the same world as the model's base entity.
        final World world = bone.getActiveModel().getModeledEntity().getBase().getWorld();
        final WorldServer level = ((CraftWorld) world).getHandle();
        final SubHitboxEntityImpl hitbox = new SubHitboxEntityImpl(level);
        // Level setup is queued on the server's main-thread executor, so the hitbox is returned
        // before onLevelSync runs.
        level.getMinecraftServer().execute(() -> hitbox.onLevelSync(bone));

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
        final RangeManager rangeManager = entity.getRangeManager();
        final Set<Player> playerSet;
        // With excludeSelf and a disguise manager, only viewers are targeted; otherwise every
        // player in range is.
        if (excludeSelf && rangeManager instanceof RangeManager.Disguise disguiseRangeManager)
            playerSet = disguiseRangeManager.getViewers();
        else
            playerSet = rangeManager.getPlayerInRange();
        // Each chosen player is spawned through the range manager rather than by a packet built
        // here.
        for (Player player : playerSet)
            rangeManager.forceSpawn(player);
    }

    @Override
    public void broadcastDespawnPacket(BaseEntity<?> entity, boolean excludeSelf) {
        // One destroy packet carrying just this entity's id is built and reused for every
        // recipient.
        final PacketPlayOutEntityDestroy removeEntitiesPacket = new PacketPlayOutEntityDestroy(entity.getEntityId());
        final RangeManager rangeManager = entity.getRangeManager();
        // Recipient choice follows the same excludeSelf rule as broadcastSpawnPacket.
        if (excludeSelf && rangeManager instanceof RangeManager.Disguise disguiseRangeManager)
            NetworkUtils.send(disguiseRangeManager.getViewers(), removeEntitiesPacket);
        else
            NetworkUtils.send(rangeManager.getPlayerInRange(), removeEntitiesPacket);
    }

    @Override
    public void hideBoundSubHitboxEntity(ModeledEntity model, org.bukkit.entity.Entity entity) {
        // A fresh range manager for the bound entity, set to a render distance of zero.
        final RangeManager boundRangeManager = wrapRangeManager(entity);
        boundRangeManager.setRenderDistance(0);

        // The destroy packet removes the bound entity from clients that already show it.
        final PacketPlayOutEntityDestroy removeEntitiesPacket = new PacketPlayOutEntityDestroy(entity.getEntityId());
        final RangeManager modelRangeManager = model.getRangeManager();

        // Recipients are the players in the model's range, not those tracked by the bound entity.
        NetworkUtils.send(modelRangeManager.getPlayerInRange(), removeEntitiesPacket);
    }

    @Override
    public void setSelfFakeInvisible(Player player, boolean flag) {
        final EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        // Starts from the player's real flag byte so the other bits are sent unchanged.
        final byte flags = nmsPlayer.getDataWatcher().get(DataAccessors.COMMON_DATA);
        // Sets bit 5 when flag is true; when false, the real flags are sent as they are.
        byte bit = flag ? NMSUtils.setBit(flags, 5, true) : flags;
        commonDataItem.a(bit);

        try {
            // The metadata packet is filled from a hand-built buffer: the entity id first, then
            // the packed metadata list.
            PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
            byteBuf.d(player.getEntityId());
            NetworkUtils.packMeta(commonDataList, byteBuf);

            final PacketPlayOutEntityMetadata meta = new PacketPlayOutEntityMetadata();
            meta.a(byteBuf);
            // Sent only to the player concerned, so only that client sees the changed flags.
            NetworkUtils.send(player, meta);
        } catch( IOException e ) {
            e.printStackTrace();
        }
    }

    @Override
    public void setYHeadRot(org.bukkit.entity.Entity entity, float rot) {
        // Non-living entities are ignored.
        if (!(entity instanceof LivingEntity mob))
            return;
        final EntityLiving nmsMob = ((CraftLivingEntity) mob).getHandle();
        // Armor stands take the value as their yaw instead of the aC field used by other living
        // entities.
        if (nmsMob instanceof EntityArmorStand) {
            nmsMob.yaw = rot;
            return;
        }
        nmsMob.aC = rot;
    }

    @Override
    public void setYBodyRot(org.bukkit.entity.Entity entity, float rot) {
        if (!(entity instanceof LivingEntity mob))
            return;
        final EntityLiving nmsMob = ((CraftLivingEntity) mob).getHandle();
        // Writes the same aA field that getYBodyRot reads back.
        nmsMob.aA = rot;
    }

    @Override
    public float getYHeadRot(org.bukkit.entity.Entity entity) {
        // Non-living entities report 0 from this and the other rotation getters.
        if (!(entity instanceof LivingEntity mob))
            return 0;
        final EntityLiving nmsMob = ((CraftLivingEntity) mob).getHandle();
        // Reads the Bukkit-facing yaw rather than a raw head field.
        return nmsMob.getBukkitYaw();
    }

    @Override
    public float getXHeadRot(org.bukkit.entity.Entity entity) {
        if (!(entity instanceof LivingEntity mob))
            return 0;

        final EntityLiving nmsMob = ((CraftLivingEntity) mob).getHandle();
        // Returns the handle's pitch directly.
        return nmsMob.pitch;
    }

    @Override
    public float getYBodyRot(org.bukkit.entity.Entity entity) {
        if (!(entity instanceof LivingEntity mob))
            return 0;
        final EntityLiving nmsMob = ((CraftLivingEntity) mob).getHandle();
        return nmsMob.aA;
    }

    @Override
    public boolean isMoving(org.bukkit.entity.Entity entity) {
        final Entity nmsEntity = ((CraftEntity) entity).getHandle();

        // Only horizontal change since the last tick is measured; vertical motion never counts as
        // moving.
        final double dX = nmsEntity.locX() - nmsEntity.lastX;
        final double dZ = nmsEntity.locZ() - nmsEntity.lastZ;
        // Squared distance is compared with the constant, avoiding a square root; a step of 0.001
        // gives 1e-6 and counts, while 0.0004 gives 1.6e-7 and does not.
        return dX * dX + dZ * dZ > 2.500000277905201e-07;
    }

    @Override
    public void setCollisionExemptions(LivingEntity entity, org.bukkit.entity.Entity exempted, boolean flag) {
        // True adds the exempted entity's UUID to the collision-exemption set; false removes it.
        if (flag) {
            entity.getCollidableExemptions().add(exempted.getUniqueId());
        } else {
            entity.getCollidableExemptions().remove(exempted.getUniqueId());
        }
    }

    @Override
    public FakeHitbox getFakeHitbox() {
        // Always the single instance made in the constructor.
        return fakeHitbox;
    }

    @Override
    public AtomicInteger getEntityCounter() {
        // Exposes the shared counter so other code can take ids from the same sequence as the fake
        // hitbox.
        return entityCounter;
    }
}
