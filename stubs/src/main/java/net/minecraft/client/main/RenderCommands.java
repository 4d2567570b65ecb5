// Stand-in game's render session command (the game is not available here): `frame` renders one frame and prints what it drew.
package net.minecraft.client.main;

import net.minecraft.client.Minecraft;

public final class RenderCommands {
    private RenderCommands() {
    }

    public static boolean handle(String command, String[] args) {
        if (!command.equals("frame")) return false;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) System.out.println("frame: no world loaded");
        else System.out.print(mc.levelRenderer.renderFrame().summary());
        return true;
    }
}
