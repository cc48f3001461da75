/*
 * Handles a use-entity packet for a player connection, redirecting interactions aimed at a model's
 * sub-hitbox to the entity that hitbox relays to. handleInteract resolves the clicked entity
 * through the packet and swaps in the relayed entity when the model ticker knows a sub-hitbox for
 * it. It then checks range against the clicked entity and hands the packet an anonymous callback.
 * The interact branches fire a Bukkit event, resend entity state when the event or held item
 * changed, and run the interaction only if the event was not cancelled; the attack branch attacks
 * the clicked entity.
 */
package com.peldalio.modelengine.nms.v1_19_R3.network.interact;

import com.mojang.datafixers.util.Pair;
import com.mojang.logging.LogUtils;
import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.bone.SubHitbox;
import com.peldalio.modelengine.api.nms.entity.fake.SubHitboxEntity;
import com.peldalio.modelengine.api.utils.math.TMath;

import java.util.Arrays;
import java.util.stream.Collectors;

import net.minecraft.advancements.CriterionTriggers;
import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.protocol.PlayerConnectionUtils;
import net.minecraft.network.protocol.game.PacketListenerPlayIn;
import net.minecraft.network.protocol.game.PacketPlayInUseEntity;
import net.minecraft.network.protocol.game.PacketPlayOutAttachEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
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
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.animal.Bucketable;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.item.EntityItem;
import net.minecraft.world.entity.player.EntityHuman;
import net.minecraft.world.entity.projectile.EntityArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AxisAlignedBB;
import net.minecraft.world.phys.Vec3D;

import org.bukkit.craftbukkit.v1_19_R3.CraftServer;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_19_R3.util.CraftChatMessage;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;
import org.slf4j.Logger;

public class PatchedInteractHandler {

    private static final Logger LOGGER = LogUtils.getLogger();

    public static void handleInteract(PacketPlayInUseEntity packet, PacketListenerPlayIn listener) {
        if (listener instanceof PlayerConnection connection) {
            PlayerConnectionUtils.a(packet, connection, connection.f().x());
            EntityPlayer player = connection.f();
            final CraftPlayer craftPlayer = player.getBukkitEntity();
            assert player.cH() != null;
            final CraftServer craftServer = player.cH().server_6;

            if (player.eP()) {
                return;
            }
            WorldServer server = player.x();
            Entity hitboxEntity = packet.a(server);
            if (hitboxEntity == player && !player.F_()) {
                connection.disconnect("Cannot interact with self!");
                return;
            }

            player.C();
            player.f(packet.a());
            // A packet whose entity id resolves to nothing still reaches player.C() and
            // player.f(...) above before returning here.
            if (hitboxEntity == null) {
                return;
            }

            // Redirect the interaction to the entity the sub-hitbox relays to
            Entity targetEntity = hitboxEntity;
            // The lookup is keyed by hitboxEntity.cs(). When a sub-hitbox is found and its relayed
            // id resolves in this world to an entity other than the player, that entity becomes
            // the target; a relay pointing back at the player leaves the clicked hitbox as the
            // target.
            SubHitbox subHitbox = ModelEngineAPI.getModelTicker().getSubHitboxBone(hitboxEntity.cs());
            if (subHitbox != null) {
                Entity subHitboxEntity = server.a(subHitbox.getSubHitboxEntity().getRelayed().getEntityId());
                if (subHitboxEntity != null) {
                    if (subHitboxEntity != player) {
                        targetEntity = subHitboxEntity;
                    }
                }
            }
            if (!server.p_().a(targetEntity.dg())) {
                return;
            }

            // Range is measured against the clicked hitbox entity rather than the relay target, so
            // a relayed entity far from the player can still be reached through a nearby hitbox.
            if (!canInteract(player, hitboxEntity)) {
                return;
            }

            final Entity finalTarget = targetEntity;
            packet.a(new PacketPlayInUseEntity.c() {
                @Override
                public void a(EnumHand hand) {
                    // When the target itself is a sub-hitbox entity, only the fake-interact hook
                    // runs and no Bukkit event fires. EnumHand.a maps to HAND here, and the event
                    // mapping below, which tests EnumHand.b, yields the same slot for either hand.
                    if (finalTarget instanceof SubHitboxEntity subHitboxEntity) {
                        subHitboxEntity.onFakeInteract(craftPlayer, hand == EnumHand.a ? EquipmentSlot.HAND : EquipmentSlot.OFF_HAND);
                        return;
                    }

                    // A clicked sub-hitbox that relayed to another entity is told about the real
                    // interaction before the event for the relay target fires.
                    if (hitboxEntity instanceof SubHitboxEntity subHitboxEntity) subHitboxEntity.onRealInteract(craftPlayer, hand == EnumHand.a ? EquipmentSlot.HAND : EquipmentSlot.OFF_HAND);

                    performInteraction(hand, EntityHuman::a, new PlayerInteractEntityEvent(craftPlayer, finalTarget.getBukkitEntity(), (hand == EnumHand.b) ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND));
                }

                public void a(EnumHand hand, Vec3D pos) {
                    // Position-based interactions on a sub-hitbox target are dropped entirely,
                    // with no hook call and no event.
                    if (finalTarget instanceof SubHitboxEntity) {
                        return;
                    }

                    performInteraction(hand, (human, target, interactHand) -> target.a(human, pos, interactHand), new PlayerInteractAtEntityEvent(craftPlayer, finalTarget.getBukkitEntity(), new Vector(pos.c, pos.d, pos.e), (hand == EnumHand.b) ? org.bukkit.inventory.EquipmentSlot.OFF_HAND : org.bukkit.inventory.EquipmentSlot.HAND));
                }

                @Override
                public void a() {
                    // Attacks use hitboxEntity, not the relay target. Items, experience orbs,
                    // arrows and the player itself (unless player.F_() is true) are rejected with
                    // a disconnect and a logged warning.
                    if (!(hitboxEntity instanceof EntityItem) && !(hitboxEntity instanceof EntityExperienceOrb) && !(hitboxEntity instanceof EntityArrow) && (hitboxEntity != player || player.F_())) {
                        ItemStack itemInHand = player.eK();

                        player.d(hitboxEntity);
                        if (!itemInHand.b() && itemInHand.K() <= -1) {
                            player.bP.b();
                        }
                    } else {
                        connection.disconnect(CraftChatMessage.fromComponent(IChatBaseComponent.c("multiplayer.disconnect.invalid_entity_attacked")));
                        LOGGER.warn("Player {} tried to attack an invalid entity", player.Z().getString());
                    }
                }

                // Item state is recorded before the event fires. Afterwards, a cancelled event or
                // a changed item in player.fJ() is detected by comparing against origItem, and
                // each resync step below keys on that.
                private void performInteraction(EnumHand hand, PatchedInteractHandler.EntityInteraction interaction, PlayerInteractEntityEvent event) {
                    // itemInHand is captured before the event and interaction run, and it is the
                    // stack given to the criterion trigger; stack is the one checked after the
                    // interaction.
                    ItemStack itemInHand = player.b(hand).o();
                    ItemStack stack = player.b(hand);
                    boolean triggerLeashUpdate = stack != null && stack.c() == Items.tM && finalTarget instanceof EntityInsentient;
                    Item origItem = player.fJ().f() == null ? null : player.fJ().f().c();

                    craftServer.getPluginManager().callEvent(event);

                    // For a living Bucketable target, when origItem.k() is Items.pH and the event
                    // was cancelled or the item changed, the target's spawn packet is sent to this
                    // player again.
                    if ((finalTarget instanceof Bucketable && finalTarget instanceof EntityLiving && origItem != null && origItem.k() == Items.pH) && (event.isCancelled() || player.fJ().f() == null || player.fJ().f().c() != origItem)) {
                        connection.a(new PacketPlayOutSpawnEntity(finalTarget));
                        player.bP.b();
                    }

                    if (triggerLeashUpdate && (event.isCancelled() || player.fJ().f() == null || player.fJ().f().c() != origItem)) {
                        connection.a(new PacketPlayOutAttachEntity(finalTarget, ((EntityInsentient) finalTarget).fJ()));
                    }

                    // Under the same condition, the target is refreshed for this player, and an
                    // Allay also gets an equipment packet listing every EnumItemSlot.
                    if (event.isCancelled() || player.fJ().f() == null || player.fJ().f().c() != origItem) {
                        finalTarget.aj().refresh(player);
                        if (finalTarget instanceof Allay) {
                            connection.a(new PacketPlayOutEntityEquipment(finalTarget.af(), Arrays.stream(EnumItemSlot.values()).map(slot -> Pair.of(slot, ((EntityLiving) finalTarget).c(slot).o())).collect(Collectors.toList())));
                            player.bP.b();
                        }
                    }

                    // The interaction runs only for an uncancelled event; result.a() gates the
                    // criterion trigger, and result.b() further gates player.a(hand, true).
                    if (!event.isCancelled()) {
                        EnumInteractionResult result = interaction.run(player, finalTarget, hand);

                        if (stack != null && !stack.b() && stack.K() <= -1) {
                            player.bP.b();
                        }

                        if (result.a()) {
                            CriterionTriggers.Q.a(player, itemInHand, finalTarget);
                            if (result.b()) {
                                player.a(hand, true);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Lets both interact callbacks share performInteraction: one passes EntityHuman::a, the other
     * a lambda that adds the click position.
     */
    @FunctionalInterface
    private interface EntityInteraction {

        EnumInteractionResult run(EntityPlayer player, Entity entity, EnumHand hand);
    }

    private static boolean canInteract(EntityPlayer player, Entity entity) {
        AxisAlignedBB bb = entity.cD();
        Vec3D diff = player.bk().d(bb.f());
        // Per axis, the offset is reduced by half the box measure and clamped at zero, giving the
        // gap to the box. For example, a component of 7 with a measure of 2 gives 6, and 36 fails
        // the strict test against 6 * 6, while 5.9 would pass.
        Vector pos = new Vector(Math.max(Math.abs(diff.c) - (bb.b() / 2), 0), Math.max(Math.abs(diff.d) - (bb.c() / 2), 0), Math.max(Math.abs(diff.e) - (bb.d() / 2), 0));
        double distanceSquared = pos.lengthSquared();
        return distanceSquared < 6 * 6;
    }

    private static boolean canInteractDir(EntityPlayer player, Entity entity) {
        AxisAlignedBB bb = entity.cD();
        // Passes the player's coordinates from dl(), dp() and dr(), the facing vector from
        // getDirection and the entity's box to TMath with a reach of 6.
        return TMath.isBoundingBoxWithinDistance(
                new Vector(player.dl(), player.dp(), player.dr()),
                getDirection(player),
                new BoundingBox(bb.a, bb.b, bb.c, bb.d, bb.e, bb.f),
                6
        );
    }

    private static Vector getDirection(EntityPlayer player) {
        Vector dir = new Vector();
        double rotX = player.ck();
        double rotY = player.dy();

        // rotY drives the vertical part and rotX the horizontal one, and the result is always unit
        // length. With both angles 0 the vector is (0, 0, 1), rotX 90 gives about (-1, 0, 0) and
        // rotY 90 gives about (0, -1, 0).
        dir.setY(-Math.sin(Math.toRadians(rotY)));

        double xz = Math.cos(Math.toRadians(rotY));

        dir.setX(-xz * Math.sin(Math.toRadians(rotX)));
        dir.setZ(xz * Math.cos(Math.toRadians(rotX)));

        return dir;
    }
}
