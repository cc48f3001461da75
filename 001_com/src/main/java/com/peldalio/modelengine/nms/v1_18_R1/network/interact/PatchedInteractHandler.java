/*
 * Replaces the server's handling of an entity-use packet so that clicks on a model's sub-hitbox
 * entity reach the entity it relays to. handleInteract resolves the clicked entity (fake) from the
 * packet and, when that entity maps to a SubHitbox bone, swaps in the relayed entity (host).
 * Before dispatching, it checks reach against the clicked entity's box. It then passes the packet
 * a callback whose three methods handle interact, interact-at and attack. The interact paths fire
 * a Bukkit event, resend entity state to the client when the event is cancelled or the held item
 * changed, and only then run the vanilla action.
 */
package com.peldalio.modelengine.nms.v1_18_R1.network.interact;

import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.bone.SubHitbox;
import com.peldalio.modelengine.api.nms.entity.fake.SubHitboxEntity;
import com.peldalio.modelengine.api.utils.math.TMath;

import net.minecraft.advancements.CriterionTriggers;
import net.minecraft.network.chat.ChatMessage;
import net.minecraft.network.protocol.PlayerConnectionUtils;
import net.minecraft.network.protocol.game.PacketListenerPlayIn;
import net.minecraft.network.protocol.game.PacketPlayInUseEntity;
import net.minecraft.network.protocol.game.PacketPlayOutAttachEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntityLiving;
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bukkit.craftbukkit.v1_18_R1.CraftServer;
import org.bukkit.craftbukkit.v1_18_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_18_R1.util.CraftChatMessage;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

public class PatchedInteractHandler {
    private static final Logger LOGGER = LogManager.getLogger();
    public static void handleInteract(PacketPlayInUseEntity packet, PacketListenerPlayIn handler) {
        if (!(handler instanceof PlayerConnection connection)) {
            return;
        }
        // This first call runs before any state is read from the connection or the player.
        PlayerConnectionUtils.a(packet, connection, connection.d().x());
        EntityPlayer player = connection.d();
        CraftPlayer craftPlayer = player.getBukkitEntity();

        assert player.cB() != null;
        CraftServer craftServer = player.cB().server;

        if (player.ew()) {
            return;
        }
        WorldServer level = player.x();
        Entity fake = packet.a(level);
        // host starts as the clicked entity and is replaced only by the sub-hitbox relay below;
        // fake keeps pointing at what the packet named.
        Entity host = fake;
        if (host == player && !player.B_()) {
            connection.disconnect("Cannot interact with self!");
            return;
        }
        player.C();
        player.f(packet.b());

        if (host == null) {
            return;
        }
        // Interactions on a sub-hitbox are relayed to the entity it belongs to
        SubHitbox subHitbox = ModelEngineAPI.getModelTicker().getSubHitboxBone(fake.cm());
        if (subHitbox != null) {
            Entity pe = level.a(subHitbox.getSubHitboxEntity().getRelayed().getEntityId());
            // The relay is ignored when the relayed entity cannot be found or is the player, so
            // host stays as the sub-hitbox entity itself.
            if (pe != null && pe != player) {
                host = pe;
            }
        }
        if (!level.p_().a(host.cW())) {
            return;
        }
        // Reach is measured against fake, the clicked box, not host, so a large model can be used
        // from any of its hitboxes that lies within range.
        if (!canInteract(player, fake)) {
            return;
        }
        // The callback can only capture effectively final locals, and host is reassigned above, so
        // it is copied here.
        Entity finalHost = host;
        packet.a(new PacketPlayInUseEntity.c() {
            // Reads the held item before the event fires and compares afterwards, so that plugin
            // changes to the hand can be detected.
            private void performInteraction(EnumHand hand, PatchedInteractHandler.EntityInteraction action, PlayerInteractEntityEvent event) {
                ItemStack itemstack = player.b(hand).m();
                ItemStack itemInHand = player.b(hand);
                boolean hasLead = (itemInHand != null && itemInHand.c() == Items.rP) && finalHost instanceof EntityInsentient;
                Item origItem = player.fq().f() == null ? null : player.fq().f().c();
                craftServer.getPluginManager().callEvent(event);
                // If the event is cancelled or the item from player.fq().f() changed, the client
                // may already have acted on its own prediction, so the packets below resend
                // finalHost's spawn, attachment or metadata to bring its view back in line with
                // the server.
                if (finalHost instanceof Bucketable && finalHost instanceof EntityLiving && origItem != null && origItem.k() == Items.nX
                        && (event.isCancelled() || player.fq().f() == null || player.fq().f().c() != origItem)) {
                    connection.a(new PacketPlayOutSpawnEntityLiving((EntityLiving) finalHost));
                    player.bW.b();
                }
                if (hasLead && (event.isCancelled() || player.fq().f() == null || player.fq().f().c() != origItem)) {
                    connection.a(new PacketPlayOutAttachEntity(finalHost, ((EntityInsentient) finalHost).fq()));
                }
                if (event.isCancelled() || player.fq().f() == null || player.fq().f().c() != origItem) {
                    connection.a(new PacketPlayOutEntityMetadata(finalHost.ae(), finalHost.ai(), true));
                }
                // The vanilla action runs only for an event that was not cancelled, and it always
                // runs after the state resync above.
                if (!event.isCancelled()) {
                    EnumInteractionResult enuminteractionresult = action.run(player, finalHost, hand);
                    if (itemInHand != null && !itemInHand.b() && itemInHand.I() <= -1) {
                        player.bW.b();
                    }
                    if (enuminteractionresult.a()) {
                        CriterionTriggers.P.a(player, itemstack, finalHost);
                        if (enuminteractionresult.b()) {
                            player.a(hand, true);
                        }
                    }
                }
            }

            @Override
            public void a(EnumHand hand) {
                // If finalHost is still a SubHitboxEntity, no relay target was found, so the
                // hitbox gets its own fake-interact callback and no event is fired.
                if (finalHost instanceof SubHitboxEntity subHit) {
                    subHit.onFakeInteract(craftPlayer,
                            hand == EnumHand.a ? org.bukkit.inventory.EquipmentSlot.HAND : org.bukkit.inventory.EquipmentSlot.OFF_HAND);
                    return;
                }
                // When the relay succeeded, the clicked hitbox is notified through onRealInteract
                // and the interaction still goes on to the relayed host.
                if (fake instanceof SubHitboxEntity subHit2) {
                    subHit2.onRealInteract(craftPlayer,
                            hand == EnumHand.a ? org.bukkit.inventory.EquipmentSlot.HAND : org.bukkit.inventory.EquipmentSlot.OFF_HAND);
                }

                performInteraction(hand, EntityHuman::a, new PlayerInteractEntityEvent(
                        craftPlayer,
                        finalHost.getBukkitEntity(),
                        (hand == EnumHand.b) ? org.bukkit.inventory.EquipmentSlot.OFF_HAND : org.bukkit.inventory.EquipmentSlot.HAND));
            }

            @Override
            public void a(EnumHand hand, Vec3D vector) {
                // Interact-at clicks on an unrelayed hitbox are dropped with no callback and no
                // event.
                if (finalHost instanceof SubHitboxEntity) {
                    return;
                }
                performInteraction(hand, (entityhuman, entity, enumhand) -> entity.a(entityhuman, vector, enumhand), new PlayerInteractAtEntityEvent(
                        craftPlayer,
                        finalHost.getBukkitEntity(),
                        new Vector(vector.b, vector.c, vector.d),
                        (hand == EnumHand.b) ? org.bukkit.inventory.EquipmentSlot.OFF_HAND : org.bukkit.inventory.EquipmentSlot.HAND));
            }

            @Override
            public void a() {
                // An attack goes to fake, not the relayed host; items, experience orbs, arrows and
                // the player itself (unless player.B_() is true) end in a disconnect instead.
                if (!(fake instanceof EntityItem) && !(fake instanceof EntityExperienceOrb)
                        && !(fake instanceof EntityArrow) && (fake != player || player.B_())) {
                    ItemStack itemInHand = player.er();
                    player.d(fake);
                    if (!itemInHand.b() && itemInHand.I() <= -1) {
                        player.bW.b();
                    }
                } else {
                    connection.disconnect(CraftChatMessage.fromComponent(new ChatMessage("multiplayer.disconnect.invalid_entity_attacked")));
                    LOGGER.warn("Player {} tried to attack an invalid entity", player.X().getString());
                }

            }
        });
    }
    // Reach check: distance from the player's eyes to the nearest point of the target's box
    private static boolean canInteract(EntityPlayer player, Entity target) {
        // Because the squared length is compared with range squared, no square root is needed. For
        // example, |diff.b| = 3 with bb.b() = 1 gives 2.5 on that axis, and if the other axes
        // clamp to 0 then 6.25 < 36 passes. An axis where |diff| is smaller than half the extent
        // contributes 0.
        double range = 6.0;
        AxisAlignedBB bb = target.cw();

        Vec3D eyePos = player.bg();
        Vec3D boxCenter = bb.f();
        Vec3D diff = eyePos.d(boxCenter);

        Vector vecDiff = new Vector(
                Math.max(Math.abs(diff.b) - bb.b() / 2, 0.0),
                Math.max(Math.abs(diff.c) - bb.c() / 2, 0.0),
                Math.max(Math.abs(diff.d) - bb.d() / 2, 0.0));
        return vecDiff.lengthSquared() < (range * range);
    }

    /**
     * Casts a ray from the player's position along getDirection and asks TMath whether the
     * target's box lies within 6 blocks along it.
     */
    private static boolean canInteractDir(EntityPlayer player, Entity target) {
        AxisAlignedBB bb = target.cw();
        return TMath.isBoundingBoxWithinDistance(
                new Vector(player.dc(), player.dg(), player.di()),
                getDirection(player),
                new BoundingBox(bb.a, bb.b, bb.c, bb.d, bb.e, bb.f),
                6);
    }

    /**
     * Builds a unit vector from two angles; for example, both at 0 gives (0, 0, 1), while rotY =
     * 90 gives (0, -1, 0) with the x and z parts at 0.
     */
    private static Vector getDirection(EntityPlayer player) {
        Vector vector = new Vector();

        double rotX = player.ce();
        double rotY = player.dn();

        vector.setY(-Math.sin(Math.toRadians(rotY)));

        double xz = Math.cos(Math.toRadians(rotY));
        vector.setX(-xz * Math.sin(Math.toRadians(rotX)));
        vector.setZ(xz * Math.cos(Math.toRadians(rotX)));

        return vector;
    }

    @FunctionalInterface
    private interface EntityInteraction {
        EnumInteractionResult run(EntityPlayer entityhuman, Entity entity, EnumHand enumhand);
    }
}
