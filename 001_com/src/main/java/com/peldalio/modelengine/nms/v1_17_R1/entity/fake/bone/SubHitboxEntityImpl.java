/*
 * Keeps a server-side entity on a model bone and sends the damage and interaction it receives on
 * to that bone and to the model's base entity. `setBone` must run before `initialize`, and `tick`
 * does nothing until both have run. `initialize` picks one of two shapes for the rest of the
 * entity's life. In the OBB mode, `setPosition` rebuilds an oriented box whenever the bone's pose
 * changes. In the other mode, the entity takes an axis-aligned size and owns a `ModelHitboxImpl`
 * that shows clients a stack of fake slimes. `removeSelf` only sets a flag, and the teardown
 * happens on the next tick.
 */
package com.peldalio.modelengine.nms.v1_17_R1.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.generator.Hitbox;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.model.bone.SubHitbox;
import com.peldalio.modelengine.api.nms.entity.fake.SubHitboxEntity;
import com.peldalio.modelengine.api.nms.entity.hitbox.ModelHitbox;
import com.peldalio.modelengine.api.utils.FieldUtils;
import com.peldalio.modelengine.api.utils.RaceConditionUtil;
import com.peldalio.modelengine.api.utils.math.OrientedBoundingBox;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_17_R1.NMSFields;
import com.peldalio.modelengine.nms.v1_17_R1.entity.fake.hitbox.ModelHitboxImpl;
import com.peldalio.modelengine.nms.v1_17_R1.world.DamageSourceWrapper;
import com.peldalio.modelengine.nms.v1_17_R1.world.phys.OBB;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ChunkProviderServer;
import net.minecraft.server.level.PlayerChunkMap;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EntitySize;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.World;
import net.minecraft.world.level.material.EnumPistonReaction;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.Consumer;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;

public class SubHitboxEntityImpl extends EntityInsentient implements SubHitboxEntity {

    private ModelBone bone;
    /**
     * This is the bone cast to `SubHitbox`, or null when the bone is of another kind. In that case
     * `initialize` returns early, so the entity never becomes initialized.
     */
    private SubHitbox hitboxBone;
    private ModelHitbox modelHitbox;
    /**
     * This is the base entity of the bone's modeled entity. It receives scaled damage and fake
     * interactions, and its death ends this entity in `tick`.
     */
    private BaseEntity<?> relayed;

    /**
     * This is fixed by `initialize`. It decides whether `setPosition` maintains an oriented box or
     * behaves as a plain entity move.
     */
    private boolean isUsingOBB;
    private OBB obb;
    /**
     * This is the Bukkit form of the last oriented box built by `setPosition`. It stays null until
     * the first pose change after `initialize`.
     */
    private OrientedBoundingBox obbInstance;

    /**
     * These hold the last pose the box was built for. A `setPosition` call that matches all three
     * is skipped, which avoids rebuilding the box every tick.
     */
    private final Vector location = new Vector();
    private EulerAngle rotation;
    private byte lastYaw;

    /**
     * This is half the hitbox height in axis-aligned mode (a height of 2.0 gives 1.0). It stays 0
     * in OBB mode.
     */
    private double yOffset = 0;
    private boolean initialized;
    /**
     * This is set by `removeSelf` and acted on only inside `tick`, after the initialized checks
     * pass.
     */
    private boolean removeSelf;

    /**
     * The entity makes no sound, has no gravity and is persistent, because its position comes only
     * from the bone.
     */
    public SubHitboxEntityImpl(World world) {
        super(EntityTypes.an, world);
        setSilent(true);
        setNoGravity(true);
        setPersistent();
    }

    @Override
    public void setPosition(double x, double y, double z) {
        // In axis-aligned mode, this is an ordinary entity move.
        if (!isUsingOBB) {
            super.setPosition(x, y, z);
            return;
        }
        // Before `initialize` builds the template box, the position is left untouched. A non-null
        // `obb` also means `rotation` has been seeded, which the comparison below dereferences.
        if (obb == null)
            return;
        Vector vector = new Vector(x, y, z);
        EulerAngle rotation = bone.getRotation();
        byte rotByte = TMath.rotToByte(bone.getYaw());
        // Yaw is compared as a byte, so yaw changes that round to the same byte do not trigger a
        // rebuild.
        if(TMath.isSimilar(this.location, vector) && this.rotation.equals(rotation) && lastYaw == rotByte)
            return;

        // `location` is final, so the new position is copied into it in place.
        this.location.zero().add(vector);
        this.rotation = rotation;
        lastYaw = rotByte;
        // The raw position is set first because the new box is built around `getPositionVector()`.
        super.setPositionRaw(x, y, z);
        // The template `obb` is never replaced. Each pose change yields a fresh instance that is
        // written into the entity's bounding-box field.
        OBB obb = this.obb.makeOBBInstance(getPositionVector(), this.rotation, bone.getYaw());
        setOrientedBoundingBox(obb);
        this.obbInstance = obb.getBukkitOBB();
    }

    protected boolean dD_2() {
        return false;
    }

    @Override
    public void tick() {
        if (bone == null || relayed == null || !initialized) return;

        // This is the deferred removal requested by `removeSelf`. The bone is notified, the entity
        // is removed and the fake slimes are despawned. The method then returns before the
        // position update.
        if (removeSelf) {
            hitboxBone.onRemove();
            a(Entity.RemovalReason.b);
            despawn();
            return;
        }

        // The entity follows the bone every tick. Every entity bound to the sub hitbox is moved to
        // the same point.
        Vector vector = getBonePosition();
        setPosition(vector.getX(), vector.getY(), vector.getZ());

        for (org.bukkit.entity.Entity subEntity : hitboxBone.getBoundEntities().values()) {
            Entity nmsEntity = ((CraftEntity) subEntity).getHandle();
            nmsEntity.setPosition(vector.getX(), vector.getY(), vector.getZ());
            nmsEntity.K = 0;
        }

        if (this.aK > 0)
            this.aK--;

        if (this.W > 0)
            this.W--;

        // This is the same teardown as the `removeSelf` path, but with a different removal reason.
        // It runs when `dV()` is true or the relayed base entity is dead.
        if (this.dV() || relayed.isDead()) {
            hitboxBone.onRemove();
            a(Entity.RemovalReason.a);
            despawn();
        } else {
            if (bd > 0)
                bd--;
            else
                bc = null;

            // The stored damager is dropped once it is no longer alive, or once `R` exceeds `bX`
            // by more than 100.
            if (getLastDamager() != null) {
                if (!getLastDamager().isAlive())
                    setLastDamager(null);
                else if (R - bX > 100) // 5 seconds
                    setLastDamager(null);
            }

        }
    }

    @Override
    public boolean isCollidable() {
        return false;
    }

    @Override
    public Packet<?> getPacket() {
        return null;
    }

    public boolean dm_2() {
        return false;
    }

    /**
     * A would-be rider is dismounted and refused, so nothing can ride the hitbox.
     */
    @Override
    protected boolean addPassenger(Entity passenger) {
        passenger.stopRiding();
        return false;
    }

    @Override
    public EnumPistonReaction getPushReaction() {
        return EnumPistonReaction.d;
    }

    /**
     * This writes the box into `Entity`'s bounding-box field by reflection, using the name in
     * `NMSFields`. On `IllegalAccessException`, the trace is printed and the previous box stays in
     * place.
     */
    protected void setOrientedBoundingBox(OBB obb) {
        try {
            FieldUtils.getField(Entity.class, NMSFields.ENTITY_bb).set(this, obb);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any ticker entry under this entity's UUID is removed before the sub hitbox is registered.
     * `relayed` is resolved through the bone's active model.
     */
    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        this.hitboxBone = bone instanceof SubHitbox ? (SubHitbox) bone : null;
        relayed = bone.getActiveModel().getModeledEntity().getBase();

        ModelEngineAPI.getModelTicker().removeSubHitbox(getUniqueID());
        ModelEngineAPI.getModelTicker().registerSubHitbox(hitboxBone);
    }

    @Override
    public void initialize() {
        // Without a `SubHitbox` bone, `initialized` stays false and `tick` remains a no-op.
        if (hitboxBone == null)
            return;

        Hitbox hitbox = hitboxBone.getHitbox();
        isUsingOBB = hitboxBone.isOBB();
        // `rotation` and `lastYaw` are seeded from the bone so that the first `setPosition` call
        // compares against the starting pose.
        if (isUsingOBB) {
            rotation = hitboxBone.getRotation();
            lastYaw = TMath.rotToByte(hitboxBone.getYaw());
            obb = new OBB(
                    hitbox.getWidth(),
                    hitbox.getHeight(),
                    hitbox.getDepth(),
                    hitboxBone.getRotation(),
                    hitboxBone.getYaw()
            );
        } else {
            // The entity size uses the hitbox's max width and its height, and is written
            // reflectively into the dimensions field.
            try {
                yOffset = hitbox.getHeight() / 2.0;
                EntitySize size = new EntitySize((float) hitbox.getMaxWidth(), (float) hitbox.getHeight(), true);
                FieldUtils.getField(Entity.class, NMSFields.ENTITY_dimensions).set(this, size);
                a(size.a(getPositionVector()));

                // The model hitbox is created once and reused when `initialize` runs again.
                // `refresh` rebuilds its slime stack from the live hitbox and bone position
                // suppliers.
                if (modelHitbox == null)
                    modelHitbox = new ModelHitboxImpl(relayed, aj, hitboxBone::getHitbox, this::getBonePosition);
                modelHitbox.refresh();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        // This line is reached in both branches, including after a caught reflection failure.
        this.initialized = true;
    }

    @Override
    public int getEntityId() {
        return getId();
    }

    @Override
    public UUID getUniqueId() {
        return getUniqueID();
    }

    @Override
    public void onLevelSync(@NotNull ModelBone bone) {
        // Syncing happens only when `t_2` is a `WorldServer`.
        if (!(t_2 instanceof WorldServer server))
            return;

        // The entity is placed at the base entity's location before `server.G.a(this)`.
        Location location = bone.getActiveModel().getModeledEntity().getBase().getLocation();
        setPosition(location.getX(), location.getY(), location.getZ());
        server.G.a(this);
        // Inside `RaceConditionUtil.wrapAll` (called with 1L and 10), the tracker for this entity
        // id has its range field set to 0 by reflection.
        RaceConditionUtil.wrapAll(() -> {
            PlayerChunkMap.EntityTracker tracker = ((ChunkProviderServer) server.getChunkProvider()).a.G.get(getEntityId());
            try {
                FieldUtils.getField(PlayerChunkMap.EntityTracker.class, NMSFields.TRACKEDENTITY_range).setInt(tracker, 0);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }, 1L, 10);
    }

    @Override
    public boolean damageEntity(DamageSource damageSource, float amount) {
        // The bone is told about the raw amount first. The base entity then gets the amount times
        // the multiplier; for example, 6 with a multiplier of 0.5 relays 3. A multiplier at or
        // below 0.00001 returns false without relaying anything.
        hitboxBone.onHurt(new DamageSourceWrapper(damageSource), amount);
        float multiplier = (float) hitboxBone.getDamageMultiplier();
        if (multiplier <= 0.00001) return false;
        return relayed.onHurt(new DamageSourceWrapper(damageSource), amount * multiplier);
    }

    @Override
    public void onFakeInteract(Player player, EquipmentSlot hand) {
        relayed.onInteract(player, hand);
    }

    @Override
    public void onRealInteract(Player player, EquipmentSlot hand) {
        hitboxBone.onInteract(player, hand);
    }

    @Override
    public void removeSelf() {
        removeSelf = true;
    }

    @Override
    public void spawn() {
        updateModelHitbox(ModelHitbox::spawn);
    }

    @Override
    public void spawn(Player player) {
        updateModelHitbox(hitbox -> hitbox.spawn(player));
    }

    @Override
    public void despawn() {
        updateModelHitbox(ModelHitbox::despawn);
    }

    @Override
    public void despawn(Player player) {
        updateModelHitbox(hitbox -> hitbox.despawn(player));
    }

    @Override
    public void update() {
        updateModelHitbox(ModelHitbox::update);
    }

    /**
     * All spawn, despawn and update calls pass through here. They do nothing in OBB mode, because
     * `modelHitbox` is only created in the axis-aligned branch.
     */
    private void updateModelHitbox(Consumer<ModelHitbox> consumer) {
        if (modelHitbox != null)
            consumer.accept(modelHitbox);
    }

    @Override
    public ModelBone getBone() {
        return bone;
    }

    @Override
    public BaseEntity<?> getRelayed() {
        return relayed;
    }

    @Override
    public boolean isUsingOBB() {
        return isUsingOBB;
    }

    public OBB getObb() {
        return obb;
    }

    @Override
    public OrientedBoundingBox getObbInstance() {
        return obbInstance;
    }

    @Override
    public double getYOffset() {
        return yOffset;
    }
}
