// Stand-in for Minecraft's HUD (the game is not available here): keeps the action-bar overlay message.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Hud {
    Component overlayMessage;

    public void setOverlayMessage(Component message, boolean animateColor) {
        overlayMessage = message;
    }
}
