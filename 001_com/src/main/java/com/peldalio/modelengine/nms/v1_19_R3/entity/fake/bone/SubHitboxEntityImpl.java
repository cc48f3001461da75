/*
 * Makes a server-side entity act as the hitbox for one model bone, passing damage and interactions
 * on to the bone and to the entity the model belongs to. setBone must run before initialize: it
 * stores the bone and its owner, and initialize does nothing without a SubHitbox bone. initialize
 * chooses between an oriented box rebuilt in e(x, y, z) and a ModelHitboxImpl stack of client
 * slimes. Each tick l() moves the entity and its bound entities to the bone position, and removes
 * it when flagged or when the owner dies. spawn, despawn and update only reach the slime stack,
 * and only once it exists.
 */
package com.peldalio.modelengine.nms.v1_19_R3.entity.fake.bone;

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
import com.peldalio.modelengine.nms.v1_19_R3.NMSFields;
import com.peldalio.modelengine.nms.v1_19_R3.entity.fake.hitbox.ModelHitboxImpl;
import com.peldalio.modelengine.nms.v1_19_R3.world.DamageSourceWrapper;
import com.peldalio.modelengine.nms.v1_19_R3.world.WorldHandlerImpl;
import com.peldalio.modelengine.nms.v1_19_R3.world.phys.OBB;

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
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftEntity;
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
    private boolean isUsingOBB;
    private OBB obb;
    private OrientedBoundingBox obbInstance;
    private final Vector location = new Vector();
    private EulerAngle rotation;
    private byte lastYaw;
    private double yOffset = 0;
    private boolean initialized;
    private boolean removeSelf;

    public SubHitboxEntityImpl(World world) {
        super(EntityTypes.av, world);
        this.d(true);
        this.e(true);
        this.fz();
    }

    @Override
    public void e(double x, double y, double z) {
        if (!this.isUsingOBB) {
            super.e(x, y, z);
            return;
        }

        if (this.obb == null)
            return;

        var pos = new Vector(x, y, z);
        var rot = this.bone.getRotation();
        var yaw = TMath.rotToByte(this.bone.getYaw());

        // Returns early when position, rotation and yaw byte all match the last values, so the box
        // is not rebuilt on every tick; rotation is non-null here only because initialize set it
        // in OBB mode.
        if (TMath.isSimilar(this.location, pos) && this.rotation.equals(rot) && this.lastYaw == yaw)
            return;

        this.location.zero().add(pos);
        this.rotation = rot;
        this.lastYaw = yaw;
        super.p(x, y, z);
        // The box is built from de() after p(x, y, z) has stored the new position, so the order of
        // these two calls matters.
        var obb = this.obb.makeOBBInstance(this.de(), this.rotation, this.bone.getYaw());
        this.setOrientedBoundingBox(obb);
        this.obbInstance = obb.getBukkitOBB();
    }

    protected boolean dW() {
        return false;
    }

    public void l() {
        // Does nothing until setBone and initialize have both run.
        if (this.bone == null || this.relayed == null || !this.initialized)
            return;
        // removeSelf() only sets a flag, so removal happens here on the next tick and uses
        // RemovalReason.b, not the RemovalReason.a used when the owner dies.
        if (this.removeSelf) {
            this.hitboxBone.onRemove();
            this.a(RemovalReason.b);
            this.despawn();
            return;
        }
        var pos = this.getBonePosition();
        this.e(pos.getX(), pos.getY(), pos.getZ());
        // Each entity bound to the hitbox bone is moved to the same bone position and then gets
        // n() called on it.
        for (var e : this.hitboxBone.getBoundEntities().values()) {
            var entity = ((CraftEntity) e).getHandle();
            entity.e(pos.getX(), pos.getY(), pos.getZ());
            entity.n();
        }
        // Counts aJ and ak down by one per tick and stops at zero.
        if (this.aJ > 0)
            --this.aJ;
        if (this.ak > 0)
            --this.ak;
        // Removal here also tells the bone through onRemove and sends despawn packets for any
        // slime stack.
        if (this.ep() || this.relayed.isDead()) {
            this.hitboxBone.onRemove();
            this.a(RemovalReason.a);
            this.despawn();
            return;
        }
        if (this.aY > 0) {
            --this.aY;
        } else {
            this.aX = null;
        }

        // Clears the value of ea() by calling a(null) when bq() is false on it, or when ag minus
        // bU is more than 100.
        if (this.ea() != null) {
            if (!this.ea().bq()) {
                this.a((EntityLiving) null);
            } else if (this.ag - this.bU > 100) {
                this.a((EntityLiving) null);
            }
        }
    }

    public boolean bn() {
        return false;
    }

    public Packet<PacketListenerPlayOut> S() {
        return null;
    }

    public boolean dE() {
        return false;
    }

    protected boolean addPassenger(Entity mount) {
        // Calls bz() on the would-be passenger and returns false, so nothing can mount this
        // entity.
        mount.bz();
        return false;
    }

    public EnumPistonReaction C_() {
        return EnumPistonReaction.d;
    }

    // Bounding Box stuff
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
        // Any bone that is not a SubHitbox leaves hitboxBone null, which makes initialize a no-op,
        // so l() keeps returning early.
        this.hitboxBone = bone instanceof SubHitbox hitbox ? hitbox : null;
        this.relayed = bone.getActiveModel().getModeledEntity().getBase();
        // Removes the ticker entry keyed by this entity's UUID and then registers the new hitbox
        // bone.
        ModelEngineAPI.getModelTicker().removeSubHitbox(this.cs());
        ModelEngineAPI.getModelTicker().registerSubHitbox(this.hitboxBone);
    }

    @Override
    public void initialize() {
        if (this.hitboxBone == null)
            return;

        var hitbox = this.hitboxBone.getHitbox();
        this.isUsingOBB = this.hitboxBone.isOBB();

        if (this.isUsingOBB) {
            this.rotation = this.hitboxBone.getRotation();
            this.lastYaw = TMath.rotToByte(this.hitboxBone.getYaw());
            this.obb = new OBB(
                    hitbox.getWidth(),
                    hitbox.getHeight(),
                    hitbox.getDepth(),
                    this.hitboxBone.getRotation(),
                    this.hitboxBone.getYaw()
            );
        } else {
            try {
                // In the non-OBB case the dimensions field is set through reflection and a() gets
                // the box derived from de(); yOffset is half the height, for example 0.9 for a
                // height of 1.8.
                this.yOffset = hitbox.getHeight() / 2;
                var dimensions = new EntitySize((float) hitbox.getMaxWidth(), (float) hitbox.getHeight(), true);
                FieldUtils.getField(Entity.class, NMSFields.ENTITY_dimensions).set(this, dimensions);
                this.a(dimensions.a(this.de()));

                // The slime stack is created once and then reused; its suppliers read the bone's
                // current hitbox and position on each call, and refresh() rebuilds the stack every
                // time initialize runs.
                if (this.modelHitbox == null)
                    this.modelHitbox = new ModelHitboxImpl(
                            this.relayed,
                            this.ax,
                            this.hitboxBone::getHitbox,
                            this::getBonePosition
                    );
                this.modelHitbox.refresh();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        this.initialized = true;
    }

    @Override
    public int getEntityId() {
        return this.af();
    }

    @Override
    public UUID getUniqueId() {
        return this.cs();
    }

    @Override
    public void onLevelSync(@NotNull ModelBone bone) {
        // Only acts when the world is a WorldServer.
        if (!(this.H instanceof WorldServer level))
            return;

        var entity = bone.getActiveModel().getModeledEntity().getBase();
        var loc = entity.getLocation();
        this.e(loc.getX(), loc.getY(), loc.getZ());
        WorldHandlerImpl.addNewEntity(level, this);


        // After the entity is added, its tracker is looked up by entity id and its range field is
        // set to 0 through reflection.
        RaceConditionUtil.wrapAll(() -> {
            var tracker = level.k().a.L.get(this.getEntityId());
            try {
                FieldUtils.getField(PlayerChunkMap.EntityTracker.class, NMSFields.TRACKEDENTITY_range).setInt(tracker, 0);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }, 1, 10);
    }

    @Override
    public boolean a(net.minecraft.world.damagesource.DamageSource damagesource, float f) {
        // The bone is told of the full damage first, even when the multiplier then blocks the
        // relay.
        this.hitboxBone.onHurt(new DamageSourceWrapper(damagesource), f);

        var modifier = (float) this.hitboxBone.getDamageMultiplier();
        // A multiplier at or below 0.00001 stops the relay and returns false; otherwise the owner
        // takes the scaled amount, so 8 damage with a multiplier of 0.5 relays 4.
        if (modifier <= 0.00001)
            return false;

        return this.relayed.onHurt(new DamageSourceWrapper(damagesource), f * modifier);
    }

    @Override
    public void onFakeInteract(Player player, EquipmentSlot slot) {
        // Fake interactions go to the owner entity, while real ones go to the hitbox bone.
        this.relayed.onInteract(player, slot);
    }

    @Override
    public void onRealInteract(Player player, EquipmentSlot slot) {
        this.hitboxBone.onInteract(player, slot);
    }

    @Override
    public void removeSelf() {
        this.removeSelf = true;
    }

    @Override
    public void spawn() {
        this.updateModelHitbox(ModelHitbox::spawn);
    }

    @Override
    public void spawn(Player player) {
        this.updateModelHitbox(h -> h.spawn(player));
    }

    @Override
    public void despawn() {
        this.updateModelHitbox(ModelHitbox::despawn);
    }

    @Override
    public void despawn(Player player) {
        this.updateModelHitbox(h -> h.despawn(player));
    }

    @Override
    public void update() {
        this.updateModelHitbox(ModelHitbox::update);
    }

    /**
     * Does nothing while modelHitbox is null, which is the case until initialize has taken the
     * non-OBB branch.
     */
    private void updateModelHitbox(Consumer<ModelHitbox> consumer) {
        if (this.modelHitbox != null)
            consumer.accept(this.modelHitbox);
    }

    @Override
    public ModelBone getBone() {
        return this.bone;
    }

    @Override
    public BaseEntity<?> getRelayed() {
        return this.relayed;
    }

    @Override
    public boolean isUsingOBB() {
        return this.isUsingOBB;
    }

    public OBB getObb() {
        return this.obb;
    }

    @Override
    public OrientedBoundingBox getObbInstance() {
        return this.obbInstance;
    }

    @Override
    public double getYOffset() {
        return this.yOffset;
    }
}
