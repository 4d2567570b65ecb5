// Stand-in for Minecraft's client start (the game is not available here): applies the mods' mixins with sponge-mixin, then runs Game through a transforming class loader.
package net.minecraft.client.main;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws Throwable {
        // The game log (SLF4J simple, stderr) at INFO, also under `mvn -q exec:java`, whose quiet flag sets it to errors only.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info");
        System.setProperty("org.slf4j.simpleLogger.showThreadName", "false");
        // Mixin's console logger prints its start lines on stdout; they belong in the log on stderr.
        PrintStream out = System.out;
        System.setOut(System.err);
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        ClassLoader parent = Main.class.getClassLoader();
        // Classes under these roots (the game's and the mods') are defined by the transforming loader.
        Set<String> roots = new LinkedHashSet<>();
        roots.add(root(Main.class.getResource("Main.class"), "net/minecraft/client/main/Main.class"));
        for (URL url : Collections.list(parent.getResources("META-INF/mods.toml"))) {
            roots.add(root(url, "META-INF/mods.toml"));
            try (InputStream in = url.openStream()) {
                List<Config> mixins = TomlFormat.instance().createParser().parse(in).getOrElse("mixins", List.of());
                for (Config mixin : mixins) Mixins.addConfiguration(mixin.get("config"));
            }
        }
        MainMixinService.phaseConsumer.accept(MixinEnvironment.Phase.DEFAULT);
        ClassLoader loader = new MainClassLoader(roots, parent, MainMixinService.transformerFactory.createTransformer());
        System.setOut(out);
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader);
        try {
            Class.forName("net.minecraft.client.main.Game", true, loader).getMethod("run", String[].class).invoke(null, (Object) args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    private static String root(URL url, String name) {
        String text = url.toString();
        return text.substring(0, text.length() - name.length());
    }
}
