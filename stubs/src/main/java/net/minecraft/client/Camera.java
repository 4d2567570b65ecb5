// Stand-in for Minecraft's camera (the game is not available here): first person at the player's eye, the origin without a player.
package net.minecraft.client;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

public class Camera {
    public Vec3 position() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? Vec3.ZERO : player.getEyePosition(1f);
    }

    public float xRot() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? 0 : player.getXRot();
    }

    public float yRot() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? 0 : player.getYRot();
    }
}
