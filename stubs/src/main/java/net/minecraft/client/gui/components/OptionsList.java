// Stand-in for Minecraft's options list (the game is not available here): rows of one or two widgets, drawn while inside the list area.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.network.chat.Component;

public class OptionsList extends AbstractWidget {
    private static final int ROW_HEIGHT = 25;
    private final List<List<AbstractWidget>> rows = new ArrayList<>();

    public OptionsList(Minecraft minecraft, int width, OptionsSubScreen screen) {
        super(0, screen.layout.getHeaderHeight(), width, screen.layout.getContentHeight(), Component.literal(""));
    }

    protected void clearEntries() {
        rows.clear();
    }

    /** Adds a row: the left widget in the left column, the right one (may be null) beside it. */
    public void addSmall(AbstractWidget left, AbstractWidget right) {
        rows.add(right == null ? List.of(left) : List.of(left, right));
        positionRows();
    }

    public void updateSize(int width, HeaderAndFooterLayout layout) {
        this.width = width;
        this.height = layout.getContentHeight();
        this.y = layout.getHeaderHeight();
        positionRows();
    }

    private void positionRows() {
        for (int i = 0; i < rows.size(); i++) {
            List<AbstractWidget> row = rows.get(i);
            int top = y + 4 + i * ROW_HEIGHT;
            row.get(0).setPosition(x + width / 2 - 155, top);
            if (row.size() > 1) {
                row.get(1).setPosition(x + width / 2 + 5, top);
            }
        }
    }

    @Override
    public List<AbstractWidget> children() {
        return rows.stream().flatMap(List::stream).toList();
    }

    @Override
    public void setX(int x) {
        super.setX(x);
        positionRows();
    }

    @Override
    public void setY(int y) {
        super.setY(y);
        positionRows();
    }

    @Override
    protected void extractWidget(GuiGraphicsExtractor out) {
        for (int i = 0; i < rows.size(); i++) {
            int top = y + 4 + i * ROW_HEIGHT;
            // This stub has no scrolling: rows that do not fit wholly inside the list area are
            // skipped, where the real list scrolls to reach them.
            if (top + ROW_HEIGHT <= y + height) {
                rows.get(i).forEach(widget -> widget.extract(out));
            }
        }
    }
}
