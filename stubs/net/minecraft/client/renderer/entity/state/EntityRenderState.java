// Stand-in for Minecraft's EntityRenderState: the values of an entity a renderer draws from.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public float boundingBoxHeight;
}
