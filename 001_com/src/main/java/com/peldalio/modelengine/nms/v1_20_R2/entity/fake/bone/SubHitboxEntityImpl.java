/*
 * A server-side mob entity that stands in for one sub-hitbox bone of a model and forwards hits and
 * interactions to the model's base entity. setBone must run first: it stores the bone, its
 * SubHitbox view and the relayed base, and registers with the model ticker. initialize then picks
 * one of two shapes: an axis-aligned size backed by a ModelHitboxImpl slime stack, or an OBB
 * rebuilt whenever the bone moves or turns. The update method l does nothing until both calls have
 * set the initialized flag. From then on it follows the bone position and drags bound entities
 * along. It removes the entity when removeSelf was flagged or the relayed entity is dead.
 */
package com.peldalio.modelengine.nms.v1_20_R2.entity.fake.bone;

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
import com.peldalio.modelengine.nms.v1_20_R2.NMSFields;
import com.peldalio.modelengine.nms.v1_20_R2.entity.fake.hitbox.ModelHitboxImpl;
import com.peldalio.modelengine.nms.v1_20_R2.world.DamageSourceWrapper;
import com.peldalio.modelengine.nms.v1_20_R2.world.WorldHandlerImpl;
import com.peldalio.modelengine.nms.v1_20_R2.world.phys.OBB;

import java.lang.reflect.Field;
import java.util.UUID;

import lombok.val;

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
import org.bukkit.craftbukkit.v1_20_R2.entity.CraftEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.Consumer;
import org.bukkit.util.EulerAngle;
import org.bukkit.util.Vector;
import org.jetbrains.annotations.NotNull;

/**
 * Damage to this entity reaches the relayed base scaled by the bone's multiplier, and interactions
 * are split between base and bone. The shared state is bone, hitboxBone and relayed, which setBone
 * writes.
 */
public class SubHitboxEntityImpl extends EntityInsentient implements SubHitboxEntity {

    private ModelBone bone;
    private SubHitbox hitboxBone;
    private ModelHitbox modelHitbox;
    private BaseEntity<?> relayed;
    private boolean isUsingOBB;
    private OBB obb;
    private OrientedBoundingBox obbInstance;
    /**
     * Final vector that is reset in place, so the last applied position persists between calls.
     */
    private final Vector location = new Vector();
    private EulerAngle rotation;
    private byte lastYaw;
    private double yOffset = 0.d;

    private boolean initialized;
    private boolean removeSelf;

    public SubHitboxEntityImpl(World world) {
        super(EntityTypes.av, world);
        d(true);
        e(true);
        fI();
    }

    @Override
    public void e(double x, double y, double z) {
        // In OBB mode, a non-null obb means initialize took the OBB branch, which also set
        // rotation and lastYaw, so the equality check below never sees a null rotation.
        if (!isUsingOBB) {
            super.e(x, y, z);
            return;
        }
        if (obb == null)
            return;

        Vector gen = new Vector(x, y, z);
        val cr = bone.getRotation();
        val cyo = TMath.rotToByte(bone.getYaw());

        // Skips all work when the position, the bone rotation and the yaw byte all match the last
        // applied values, so the OBB is rebuilt only after a real change.
        if (TMath.isSimilar(this.location, gen) && this.rotation.equals(cr) && this.lastYaw == cyo) {
            return;
        }

        location.zero().add(gen);
        rotation = cr;
        lastYaw = cyo;

        super.p(x, y, z);

        // The new OBB instance is written reflectively into the entity's bounding-box field, and
        // its Bukkit form is cached for getObbInstance.
        val nObb = obb.makeOBBInstance(dj(), rotation, bone.getYaw());
        setOrientedBoundingBox(nObb);

        obbInstance = nObb.getBukkitOBB();
    }

    @Override
    protected boolean ec() {
        return false;
    }

    @Override
    protected void p(Entity entity) {
        entity.aa();
    }

    @Override
    public void l() {
        // Stays idle until setBone has supplied a bone and relayed base and initialize has
        // succeeded.
        if (bone == null || relayed == null || !initialized)
            return;

        // removeSelf only sets a flag; the actual removal happens here so that it runs inside this
        // method.
        if (removeSelf) {
            hitboxBone.onRemove();
            a(RemovalReason.b);
            despawn();
            return;
        }

        Vector vec = getBonePosition();
        e(vec.getX(), vec.getY(), vec.getZ());

        // Move all bound entities to the bone position
        hitboxBone.getBoundEntities().values().forEach(b -> {
            // Each bound Bukkit entity is unwrapped through CraftEntity to its handle and given
            // the same coordinates as this hitbox.
            Entity ent = ((CraftEntity) b).getHandle();
            ent.e(vec.getX(), vec.getY(), vec.getZ());
            ent.n();
        });

        // Both counters are decremented only while positive, so they stop at zero.
        if (aK > 0)
            --aK;
        if (al > 0)
            --al;

        // The hitbox is removed together with its slime stack as soon as ev() is true or the
        // relayed base entity is dead.
        if (this.ev() || relayed.isDead()) {
            hitboxBone.onRemove();
            a(RemovalReason.a);
            despawn();
            return;
        }

        if (aZ > 0) {
            --aZ;
        } else {
            this.aY = null;
        }

        // The eg() reference is cleared in two cases: eg().bv() is false, or ah minus bW exceeds
        // 100. For example, ah 250 and bW 140 give 110, so it is cleared.
        if (this.eg() != null) {
            if (!this.eg().bv()) {
                this.a((EntityLiving) null);
            } else if (this.ah - this.bW > 100) {
                this.a((EntityLiving) null);
            }
        }
    }

    @Override
    public EnumPistonReaction q_() {
        return EnumPistonReaction.d;
    }

    @Override
    public Packet<PacketListenerPlayOut> di() {
        return null;
    }

    @Override
    public boolean bs() {
        return false;
    }

    @Override
    public boolean dJ() {
        return false;
    }

    /**
     * Writes the box into the Entity field named by NMSFields.ENTITY_bb. On IllegalAccessException
     * the trace is printed and the previous box stays.
     */
    protected void setOrientedBoundingBox(OBB boundingBox) {
        try {
            Field field = FieldUtils.getField(Entity.class, NMSFields.ENTITY_bb);
            field.set(this, boundingBox);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setBone(ModelBone bone) {
        this.bone = bone;
        // hitboxBone is null when the bone is not a SubHitbox; initialize then returns early and
        // the entity never becomes active.
        hitboxBone = bone instanceof SubHitbox subHitbox ? subHitbox : null;
        relayed = bone.getActiveModel().getModeledEntity().getBase();

        // The entity's UUID is removed from the model ticker before hitboxBone is registered.
        ModelEngineAPI.getModelTicker().removeSubHitbox(cv());
        ModelEngineAPI.getModelTicker().registerSubHitbox(hitboxBone);
    }

    @Override
    public void initialize() {
        // Without a SubHitbox the initialized flag stays false.
        if (hitboxBone == null) return;
        Hitbox box = hitboxBone.getHitbox();

        isUsingOBB = hitboxBone.isOBB();
        if (!isUsingOBB) {
            try {
                // yOffset is set only in the axis-aligned branch; for a height of 2.0 it is 1.0,
                // and in OBB mode it remains 0.
                yOffset = box.getHeight() / 2d;

                // The size uses the hitbox's max width and height and is written reflectively into
                // the dimensions field before a(...) is called with it.
                EntitySize size = new EntitySize((float) box.getMaxWidth(), (float) box.getHeight(), true);

                Field dim = FieldUtils.getField(Entity.class, NMSFields.ENTITY_dimensions);
                dim.set(this, size);

                a(size.a((dj())));

                // The slime stack is created once and reused; refresh rebuilds its slimes from the
                // current hitbox on every initialize.
                if (this.modelHitbox == null) {
                    this.modelHitbox = new ModelHitboxImpl(relayed, this.ay, hitboxBone::getHitbox, this::getBonePosition);
                }
                this.modelHitbox.refresh();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } else {
            // Rotation and yaw are seeded from the bone so that the first e call compares against
            // real values.
            rotation = hitboxBone.getRotation();
            lastYaw = TMath.rotToByte(hitboxBone.getYaw());
            obb = new OBB(box.getWidth(), box.getHeight(), box.getDepth(), hitboxBone.getRotation(), hitboxBone.getYaw());
        }
        initialized = true;
    }

    @Override
    public int getEntityId() {
        return this.ah();
    }

    @Override
    public UUID getUniqueId() {
        return this.cv();
    }

    @Override
    public void onLevelSync(@NotNull ModelBone bone) {
        // Only runs when dL() is a WorldServer, which is bound as world for the calls below.
        if (!(this.dL() instanceof WorldServer world)) return;

        // The entity is first placed at the base entity's location rather than at the bone
        // position, then added to the world.
        Location loc = bone.getActiveModel().getModeledEntity().getBase().getLocation();
        e(loc.getX(), loc.getY(), loc.getZ());

        WorldHandlerImpl.addNewEntity(world, this);

        // Set the tracker range of this entity to zero
        RaceConditionUtil.wrapAll(() -> {
            // The tracker is looked up by this entity's id; the lookup and the range write run
            // through RaceConditionUtil.wrapAll with the arguments 1L and 10.
            PlayerChunkMap.EntityTracker tracker = world.k().a.K.get(this.getEntityId());
            try {
                Field field = FieldUtils.getField(PlayerChunkMap.EntityTracker.class, NMSFields.TRACKEDENTITY_range);
                field.setInt(tracker, 0);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }, 1L, 10);
    }

    @Override
    public boolean a(DamageSource dmgS, float v) {
        // The bone's hurt hook always fires, even when the relayed base receives nothing.
        hitboxBone.onHurt(new DamageSourceWrapper(dmgS), v);

        // Skip relaying the damage when the multiplier is effectively zero
        float damageMultiplier = (float) hitboxBone.getDamageMultiplier();
        // For example, damage 4 with multiplier 0.5 relays 2 to the base; a multiplier of 0
        // returns false and the base is untouched.
        if (damageMultiplier <= 1e-05)
            return false;

        return relayed.onHurt(new DamageSourceWrapper(dmgS), v * damageMultiplier);
    }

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
        updateModelHitbox(m -> m.spawn(player));
    }

    @Override
    public void despawn() {
        updateModelHitbox(ModelHitbox::despawn);
    }

    @Override
    public void despawn(Player player) {
        updateModelHitbox(m -> m.despawn(player));
    }


    @Override
    public void update() {
        updateModelHitbox(ModelHitbox::update);
    }

    /**
     * Every spawn, despawn and update call is a no-op when no slime stack exists, which is the
     * case in OBB mode or before initialize.
     */
    private void updateModelHitbox(Consumer<ModelHitbox> consumer) {
        if (this.modelHitbox != null) {
            consumer.accept(this.modelHitbox);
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
