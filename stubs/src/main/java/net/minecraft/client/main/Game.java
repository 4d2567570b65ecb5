// Stand-in game's main loop (the game is not available here): loads the mods, their configs and registrations, then runs session commands from stdin.
package net.minecraft.client.main;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Stream;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.client.FramePassManager;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.RegisterEvent;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

public final class Game {
    private static final String MOD = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";
    /**
     * Reload listeners get this one ResourceManager, which overrides nothing, rather than the
     * game's manager over the loaded resource packs.
     */
    private static final ResourceManager RESOURCES = new ResourceManager() {};
    private static File gameDir;
    private static List<ResourceManagerReloadListener> reloadListeners = List.of();

    private Game() {}

    public static void run(String[] args) throws Exception {
        int dirArg = Arrays.asList(args).indexOf("--gameDir");
        gameDir = new File(dirArg >= 0 && dirArg + 1 < args.length ? args[dirArg + 1] : "run");
        ClassLoader loader = Game.class.getClassLoader();
        List<String> modIds = new ArrayList<>();
        Map<String, String> modClasses = new TreeMap<>();
        Map<String, String> subscribers = new TreeMap<>();
        for (URL url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
            try (InputStream in = url.openStream()) {
                List<Config> mods = TomlFormat.instance().createParser().parse(in).getOrElse("mods", List.of());
                for (Config mod : mods) modIds.add(mod.get("modId"));
            }
            scan(url, modClasses, subscribers);
        }
        Minecraft mc = new Minecraft(gameDir);
        List<FMLJavaModLoadingContext> contexts = new ArrayList<>();
        for (String modId : modIds) {
            if (!modClasses.containsKey(modId)) throw new IllegalStateException("no @Mod class for mod " + modId);
            FMLJavaModLoadingContext context = new FMLJavaModLoadingContext(modId);
            Class.forName(modClasses.get(modId), true, loader).getConstructor(FMLJavaModLoadingContext.class).newInstance(context);
            contexts.add(context);
        }
        for (Map.Entry<String, String> subscriber : subscribers.entrySet()) {
            if (subscriber.getValue().isEmpty() || modIds.contains(subscriber.getValue())) {
                subscribe(Class.forName(subscriber.getKey(), false, loader));
            }
        }
        for (FMLJavaModLoadingContext context : contexts) {
            for (ModConfig config : context.configs()) {
                // Forge loads server configs from the world's serverconfig folder when a server
                // starts; this stub skips them and never loads them at all.
                if (config.type() == ModConfig.Type.SERVER) continue;
                config.spec().load(configFile(config));
                MinecraftForge.EVENT_BUS.post(new ModConfigEvent.Loading());
            }
        }
        // Forge posts RegisterEvent once per registry, each time carrying that registry's key;
        // this stub posts one event with no key.
        MinecraftForge.EVENT_BUS.post(new RegisterEvent());
        MinecraftForge.EVENT_BUS.post(new RegisterKeyMappingsEvent());
        MinecraftForge.EVENT_BUS.post(new RegisterParticleProvidersEvent());
        reloadListeners = MinecraftForge.EVENT_BUS.post(new RegisterClientReloadListenersEvent()).listeners();
        reloadListeners.forEach(listener -> listener.onResourceManagerReload(RESOURCES));
        FramePassManager.init();
        mc.gui.setScreen(new TitleScreen());

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            int hash = line.indexOf('#');
            line = (hash >= 0 ? line.substring(0, hash) : line).strip();
            if (line.isEmpty()) continue;
            String[] words = line.split("\\s+");
            String command = words[0];
            String[] rest = Arrays.copyOfRange(words, 1, words.length);
            if (command.equals("quit")) break;
            if (!(WorldCommands.handle(command, rest) || RenderCommands.handle(command, rest)
                    || GuiCommands.handle(command, rest) || handle(command, rest))) {
                System.out.println("unknown command: " + line);
            }
        }
        // Quitting the game from a world logs out of it first.
        if (mc.level != null) WorldCommands.handle("leave", new String[0]);
    }

    /** Lists the classes under the root that holds this mods.toml, reading their annotations without loading them. */
    private static void scan(URL modsToml, Map<String, String> modClasses, Map<String, String> subscribers) throws Exception {
        String text = modsToml.toString();
        URI root = URI.create(text.substring(0, text.length() - "META-INF/mods.toml".length()));
        FileSystem jar = root.getScheme().equals("jar") ? FileSystems.newFileSystem(root, Map.of()) : null;
        try (Stream<Path> files = Files.walk(Path.of(root))) {
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".class"))::iterator) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
                for (AnnotationNode annotation : node.visibleAnnotations == null ? List.<AnnotationNode>of() : node.visibleAnnotations) {
                    String name = node.name.replace('/', '.');
                    if (annotation.desc.equals(MOD)) modClasses.put((String) value(annotation, "value"), name);
                    if (annotation.desc.equals(SUBSCRIBER)) subscribers.put(name, Objects.toString(value(annotation, "modid"), ""));
                }
            }
        } finally {
            if (jar != null) jar.close();
        }
    }

    private static Object value(AnnotationNode annotation, String key) {
        List<Object> values = annotation.values == null ? List.of() : annotation.values;
        for (int i = 0; i + 1 < values.size(); i += 2) {
            if (values.get(i).equals(key)) return values.get(i + 1);
        }
        return null;
    }

    /** Adds the class's static @SubscribeEvent methods to the bus, each for its parameter's event type. */
    private static void subscribe(Class<?> type) {
        Method[] methods = type.getDeclaredMethods();
        Arrays.sort(methods, Comparator.comparing(Method::getName));
        for (Method method : methods) {
            if (!method.isAnnotationPresent(SubscribeEvent.class) || !Modifier.isStatic(method.getModifiers())
                    || method.getParameterCount() != 1) continue;
            method.setAccessible(true);
            MinecraftForge.EVENT_BUS.addListener(method.getParameterTypes()[0], event -> {
                try {
                    method.invoke(null, event);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException r ? r : new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            });
        }
    }

    private static Path configFile(ModConfig config) {
        return gameDir.toPath().resolve("config").resolve(config.fileName());
    }

    private static boolean handle(String command, String[] args) {
        switch (command) {
            case "press" -> {
                if (args.length != 1 || args[0].length() != 1) return usage("press <key>");
                KeyMapping.click(key(args[0]));
            }
            case "hold" -> {
                if (args.length != 2 || args[0].length() != 1 || !args[1].matches("\\d+")) return usage("hold <key> <ticks>");
                int key = key(args[0]);
                KeyMapping.set(key, true);
                tick(Integer.parseInt(args[1]));
                KeyMapping.set(key, false);
            }
            case "tick" -> {
                if (args.length > 1 || args.length == 1 && !args[0].matches("\\d+")) return usage("tick [n]");
                tick(args.length == 1 ? Integer.parseInt(args[0]) : 1);
            }
            case "reload" -> {
                reloadListeners.forEach(listener -> listener.onResourceManagerReload(RESOURCES));
                System.out.println("reload: " + reloadListeners.size() + " listeners");
            }
            default -> {
                return false;
            }
        }
        return true;
    }

    private static boolean usage(String text) {
        System.out.println("usage: " + text);
        return true;
    }

    /** GLFW key codes of letters and digits are their upper-case characters. */
    private static int key(String name) {
        return Character.toUpperCase(name.charAt(0));
    }

    /** One client tick: queued config reloads, the tick event, the level, particles, the HUD. */
    private static void tick(int count) {
        Minecraft mc = Minecraft.getInstance();
        for (int i = 0; i < count; i++) {
            for (ModConfig config : ModConfig.takePendingReloads()) {
                config.spec().load(configFile(config));
                MinecraftForge.EVENT_BUS.post(new ModConfigEvent.Reloading());
            }
            // Forge posts ClientTickEvent.Pre at the start of each client tick and Post at its
            // end, after the level has ticked; this stub posts only Post, and before the level,
            // particles and HUD tick.
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent.Post());
            if (mc.level != null) mc.level.tick();
            mc.particleEngine.tick();
            // The game draws frames between ticks, so the mod's frame passes keep up.
            if (mc.level != null) mc.levelRenderer.renderFrame();
            mc.gui.tick();
        }
    }
}
