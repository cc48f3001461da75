/*
 * A server-side pig entity serves as the hitbox for one model bone. setBone links it to the bone
 * and to the base of the bone's modeled entity, and registers it with the model ticker. initialize
 * then sizes it, either as a vanilla box or as an oriented box, and onLevelSync adds it to the
 * world. Each tick it follows the bone, carries bound entities along, counts down damage timers,
 * and dies when removal is requested or the base dies. Damage and interactions go to the bone, and
 * damage also goes to the base, scaled by the bone's multiplier. tick does nothing until setBone
 * and initialize have both run.
 */
package com.peldalio.modelengine.nms.v1_16_R3.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.generator.Hitbox;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.model.bone.SubHitbox;
import com.peldalio.modelengine.api.nms.entity.fake.SubHitboxEntity;
import com.peldalio.modelengine.api.utils.FieldUtils;
import com.peldalio.modelengine.api.utils.math.OrientedBoundingBox;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_16_R3.NMSFields;
import com.peldalio.modelengine.nms.v1_16_R3.entity.range.RangeManagerImpl;
import com.peldalio.modelengine.nms.v1_16_R3.world.DamageSourceWrapper;
import com.peldalio.modelengine.nms.v1_16_R3.world.phys.OBB;

import java.util.UUID;

import net.minecraft.server.v1_16_R3.DamageSource;
import net.minecraft.server.v1_16_R3.EntityInsentient;
import net.minecraft.server.v1_16_R3.EntityLiving;
import net.minecraft.server.v1_16_R3.EntitySize;
import net.minecraft.server.v1_16_R3.EntityTypes;
import net.minecraft.server.v1_16_R3.EnumPistonReaction;
import net.minecraft.server.v1_16_R3.NBTTagCompound;
import net.minecraft.server.v1_16_R3.Packet;
import net.minecraft.server.v1_16_R3.PlayerChunkMap;
import net.minecraft.server.v1_16_R3.World;
import net.minecraft.server.v1_16_R3.WorldServer;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftEntity;
import org.bukkit.entity.Entity;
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
    private final Vector location = new Vector();
    private EulerAngle rotation;
    private byte lastYaw;
    private double yOffset = 0;
    private boolean initialized;
    private boolean removeSelf;

    public SubHitboxEntityImpl(World level) {
        super(EntityTypes.PIG, level);

        // Silent and gravity-free, so the hitbox makes no sound and only moves when tick places
        // it.
        this.setSilent(true);
        this.setNoGravity(true);
    }

    @Override
    public void setPosition(double x, double y, double z) {
        if(!isUsingOBB) {
            //If it's not using OBB, we can deal with this vanilla way
            super.setPosition(x, y, z);
            return;
        }

        // obb is only built by initialize, so the oriented path ignores position calls made before
        // that.
        if(obb == null)
            return;

        Vector newLoc = new Vector(x, y, z);
        EulerAngle newRot = bone.getRotation();
        byte newYaw = TMath.rotToByte(bone.getYaw());

        //Skip the update when position, rotation and yaw are unchanged
        if (TMath.isSimilar(location, newLoc) && rotation.equals(newRot) && lastYaw == newYaw)
            return;

        // location is final, so it is overwritten in place, and the next call compares against
        // these values.
        location.zero().add(newLoc);
        rotation = newRot;
        lastYaw = newYaw;

        // Only the coordinates are stored, so no vanilla box replaces the oriented one written
        // just below.
        super.setPositionRaw(x, y, z);
        OBB updatedOBB = obb.makeOBBInstance(this.getPositionVector(), rotation, bone.getYaw());

        // The box is written into Entity's bounding-box field by reflection, because it is an OBB
        // rather than a size-derived box.
        setOrientedBoundingBox(updatedOBB);
        // The Bukkit form is cached for getObbInstance and is only refreshed when position,
        // rotation or yaw change.
        obbInstance = updatedOBB.getBukkitOBB();
    }

    @Override
    protected boolean cW() {
        return false;
    }

    @Override
    public void tick() {
        if(bone == null || relayed == null || !initialized)
            return;

        // removeSelf only sets a flag, so removal happens here on the next tick: the bone is told
        // first, then the entity dies.
        if(removeSelf) {
            hitboxBone.onRemove();
            this.die();
            return;
        }

        // To make things simple, let's set the position to be the bone position
        Vector position = bone.getPosition();
        // yOffset is half the height in vanilla mode, because a vanilla box grows up from the
        // feet; e.g. height 2 and bone y 10 put the feet at 9, so the box spans 9 to 11. In OBB
        // mode yOffset stays 0.
        this.setPosition(position.getX(), position.getY() - yOffset, position.getZ());

        // Move all entities bound to the hitbox bone as well
        for(Entity e : hitboxBone.getBoundEntities().values()) {
            net.minecraft.server.v1_16_R3.Entity entity = ((CraftEntity)e).getHandle();
            entity.setPosition(position.getX(), position.getY() - yOffset, position.getZ());
            // Bound entities are teleported every tick, so their fall distance is cleared to keep
            // it from building up.
            entity.fallDistance = 0;
        }

        // super.tick is never called, so these damage timers are counted down here.
        if (this.hurtTicks > 0) {
            --this.hurtTicks;
        }

        if (this.noDamageTicks > 0) {
            --this.noDamageTicks;
        }

        // When this check fails or the relayed base is dead, the else branch tells the bone and
        // kills the hitbox.
        if ((!this.dl() && !relayed.isDead())) {
            if (this.lastDamageByPlayerTime > 0) {
                --this.lastDamageByPlayerTime;
            } else {
                this.killer = null;
            }

            EntityLiving currentDamager = this.getLastDamager();
            if (currentDamager != null) {
                if (!currentDamager.isAlive()) {
                    this.setLastDamager(null);
                } else if (this.ticksLived - this.hurtTimestamp > 100) {
                    this.setLastDamager(null);
                }
            }
        } else {
            hitboxBone.onRemove();
            this.die();
        }
    }

    @Override
    public boolean isCollidable() {
        return false;
    }

    @Override
    public Packet<?> P() {
        return null;
    }

    @Override
    public boolean d(NBTTagCompound nbttagcompound) {return false;}

    @Override
    protected boolean addPassenger(net.minecraft.server.v1_16_R3.Entity entity) {
        // Any rider is dismounted and refused.
        entity.stopRiding();
        return false;
    }

    @Override
    public EnumPistonReaction getPushReaction() {
        return EnumPistonReaction.IGNORE;
    }

    /**
     * If reflection fails, the trace is printed and the entity keeps its previous box.
     */
    protected void setOrientedBoundingBox(OBB boundingBox) {
        try {
            FieldUtils.getField(net.minecraft.server.v1_16_R3.Entity.class, NMSFields.ENTITY_bb).set(this, boundingBox);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        // A bone that is not a SubHitbox leaves hitboxBone null. initialize then returns early, so
        // tick never runs past its guard.
        this.hitboxBone = bone instanceof SubHitbox ? (SubHitbox)bone : null;
        this.relayed = bone.getActiveModel().getModeledEntity().getBase();

        // Re-register this sub hitbox with the model ticker
        ModelEngineAPI.getModelTicker().removeSubHitbox(getUniqueId());
        ModelEngineAPI.getModelTicker().registerSubHitbox(hitboxBone);
    }

    @Override
    public void initialize() {
        if(hitboxBone == null)
            return;

        Hitbox hitbox = hitboxBone.getHitbox();
        // The OBB or vanilla mode is fixed here and decides how setPosition behaves from then on.
        isUsingOBB = hitboxBone.isOBB();

        if(isUsingOBB) {
            // If using OBB, we just initialize the box
            rotation = hitboxBone.getRotation();
            lastYaw = TMath.rotToByte(hitboxBone.getYaw());
            // The box is built from the hitbox size and starting rotation; it is only placed in
            // the world by the next setPosition.
            obb = new OBB(hitbox.getWidth(), hitbox.getHeight(), hitbox.getDepth(), hitboxBone.getRotation(), hitboxBone.getYaw());

        } else {
            // If not using OBB, we can just default
            try {
                yOffset = hitbox.getHeight() / 2;
                EntitySize box = new EntitySize((float) hitbox.getWidth(), (float) hitbox.getHeight(), true);
                // The size is written into Entity's dimensions field by reflection, and the
                // bounding box is rebuilt at the current position from it.
                FieldUtils.getField(net.minecraft.server.v1_16_R3.Entity.class, NMSFields.ENTITY_dimensions).set(this, box);
                this.a(box.a(this.getPositionVector()));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        initialized = true;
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
        // The hitbox is only added when its world is a server world.
        if(!(world instanceof WorldServer level))
            return;

        Location pos = bone.getActiveModel().getModeledEntity().getBase().getLocation();

        // The hitbox is placed at the base's location before it is added, so it enters the world
        // next to the model.
        this.setPosition(pos.getX(), pos.getY(), pos.getZ());
        this.world.addEntity(this);

        PlayerChunkMap.EntityTracker trackedEntity = level.getChunkProvider().playerChunkMap.trackedEntities.get(this.getEntityId());
        new RangeManagerImpl(trackedEntity).setRenderDistance(0);
    }

    @Override
    public boolean damageEntity(DamageSource damagesource, float damage) {
        // The bone is notified of every hit, even when nothing is forwarded below.
        hitboxBone.onHurt(new DamageSourceWrapper(damagesource), damage);

        // We only forward the damage if the damage multiplier is above zero
        float mod = (float) hitboxBone.getDamageMultiplier();
        // Multipliers at or below 1e-5 block forwarding; otherwise damage is scaled, e.g.
        // multiplier 0.5 on 8 damage sends 4 to the base.
        if(mod <= 1e-5)
            return false;

        return relayed.onHurt(new DamageSourceWrapper(damagesource), damage * mod);
    }

    @Override
    public void onFakeInteract(Player player, EquipmentSlot hand) {
        // Fake interactions go to the relayed base, while real ones go to the bone.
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
