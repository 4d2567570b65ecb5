// Stand-in for Minecraft's extracted camera state (the game is not available here): the camera position of the frame.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
}
