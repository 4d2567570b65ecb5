// Stand-in for Minecraft's link prompt (the game is not available here): names the link; Open prints `open: <url>`, both buttons return.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends Screen {
    private final Screen lastScreen;
    private final String url;
    private final boolean trusted;

    private ConfirmLinkScreen(Screen lastScreen, String url, boolean trusted) {
        super(Minecraft.getInstance(), Minecraft.getInstance().font, Component.literal("Open this link?"));
        this.lastScreen = lastScreen;
        this.url = url;
        this.trusted = trusted;
    }

    public static void confirmLinkNow(Screen lastScreen, String url, boolean trusted) {
        Minecraft.getInstance().gui.setScreen(new ConfirmLinkScreen(lastScreen, url, trusted));
    }

    /**
     * Minecraft's prompt also has a button copying the link to the clipboard; this one has just
     * Open and Cancel.
     */
    @Override
    protected void init() {
        int row = height / 6 + 96;
        addRenderableWidget(Button.builder(Component.literal("Open"), b -> {
            // Only prints the URL; Minecraft's opens it in the system browser.
            System.out.println("open: " + url);
            onClose();
        }).bounds(width / 2 - 155, row, 150, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), b -> onClose())
                .bounds(width / 2 + 5, row, 150, 20).build());
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(lastScreen);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor out, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(out, mouseX, mouseY, partialTick);
        centred(out, title, 70);
        centred(out, Component.literal(url), 90);
        if (!trusted) {
            centred(out, Component.literal("Never open links from people that you don't trust!"), 110);
        }
    }

    private void centred(GuiGraphicsExtractor out, Component text, int y) {
        out.text(font, text, (width - font.width(text)) / 2, y, 0xFFFFFFFF);
    }
}
