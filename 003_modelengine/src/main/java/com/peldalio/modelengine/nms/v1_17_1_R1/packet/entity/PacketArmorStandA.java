/*
 * Shows one model part to players as an invisible, silent marker armor stand driven by packets.
 * The constructor places the stand at the part location plus offset and puts the configured item
 * in slot f. spawn and despawn target one player or, given null, every online player in the
 * modeled entity's range. The setters change the stand and then broadcast only the changed state.
 * eeqB mirrors slot f so equipment packets can be rebuilt at any time.
 */
package com.peldalio.modelengine.nms.v1_17_1_R1.packet.entity;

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
import org.bukkit.craftbukkit.v1_17_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_17_R1.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.EulerAngle;

public class PacketArmorStandA extends AbstractArmorStand {

    /**
     * Sent instead of eeqB when the item is hidden; it puts ItemStack.b in slot f.
     */
    private static final List<Pair<EnumItemSlot, ItemStack>> empty = Collections.singletonList(new Pair<>(EnumItemSlot.f, ItemStack.b));

    private final ModeledEntity modeledEntity;
    private final EntityArmorStand ent;
    private org.bukkit.inventory.ItemStack item = new org.bukkit.inventory.ItemStack(ModelEngineAPI.api.getConfigManager().item);
    /**
     * Holds exactly one pair after construction: the slot and item last passed to setSlot.
     */
    private final List<Pair<EnumItemSlot, ItemStack>> eeqB = new ArrayList<>();

    public PacketArmorStandA(Location location, PartEntity model) {
        super(model);

        // Setup ArmorStand
        World world = ((CraftWorld) location.getWorld()).getHandle();
        // offset is added to y here and subtracted again in isSimilar, so the two must stay
        // consistent.
        ent = new EntityArmorStand(world, location.getX(), location.getY() + offset, location.getZ());
        ent.setYRot(location.getYaw());
        ent.setHeadRotation(location.getYaw());

        ent.setInvisible(true);
        ent.setMarker(true);
        ent.setSilent(true);
        ent.setSmall(isSmall);
        // Goes through setSlot rather than ent.setSlot so eeqB is filled before any spawn.
        setSlot(EnumItemSlot.f, CraftItemStack.asNMSCopy(item));

        modeledEntity = model.getActiveModel().getModeledEntity();
    }

    @Override
    public void spawn(Player player) {
        PacketPlayOutSpawnEntityLiving sel = new PacketPlayOutSpawnEntityLiving(ent);
        PacketPlayOutEntityMetadata emd = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), true);
        PacketPlayOutUpdateAttributes ua1 = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().b());
        PacketPlayOutUpdateAttributes ua2 = new PacketPlayOutUpdateAttributes(ent.getId(), ent.getAttributeMap().b());

        sendPackets(player, sel, emd, ua1, ua2);
        // The lambda reads eeqB and player when the delayed task runs, so it sends the item
        // current at that moment; a null player means all players in range.
        if (isItemVisible())
            ModelEngineAPI.api.getModelManager().getModelTicker().registerDelayedTask(() -> {

                PacketPlayOutEntityEquipment eeq = new PacketPlayOutEntityEquipment(ent.getId(), new ArrayList<>(eeqB));
                sendPackets(player, eeq);
            });
    }

    @Override
    public void setPosition(Location location) {
        // Nothing is sent unless some axis moved by at least movementResolution or a yaw byte
        // changed.
        if (!isSimilar(location, ModelEngineAPI.api.getConfigManager().movementResolution)) {
            ent.g(location.getX(), location.getY() + offset, location.getZ());
            ent.setYRot(location.getYaw());
            ent.setHeadRotation(location.getYaw());

            PacketPlayOutEntityTeleport tp = new PacketPlayOutEntityTeleport(ent);
            sendPackets(tp);
        }
    }

    @Override
    public void setRotation(EulerAngle rotation) {
        // Radians become degrees, e.g. pi/2 on X gives 90 in the x component.
        Vector3f headPose = toNMS(rotation);
        ent.setHeadPose(headPose);

        // Metadata goes out only when ent.getDataWatcher().a() returns true; the packet is built
        // with false, unlike the one in spawn.
        if (!ent.getDataWatcher().a())
            return;

        PacketPlayOutEntityMetadata metadata = new PacketPlayOutEntityMetadata(ent.getId(), ent.getDataWatcher(), false);
        sendPackets(metadata);
    }

    @Override
    public void setItem(org.bukkit.inventory.ItemStack item) {
        this.item = item;
        // Routed through setMeta so the slot, eeqB and, while the item is visible, the clients are all updated.
        setMeta(item.getItemMeta());
    }

    @Override
    public void setMeta(ItemMeta meta) {
        item.setItemMeta(meta);
        // Copies item again after the meta change so the stand's slot and eeqB hold the updated
        // stack.
        setSlot(EnumItemSlot.f, CraftItemStack.asNMSCopy(item));

        // While hidden, clients keep the empty equipment; the new item reaches them with the next
        // setItemVisibility(true) or spawn.
        if (!isItemVisible())
            return;

        PacketPlayOutEntityEquipment eeq = new PacketPlayOutEntityEquipment(ent.getId(), new ArrayList<>(eeqB));
        sendPackets(eeq);
    }

    @Override
    public void despawn(Player player) {
        PacketPlayOutEntityDestroy destroy = new PacketPlayOutEntityDestroy(new int[]{ent.getId()});
        sendPackets(player, destroy);
    }

    @Override
    public void spawnToWorld(org.bukkit.World world) {
        World w = ((CraftWorld) world).getHandle();
        w.addEntity(ent);
    }

    @Override
    public void setItemVisibility(boolean visible) {
        // Sends to everyone in range on every call, even if visibility did not change.
        super.setItemVisibility(visible);
        PacketPlayOutEntityEquipment eeq;
        if (visible) {
            eeq = new PacketPlayOutEntityEquipment(ent.getId(), new ArrayList<>(eeqB));
        } else {
            eeq = new PacketPlayOutEntityEquipment(ent.getId(), empty);
        }
        sendPackets(eeq);
    }

    @Override
    public ItemMeta getMeta() {
        return item.getItemMeta();
    }

    @Override
    public int getId() {
        return ent.getId();
    }

    private void setSlot(EnumItemSlot slot, ItemStack item) {
        ent.setSlot(slot, item);

        eeqB.clear();
        eeqB.add(new Pair<>(slot, item));
    }

    private void sendPackets(Packet<?>... packets) {
        // Null or offline entries are skipped; packets go out in argument order through
        // getHandle().b.a().
        for (Player pl : modeledEntity.getPlayerInRange()) {
            if (pl == null || !pl.isOnline())
                continue;

            NetworkManager nm = ((CraftPlayer) pl).getHandle().b.a();
            for (Packet<?> packet : packets)
                nm.sendPacket(packet);
        }
    }

    /**
     * A null player widens the send to all players in range; spawn and despawn rely on this.
     */
    private void sendPackets(Player player, Packet<?>... packets) {
        if (player == null) {
            sendPackets(packets);
            return;
        }

        NetworkManager nm = ((CraftPlayer) player).getHandle().b.a();
        for (Packet<?> packet : packets)
            nm.sendPacket(packet);
    }

    // Radians to degrees
    private Vector3f toNMS(EulerAngle old) {
        return new Vector3f((float) Math.toDegrees(old.getX()), (float) Math.toDegrees(old.getY()), (float) Math.toDegrees(old.getZ()));
    }

    // This obviously assumes things are using the current world
    private boolean isSimilar(Location location, double resolution) {
        // Yaw is compared as rotation bytes, so turns smaller than one step of 360/256, about 1.4
        // degrees, trigger no teleport.
        byte locRot = rotByte(location.getYaw());
        byte yRot = rotByte(ent.getYRot());
        byte yHeadRot = rotByte(ent.getHeadRotation());

        // With resolution 0.1, a stand at x 10.0 and a location at x 10.05 count as similar on x;
        // 10.2 does not, and the test is strict, so a gap of exactly 0.1 is not similar.
        return Math.abs(ent.locX() - location.getX()) < resolution && Math.abs(ent.locY() - location.getY() - offset) < resolution && Math.abs(ent.locZ() - location.getZ()) < resolution && yRot == locRot && yHeadRot == locRot;
    }

    private byte rotByte(float rot) {
        // Scales degrees to 256 steps and wraps in the int-to-byte cast: 90 gives 64, 180 gives
        // 128 which becomes -128, 359 gives 255 which becomes -1.
        return (byte) ((rot * 256.0F) / 360.0F);
    }
}
