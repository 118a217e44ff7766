// Stand-in for Minecraft's TextureAtlasSprite: a named image on the texture atlas (nothing is drawn here).
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public record TextureAtlasSprite(Identifier name) {
}
