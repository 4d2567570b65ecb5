// Stand-in for Minecraft's ParticleEngine (the game is not available here): providers per particle type, the live particles, tick and expiry.
package net.minecraft.client.particle;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraftforge.registries.DeferredRegister;

public class ParticleEngine {
    /** As in the game, at most this many particles live at once; the oldest gives way. */
    private static final int MAX_PARTICLES = 16384;

    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final ArrayDeque<Particle> particles = new ArrayDeque<>();
    private final RandomSource random = RandomSource.create();

    public <T extends ParticleOptions> void register(ParticleType<T> type, Function<SpriteSet, ParticleProvider<T>> factory) {
        providers.put(type, factory.apply(spritesOf(DeferredRegister.idOf(type))));
    }

    /** The sprites named in assets/&lt;ns&gt;/particles/&lt;path&gt;.json ("textures"), read from textures/particle/. */
    private static SpriteSet spritesOf(Identifier id) {
        List<TextureAtlasSprite> sprites = new ArrayList<>();
        String file = "/assets/" + id.getNamespace() + "/particles/" + id.getPath() + ".json";
        try (InputStream in = ParticleEngine.class.getResourceAsStream(file)) {
            if (in != null) {
                for (JsonElement e : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonArray("textures")) {
                    Identifier texture = Identifier.parse(e.getAsString());
                    sprites.add(TextureAtlasSprite.load(Identifier.fromNamespaceAndPath(texture.getNamespace(), "particle/" + texture.getPath())));
                }
            }
        } catch (java.io.IOException ex) {
            throw new java.io.UncheckedIOException(ex);
        }
        if (sprites.isEmpty()) sprites.add(TextureAtlasSprite.load(Identifier.withDefaultNamespace("missingno")));
        // Only the first listed sprite is ever handed out; the game's sprite sets also choose
        // among all listed sprites by age or at random.
        return () -> sprites.get(0);
    }

    /** Makes the particle through the provider registered for the options' type and adds it; null when none is registered. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Particle createParticle(ParticleOptions options, double x, double y, double z, double dx, double dy, double dz) {
        ParticleProvider provider = providers.get(options.getType());
        if (provider == null) return null;
        Particle particle = provider.createParticle(options, Minecraft.getInstance().level, x, y, z, dx, dy, dz, random);
        if (particle != null) add(particle);
        return particle;
    }

    public void add(Particle particle) {
        // The particle joins the live set at once; the game's add queues it instead, and tick
        // moves it in.
        if (particles.size() >= MAX_PARTICLES) particles.removeFirst();
        particles.add(particle);
    }

    public void tick() {
        particles.removeIf(p -> {
            p.tick();
            return !p.isAlive();
        });
    }

    public int liveCount() { return particles.size(); }

    public void clearParticles() { particles.clear(); }
}
