/*
 * Keeps a server-side entity subclass in step with one hitbox bone of a model. setBone links it to
 * the bone and to the bone's owning base entity, and swaps its model-ticker registration.
 * initialize then sets it up either as an oriented box or as an axis-aligned size, and the
 * axis-aligned case also builds a packet-only slime hitbox. Once initialized, each k call moves
 * the entity and every bound entity to the bone position, and removes it when flagged or when the
 * relayed entity is dead. Damage and interactions go to the bone or the relayed entity, and spawn,
 * despawn and update are handed to the ModelHitbox only when one exists. setBone must run before
 * initialize, because initialize reads hitboxBone and relayed.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.bone;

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
import com.peldalio.modelengine.nms.v1_19_0_R1.NMSFields;
import com.peldalio.modelengine.nms.v1_19_0_R1.entity.fake.hitbox.ModelHitboxImpl;
import com.peldalio.modelengine.nms.v1_19_0_R1.world.DamageSourceWrapper;
import com.peldalio.modelengine.nms.v1_19_0_R1.world.phys.OBB;

import java.lang.reflect.Field;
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

    @Getter
    private ModelBone bone;
    /**
     * The bone cast to SubHitbox, or null when it is not one. In that case initialize returns
     * early, initialized stays false and k does nothing.
     */
    private SubHitbox hitboxBone;
    /**
     * Created once, in the non-OBB branch of initialize only. It stays null in OBB mode, so spawn,
     * despawn and update do nothing there.
     */
    private ModelHitbox modelHitbox;
    @Getter
    private BaseEntity<?> relayed;

    // OBB variables
    @Getter
    private boolean isUsingOBB;
    /**
     * Template box built once in initialize from the hitbox dimensions. e derives a positioned
     * instance from it whenever the bone moves.
     */
    @Getter
    private OBB obb;
    /**
     * Bukkit view of the most recent positioned box, replaced on each recalculation in e.
     */
    @Getter
    private OrientedBoundingBox obbInstance;

    // Compares old location to new location and if they are different, then recalculate OBB
    private final Vector location = new Vector();
    /**
     * Bone rotation used for the last box. initialize sets it in OBB mode before e compares
     * against it.
     */
    private EulerAngle rotation;
    /**
     * Yaw compared as a byte, so yaw changes that round to the same byte do not trigger a
     * recalculation.
     */
    private byte lastYaw;

    // Position calculations
    @Getter
    private double yOffset = 0;
    /**
     * Set at the end of initialize; until then k returns immediately.
     */
    private boolean initialized;
    /**
     * Set by removeSelf() and acted on at the start of the next k call once the entity is
     * initialized.
     */
    private boolean removeSelf;

    /**
     * Only the world is needed here; the bone arrives later through setBone.
     */
    public SubHitboxEntityImpl(World world) {
        super(EntityTypes.aq, world);
        d(true);
        e(true);
        fq();
    }

    protected boolean dO() {
        return false;
    }

    /**
     * Outside OBB mode this defers to the superclass. In OBB mode it returns until obb exists, and
     * it also returns when position, bone rotation and byte yaw match the cached values. Otherwise
     * it caches the new values, calls super.o and installs a new box instance built from obb.
     */
    @Override
    public void e(double x, double y, double z) {

        if (!isUsingOBB) {
            super.e(x, y, z);
            return;
        }

        if (obb == null) {
            return;
        }

        Vector newLoc = new Vector(x, y, z);
        EulerAngle newRot = bone.getRotation();
        byte newYaw = TMath.rotToByte(bone.getYaw());

        // If no movement, don't spend resources recalculating
        if (TMath.isSimilar(location, newLoc) && rotation.equals(newRot) && lastYaw == newYaw)
            return;

        // Otherwise recalculate
        location.zero().add(newLoc);
        rotation = newRot;
        lastYaw = newYaw;
        super.o(x, y, z);
        OBB updatedOBB = obb.makeOBBInstance(cZ(), rotation, bone.getYaw());
        setOrientedBoundingBox(updatedOBB);
        this.obbInstance = updatedOBB.getBukkitOBB();

    }
    /**
     * Does nothing until bone, relayed and initialized are all set. A pending removeSelf is
     * handled before any movement, and the later removal check returns early so the counter and
     * target logic below it is skipped.
     */
    @Override
    public void k() {

        if (bone == null || relayed == null || !initialized)
            return;

        // The flag path passes RemovalReason.b and the death path RemovalReason.a; both call
        // onRemove on the bone and despawn the slime hitbox.
        if (removeSelf) {
            hitboxBone.onRemove();
            a(Entity.RemovalReason.b);
            despawn();
            return;
        }

        Vector position = getBonePosition();

        // Going through the overridden e means that, in OBB mode, the box is rebuilt only when the
        // bone actually moved.
        this.e(position.getX(), position.getY(), position.getZ());

        // Each bound Bukkit entity is cast to CraftEntity so that its handle can be moved to the
        // same bone position on every call.
        for (org.bukkit.entity.Entity boundEntity : hitboxBone.getBoundEntities().values()) {
            Entity bound = ((CraftEntity) boundEntity).getHandle();
            bound.e(position.getX(), position.getY(), position.getZ());
            bound.m();
        }

        if (this.aK > 0) {
            this.aK--;
        }
        if (this.W > 0) {
            this.W--;
        }
        if (this.eh() || relayed.isDead()) {
            hitboxBone.onRemove();
            a(Entity.RemovalReason.a);
            despawn();
            return;
        }

        if (this.bd > 0) {
            this.bd--;
        } else {
            this.bc = null;
        }
        // Clears the dS() reference when bp() is false, or when S minus bY exceeds 100.
        if (this.dS() != null) {
            if (!this.dS().bp()) {
                this.a((EntityLiving)null);
            } else if (this.S - this.bY > 100) {
                this.a((EntityLiving)null);
            }
        }

    }

    @Override
    public boolean bm() {
        return false;
    }

    @Override
    public Packet<?> S() {
        return null;
    }

    public boolean dx_2() {
        return false;
    }

    /**
     * Never accepts a rider: p() is called on the incoming entity and false is returned.
     */
    @Override
    protected boolean addPassenger(Entity entity) {
        entity.p();
        return false;
    }

    @Override
    public EnumPistonReaction c_() {
        return EnumPistonReaction.d;
    }

    /**
     * Writes the Entity field named by NMSFields.ENTITY_bb reflectively. On IllegalAccessException
     * the trace is printed and the field is left as it was.
     */
    protected void setOrientedBoundingBox(OBB boundingBox) {
        try {
            Field field = FieldUtils.getField(Entity.class, NMSFields.ENTITY_bb);
            field.set(this, boundingBox);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

    }

    /**
     * Removes any ticker entry keyed by cp(), the value getUniqueId returns, then registers
     * hitboxBone, which is null when the bone is not a SubHitbox.
     */
    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        this.hitboxBone = bone instanceof SubHitbox ? (SubHitbox) bone : null;
        this.relayed = bone.getActiveModel().getModeledEntity().getBase();

        ModelEngineAPI.getModelTicker().removeSubHitbox(cp());
        ModelEngineAPI.getModelTicker().registerSubHitbox(this.hitboxBone);
    }

    /**
     * OBB mode only stores the rotation, yaw and template box. Otherwise the hitbox's max width
     * and height go into a new EntitySize, which is written reflectively into the dimensions field
     * and passed to a(...), and then the slime hitbox is built or rebuilt through refresh.
     */
    @Override
    public void initialize() {
        if (hitboxBone == null)
            return;

        Hitbox hitbox = hitboxBone.getHitbox();
        this.isUsingOBB = hitboxBone.isOBB();
        if (isUsingOBB) {
            this.rotation = hitboxBone.getRotation();
            this.lastYaw = TMath.rotToByte(hitboxBone.getYaw());
            this.obb = new OBB(hitbox.getWidth(), hitbox.getHeight(), hitbox.getDepth(), hitboxBone.getRotation(), hitboxBone.getYaw());
        } else {
            try {
                this.yOffset = hitbox.getHeight() / 2;
                EntitySize entitySize = new EntitySize((float) hitbox.getMaxWidth(), (float) hitbox.getHeight(), true);
                Field field = FieldUtils.getField(Entity.class, NMSFields.ENTITY_dimensions);
                field.set(this, entitySize);
                this.a(entitySize.a(this.cZ()));

                // Reused on later initialize calls; refresh drops its earlier interaction relays
                // before rebuilding.
                if (modelHitbox == null) {
                    modelHitbox = new ModelHitboxImpl(relayed, aj, hitboxBone::getHitbox, this::getBonePosition);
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
        return cp();
    }

    /**
     * Runs only when s is a WorldServer. It moves the entity to the base entity's location and
     * calls level.P.a(this). Through RaceConditionUtil.wrapAll with arguments 1 and 10, it then
     * looks up this entity's tracker by id and sets that tracker's range field to 0 by reflection.
     */
    @Override
    public void onLevelSync(@NotNull ModelBone bone) {
        if (s instanceof WorldServer level) {
            Location pos = bone.getActiveModel().getModeledEntity().getBase().getLocation();
            e(pos.getX(), pos.getY(), pos.getZ());
            level.P.a(this);
            RaceConditionUtil.wrapAll(() -> {
                PlayerChunkMap.EntityTracker trackedEntity = level.k().a.K.get(getEntityId());
                try {
                    Field range = FieldUtils.getField(PlayerChunkMap.EntityTracker.class, NMSFields.TRACKEDENTITY_range);
                    range.setInt(trackedEntity, 0);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }, 1, 10);
        }
    }
    /**
     * The bone's onHurt receives the unscaled damage first. The relayed entity gets damage times
     * the bone's multiplier: 10 damage at multiplier 0.5 forwards 5. A multiplier at or below
     * 0.00001 returns false without forwarding.
     */
    @Override
    public boolean a(DamageSource source, float damage) {

        hitboxBone.onHurt(new DamageSourceWrapper(source), damage);
        float mod = (float) hitboxBone.getDamageMultiplier();

        if (mod <= 0.00001)
            return false;

        return relayed.onHurt(new DamageSourceWrapper(source), damage * mod);
    }

    /**
     * Interactions on the fake entity go to the relayed base entity, while those on the real one
     * go to the bone.
     */
    @Override
    public void onFakeInteract(Player player, EquipmentSlot hand) {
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
     * Does nothing while modelHitbox is null, which is the case in OBB mode or before initialize.
     */
    private void updateModelHitbox(Consumer<ModelHitbox> consumer) {
        if (modelHitbox != null)
            consumer.accept(modelHitbox);
    }
}
