// Stand-in for Minecraft's layout element (the game is not available here): something with a position and size a layout places.
package net.minecraft.client.gui.layouts;

import java.util.function.Consumer;
import net.minecraft.client.gui.components.AbstractWidget;

public interface LayoutElement {
    int getX();

    int getY();

    int getWidth();

    int getHeight();

    void setX(int x);

    void setY(int y);

    default void setPosition(int x, int y) {
        setX(x);
        setY(y);
    }

    /** Recomputes the size (and children's places) of a layout; a widget has nothing to do. */
    default void arrangeElements() {}

    void visitWidgets(Consumer<AbstractWidget> visitor);
}
