// Stand-in for Minecraft's TextureAtlasSprite (the game is not available here): one sprite, its own texture (UVs 0..1).
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.io.IOException;
import java.io.InputStream;
import net.minecraft.resources.Identifier;

public class TextureAtlasSprite {
    private final SpriteContents contents;

    public TextureAtlasSprite(Identifier name, NativeImage image) {
        this.contents = new SpriteContents(name, image);
    }

    /** Loads {@code assets/<ns>/textures/<path>.png} from the classpath; a missing or broken file gives the magenta/black missing texture. */
    public static TextureAtlasSprite load(Identifier texture) {
        String file = "/assets/" + texture.getNamespace() + "/textures/" + texture.getPath() + ".png";
        try (InputStream in = TextureAtlasSprite.class.getResourceAsStream(file)) {
            if (in != null) return new TextureAtlasSprite(texture, NativeImage.read(in));
        } catch (IOException ignored) {
        }
        NativeImage missing = new NativeImage(16, 16);
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) missing.setPixel(x, y, (x < 8) == (y < 8) ? 0xFFF800F8 : 0xFF000000);
        return new TextureAtlasSprite(Identifier.withDefaultNamespace("missingno"), missing);
    }

    public SpriteContents contents() { return contents; }

    @Override
    public String toString() { return "TextureAtlasSprite{" + contents.name() + "}"; }
}
