// Stand-in for CraftBukkit 1.17 and 1.18.1 (org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer): only getHandle().
package org.bukkit.craftbukkit.v1_17_R1.entity;

import net.minecraft.server.level.EntityPlayer;

import org.bukkit.entity.Player;

/**
 * Bukkit player over a server player; getHandle returns the wrapped entity cast back to
 * EntityPlayer.
 */
public class CraftPlayer extends CraftLivingEntity implements Player {

    public CraftPlayer(EntityPlayer player) {
        super(player);
    }

    @Override
    public EntityPlayer getHandle() {
        return (EntityPlayer) entity;
    }
}
