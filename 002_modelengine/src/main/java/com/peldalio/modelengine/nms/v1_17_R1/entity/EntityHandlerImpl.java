/*
 * Bridges the engine's entity API onto the server's internal entity classes: it replaces a mob's
 * move, look, body-rotation and navigation controllers with wrapper objects by writing reflected
 * fields, edits hitbox size and rotation fields, creates the fake bone, hitbox and VFX entity
 * objects, and sends spawn, despawn and metadata packets to players picked through a RangeManager.
 * Shared state is the server's static entity id counter, one FakeHitbox whose id comes from that
 * counter, and one reusable metadata item used by setSelfFakeInvisible. The constructor reads the
 * counter before anything else, because the fake hitbox id is drawn from it.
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
import com.peldalio.modelengine.nms.v1_17_R1.NMSFields;
import com.peldalio.modelengine.nms.v1_17_R1.NMSUtils;
import com.peldalio.modelengine.nms.v1_17_R1.entity.controller.BodyRotationControlWrapper;
import com.peldalio.modelengine.nms.v1_17_R1.entity.controller.LookControlWrapper;
import com.peldalio.modelengine.nms.v1_17_R1.entity.controller.MoveControlWrapper;
import com.peldalio.modelengine.nms.v1_17_R1.entity.controller.special.VexMoveControlWrapper;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.DataAccessors;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.bone.BoneRendererImpl;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.bone.HandRendererImpl;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.bone.LeashPointImpl;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.bone.MountPointImpl;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.bone.NametagPointImpl;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.bone.SubHitboxEntityImpl;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.hitbox.FakeHitboxImpl;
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
import org.jetbrains.annotations.Nullable;

public class EntityHandlerImpl implements EntityHandler {

    /**
     * Single fake hitbox for the whole handler, built once in the constructor and returned by
     * getFakeHitbox on every call.
     */
    private final FakeHitbox fakeHitbox;

    /**
     * The server's own static entity id counter; ids taken from it come from the same sequence as
     * real entities' ids. Not final because it is assigned inside the try, and it stays null if
     * the reflective read fails.
     */
    private AtomicInteger entityCounter;

    /**
     * Reusable entry for the shared flags byte; setSelfFakeInvisible overwrites its value before
     * every send, so one instance serves all calls.
     */
    private final DataWatcher.Item<Byte> commonDataItem;
    /**
     * One-element list around commonDataItem, in the form DataWatcher.a needs for serialization.
     */
    private final List<DataWatcher.Item<?>> commonDataList;

    public EntityHandlerImpl() {
        try {
            // get(null) is used because the counter field is static.
            entityCounter = (AtomicInteger) FieldUtils.getField(Entity.class, NMSFields.ENTITY_ENTITY_COUNTER).get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        fakeHitbox = new FakeHitboxImpl(entityCounter.incrementAndGet());

        // The initial value 0 is never sent; setSelfFakeInvisible replaces it before each packet
        // is written.
        commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0);
        commonDataList = List.of(commonDataItem);
    }

    @Override
    public void setHitbox(org.bukkit.entity.Entity entity, Hitbox hitbox) {
        // A null hitbox leaves the entity's size, eye height and bounding box unchanged.
        if (hitbox == null)
            return;
        Entity nms = ((CraftEntity) entity).getHandle();
        try {
            EntitySize box = new EntitySize((float)hitbox.getWidth(), (float)hitbox.getHeight(), true);
            // Size and eye height are written straight into the entity's fields through
            // reflection.
            FieldUtils.getField(Entity.class, NMSFields.ENTITY_dimensions).set(nms, box);
            FieldUtils.getField(Entity.class, NMSFields.ENTITY_eyeHeight).setFloat(nms, (float)hitbox.getEyeHeight());
            // Rebuilds the bounding box from the new size at the entity's current position;
            // without this the old box would stay in place even though the stored size changed.
            nms.a(box.a(nms.getPositionVector()));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the height, narrowed to float, directly into the entity's O_2 field.
     */
    @Override
    public void setStepHeight(org.bukkit.entity.Entity entity, double height) {
        ((CraftEntity) entity).getHandle().O_2 = (float) height;
    }

    @Override
    public MoveController wrapMoveControl(org.bukkit.entity.Entity entity) {
        // Entities that are not mobs, and any slime, get an EmptyMoveController and keep their own
        // movement untouched.
        if (!(entity instanceof Mob mob) || entity instanceof Slime)
            return new EmptyMoveController();

        EntityInsentient nmsMob = ((CraftMob) mob).getHandle();

        try {
            ControllerMove moveControl = nmsMob.getControllerMove();
            ModeledEntity model = ModelEngineAPI.getModeledEntity(entity.getUniqueId());

            MoveController newController;
            // Vexes get a dedicated wrapper; every other mob gets the general one, which is given
            // the mob's current controller.
            if (nmsMob instanceof EntityVex vex)
                newController = new VexMoveControlWrapper(vex, moveControl, model);
            else
                newController = new MoveControlWrapper(nmsMob, moveControl, model);

            // Storing the wrapper in the mob's move-control field lets the mob's own tick code
            // drive it. If reflective access fails, the field is left as it was and an
            // EmptyMoveController is returned.
            FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_moveControl).set(nmsMob, newController);
            return newController;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return new EmptyMoveController();
        }
    }

    @Override
    public LookController wrapLookControl(org.bukkit.entity.Entity entity) {
        // Non-mobs get an EmptyLookController; mobs have their current look controller wrapped and
        // replaced the same way as the move controller.
        if (!(entity instanceof Mob mob))
            return new EmptyLookController();

        EntityInsentient nmsMob = ((CraftMob) mob).getHandle();

        try {
            ControllerLook lookControl = nmsMob.getControllerLook();
            ModeledEntity model = ModelEngineAPI.getModeledEntity(entity.getUniqueId());
            LookController newController = new LookControlWrapper(nmsMob, lookControl, model);

            FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_lookControl).set(nmsMob, newController);

            return newController;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return new EmptyLookController();
        }
    }

    /**
     * Returns null, not an empty object, both for non-mob entities and when the reflective write
     * fails, so callers must check for null.
     */
    @Override
    public @Nullable BodyRotationController wrapBodyRotationControl(org.bukkit.entity.Entity entity) {
        if (!(entity instanceof Mob mob))
            return null;

        EntityInsentient nmsMob = ((CraftMob) mob).getHandle();

        try {
            BodyRotationController newController = new BodyRotationControlWrapper(nmsMob);

            FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_bodyRotationControl).set(nmsMob, newController);
            return newController;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Order of the type checks matters: NavigationSpider is a subclass of Navigation in the server
     * code, so it must be tested first or wall climbers would get the ground wrapper. Guardian
     * navigation is replaced without passing the old instance. Any other navigation type is logged
     * and the mob keeps its original.
     */
    @Override
    public void wrapNavigation(org.bukkit.entity.Entity entity) {
        if (!(entity instanceof Mob mob))
            return;

        EntityInsentient nmsMob = ((CraftMob) mob).getHandle();

        try {
            Field navField = FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_navigation);
            NavigationAbstract oldNav = nmsMob.getNavigation();

            Object newNavigation;
            if (oldNav instanceof NavigationSpider wallClimberNavigation)
                newNavigation = new WallClimberNavigationWrapper(nmsMob, wallClimberNavigation);
            else if(oldNav instanceof Navigation groundPathNavigation)
                newNavigation = new GroundNavigationWrapper(nmsMob, groundPathNavigation);
            else if(oldNav instanceof NavigationFlying flyingPathNavigation)
                newNavigation = new FlyingNavigationWrapper(nmsMob, flyingPathNavigation);
            else if(oldNav instanceof NavigationGuardian)
                newNavigation = new WaterBoundNavigationWrapper(nmsMob);
            else {
                TLogger.error("Failed to create custom navigation for entity: " + mob.getUniqueId());
                TLogger.error("Reason: Navigation class type is " + oldNav.getClass().getSimpleName() + ".");
                return;
            }

            navField.set(nmsMob, newNavigation);

            // Goals store their own navigation reference, so replacing the mob's field alone would
            // leave them steering the old object.
            PathfinderGoalSelector goalSelector = (PathfinderGoalSelector) FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_goalSelector).get(nmsMob);

            // Goals keep their own reference to the navigation, so point them at the new wrapper
            for (PathfinderGoalWrapped wrappedGoal : goalSelector.c()) {
                PathfinderGoal goal = wrappedGoal.j();

                // Only fields declared on the goal's own class are scanned, not inherited ones;
                // every field whose current value is a NavigationAbstract is pointed at the new
                // wrapper.
                for (Field field : goal.getClass().getDeclaredFields()) {
                    Field execField = FieldUtils.getField(goal.getClass(), field.getName());
                    Object fieldValue = execField.get(goal);

                    if (fieldValue instanceof NavigationAbstract)
                        execField.set(goal, newNavigation);
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the entity's tracker in the chunk map's table keyed by entity id. An entity that
     * has no tracker gets an EmptyRangeManager; players get the player-specific manager, all
     * others the general one.
     */
    @Override
    public RangeManager wrapRangeManager(org.bukkit.entity.Entity entity) {
        WorldServer level = ((CraftWorld) entity.getWorld()).getHandle();
        PlayerChunkMap.EntityTracker trackedEntity = level.getChunkProvider().a.G.get(entity.getEntityId());
        if (trackedEntity == null)
            return new EmptyRangeManager();

        if (entity instanceof Player player)
            return new PlayerRangeManagerImpl(player, trackedEntity);
        return new RangeManagerImpl(trackedEntity);
    }

    /**
     * Accepts only DamageSourceWrapper instances, unwraps the server damage source and returns
     * whether the entity's damageEntity call reported the hit as applied.
     */
    @Override
    public boolean hurt(org.bukkit.entity.Entity entity, IDamageSource damageSource, float damage) {
        Entity nmsEntity = ((CraftEntity) entity).getHandle();
        DamageSource nmsDamageSource = ((DamageSourceWrapper) damageSource).getOriginal();
        return nmsEntity.damageEntity(nmsDamageSource, damage);
    }

    /**
     * EquipmentSlot.HAND maps to EnumHand.a; every other slot, OFF_HAND included, maps to
     * EnumHand.b.
     */
    @Override
    public void interact(org.bukkit.entity.Entity entity, Player player, EquipmentSlot hand) {
        Entity nmsEntity = ((CraftEntity) entity).getHandle();
        EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        nmsEntity.a(nmsPlayer, hand == EquipmentSlot.HAND ? EnumHand.a: EnumHand.b);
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
     * The hitbox entity is built in the base entity's world, but onLevelSync is handed to the
     * server's executor instead of being called here, so callers should not assume the bone is
     * bound when this returns.
     */
    @Override
    public SubHitboxEntity createSubHitboxEntity(ModelBone bone) {
        World world = bone.getActiveModel().getModeledEntity().getBase().getWorld();
        WorldServer level = ((CraftWorld) world).getHandle();
        SubHitboxEntityImpl hitbox = new SubHitboxEntityImpl(level);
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

    /**
     * With excludeSelf and a Disguise range manager, only the manager's viewers are targeted;
     * otherwise every player the manager reports in range is. Each target gets its own forceSpawn
     * call.
     */
    @Override
    public void broadcastSpawnPacket(BaseEntity<?> entity, boolean excludeSelf) {
        Set<Player> playerSet;

        RangeManager rangeManager = entity.getRangeManager();

        if (excludeSelf && rangeManager instanceof RangeManager.Disguise disguiseRangeManager)
            playerSet = disguiseRangeManager.getViewers();
        else
            playerSet = rangeManager.getPlayerInRange();

        for (Player player : playerSet)
            rangeManager.forceSpawn(player);
    }

    /**
     * One destroy packet is built and sent to the same player selection that broadcastSpawnPacket
     * uses.
     */
    @Override
    public void broadcastDespawnPacket(BaseEntity<?> entity, boolean excludeSelf) {
        PacketPlayOutEntityDestroy removeEntitiesPacket = new PacketPlayOutEntityDestroy(entity.getEntityId());

        RangeManager rangeManager = entity.getRangeManager();
        if (excludeSelf && rangeManager instanceof RangeManager.Disguise disguiseRangeManager)
            NetworkUtils.send(disguiseRangeManager.getViewers(), removeEntitiesPacket);
        else
            NetworkUtils.send(rangeManager.getPlayerInRange(), removeEntitiesPacket);
    }

    /**
     * Sets the real entity's tracking range to zero so the server stops showing it, then sends a
     * destroy packet to players in the model's range to remove copies they already have. If the
     * entity is untracked, the render distance goes to an EmptyRangeManager.
     */
    @Override
    public void hideBoundSubHitboxEntity(ModeledEntity model, org.bukkit.entity.Entity entity) {
        RangeManager boundRangeManager = wrapRangeManager(entity);
        boundRangeManager.setRenderDistance(0);

        PacketPlayOutEntityDestroy removeEntitiesPacket = new PacketPlayOutEntityDestroy(entity.getEntityId());
        RangeManager modelRangeManager = model.getRangeManager();
        NetworkUtils.send(modelRangeManager.getPlayerInRange(), removeEntitiesPacket);
    }

    @Override
    public void setSelfFakeInvisible(Player player, boolean flag) {
        EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        // Starts from the player's real flags so the other flag bits are kept in the packet.
        byte flags = nmsPlayer.getDataWatcher().get(DataAccessors.COMMON_DATA);
        // Bit 5 of the shared flags marks the entity as invisible
        byte bit = flag ? NMSUtils.setBit(flags, 5, true) : flags;
        commonDataItem.a(bit);

        // Builds the packet body by hand in the layout the buffer-reading metadata packet
        // constructor reads back: the player's entity id written with d, then the one-item data
        // list.
        PacketDataSerializer byteBuf = NetworkUtils.createByteBuf();
        byteBuf.d(player.getEntityId());
        DataWatcher.a(commonDataList, byteBuf);

        PacketPlayOutEntityMetadata meta = new PacketPlayOutEntityMetadata(byteBuf);
        // Sent only to this player, so other players' view of them is unaffected.
        NetworkUtils.send(player, meta);
    }

    @Override
    public void setYHeadRot(org.bukkit.entity.Entity entity, float rot) {
        if (!(entity instanceof LivingEntity mob))
            return;
        EntityLiving nmsMob = ((CraftLivingEntity) mob).getHandle();
        // Armor stands get their main Y rotation set; other living entities have the value written
        // to the aZ field. Non-living entities are ignored.
        if(nmsMob instanceof EntityArmorStand){
            nmsMob.setYRot(rot);
        }
        else{
            nmsMob.aZ = rot;
        }
    }

    @Override
    public void setYBodyRot(org.bukkit.entity.Entity entity, float rot) {
        // Writes aX, the same field getYBodyRot reads; non-living entities are ignored.
        if (!(entity instanceof LivingEntity mob))
            return;
        EntityLiving nmsMob = ((CraftLivingEntity) mob).getHandle();
        nmsMob.aX = rot;
    }

    @Override
    public float getYHeadRot(org.bukkit.entity.Entity entity) {
        // Living entities report getBukkitYaw; any other entity reports 0.
        if (entity instanceof LivingEntity mob){
            EntityLiving nmsMob = ((CraftLivingEntity) mob).getHandle();
            return nmsMob.getBukkitYaw();
        }
        return 0;
    }

    @Override
    public float getXHeadRot(org.bukkit.entity.Entity entity) {
        // Returns the entity's X rotation for living entities, or 0 for anything else.
        if (entity instanceof LivingEntity mob){
            EntityLiving nmsMob = ((CraftLivingEntity) mob).getHandle();
            return nmsMob.getXRot();
        }
        return 0;
    }

    @Override
    public float getYBodyRot(org.bukkit.entity.Entity entity) {
        // Reads aX, the same field setYBodyRot writes; non-living entities report 0.
        if (entity instanceof LivingEntity mob){
            EntityLiving nmsMob = ((CraftLivingEntity) mob).getHandle();
            return nmsMob.aX;
        }
        return 0;
    }

    @Override
    public boolean isMoving(org.bukkit.entity.Entity entity) {

        Entity nmsEntity = ((CraftEntity) entity).getHandle();
        // L and N are compared with the current X and Z; the Y axis is ignored.
        double dX = nmsEntity.locX() - nmsEntity.L;
        double dZ = nmsEntity.locZ() - nmsEntity.N;
        // The threshold is a squared distance of about 0.0005 squared. A step of 0.001 on X gives
        // 1e-6, which counts as moving, while 0.0003 gives 9e-8, which does not.
        return ((dX * dX + dZ * dZ) > 2.500000277905201e-7);
    }

    @Override
    public void setCollisionExemptions(LivingEntity entity, org.bukkit.entity.Entity exempted, boolean flag) {
        // Edits Bukkit's collidable-exemption set by UUID; adding a UUID already present or
        // removing one that is absent changes nothing.
        if (flag)
            entity.getCollidableExemptions().add(exempted.getUniqueId());
        else
            entity.getCollidableExemptions().remove(exempted.getUniqueId());
    }

    @Override
    public FakeHitbox getFakeHitbox() {
        return fakeHitbox;
    }

    /**
     * Exposes the server's shared counter so other code can draw fake entity ids from the same
     * sequence as this handler.
     */
    @Override
    public AtomicInteger getEntityCounter() {
        return entityCounter;
    }
}
