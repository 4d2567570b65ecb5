// Stand-in for Minecraft's DisplayEntityRenderState (the game is not available here): render state of a display entity.
package net.minecraft.client.renderer.entity.state;

public class DisplayEntityRenderState extends EntityRenderState {
}
