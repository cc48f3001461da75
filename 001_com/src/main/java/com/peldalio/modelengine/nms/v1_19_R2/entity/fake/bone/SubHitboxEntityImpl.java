/*
 * Stands in for one bone of a model as a server-side hit target. It keeps itself and the bone's
 * bound entities at the bone position, passes damage to the bone and a scaled share to the modeled
 * base entity, and routes interactions to one or the other. Its shape is either an oriented box
 * written into the entity's box field on each move, or a resized entity backed by a
 * ModelHitboxImpl stack of client-side slimes. setBone must run before initialize, and l() does
 * nothing until both have run. removeSelf only sets a flag that a later l() acts on.
 */
package com.peldalio.modelengine.nms.v1_19_R2.entity.fake.bone;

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
import com.peldalio.modelengine.nms.v1_19_R2.NMSFields;
import com.peldalio.modelengine.nms.v1_19_R2.entity.fake.hitbox.ModelHitboxImpl;
import com.peldalio.modelengine.nms.v1_19_R2.world.DamageSourceWrapper;
import com.peldalio.modelengine.nms.v1_19_R2.world.WorldHandlerImpl;
import com.peldalio.modelengine.nms.v1_19_R2.world.phys.OBB;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketListenerPlayOut;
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
import org.bukkit.craftbukkit.v1_19_R2.entity.CraftEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.Consumer;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;

public class SubHitboxEntityImpl extends EntityInsentient implements SubHitboxEntity {

    // bone
    private ModelBone bone;
    /**
     * Holds the same object as bone when bone is a SubHitbox, otherwise null. When it is null,
     * initialize returns without marking this entity initialized.
     */
    private SubHitbox hitboxBone;
    /**
     * Created by the first non-OBB initialize and reused afterwards. It stays null in OBB mode, so
     * spawn, despawn and update do nothing then.
     */
    private ModelHitbox modelHitbox;
    /**
     * Base entity of the bone's modeled entity, set in setBone. Scaled damage and fake
     * interactions go to it.
     */
    private BaseEntity<?> relayed;

    // hitbox
    private boolean isUsingOBB;
    private OBB obb;
    private OrientedBoundingBox obbInstance;
    /**
     * location, rotation and lastYaw hold the values from the last OBB rebuild, so f(x, y, z) can
     * skip moves where nothing changed.
     */
    private final Vector location = new Vector();
    private EulerAngle rotation;
    private byte lastYaw;

    // other
    private double yOffset = 0;
    private boolean initialized;
    private boolean removeSelf;

    public SubHitboxEntityImpl(World world) {
        super(EntityTypes.ar, world);
        d(true);
        e(true);
        this.ft();
    }

    protected boolean dS_2() { return false; }

    public void l() {
        // Returns early until setBone has supplied bone and relayed and initialize has set
        // initialized.
        if (bone == null || relayed == null || !initialized)
            return;

        // In this branch the bone's onRemove runs before despawn, and RemovalReason.b is used.
        if (removeSelf) {
            hitboxBone.onRemove();
            a(RemovalReason.b);
            despawn();
            return;
        }

        // This entity is placed first; then every entity bound to the hitbox bone gets f with the
        // same position, followed by n().
        Vector pos = getBonePosition();
        f(pos.getX(), pos.getY(), pos.getZ());

        for (org.bukkit.entity.Entity entity : hitboxBone.getBoundEntities().values()) {
            Entity nmsEntity = ((CraftEntity) entity).getHandle();
            nmsEntity.f(pos.getX(), pos.getY(), pos.getZ());
            nmsEntity.n();
        }

        if (aK > 0)
            aK--;

        if (W > 0)
            --W;

        // When el() is true or the relayed base entity is dead, the hitbox calls onRemove, uses
        // RemovalReason.a and despawns.
        if (!el() && !relayed.isDead()) {
            if (bd > 0)
                --bd;
            else
                bc = null;

            // a(null) is called when dW() is non-null and either its br() is false or S − bY
            // exceeds 100.
            if (dW() != null) {
                if (!dW().br())
                    a((EntityLiving) null);
                else if (this.S - bY > 100)
                    a((EntityLiving) null);
            }
        } else {
            hitboxBone.onRemove();
            a(RemovalReason.a);
            despawn();
        }
    }

    @Override
    public boolean bo() {
        return false;
    }

    public Packet<PacketListenerPlayOut> T() {
        return null;
    }

    public boolean dB_2() {
        return false;
    }

    protected boolean addPassenger(Entity entity) {
        entity.q();
        return false;
    }

    public EnumPistonReaction z_() {
        return EnumPistonReaction.d;
    }

    /**
     * Without OBB the move goes straight to super. In OBB mode, calls made before initialize (obb
     * still null) are ignored.
     */
    @Override
    public void f(double x, double y, double z) {
        if (!isUsingOBB) {
            super.f(x, y, z);
            return;
        }

        if (obb == null)
            return;

        Vector newPos = new Vector(x, y, z);
        EulerAngle newRot = bone.getRotation();
        byte newYaw = TMath.rotToByte(bone.getYaw());
        // The box is rebuilt only when the position (checked with TMath.isSimilar), the bone
        // rotation or the yaw byte changed. Two yaws that map to the same byte count as unchanged.
        if (TMath.isSimilar(location, newPos) && rotation.equals(newRot) && lastYaw == newYaw)
            return;

        location.zero().add(newPos);
        rotation = newRot;
        lastYaw = newYaw;

        // super.p gets the coordinates. A new OBB is then built from the template at dd() with the
        // current rotation and yaw, stored in the box field, and its Bukkit form is cached for
        // getObbInstance.
        super.p(x, y, z);
        OBB newObb = obb.makeOBBInstance(this.dd(), rotation, bone.getYaw());
        setOrientedBoundingBox(newObb);
        obbInstance = newObb.getBukkitOBB();
    }

    /**
     * Writes the Entity field named by NMSFields.ENTITY_bb through reflection. On
     * IllegalAccessException the stack trace is printed and the field keeps its previous value.
     */
    protected void setOrientedBoundingBox(OBB obb) {
        try {
            FieldUtils.getField(Entity.class, NMSFields.ENTITY_bb).set(this, obb);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any model-ticker registration under this entity's UUID is removed before hitboxBone is
     * registered.
     */
    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        hitboxBone = bone instanceof SubHitbox b ? b : null;
        relayed = bone.getActiveModel().getModeledEntity().getBase();
        ModelEngineAPI.getModelTicker().removeSubHitbox(cs());
        ModelEngineAPI.getModelTicker().registerSubHitbox(hitboxBone);
    }

    @Override
    public void initialize() {
        if (hitboxBone == null)
            return;

        Hitbox hitbox = hitboxBone.getHitbox();
        isUsingOBB = hitboxBone.isOBB();
        // OBB mode copies the bone's rotation and yaw byte as the first comparison values for f(x,
        // y, z), and builds the template from width, height and depth.
        if (isUsingOBB) {
            rotation = hitboxBone.getRotation();
            lastYaw = TMath.rotToByte(hitboxBone.getYaw());
            obb = new OBB(hitbox.getWidth(), hitbox.getHeight(), hitbox.getDepth(),
                    hitboxBone.getRotation(), hitboxBone.getYaw());
        } else {
            try {
                // Non-OBB mode sizes the entity to max width by height and stores half the height
                // as yOffset; for example, height 1.8 gives 0.9.
                yOffset = hitbox.getHeight() / 2;
                EntitySize size = new EntitySize((float) hitbox.getMaxWidth(), (float) hitbox.getHeight(), true);
                FieldUtils.getField(Entity.class, NMSFields.ENTITY_dimensions).set(this, size);
                this.a(size.a(this.dd()));

                // The slime stack is created once but refreshed on every call. Its suppliers read
                // the hitbox and bone position each time they are used.
                if (modelHitbox == null)
                    modelHitbox = new ModelHitboxImpl(relayed, aj, hitboxBone::getHitbox, this::getBonePosition);
                modelHitbox.refresh();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        // Also reached after a caught IllegalAccessException, so l() will run with whatever size
        // was set.
        initialized = true;
    }

    @Override
    public int getEntityId() {
        return ah();
    }

    @Override
    public UUID getUniqueId() {
        return cs();
    }

    /**
     * Acts only when the level is a WorldServer. It places the entity at the base entity's
     * location and adds it to the world. Then, inside RaceConditionUtil.wrapAll with arguments 1
     * and 10, it looks up the entity's tracker by id and sets the tracker's range field to 0 via
     * reflection.
     */
    @Override
    public void onLevelSync(@NotNull ModelBone bone) {
        if (s instanceof WorldServer lvl) {
            Location loc = bone.getActiveModel().getModeledEntity().getBase().getLocation();
            f(loc.getX(), loc.getY(), loc.getZ());
            WorldHandlerImpl.addNewEntity(lvl, this);
            RaceConditionUtil.wrapAll(() -> {
                PlayerChunkMap.EntityTracker tracker = (PlayerChunkMap.EntityTracker) lvl.k().a.L.get(getEntityId());
                try {
                     FieldUtils.getField(PlayerChunkMap.EntityTracker.class, NMSFields.TRACKEDENTITY_range).setInt(tracker, 0);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }, 1, 10);
        }
    }

    /**
     * The bone always receives the unscaled damage first. The base entity receives damage times
     * the bone's multiplier, so 6 with 0.5 gives 3. A multiplier at or below 0.00001 forwards
     * nothing and returns false.
     */
    @Override
    public boolean a(DamageSource source, float damage) {
        hitboxBone.onHurt(new DamageSourceWrapper(source), damage);
        float multiplier = (float) hitboxBone.getDamageMultiplier();
        if (multiplier <= 0.00001)
            return false;
        return relayed.onHurt(new DamageSourceWrapper(source), damage * multiplier);
    }

    /**
     * Fake interactions go to the base entity; real ones, in onRealInteract, go to the bone.
     */
    @Override
    public void onFakeInteract(Player player, EquipmentSlot slot) {
        relayed.onInteract(player, slot);
    }

    @Override
    public void onRealInteract(Player player, EquipmentSlot slot) {
        hitboxBone.onInteract(player, slot);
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

    /**
     * Half the hitbox height in non-OBB mode; stays 0 in OBB mode.
     */
    @Override
    public double getYOffset() {
        return yOffset;
    }
}
