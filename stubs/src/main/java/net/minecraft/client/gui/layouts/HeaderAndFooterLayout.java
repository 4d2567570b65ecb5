// Stand-in for Minecraft's header-and-footer layout (the game is not available here): header and footer bands with the contents between.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

/**
 * Splits the screen into 33-pixel header and footer bands, with only the footer's height settable,
 * and the contents filling the height between. Arranging lays out each element, then centres it
 * across the screen and within its band.
 */
public class HeaderAndFooterLayout {
    private final Screen screen;
    private final List<LayoutElement> header = new ArrayList<>();
    private final List<LayoutElement> contents = new ArrayList<>();
    private final List<LayoutElement> footer = new ArrayList<>();
    private int headerHeight = 33;
    private int footerHeight = 33;

    public HeaderAndFooterLayout(Screen screen) {
        this.screen = screen;
    }

    public <T extends LayoutElement> T addToHeader(T element) {
        header.add(element);
        return element;
    }

    public <T extends LayoutElement> T addToContents(T element) {
        contents.add(element);
        return element;
    }

    public <T extends LayoutElement> T addToFooter(T element) {
        footer.add(element);
        return element;
    }

    public void setFooterHeight(int footerHeight) {
        this.footerHeight = footerHeight;
    }

    public int getHeaderHeight() {
        return headerHeight;
    }

    public int getContentHeight() {
        return screen.height - headerHeight - footerHeight;
    }

    /** Centres each element horizontally on the screen and vertically in its band. */
    public void arrangeElements() {
        place(header, 0, headerHeight);
        place(contents, headerHeight, getContentHeight());
        place(footer, screen.height - footerHeight, footerHeight);
    }

    private void place(List<LayoutElement> band, int top, int bandHeight) {
        for (LayoutElement element : band) {
            element.arrangeElements();
            element.setPosition((screen.width - element.getWidth()) / 2, top + (bandHeight - element.getHeight()) / 2);
        }
    }

    public void visitWidgets(Consumer<AbstractWidget> visitor) {
        for (List<LayoutElement> band : List.of(header, contents, footer)) {
            band.forEach(element -> element.visitWidgets(visitor));
        }
    }
}
