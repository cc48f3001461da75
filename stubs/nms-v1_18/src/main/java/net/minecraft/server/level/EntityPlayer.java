// Stand-in for the Minecraft server internals of 1.18.1 (net.minecraft.server.level.EntityPlayer): a player with its connection (b).
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.network.NetworkManager;
import net.minecraft.network.protocol.game.PacketPlayOutAnimation;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.world.EnumHand;
import net.minecraft.world.entity.player.EntityHuman;

import org.bukkit.craftbukkit.v1_18_R1.entity.CraftPlayer;

public class EntityPlayer extends EntityHuman {

    public PlayerConnection b;
    private final String name;

    /**
     * Unlike the server, which takes a game profile and sets the connection later, this stub
     * builds the connection here.
     */
    public EntityPlayer(WorldServer world, UUID uuid, String name, NetworkManager networkManager) {
        super(world);
        this.ak = uuid;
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
    public void a(EnumHand hand) {
        PlayerChunkMap.EntityTracker tracker = ((WorldServer) t).k().a.I.get(ae());
        if (tracker != null)
            tracker.a(new PacketPlayOutAnimation(this, hand == EnumHand.a ? 0 : 3));
    }
}
