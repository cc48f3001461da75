/*
 * Server-side mob that stands in for one bone of a model as its own hitbox. Each tick it follows
 * the bone and passes damage and interactions on to the bone and to the modeled base entity.
 * Callers set the bone with setBone and then call initialize, which picks one of two shapes. The
 * first is an oriented box, rebuilt whenever the bone's position, rotation or byte yaw changes.
 * The second is a fixed size plus a ModelHitboxImpl slime stack shown to clients. onLevelSync puts
 * the entity into a server world, and k does nothing until the bone, the relayed entity and
 * initialize are all in place.
 */
package com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.bone;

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
import com.peldalio.modelengine.nms.v1_19_1_R1.NMSFields;
import com.peldalio.modelengine.nms.v1_19_1_R1.entity.fake.hitbox.ModelHitboxImpl;
import com.peldalio.modelengine.nms.v1_19_1_R1.world.DamageSourceWrapper;
import com.peldalio.modelengine.nms.v1_19_1_R1.world.WorldHandlerImpl;
import com.peldalio.modelengine.nms.v1_19_1_R1.world.phys.OBB;

import java.util.UUID;

import lombok.Getter;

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
import org.bukkit.util.Consumer;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;

public class SubHitboxEntityImpl extends EntityInsentient implements SubHitboxEntity {

    @Getter private ModelBone bone;
    private SubHitbox hitboxBone;
    private ModelHitbox modelHitbox;
    @Getter private BaseEntity<?> relayed;
    /**
     * Chosen once in initialize from the bone, and switches e between inherited movement and the
     * oriented-box path.
     */
    @Getter private boolean isUsingOBB;

    @Getter private OBB obb;
    @Getter private OrientedBoundingBox obbInstance;
    /**
     * location, rotation and lastYaw hold the last pose the oriented box was built for, so e can
     * skip a rebuild when nothing changed.
     */
    private final Vector location = new Vector();
    private EulerAngle rotation;
    private byte lastYaw;
    /**
     * Half the hitbox height, set only for the axis-aligned shape: a hitbox 2.0 high gives 1.0. It
     * stays 0 with an oriented box.
     */
    @Getter private double yOffset = 0;
    private boolean initialized;

    /**
     * Set by removeSelf and acted on by the next k call, so removal happens inside the tick rather
     * than at the call.
     */
    private boolean removeSelf;

    public SubHitboxEntityImpl(World level) {
        super(EntityTypes.aq, level);

        d(true);
        e(true);
        fp();
    }

    @Override
    public void e(double x, double y, double z) {
        // Non-OBB hitboxes take the inherited movement unchanged.
        if (!isUsingOBB) {
            super.e(x, y, z);
            return;
        }

        // Before initialize has built the template box there is nothing to orient, so the move is
        // dropped.
        if (obb == null) return;

        Vector vec = new Vector(x, y, z);
        EulerAngle rot = bone.getRotation();
        // Yaw is compared as a byte, so turns smaller than one byte step do not cause a rebuild.
        byte tempYaw = TMath.rotToByte(bone.getYaw());

        // Skips the rebuild when the position is similar and rotation and byte yaw are unchanged;
        // rotation is non-null here because initialize set it together with obb.
        if (TMath.isSimilar(location, vec) && rotation.equals(rot) && lastYaw == tempYaw) return;

        location.zero().add(vec);
        rotation = rot;
        lastYaw = tempYaw;

        super.o(x, y, z);

        // update oriented bounding box
        OBB newOBB = obb.makeOBBInstance(cY(), rotation, bone.getYaw());
        setOrientedBoundingBox(newOBB);
        obbInstance = newOBB.getBukkitOBB();
    }

    protected boolean dN() {
        return false;
    }

    public void k() {
        // A bone that is not a SubHitbox leaves hitboxBone null, so initialize never finishes and
        // this method never does any work.
        if (bone == null || relayed == null || !initialized)
            return;

        // A removal asked for through removeSelf tells the bone first, then removes the entity and
        // despawns its client slimes.
        if (removeSelf) {
            hitboxBone.onRemove();
            a(Entity.RemovalReason.b);
            despawn();
            return;
        }

        // Follows the bone, then moves every entity bound to this sub hitbox to the same point.
        Vector pos = getBonePosition();
        e(pos.getX(), pos.getY(), pos.getZ());

        for (org.bukkit.entity.Entity boundEntities : hitboxBone.getBoundEntities().values()) {
            Entity entity = ((CraftEntity) boundEntities).getHandle();
            entity.e(pos.getX(), pos.getY(), pos.getZ());
            entity.m();
        }

        if (this.aK > 0)
            --this.aK;

        if (this.W > 0)
            --this.W;

        // When eg() is true or the relayed entity is dead, the hitbox tears itself down like the
        // removeSelf path, but with a different removal reason.
        if (this.eg() || relayed.isDead()) {
            hitboxBone.onRemove();
            a(Entity.RemovalReason.a);
            despawn();
            return;
        }

        if (this.bd > 0)
            --this.bd;
        else
            this.bc = null;

        // Clears the entity held by dR() once it fails bo(), or once S is more than 100 past bY.
        if (this.dR() != null) {
            if (!this.dR().bo())
                this.a((EntityLiving) null);
            else if (this.S - this.bY > 100)
                this.a((EntityLiving) null);
        }
    }

    @Override
    public boolean bl() {
        return false;
    }

    public Packet<?> S() {
        return null;
    }

    public boolean dw_2() {
        return false;
    }

    /**
     * Every passenger is refused, after p() is called on it.
     */
    protected boolean addPassenger(Entity passenger) {
        passenger.p();
        return false;
    }

    public EnumPistonReaction c_() {
        return EnumPistonReaction.d;
    }

    /**
     * Sets the Entity field named by NMSFields.ENTITY_bb by reflection; on an access failure the
     * trace is printed and the box is left as it was.
     */
    protected void setOrientedBoundingBox(OBB box) {
        try {
            FieldUtils.getField(Entity.class, NMSFields.ENTITY_bb).set(this, box);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setBone(@NotNull ModelBone bone) {
        this.bone = bone;
        hitboxBone = bone instanceof SubHitbox s ? s : null;
        relayed = bone.getActiveModel().getModeledEntity().getBase();
        // Drops any sub hitbox registered under this entity's unique id before registering the new
        // bone with the model ticker.
        ModelEngineAPI.getModelTicker().removeSubHitbox(co());
        ModelEngineAPI.getModelTicker().registerSubHitbox(hitboxBone);
    }

    @Override
    public void initialize() {
        if (hitboxBone == null) {
            return;
        }
        Hitbox hitbox = hitboxBone.getHitbox();
        this.isUsingOBB = hitboxBone.isOBB();
        // The OBB takes the hitbox's width, height and depth with the bone's current rotation and
        // yaw. rotation and lastYaw are seeded here so the first e call has values to compare
        // against.
        if (isUsingOBB) {
            rotation = hitboxBone.getRotation();
            lastYaw = TMath.rotToByte(hitboxBone.getYaw());
            obb = new OBB(hitbox.getWidth(),
                    hitbox.getHeight(),
                    hitbox.getDepth(),
                    hitboxBone.getRotation(),
                    hitboxBone.getYaw());
        } else {
            try {
                this.yOffset = hitbox.getHeight() / 2D;

                // The width comes from getMaxWidth, and the size is forced into the dimensions
                // field by reflection.
                EntitySize size = new EntitySize((float)hitbox.getMaxWidth(), (float) hitbox.getHeight(), true);
                FieldUtils.getField(Entity.class, NMSFields.ENTITY_dimensions)
                        .set(this, size);

                this.a(size.a(cY()));
                // The slime stack is created only once and reads the hitbox and bone position
                // through suppliers, so later refresh calls see current values. refresh rebuilds
                // it on every initialize.
                if (modelHitbox == null) {
                    modelHitbox = new ModelHitboxImpl(relayed, this.aj, hitboxBone::getHitbox, this::getBonePosition);
                }
                modelHitbox.refresh();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        this.initialized = true;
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
        // Only in a server world: it moves to the base entity's location, adds itself to the
        // world, then sets its tracker range to 0 inside a RaceConditionUtil.wrapAll task.
        if (s instanceof WorldServer serverLevel) {
            Location loc = bone.getActiveModel().getModeledEntity().getBase().getLocation();
            e(loc.getX(), loc.getY(), loc.getZ());
            WorldHandlerImpl.addNewEntity(serverLevel, this);
            RaceConditionUtil.wrapAll(() -> {
                PlayerChunkMap.EntityTracker tracker = serverLevel.k().a.K.get(getEntityId());
                try {
                    FieldUtils.getField(PlayerChunkMap.EntityTracker.class, NMSFields.TRACKEDENTITY_range).setInt(tracker, 0);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }, 1L, 10);
        }
    }

    @Override
    public boolean a(DamageSource damageSource, float damage) {
        // The bone always hears of the hit, and the relayed entity takes the damage times the
        // bone's multiplier, so 10 damage at 0.5 relays 5. A multiplier at or below 0.00001 stops
        // the relay and reports no damage.
        hitboxBone.onHurt(new DamageSourceWrapper(damageSource), damage);
        float multiplied = (float) hitboxBone.getDamageMultiplier();
        if (multiplied <= 0.00001) return false;

        return relayed.onHurt(new DamageSourceWrapper(damageSource), damage * multiplied);
    }

    /**
     * Fake interactions go to the base entity; real ones go to the bone.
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
        this.removeSelf = true;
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
     * spawn, despawn and update all go through here, so they do nothing for OBB hitboxes or before
     * initialize, while modelHitbox is still null.
     */
    private void updateModelHitbox(Consumer<ModelHitbox> modelHitboxConsumer) {
        if (modelHitbox != null) {
            modelHitboxConsumer.accept(modelHitbox);
        }
    }
}
