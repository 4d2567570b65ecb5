// Stand-in for Minecraft's chat Component (the game is not available here): literal or translatable text, getString() translates via I18n.
package net.minecraft.network.chat;

import java.util.Arrays;
import net.minecraft.client.resources.language.I18n;

/**
 * Unlike the game's Component, an interface with styled, mutable implementations, this stub is a
 * final class with no style or siblings.
 */
public final class Component {
    private final String text;
    private final Object[] args;
    private final boolean translatable;

    private Component(String text, Object[] args, boolean translatable) {
        this.text = text;
        this.args = args;
        this.translatable = translatable;
    }

    public static Component literal(String text) {
        return new Component(text, new Object[0], false);
    }

    public static Component translatable(String key, Object... args) {
        return new Component(key, args, true);
    }

    public String getString() {
        if (!translatable) return text;
        Object[] resolved = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            resolved[i] = args[i] instanceof Component c ? c.getString() : args[i];
        }
        return I18n.get(text, resolved);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Component c && c.translatable == translatable && c.text.equals(text) && Arrays.equals(c.args, args);
    }

    @Override
    public int hashCode() {
        return text.hashCode() * 31 + Arrays.hashCode(args);
    }

    @Override
    public String toString() {
        return getString();
    }
}
