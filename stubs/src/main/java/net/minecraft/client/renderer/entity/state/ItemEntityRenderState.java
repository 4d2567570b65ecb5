// Stand-in for Minecraft's ItemEntityRenderState (the game is not available here): render state of a dropped item.
package net.minecraft.client.renderer.entity.state;

public class ItemEntityRenderState extends EntityRenderState {
}
