// Stand-in for the Minecraft server internals of 1.17 (net.minecraft.server.level.ChunkProviderServer): holds the world's
// PlayerChunkMap (a).
package net.minecraft.server.level;

public class ChunkProviderServer {

    public final PlayerChunkMap a = new PlayerChunkMap();
}
