// Stand-in for Minecraft's LevelChunk: every chunk is always loaded here, so it only names its position.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public record LevelChunk(ChunkPos getPos) {}
