// Stand-in for Minecraft's options sub-screen (the game is not available here): title header, option list contents, footer, back to the last screen.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class OptionsSubScreen extends Screen {
    protected final Screen lastScreen;
    /** Rebuilt on every init. */
    public HeaderAndFooterLayout layout = new HeaderAndFooterLayout(this);
    protected OptionsList list;

    /**
     * The options argument is dropped here; Minecraft's keeps it in a field for subclasses.
     */
    public OptionsSubScreen(Screen lastScreen, Options options, Component title) {
        super(Minecraft.getInstance(), Minecraft.getInstance().font, title);
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        layout = new HeaderAndFooterLayout(this);
        list = null;
        layout.addToHeader(new StringWidget(font.width(title), font.lineHeight, title, font));
        addContents();
        addFooter();
        layout.visitWidgets(this::addRenderableWidget);
        layout.arrangeElements();
        if (list != null) {
            list.updateSize(width, layout);
        }
    }

    protected void addContents() {
        list = layout.addToContents(new OptionsList(minecraft, width, this));
        addOptions();
    }

    protected abstract void addOptions();

    protected void addFooter() {
        layout.addToFooter(Button.builder(Component.literal("Done"), b -> onClose()).width(200).build());
    }

    /**
     * Minecraft's options screens also save the options when removed; nothing is saved here.
     */
    @Override
    public void onClose() {
        minecraft.gui.setScreen(lastScreen);
    }
}
