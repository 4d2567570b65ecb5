// Stand-in for Minecraft's font (the game is not available here): fixed-width metrics, 6 px a character, 9 px lines, word wrap.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return text.length() * 6;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public int wordWrapHeight(Component text, int maxWidth) {
        return split(text.getString(), maxWidth).size() * lineHeight;
    }

    /** Breaks text into lines no wider than maxWidth: at line breaks, between words, and inside words too long for a line. */
    public List<String> split(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        int perLine = Math.max(1, maxWidth / width("0"));
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                if (line.length() > 0 && width(line + " " + word) > maxWidth) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                while (width(word) > maxWidth) {
                    lines.add(word.substring(0, perLine));
                    word = word.substring(perLine);
                }
                line.append(line.length() > 0 ? " " : "").append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }
}
