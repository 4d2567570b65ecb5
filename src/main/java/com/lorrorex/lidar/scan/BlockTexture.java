package com.lorrorex.lidar.scan;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.model.data.ModelData;

import org.slf4j.Logger;

/**
 * The "what it's painted with" colour: one average colour per block-state, per face direction (resolved
 * against the face the ray actually crossed), measured from the block model's textures.
 */
public final class BlockTexture {
    /**
     * Fixed seed, so a state with random model variants is always measured from the same variant
     * and the cached colour stays stable across cache clears.
     */
    private static final long VARIANT_SEED = 42L;
    /** Sprite pixels below this alpha are transparent and excluded from the average. */
    private static final int ALPHA_THRESHOLD = 16;
    /** Index of the fallback "general" face slot every measured face is folded into. */
    static final int GENERAL = Direction.values().length;
    /**
     * A packed 0xRRGGBB value is never negative, so -1 cannot collide with a measured colour.
     */
    private static final int NOT_MEASURED = -1;

    private static final Map<BlockState, int[]> BASE_COLOUR = new HashMap<>();
    /**
     * Keyed by identity: many block states share one atlas sprite, so each sprite's pixels are
     * read only once until the next clear.
     */
    private static final Map<TextureAtlasSprite, Integer> SPRITE_COLOUR = new IdentityHashMap<>();
    /**
     * Limits the fallback log to one line per state until the next cache clear.
     */
    private static final Set<BlockState> LOGGED_FALLBACKS = new HashSet<>();
    private static final Logger LOG = LogUtils.getLogger();

    private BlockTexture() {}

    /** Drops the colour cache (call when resource packs reload and the atlas changes). */
    public static void clearCache() {
        BASE_COLOUR.clear();
        SPRITE_COLOUR.clear();
        LOGGED_FALLBACKS.clear();
    }

    /**
     * Average textured colour of {@code state} for the face the ray hit, packed 0xRRGGBB, tinted (if the
     * block is tintable, e.g. grass) at {@code pos}. When the model has no usable texture pixels for that
     * face, falls back to the block's hardcoded map colour so such blocks aren't silently invisible.
     */
    public static int colourOf(BlockState state, Level level, BlockPos pos, Vec3 normal) {
        int[] faces = BASE_COLOUR.get(state);
        if (faces == null) {
            faces = measure(state);
            BASE_COLOUR.put(state, faces);
        }
        int dir = faceOf(normal).ordinal();
        // A face the model never draws falls back to the general slot, which averages every usable
        // quad.
        int base = faces[dir] != NOT_MEASURED ? faces[dir] : faces[GENERAL];
        if (base == NOT_MEASURED) {
            if (LOGGED_FALLBACKS.add(state)) {
                LOG.info("lidar: no texture colour for {}, falling back to the map colour", state.getBlock());
            }
            // The map colour is returned as is; only measured texture colours go through tint().
            return state.getMapColor(level, pos).col;
        }
        return tint(state, level, pos, base);
    }

    /**
     * Average colour per face the model draws (its quad directions resolved against each quad's sprite),
     * plus a {@link #GENERAL} slot folding them all together. Each slot is -1 when there's no usable pixel.
     */
    private static int[] measure(BlockState state) {
        int[] result = new int[GENERAL + 1];
        Arrays.fill(result, NOT_MEASURED);
        List<BakedQuad> quads = quadsOf(state);
        if (quads.isEmpty()) {
            return result;
        }
        long[] r = new long[GENERAL + 1], g = new long[GENERAL + 1], b = new long[GENERAL + 1];
        int[] count = new int[GENERAL + 1];
        for (BakedQuad quad : quads) {
            int colour = spriteColour(quad.materialInfo().sprite());
            if (colour == NOT_MEASURED) {
                continue;
            }
            Direction side = quad.direction(); // quads without a face only count towards the general slot
            // A faced quad is added twice, to its own slot and to the general slot. Each quad
            // weighs the same whatever its sprite's size or area.
            int[] slots = side == null ? new int[] { GENERAL } : new int[] { side.ordinal(), GENERAL };
            for (int s : slots) {
                r[s] += (colour >> 16) & 0xFF;
                g[s] += (colour >> 8) & 0xFF;
                b[s] += colour & 0xFF;
                count[s]++;
            }
        }
        for (int i = 0; i < result.length; i++) {
            if (count[i] > 0) {
                // Integer division truncates; e.g. red sums of 100 and 101 over 2 quads give 100.
                result[i] = ((int) (r[i] / count[i]) << 16) | ((int) (g[i] / count[i]) << 8) | (int) (b[i] / count[i]);
            }
        }
        return result;
    }

    /** The block face whose direction best matches {@code normal} (the dominant axis and its sign). */
    static Direction faceOf(Vec3 normal) {
        double ax = Math.abs(normal.x), ay = Math.abs(normal.y), az = Math.abs(normal.z);
        // Ties favour y, then x over z: (1, 1, 0) gives UP, (1, 0, 1) gives EAST, and a zero
        // normal gives DOWN.
        if (ay >= ax && ay >= az) return normal.y > 0 ? Direction.UP : Direction.DOWN;
        if (ax >= az) return normal.x > 0 ? Direction.EAST : Direction.WEST;
        return normal.z > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /**
     * Average of the sprite's opaque pixels, packed 0xRRGGBB, read from the sprite's original image.
     * Cached per sprite; -1 when no pixel is opaque enough or the pixels can't be read.
     */
    private static int spriteColour(TextureAtlasSprite sprite) {
        Integer cached = SPRITE_COLOUR.get(sprite);
        if (cached != null) {
            return cached;
        }
        int result = NOT_MEASURED;
        try {
            NativeImage image = sprite.contents().getOriginalImage();
            int w = sprite.contents().width(), h = sprite.contents().height();
            long r = 0, g = 0, b = 0, count = 0;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int argb = image.getPixel(x, y);
                    // The top byte is taken as alpha; pixels below ALPHA_THRESHOLD do not count,
                    // so a fully transparent sprite yields -1.
                    if (((argb >>> 24) & 0xFF) < ALPHA_THRESHOLD) continue;
                    r += (argb >> 16) & 0xFF;
                    g += (argb >> 8) & 0xFF;
                    b += argb & 0xFF;
                    count++;
                }
            }
            if (count > 0) {
                result = ((int) (r / count) << 16) | ((int) (g / count) << 8) | (int) (b / count);
            }
        } catch (Throwable t) {
            LOG.info("lidar: cannot read sprite pixels ({})", t.toString());
        }
        SPRITE_COLOUR.put(sprite, result);
        return result;
    }

    /** Multiplies by the game's own tint source (index 0): grass/foliage/water biome colour, or a constant. */
    private static int tint(BlockState state, Level level, BlockPos pos, int color) {
        // Without a tint getter, the untinted texture colour is returned.
        if (!(level instanceof BlockAndTintGetter tintGetter)) {
            return color;
        }
        List<BlockTintSource> sources = Minecraft.getInstance().getBlockColors().getTintSources(state);
        if (sources.isEmpty()) {
            return color;
        }
        // Only the first tint source is applied; any further sources are ignored.
        return multiply(color, sources.get(0).colorInWorld(state, tintGetter, pos));
    }

    static int multiply(int color, int tint) {
        // Channel product over 255 never exceeds 255, so channels cannot spill into each other. A
        // white tint leaves the colour unchanged, and 200 * 128 / 255 = 100.
        int r = ((color >> 16) & 0xFF) * ((tint >> 16) & 0xFF) / 255;
        int g = ((color >> 8) & 0xFF) * ((tint >> 8) & 0xFF) / 255;
        int b = (color & 0xFF) * (tint & 0xFF) / 255;
        return (r << 16) | (g << 8) | b;
    }

    private static List<BakedQuad> quadsOf(BlockState state) {
        List<BakedQuad> out = new ArrayList<>();
        BlockStateModel model;
        try {
            // Failures here or in collectParts give an empty list, which measure() turns into all
            // slots -1 and so the map-colour fallback.
            model = Minecraft.getInstance().getModelManager().getBlockStateModelSet().get(state);
        } catch (Throwable t) {
            return out;
        }
        if (model == null) {
            return out;
        }
        List<BlockStateModelPart> parts = new ArrayList<>();
        try {
            model.collectParts(RandomSource.create(VARIANT_SEED), parts, ModelData.EMPTY);
        } catch (Throwable t) {
            return out;
        }
        for (BlockStateModelPart part : parts) {
            // Quads from the null side plus every culled side, so every quad the model draws is
            // measured. The slot comes from the quad's own direction, not from this side.
            out.addAll(part.getQuads(null));
            for (Direction side : Direction.values()) {
                out.addAll(part.getQuads(side));
            }
        }
        return out;
    }
}
