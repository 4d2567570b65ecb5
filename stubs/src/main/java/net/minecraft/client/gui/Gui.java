// Stand-in for Minecraft's in-game GUI (the game is not available here): holds the open screen and the HUD, prints overlay messages.
package net.minecraft.client.gui;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

public class Gui {
    public final Hud hud = new Hud();
    private Screen screen;
    private String lastHud;

    public Screen screen() {
        return screen;
    }

    /** Opens a screen (null closes; with no world loaded the title screen takes its place), inits it at the window's GUI size. */
    public void setScreen(Screen next) {
        Minecraft mc = Minecraft.getInstance();
        if (next == null && mc.level == null) {
            next = new TitleScreen();
        }
        screen = next;
        if (next != null) {
            Window window = mc.getWindow();
            next.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
            MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(next));
        }
    }

    /** Prints the overlay message when its text differs from the last one printed. */
    public void tick() {
        Component message = hud.overlayMessage;
        if (message == null) {
            return;
        }
        String text = message.getString();
        if (!text.equals(lastHud)) {
            lastHud = text;
            System.out.println("hud: " + text);
        }
    }
}
