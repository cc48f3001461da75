/*
 * Provides a server-side mob entity that acts as the hit area of one sub-hitbox bone and relays
 * hits and interactions to the modeled entity's base. setBone() binds it and registers it with the
 * model ticker. initialize() chooses between an oriented box and a plain entity size, and
 * onLevelSync() puts it into the level at the base's location. Each tick, k() moves the entity and
 * any bound entities to the bone, and removes it once removeSelf() was called or the base is dead.
 * The hitbox bone receives damage in full; the base receives it scaled by the bone's multiplier.
 */
package com.peldalio.modelengine.nms.v1_18_R2.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.generator.Hitbox;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.model.bone.SubHitbox;
import com.peldalio.modelengine.api.nms.entity.fake.SubHitboxEntity;
import com.peldalio.modelengine.api.utils.FieldUtils;
import com.peldalio.modelengine.api.utils.math.OrientedBoundingBox;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_18_R2.NMSFields;
import com.peldalio.modelengine.nms.v1_18_R2.entity.range.RangeManagerImpl;
import com.peldalio.modelengine.nms.v1_18_R2.world.DamageSourceWrapper;
import com.peldalio.modelengine.nms.v1_18_R2.world.phys.OBB;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.PlayerChunkMap;
import net.minecraft.server.level.WorldServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EntitySize;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.World;
import net.minecraft.world.level.material.EnumPistonReaction;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;

public class SubHitboxEntityImpl extends EntityInsentient implements SubHitboxEntity {

    private ModelBone bone;
    private SubHitbox hitboxBone;
    /**
     * The modeled entity's base; it receives scaled damage and fake interactions.
     */
    private BaseEntity<?> relayed;

    /**
     * Set by initialize() from hitboxBone.isOBB(); it picks the positioning path in e().
     */
    private boolean isUsingOBB;

    /**
     * Null in plain mode; when it is set, rotation and lastYaw are set too.
     */
    private OBB obb;
    private OrientedBoundingBox obbInstance;

    /**
     * Last applied position; together with rotation and lastYaw it lets e() skip rebuilding an
     * unchanged box.
     */
    private final Vector location = new Vector();
    private EulerAngle rotation;
    private byte lastYaw;

    /**
     * Half the hitbox height in plain mode, and 0 in OBB mode. It is subtracted so the box, which
     * grows upward from the entity's position, is centred on the bone: height 2 with the bone at y
     * 10 puts the entity at 9 and the box from 9 to 11.
     */
    private double yOffset = 0;

    private boolean initialized;

    /**
     * Set by removeSelf(); removal waits for the next k() call.
     */
    private boolean removeSelf;

    public SubHitboxEntityImpl(World level) {
        super(EntityTypes.an, level);
        d(true);
        e(true);
    }

    /**
     * In plain mode this defers to the superclass. In OBB mode it ignores calls until initialize()
     * has built obb, skips unchanged states, and otherwise moves via super.o and rebuilds the box.
     */
    @Override
    public void e(double x, double y, double z) {
        if (!isUsingOBB) {
            super.e(x, y, z);
            return;
        }
        if (obb == null)
            return;

        Vector newLoc = new Vector(x, y, z);
        EulerAngle newRot = bone.getRotation();
        byte newYaw = TMath.rotToByte(bone.getYaw());

        // Rebuilds only if TMath.isSimilar reports a moved position, or if the rotation or the
        // byte-rounded yaw differs; a yaw change too small to change the byte does not count.
        if (TMath.isSimilar(location, newLoc) && rotation.equals(newRot) && lastYaw == newYaw) {
            return;
        }
        location.zero().add(newLoc);
        rotation = newRot;
        lastYaw = newYaw;

        super.o(x, y, z);
        // Combines obb's shape with the stored rotation and the bone's yaw. The result is written
        // into the entity, and its Bukkit form is cached for getObbInstance().
        OBB updatedOBB = obb.makeOBBInstance(cV(), rotation, bone.getYaw());
        setOrientedBoundingBox(updatedOBB);
        obbInstance = updatedOBB.getBukkitOBB();
    }

    protected boolean dJ() {
        return false;
    }

    /**
     * Per-tick step. It does nothing until a bone and base are bound and initialize() has
     * completed, which also guarantees hitboxBone is non-null.
     */
    public void k() {
        if (bone == null || relayed == null || !initialized)
            return;

        // A pending removeSelf() is handled before any movement, with a different removal reason
        // from the dead-base branch below.
        if (removeSelf) {
            hitboxBone.onRemove();
            a(Entity.RemovalReason.b);
            return;
        }

        Vector position = bone.getPosition();
        // Goes through the e() override, so in OBB mode the change check runs every tick.
        e(position.getX(), position.getY() - yOffset, position.getZ());
        // Each bound entity is placed at the same offset point, and m() is then called on it.
        for (org.bukkit.entity.Entity boundEntity : hitboxBone.getBoundEntities().values()) {
            Entity nmsBound = ((CraftEntity) boundEntity).getHandle();
            nmsBound.e(position.getX(), position.getY() - yOffset, position.getZ());
            nmsBound.m();
        }


        // These counters only count down while positive and never go below zero.
        if (aK > 0)
            --aK;

        if (W > 0)
            --W;

        // If eb() is true or the base is dead, the hitbox bone is told and this entity removes
        // itself.
        if (!eb() && !relayed.isDead()) {
            if (bd > 0)
                --bd;
            else
                bc = null;

            if (dM() != null) {
                if (!dM().bl()) {
                    a((EntityLiving) null);
                } else if (S - bY > 100) {
                    a((EntityLiving) null);
                }
            }
        } else {
            hitboxBone.onRemove();
            a(Entity.RemovalReason.a);
        }
    }

    public boolean bi() {
        return false;
    }

    public Packet<?> S() {
        return null;
    }

    public boolean ds_2() {
        return false;
    }

    /**
     * Never accepts a passenger: p() is called on the entity and false is returned.
     */
    protected boolean addPassenger(Entity entity) {
        entity.p();
        return false;
    }

    public EnumPistonReaction c_() {
        return EnumPistonReaction.d;
    }

    /**
     * Writes the box by reflection into the Entity field named by NMSFields.ENTITY_bb; if access
     * fails, the stack trace is printed and the previous box stays.
     */
    protected void setOrientedBoundingBox(OBB boundingBox) {
        try {
            FieldUtils.getField(Entity.class, NMSFields.ENTITY_bb).set(this, boundingBox);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    // API //

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        this.hitboxBone = bone instanceof SubHitbox ? (SubHitbox) bone : null;
        // The modeled entity's base becomes the target of relayed damage and interactions.
        this.relayed = bone.getActiveModel().getModeledEntity().getBase();

        // Any ticker registration under this entity's UUID is removed first. Then the hitbox bone
        // is registered, which is null if the bone is not a SubHitbox.
        ModelEngineAPI.getModelTicker().removeSubHitbox(cm());
        ModelEngineAPI.getModelTicker().registerSubHitbox(hitboxBone);

    }

    @Override
    public void initialize() {
        // A bone that is not a SubHitbox leaves the entity uninitialized, so k() never acts on it.
        if (hitboxBone == null)
            return;

        Hitbox hitbox = hitboxBone.getHitbox();
        isUsingOBB = hitboxBone.isOBB();
        // The OBB path keeps the bone's current rotation and byte yaw as the baseline that e()
        // compares against.
        if (isUsingOBB) {
            rotation = hitboxBone.getRotation();
            lastYaw = TMath.rotToByte(hitboxBone.getYaw());
            obb = new OBB(hitbox.getWidth(), hitbox.getHeight(), hitbox.getDepth(), hitboxBone.getRotation(), hitboxBone.getYaw());
        } else {
            try {
                // Width and height go into a new EntitySize, which is written by reflection into
                // the field named by NMSFields.ENTITY_dimensions; initialized is set even if that
                // write fails.
                yOffset = hitbox.getHeight() / 2;
                EntitySize box = new EntitySize((float) hitbox.getWidth(), (float) hitbox.getHeight(), true);
                FieldUtils.getField(Entity.class, NMSFields.ENTITY_dimensions).set(this, box);
                a(box.a(cV()));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        initialized = true;
    }

    @Override
    public int getEntityId() {
        return ae();
    }

    @Override
    public UUID getUniqueId() {
        return cm();
    }

    @Override
    public void onLevelSync(@NotNull ModelBone bone) {
        // Acts only when the entity's level s is a WorldServer.
        if (!(s instanceof WorldServer level))
            return;

        // Positioned at the base's location, not at the bone's, before being added to the level.
        Location pos = bone.getActiveModel().getModeledEntity().getBase().getLocation();
        e(pos.getX(), pos.getY(), pos.getZ());

        level.O.a(this);
        // After the entity is added, its tracker is looked up by entity id, and its render
        // distance is set to 0 through a RangeManagerImpl wrapper.
        PlayerChunkMap.EntityTracker trackedEntity = (PlayerChunkMap.EntityTracker) level.k().a.J.get(getEntityId());
        new RangeManagerImpl(trackedEntity).setRenderDistance(0);
    }

    @Override
    public boolean a(DamageSource damagesource, float damage) {
        // The hitbox bone always sees the raw damage. A multiplier at or below 0.00001 stops
        // relaying and returns false; otherwise 6 damage with multiplier 0.5 reaches the base as
        // 3.
        hitboxBone.onHurt(new DamageSourceWrapper(damagesource), damage);
        final float mod = (float) hitboxBone.getDamageMultiplier();
        if (mod <= 0.00001) {
            return false;
        } else {
            return relayed.onHurt(new DamageSourceWrapper(damagesource), damage * mod);
        }
    }

    @Override
    public void onFakeInteract(Player player, EquipmentSlot hand) {
        // Fake interactions go to the base; real ones (onRealInteract) go to the hitbox bone.
        relayed.onInteract(player, hand);
    }

    @Override
    public void onRealInteract(Player player, EquipmentSlot hand) {
        hitboxBone.onInteract(player, hand);
    }

    @Override
    public void removeSelf() {
        // Removal is deferred to the next k() call.
        removeSelf = true;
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
        // Null in plain mode.
        return obb;
    }

    @Override
    public OrientedBoundingBox getObbInstance() {
        // Null until e() first rebuilds the oriented box.
        return obbInstance;
    }



}
