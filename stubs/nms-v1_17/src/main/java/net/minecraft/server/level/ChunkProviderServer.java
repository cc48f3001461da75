// Stand-in for the Minecraft server internals of 1.17 and 1.18.1 (net.minecraft.server.level.ChunkProviderServer): holds the world's
// PlayerChunkMap (a).
package net.minecraft.server.level;

public class ChunkProviderServer {

    public final PlayerChunkMap a = new PlayerChunkMap();
}
