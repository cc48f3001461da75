/*
 * Keeps a real server entity in step with one model bone, passes hits and clicks on it to the bone
 * or to the model's base entity, and, through k(), follows the bone and carries the sub-hitbox's
 * bound entities along. setBone must run before initialize. initialize reads the bone and picks
 * one of two modes: an oriented box that is rebuilt whenever the bone moves or turns, or real
 * entity dimensions plus a ModelHitboxImpl slime stack shown to clients. k() does nothing until
 * initialize has finished, and removeSelf only sets a flag that the next k() call acts on.
 */
package com.peldalio.modelengine.nms.v1_18_R2.entity.fake.bone;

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
import com.peldalio.modelengine.nms.v1_18_R2.NMSFields;
import com.peldalio.modelengine.nms.v1_18_R2.entity.fake.hitbox.ModelHitboxImpl;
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
import org.bukkit.util.Consumer;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;

public class SubHitboxEntityImpl extends EntityInsentient implements SubHitboxEntity {
    private ModelBone bone;
    private SubHitbox hitboxBone;
    private ModelHitbox modelHitbox;
    private BaseEntity<?> relayed;
    /**
     * Set once by initialize. It decides whether e() builds oriented boxes or hands off to the
     * superclass, and whether a ModelHitboxImpl is created.
     */
    private boolean isUsingOBB;
    /**
     * Template built from the hitbox width, height and depth. It is null until initialize runs in
     * oriented mode.
     */
    private OBB obb;
    /**
     * Bukkit form of the most recently built box, returned by getObbInstance. It stays null until
     * e() first rebuilds.
     */
    private OrientedBoundingBox obbInstance;
    /**
     * Position, rotation and yaw byte from the last rebuild. e() skips the rebuild while all three
     * still match. The vector is final and is overwritten in place.
     */
    private final Vector location = new Vector();
    private EulerAngle rotation;
    private byte lastYaw;
    /**
     * Half the hitbox height in dimension mode, so a height of 1.8 gives 0.9. It stays 0 in
     * oriented mode.
     */
    private double yOffset = 0;
    /**
     * Set at the end of initialize. Until then k() returns at once, even if removeSelf was called.
     */
    private boolean initialized;
    private boolean removeSelf;

    public SubHitboxEntityImpl(World world) {
        super(EntityTypes.an, world);
        this.d(true);
        this.e(true);
        this.fh();
    }

    /**
     * In oriented mode this compares the requested position, the bone rotation and the bone yaw
     * after TMath.rotToByte with the last applied values, and returns when none changed. A yaw
     * that maps to the same byte therefore causes no rebuild. Otherwise it stores the new values,
     * calls super.o with the position, and writes a fresh box built from the template into the
     * entity's bounding box field.
     */
    @Override
    public void e(double d0, double d1, double d2) {
        if (!isUsingOBB) {
            super.e(d0, d1, d2);
            return;
        }

        if (obb == null) { return; }

        Vector vector = new Vector(d0, d1, d2);
        EulerAngle bRotation = bone.getRotation();
        byte bYaw = TMath.rotToByte(bone.getYaw());
        if (TMath.isSimilar(location, vector) && rotation.equals(bRotation) && lastYaw == bYaw) {
            return;
        }
        location.zero().add(vector);
        rotation = bRotation;
        lastYaw = bYaw;

        super.o(d0, d1, d2);

        OBB instance = obb.makeOBBInstance(cV(), rotation, bone.getYaw());
        this.setOrientedBoundingBox(instance);
        this.obbInstance = instance.getBukkitOBB();
    }

    protected boolean dJ() {
        return false;
    }

    /**
     * A pending removeSelf is handled before any movement. Otherwise the entity moves to the bone
     * position, and each bound entity is moved to the same point and has m() called. The aK and W
     * counters then count down toward zero. If eb() is true or the relayed entity is dead, the
     * bone is notified and the entity is removed with RemovalReason.a, not the RemovalReason.b
     * used for removeSelf.
     */
    public void k() {
        if (bone == null || relayed == null || !initialized) { return; }
        if (removeSelf) {
            hitboxBone.onRemove();
            a(RemovalReason.b);
            despawn();
            return;
        }

        Vector pos = getBonePosition();
        e(pos.getX(), pos.getY(), pos.getZ());
        for (org.bukkit.entity.Entity entity : hitboxBone.getBoundEntities().values()) {
            Entity nms = ((CraftEntity) entity).getHandle();
            nms.e(pos.getX(), pos.getY(), pos.getZ());
            nms.m();
        }

        if (this.aK > 0) {
            this.aK--;
        }
        if (this.W > 0) {
            this.W--;
        }
        if (this.eb() || relayed.isDead()) {
            hitboxBone.onRemove();
            a(RemovalReason.a);
            despawn();
            return;
        }
        if (this.bd > 0) {
            --this.bd;
        } else {
            this.bc = null;
        }
        if (this.dM() != null) {
            if (!this.dM().bl()) {
                this.a((EntityLiving) null);
            } else if (this.S - this.bY > 100) {
                this.a((EntityLiving) null);
            }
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
     * This does not call the superclass, so nothing is attached here. p() is still called on the
     * offered entity, and false is returned.
     */
    protected boolean addPassenger(Entity entity) {
        entity.p();
        return false;
    }

    public EnumPistonReaction c_() {
        return EnumPistonReaction.d;
    }

    // Sets the entity's bounding box field via reflection
    protected void setOrientedBoundingBox(OBB obb) {
        try {
            FieldUtils.getField(Entity.class, NMSFields.ENTITY_bb).set(this, obb);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * hitboxBone becomes null when the bone is not a SubHitbox. In that case initialize returns
     * early and initialized stays false, so k() never acts. Any ticker entry under cm(), the same
     * UUID getUniqueId returns, is removed before hitboxBone is registered.
     */
    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        this.hitboxBone = bone instanceof SubHitbox ? (SubHitbox) bone : null;
        this.relayed = bone.getActiveModel().getModeledEntity().getBase();

        ModelEngineAPI.getModelTicker().removeSubHitbox(this.cm());
        ModelEngineAPI.getModelTicker().registerSubHitbox(hitboxBone);
    }

    /**
     * Oriented mode seeds rotation and lastYaw from the bone but leaves location at zero. The
     * first e() call at any other position then builds the first box.
     */
    @Override
    public void initialize() {
        if (hitboxBone == null) { return; }

        final Hitbox hitbox = hitboxBone.getHitbox();
        isUsingOBB = hitboxBone.isOBB();

        if (isUsingOBB) { // Use oriented bounding boxes
            rotation = hitboxBone.getRotation();
            lastYaw = TMath.rotToByte(hitboxBone.getYaw());
            obb = new OBB(hitbox.getWidth(), hitbox.getHeight(), hitbox.getDepth(), hitboxBone.getRotation(), hitboxBone.getYaw());
        } else { // Use real hitbox instead
            try {
                // If reflection fails, the error is printed and the ModelHitboxImpl setup below is
                // skipped, but initialized is still set afterwards.
                yOffset = ((double) hitbox.getHeight()) / 2;
                EntitySize dim = new EntitySize(
                        (float) hitbox.getMaxWidth(),
                        (float) hitbox.getHeight(),
                        true);
                FieldUtils.getField(Entity.class, NMSFields.ENTITY_dimensions).set(this, dim);
                a(dim.a(cV()));

                // Created once and reused by later initialize calls, while refresh rebuilds the
                // slimes from the current hitbox each time. aj fills its uuid parameter, under
                // which every slime is registered with the interaction ticker.
                if (modelHitbox == null) {
                    modelHitbox = new ModelHitboxImpl(relayed, aj, hitboxBone::getHitbox, this::getBonePosition);
                }
                modelHitbox.refresh();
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
        if (!(s instanceof WorldServer level)) { return; }

        Location bLoc = bone.getActiveModel().getModeledEntity().getBase().getLocation();
        e(bLoc.getX(), bLoc.getY(), bLoc.getZ());
        level.O.a(this);
        RaceConditionUtil.wrapAll(() -> {
            PlayerChunkMap.EntityTracker entityTracker = level.k().a.J.get(getEntityId());
            try {
                FieldUtils.getField(PlayerChunkMap.EntityTracker.class, NMSFields.TRACKEDENTITY_range).setInt(entityTracker, 0);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }, 1L, 10);
    }

    /**
     * The bone always receives the unscaled damage first. The relayed entity then gets damage
     * times the multiplier, so 8 with a multiplier of 0.5 becomes 4. A multiplier at or below
     * 1e-05, including any negative value, returns false.
     */
    @Override
    public boolean a(DamageSource damageSource, float damage) {
        // The relayed entity takes no damage if the multiplier is effectively zero
        hitboxBone.onHurt(new DamageSourceWrapper(damageSource), damage);
        float multiplier = (float) hitboxBone.getDamageMultiplier();
        if (multiplier <= 1e-05) {
            return false;
        }
        return relayed.onHurt(new DamageSourceWrapper(damageSource), damage * multiplier);

    }

    @Override
    public void onFakeInteract(Player p, EquipmentSlot hand) {
        relayed.onInteract(p, hand);
    }

    @Override
    public void onRealInteract(Player p, EquipmentSlot hand) {
        hitboxBone.onInteract(p, hand);
    }

    /**
     * Only sets the flag. The next k() call performs the removal, provided initialize has run and
     * both bone and relayed are set.
     */
    @Override
    public void removeSelf() {
        removeSelf = true;
    }

    @Override
    public void spawn() {
        updateModelHitbox(ModelHitbox::spawn);
    }

    @Override
    public void spawn(Player p) {
        updateModelHitbox(hitbox -> hitbox.spawn(p));
    }

    @Override
    public void despawn() {
        updateModelHitbox(ModelHitbox::despawn);
    }

    @Override
    public void despawn(Player p) {
        updateModelHitbox(hitbox -> hitbox.despawn(p));
    }

    @Override
    public void update() {
        updateModelHitbox(ModelHitbox::update);
    }

    /**
     * modelHitbox exists only after a dimension-mode initialize, so spawn, despawn and update do
     * nothing in oriented mode or before initialize.
     */
    private void updateModelHitbox(Consumer<ModelHitbox> consumer) {
        if (modelHitbox != null) {
            consumer.accept(modelHitbox);
        }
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
