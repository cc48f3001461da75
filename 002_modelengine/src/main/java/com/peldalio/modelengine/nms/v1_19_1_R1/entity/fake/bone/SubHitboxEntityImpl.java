/*
 * Serves as a server-side mob entity that acts as an extra hitbox for one sub-hitbox model bone
 * and follows that bone on every tick. Depending on the bone, it uses either a regular box sized
 * from the hitbox width and height, lowered by half its height, or an oriented bounding box that
 * is rebuilt only when position, rotation or yaw change. Damage goes first to the hitbox bone,
 * then to the modeled entity's base scaled by the bone's multiplier. Fake interactions go to the
 * base and real ones to the bone. The expected order is setBone, initialize, then onLevelSync.
 * removeSelf only sets a flag that the next tick acts on.
 */
package com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.bone;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.entity.BaseEntity;
import com.peldalio.modelengine.api.generator.Hitbox;
import com.peldalio.modelengine.api.model.bone.ModelBone;
import com.peldalio.modelengine.api.model.bone.SubHitbox;
import com.peldalio.modelengine.api.nms.entity.fake.SubHitboxEntity;
import com.peldalio.modelengine.api.utils.FieldUtils;
import com.peldalio.modelengine.api.utils.math.OrientedBoundingBox;
import com.peldalio.modelengine.api.utils.math.TMath;
import com.peldalio.modelengine.nms.v1_19_1_R1.NMSFields;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.range.RangeManagerImpl;
import com.peldalio.modelengine.nms.v1_19_1_R1.world.DamageSourceWrapper;
import com.peldalio.modelengine.nms.v1_19_1_R1.world.phys.OBB;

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

    /**
     * Set in initialize from the hitbox bone. It decides whether positioning goes through the
     * vanilla path or the oriented-box path in e(x, y, z).
     */
    private boolean isUsingOBB;

    // Resize
    private OBB obb;
    /**
     * Bukkit-side copy of the most recent oriented box. It stays null until the first rebuild.
     */
    private OrientedBoundingBox obbInstance;
    /**
     * Position at which the oriented box was last rebuilt. It starts at zero, so the first
     * positioning at any other point always rebuilds.
     */
    private final Vector location = new Vector();
    private EulerAngle rotation;
    private byte lastYaw;
    /**
     * Half the hitbox height, used only in the regular-box mode. For example, with height 2 and a
     * bone at y=65, the entity is placed at y=64.
     */
    private double yOffset = 0;

    private boolean initialized;
    private boolean removeSelf;

    public SubHitboxEntityImpl(World world) {
        super(EntityTypes.aq, world);
        d(true);
        e(true);
    }

    @Override
    public void e(double x, double y, double z) {
        // In regular-box mode, positioning is left entirely to the superclass.
        if (!isUsingOBB) {
            super.e(x, y, z);
            return;
        }

        // Before initialize builds the template there is no box to move, so positioning is
        // ignored.
        if (obb == null)
            return;

        Vector newLoc = new Vector(x, y, z);
        EulerAngle newRot = bone.getRotation();
        byte newYaw = TMath.rotToByte(bone.getYaw());
        // Yaw is compared as a byte, so a yaw change too small to alter the byte value does not
        // trigger a rebuild. Rotation must be exactly equal.
        if (TMath.isSimilar(location, newLoc) && rotation.equals(newRot) && lastYaw == newYaw)
            return;

        location.zero().add(newLoc);
        rotation = newRot;
        lastYaw = newYaw;
        super.o(x, y, z);
        // A fresh box is built from the template with the current rotation and yaw, stored in the
        // entity's bounding box field by reflection, and mirrored as a Bukkit box.
        OBB updatedOBB = obb.makeOBBInstance(cY(), rotation, bone.getYaw());
        setOrientedBoundingBox(updatedOBB);
        obbInstance = updatedOBB.getBukkitOBB();
    }

    protected boolean dN() {
        return false;
    }

    public void k() {
        // Does nothing until setBone has supplied a bone and base, and initialize has completed.
        if (bone == null || relayed == null || !initialized)
            return;

        // A removal requested through removeSelf notifies the hitbox bone before the entity is
        // removed.
        if (removeSelf) {
            hitboxBone.onRemove();
            a(RemovalReason.b);
            return;
        }

        // Moves to the bone position lowered by yOffset. Each bound entity is moved to the same
        // point.
        Vector position = bone.getPosition();
        e(position.getX(), position.getY() - yOffset, position.getZ());

        for (org.bukkit.entity.Entity boundEntity : hitboxBone.getBoundEntities().values()) {
            Entity nmsBound = ((CraftEntity) boundEntity).getHandle();
            nmsBound.e(position.getX(), position.getY() - yOffset, position.getZ());
            nmsBound.m();
        }

        if (this.aK > 0) {
            --this.aK;
        }

        if (this.W > 0) {
            --this.W;
        }

        // When the base entity has died, the hitbox notifies its bone and removes itself.
        if (eg() || relayed.isDead()) {
            hitboxBone.onRemove();
            a(RemovalReason.a);
            return;
        }

        if (this.bd > 0) {
            --this.bd;
        } else {
            this.bc = null;
        }

        if (dR() != null) {
            if (!dR().bo()) {
                a((EntityLiving) null);
            } else if (this.S - this.bY > 100) {
                a((EntityLiving) null);
            }
        }
    }

    public boolean bl() {
        return false;
    }

    public Packet<?> S() {
        return null;
    }

    public boolean dw() {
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
     * On reflection failure, a stack trace is printed and the previous bounding box stays in
     * place.
     */
    protected void setOrientedBoundingBox(OBB boundingBox) {
        try {
            FieldUtils.getField(Entity.class, NMSFields.ENTITY_bb).set(this, boundingBox);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        // A bone that is not a sub-hitbox leaves hitboxBone null. initialize then returns early,
        // initialized stays false, and every tick exits at once.
        this.hitboxBone = bone instanceof SubHitbox modelBone ? modelBone : null;
        this.relayed = bone.getActiveModel().getModeledEntity().getBase();
        // Unregisters by this entity's UUID before registering again, so rebinding to a new bone
        // does not leave a second ticker entry.
        ModelEngineAPI.getModelTicker().removeSubHitbox(co());
        ModelEngineAPI.getModelTicker().registerSubHitbox(hitboxBone);
    }

    @Override
    public void initialize() {
        if (hitboxBone == null)
            return;

        Hitbox hitbox = hitboxBone.getHitbox();
        isUsingOBB = hitboxBone.isOBB();
        if (isUsingOBB) {
            // Rotation and yaw byte are seeded so that the change check in e(x, y, z) has values
            // to compare against.
            rotation = hitboxBone.getRotation();
            lastYaw = TMath.rotToByte(hitboxBone.getYaw());
            obb = new OBB(hitbox.getWidth(), hitbox.getHeight(), hitbox.getDepth(), hitboxBone.getRotation(), hitboxBone.getYaw());

        } else {
            try {
                // Regular-box path: the entity's dimensions field is replaced by reflection with
                // the hitbox width and height, and the bounding box is rebuilt from them.
                yOffset = hitbox.getHeight() / 2;
                EntitySize box = new EntitySize((float) hitbox.getWidth(), (float) hitbox.getHeight(), true);
                FieldUtils.getField(Entity.class, NMSFields.ENTITY_dimensions).set(this, box);
                a(box.a(cY()));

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
        return co();
    }

    @Override
    public void onLevelSync(@NotNull ModelBone bone) {
        // Does nothing unless the entity's level is a server world.
        if (!(this.s instanceof WorldServer level))
            return;

        // The hitbox is first placed at the base entity's location, not the bone's, before being
        // handed to the level.
        Location pos = bone.getActiveModel().getModeledEntity().getBase().getLocation();
        e(pos.getX(), pos.getY(), pos.getZ());
        level.P.a(this);

        // The tracker for this entity's id is looked up and given a render distance of 0 through a
        // range manager wrapper.
        PlayerChunkMap.EntityTracker trackedEntity = (PlayerChunkMap.EntityTracker) level.k().a.K.get(getEntityId());
        new RangeManagerImpl(trackedEntity).setRenderDistance(0);
    }

    @Override
    public boolean a(DamageSource damagesource, float damage) {
        // The hitbox bone always sees the unscaled damage. A multiplier at or below 0.00001 stops
        // relaying and returns false. Otherwise the base receives damage times the multiplier, so
        // 4 damage with 1.5 becomes 6.
        hitboxBone.onHurt(new DamageSourceWrapper(damagesource), damage);
        float mod = (float) hitboxBone.getDamageMultiplier();
        if (mod <= 0.00001)
            return false;

        return relayed.onHurt(new DamageSourceWrapper(damagesource), damage * mod);
    }

    @Override
    public void onFakeInteract(Player player, EquipmentSlot hand) {
        // Fake interactions go to the base entity.
        relayed.onInteract(player, hand);
    }

    @Override
    public void onRealInteract(Player player, EquipmentSlot hand) {
        // Real interactions go to the hitbox bone.
        hitboxBone.onInteract(player, hand);
    }

    @Override
    public void removeSelf() {
        // Only sets a flag. The actual removal happens on the next tick, and only once that tick's
        // early guards pass.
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
