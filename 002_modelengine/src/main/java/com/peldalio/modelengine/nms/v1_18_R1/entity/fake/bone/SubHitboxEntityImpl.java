/*
 * Adds an extra hitbox for one bone of a modeled entity. It is a server-side living entity that
 * follows the bone each tick and passes damage and interactions on to the model's base entity and
 * the sub-hitbox bone. setBone() must come before initialize(), which sizes the entity in one of
 * two ways: as a plain box whose vertical middle sits on the bone, or in OBB mode as an oriented
 * box rebuilt from the bone's rotation and yaw. onLevelSync() places it in the world and sets its
 * tracker's render distance to 0. Removal happens inside the tick, either on request through
 * removeSelf() or when the relayed entity is dead.
 */
package com.peldalio.modelengine.nms.v1_18_R1.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.generator.Hitbox;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.model.bone.SubHitbox;
import com.peldalio.modelengine.api.nms.entity.fake.SubHitboxEntity;
import com.peldalio.modelengine.api.utils.FieldUtils;
import com.peldalio.modelengine.api.utils.math.OrientedBoundingBox;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_18_R1.NMSFields;
import com.peldalio.modelengine.nms.v1_18_R1.entity.range.RangeManagerImpl;
import com.peldalio.modelengine.nms.v1_18_R1.world.DamageSourceWrapper;
import com.peldalio.modelengine.nms.v1_18_R1.world.phys.OBB;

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
import org.bukkit.craftbukkit.v1_18_R1.entity.CraftEntity;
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
     * Chosen once in initialize() from the sub-hitbox; it decides which branch e(x, y, z) takes.
     */
    private boolean isUsingOBB;
    private OBB obb;
    private OrientedBoundingBox obbInstance;
    /**
     * These hold the last position, rotation and byte yaw the oriented box was built for. e(x, y,
     * z) compares against them to skip rebuilding.
     */
    private final Vector location = new Vector();
    private EulerAngle rotation;
    private byte lastYaw;

    /**
     * Stays 0 in OBB mode; in box mode it is half the hitbox height.
     */
    private double yOffset = 0;

    private boolean initialized;
    /**
     * Set by removeSelf() and acted on in the next k() call, so the removal happens during the
     * tick rather than at the caller.
     */
    private boolean removeSelf;

    public SubHitboxEntityImpl(World world) {
        super(EntityTypes.an, world);
        this.d(true);
        this.e(true);
    }

    // Position update; in OBB mode the oriented box is rebuilt only when position, rotation or yaw changed
    @Override
    public void e(double x, double y, double z) {
        if (!isUsingOBB) {
            super.e(x, y, z);
            return;
        }
        // Until initialize() builds the box, calls in OBB mode do nothing.
        if (obb == null)
            return;

        Vector newLoc = new Vector(x, y, z);
        EulerAngle newRot = bone.getRotation();
        byte newYaw = TMath.rotToByte(bone.getYaw());
        // Yaw is compared after conversion to a byte, so yaw changes that land on the same byte
        // step do not force a rebuild.
        if (TMath.isSimilar(location, newLoc) && rotation.equals(newRot) && lastYaw == newYaw)
            return;

        location.zero().add(newLoc);
        rotation = newRot;
        lastYaw = newYaw;

        super.o(x, y, z);

        // The rebuilt box is stored on the entity through reflection, and its Bukkit form is kept
        // for getObbInstance().
        OBB updatedOBB = obb.makeOBBInstance(this.cV(), rotation, bone.getYaw());
        setOrientedBoundingBox(updatedOBB);
        obbInstance = updatedOBB.getBukkitOBB();
    }

    protected boolean dI() {
        return false;
    }

    // Per-tick update: follows the bone, drags bound entities along and removes itself with the relayed entity
    public void k() {
        if (bone == null || relayed == null || !initialized)
            return;
        // This check comes before any movement, so a hitbox being removed is not moved on its last
        // tick. The bone's onRemove() runs before the entity itself is removed.
        if (removeSelf) {
            hitboxBone.onRemove();
            this.a(Entity.RemovalReason.b);
            return;
        }

        Vector position = bone.getPosition();
        this.e(position.getX(), position.getY() - yOffset, position.getZ());
        for (org.bukkit.entity.Entity boundEntity : hitboxBone.getBoundEntities().values()) {
            Entity nmsBound = ((CraftEntity) boundEntity).getHandle();
            // Bound entities are put at the same offset position as this hitbox, so they move with
            // the bone.
            nmsBound.e(position.getX(), position.getY() - yOffset, position.getZ());
            nmsBound.m();
        }

        if (this.aL > 0)
            this.aL--;
        if (this.X > 0)
            this.X--;

        // The hitbox goes away together with the relayed base entity, again notifying the bone
        // first.
        if (this.ea() || this.relayed.isDead()) {
            hitboxBone.onRemove();
            this.a(Entity.RemovalReason.a);
            return;
        }

        if (this.be > 0)
            this.be--;
        else
            this.bd = null;

        if (this.dL() != null) {
            if (!this.dL().bl())
                this.a((EntityLiving) null);
            else if (this.S - this.bY > 100)
                this.a((EntityLiving) null);
        }
    }

    public boolean bi() {
        return false;
    }

    public Packet<?> S() {
        return null;
    }

    public boolean dr() {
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
     * Writes the field named by NMSFields.ENTITY_bb by reflection. If access fails, the stack
     * trace is printed and the previous box stays.
     */
    protected void setOrientedBoundingBox(OBB obb) {
        try {
            FieldUtils.getField(Entity.class, NMSFields.ENTITY_bb).set(this, obb);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        // A bone that is not a SubHitbox leaves hitboxBone null. initialize() then returns without
        // setting initialized, so k() never gets past its first check.
        this.hitboxBone = bone instanceof SubHitbox ? (SubHitbox) bone : null;
        this.relayed = bone.getActiveModel().getModeledEntity().getBase();
        // Unregisters by this entity's UUID, the same value getUniqueId() returns, before
        // registering the new sub-hitbox with the model ticker.
        ModelEngineAPI.getModelTicker().removeSubHitbox(this.cm());
        ModelEngineAPI.getModelTicker().registerSubHitbox(hitboxBone);
    }

    @Override
    public void initialize() {
        if (hitboxBone == null)
            return;
        Hitbox hitbox = hitboxBone.getHitbox();

        isUsingOBB = hitboxBone.isOBB();
        if (isUsingOBB) {
            // The start rotation and byte yaw come from the sub-hitbox, while location starts at
            // zero. So the first e(x, y, z) rebuilds only once the position, rotation or yaw
            // differs.
            rotation = hitboxBone.getRotation();
            lastYaw = TMath.rotToByte(hitboxBone.getYaw());
            obb = new OBB(hitbox.getWidth(), hitbox.getHeight(), hitbox.getDepth(), hitboxBone.getRotation(), hitboxBone.getYaw());
        } else {
            try {
                // Example: a hitbox 2 high gives yOffset 1, so k() places the entity 1 below the
                // bone, and a box rising 2 from there spans from 1 below the bone to 1 above it.
                yOffset = hitbox.getHeight() / 2.0;

                EntitySize box = new EntitySize((float) hitbox.getWidth(), (float) hitbox.getHeight(), true);
                // The size is written by reflection into the field named by
                // NMSFields.ENTITY_dimensions. If that fails, the error is printed and initialized
                // is still set to true.
                FieldUtils.getField(Entity.class, NMSFields.ENTITY_dimensions).set(this, box);
                this.a(box.a(this.cV()));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        this.initialized = true;
    }

    @Override
    public int getEntityId() {
        return this.ae();
    }

    @Override
    public UUID getUniqueId() {
        return this.cm();
    }

    @Override
    public void onLevelSync(@NotNull ModelBone blueprintBone) {
        // Does nothing unless the entity's level is a WorldServer.
        if (!(this.t instanceof WorldServer level))
            return;

        // The entity is placed at the base entity's location rather than the bone's; the next k()
        // moves it onto the bone.
        Location pos = blueprintBone.getActiveModel().getModeledEntity().getBase().getLocation();
        this.e(pos.getX(), pos.getY(), pos.getZ());
        level.P.a(this);

        PlayerChunkMap.EntityTracker trackedEntity = level.k().a.I.get(getEntityId());
        // The tracker found under this entity's id is wrapped in a RangeManagerImpl only to set
        // its render distance to 0.
        new RangeManagerImpl(trackedEntity).setRenderDistance(0);
    }

    @Override
    public boolean a(DamageSource damagesource, float damage) {
        // The sub-hitbox bone always hears of the hit first, and its damage multiplier then scales
        // what the base entity receives. Example: 10 damage with multiplier 0.5 passes 5 on. A
        // multiplier at or below 0.00001 stops the relay and returns false.
        hitboxBone.onHurt(new DamageSourceWrapper(damagesource), damage);
        float mod = (float) hitboxBone.getDamageMultiplier();
        if (mod <= 1e-05)
            return false;
        return relayed.onHurt(new DamageSourceWrapper(damagesource), damage * mod);
    }

    @Override
    public void onFakeInteract(Player player, EquipmentSlot hand) {
        // Interactions are split: fake ones go to the base entity, real ones go to the sub-hitbox
        // bone.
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
