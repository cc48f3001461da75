/*
 * Declares per-player operations on a Netty ChannelPipeline: fetching it, removing it, and
 * injecting or ejecting a channel.
 */
package com.peldalio.modelengine.api.nms.network;

import io.netty.channel.ChannelPipeline;

import org.bukkit.entity.Player;

public interface NetworkHandler {
    ChannelPipeline getPipeline(Player player);
    void removePipeline(Player player);
    void injectChannel(Player player);
    void ejectChannel(Player player);
}
