/*
 * Shows one model part to players as an armor stand driven by packets. The constructor builds an
 * armor stand at the location raised by offset, fills one equipment slot with a copy of the
 * configured item, and mirrors that slot in eeqB. spawn sends spawn, metadata and attribute
 * packets to one player, or to everyone in range when the player is null, and sends equipment
 * later through the model ticker's delayed task while the item is visible. The other mutators
 * change the local entity and broadcast the matching packet to every player in range of the
 * modeled entity.
 */
package com.peldalio.modelengine.nms.v1_18_R1.packet.entity;

import com.mojang.datafixers.util.Pair;
import com.peldalio.modelengine.api.ModelEngineAPI;
import com.peldalio.modelengine.api.model.AbstractArmorStand;
import com.peldalio.modelengine.api.model.ModeledEntity;
import com.peldalio.modelengine.api.model.PartEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.Vector3f;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutSpawnEntityLiving;
import net.minecraft.network.protocol.game.PacketPlayOutUpdateAttributes;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.decoration.EntityArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.World;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_18_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_18_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_18_R1.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.EulerAngle;

public class PacketArmorStandA extends AbstractArmorStand {

    /**
     * One-entry equipment list sent in place of eeqB while the item is hidden; it is static, so
     * every instance shares it.
     */
    private static final List<Pair<EnumItemSlot, ItemStack>> empty = Collections.singletonList(new Pair<>(EnumItemSlot.f, ItemStack.b));

    // NMS classes
    private final ModeledEntity modeledEntity;
    /**
     * The constructor does not add this stand to a world; its id and state supply every packet
     * built here, and spawnToWorld hands it to a world.
     */
    private final EntityArmorStand ent;

    // Info
    private org.bukkit.inventory.ItemStack item;

    // Packet info
    private final List<Pair<EnumItemSlot, ItemStack>> eeqB = new ArrayList<>();

    public PacketArmorStandA(Location location, PartEntity model) {
        super(model);
        // Copying the configured item keeps later meta changes on this part from touching the
        // configured item.
        item = new org.bukkit.inventory.ItemStack(ModelEngineAPI.api.getConfigManager().item);
        World world = ((CraftWorld) location.getWorld()).getHandle();
        // offset raises the stand above the location; setPosition and isSimilar apply the same
        // offset, so the three must stay in step.
        ent = new EntityArmorStand(world, location.getX(), location.getY() + offset, location.getZ());
        ent.o(location.getYaw());
        ent.l(location.getYaw());
        ent.j(true);
        ent.t(true);
        ent.d(true);
        ent.a(isSmall);
        // The slot and eeqB are filled before any spawn, since spawn and the visibility methods
        // send eeqB.
        setSlot(EnumItemSlot.f, CraftItemStack.asNMSCopy(item));
        modeledEntity = model.getActiveModel().getModeledEntity();
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntityLiving sel = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.ae(), ent.ai(), true);
        PacketPlayOutUpdateAttributes ua1 = new PacketPlayOutUpdateAttributes(ent.ae(), ent.ep().b());
        PacketPlayOutUpdateAttributes ua2 = new PacketPlayOutUpdateAttributes(ent.ae(), ent.ep().b());

        sendPackets(player, sel, emd, ua1, ua2);

        // Equipment goes out through the ticker's delayed task rather than with the spawn batch;
        // the lambda copies eeqB when it runs, so an item changed in the meantime is the one sent.
        if (isItemVisible())
            ModelEngineAPI.api.getModelManager().getModelTicker().registerDelayedTask(() -> {
                PacketPlayOutEntityEquipment eeq = new PacketPlayOutEntityEquipment(ent.ae(), new ArrayList<>(eeqB));
                sendPackets(player, eeq);
            });
    }

    @Override
    public void setPosition(Location location) {
        // No teleport is sent while both position and yaw stay within limits: with a resolution of
        // 0.05, a move from x 10.00 to 10.03 with unchanged yaw bytes sends nothing.
        if (!isSimilar(location, ModelEngineAPI.api.getConfigManager().movementResolution)) {
            ent.g(location.getX(), location.getY() + offset, location.getZ());
            ent.o(location.getYaw());
            ent.l(location.getYaw());

            PacketPlayOutEntityTeleport tp = new PacketPlayOutEntityTeleport(ent);
            sendPackets(tp);
        }
    }

    @Override
    public void setRotation(EulerAngle rotation) {
        // EulerAngle holds radians and the pose takes degrees, so an X of π/2 becomes 90.
        Vector3f headPose = toNMS(rotation);
        ent.a(headPose);

        // No need to update the head pose packet anymore
        if (!ent.ai().a())
            return;

        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.ae(), ent.ai(), false);
        sendPackets(metadata);
    }

    @Override
    public void setItem(org.bukkit.inventory.ItemStack item) {
        // setMeta stores the new item's own meta back and resends equipment while the item is
        // visible, so swapping the item updates clients at once.
        this.item = item;
        setMeta(this.item.getItemMeta());
    }

    @Override
    public void setMeta(ItemMeta meta) {
        // Mutates the held item, then refreshes the slot and eeqB even while hidden, so a later
        // setItemVisibility(true) shows the new meta; the packet is sent only while visible.
        this.item.setItemMeta(meta);
        setSlot(EnumItemSlot.f, CraftItemStack.asNMSCopy(item));
        PacketPlayOutEntityEquipment eeq = new PacketPlayOutEntityEquipment(ent.ae(), new ArrayList<>(eeqB));
        if (isItemVisible())
            sendPackets(eeq);
    }

    @Override
    public void despawn(Player player) {
        // A null player broadcasts the destroy to everyone in range.
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(ent.ae());
        sendPackets(player, destroy);
    }

    @Override
    public void spawnToWorld(org.bukkit.World world) {
        World w = ((CraftWorld) world).getHandle();
        w.b(ent);
    }

    @Override
    public void setItemVisibility(boolean visible) {
        // Broadcasts either a fresh copy of eeqB or the fixed empty list to everyone in range.
        super.setItemVisibility(visible);
        PacketPlayOutEntityEquipment eeq;
        if (visible)
            eeq = new PacketPlayOutEntityEquipment(ent.ae(), new ArrayList<>(eeqB));
        else
            eeq = new PacketPlayOutEntityEquipment(ent.ae(), empty);

        sendPackets(eeq);
    }

    @Override
    public ItemMeta getMeta() {
        return item.getItemMeta();
    }

    @Override
    public int getId() {
        return ent.ae();
    }

    // --- Shortcuts ---

    private void setSlot(EnumItemSlot slot, ItemStack item) {
        // eeqB always holds only the last slot set, so every equipment packet carries a single
        // pair.
        ent.a(slot, item);
        eeqB.clear();
        eeqB.add(new Pair<>(slot, item));
    }

    private void sendPackets(Packet<?>... packets) {
        for (Player pl : modeledEntity.getPlayerInRange()) {
            // Entries in range may be null or offline players; both are skipped.
            if (pl == null || !pl.isOnline())
                continue;

            NetworkManager nm = ((CraftPlayer) pl).getHandle().b.a();
            for (Packet<?> packet : packets)
                nm.a(packet);
        }
    }

    private void sendPackets(Player player, Packet<?>... packets) {
        // A null player falls back to the broadcast overload.
        if (player == null) {
            sendPackets(packets);
            return;
        }
        NetworkManager nm = ((CraftPlayer) player).getHandle().b.a();
        for (Packet<?> packet : packets)
            nm.a(packet);
    }

    private Vector3f toNMS(EulerAngle old) {
        return new Vector3f((float) Math.toDegrees(old.getX()), (float) Math.toDegrees(old.getY()), (float) Math.toDegrees(old.getZ()));
    }

    private boolean isSimilar(Location location, double resolution) {
        byte locRot = rotByte(location.getYaw());
        // The location yaw must match both rotation values read back from ent after byte
        // quantisation; a mismatch in either one forces a teleport.
        byte yRot = rotByte(ent.dm());
        byte yHeadRot = rotByte(ent.ce());

        return Math.abs(ent.dc() - location.getX()) < resolution &&
                Math.abs(ent.de() - location.getY() - offset) < resolution &&
                Math.abs(ent.di() - location.getZ()) < resolution &&
                yRot == locRot && yHeadRot == locRot;
    }

    private byte rotByte(float rot) {
        // Scales degrees to 256 steps per turn. 90 gives 64, and 270 gives 192, which narrows to
        // -64 just like -90. 1 gives 0, so turns under about 1.4 degrees are ignored.
        return (byte) (rot * 256.0F / 360.0F);
    }
}
