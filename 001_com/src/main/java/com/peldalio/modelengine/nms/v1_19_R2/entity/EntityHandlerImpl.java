/*
 * Adapts plugin model entities to the server's internal entity classes. Most methods cast Bukkit
 * objects to their CraftBukkit form and work on the internal handle. Some methods swap a mob's
 * move, look, body-rotation and navigation objects for wrappers by writing private fields through
 * reflection. Others build per-bone renderers chosen by the model's animation mode, or send spawn,
 * destroy and metadata packets to the players a RangeManager reports. The constructor reads the
 * server's static entity counter once and hands it to the dynamic hitbox; setSelfFakeInvisible
 * reuses one metadata item on every call.
 */
package com.peldalio.modelengine.nms.v1_19_R2.entity;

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
import com.peldalio.modelengine.nms.v1_19_R2.NMSFields;
import com.peldalio.modelengine.nms.v1_19_R2.NMSUtils;
import com.peldalio.modelengine.nms.v1_19_R2.entity.controller.BodyRotationControlWrapper;
import com.peldalio.modelengine.nms.v1_19_R2.entity.controller.LookControlWrapper;
import com.peldalio.modelengine.nms.v1_19_R2.entity.controller.MoveControlWrapper;
import com.peldalio.modelengine.nms.v1_19_R2.entity.controller.special.VexMoveControlWrapper;
import com.peldalio.modelengine.nms.v1_19_R2.entity.fake.DataAccessors;
import com.peldalio.modelengine.nms.v1_19_R2.entity.fake.bone.BoneRendererImplAC;
import com.peldalio.modelengine.nms.v1_19_R2.entity.fake.bone.BoneRendererImplB;
import com.peldalio.modelengine.nms.v1_19_R2.entity.fake.bone.HandRendererImplAC;
import com.peldalio.modelengine.nms.v1_19_R2.entity.fake.bone.HandRendererImplB;
import com.peldalio.modelengine.nms.v1_19_R2.entity.fake.bone.LeashPointImplAC;
import com.peldalio.modelengine.nms.v1_19_R2.entity.fake.bone.LeashPointImplB;
import com.peldalio.modelengine.nms.v1_19_R2.entity.fake.bone.MountPointImplAC;
import com.peldalio.modelengine.nms.v1_19_R2.entity.fake.bone.MountPointImplB;
import com.peldalio.modelengine.nms.v1_19_R2.entity.fake.bone.NametagPointImplAC;
import com.peldalio.modelengine.nms.v1_19_R2.entity.fake.bone.NametagPointImplB;
import com.peldalio.modelengine.nms.v1_19_R2.entity.fake.bone.SubHitboxEntityImpl;
import com.peldalio.modelengine.nms.v1_19_R2.entity.fake.hitbox.DynamicHitboxImpl;
import com.peldalio.modelengine.nms.v1_19_R2.entity.fake.hitbox.ModelHitboxImpl;
import com.peldalio.modelengine.nms.v1_19_R2.entity.fake.vfx.VFXRendererImpl;
import com.peldalio.modelengine.nms.v1_19_R2.entity.navigation.AmphibiousNavigationWrapper;
import com.peldalio.modelengine.nms.v1_19_R2.entity.navigation.FlyingNavigationWrapper;
import com.peldalio.modelengine.nms.v1_19_R2.entity.navigation.GroundNavigationWrapper;
import com.peldalio.modelengine.nms.v1_19_R2.entity.navigation.WallClimberNavigationWrapper;
import com.peldalio.modelengine.nms.v1_19_R2.entity.navigation.WaterBoundNavigationWrapper;
import com.peldalio.modelengine.nms.v1_19_R2.entity.range.DummyRangeEntityImpl;
import com.peldalio.modelengine.nms.v1_19_R2.entity.range.PlayerRangeManagerImpl;
import com.peldalio.modelengine.nms.v1_19_R2.entity.range.RangeManagerImpl;
import com.peldalio.modelengine.nms.v1_19_R2.network.NetworkUtils;
import com.peldalio.modelengine.nms.v1_19_R2.world.DamageSourceWrapper;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;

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

import org.bukkit.craftbukkit.v1_19_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_19_R2.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_19_R2.entity.CraftMob;
import org.bukkit.craftbukkit.v1_19_R2.entity.CraftPlayer;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Slime;
import org.bukkit.inventory.EquipmentSlot;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntityHandlerImpl implements EntityHandler {

    /**
     * Built once in the constructor from the shared entity counter, so any ids it takes come from
     * the same counter the server uses.
     */
    @Getter
    private final DynamicHitbox dynamicHitbox;
    /**
     * Read by reflection from a static field, hence get(null); if that read throws, the stack
     * trace is printed and this stays null.
     */
    @Getter
    private AtomicInteger entityCounter;
    /**
     * One metadata entry reused for every setSelfFakeInvisible call; its value is overwritten
     * before each packet is packed, so a packet only carries the latest call's byte.
     */
    private final DataWatcher.Item<Byte> commonDataItem;
    /**
     * Immutable one-element list holding commonDataItem, so changing the item's value also changes
     * what gets packed from this list.
     */
    private final List<DataWatcher.Item<?>> commonDataList;

    public EntityHandlerImpl() {
        try {
            entityCounter = (AtomicInteger) FieldUtils.getField(Entity.class, NMSFields.ENTITY_ENTITY_COUNTER).get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        dynamicHitbox = new DynamicHitboxImpl(entityCounter);

        // Starts at zero; setSelfFakeInvisible always sets the real value before the item is sent.
        commonDataItem = new DataWatcher.Item<>(DataAccessors.COMMON_DATA, (byte) 0);
        commonDataList = List.of(commonDataItem);
    }

    @Override
    public void setHitbox(org.bukkit.entity.Entity entity, @NotNull Hitbox hitbox) {
        // Any Bukkit entity is accepted, and the cast assumes it is a CraftEntity.
        Entity handle = ((CraftEntity) entity).getHandle();
        try {
            // The widest hitbox width becomes the entity's width. For example, a hitbox with max
            // width 2.5 and height 3 gives an EntitySize of 2.5 by 3.
            EntitySize entitySize =
                    new EntitySize((float) hitbox.getMaxWidth(), (float) hitbox.getHeight(), true);
            // The size field is written before the eye height so both are in place before the last
            // call in this block runs.
            FieldUtils.getField(Entity.class, NMSFields.ENTITY_dimensions).set(handle, entitySize);
            FieldUtils.getField(Entity.class, NMSFields.ENTITY_eyeHeight)
                    .setFloat(handle, (float) hitbox.getEyeHeight());
            handle.a(entitySize.a(handle.dd()));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setStepHeight(org.bukkit.entity.Entity entity, double stepHeight) {
        ((CraftEntity) entity).getHandle().P = (float) stepHeight;
    }

    @Override
    public MoveController wrapMoveControl(org.bukkit.entity.Entity entity) {
        // Slimes are excluded even though they are mobs, so they and all non-mob entities get an
        // EmptyMoveController.
        if (entity instanceof Mob && !(entity instanceof Slime)) {
            EntityInsentient handle = ((CraftMob) entity).getHandle();
            try {
                // The current controller is read first and given to the wrapper, so the wrapper
                // holds the controller it replaces.
                ControllerMove controllerMove = handle.B();
                ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(entity.getUniqueId());
                MoveControlWrapper moveControlWrapper;
                // Vexes get their own wrapper subclass; every other mob gets the general
                // MoveControlWrapper.
                if (handle instanceof EntityVex entityVex) {
                    moveControlWrapper = new VexMoveControlWrapper(entityVex, controllerMove, modeledEntity);
                } else {
                    moveControlWrapper = new MoveControlWrapper(handle, controllerMove, modeledEntity);
                }
                // The wrapper is only active once it is written into the field that
                // NMSFields.MOB_moveControl names.
                FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_moveControl)
                        .set(handle, moveControlWrapper);
                return moveControlWrapper;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                // If reflection fails, the mob keeps its original controller and the caller gets
                // an empty controller.
                return new EmptyMoveController();
            }
        }
        return new EmptyMoveController();
    }

    @Override
    public LookController wrapLookControl(org.bukkit.entity.Entity entity) {
        // Unlike wrapMoveControl, slimes are not excluded here.
        if (entity instanceof Mob) {
            EntityInsentient handle = ((CraftMob) entity).getHandle();
            try {
                // The existing look controller is passed into the wrapper before the field is
                // replaced.
                ControllerLook controllerLook = handle.A();
                ModeledEntity modeledEntity = ModelEngineAPI.getModeledEntity(entity.getUniqueId());
                LookControlWrapper lookControlWrapper = new LookControlWrapper(handle, controllerLook, modeledEntity);
                FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_lookControl).set(handle, lookControlWrapper);
                return lookControlWrapper;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return new EmptyLookController();
            }
        }
        return new EmptyLookController();
    }

    @Override
    public @Nullable BodyRotationController wrapBodyRotationControl(org.bukkit.entity.Entity entity) {
        // Returns null for non-mobs and on reflection failure, not an empty controller, so callers
        // must handle null.
        if (entity instanceof Mob) {
            EntityInsentient handle = ((CraftMob) entity).getHandle();
            try {
                // Unlike the move and look wrappers, this wrapper is built from the handle alone
                // and does not receive the controller it replaces.
                BodyRotationControlWrapper bodyRotationControlWrapper = new BodyRotationControlWrapper(handle);
                FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_bodyRotationControl)
                        .set(handle, bodyRotationControlWrapper);
                return bodyRotationControlWrapper;
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    @Override
    public void wrapNavigation(org.bukkit.entity.Entity entity) {
        if (entity instanceof Mob) {
            EntityInsentient handle = ((CraftMob) entity).getHandle();
            try {
                // The field is looked up before the current navigation is read, so both come from
                // the same handle.
                Field navField = FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_navigation);
                NavigationAbstract na = handle.E();

                NavigationAbstract wrapper;
                // Order matters: NavigationSpider is a subclass of Navigation in the server code,
                // so it must be tested first or spiders would get the ground wrapper.
                if (na instanceof NavigationSpider spider) {
                    wrapper = new WallClimberNavigationWrapper(handle, spider);
                } else if (na instanceof Navigation navigation) {
                    wrapper = new GroundNavigationWrapper(handle, navigation);
                } else if (na instanceof NavigationFlying flying) {
                    wrapper = new FlyingNavigationWrapper(handle, flying);
                } else if (na instanceof NavigationGuardian) {
                    wrapper = new WaterBoundNavigationWrapper(handle);
                } else if (na instanceof AmphibiousPathNavigation amphibiousNavigation) {
                    wrapper = new AmphibiousNavigationWrapper(handle, amphibiousNavigation);
                } else {
                    // Unknown navigation types are logged with the entity type and UUID, and the
                    // method returns without changing the mob.
                    TLogger.warn("Failed to create custom navigation for " + entity.getType() + ": "
                            + entity.getUniqueId());
                    TLogger.warn("Reason: Navigation class type is " + na.getClass().getSimpleName() + ".");
                    return;
                }

                // Replacing the field alone does not reach goals that already hold the old
                // navigation, so those goals are patched next.
                navField.set(handle, wrapper);
                PathfinderGoalSelector selector =
                        (PathfinderGoalSelector) FieldUtils.getField(EntityInsentient.class, NMSFields.MOB_goalSelector)
                                .get(handle);
                // The goal scan runs through RaceConditionUtil.wrapConmod instead of directly.
                RaceConditionUtil.wrapConmod(() -> {
                    replaceNavigation(selector, wrapper);
                });
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scans every goal in the selector and replaces any field holding a NavigationAbstract with
     * the wrapper, so goals that kept their own reference to the old navigation now use the
     * wrapper.
     */
    private void replaceNavigation(PathfinderGoalSelector selector, NavigationAbstract na) {
        try {
            for (PathfinderGoalWrapped wrapped : selector.b()) {
                PathfinderGoal goal = wrapped.k();
                // getDeclaredFields lists only the goal's own class, so navigation fields declared
                // in a goal's superclass are left unchanged.
                for (Field declared : goal.getClass().getDeclaredFields()) {
                    Field field = FieldUtils.getField(goal.getClass(), declared.getName());
                    Object value = field.get(goal);
                    // Null fields fail the instanceof test and stay null.
                    if (value instanceof NavigationAbstract) {
                        field.set(goal, na);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public RangeManager wrapRangeManager(org.bukkit.entity.Entity entity) {
        // The tracker map is keyed by entity id and read from the world's handle.
        Int2ObjectMap<PlayerChunkMap.EntityTracker> map =
                ((CraftWorld) entity.getWorld()).getHandle().k().a.L;
        if (entity instanceof Player) {
            // Players get a player-specific manager; all other entities get the general one built
            // from their handle.
            return new PlayerRangeManagerImpl((Player) entity,
                    () -> map.get(entity.getEntityId())
            );
        } else {
            return new RangeManagerImpl(((CraftEntity) entity).getHandle(),
                    () -> map.get(entity.getEntityId())
            );
        }
    }

    @Override
    public boolean hurt(org.bukkit.entity.Entity entity, IDamageSource source, float amount) {
        // The damage source must be a DamageSourceWrapper; its wrapped source and the amount go to
        // the handle, and the handle's boolean result is returned unchanged.
        return ((CraftEntity) entity).getHandle().a(((DamageSourceWrapper) source).getOriginal(), amount);
    }

    @Override
    public void interact(org.bukkit.entity.Entity target, Player player, EquipmentSlot slot) {
        ((CraftEntity) target).getHandle().a(((CraftPlayer) player).getHandle(),
                slot == EquipmentSlot.HAND ? EnumHand.a : EnumHand.b
        );
    }

    @Override
    public BoneRenderer createBoneRenderer(ModelBone bone) {
        // Modes A and C share one implementation and differ only by the boolean flag, while B has
        // its own class. With no default branch, the switch must cover every mode of the enum, so
        // a new mode will not compile until every create method handles it.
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
        // The sub-hitbox entity is created in the world of the modeled entity's base, not in the
        // bone's own world.
        WorldServer handle =
                ((CraftWorld) bone.getActiveModel().getModeledEntity().getBase().getWorld()).getHandle();
        SubHitboxEntityImpl subHitboxEntity = new SubHitboxEntityImpl(handle);
        // onLevelSync(bone) is passed to handle.n().c as a lambda rather than called here, so the
        // entity is returned before that sync runs.
        handle.n().c(() -> subHitboxEntity.onLevelSync(bone));
        return subHitboxEntity;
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
    public VFXRenderer createVFXRenderer(VFX vfxBone) {
        // VFX renderers do not depend on the animation mode, unlike the bone renderers above.
        return new VFXRendererImpl(vfxBone);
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
    public void broadcastSpawnPacket(BaseEntity<?> base, boolean ignoreViewer) {
        RangeManager rm = base.getRangeManager();
        Set<Player> viewers;
        // With ignoreViewer set, a disguise manager's full viewer set is used instead of only the
        // players in range; other managers always use players in range.
        if (ignoreViewer && rm instanceof RangeManager.Disguise) {
            viewers = ((RangeManager.Disguise) rm).getViewers();
        } else {
            viewers = rm.getPlayerInRange();
        }

        for (Player player : viewers) {
            // Spawning is left to the range manager for each viewer; no spawn packet is built in
            // this method.
            rm.forceSpawn(player);
        }
    }

    @Override
    public void broadcastDespawnPacket(BaseEntity<?> base, boolean ignoreViewer) {
        // The destroy packet needs only the entity id, so one packet is built and sent to every
        // recipient.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(base.getEntityId());
        RangeManager rm = base.getRangeManager();
        // Entities without a range manager have no viewers to tell, so nothing is sent.
        if (rm == null)
            return;

        // Recipients are chosen the same way as in broadcastSpawnPacket.
        if (ignoreViewer && rm instanceof RangeManager.Disguise) {
            NetworkUtils.send(((RangeManager.Disguise) rm).getViewers(), destroy);
        } else {

            NetworkUtils.send(rm.getPlayerInRange(), destroy);
        }
    }

    @Override
    public void hideBoundSubHitboxEntity(ModeledEntity modeledEntity, org.bukkit.entity.Entity subEntity) {
        // A fresh range manager is wrapped around the sub-entity and its render distance set to
        // zero, so the sub-entity is not shown again.
        wrapRangeManager(subEntity).setRenderDistance(0);
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(subEntity.getEntityId());
        // The destroy packet goes to players in range of the modeled entity, not of the
        // sub-entity, so everyone who sees the model also stops seeing the sub-entity.
        NetworkUtils.send(modeledEntity.getRangeManager().getPlayerInRange(), destroy);
    }

    @Override
    public void setSelfFakeInvisible(Player player, boolean fakeInvisible) {
        // Starts from the player's real metadata byte, so other bits keep their server values.
        byte b = ((CraftPlayer) player).getHandle().al().a(DataAccessors.COMMON_DATA);
        // Bit 5 is only ever set here. When fakeInvisible is false the real byte is sent
        // unchanged, which overwrites a fake bit sent earlier.
        if (fakeInvisible) b = NMSUtils.setBit(b, 5, true);

        commonDataItem.a(b);

        // Writes the entity id, then the packed metadata list, and builds the packet from that
        // buffer.
        PacketDataSerializer packetDataSerializer = NetworkUtils.createByteBuf();
        packetDataSerializer.d(player.getEntityId());
        NetworkUtils.pack(commonDataList, packetDataSerializer);
        PacketPlayOutEntityMetadata packetPlayOutEntityMetadata =
                new PacketPlayOutEntityMetadata(packetDataSerializer);
        // Sent only to the player in question, so others see no change.
        NetworkUtils.send(player, packetPlayOutEntityMetadata);
    }

    @Override
    public void setYHeadRot(org.bukkit.entity.Entity entity, float yHeadRot) {
        if (entity instanceof LivingEntity) {
            EntityLiving handle = ((CraftLivingEntity) entity).getHandle();
            // Armor stands take the value through the method p; other living entities have the
            // field aZ written directly.
            if (handle instanceof EntityArmorStand) {
                handle.p(yHeadRot);
            } else {
                handle.aZ = yHeadRot;
            }
        }
    }

    @Override
    public void setYBodyRot(org.bukkit.entity.Entity entity, float yBodyRot) {
        // Non-living entities are ignored.
        if (entity instanceof LivingEntity) {
            ((CraftLivingEntity) entity).getHandle().aX = yBodyRot;
        }
    }

    @Override
    public float getYHeadRot(org.bukkit.entity.Entity entity) {
        if (entity instanceof LivingEntity) {
            // Uses the handle's Bukkit yaw rather than the field that setYHeadRot writes.
            return ((CraftLivingEntity) entity).getHandle().getBukkitYaw();
        }
        // Non-living entities report 0 for rotation reads.
        return 0;
    }

    @Override
    public float getXHeadRot(org.bukkit.entity.Entity entity) {
        if (entity instanceof LivingEntity) {
            return ((CraftLivingEntity) entity).getHandle().dx();
        }
        return 0;
    }

    @Override
    public float getYBodyRot(org.bukkit.entity.Entity entity) {
        if (entity instanceof LivingEntity) {
            return ((CraftLivingEntity) entity).getHandle().aX;
        }
        return 0;
    }

    /**
     * Compares squared horizontal displacement with a fixed threshold, so no square root is
     * needed. For example, dx = 0.001 and dz = 0 give 1.0E-6, which is above 2.5000003E-7, so the
     * entity counts as moving.
     */
    @Override
    public boolean isMoving(org.bukkit.entity.Entity entity) {
        Entity handle = ((CraftEntity) entity).getHandle();
        // Each difference is taken between one of the handle's accessors and a field; any vertical
        // change plays no part in the test.
        double dx = handle.dk() - handle.M;
        double dz = handle.dq() - handle.O;

        return dx * dx + dz * dz > 2.500000277905201E-7D;
    }
}
