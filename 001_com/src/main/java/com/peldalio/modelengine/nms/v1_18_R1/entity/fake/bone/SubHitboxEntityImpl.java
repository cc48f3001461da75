/*
 * A server-side living entity that stands in for one hitbox bone of a model. It follows the bone's
 * position each tick and passes damage and interaction on to the modeled base entity. setBone must
 * run first: it stores the bone, its SubHitbox view and the relayed base entity, and registers
 * with the model ticker. initialize then chooses one of two modes: an oriented box built from the
 * bone's rotation and yaw, or an axis-aligned size backed by a ModelHitboxImpl slime stack. spawn,
 * despawn and update reach the slime stack only when one exists.
 */
package com.peldalio.modelengine.nms.v1_18_R1.entity.fake.bone;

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
import com.peldalio.modelengine.nms.v1_18_R1.NMSFields;
import com.peldalio.modelengine.nms.v1_18_R1.entity.fake.hitbox.ModelHitboxImpl;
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
import org.bukkit.util.Consumer;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;

public class SubHitboxEntityImpl extends EntityInsentient implements SubHitboxEntity {

    /**
     * The bone being followed. hitboxBone is the same object cast to SubHitbox, or null when it is
     * not one. relayed is the base entity that receives forwarded damage and fake interactions.
     */
    private ModelBone bone;
    private SubHitbox hitboxBone;
    /**
     * Created only in the non-OBB branch of initialize, so it stays null in OBB mode.
     */
    private ModelHitbox modelHitbox;
    private BaseEntity<?> relayed;

    private boolean isUsingOBB;
    /**
     * obb is the template built once in initialize. obbInstance is the Bukkit view of the most
     * recently placed box and stays null until the first move in OBB mode.
     */
    private OBB obb;
    private OrientedBoundingBox obbInstance;

    /**
     * The last applied position, rotation and byte yaw, cached so e() can skip rebuilding the box
     * when the pose is unchanged.
     */
    private final Vector location = new Vector();
    private EulerAngle rotation;
    private byte lastYaw;
    /**
     * Half the hitbox height, set only in the non-OBB branch. It stays 0 for OBB hitboxes.
     */
    private double yOffset = 0;

    /**
     * initialized gates the tick method. removeSelf defers removal to the next tick.
     */
    private boolean initialized;
    private boolean removeSelf;

    public SubHitboxEntityImpl(World level) {
        super(EntityTypes.an, level);
        d(true);
        e(true);
        fg();
    }

    @Override
    public void e(double x, double y, double z) {
        // In non-OBB mode the normal move runs. In OBB mode nothing happens until initialize has
        // built obb, which also sets the rotation this comparison reads.
        if (!isUsingOBB) {
            super.e(x, y, z);
            return;
        }
        if (obb == null)
            return;

        Vector newLoc = new Vector(x, y, z);
        EulerAngle newRot = bone.getRotation();
        byte newYaw = TMath.rotToByte(bone.getYaw());

        // The box is rebuilt only when position, rotation or byte yaw changes. Two yaw values that
        // map to the same byte do not trigger a rebuild.
        if (!TMath.isSimilar(location, newLoc) || !rotation.equals(newRot) || lastYaw != newYaw) {
            // Updates the final cached vector in place instead of replacing it.
            location.zero().add(newLoc);
            rotation = newRot;
            lastYaw = newYaw;

            // super.o runs before makeOBBInstance reads cV(), so the box is built from the state
            // after that call. It is then written over the entity's bounding-box field by
            // reflection.
            super.o(x, y, z);
            OBB updatedOBB = obb.makeOBBInstance(cV(), rotation, bone.getYaw());
            setOrientedBoundingBox(updatedOBB);
            obbInstance = updatedOBB.getBukkitOBB();
        }
    }

    protected boolean dI_2() {
        return false;
    }

    public void k() {
        // Does nothing until setBone has found a SubHitbox, relayed is set and initialize has run.
        // This also means a removeSelf request made before initialization is never acted on.
        if (bone == null || relayed == null || !initialized)
            return;
        if (removeSelf) {
            // Flagged removal notifies the bone, removes this entity with reason b and despawns
            // the slime stack, in that order.
            hitboxBone.onRemove();
            a(Entity.RemovalReason.b);
            despawn();
            return;
        }
        Vector position = getBonePosition();
        // This entity is moved first, then every entity bound to the bone is moved to the same
        // bone position.
        e(position.getX(), position.getY(), position.getZ());
        for (org.bukkit.entity.Entity boundEntity : hitboxBone.getBoundEntities().values()) {
            Entity nmsBound = ((CraftEntity) boundEntity).getHandle();
            nmsBound.e(position.getX(), position.getY(), position.getZ());
            nmsBound.m();
        }

        // Weird vanilla stuff.
        if (aL > 0)
            aL--;
        // These counters count down to zero and stop there.
        if (X > 0)
            X--;
        // Also removes the hitbox once the relayed base entity is dead, so no hitbox outlives its
        // model.
        if (this.ea() || relayed.isDead()) {
            hitboxBone.onRemove();
            a(Entity.RemovalReason.a);
            despawn();
            return;
        }

        if (this.be > 0) {
            this.be--;
        } else {
            this.bd_2 = null;
        }

        // The value from dL() is cleared when its bl() check fails or when S minus bY exceeds 100.
        if (this.dL() != null) {
            if (!this.dL().bl()) {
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

    public boolean dr_2() {
        return false;
    }

    protected boolean addPassenger(Entity entity) {
        // Returns false, so nothing is ever added as a passenger.
        entity.p();
        return false;
    }

    public EnumPistonReaction c_() {
        return EnumPistonReaction.d;
    }

    protected void setOrientedBoundingBox(OBB boundingBox) {
        // Writes the Entity field named by NMSFields.ENTITY_bb. If access fails, the stack trace
        // is printed and the previous box stays in place.
        try {
            FieldUtils.getField(Entity.class, NMSFields.ENTITY_bb).set(this, boundingBox);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        // A bone that is not a SubHitbox leaves hitboxBone null. initialize then returns early, so
        // this entity never ticks. bone itself must be non-null.
        this.hitboxBone = bone instanceof SubHitbox ? (SubHitbox) bone : null;

        this.relayed = bone.getActiveModel().getModeledEntity().getBase();
        // The entry under this entity's own unique id is removed before hitboxBone is registered,
        // so binding to a bone again does not leave a stale registration.
        ModelEngineAPI.getModelTicker().removeSubHitbox(cm());
        ModelEngineAPI.getModelTicker().registerSubHitbox(hitboxBone);
    }

    @Override
    public void initialize() {
        if (this.hitboxBone == null)
            return;

        Hitbox hitbox = hitboxBone.getHitbox();
        isUsingOBB = hitboxBone.isOBB();

        if (isUsingOBB) {
            rotation = hitboxBone.getRotation();
            lastYaw = TMath.rotToByte(hitboxBone.getYaw());
            obb = new OBB(hitbox.getWidth(), hitbox.getHeight(), hitbox.getDepth(), hitboxBone.getRotation(), hitboxBone.getYaw());
        } else {
            try {
                // For example, a hitbox of height 2.0 gives a yOffset of 1.0. The size built from
                // max width and height is written into the dimensions field by reflection, then
                // applied through a(...).
                yOffset = hitbox.getHeight() / 2D;
                EntitySize box = new EntitySize((float) hitbox.getMaxWidth(), (float) hitbox.getHeight(), true);
                FieldUtils.getField(Entity.class, NMSFields.ENTITY_dimensions).set(this, box);
                a(box.a(cV()));

                // The slime stack is created once and refreshed on every call, so calling
                // initialize again rebuilds the stack. It reads the hitbox and bone position
                // through suppliers, so each refresh, spawn and update sees current values.
                if (modelHitbox == null)
                    this.modelHitbox = new ModelHitboxImpl(relayed, ak_2, hitboxBone::getHitbox, this::getBonePosition);
                modelHitbox.refresh();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        // Set even when the reflection above failed.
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
        // Runs only in a WorldServer level. The entity is placed at the base entity's location
        // before level.P.a(this) is called.
        if (!(t_2 instanceof WorldServer level))
            return;

        Location pos = bone.getActiveModel().getModeledEntity().getBase().getLocation();
        e(pos.getX(), pos.getY(), pos.getZ());
        level.P.a(this);
        // Sets this entity's tracker range to 0 by reflection, looking the tracker up by entity
        // id. The work is run through RaceConditionUtil.wrapAll with arguments 1 and 10 rather
        // than inline.
        RaceConditionUtil.wrapAll(() -> {
            PlayerChunkMap.EntityTracker trackedEntity = (PlayerChunkMap.EntityTracker) level.k().a.I.get(getEntityId());
            try {
                FieldUtils.getField(PlayerChunkMap.EntityTracker.class, NMSFields.TRACKEDENTITY_range).setInt(trackedEntity, 0);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }, 1, 10);
    }

    @Override
    public boolean a(DamageSource source, float damage) {
        // The bone always sees the raw damage. A multiplier at or below 0.00001 stops the damage
        // there and returns false. Otherwise the base entity takes the scaled amount, for example
        // 4 × 1.5 = 6, and its result is returned.
        hitboxBone.onHurt(new DamageSourceWrapper(source), damage);
        float mod = (float) hitboxBone.getDamageMultiplier();
        if (mod <= 0.00001)
            return false;
        return relayed.onHurt(new DamageSourceWrapper(source), damage * mod);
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
        // Only sets a flag. The tick method performs the removal.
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
     * Does nothing when there is no slime stack, which is the case in OBB mode or before
     * initialize.
     */
    private void updateModelHitbox(Consumer<ModelHitbox> consumer) {
        if (modelHitbox == null)
            return;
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
