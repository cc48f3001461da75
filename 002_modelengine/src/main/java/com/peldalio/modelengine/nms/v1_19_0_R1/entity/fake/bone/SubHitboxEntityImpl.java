/*
 * A server-side mob that acts as the hitbox for one sub-hitbox bone of a modeled entity. On each
 * tick it follows the bone and drags the bone's bound entities with it, and it passes hits and
 * interactions on to the bone and to the modeled entity's base. Calls must come in the order
 * setBone, initialize, then ticking; the tick does nothing until both have run, and a bone that is
 * not a SubHitbox leaves the entity idle. initialize chooses one of two shapes: an oriented box
 * rebuilt whenever the bone moves or turns, or a plain width-by-height size lowered by half its
 * height. Removal is requested by a flag and carried out on the next tick.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.generator.Hitbox;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.model.bone.SubHitbox;
import com.peldalio.modelengine.api.nms.entity.fake.SubHitboxEntity;
import com.peldalio.modelengine.api.utils.FieldUtils;
import com.peldalio.modelengine.api.utils.math.OrientedBoundingBox;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_19_0_R1.NMSFields;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.range.RangeManagerImpl;
import com.peldalio.modelengine.nms.v1_19_0_R1.world.DamageSourceWrapper;
import com.peldalio.modelengine.nms.v1_19_0_R1.world.phys.OBB;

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
import org.bukkit.craftbukkit.v1_19_R1.entity.CraftEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;

public class SubHitboxEntityImpl extends EntityInsentient implements SubHitboxEntity {
    private ModelBone bone;
    private SubHitbox hitboxBone;
    private BaseEntity<?> relayed;
    private boolean isUsingOBB;
    private OBB obb;
    private OrientedBoundingBox obbInstance;
    /**
     * The position the oriented box was last built for, overwritten in place. It starts at the
     * origin, so the first update anywhere else always builds a box, and obbInstance stays null
     * until then.
     */
    private final Vector location = new Vector();
    private EulerAngle rotation;
    /**
     * The yaw is held as the byte that TMath.rotToByte gives, so yaw changes that round to the
     * same byte do not rebuild the box.
     */
    private byte lastYaw;
    /**
     * Half the hitbox height for plain boxes and zero for oriented ones; it is subtracted from the
     * bone's y each time this entity and its bound entities are placed.
     */
    private double yOffset = 0;
    private boolean initialized;
    private boolean removeSelf;

    public SubHitboxEntityImpl(World level) {
        super(EntityTypes.aq, level);
        d(true);
        e(true);
    }

    @Override
    public void e(double x, double y, double z) {

        if (!isUsingOBB) {
            super.e(x, y, z);
            return;
        }
        // The oriented path does nothing until initialize has built obb.
        if (obb == null)
            return;

        Vector newLoc = new Vector(x, y, z);
        EulerAngle newRot = bone.getRotation();
        byte newYaw = TMath.rotToByte(bone.getYaw());

        // Rebuilding the box and writing it by reflection are skipped when the position, rotation
        // and yaw byte all match the last build.
        if (TMath.isSimilar(location, newLoc) && rotation.equals(newRot) && lastYaw == newYaw)
            return;

        location.zero().add(newLoc);
        rotation = newRot;
        lastYaw = newYaw;

        super.o(x, y, z);
        // obb acts as the template: each change builds a new instance from it with the current
        // rotation and bone yaw, and the Bukkit form of that instance is kept for getObbInstance.
        OBB updatedOBB = obb.makeOBBInstance(cZ(), rotation, bone.getYaw());
        setOrientedBoundingBox(updatedOBB);

        obbInstance = updatedOBB.getBukkitOBB();
    }

    protected boolean dO() {
        return false;
    }

    public void k() {
        if (bone == null || relayed == null || !initialized)
            return;

        // The removal request is handled only after the guard above, so a hitbox that was never
        // initialized is not removed this way.
        if (removeSelf) {
            hitboxBone.onRemove();
            a(Entity.RemovalReason.b);
            return;
        }
        Vector position = bone.getPosition();
        // For a plain box of height 2.0, yOffset is 1.0, so a bone at y 65.0 places this entity
        // and each bound entity below it at y 64.0.
        e(position.getX(), position.getY() - yOffset, position.getZ());

        for (org.bukkit.entity.Entity entity : hitboxBone.getBoundEntities().values()) {
            Entity nmsEntity = ((CraftEntity)entity).getHandle();
            nmsEntity.e(position.getX(), position.getY() - yOffset, position.getZ());
            nmsEntity.m();
        }

        if (this.aK > 0) --this.aK;
        if (this.W > 0) --this.W;

        // Removed once this entity or the relayed entity is dead
        if (this.eh() || relayed.isDead()) {
            hitboxBone.onRemove();
            a(Entity.RemovalReason.a);
            return;
        }

        if (this.bd > 0) {
            --this.bd;
        } else {
            this.bc = null;
        }
        if (this.dS() != null) {
            if (!this.dS().bp()) {
                this.a((EntityLiving) null);
            } else if (this.S - this.bY > 100) {
                this.a((EntityLiving) null);
            }
        }
    }

    public boolean bm() {
        return false;
    }

    public Packet<?> S() {
        return null;
    }

    public boolean dx() {
        return false;
    }

    protected boolean addPassenger(Entity entity) {
        entity.p();
        return false;
    }

    public EnumPistonReaction c_() {
        return EnumPistonReaction.d;
    }

    /**
     * If the reflective write fails, the exception is only printed and the previous box stays in
     * place, while the caller still replaces obbInstance.
     */
    protected void setOrientedBoundingBox(OBB boundingBox) {
        try {
            FieldUtils.getField(Entity.class, NMSFields.ENTITY_bb).set(this, boundingBox);
        } catch (IllegalAccessException exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        // A bone that is not a SubHitbox leaves hitboxBone null, which makes initialize return
        // early and keeps the tick idle.
        hitboxBone = bone instanceof SubHitbox ? (SubHitbox) bone : null;
        relayed = bone.getActiveModel().getModeledEntity().getBase();

        ModelEngineAPI.getModelTicker().removeSubHitbox(cp());
        ModelEngineAPI.getModelTicker().registerSubHitbox(hitboxBone);
    }

    @Override
    public void initialize() {
        if (hitboxBone == null)
            return;

        Hitbox hitbox = hitboxBone.getHitbox();

        isUsingOBB = hitboxBone.isOBB();

        if (isUsingOBB) {
            // The starting rotation and yaw byte are recorded so the first position update has
            // values to compare against.
            rotation = hitboxBone.getRotation();
            lastYaw = TMath.rotToByte(hitboxBone.getYaw());
            obb = new OBB(hitbox.getWidth(), hitbox.getHeight(), hitbox.getDepth(), hitboxBone.getRotation(), hitboxBone.getYaw());
        } else {
            try {
                // Plain boxes use only width and height; depth matters only for the oriented box.
                // If the reflective write fails, the exception is printed and the entity is still
                // marked initialized.
                yOffset = hitbox.getHeight() / 2d;
                EntitySize box = new EntitySize((float) hitbox.getWidth(), (float) hitbox.getHeight(), true);

                FieldUtils.getField(Entity.class, NMSFields.ENTITY_dimensions).set(this,  box);
                a(box.a(this.cZ()));
            } catch (IllegalAccessException exception) {
                exception.printStackTrace();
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
        return cp();
    }

    @Override
    public void onLevelSync(@NotNull ModelBone bone) {
        if (!(this.s instanceof WorldServer level))
            return;

        Location pos = bone.getActiveModel().getModeledEntity().getBase().getLocation();
        // The hitbox is first placed at the base entity's location rather than the bone's; the
        // next tick moves it to the bone.
        e(pos.getX(), pos.getY(), pos.getZ());

        level.P.a(this);
        // The tracker entry is found by the id that getEntityId returns, and it is wrapped in
        // RangeManagerImpl only to set its render distance to 0.
        PlayerChunkMap.EntityTracker node = (PlayerChunkMap.EntityTracker) level.k().a.K.get(this.getEntityId());
        new RangeManagerImpl(node).setRenderDistance(0);
    }

    @Override
    public boolean a(final DamageSource damagesource, final float damage) {
        // Always call hurt on the hitbox
        hitboxBone.onHurt(new DamageSourceWrapper(damagesource), damage);

        // Only relay damage event if the multiplier is bigger than 0
        float mod = (float)hitboxBone.getDamageMultiplier();
        // The multiplier is cast to float and compared with 1e-05 instead of zero, so tiny
        // positive values also stop the relay, after the hitbox bone has already been hurt. With a
        // multiplier of 0.5 and damage of 8, the base entity receives 4.0, and its result is
        // returned.
        if (mod <= 1e-05)
            return false;

        // Finally relay damage event to main entity
        return this.relayed.onHurt(new DamageSourceWrapper(damagesource), damage * mod);
    }

    @Override
    public void onFakeInteract(Player player, EquipmentSlot hand) {
        // Fake interactions go to the modeled entity's base, while real ones go to the hitbox
        // bone.
        relayed.onInteract(player, hand);
    }

    @Override
    public void onRealInteract(Player player, EquipmentSlot hand) {
        hitboxBone.onInteract(player, hand);
    }

    @Override
    public void removeSelf() {
        // Only sets the flag; the next tick calls onRemove on the hitbox bone and then removes
        // this entity.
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
        return obb;
    }

    @Override
    public OrientedBoundingBox getObbInstance() {
        return obbInstance;
    }
}
