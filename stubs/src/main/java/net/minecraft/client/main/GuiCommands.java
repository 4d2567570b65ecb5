// Stand-in game's GUI session commands (the game is not available here): screen, click, type, esc, title, mods.
package net.minecraft.client.main;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraftforge.common.MinecraftForge;

public final class GuiCommands {
    private GuiCommands() {}

    public static boolean handle(String command, String[] args) {
        Minecraft mc = Minecraft.getInstance();
        Screen screen = mc.gui.screen();
        switch (command) {
            case "screen" -> dump(screen);
            case "click" -> {
                String label = String.join(" ", args);
                AbstractWidget widget = find(screen, label, Button.class);
                if (widget == null) {
                    System.out.println("click: no button " + label);
                } else if (!widget.active) {
                    System.out.println("click: inactive " + widget.getMessage().getString());
                } else {
                    System.out.println("click: " + widget.getMessage().getString());
                    ((Button) widget).onPress();
                }
            }
            case "type" -> {
                String label = args.length > 0 ? args[0] : "";
                AbstractWidget widget = find(screen, label, EditBox.class);
                if (widget == null || !widget.active) {
                    System.out.println("type: no edit box " + label);
                } else {
                    String text = String.join(" ", List.of(args).subList(Math.min(1, args.length), args.length));
                    ((EditBox) widget).setValue(text);
                }
            }
            case "esc" -> {
                if (screen != null) {
                    screen.keyPressed(InputConstants.KEY_ESCAPE);
                }
            }
            case "title" -> mc.gui.setScreen(new TitleScreen());
            case "mods" -> {
                String modId = args.length > 0 ? args[0] : "";
                Screen config = MinecraftForge.configScreen(modId, screen);
                if (config == null) {
                    System.out.println("mods: no config screen for " + modId);
                } else {
                    mc.gui.setScreen(config);
                }
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Every widget of the screen, list rows after their list. */
    private static List<AbstractWidget> widgets(Screen screen) {
        List<AbstractWidget> all = new ArrayList<>();
        if (screen != null) {
            for (AbstractWidget widget : screen.renderables()) {
                all.add(widget);
                all.addAll(widget.children());
            }
        }
        return all;
    }

    /** The first visible widget of the kind whose message starts with the label. */
    private static AbstractWidget find(Screen screen, String label, Class<? extends AbstractWidget> kind) {
        for (AbstractWidget widget : widgets(screen)) {
            if (kind.isInstance(widget) && widget.visible && widget.getMessage().getString().startsWith(label)) {
                return widget;
            }
        }
        return null;
    }

    private static void dump(Screen screen) {
        if (screen == null) {
            System.out.println("screen: none");
            return;
        }
        System.out.println("screen: " + screen.getClass().getName() + " \"" + screen.getTitle().getString() + "\" "
                + screen.width + "x" + screen.height);
        for (AbstractWidget widget : screen.renderables()) {
            print(widget, "  ");
            widget.children().forEach(child -> print(child, "    "));
        }
        GuiGraphicsExtractor out = new GuiGraphicsExtractor();
        screen.extractRenderState(out, -1, -1, 0f);
        for (GuiGraphicsExtractor.Text text : out.texts()) {
            System.out.printf("  text %d,%d #%08x \"%s\"%n", text.x(), text.y(), text.color(), oneLine(text.text()));
        }
        System.out.println("  fills: " + out.fills().size());
    }

    private static void print(AbstractWidget widget, String indent) {
        Class<?> kind = widget.getClass();
        while (!kind.getName().startsWith("net.minecraft.")) {
            kind = kind.getSuperclass();
        }
        StringBuilder line = new StringBuilder(indent).append(kind.getSimpleName())
                .append(" \"").append(oneLine(widget.getMessage().getString())).append('"');
        if (widget instanceof EditBox box) {
            line.append(" value=\"").append(box.getValue()).append('"');
        }
        if (!widget.children().isEmpty()) {
            line.append(" rows=").append(widget.children().size());
        }
        line.append(" active=").append(widget.active).append(" visible=").append(widget.visible)
                .append(" at ").append(widget.getX()).append(',').append(widget.getY())
                .append(' ').append(widget.getWidth()).append('x').append(widget.getHeight());
        if (widget.getTooltip() != null) {
            line.append(" tooltip=\"").append(oneLine(widget.getTooltip().message().getString())).append('"');
        }
        System.out.println(line);
    }

    private static String oneLine(String text) {
        return text.replace("\n", " | ");
    }
}
