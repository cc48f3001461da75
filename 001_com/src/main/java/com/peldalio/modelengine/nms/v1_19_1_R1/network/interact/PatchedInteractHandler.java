/*
 * Handles a player's use-entity packet so that interacting with a model's sub-hitbox reaches the
 * entity that hitbox relays to. handleInteract checks the sender and resolves the hitbox entity
 * from the packet. It swaps in the relayed entity when the model ticker knows that hitbox, then
 * checks reach with canInteract. Finally it dispatches through an anonymous handler whose
 * callbacks cover interact, interact-at and attack. The interact callbacks fire the Bukkit event,
 * resend entity packets to the client if the event was cancelled or the held item changed, and
 * only then run the server-side interaction.
 */
package com.peldalio.modelengine.nms.v1_19_1_R1.network.interact;

import com.mojang.logging.LogUtils;
import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.bone.SubHitbox;
import com.peldalio.modelengine.api.nms.entity.fake.SubHitboxEntity;
import com.peldalio.modelengine.api.utils.math.TMath;

import net.minecraft.advancements.CriterionTriggers;
import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.protocol.PlayerConnectionUtils;
import net.minecraft.network.protocol.game.PacketListenerPlayIn;
import net.minecraft.network.protocol.game.PacketPlayInUseEntity;
import net.minecraft.network.protocol.game.PacketPlayOutAttachEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntity;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.WorldServer;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.world.EnumHand;
import net.minecraft.world.EnumInteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityExperienceOrb;
import net.minecraft.world.entity.EntityInsentient;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.animal.Bucketable;
import net.minecraft.world.entity.item.EntityItem;
import net.minecraft.world.entity.player.EntityHuman;
import net.minecraft.world.entity.projectile.EntityArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AxisAlignedBB;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.craftbukkit.v1_19_R1.CraftServer;
import org.bukkit.craftbukkit.v1_19_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_19_R1.util.CraftChatMessage;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;
import org.slf4j.Logger;

public class PatchedInteractHandler {

    private static final Logger LOGGER = LogUtils.getLogger();

    public static void handleInteract(PacketPlayInUseEntity packet, PacketListenerPlayIn listener) {
        // Only a PlayerConnection listener is handled; for any other listener the packet is
        // ignored here.
        if (!(listener instanceof PlayerConnection connection))
            return;

        PlayerConnectionUtils.a(packet, connection, connection.f().x());

        final EntityPlayer player = connection.f();
        final CraftPlayer craftPlayer = player.getBukkitEntity();
        assert player.cD() != null;
        final CraftServer craftServer = player.cD().server_4;

        if (player.eE()) {
            return;
        }

        final WorldServer server = player.x();
        final Entity hitboxEntity = packet.a(server);
        if (hitboxEntity == player && !player.B_()) {
            connection.disconnect("Cannot interact with self!");
            return;
        }

        // These two calls run even when no entity was found, because the null check comes after
        // them.
        player.C();
        player.f(packet.b());

        if (hitboxEntity == null) return;

        // Interactions on a sub-hitbox are redirected to the entity it relays to
        Entity targetEntity = hitboxEntity;
        SubHitbox subHitbox = ModelEngineAPI.getModelTicker().getSubHitboxBone(hitboxEntity.co());
        if (subHitbox != null) {
            Entity relayed = server.a(subHitbox.getSubHitboxEntity().getRelayed().getEntityId());
            // If the relayed entity is missing or is the interacting player, the hitbox itself
            // stays the target.
            if (relayed != null && relayed != player) {
                targetEntity = relayed;
            }
        }

        // This check uses the target, so after relaying the relayed entity's da() must pass; the
        // reach check below measures to the hitbox entity instead.
        if (!server.p_().a(targetEntity.da())) {
            return;
        }

        if (!canInteract(player, hitboxEntity)) {
            return;
        }

        // Copied to a final local because the anonymous handler below captures it.
        final Entity finalTarget = targetEntity;
        packet.a(new PacketPlayInUseEntity.c() {
            public void a(EnumHand hand) {
                // A target that is itself a SubHitboxEntity only gets onFakeInteract and stops.
                // When the hitbox relayed to another entity, the hitbox first gets onRealInteract
                // and the target then goes through the normal interaction with its own Bukkit
                // event.
                if (finalTarget instanceof SubHitboxEntity subHitboxEntity) {
                    // EnumHand.a maps to HAND and anything else to OFF_HAND, while the event below
                    // maps EnumHand.b to OFF_HAND and the rest to HAND; with two hands, both give
                    // the same slot.
                    subHitboxEntity.onFakeInteract(craftPlayer, hand == EnumHand.a ? EquipmentSlot.HAND : EquipmentSlot.OFF_HAND);
                    return;
                } else if (hitboxEntity instanceof SubHitboxEntity subHitboxEntity) {
                    subHitboxEntity.onRealInteract(craftPlayer, hand == EnumHand.a ? EquipmentSlot.HAND : EquipmentSlot.OFF_HAND);
                }

                this.performInteraction(hand, EntityHuman::a,
                        new PlayerInteractEntityEvent(craftPlayer, finalTarget.getBukkitEntity(),
                                hand == EnumHand.b ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND));
            }
            public void a(EnumHand hand, Vec3D pos) {
                // An interact-at on a sub-hitbox target is dropped with no event; only the plain
                // interact callback reports it.
                if (finalTarget instanceof SubHitboxEntity) return;
                this.performInteraction(hand, (interactingPlayer, target, interactionHand) -> target.a(interactingPlayer, pos, interactionHand),
                        new PlayerInteractAtEntityEvent(craftPlayer, finalTarget.getBukkitEntity(),
                                new Vector(pos.c, pos.d, pos.e), hand == EnumHand.b ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND));
            }

            private void performInteraction(EnumHand hand, EntityInteraction action, PlayerInteractEntityEvent event) {
                // Read before the event and the action run, so the criterion trigger below gets
                // this earlier stack.
                final ItemStack itemStack = player.b(hand).o();
                final ItemStack itemInHand = player.b(hand);
                final boolean itemInHandAir = itemInHand != null && itemInHand.c().equals(Items.sG);
                final boolean badSync = itemInHandAir && finalTarget instanceof EntityInsentient;
                // Remembers the item from player.fA().f(), so the checks after the event can tell
                // whether it is gone or different.
                final Item bukkitType = player.fA().f() == null ? null
                        : player.fA().f().c();

                craftServer.getPluginManager().callEvent(event);

                // Each of the three resyncs below needs the event cancelled or the remembered item
                // gone or changed. Bucketable living targets are respawned when the item's l() is
                // Items.oI. Empty-handed interactions with an EntityInsentient resend its
                // attachment. The target's metadata is resent in every such case.
                if (finalTarget instanceof Bucketable
                        && finalTarget instanceof final EntityLiving entity
                        && bukkitType != null && bukkitType.l() == Items.oI
                        && (event.isCancelled() || player.fA().f() == null
                        || player.fA().f().c() != bukkitType)) {
                    connection.a(new PacketPlayOutSpawnEntity(entity));
                    player.bU.b();
                }

                if (badSync && (event.isCancelled() || player.fA().f() == null
                        || player.fA().f().c() != bukkitType)) {
                    connection.a(new PacketPlayOutAttachEntity(finalTarget, ((EntityInsentient)finalTarget).fz()));
                }

                if(event.isCancelled() || player.fA().f() == null
                        || player.fA().f().c() != bukkitType) {
                    connection.a(new PacketPlayOutEntityMetadata(finalTarget.ae(), finalTarget.ai(), true));
                }

                // The action runs only when the event is not cancelled. The criterion fires only
                // if the result's a() holds, and player.a(hand, true) runs only if b() holds as
                // well.
                if (!event.isCancelled()) {
                    final EnumInteractionResult enuminteractionresult = action.run(player, finalTarget, hand);
                    if (itemInHand != null && !itemInHand.b() && itemInHand.K() <= -1) {
                        player.bU.b();
                    }
                    if (enuminteractionresult.a()) {
                        CriterionTriggers.Q.a(player, itemStack, finalTarget);
                        if (enuminteractionresult.b()) {
                            player.a(hand, true);
                        }
                    }
                }
            }

            @Override
            public void a() {
                // Because && binds tighter than ||, hitting oneself counts only when player.B_()
                // is false, while items, orbs and arrows always cause a disconnect.
                if (hitboxEntity instanceof EntityItem
                        || hitboxEntity instanceof EntityExperienceOrb
                        || hitboxEntity instanceof EntityArrow
                        || hitboxEntity == player
                        && !player.B_()) {
                    connection.disconnect(CraftChatMessage.fromComponent(IChatBaseComponent.c("multiplayer.disconnect.invalid_entity_attacked")));
                    LOGGER.warn("Player {} tried to attack an invalid entity", player.X().getString());
                    return;
                }
                ItemStack itemstack = player.ez();
                // Unlike the interact callbacks, the attack is applied to hitboxEntity itself, not
                // to the relayed target.
                player.d(hitboxEntity);
                if (!itemstack.b() && itemstack.K() <= -1)
                    player.bU.b();
            }
        });
    }

    /**
     * Lets performInteraction run either the plain interact (EntityHuman::a) or the positioned one
     * through the same call.
     */
    @FunctionalInterface
    private interface EntityInteraction {

        EnumInteractionResult run(EntityPlayer player, Entity entity, EnumHand hand);
    }

    // Distance from the eye position to the closest point of the bounding box must be under 6 blocks
    private static boolean canInteract(EntityPlayer player, Entity hitboxEntity) {
        AxisAlignedBB aabb = hitboxEntity.cy();
        // On each axis, the offset from player.bj() to the box centre is reduced by half of
        // aabb.b(), c() or d() and floored at zero. Comparing the squared length to 36 avoids a
        // square root. For example, an offset of (4, 0, 3) with halves 0.5, 1 and 0.5 gives (3.5,
        // 0, 2.5), and 12.25 + 6.25 = 18.5 < 36.
        Vec3D vec = player.bj().d(aabb.f());
        Vector diff = new Vector(
                Math.max(Math.abs(vec.c) - aabb.b() / 2.0, 0),
                Math.max(Math.abs(vec.d) - aabb.c() / 2.0, 0),
                Math.max(Math.abs(vec.e) - aabb.d() / 2.0, 0));
        return diff.lengthSquared() < 36;
    }

    /**
     * Passes TMath the player's df(), dj() and dl() position, the facing from getDirection, the
     * box copied into a Bukkit BoundingBox, and a reach of 6.
     */
    private static boolean canInteractDir(EntityPlayer player, Entity hitboxEntity) {
        AxisAlignedBB aabb = hitboxEntity.cy();
        return TMath.isBoundingBoxWithinDistance(
                new Vector(player.df(), player.dj(), player.dl()),
                getDirection(player), new BoundingBox(aabb.a, aabb.b, aabb.c, aabb.d, aabb.e, aabb.f), 6);
    }

    /**
     * Turns the two angles, in degrees, into a unit vector. y is -sin(rotY), and the horizontal
     * part cos(rotY) is split into x by -sin(rotX) and z by cos(rotX). For example, both angles at
     * 0 give (0, 0, 1), and rotY 90 gives (0, -1, 0), up to rounding.
     */
    private static Vector getDirection(EntityPlayer player) {
        Vector vector = new Vector();
        double rotX = player.cg();
        double rotY = player.ds();
        vector.setY(-Math.sin(Math.toRadians(rotY)));
        double xz = Math.cos(Math.toRadians(rotY));
        vector.setX(-xz * Math.sin(Math.toRadians(rotX)));
        vector.setZ(xz * Math.cos(Math.toRadians(rotX)));
        return vector;
    }
}
