// Stand-in for Mojang's game window (the game is not available here): its framebuffer size (854x480 as the game opens it) and GUI scale.
package com.mojang.blaze3d.platform;

public class Window {
    private final int width = 854;
    private final int height = 480;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The largest GUI scale that keeps at least 320x240 scaled pixels. */
    public int getGuiScale() {
        int scale = 1;
        while (width / (scale + 1) >= 320 && height / (scale + 1) >= 240) scale++;
        return scale;
    }

    public int getGuiScaledWidth() {
        return width / getGuiScale();
    }

    public int getGuiScaledHeight() {
        return height / getGuiScale();
    }

}
