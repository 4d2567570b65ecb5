// Stand-in for Minecraft's game options (the game is not available here): the field of view, 70 degrees by default.
package net.minecraft.client;

public class Options {
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);

    public OptionInstance<Integer> fov() {
        return fov;
    }
}
