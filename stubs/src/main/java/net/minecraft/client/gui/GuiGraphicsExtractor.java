// Stand-in for Minecraft's GUI draw recorder (the game is not available here): records the text and fills a render pass draws.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class GuiGraphicsExtractor {
    public record Text(int x, int y, int color, String text) {}

    public record Fill(int x1, int y1, int x2, int y2, int color) {}

    private final List<Text> texts = new ArrayList<>();
    private final List<Fill> fills = new ArrayList<>();

    public List<Text> texts() {
        return texts;
    }

    public List<Fill> fills() {
        return fills;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        fills.add(new Fill(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2), color));
    }

    public void horizontalLine(int x1, int x2, int y, int color) {
        fill(Math.min(x1, x2), y, Math.max(x1, x2) + 1, y + 1, color);
    }

    public void verticalLine(int x, int y1, int y2, int color) {
        fill(x, Math.min(y1, y2), x + 1, Math.max(y1, y2) + 1, color);
    }

    /**
     * The font goes unused here: the text is only recorded with its position and colour, where the
     * real class renders it with that font.
     */
    public void text(Font font, Component text, int x, int y, int color) {
        texts.add(new Text(x, y, color, text.getString()));
    }

    public void textWithWordWrap(Font font, Component text, int x, int y, int width, int color) {
        for (String line : font.split(text.getString(), width)) {
            texts.add(new Text(x, y, color, line));
            y += font.lineHeight;
        }
    }
}
