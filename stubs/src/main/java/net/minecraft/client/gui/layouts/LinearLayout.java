// Stand-in for Minecraft's linear layout (the game is not available here): a row or column of elements with spacing, centred across.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.gui.components.AbstractWidget;

public final class LinearLayout implements LayoutElement {
    private final boolean vertical;
    private final List<LayoutElement> children = new ArrayList<>();
    private int spacing;
    private int x;
    private int y;
    private int width;
    private int height;

    private LinearLayout(boolean vertical) {
        this.vertical = vertical;
    }

    public static LinearLayout vertical() {
        return new LinearLayout(true);
    }

    public static LinearLayout horizontal() {
        return new LinearLayout(false);
    }

    public LinearLayout spacing(int spacing) {
        this.spacing = spacing;
        return this;
    }

    public <T extends LayoutElement> T addChild(T child) {
        children.add(child);
        return child;
    }

    @Override
    public void arrangeElements() {
        int along = spacing * Math.max(0, children.size() - 1);
        int across = 0;
        for (LayoutElement child : children) {
            child.arrangeElements();
            along += vertical ? child.getHeight() : child.getWidth();
            across = Math.max(across, vertical ? child.getWidth() : child.getHeight());
        }
        width = vertical ? across : along;
        height = vertical ? along : across;
        int pos = vertical ? y : x;
        for (LayoutElement child : children) {
            if (vertical) {
                // Children are centred across here; Minecraft's LinearLayout aligns them to the
                // start unless their settings say otherwise.
                child.setPosition(x + (width - child.getWidth()) / 2, pos);
                pos += child.getHeight() + spacing;
            } else {
                child.setPosition(pos, y + (height - child.getHeight()) / 2);
                pos += child.getWidth() + spacing;
            }
        }
    }

    @Override
    public void visitWidgets(Consumer<AbstractWidget> visitor) {
        children.forEach(child -> child.visitWidgets(visitor));
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    /**
     * Moving reruns the arrangement here; Minecraft's layouts just shift each child by the offset.
     */
    @Override
    public void setX(int x) {
        this.x = x;
        arrangeElements();
    }

    @Override
    public void setY(int y) {
        this.y = y;
        arrangeElements();
    }
}
