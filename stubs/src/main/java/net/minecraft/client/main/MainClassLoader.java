// Stand-in game's class loader (the game's launcher is not available here): defines game and mod classes itself, passed through Mixin's transformer.
package net.minecraft.client.main;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Set;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

final class MainClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    private final Set<String> roots;
    private final IMixinTransformer transformer;

    MainClassLoader(Set<String> roots, ClassLoader parent, IMixinTransformer transformer) {
        super("game", parent);
        this.roots = roots;
        this.transformer = transformer;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            if (type == null) {
                URL url = name.startsWith("net.minecraft.client.main.Main") ? null
                        : getParent().getResource(name.replace('.', '/') + ".class");
                if (url == null || roots.stream().noneMatch(url.toString()::startsWith)) {
                    return super.loadClass(name, resolve);
                }
                byte[] bytes;
                try (InputStream in = url.openStream()) {
                    bytes = in.readAllBytes();
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                bytes = transformer.transformClassBytes(name, name, bytes);
                type = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(type);
            return type;
        }
    }
}
