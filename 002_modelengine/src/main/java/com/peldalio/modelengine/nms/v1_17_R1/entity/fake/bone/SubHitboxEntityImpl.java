/*
 * Uses a real server-side mob entity as the hitbox of one model bone. It follows the bone each
 * tick and passes damage and interactions on to the bone and to the modeled entity's base. setBone
 * wires the bone, its SubHitbox view and the relayed base, and registers with the model ticker.
 * initialize then sizes the box either as an oriented box or as plain entity dimensions, and
 * onLevelSync places the entity in the world and sets its tracker's render distance to 0. tick
 * does nothing until the bone and base are set and initialize has completed; it removes the entity
 * when removeSelf was requested, when dV() returns true or when the base is dead.
 */
package com.peldalio.modelengine.nms.v1_17_R1.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.generator.Hitbox;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.model.bone.SubHitbox;
import com.peldalio.modelengine.api.nms.entity.fake.SubHitboxEntity;
import com.peldalio.modelengine.api.utils.FieldUtils;
import com.peldalio.modelengine.api.utils.math.OrientedBoundingBox;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_17_R1.NMSFields;
import com.peldalio.modelengine.nms.v1_17_R1.entity.range.RangeManagerImpl;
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
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;

public class SubHitboxEntityImpl extends EntityInsentient implements SubHitboxEntity {

    private ModelBone bone;
    private SubHitbox hitboxBone;
    private BaseEntity<?> relayed;

    /**
     * Set in initialize from the bone; it selects which branch of setPosition runs.
     */
    private boolean isUsingOBB;
    /**
     * Template box built once in initialize; each real move produces a placed copy from it.
     */
    private OBB obb;
    private OrientedBoundingBox obbInstance;

    /**
     * Last applied position, rotation and byte yaw; setPosition compares against them to skip
     * rebuilding the oriented box when nothing changed.
     */
    private final Vector location = new Vector();
    private EulerAngle rotation;
    private byte lastYaw;

    /**
     * Half the hitbox height in axis-aligned mode, subtracted from the bone's y so the box is
     * centred on the bone: height 2 and bone y 10 put the entity at y 9, spanning 9 to 11. It
     * stays 0 in oriented-box mode.
     */
    private double yOffset = 0;

    private boolean initialized;
    private boolean removeSelf;

    public SubHitboxEntityImpl(World level) {
        super(EntityTypes.an, level);
        setSilent(true);
        setNoGravity(true);
    }

    @Override
    public void setPosition(double x, double y, double z) {
        if (!isUsingOBB) {
            super.setPosition(x, y, z);
            return;
        }

        // Before initialize builds the template, oriented-box moves are ignored entirely.
        if (this.obb == null)
            return;

        Vector newLoc = new Vector(x, y, z);
        EulerAngle newRot = bone.getRotation();
        // Yaw is compared after TMath.rotToByte, so yaw changes that give the same byte do not
        // trigger a rebuild.
        byte newYaw = TMath.rotToByte(bone.getYaw());
        if (TMath.isSimilar(location, newLoc) && rotation.equals(newRot) && lastYaw == newYaw)
            return;

        location.zero().add(newLoc);
        this.rotation = newRot;
        this.lastYaw = newYaw;
        // Only the raw position is set here; the bounding box is written next from the oriented
        // box.
        super.setPositionRaw(x, y, z);

        OBB updatedOBB = obb.makeOBBInstance(getPositionVector(), rotation, bone.getYaw());
        this.setOrientedBoundingBox(updatedOBB);

        // The Bukkit form is kept for getObbInstance so callers need no NMS types.
        this.obbInstance = updatedOBB.getBukkitOBB();
    }

    protected boolean dD() {
        return false;
    }

    public void tick() {
        if (bone == null || relayed == null)
            return;

        // initialized stays false when the bone is not a SubHitbox, so such an entity never ticks.
        if (!initialized)
            return;

        // Checked before moving, so removal happens on the first tick after removeSelf(), and the
        // bone's onRemove runs first.
        if (removeSelf) {
            hitboxBone.onRemove();

            a(RemovalReason.b);
            return;
        }

        Vector position = bone.getPosition();
        setPosition(position.getX(), position.getY() - yOffset, position.getZ());

        // Each bound entity is moved to the same lowered point as this hitbox every tick; the cast
        // assumes these Bukkit entities are CraftBukkit entities.
        for (org.bukkit.entity.Entity boundEntity : hitboxBone.getBoundEntities().values()) {
            Entity nmsBound = ((CraftEntity) boundEntity).getHandle();
            nmsBound.setPosition(position.getX(), position.getY() - yOffset, position.getZ());
            nmsBound.K = 0f;
        }

        // Both counters only count down and stop at zero.
        if (this.aK > 0) {
            --this.aK;
        }

        if (this.W > 0) {
            --this.W;
        }

        // The bone is notified before the entity is removed, and the tick ends there.
        if (dV() || relayed.isDead()) {
            hitboxBone.onRemove();

            a(RemovalReason.a);
            return;
        }

        // bc is cleared only once bd has counted down to zero.
        if (bd > 0) {
            --bd;
        } else {
            bc = null;
        }

        // The last damager is dropped when it is no longer alive or when R - bX exceeds 100.
        if (getLastDamager() != null) {
            if (!getLastDamager().isAlive()) {
                setLastDamager(null);
            } else if (R - bX > 100) {
                setLastDamager(null);
            }
        }
    }

    public boolean isCollidable() {
        return false;
    }

    public Packet<?> getPacket() {
        return null;
    }

    public boolean dm_2() {
        return false;
    }

    protected boolean addPassenger(Entity entity) {
        // Any entity trying to ride this hitbox is dismounted and refused.
        entity.stopRiding();
        return false;
    }

    public EnumPistonReaction getPushReaction() {
        return EnumPistonReaction.d;
    }

    // Writes the entity's bounding box field directly through reflection
    protected void setOrientedBoundingBox(OBB boundingBox) {
        try {
            FieldUtils.getField(Entity.class, NMSFields.ENTITY_bb).set(this, boundingBox);
        } catch (IllegalAccessException e) {
            // On failure the old box stays in place and the error is only printed.
            e.printStackTrace();
        }
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        // Any other bone leaves hitboxBone null, so initialize returns early and the entity never
        // ticks.
        this.hitboxBone = bone instanceof SubHitbox ? ((SubHitbox) bone) : null;
        this.relayed = bone.getActiveModel().getModeledEntity().getBase();

        // Removal by this entity's UUID runs before registration, so the new registration is not
        // the one removed.
        ModelEngineAPI.getModelTicker().removeSubHitbox(this.getUniqueID());
        ModelEngineAPI.getModelTicker().registerSubHitbox(hitboxBone);
    }

    @Override
    public void initialize() {
        if (hitboxBone == null)
            return;

        Hitbox hitbox = hitboxBone.getHitbox();
        this.isUsingOBB = hitboxBone.isOBB();

        if (isUsingOBB) {
            // Seeding rotation and lastYaw here means the first oriented-box setPosition has a
            // non-null rotation to compare against.
            rotation = hitboxBone.getRotation();
            lastYaw = TMath.rotToByte(hitboxBone.getYaw());
            obb = new OBB(hitbox.getWidth(), hitbox.getHeight(), hitbox.getDepth(), hitboxBone.getRotation(), hitboxBone.getYaw());
        } else {
            try {
                this.yOffset = hitbox.getHeight() / 2;

                EntitySize box = new EntitySize((float) hitbox.getWidth(), (float) hitbox.getHeight(), true);
                // If reflection fails the old size stays, yet initialized is still set below.
                FieldUtils.getField(Entity.class, NMSFields.ENTITY_dimensions).set(this, box);
                this.a(box.a(getPositionVector()));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        this.initialized = true;
    }

    @Override
    public int getEntityId() {
        return this.getId();
    }

    @Override
    public UUID getUniqueId() {
        return this.getUniqueID();
    }

    @Override
    public void onLevelSync(@NotNull ModelBone bone) {
        // Only a server world can hold and track the entity; in any other world the call does
        // nothing.
        if (!(t_2 instanceof WorldServer level))
            return;

        Location pos = bone.getActiveModel().getModeledEntity().getBase().getLocation();
        // Placed at the base entity's location before being added to the world.
        this.setPosition(pos.getX(), pos.getY(), pos.getZ());
        level.G.a(this);

        PlayerChunkMap.EntityTracker trackedEntity = ((ChunkProviderServer) level.getChunkProvider()).a.G.get(this.getEntityId());
        // The tracker for this entity is wrapped only to set its render distance to 0.
        new RangeManagerImpl(trackedEntity).setRenderDistance(0);
    }

    @Override
    public boolean damageEntity(DamageSource damagesource, float damage) {
        // The bone is always told the full damage, even when the multiplier then stops the hit
        // from reaching the base.
        hitboxBone.onHurt(new DamageSourceWrapper(damagesource), damage);

        float mod = (float) hitboxBone.getDamageMultiplier();
        // Multipliers at or below 0.00001, including negatives, cancel the hit: damage 6 with
        // multiplier 0.5 passes 3 to the base, while multiplier 0 returns false.
        if (mod <= 0.00001)
            return false;

        return relayed.onHurt(new DamageSourceWrapper(damagesource), damage * mod);
    }

    @Override
    public void onFakeInteract(Player player, EquipmentSlot hand) {
        // Fake interactions go to the base entity, while real ones go to the bone.
        relayed.onInteract(player, hand);
    }

    @Override
    public void onRealInteract(Player player, EquipmentSlot hand) {
        hitboxBone.onInteract(player, hand);
    }

    @Override
    public void removeSelf() {
        // Removal is deferred to the next tick, which performs it.
        this.removeSelf = true;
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
}
