// Stand-in for Minecraft's key mapping (the game is not available here): a named key with click count and held state, driven by GLFW key codes.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }

    private static final List<KeyMapping> MAPPINGS = new ArrayList<>();
    private final String name;
    private final int key;
    private int clickCount;
    private boolean down;

    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this.name = name;
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public Component getTranslatedKeyMessage() {
        return Component.literal(Character.toString(key));
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public boolean isDown() {
        return down;
    }

    public static void registerMapping(KeyMapping mapping) {
        MAPPINGS.add(mapping);
    }

    /** One press of a key: goes to the open screen if there is one, else clicks every mapping on that key. */
    public static void click(int keyCode) {
        Screen screen = Minecraft.getInstance().gui.screen();
        if (screen != null) {
            screen.keyPressed(keyCode);
            return;
        }
        for (KeyMapping mapping : MAPPINGS) {
            if (mapping.key == keyCode) {
                mapping.clickCount++;
            }
        }
    }

    public static void set(int keyCode, boolean down) {
        for (KeyMapping mapping : MAPPINGS) {
            if (mapping.key == keyCode) {
                mapping.down = down;
            }
        }
    }
}
