/*
 * Handles a player's entity-use packet on the server, redirecting clicks on a model sub-hitbox to
 * the entity that sub-hitbox relays to before running the interaction. handleInteract checks the
 * sender, resolves the target, swaps in the relayed entity when the model ticker returns a
 * sub-hitbox bone for it, and drops targets that fail the reach test in canInteract. It then
 * passes the packet an anonymous callback object with three cases: a plain interact, an interact
 * at a position, and an attack. performInteraction fires the Bukkit event, resends entity packets
 * to the client when the event was cancelled or the held item changed, and runs the interaction
 * only if the event was not cancelled.
 */
package com.peldalio.modelengine.nms.v1_19_0_R1.network.interact;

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
    @SuppressWarnings("unchecked")
    public static void handleInteract(PacketPlayInUseEntity packet, PacketListenerPlayIn packetIn) {
        // Any listener other than a PlayerConnection drops the packet unhandled.
        if (!(packetIn instanceof PlayerConnection playerConnection))
            return;
        PlayerConnectionUtils.a(packet, playerConnection, playerConnection.e().x());
        EntityPlayer player = playerConnection.e();
        CraftPlayer craftPlayer = player.getBukkitEntity();
        // The assert only runs with assertions enabled; otherwise a null here fails on the next
        // line.
        assert player.cE() != null;
        CraftServer craftServer = player.cE().server_4;
        if (player.eF())
            return;
        WorldServer world = player.x();
        Entity entity = packet.a(world);

        // Targeting oneself disconnects the player unless B_() is true for them.
        if (entity == player && !player.B_()) {
            playerConnection.disconnect("Cannot interact with self!");
            return;
        }
        player.C();
        player.f(packet.b());

        if (entity == null)
            return;

        // Redirect the interaction to the entity the sub-hitbox belongs to
        Entity relayed = entity;
        SubHitbox relayedBoneTicker = ModelEngineAPI.getModelTicker().getSubHitboxBone(entity.cp());
        if (relayedBoneTicker != null) {
            Entity relayedEntity = world.a(relayedBoneTicker.getSubHitboxEntity().getRelayed().getEntityId());
            // The original target is kept when the relayed id resolves to nothing in this world or
            // to the acting player.
            if (relayedEntity != null && relayedEntity != player)
                relayed = relayedEntity;
        }

        if (!world.p_().a(relayed.db()))
            return;

        // Reach is measured against the entity that was actually clicked, which may be the
        // sub-hitbox, not the relayed one.
        if (!canInteract(player, entity))
            return;

        // relayed is reassigned above, so the anonymous class needs this final copy to capture it.
        final Entity finalRelayed = relayed;
        packet.a(new PacketPlayInUseEntity.c() {
            private void performInteraction(EnumHand hand, EntityInteraction handler, PlayerInteractEntityEvent event) {
                // itemStackCopy is read before the event and the interaction run, and it is the
                // stack later passed to the criterion trigger.
                ItemStack itemStackCopy = player.b(hand).o();
                ItemStack itemStack = player.b(hand);
                boolean flag = itemStack != null && itemStack.c() == Items.sG && finalRelayed instanceof EntityInsentient;
                // heldItem is captured before the event so the checks below can tell whether event
                // handlers changed what the player holds.
                Item heldItem = player.fB().f() == null ? null : player.fB().f().c();
                craftServer.getPluginManager().callEvent(event);

                // For a Bucketable living entity, when the event was cancelled or the held item
                // changed, the entity's spawn packet is resent to the client.
                if (finalRelayed instanceof Bucketable && finalRelayed instanceof EntityLiving && heldItem != null && heldItem.l() == Items.oI && (event.isCancelled() || player.fB().f() == null || player.fB().f().c() != heldItem)) {
                    playerConnection.a(new PacketPlayOutSpawnEntity((EntityLiving) finalRelayed));
                    player.bU.b();
                }

                if (flag && (event.isCancelled() || player.fB().f() == null || player.fB().f().c() != heldItem))
                    playerConnection.a(new PacketPlayOutAttachEntity(finalRelayed, ((EntityInsentient) finalRelayed).fA()));

                // Metadata is resent whenever the event was cancelled or the held item no longer
                // matches heldItem, so the client view matches the server.
                if (event.isCancelled() || player.fB().f() == null || player.fB().f().c() != heldItem)
                    playerConnection.a(new PacketPlayOutEntityMetadata(finalRelayed.ae(), finalRelayed.ai(), true));

                // The interaction itself only runs for an uncancelled event, and the criterion
                // trigger only fires when the result passes its a() check.
                if (!event.isCancelled()) {
                    EnumInteractionResult interactionResult = handler.run(player, finalRelayed, hand);
                    if (itemStack != null && !itemStack.b() && itemStack.K() <= -1)
                        player.bU.b();
                    if (interactionResult.a()) {
                        CriterionTriggers.Q.a(player, itemStackCopy, finalRelayed);
                        if (interactionResult.b())
                            player.a(hand, true);
                    }
                }
            }

            public void a(EnumHand hand) {
                // A click that resolved to a sub-hitbox entity goes only to its fake hook; no
                // Bukkit event is fired.
                if (finalRelayed instanceof SubHitboxEntity sfe) {
                    sfe.onFakeInteract(craftPlayer, hand == EnumHand.a ? EquipmentSlot.HAND : EquipmentSlot.OFF_HAND);
                    return;
                }
                // When the clicked entity is a sub-hitbox that relayed elsewhere, its real hook
                // fires and the normal interaction still runs on the relayed entity.
                if (entity instanceof SubHitboxEntity sfe)
                    sfe.onRealInteract(craftPlayer, hand == EnumHand.a ? EquipmentSlot.HAND : EquipmentSlot.OFF_HAND);

                performInteraction(hand, EntityHuman::a, new PlayerInteractEntityEvent(craftPlayer, finalRelayed.getBukkitEntity(), hand == EnumHand.b ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND));
            }

            public void a(EnumHand hand, Vec3D pos) {
                // Positioned interacts on a sub-hitbox entity are dropped entirely.
                if (finalRelayed instanceof SubHitboxEntity)
                    return;

                performInteraction(hand, (player, entity, modifierHand) -> entity.a(player, pos, modifierHand), new PlayerInteractAtEntityEvent(craftPlayer, finalRelayed.getBukkitEntity(), new Vector(pos.c, pos.d, pos.e), hand == EnumHand.b ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND));
            }

            public void a() {
                // Attacks use the clicked entity, not the relayed one. Items, experience orbs,
                // arrows and the player themself (unless B_() holds) end in a disconnect with the
                // invalid-entity message and a warning log.
                if (!(entity instanceof EntityItem) && !(entity instanceof EntityExperienceOrb) && !(entity instanceof EntityArrow) && (entity != player || player.B_())) {
                    ItemStack itemstack = player.eA();
                    player.d(entity);
                    if (!itemstack.b() && itemstack.K() <= -1)
                        player.bU.b();
                } else {
                    playerConnection.disconnect( CraftChatMessage.fromComponent(IChatBaseComponent.c("multiplayer.disconnect.invalid_entity_attacked")));
                    LOGGER.warn("Player {} tried to attack an invalid entity", player.X().getString());
                }
            }
        });
    }

    /**
     * Lets plain and positioned interacts share performInteraction, differing only in which entity
     * method runs.
     */
    @FunctionalInterface
    private interface EntityInteraction {
        EnumInteractionResult run(EntityPlayer player, Entity entity, EnumHand hand);
    }

    /**
     * Per axis, takes the absolute component of nearest, subtracts half of b(), c() or d() and
     * clamps at zero. For example, offsets (5, 1, 0) with halves (0.3, 0.9, 0.3) give (4.7, 0.1,
     * 0) and a squared length of 22.1, which passes.
     */
    private static boolean canInteract(EntityPlayer player, Entity entity) {
        AxisAlignedBB box = entity.cz();
        Vec3D vec3d = player.bk();
        Vec3D nearest = vec3d.d(box.f());
        Vector nearestVec = new Vector(nearest.c, nearest.d, nearest.e);
        double distance_x = Math.max(Math.abs(nearestVec.getX()) - box.b() / 2d, 0);
        double distance_y = Math.max(Math.abs(nearestVec.getY()) - box.c() / 2d, 0);
        double distance_z = Math.max(Math.abs(nearestVec.getZ()) - box.d() / 2d, 0);

        // Comparing squared lengths avoids a square root, and the strict test means a distance of
        // exactly 6 fails.
        return new Vector(distance_x, distance_y, distance_z).lengthSquared() < 6*6;
    }

    /**
     * Passes the player's position, look direction and a Bukkit copy of the entity's box to TMath
     * with a range of 6.
     */
    private static boolean canInteractDir(EntityPlayer player, Entity entity) {
        AxisAlignedBB box = entity.cz();
        return TMath.isBoundingBoxWithinDistance(
                new Vector(player.dg(), player.dk(), player.dm()),
                getDirection(player),
                new BoundingBox(box.a, box.b, box.c, box.d, box.e, box.f),
                6
        );
    }

    /**
     * Builds a unit vector from the two angles: y = -sin(rotY), x = -cos(rotY)·sin(rotX), z =
     * cos(rotY)·cos(rotX). For example, rotX = 0 and rotY = 0 give (0, 0, 1), and rotY = 90 gives
     * (0, -1, 0).
     */
    private static Vector getDirection(EntityPlayer player) {
        Vector dir = new Vector();
        double rotX = player.ch();
        double rotY = player.dt();
        dir.setY(-Math.sin(Math.toRadians(rotY)));
        double xz = Math.cos(Math.toRadians(rotY));
        dir.setX(-xz * Math.sin(Math.toRadians(rotX)));
        dir.setZ(xz * Math.cos(Math.toRadians(rotX)));
        return dir;
    }
}
