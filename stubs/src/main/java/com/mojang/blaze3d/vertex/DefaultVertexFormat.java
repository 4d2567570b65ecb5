// Stand-in for Mojang's default vertex formats (the game is not available here).
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat POSITION_COLOR = new VertexFormat("Position", 12, "Color", 4);
    public static final VertexFormat POSITION_COLOR_LINE_WIDTH = new VertexFormat("Position", 12, "Color", 4, "LineWidth", 4);

    private DefaultVertexFormat() {
    }
}
