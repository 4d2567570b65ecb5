// Stand-in for Minecraft's text label widget (the game is not available here): draws its message, vertically centred.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class StringWidget extends AbstractWidget {
    private final Font font;

    public StringWidget(int width, int height, Component message, Font font) {
        super(0, 0, width, height, message);
        this.font = font;
    }

    @Override
    protected void extractWidget(GuiGraphicsExtractor out) {
        out.text(font, getMessage(), x, y + (height - font.lineHeight) / 2 + 1, 0xFFFFFFFF);
    }
}
