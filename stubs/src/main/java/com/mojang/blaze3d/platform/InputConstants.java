// Stand-in for Mojang's input constants (the game is not available here): GLFW key codes of the keys used, and the key types.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final int KEY_B = 66;
    public static final int KEY_H = 72;
    public static final int KEY_J = 74;
    public static final int KEY_K = 75;
    public static final int KEY_N = 78;
    public static final int KEY_V = 86;
    public static final int KEY_Z = 90;
    public static final int KEY_ESCAPE = 256;

    private InputConstants() {}

    public enum Type {
        KEYSYM
    }
}
