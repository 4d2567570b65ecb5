// Stand-in for Minecraft's title screen (the game is not available here): the main menu, drawing its title; Esc does not close it.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Minecraft.getInstance(), Minecraft.getInstance().font, Component.literal("Minecraft"));
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor out, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(out, mouseX, mouseY, partialTick);
        out.text(font, title, (width - font.width(title)) / 2, 30, 0xFFFFFFFF);
    }
}
