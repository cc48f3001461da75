// Stand-in for the Minecraft server internals of 1.17 (net.minecraft.server.level.EntityPlayer): a player with its connection (b).
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.network.NetworkManager;
import net.minecraft.network.protocol.game.PacketPlayOutAnimation;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.world.EnumHand;
import net.minecraft.world.entity.player.EntityHuman;

import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;

public class EntityPlayer extends EntityHuman {

    public PlayerConnection b;
    private final String name;

    public EntityPlayer(WorldServer world, UUID uuid, String name, NetworkManager networkManager) {
        super(world);
        this.aj = uuid;
        this.name = name;
        this.b = new PlayerConnection(networkManager, this);
    }

    public String getName() {
        return name;
    }

    @Override
    public CraftPlayer getBukkitEntity() {
        return (CraftPlayer) super.getBukkitEntity();
    }

    /** Swings the hand: players tracking this one see the animation. */
    public void swingHand(EnumHand hand) {
        // This only broadcasts the swing. The server also records the swing on the entity and
        // skips it while an earlier swing is under way.
        PlayerChunkMap.EntityTracker tracker = ((WorldServer) t).getChunkProvider().a.G.get(getId());
        if (tracker != null)
            tracker.broadcast(new PacketPlayOutAnimation(this, hand == EnumHand.a ? 0 : 3));
    }
}
