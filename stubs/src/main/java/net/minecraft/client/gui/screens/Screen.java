// Stand-in for Minecraft's screen (the game is not available here): size, title, widgets, init, Esc handling and a render pass.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;

public class Screen {
    protected final Minecraft minecraft;
    protected final Font font;
    protected final Component title;
    public int width;
    public int height;
    private final List<AbstractWidget> renderables = new ArrayList<>();

    /**
     * Minecraft's Screen takes only a title, getting the game and font at init.
     */
    protected Screen(Minecraft minecraft, Font font, Component title) {
        this.minecraft = minecraft;
        this.font = font;
        this.title = title;
    }

    /** Sizes the screen and rebuilds its widgets. */
    public final void init(int width, int height) {
        this.width = width;
        this.height = height;
        renderables.clear();
        init();
    }

    protected void init() {}

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return widget;
    }

    public List<AbstractWidget> renderables() {
        return renderables;
    }

    public Component getTitle() {
        return title;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    /**
     * Only Escape is handled; Minecraft's also moves focus with Tab and arrows.
     */
    public boolean keyPressed(int keyCode) {
        if (keyCode == InputConstants.KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return false;
    }

    public void extractBackground(GuiGraphicsExtractor out, int mouseX, int mouseY, float partialTick) {}

    public void extractRenderState(GuiGraphicsExtractor out, int mouseX, int mouseY, float partialTick) {
        extractBackground(out, mouseX, mouseY, partialTick);
        renderables.forEach(widget -> widget.extract(out));
    }
}
